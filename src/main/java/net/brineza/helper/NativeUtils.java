package net.brineza.helper;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.brineza.helper.pref.WasistoEncryptedSharedPreferences;
import net.brineza.plugins.IPluginActivity;
import net.brineza.support.AlertDialogBuilderAdapter;

import org.qtproject.qt5.android.QtActivityDelegate;
import org.qtproject.qt5.android.QtNative;
import org.qtproject.qt5.android.bindings.QtActivity;
import org.qtproject.qt5.android.bindings.QtApplication;

/*!
    \class NativeUtils

    \inmodule NativeUtils

    \brief Helper methods that are mapped to QML and C++.

    The functions in this class are used as NativeUtils plugin functionality on Android platforms
    and work using the Android Java API. See also \l{https://developer.android.com/}{https://developer.android.com/}.
*/

public class NativeUtils {
    /**
     * Cross-platform orientation values passed in from QML/C++. They are not the ActivityInfo
     * constants and are mapped in toNativeOrientation().
     */
    private static final int SCREEN_ORIENTATION_UNSPECIFIED = -1;
    private static final int SCREEN_ORIENTATION_DEFAULT = 0;
    private static final int SCREEN_ORIENTATION_PORTRAIT = 2;
    private static final int SCREEN_ORIENTATION_LANDSCAPE = 3;
    private static final int SCREEN_ORIENTATION_SENSOR = 1;

    /**
     * Cross-platform soft input values. setSoftInputMode() maps them to WindowManager flags.
     */
    private static final int SOFT_INPUT_MODE_UNSPECIFIED = 0;
    private static final int SOFT_INPUT_MODE_ADJUST_RESIZE = 1;
    private static final int SOFT_INPUT_MODE_ADJUST_PAN = 2;
    private static final int SOFT_INPUT_MODE_ADJUST_NOTHING = 3;

    /*!
        \internal

        \brief Callback to the C++ backend with the result of an AlertView dialog.
    */

    private static native void alertDialogCallback(long callbackId, boolean success);

    /*!
        \internal

        \brief Callback to the C++ backend with the result of an AlertSheet dialog.
    */

    private static native void alertSheetCallback(long callbackId, int clickedButtonIndex);

    /*!
        \internal

        Callback to the C++ backend with the result of the date picker.
    */

    private static native void datePickerCallback(long callbackId, boolean success, int year, int month, int day);

    /*!
        \internal

        \brief Callback to the C++ backend with the result of a MessageBox dialog.
    */

    private static native void messageBoxCallback(long callbackReference, boolean buttonPressed);

    /**
     * input is null whenever buttonPressed is false.
     */
    private static native void textInputCallback(long callbackId, boolean buttonPressed ,String input );

    /*!
        \internal

        Callback to the C++ backend with the result of a camera picture.
    */

    private static native void cameraImageCallback(long callbackReferenceInt, boolean success, String imagePath);

    /*!
    \internal

    Permission callbacks to the C++ backend.
    */
    private static native void photosPermissionGranted(long callbackId);
    private static native void contactsPermissionGranted(long callbackId);
    private static native void storeContactsFinished(long callbackId);
    private static native void phoneNumberPermissionGranted(long callbackId);

    /**
     * These request codes tell apart the results delivered to the shared plugin listeners. They
     * must stay distinct from each other.
     */
    private static final int REQUEST_IMAGE = 234;
    private static final int REQUEST_PERMISSION = 235;
    private static final int REQUEST_IMPORT_CONTACT = 236;

    private static final Set<String> m_requestPermissions = new HashSet<>();

    /*!
        \brief Sets whether the display can go to sleep after a period of inactivity.

        The \a enabled variable is used to pass whether the display sleep should be enabled or disabled.
        Pass \c false to keep the device's screen turned on (\c keepScreenOn).
    */
    public static void setDisplaySleepEnabled(final boolean enabled) {
       final Activity activity = Utils.getQtActivity();
       activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
              // The flag is inverted, because keeping the screen on means display sleep is
              // disabled.
              if (activity.getWindow() != null && activity.getWindow().getDecorView() != null) {
                  activity.getWindow().getDecorView().setKeepScreenOn(!enabled);
              }
          }
       });
    }

    /*!
        \brief Sets the mode of how the Activity's soft input area
        is managed when displayed.

        The \a softInputMode parameter can be one of the following values:

        \list

        \li SOFT_INPUT_MODE_UNSPECIFIED = 0
        \li SOFT_INPUT_MODE_ADJUST_RESIZE = 1
        \li SOFT_INPUT_MODE_ADJUST_PAN = 2
        \li SOFT_INPUT_MODE_ADJUST_NOTHING = 3

        \endlist

        \sa https://developer.android.com/reference/android/view/WindowManager.LayoutParams.html
    */
    public static void setSoftInputMode(final int softInputMode) {
        final Activity activity = Utils.getQtActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Window window = activity.getWindow();
                if (window != null) {
                    // SOFT_INPUT_MODE_UNSPECIFIED is 0, the same as the Android adjust-unspecified
                    // value, so the default needs no mapping.
                    int mode = SOFT_INPUT_MODE_UNSPECIFIED;
                    switch (softInputMode) {
                    case SOFT_INPUT_MODE_ADJUST_RESIZE:
                        mode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
                        break;
                    case SOFT_INPUT_MODE_ADJUST_PAN:
                        mode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
                        break;
                    case SOFT_INPUT_MODE_ADJUST_NOTHING:
                        mode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING;
                        break;
                    }
                    // The cross-platform value is turned into a real flag set. For example,
                    // ADJUST_RESIZE (0x10) | STATE_UNCHANGED (0x1) gives 0x11. Unknown values
                    // leave the adjust part at 0, which means unspecified.
                    mode |= WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED; // keep the current keyboard visibility

                    // set mode in theme
                    window.setSoftInputMode(mode);
                    // overwrite soft input mode in delegate (this ones get's actually applied)
                    try {
                        // The soft input mode that actually takes effect is the private field
                        // m_softInputMode of the Qt delegate, set through reflection. If that
                        // field is renamed or missing, only a warning is logged and just the
                        // window mode stays changed.
                        Field field = QtActivityDelegate.class.getDeclaredField("m_softInputMode");
                        field.setAccessible(true);
                        field.set(QtApplication.m_delegateObject, mode);
                    } catch (Exception exception) {
                        Log.w("NativeUtils", "Could not change soft input mode in delegate object.", exception);
                    }
                }
            }
        });
    }

    /*!
    \brief Set the Android status bar opacity
    */
    public static void setStatusBarOpacity(final float opacity){
        // Does nothing unless the current activity is a QtActivity.
        if( ! (QtNative.activity() instanceof QtActivity))
            return;

        QtNative.activity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Window window = QtNative.activity().getWindow();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Opacity is expected in 0..1. For example, 0.5 gives (int)127.5 = 127. Values
                    // outside that range are clamped, so 1.2 (306) becomes 255.
                    int alpha = (int)(opacity*255);
                    if(alpha < 0) alpha = 0;
                    else if(alpha > 255) alpha = 255;
                    // Without this flag, the status bar color set below would not be drawn.
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(Color.argb(alpha,0,0,0));
                }
            }
        });
    }

    /*!
        \internal

        \brief Helper method to display MessageBox on Android.
    */
    public static void displayMessageBox(final long reference, final String title, final String description, final int buttons) {
        Utils.getQtActivity().runOnUiThread(new Runnable() {
            public void run(){
                // create alert dialog builder
                AlertDialogBuilderAdapter builder = Utils.getAlertDialogBuilder();
                // Empty strings leave out the title and message entirely.
                if (title.length() > 0) builder.setTitle(title);
                if (description.length() > 0) builder.setMessage(description);

                // set OK button
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        messageBoxCallback(reference, true);
                    }
                });
                // if buttonsId set to Yes/No, set No button
                if(buttons == 2) {
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            messageBoxCallback(reference, false);
                        }
                    });
                }

                //add listener to the dialog so its callbacks are called
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        messageBoxCallback(reference, false);
                    }
                });
                // create and show dialog
                Dialog alertDialog = builder.create();
                alertDialog.show();
            }
        });
    }

    /*!
        \internal

        \brief Helper method to display AlertView dialog on Android.
    */
    public static void displayAlertDialog(final long callbackReference, final String title, final String description,  final String okButton, final String cancelButton ) {
        Utils.getQtActivity().runOnUiThread(new Runnable() {
            public void run(){
                // create alert dialog builder
                AlertDialogBuilderAdapter builder = Utils.getAlertDialogBuilder();
                if (title.length() > 0) builder.setTitle(title);
                if (description.length() > 0) builder.setMessage(description);

                // An empty okButton falls back to "OK". An empty cancelButton leaves out the
                // negative button.
                builder.setPositiveButton((okButton.length() > 0) ? okButton:"OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                         alertDialogCallback(callbackReference, true);
                    }
                });
                if (cancelButton.length() > 0) {
                    builder.setNegativeButton(cancelButton, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            alertDialogCallback(callbackReference, false);
                        }
                    });
                }
                //add listener to the dialog so its callbacks are called - this way no thread locks are used
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        alertDialogCallback(callbackReference, false);
                    }
                });
                // create alert dialog
                Dialog alertDialog = builder.create();

                // show the dialog
                alertDialog.show();
            }
        });
    }

    /*!
     * \internal
     * \brief Displays an alert dialog with a text input TextInput
     * \a description Text to be shown
     * \a placeholder TextInput placeholder text
     * \a initialText TextInput initial text
     * \a okButton Ok button text, use default when empty string
     * \a cancelButton Cancel button, use default when empty string
     */
    public static void displayTextInput(final long callbackId, final String title, final String description, final String placeholder, final String initialText, final String okButton, final String cancelButton){
        Utils.getQtActivity().runOnUiThread(new Runnable() {
            public void run(){
                // create alert dialog builder
                AlertDialogBuilderAdapter builder = Utils.getAlertDialogBuilder();

                if (title.length() > 0) builder.setTitle(title);
                if (description.length() > 0) builder.setMessage(description);

                final EditText input = new EditText(Utils.getThemedContext());
                if (placeholder.length() > 0) input.setHint(placeholder);
                if (initialText.length() > 0) input.setText(initialText);

                builder.setView(input);

                // Empty strings fall back to the default labels "OK" and "Cancel".
                String firstButton = (okButton.length() > 0) ? okButton : "OK";
                String secondButton = (cancelButton.length() > 0) ? cancelButton : "Cancel";

                builder.setPositiveButton(firstButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String inputText = input.getText().toString();
                        textInputCallback(callbackId, true, inputText);
                    }
                });

                builder.setNegativeButton(secondButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Cancel and dismissal both report null instead of the text typed so far.
                        textInputCallback(callbackId, false, null);
                    }
                });

                //add listener to the dialog so its callbacks are called - this way no thread locks are used
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        textInputCallback(callbackId, false, null);
                    }
                });

                Dialog alertDialog = builder.create();
                alertDialog.show();
            }
        });
    }

    /*!
        \internal

        \brief Helper method for showing alert sheet on Android.
    */
    public static void displayAlertSheet(final long callbackId, final String title, final String[] options, final boolean cancelable) {
        Utils.getQtActivity().runOnUiThread(new Runnable() {
            public void run(){
                // create alert dialog builder
                AlertDialogBuilderAdapter builder = Utils.getAlertDialogBuilder();
                if (title.length() > 0) builder.setTitle(title);

                builder.setCancelable(cancelable);
                //add listener to the dialog so its callbacks are called - this way no thread locks are used
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // -1 signals that the sheet was dismissed without a choice. Item clicks
                        // report the zero-based index into options.
                        alertSheetCallback(callbackId, -1);
                    }
                });

                // With no options the sheet shows only the title. If cancelable is false it can
                // then not be dismissed by the user.
                if(options.length > 0){
                    builder.setItems(options, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            alertSheetCallback(callbackId, which);
                        }
                    });
                }

                // create alert dialog
                Dialog alertDialog = builder.create();

                // show the dialog
                alertDialog.show();
            }
        });
    }


    /**
     * Internal
     * \brief Displays a date picker on Android
     * \a initialDate Initial date to display, defaults to current date
     * \a minDate Minimum date that can be selected, no limit when null
     * \a maxDate Maximum date that can be selected, no limit when null
     **/
    public static void displayDatePicker(final long callbackId, final Date initialDate, final Date minDate, final Date maxDate){
        Utils.getQtActivity().runOnUiThread(new Runnable() {
            public void run(){
                Calendar c = Calendar.getInstance();
                if (initialDate != null) {
                    c.setTime(initialDate);
                } else
                {
                    c.setTime(new Date());
                }

                // Calendar.MONTH is zero-based, so January is 0. The picker uses and reports
                // months the same way, and the callback passes them on unchanged.
                int y = c.get(Calendar.YEAR);
                int m = c.get(Calendar.MONTH);
                int d = c.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog dialog = new DatePickerDialog(Utils.getThemedContext(),new DatePickerDialog.OnDateSetListener() {
                    // when dialog box is closed, below method will be called.
                    @Override
                    public void onDateSet(DatePicker view, int y, int m, int d) {
                        datePickerCallback(callbackId, true, y, m, d);
                    }
                }, y, m, d);

                // The calendar is reused for the limits after the initial year, month and day have
                // been read, so the dialog's starting date is not affected.
                if (minDate != null) {
                    c.setTime(minDate);
                    long timeInMillis = c.getTimeInMillis();
                    dialog.getDatePicker().setMinDate(timeInMillis);
                }
                if (maxDate != null) {
                    c.setTime(maxDate);
                    long timeInMillis = c.getTimeInMillis();
                    dialog.getDatePicker().setMaxDate(timeInMillis);
                }

                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // On cancel success is false and the date fields are all 0. They carry no
                        // date.
                        datePickerCallback(callbackId,false,0,0,0);
                    }
                });

                dialog.show();
            }
        });
    }


    /*!
        \internal

        \brief Helper method to vibrate device.
    */
    public static void vibrate() {
        ((Vibrator) Utils.getQtActivity().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(300);
    }

    /*!
    \internal

    \brief Sets the style of the status bar
    */
    public static void setStatusBarStyle(final int style){
        if( ! (QtNative.activity() instanceof QtActivity))
            return;

        QtNative.activity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Window window = QtNative.activity().getWindow();
                WindowManager.LayoutParams attrs = window.getAttributes();
                // From API 28, content may extend into the display cutout along the short edges.
                // This is applied through setAttributes at the end.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                }
                // Style 0 hides the status bar. Styles 1 and 2 keep it visible but translucent,
                // with layout drawn behind it. Any other value restores a normal, non-translucent
                // status bar.
                if(style == 0){
                    window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    }
                } else if(style >= 1 && style <= 2) {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    }
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    }
                }
                window.setAttributes(attrs);
            }
        });
    }

    /*!
        \brief Sets the orientation of the device display.

        The \a orientation parameter sets the screen orientation as follows:

        \list
        \li SCREEN_ORIENTATION_UNSPECIFIED = -1
        \li SCREEN_ORIENTATION_PORTRAIT = 2
        \li SCREEN_ORIENTATION_LANDSCAPE = 3
        \li SCREEN_ORIENTATION_SENSOR = 1
        \li SCREEN_ORIENTATION_DEFAULT = 0
        \endlist

        The following example forces the application screen
        to go to landscape mode instead of auto screen mode of Android.

        \code
            int ORIENTATION_LANDSCAPE=3;
            NativeUtils.setPreferredScreenOrientation(ORIENTATION_LANDSCAPE);
        \endcode
    */
    public static void setPreferredScreenOrientation(int orientation) {
        Utils.getQtActivity().setRequestedOrientation(toNativeOrientation(orientation));
    }

    /*!
        \internal
        \brief Converts cross platform screen orientation value to native value.
    */
    private static int toNativeOrientation(int screenOrientation) {
        // Portrait and landscape map to the sensor variants, so both rotations of each orientation
        // are allowed.
        switch (screenOrientation) {
        case SCREEN_ORIENTATION_PORTRAIT:
            return ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        case SCREEN_ORIENTATION_LANDSCAPE:
            return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        case SCREEN_ORIENTATION_SENSOR:
            return ActivityInfo.SCREEN_ORIENTATION_SENSOR;
        case SCREEN_ORIENTATION_UNSPECIFIED:
            return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        case SCREEN_ORIENTATION_DEFAULT:
        // Any unknown value is treated like DEFAULT. A VPlayActivity supplies its own default
        // orientation; any other activity gets UNSPECIFIED.
        default:
            Activity activity = Utils.getQtActivity();
            return ((activity instanceof VPlayActivity)
                    ? ((VPlayActivity)activity).getDefaultOrientation()
                    : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /*!
        \brief Gets the current status bar height of the application window in pixels.
    */
    public static int getStatusBarHeight() {
        int statusBarHeight = 0;
        // API 11+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Reads the framework dimension by name. The result stays 0 when the resource does not
            // exist.
            int resourceId = QtNative.activity().getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                statusBarHeight = QtNative.activity().getResources().getDimensionPixelSize(resourceId);
            }
        }
        return statusBarHeight;
    }

    /*!
        \brief Gets the safe insets of the display cutout that should be avoided for rendering.
        Only available for devices with Android API level 28 or higher, otherwise returns empty insets.

        \sa {https://developer.android.com/reference/android/view/DisplayCutout.html}{DisplayCutout class}
    */
    public static Rect getEdgeInsets() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) { // API 28+
            final DisplayCutout cutouts = Utils.getQtActivity().getWindow().getDecorView().getRootView().getRootWindowInsets().getDisplayCutout();
            if(cutouts != null) {
                return new Rect(cutouts.getSafeInsetLeft(), cutouts.getSafeInsetTop(), cutouts.getSafeInsetRight(), cutouts.getSafeInsetBottom());
            }
        }
        // An empty Rect has all insets at 0. This is the answer below API 28 or without a cutout.
        return new Rect();
    }

    /*!
    \brief Share text or a link with native sharing sheet
    */
    public static void share(final String text, final String link){
        if(QtNative.activity() == null)
            return;

        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        // Text and link are joined with one space. For example, "Hi" and "x.org" become "Hi
        // x.org". An empty link leaves a trailing space.
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, text+" "+link);
        sharingIntent.setType("text/plain");
        QtNative.activity().startActivity(sharingIntent);
    }

    /*!
    \brief Shares text together with a local file with native sharing sheet
    */
    public static void shareFile(final String text, final String localFilePath, final String mime){

        if(QtNative.activity() == null)
            return;

        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
        // The file is shared through getUriForFile(), so the same provider requirements as for
        // opening files apply.
        sharingIntent.putExtra(Intent.EXTRA_STREAM, getUriForFile(new File(localFilePath)));
        sharingIntent.setType(mime);
        QtNative.activity().startActivity(sharingIntent);
    }

    /*!
        Returns the device's model name, read from \c android.os.Build.MODEL.
    */
    public static String deviceModel() {
        return Build.MODEL;
    }

    /*!
        Returns the device manufacturer, read from \c android.os.Build.MANUFACTURER.
    */
    public static String deviceManufacturer() {
        return Build.MANUFACTURER;
    }

    /*!
    \class Photo

    \brief Helper class to return a list of gallery photos in NativeUtils.fetchGalleryPhotos

    \sa {NativeUtils::}{fetchGalleryPhotos}
*/
    public static class Photo {

        /**
         * id is the MediaStore _ID, photo is the DATA path, and photoThumbnail stays null when no
         * thumbnail row matches.
         */
        public String id;
        public String photo;
        public String photoThumbnail;
    }

    public static Photo[] fetchGalleryPhotos(final long reference) {
        if( ! Utils.hasPermissionInManifest(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            Log.w("NativeUtils","nativeUtils.galleryPhotos requires <uses-permission android:name=\"android.permission.READ_EXTERNAL_STORAGE\"/> in AndroidManifest.xml.");
            return new Photo[0];
        }

        // permission not granted yet, will call back photosPermissionGranted() if successful
        if(!checkAndRequestPermission(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new IPluginActivityAdapter() {
            @Override
            public void onPluginRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
                // Every permission request shares REQUEST_PERMISSION, so this listener may fire
                // for a batch made for another feature. It checks the current state of its own
                // permission instead of reading grantResults.
                if (requestCode == REQUEST_PERMISSION) {
                    int readStorageResult = ContextCompat.checkSelfPermission(Utils.getQtActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
                    if (readStorageResult == PackageManager.PERMISSION_GRANTED)
                        photosPermissionGranted(reference);
                    else
                        Log.w("NativeUtils","nativeUtils.galleryPhotos: User denied read permission, cannot access photos.");

                    // Removed after the first REQUEST_PERMISSION result, whether the permission
                    // was granted or denied.
                    removeSelf();
                }
            }
        }))
            return new Photo[0]; // will be called again by callback after permission is granted

        ContentResolver contentResolver = Utils.getQtActivity().getContentResolver();
        final String[] PROJECTION_MEDIA = {
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media._ID};

        Cursor cursorOriginal = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                PROJECTION_MEDIA, null, null, null);

        if(cursorOriginal == null)
            return new Photo[0];

        // Photos are keyed by MediaStore _ID so that thumbnails can be matched to them. Because of
        // this, the returned array does not follow the query order.
        Map<String, Photo> photos = new HashMap<>();
        if (cursorOriginal.moveToFirst()) {
            final int idColumn = cursorOriginal.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
            final int URIColumn = cursorOriginal.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

            do {
                // Load original image
                Photo photo = new Photo();
                photo.id = cursorOriginal.getString(idColumn);
                photo.photo = cursorOriginal.getString(URIColumn);
                photos.put(photo.id, photo);
            } while (cursorOriginal.moveToNext());
        }
        // The cursor is closed before the thumbnail query, so only one media cursor is open at a
        // time.
        cursorOriginal.close();

        // Load thumbnails of original images
        final String[] THUMB_DATA = {
                MediaStore.Images.Thumbnails.DATA,
                MediaStore.Images.Thumbnails.IMAGE_ID};
        Cursor cursorThumb = contentResolver.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, THUMB_DATA, null,null, null);

        if(cursorThumb != null && cursorThumb.moveToFirst()) {
            final int thumbID = cursorThumb.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.IMAGE_ID);
            final int thumbData = cursorThumb.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.DATA);
            do {
                String imageID = cursorThumb.getString(thumbID);
                // Thumbnails whose IMAGE_ID has no matching photo are skipped. Photos without a
                // thumbnail keep photoThumbnail as null.
                if(photos.containsKey(imageID)) {
                    Photo photo =  photos.get(imageID);
                    photo.photoThumbnail = cursorThumb.getString(thumbData);
                }
            } while (cursorThumb.moveToNext());
        }
        if(cursorThumb != null)
            cursorThumb.close();

        return photos.values().toArray(new Photo[photos.size()]);
    }

    public static boolean storeContacts(final long reference, String vcards) {
        if(QtNative.activity() == null)
            return false;

        // create temporary file
        File file = null;
        try {
            // A fixed name in the cache directory, so each call overwrites the previous export.
            file = new File(Utils.getQtActivity().getCacheDir(), "contacts.vcf");

            // Written as UTF-8, so names outside ASCII reach the import screen unchanged.
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
            writer.write(vcards);
            writer.close();
        } catch (Exception e) {
            return false;
        }

        // convert file to a URI for passing it to an intent
        String pack = Utils.getQtActivity().getApplicationInfo().packageName;
        Uri contentUri = null;
        try {
            // The authority must match the provider declared in the manifest. An
            // IllegalArgumentException means the cache path is missing from the provider's path
            // configuration.
            contentUri = FileProvider.getUriForFile(Utils.getQtActivity(), pack + ".fileprovider", file);
        } catch (IllegalArgumentException iae) {
            Log.w("NativeUtils", "nativeUtils.storeContacts() requires to add <cache-path name=\"cache\" path=\".\"/> tag "+
                    "in android/res/xml/file_paths.xml since Android 7.0. See https://docs.example/nativeutils/#storeContacts-method for more details.");
            return false;
        } catch(Exception e) {
            Log.w("NativeUtils", "nativeUtils.storeContacts() requires to add a <provider> tag in AndroidManifest since Android 7.0. " +
                    "See https://docs.example/nativeutils/#storeContacts-method for more details.");
            return false;
        }

        // create an intent and start it with the vCard URI passed to it
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .setDataAndType(contentUri, "text/vcard");

        // add import finished listener
        VPlayHelper.getInstance().addPluginActivityListener(new IPluginActivityAdapter() {
            @Override
            public void onPluginActivityResult(int requestCode, int resultCode, Intent data) {
                // storeContactsFinished() is sent for any result code, so it signals that the
                // import screen has closed, not that contacts were saved.
                if(requestCode == REQUEST_IMPORT_CONTACT) {
                    storeContactsFinished(reference);
                    // remove listener again
                    removeSelf();
                }
            }
        });

        // start import activity
        Utils.getQtActivity().startActivityForResult(intent, REQUEST_IMPORT_CONTACT);
        // true only means the import activity was started.
        return true;
    }

    public static class Address {
        public String country;
        public String region;
        public String city;
        public String street;
        public String zip;
    }

    public static class Contact {
        /**
         * These fields start empty instead of null. The getters can still store null if the
         * provider has no value.
         */
        public String name = "";
        public String phoneNumber = "";
        public String company = "";

        public String[] phoneNumbers = new String[0];
        public String[] emailAddresses = new String[0];
        public String[] phoneNumberTypes = new String[0];

        public Address[] addresses = new Address[0];

        public byte[] imageData = null;
    }

    public static Contact[] getContacts(final long reference, boolean fetchAllDetails) {
        if( ! Utils.hasPermissionInManifest(Manifest.permission.READ_CONTACTS)) {
            Log.w("NativeUtils", "nativeUtils.contacts requires <uses-permission android:name=\"android.permission.READ_CONTACTS\"/> in AndroidManifest.xml.");
            return new Contact[0];
        }

        // permission not granted yet, will call back contactsPermissionGranted() if successful
        if(!checkAndRequestPermission(new String[]{Manifest.permission.READ_CONTACTS}, new IPluginActivityAdapter() {
            @Override
            public void onPluginRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                if (requestCode == REQUEST_PERMISSION) {
                    int readResult = ContextCompat.checkSelfPermission(Utils.getQtActivity(), Manifest.permission.READ_CONTACTS);
                    if (readResult == PackageManager.PERMISSION_GRANTED)
                        contactsPermissionGranted(reference);
                    else
                        Log.w("NativeUtils", "nativeUtils.contacts: User denied contacts permission, cannot read contacts.");

                    removeSelf();
                }
            }
        }))
            return new Contact[0]; // will be called again by callback after permission is granted

        ContentResolver cr = Utils.getQtActivity().getContentResolver();
        Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, new String[]{
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.HAS_PHONE_NUMBER
        }, null, null, ContactsContract.Contacts.DISPLAY_NAME);

        if(cursor == null)
            return new Contact[0];

        // The array is sized from the row count before iterating. Each row fills exactly one slot,
        // in DISPLAY_NAME order.
        Contact[] contacts = new Contact[cursor.getCount()];

        // iterate over all contacts
        int i=0;
        while (cursor.moveToNext()) {
            Contact contact = new Contact();

            // Name
            contact.name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            int id = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts._ID));

            int hasPhone = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER ));

            // Phone numbers, emails, company and addresses are queried only for contacts flagged
            // with a phone number. Other contacts keep the defaults from Contact.
            if (hasPhone > 0) {
                // Numbers
                Cursor pCursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID+" = ?",
                        new String[]{String.valueOf(id)}, null);

                if(pCursor != null) {
                    if (fetchAllDetails) {
                        // The arrays are sized only with fetchAllDetails. Without it, only the
                        // first number is stored in phoneNumber and the loop stops.
                        contact.phoneNumbers = new String[pCursor.getCount()];
                        contact.phoneNumberTypes = new String[pCursor.getCount()];
                    }

                    int j = 0;
                    while (pCursor.moveToNext()) {
                            String phone = pCursor.getString(pCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        if(!fetchAllDetails) {
                            contact.phoneNumber = phone;
                            break;
                        }

                        int phoneType = pCursor.getInt(pCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                        String customLabel = pCursor.getString(pCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
                        contact.phoneNumbers[j] = phone;
                        // getTypeLabel returns the stored custom label for custom-typed numbers
                        // and a localized type name otherwise.
                        contact.phoneNumberTypes[j] = ContactsContract.CommonDataKinds.Phone.getTypeLabel(Utils.getQtActivity().getResources(), phoneType, customLabel).toString();
                        j++;
                    }
                    pCursor.close();
                }

                Cursor emailCursor = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID+" = ?",
                        new String[]{String.valueOf(id)}, null);
                // Emails
                if(emailCursor != null) {
                    if (fetchAllDetails)
                        contact.emailAddresses = new String[emailCursor.getCount()];

                    int j = 0;
                    while (emailCursor.moveToNext()) {
                        // email addresses are only collected with all details
                        if(!fetchAllDetails)
                            break;

                        emailCursor.getInt(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
                        contact.emailAddresses[j] = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                        j++;
                    }
                    emailCursor.close();
                }

                // Company
                Cursor companyCursor = cr.query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.CONTACT_ID+" = ?"+" AND "
                        +ContactsContract.Data.MIMETYPE + " = ?", new String[]{String.valueOf(id),ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE}, null);
                if(companyCursor != null) {
                    // Only the first organization row is used. A contact with no organization
                    // keeps company as "".
                    if(companyCursor.moveToFirst())
                        contact.company = companyCursor.getString(companyCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
                    companyCursor.close();
                }

                // Addresses
                Cursor addressCursor = cr.query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.CONTACT_ID+" = ?"+" AND "
                                + ContactsContract.Data.MIMETYPE+ " = ?", new String[]{String.valueOf(id), ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE}, null);

                if(addressCursor != null) {
                    // Addresses are collected whether or not fetchAllDetails is set.
                    contact.addresses = new Address[addressCursor.getCount()];

                    int j = 0;
                    while (addressCursor.moveToNext()) {
                        Address address = new Address();
                        address.country = addressCursor.getString(addressCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));
                        address.region = addressCursor.getString(addressCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION));
                        address.city = addressCursor.getString(addressCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
                        address.street = addressCursor.getString(addressCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
                        address.zip = addressCursor.getString(addressCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
                        contact.addresses[j] = address;
                        j++;
                    }
                    addressCursor.close();
                }
            }
            contacts[i] = contact;
            i++;
        }
         cursor.close();

        return contacts;
    }

    @SuppressLint("MissingPermission")
    public static String getPhoneNumber(final long reference) {
        if( ! Utils.hasPermissionInManifest(Manifest.permission.READ_PHONE_STATE)) {
            Log.w("NativeUtils","nativeUtils.phoneNumber requires <uses-permission android:name=\"android.permission.READ_PHONE_STATE\"/> in AndroidManifest.xml.");
            return "";
        }

        // permission not granted yet, will call back phoneNumberPermissionGranted() if successful
        if(!checkAndRequestPermission(new String[]{Manifest.permission.READ_PHONE_STATE}, new IPluginActivityAdapter() {
            @Override
            public void onPluginRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                if (requestCode == REQUEST_PERMISSION) {
                    int readResult = ContextCompat.checkSelfPermission(Utils.getQtActivity(), Manifest.permission.READ_PHONE_STATE);
                    if (readResult == PackageManager.PERMISSION_GRANTED)
                        phoneNumberPermissionGranted(reference);

                    removeSelf();
                }
            }
        })) {
            Log.w("NativeUtils","nativeUtils.phoneNumber: User denied phone state permission, cannot read phone number.");
            return ""; // will be called again by callback after permission is granted
        }

        TelephonyManager telMgr = (TelephonyManager)Utils.getQtActivity().getSystemService(Context.TELEPHONY_SERVICE);
        if(telMgr != null)
            return telMgr.getLine1Number();
        else
            Log.w("NativeUtils","nativeUtils.phoneNumber: TelephonyManager not available, cannot read phone number.");
        return "";
    }

    public static String getPhoneCountryIso() {
        TelephonyManager tm = (TelephonyManager)Utils.getQtActivity().getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getSimCountryIso();
    }

    public static boolean openApp(String bundleIdentifier) {
        if(QtNative.activity() == null)
            return false;

        // null when no launchable app with this package name is installed
        Intent launchIntent = QtNative.activity().getPackageManager().getLaunchIntentForPackage(bundleIdentifier);
        if (launchIntent != null) {
            // The launch intent is returned only for installed apps with a launcher entry. The
            // category is added before starting it.
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            QtNative.activity().startActivity(launchIntent);
            return true;
        }
        return false;
    }

    /**
     * Returns the ORIENTATION value of the first row in degrees, or -1 when the query yields no
     * cursor or no rows.
     */
    public static int getImageOrientation(Uri selectedImage) {
        String[] filePathColumn = { MediaStore.Images.ImageColumns.ORIENTATION };
        Cursor cursor = Utils.getQtActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
        if(cursor != null) {
            try {
                // The cursor is moved to the first row before reading, because a fresh cursor
                // starts before the first row.
                if(cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    return cursor.getInt(0);
                }
            } finally{
                // Runs even on the early return above, so the cursor is always closed once it has
                // been obtained.
                cursor.close();
            }
        }
        return -1;
    }

    /**
     * uri must be an android.net.Uri. The cast fails with any other type. Returns path on success,
     * or "" when the URI has no authority or the source cannot be opened or decoded as an image.
     */
    public static String resolvePhotoUri(Object uri, String path) {

        Uri u = ((Uri)uri);

        if(u.getAuthority() == null)
            return "";

        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            inputStream = Utils.getQtActivity().getContentResolver().openInputStream(u);

            Bitmap bmp = BitmapFactory.decodeStream(inputStream);
            if (bmp == null)
                return "";

            int orientation = getImageOrientation(u);
            // A value of 0, or -1 (no orientation row), leaves the bitmap unrotated. For example,
            // 90 rotates the image a quarter turn clockwise before it is saved.
            if(orientation > 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(orientation);

                // A rotated copy is created and the original is recycled straight after, so only
                // one full-size bitmap is kept.
                Bitmap bmpRot = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                bmp.recycle();
                bmp = bmpRot;
            }

            fileOutputStream = new FileOutputStream(path);

            // Write the compressed bitmap at the destination specified by filePath.
            bmp.compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream);
        } catch (FileNotFoundException e) {
            // Only FileNotFoundException is handled here. The finally block still closes both
            // streams and flushes the output first.
            e.printStackTrace();
            return "";
        } finally {
            try {
                if (inputStream != null) inputStream.close();
                if (fileOutputStream != null) {
                    fileOutputStream.flush();
                    fileOutputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return path;
    }

    private static File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        // The directory is app-private internal storage, so the file can only be shared with the
        // camera app through a content URI.
        File storageDir = Utils.getQtActivity().getFilesDir();
        // createTempFile inserts a unique number between the prefix and ".jpg", so captures taken
        // within the same second do not collide.
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        return image;
    }

    public static void startCameraPicture(final long reference) {
        final Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            final File destinationFile = createImageFile();
            Uri photoURI = getUriForFile(destinationFile);
            if(photoURI == null) {
                // With no usable URI, the native side is told at once that capture failed.
                cameraImageCallback(reference, false, "");
                return;
            }

            VPlayHelper.getInstance().addPluginActivityListener(new IPluginActivityAdapter() {
                // result of launched activity
                @Override
                public void onPluginActivityResult(int requestCode, int resultCode, Intent data) {
                    if (requestCode == REQUEST_IMAGE) {
                        if(resultCode == Activity.RESULT_OK) {
                            // the picture was written to the destination file
                            Uri photoUri = Uri.fromFile(destinationFile);
                            cameraImageCallback(reference, true, photoUri.toString());
                        } else {
                            cameraImageCallback(reference, false, "");
                        }
                    }

                    removeSelf();
                }

                // Registered before the permission check below, so this one listener handles
                // either the permission result or the camera result, whichever comes first.
                @Override
                public void onPluginRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                    // The listener removes itself before retrying. The retry registers a fresh
                    // listener, so the old one must not stay behind.
                    removeSelf();
                    if(requestCode == REQUEST_PERMISSION) {
                        int permissionResult = ContextCompat.checkSelfPermission(Utils.getQtActivity(), Manifest.permission.CAMERA);
                        if (permissionResult == PackageManager.PERMISSION_GRANTED) {
                            // start activity again, will be called again by the callback method
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    startCameraPicture(reference);
                                }
                            });
                        } else
                            Log.w("NativeUtils", "CAMERA permission denied - can't use NativeUtils.displayCameraPicker()");
                    }
                }
            });

            // permission needs to be included in manifest to request it
            if(Utils.hasPermissionInManifest(Manifest.permission.CAMERA)) {
                // permission not granted yet, will call back startCameraPicture() if successful
                if(!checkAndRequestPermission(new String[]{Manifest.permission.CAMERA}, null))
                    return; // will be called again by callback after permission is granted
            }

            // The camera app writes the picture to this URI. That is why the file is created first
            // and its URI must not be null.
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            Utils.getQtActivity().startActivityForResult(takePictureIntent, REQUEST_IMAGE);
        } catch (IOException e) {
            //Error occurred while creating the File
            e.printStackTrace();
        }
    }

    private static Uri getUriForFile(final File destinationFile) {
        Uri photoURI = null;
        final String pack = Utils.getQtActivity().getApplicationInfo().packageName;

        try {
            photoURI = FileProvider.getUriForFile(Utils.getQtActivity(), pack + ".fileprovider", destinationFile);
        } catch(Exception e) {
            // FileProvider was not found, this is not necessarily a problem when using Android <7.0
            // ===== Fallback for Android < 7.0 ======
            try {
                PackageManager m = Utils.getQtActivity().getPackageManager();
                ApplicationInfo appInfo = m.getApplicationInfo(pack, 0);

                if(appInfo.targetSdkVersion < Build.VERSION_CODES.N) {
                    // deprecated after Android 7.0
                    photoURI = Uri.fromFile(destinationFile);
                } else {
                    Log.w("NativeUtils", "NativeUtils requires to add a <provider> tag in AndroidManifest since Android 7.0.");
                }
            } catch (PackageManager.NameNotFoundException ee) {
                // should never happen for own package
            }
        }
        return photoURI;
    }


    /**
     * Returns true only when every listed permission is already granted. Otherwise it returns
     * false: from API 23 it first registers the callback and queues a request; below API 23
     * nothing is requested and the callback is never added.
     */
    private static boolean checkAndRequestPermission(String[] permissions, IPluginActivity callback) {
        boolean hasPermissionGranted = true;
        for(String permission: permissions) {
            int permissionCheck = ContextCompat.checkSelfPermission(Utils.getQtActivity(), permission);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                hasPermissionGranted = false;
                break;
            }
        }

        // permission is not granted yet
        if (!hasPermissionGranted) {
            // Android 6.0 (API level 23) needs to request permission
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The callback must be registered before the request goes out, or the permission
                // result could arrive with no listener to receive it.
                if (callback != null)
                    VPlayHelper.getInstance().addPluginActivityListener(callback);
                requestPermissions(permissions);
            }
            return false;
        }
        return true;
    }

    /*!
      \internal
    */
    private static void requestPermissions(String[] permissions) {
        // Permissions go into a shared set, so the same permission asked for twice before the
        // dialog appears is requested only once.
        // Guarded by the set itself, as the Qt thread adds while the main looper's task reads and
        // clears it.
        synchronized (m_requestPermissions) {
            m_requestPermissions.addAll(Arrays.asList(permissions));
        }
        // this is a hack to request multiple permissions at the same time
        // it will start requesting permission after a short delay
        // if multiple permissions are requested in the meantime
        // it will request them all at once in one single dialog
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            @TargetApi(Build.VERSION_CODES.M)
            public void run() {
                synchronized (m_requestPermissions) {
                    // if the queue is not empty, request permission dialog for all requested permissions
                    if(!m_requestPermissions.isEmpty()) {
                        Utils.getQtActivity().requestPermissions(
                                m_requestPermissions.toArray(new String[m_requestPermissions.size()]), REQUEST_PERMISSION);
                        // Cleared right after the request, so later calls start a new batch with a new
                        // delay.
                        m_requestPermissions.clear();
                    }
                }
            }
        },100);
    }

    /*!
    * \brief Opens the local file with a matching app.
    */
    public static boolean openFile(String localFilePath)
    {
        File file = new File(localFilePath);

        Uri uri = getUriForFile(file);

        try {
            Log.d("NativeUtils", "Opening file with URI: " + uri);
            // No MIME type is set, so the target app is chosen from the URI alone. The grant flag
            // lets that app read a content URI.
            Utils.getQtActivity().startActivity(new Intent(Intent.ACTION_VIEW).setData(uri).setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch(Exception e) { //if no app is found to handle, then no activity is found to be launched then exception
            // startActivity throws when no app can handle the intent. That case is reported as
            // false.
            Log.w("NativeUtils", "Cannot open file: " + localFilePath, e);
            return false;
        }
        return true;
    }

    private static SharedPreferences m_prefEnc = null;

    private static synchronized SharedPreferences getPrefEnc(){
        // Created lazily once from the application context. synchronized keeps concurrent first
        // calls from building two instances.
        m_prefEnc = (m_prefEnc != null) ? m_prefEnc : WasistoEncryptedSharedPreferences.getContextDefaultEncryptedSharedPreferences(Utils.getQtActivity().getApplicationContext());
        return m_prefEnc;
    }

    private static void setKeychainValue(String key,String value) {
        // apply() writes asynchronously. A read right after still sees the new value through the
        // same preferences object.
        getPrefEnc().edit().putString(key, value).apply();
    }

    private static String getKeychainValue(String key) {
        // A missing key returns "", so an absent value and an empty stored value look the same to
        // callers.
        return getPrefEnc().getString(key, "");
    }

    private static void clearKeychainValue(String key) {
        // Removing a key that does not exist has no effect.
        getPrefEnc().edit().remove(key).apply();
    }
}

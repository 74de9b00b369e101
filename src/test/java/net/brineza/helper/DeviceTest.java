package net.brineza.helper;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.lang.reflect.Field;

import net.brineza.AppHarness;

import org.junit.Test;
import org.qtproject.qt5.android.QtActivityDelegate;
import org.qtproject.qt5.android.QtNative;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class DeviceTest extends AppHarness {
    private Window window() {
        idle();
        return activity.getWindow();
    }

    @Test
    public void displaySleepTogglesKeepScreenOn() {
        NativeUtils.setDisplaySleepEnabled(false);
        assertTrue(window().getDecorView().getKeepScreenOn());
        NativeUtils.setDisplaySleepEnabled(true);
        assertFalse(window().getDecorView().getKeepScreenOn());
    }

    @Test
    public void softInputModeIsMappedForTheWindowAndTheQtDelegate() throws Exception {
        Field delegateMode = QtActivityDelegate.class.getDeclaredField("m_softInputMode");
        delegateMode.setAccessible(true);
        int[][] mapping = {
                {1, WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE},
                {2, WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN},
                {3, WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING},
                {9, WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED}};
        for (int[] pair : mapping) {
            NativeUtils.setSoftInputMode(pair[0]);
            int expected = pair[1] | WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED;
            assertEquals(expected, window().getAttributes().softInputMode);
            assertEquals(expected, delegateMode.getInt(QtNative.activityDelegate()));
        }
    }

    @Test
    public void statusBarOpacityIsClampedToOneByte() {
        NativeUtils.setStatusBarOpacity(0.5f);
        assertEquals(Color.argb(127, 0, 0, 0), window().getStatusBarColor());
        assertTrue((window().getAttributes().flags & WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS) != 0);
        NativeUtils.setStatusBarOpacity(1.2f);
        assertEquals(Color.argb(255, 0, 0, 0), window().getStatusBarColor());
        NativeUtils.setStatusBarOpacity(-1f);
        assertEquals(Color.argb(0, 0, 0, 0), window().getStatusBarColor());
    }

    @Test
    public void statusBarStyleHidesShowsTranslucentOrRestores() {
        int fullscreen = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        int translucent = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        NativeUtils.setStatusBarStyle(0);
        assertEquals(fullscreen | translucent, window().getAttributes().flags & (fullscreen | translucent));
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                window().getAttributes().layoutInDisplayCutoutMode);
        NativeUtils.setStatusBarStyle(2);
        assertEquals(translucent, window().getAttributes().flags & (fullscreen | translucent));
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN,
                window().getDecorView().getSystemUiVisibility());
        NativeUtils.setStatusBarStyle(3);
        assertEquals(0, window().getAttributes().flags & (fullscreen | translucent));
    }

    @Test
    public void preferredOrientationMapsEachValue() {
        int[][] mapping = {
                {2, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT},
                {3, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE},
                {1, ActivityInfo.SCREEN_ORIENTATION_SENSOR},
                {-1, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED},
                {0, activity.getDefaultOrientation()},
                {42, activity.getDefaultOrientation()}};
        for (int[] pair : mapping) {
            NativeUtils.setPreferredScreenOrientation(3);
            NativeUtils.setPreferredScreenOrientation(pair[0]);
            assertEquals(pair[1], activity.getRequestedOrientation());
        }
    }

    @Test
    public void statusBarHeightAndEdgeInsets() {
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        assertEquals(activity.getResources().getDimensionPixelSize(id), NativeUtils.getStatusBarHeight());
        assertTrue(NativeUtils.getStatusBarHeight() > 0);
        assertEquals(new Rect(), NativeUtils.getEdgeInsets());
    }

    @Test
    public void vibrateRunsFor300Milliseconds() {
        NativeUtils.vibrate();
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(300, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void deviceAndSimData() {
        assertEquals(Build.MODEL, NativeUtils.deviceModel());
        assertEquals(Build.MANUFACTURER, NativeUtils.deviceManufacturer());
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimCountryIso("at");
        assertEquals("at", NativeUtils.getPhoneCountryIso());
    }

    @Test
    public void phoneNumberAsksForPermissionThenReadsTheNumber() {
        assertEquals("", NativeUtils.getPhoneNumber(20));
        idleFor(100);
        assertArrayEquals(new String[] {Manifest.permission.READ_PHONE_STATE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(activity).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        activity.onRequestPermissionsResult(235, new String[] {Manifest.permission.READ_PHONE_STATE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(20L, lastCall("phoneNumberPermissionGranted").get(0));

        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setLine1Number("+431234567");
        assertEquals("+431234567", NativeUtils.getPhoneNumber(21));
    }

    @Test
    public void shareTextLinkAndFile() throws Exception {
        NativeUtils.share("Hi", "https://x.org");
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Hi https://x.org", shared.getStringExtra(Intent.EXTRA_TEXT));

        File file = new File(activity.getFilesDir(), "report.pdf");
        assertTrue(file.createNewFile());
        NativeUtils.shareFile("Report", file.getPath(), "application/pdf");
        shared = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/pdf", shared.getType());
        assertEquals(Uri.parse("content://net.brineza.fileprovider/files/report.pdf"),
                shared.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void openFileAndOpenApp() throws Exception {
        File file = new File(activity.getFilesDir(), "photo.jpg");
        assertTrue(file.createNewFile());
        assertTrue(NativeUtils.openFile(file.getPath()));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("content://net.brineza.fileprovider/files/photo.jpg"), opened.getData());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, opened.getFlags());

        assertFalse(NativeUtils.openApp("org.example.none"));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("org.example.maps");
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "org.example.maps";
        info.activityInfo.name = "org.example.maps.Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(launcher, info);
        assertTrue(NativeUtils.openApp("org.example.maps"));
        assertEquals("org.example.maps", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }
}

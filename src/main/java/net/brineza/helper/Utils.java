/*
 * Static helpers built around the running Qt activity: alert dialog builders, themed contexts,
 * ordinal-to-enum mapping, manifest permission checks and fetching the Qt view. Theme lookups
 * resolve a style name to a resource id, either in the app's package or in the "android" package,
 * and wrap the Qt activity in a ContextThemeWrapper. The dialog builder uses AppCompat when its
 * classes load and otherwise falls back to the framework builder.
 */
package net.brineza.helper;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.ContextThemeWrapper;
import android.view.ViewGroup;

import java.lang.reflect.Method;

import net.brineza.support.AlertDialogBuilderAdapter;
import net.brineza.support.AppCompatAlertDialogBuilder;
import net.brineza.support.DefaultAlertDialogBuilder;

import org.qtproject.qt5.android.QtActivityDelegate;
import org.qtproject.qt5.android.QtNative;

public class Utils
{
    /**
     * These are style names resolved through getIdentifier, and each dialog variant adds a suffix;
     * for example, APP_COMPAT_STYLE_DIALOG is "Theme.AppCompat.Light.Dialog.Alert".
     */
    public static final String APP_COMPAT_THEME = "Theme.AppCompat.Light",
            APP_COMPAT_STYLE_DIALOG = APP_COMPAT_THEME + ".Dialog.Alert";
    public static final String MATERIAL_THEME = "Theme.Material.Light",
            MATERIAL_STYLE_DIALOG = MATERIAL_THEME + ".Dialog.Alert";
    public static final String DEFAULT_THEME = "Theme.DeviceDefault.Light",
            DEFAULT_STYLE_DIALOG = DEFAULT_THEME + ".Dialog.Alert";

    public static Activity getQtActivity()
    {
        return QtNative.activity();
    }

    public static AlertDialogBuilderAdapter getAlertDialogBuilder()
    {
        // If the support v7 AlertDialog class cannot be loaded, NoClassDefFoundError is thrown
        // here and caught, so the framework builder below is used instead.
        try {
            Context context = getThemedContext(APP_COMPAT_STYLE_DIALOG, null);
            return new AppCompatAlertDialogBuilder(new AlertDialog.Builder(context));
        } catch (NoClassDefFoundError error) { /* Support v7 is not available! */ }

        String packageName = "android";
        // Material dialog styles exist from API 21 (Lollipop), and older devices get the
        // DeviceDefault style instead.
        String theme = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? MATERIAL_STYLE_DIALOG : DEFAULT_STYLE_DIALOG;
        Context context = getThemedContext(theme, packageName);
        return new DefaultAlertDialogBuilder(new android.app.AlertDialog.Builder(context));
    }

    public static Context getThemedContext()
    {
        Context qtActivity = getQtActivity();
        int idPlatformTheme = qtActivity.getResources().getIdentifier(APP_COMPAT_THEME, "style", qtActivity.getPackageName());
        // getIdentifier returns 0 when the style is not found in the app package, so only a
        // positive id means the AppCompat theme is bundled.
        if (idPlatformTheme > 0) {
            return new ContextThemeWrapper(qtActivity, idPlatformTheme);
        }

        String packageName = "android";
        String theme = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? MATERIAL_THEME : DEFAULT_THEME;
        return getThemedContext(theme, packageName);
    }

    private static Context getThemedContext(String theme, String packageName)
    {
        Context qtActivity = getQtActivity();
        // A null package means the app's own resources; the AppCompat dialog style is looked up
        // this way.
        if (packageName == null) {
            packageName = qtActivity.getPackageName();
        }

        int idTheme = qtActivity.getResources().getIdentifier(theme, "style", packageName);
        return new ContextThemeWrapper(qtActivity, idTheme);
    }

    /**
     * Ordinals 0 to length-1 map to their constant. Negatives and values past the end give
     * defaultValue. For a 3-constant enum, 0 gives the first constant, and 3 gives the default.
     */
    public static <T extends Enum<T>> T enumByOrdinal(Class<T> enumType, int ordinal, T defaultValue)
    {
        if (ordinal >= 0) {
            T[] enums = enumType.getEnumConstants();
            if (ordinal < enums.length) {
                return enums[ordinal];
            }
        }
        return defaultValue;
    }

    public static boolean hasPermissionInManifest(@NonNull String permission)
    {
        Activity activity = getQtActivity();
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(
                    activity.getPackageName(), PackageManager.GET_PERMISSIONS);
            // requestedPermissions is null when the manifest requests nothing. Names must match
            // exactly, and a package that cannot be found also yields false.
            if (packageInfo.requestedPermissions != null) {
                for (String requestedPermission : packageInfo.requestedPermissions) {
                    if (requestedPermission.equals(permission)) {
                        return true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException ignored){ }
        return false;
    }

    public static ViewGroup getFragmentView()
    {
        // If the delegate is null, getClass throws a NullPointerException, and the catch below
        // also turns that into null.
        final QtActivityDelegate delegate = QtNative.activityDelegate();
        // getView() is looked up by reflection; null when it is unavailable
        try {
            Method getViewMethod = delegate.getClass().getMethod("getView");
            return (ViewGroup)getViewMethod.invoke(delegate);
        } catch (Exception ignored) {
            return null;
        }
    }
}

package net.brineza.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.brineza.helper.VPlayActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.qtproject.qt5.android.QtNative;

public class Utils {

    // do not commit `true` to the repository!
    private static final boolean DEBUG_LOG = false;

    public static Activity getQtActivity(){
        return QtNative.activity();
    }

    public static VPlayActivity getVPlayActivity() {
        Activity activity = getQtActivity();
        // Fails immediately with a readable message instead of a bare cast failure when the
        // manifest names another activity.
        if(!(activity instanceof VPlayActivity)) {
            String error = "ERROR: In order to use Felgo Plugins you have to set the application name to <" +
                    "net.brineza.helper.VPlayApplication> and activity name to " +
                    "net.brineza.helper.VPlayActivity in your AndroidManifest file. " +
                    "See https://felgo.com/doc/android-gradle/#androidmanifest-xml-file for more details.";
            Log.e("VPlay", error);
            throw new ClassCastException(error);
        }else{
            return (VPlayActivity)activity;
        }
    }

    public static String getPackageName(){
        return getQtActivity().getPackageName();
    }

    public static String getPackageTitle(){
        // An empty string is returned if any lookup fails.
        String title = "";
        try {
            PackageManager packageManager = getQtActivity().getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getPackageName(), 0);
            title = packageManager.getApplicationLabel(applicationInfo) + "";
        } catch (Exception e) {}
        return title;
    }

    public static String getVersionCode(){
        String versionCode = "";
        try {
            // The integer code is turned into text, e.g. 12 gives "12". The result is empty on
            // failure.
            versionCode = getQtActivity().getPackageManager().getPackageInfo(getPackageName(), 0).versionCode + "";
        } catch (Exception e) {}
        return versionCode;
    }

    public static String getVersionName(){
        // Return the version name (e.g. "1.0.0" or "1.0 beta 2")
        String versionName = "";
        try {
            versionName = getQtActivity().getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {}
        return versionName;
    }

    /**
     * Returns the useragent string of the system
     * @return useragent string
     */
    public static String getUserAgent(){
        // Filled on the UI thread and read here after the wait.
        final StringBuffer ua = new StringBuffer();

        // A WebView must be created on the UI thread, so the lookup runs there while this thread
        // blocks until it signals.
        Runnable task = new Runnable() {
            public void run() {
                try {
                    WebView webview = new WebView(getQtActivity());
                    WebSettings settings = webview.getSettings();
                    ua.append(settings.getUserAgentString());
                    // Only the user agent is needed: release the view's native resources.
                    webview.destroy();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // notify runs even when the lookup throws, so the waiting caller always resumes,
                // with an empty result.
                synchronized(this) {
                    notify();
                }
            }
        };
        // The lock is held before posting, so the UI thread's notify cannot happen until this
        // thread is waiting. Call only from a thread other than the UI thread: there,
        // runOnUiThread runs the task inline before wait is reached.
        synchronized(task) {
            getQtActivity().runOnUiThread(task);
            try{
                task.wait();
            } catch (Exception e){}
        }

        // The result is empty if the lookup failed or the wait was interrupted.
        return ua.toString();
    }


    /**
     * Returns a unique id (not node name) for the device
     * @return unique id
     */
    public static String getUdid(){
        String udid = Settings.Secure.getString(getQtActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            // ANDROID_ID is hashed into a name-based UUID, so the same id always yields the same
            // 36-character string. If the encoding is unavailable, the raw id is returned.
            udid = UUID.nameUUIDFromBytes(udid.getBytes("utf8")).toString();
        } catch (UnsupportedEncodingException e) {}
        return udid;
    }


    public static SharedPreferences getSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static SharedPreferences getSharedPreferences() {
        // The application context keeps the preferences independent of the activity's lifetime.
        return getSharedPreferences(getQtActivity().getApplicationContext());
    }


    /**
     * Joins elements of a (java) collection by delimiter
     * Return empty string if elements is null
     */
    public static String join(Collection<?> elements, String delimiter) {
        // return empty string if elements is null
        String result = "";
        // Null and empty elements are skipped, e.g. ["a", null, "b"] with "," gives "a,b". A
        // delimiter follows a kept element whenever any element follows it, so ["a", ""] gives
        // "a,".
        if(elements == null) return result;

        StringBuilder stringBuilder = new StringBuilder();
        Iterator<?> iterator = elements.iterator();
        String element;
        while(iterator.hasNext()) {
            // get element value as string
            Object next = iterator.next();
            element = next == null ? "" : next.toString();

            // join element to result if it is not empty
            if(element.length() > 0) {
                stringBuilder.append(element);
                if(iterator.hasNext()) stringBuilder.append(delimiter);
            }
        }
        result = stringBuilder.toString();
        return result;
    }


    /**
     * Converts an existing JSONObject into a Java Map; null gives an empty map
     */
    public static Map<String, Object> toMap(JSONObject jsonObject) {
        // Nested arrays and objects are converted recursively. JSONObject.NULL values stay as that
        // object, not Java null.
        Map<String, Object> map = new HashMap<String, Object>();
        if (jsonObject == null) return map;
        Iterator<String> keysItr = jsonObject.keys();
        while(keysItr.hasNext()) {
            String key = keysItr.next();
            Object value = null;
            // An entry that cannot be read is stored as null.
            try { value = jsonObject.get(key); } catch(JSONException e) { }

            if(value instanceof JSONArray) value = toList((JSONArray) value);
            else if(value instanceof JSONObject) value = toMap((JSONObject) value);
            map.put(key, value);
        }
        return map;
    }


    /**
     * Converts an existing JSONArray into a Java List
     */
    public static List<Object> toList(JSONArray jsonArray) {
        List<Object> list = new ArrayList<Object>();
        // Element order is preserved. An unreadable element becomes null.
        for(int i = 0; i < jsonArray.length(); i++) {
            Object value = null;
            try { value = jsonArray.get(i); } catch(JSONException e) { }

            if(value instanceof JSONArray) value = toList((JSONArray) value);
            else if(value instanceof JSONObject) value = toMap((JSONObject) value);
            list.add(value);
        }
        return list;
    }


    /**
     * Logs a String to console
     * @param tag TAG for log method
     * @param s String which is logged
     */
    public static void log(String tag, String s) {
        if (DEBUG_LOG) {
            // Nothing is logged unless DEBUG_LOG is true. A null or empty tag falls back to
            // "ESPV".
            Log.d((tag == null || tag.isEmpty()) ? "ESPV" : tag, s);
        }
    }


    /**
     * Logs an error String to console
     * @param tag TAG for log method
     * @param s String which is logged
     */
    public static void loge(String tag, String s) {
        if (DEBUG_LOG) {
            Log.e((tag == null || tag.isEmpty()) ? "ESPV" : tag, s);
        }
    }


    /**
     * Logs a warn String to console
     * @param tag TAG for log method
     * @param s String which is logged
     */
    public static void logw(String tag, String s) {
        if (DEBUG_LOG) {
            Log.w((tag == null || tag.isEmpty()) ? "ESPV" : tag, s);
        }
    }

}

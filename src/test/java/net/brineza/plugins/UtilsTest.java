/*
 * Checks the static helpers in the plugins and helper Utils classes against the activity, manifest
 * and preferences that AppHarness provides. Most tests call a helper once and compare its result
 * with a value taken directly from the Android API, so they check agreement with the platform
 * rather than fixed strings. anotherActivityIsRefused re-registers a plain Activity in QtNative,
 * which changes what later helper calls find there.
 */
package net.brineza.plugins;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.brineza.AppHarness;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.qtproject.qt5.android.QtNative;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.*;

public class UtilsTest extends AppHarness {
    /**
     * Three constants give ordinals 0 to 2, so the 3 and -1 passed to enumByOrdinal below are both
     * out of range.
     */
    enum Size { SMALL, MEDIUM, LARGE }

    @Test
    public void packageDataFromTheManifest() {
        assertEquals("net.brineza", Utils.getPackageName());
        assertEquals("Brineza", Utils.getPackageTitle());
        assertEquals("1", Utils.getVersionCode());
        assertEquals("1.0", Utils.getVersionName());
        // assertSame requires the harness's own activity instance, not an equal one.
        assertSame(activity, Utils.getVPlayActivity());
    }

    @Test
    public void userAgentIsReadOnTheUiThreadForAnotherThread() throws Exception {
        // A final list lets the anonymous thread hand its result back, since captured locals must
        // be final.
        final List<String> agent = new ArrayList<>();
        Thread caller = new Thread(new Runnable() {
            public void run() { agent.add(Utils.getUserAgent()); }
        });
        caller.start();
        // The test thread idles between 10 ms joins, so work the caller posts to the UI thread can
        // run while it waits; the loop ends once the caller finishes.
        while (caller.isAlive()) {
            idle();
            caller.join(10);
        }
        // The expected agent comes from a fresh WebView, so the test follows whatever the platform
        // reports.
        assertEquals(new android.webkit.WebView(activity).getSettings().getUserAgentString(), agent.get(0));
        assertFalse(agent.get(0).isEmpty());
    }

    @Test
    public void deviceIdIsANameUuidOfTheAndroidId() throws Exception {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "abc123");
        // nameUUIDFromBytes hashes the UTF-8 bytes of "abc123" into a version 3 UUID, so the same
        // Android id always gives the same device id.
        assertEquals(UUID.nameUUIDFromBytes("abc123".getBytes("utf8")).toString(), Utils.getUdid());
    }

    @Test
    public void sharedPreferencesAreTheDefaultOnes() {
        // commit() writes synchronously, so the read on the next line sees the value.
        Utils.getSharedPreferences().edit().putString("k", "v").commit();
        assertEquals("v", PreferenceManager.getDefaultSharedPreferences(activity).getString("k", null));
    }

    @Test
    public void joinSkipsNullAndEmptyElements() {
        // A null list gives "", a null element is dropped ("a,b"), an empty string still adds a
        // separator ("a,"), and non-strings use their string form ("1;2").
        assertEquals("", Utils.join(null, ","));
        assertEquals("a,b", Utils.join(Arrays.asList("a", null, "b"), ","));
        assertEquals("a,", Utils.join(Arrays.asList("a", ""), ","));
        assertEquals("1;2", Utils.join(Arrays.asList(1, 2), ";"));
    }

    @Test
    public void jsonBecomesNestedMapsAndLists() throws Exception {
        Map<String, Object> map = Utils.toMap(new JSONObject("{\"a\":1,\"b\":[\"x\",{\"c\":true}],\"d\":{\"e\":null}}"));
        // The JSON number 1 must come back as Integer 1, not Long or Double.
        assertEquals(1, map.get("a"));
        assertEquals(Arrays.asList("x", Collections.singletonMap("c", true)), map.get("b"));
        // A JSON null stays JSONObject.NULL instead of becoming Java null.
        assertEquals(JSONObject.NULL, ((Map<?, ?>) map.get("d")).get("e"));
        assertEquals(Arrays.asList(Arrays.asList(1), "y"), Utils.toList(new JSONArray("[[1],\"y\"]")));
        // A null object gives an empty map rather than an exception.
        assertTrue(Utils.toMap(null).isEmpty());
    }

    @Test
    public void anotherActivityIsRefused() {
        // Keeps the registered delegate but swaps in a plain Activity, so the helper's cast must
        // fail.
        QtNative.setActivity(Robolectric.buildActivity(Activity.class).create().get(), QtNative.activityDelegate());
        try {
            Utils.getVPlayActivity();
            fail();
        } catch (ClassCastException expected) {
            assertTrue(expected.getMessage().contains("net.brineza.helper.VPlayActivity"));
        }
    }

    @Test
    public void loggingStaysSilentWithoutDebug() {
        ShadowLog.clear();
        Utils.log("Tag", "debug");
        Utils.loge(null, "error");
        Utils.logw("", "warning");
        // Passes when none of the three messages reached the log, including when the log is empty.
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            assertFalse(item.msg.equals("debug") || item.msg.equals("error") || item.msg.equals("warning"));
    }

    @Test
    public void helperUtilsManifestPermissionsEnumsAndQtView() {
        // CAMERA must be declared in the test app's manifest and SEND_SMS must not.
        assertTrue(net.brineza.helper.Utils.hasPermissionInManifest(android.Manifest.permission.CAMERA));
        assertFalse(net.brineza.helper.Utils.hasPermissionInManifest(android.Manifest.permission.SEND_SMS));
        assertEquals(Size.SMALL, net.brineza.helper.Utils.enumByOrdinal(Size.class, 0, Size.MEDIUM));
        assertEquals(Size.LARGE, net.brineza.helper.Utils.enumByOrdinal(Size.class, 2, Size.MEDIUM));
        // Out-of-range ordinals above (3) and below (-1) both fall back to the given default.
        assertEquals(Size.MEDIUM, net.brineza.helper.Utils.enumByOrdinal(Size.class, 3, Size.MEDIUM));
        assertEquals(Size.MEDIUM, net.brineza.helper.Utils.enumByOrdinal(Size.class, -1, Size.MEDIUM));
        // The fragment view is the delegate's view group, which QtActivity sets as content and so
        // sits in android.R.id.content.
        assertSame(QtNative.activityDelegate().getView(), net.brineza.helper.Utils.getFragmentView());
        assertSame(activity.findViewById(android.R.id.content), net.brineza.helper.Utils.getFragmentView().getParent());
    }
}

package net.brineza.plugins;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;

import com.amplitude.api.Amplitude;

import host.NativeHost;

import io.branch.referral.Branch;
import io.branch.referral.PrefHelper;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import net.brineza.AppHarness;
import net.brineza.plugins.amplitude.AmplitudeItem;
import net.brineza.plugins.branch.BranchItem;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLog;

import servers.AmplitudeServer;
import servers.BranchServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The SDKs run for real against the loopback stand-ins of their servers. Branch's HTTPS needs the
 * JDK's own TLS provider, so Conscrypt is off here. Branch keeps its first app and activity, so
 * this class has a sandbox of its own (another instrumentation config), whose first app start comes
 * after the servers have started.
 */
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(instrumentedPackages = "servers")
public class PluginsTest extends AppHarness {
    private static BranchServer branchServer;
    private static AmplitudeServer amplitudeServer;

    /** Runs before this class's first app start, whose early init opens Branch's session. */
    @BeforeClass
    public static void startServers() throws Exception {
        branchServer = new BranchServer();
        // Set before any Branch session opens, so every request goes to the local server.
        Branch.setAPIUrl(branchServer.url());
        amplitudeServer = new AmplitudeServer();
        Amplitude.getInstance().setServerUrl(amplitudeServer.url());
    }

    /** A normal permission, which Android grants at install; Branch checks it on its first app's context. */
    @Before
    public void grantInternet() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
    }

    /** The app is launched by a link, whose data the Branch item's session reports. */
    @Override
    protected Intent launchIntent() {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("ceoapp://deal?shop=harbor&code=X9"));
    }

    @AfterClass
    public static void stopServers() {
        branchServer.stop();
        amplitudeServer.stop();
    }

    /**
     * uploadEvents pushes the queue. The loop tries up to 50 times, waiting 200 ms each, about 10
     * seconds in all, and the event type names a failure.
     */
    private static JSONObject uploaded(String eventType) throws InterruptedException {
        JSONObject event = null;
        for (int i = 0; i < 50 && event == null; i++) {
            Amplitude.getInstance().uploadEvents();
            event = amplitudeServer.awaitEvent(eventType, 200);
        }
        assertNotNull(eventType, event);
        return event;
    }

    @Test
    public void amplitudeEventsRevenueAndUserDataReachTheServer() throws Exception {
        AmplitudeItem item = new AmplitudeItem(3, "amp-key", "user-1", false);
        item.logEvent("opened");
        item.logEvent("level", "number", "3");
        item.logEvent("bought", Collections.singletonMap("sku", "gem"));
        Map<String, Object> revenue = new HashMap<>();
        // A quantity of 2.7 arrives as 2: it is truncated to an int.
        revenue.put("quantity", 2.7);
        revenue.put("price", 1.5);
        revenue.put("productId", "gem");
        item.logRevenue(revenue);
        item.setUserProperties(Collections.singletonMap("plan", "gold"));
        item.setUserId("user-2");
        item.setDeviceId("device-9");
        item.logEvent("last");

        JSONObject last = uploaded("last");
        assertEquals("user-2", last.getString("user_id"));
        assertEquals("device-9", last.getString("device_id"));
        assertEquals("device-9", item.getDeviceId());
        // Events keep the user of the time they were logged: the first still has the constructor's
        // id.
        assertEquals("user-1", uploaded("opened").getString("user_id"));
        assertEquals("3", uploaded("level").getJSONObject("event_properties").getString("number"));
        assertEquals("gem", uploaded("bought").getJSONObject("event_properties").getString("sku"));
        JSONObject revenueProperties = uploaded("revenue_amount").getJSONObject("event_properties");
        assertEquals(2, revenueProperties.getInt("$quantity"));
        assertEquals(1.5, revenueProperties.getDouble("$price"), 0);
        assertEquals("gem", revenueProperties.getString("$productId"));
        assertEquals("gold", uploaded("$identify").getJSONObject("user_properties").getJSONObject("$set").getString("plan"));

        // Logout: no user id, and a new device id.
        item.setUserId("");
        // An empty id counts as a logout: the user id is missing or null, and a new device id is
        // made.
        item.logEvent("after logout");
        JSONObject afterLogout = uploaded("after logout");
        // Accepts either a missing key or a JSON null.
        assertFalse(afterLogout.has("user_id") && !afterLogout.isNull("user_id"));
        assertNotEquals("device-9", afterLogout.getString("device_id"));
    }

    @Test
    public void amplitudeRefusesRevenueWithoutPriceAndUnknownFormats() {
        AmplitudeItem item = new AmplitudeItem(4, "amp-key", "user-1", false);
        ShadowLog.clear();
        item.logRevenue(Collections.singletonMap("quantity", 1));
        item.logRevenue("not a map");
        item.setUserProperties(42);
        assertEquals("LogRevenue: quantity or price missing from revenueData.", ShadowLog.getLogsForTag("Amplitude Plugin").get(0).msg);
        assertEquals("LogRevenue: data format of revenueData not supported!", ShadowLog.getLogsForTag("Amplitude Plugin").get(1).msg);
        // Three logs: missing price, unsupported revenue format, and the non-map user properties.
        assertEquals(3, ShadowLog.getLogsForTag("Amplitude Plugin").size());
    }

    /** Runs the main looper until the condition holds, while the SDK works on its own threads. */
    private static void await(Callable<Boolean> condition) throws Exception {
        // About 10 seconds of polling. The looper runs each round, because SDK callbacks are
        // posted to it; a failure lists the server paths and native calls.
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(branchServer.paths() + " " + NativeHost.calls(), condition.call());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void branchSessionNewIntentUserIdLoggingIntegrationCheckAndMetadata() throws Exception {
        Map<String, String> metaData = new HashMap<>();
        metaData.put("a", "1");
        metaData.put("b", "2");
        // A key other than the manifest's: the item's session starts with it and the launch link.
        BranchItem item = new BranchItem(7, "key_test_mira", "mira", metaData, true);
        // The second map replaces the first: "a" is removed and "b" becomes "3".
        item.setRequestMetadata(metaData, Collections.singletonMap("b", "3"));
        JSONObject stored = PrefHelper.getInstance(activity).getRequestMetadata();
        assertFalse(stored.has("a"));
        assertEquals("3", stored.getString("b"));
        await(() -> !NativeHost.calls("onReferralReceived").isEmpty());
        Map<String, Object> launch = (Map<String, Object>) lastCall("onReferralReceived").get(1);
        // Launch data holds the link's query parameters, and +clicked_branch_link is true.
        assertEquals(Arrays.asList("harbor", "X9", true), Arrays.asList(launch.get("shop"), launch.get("code"), launch.get("+clicked_branch_link")));
        await(() -> branchServer.paths().contains("/v1/profile"));
        // The constructor's identity is sent to /v1/profile.
        assertEquals("mira", branchServer.requests("/v1/profile").get(0).getString("identity"));
        idle();
        // Counted after idle, so only a referral from the new intent passes the next await.
        final int referrals = NativeHost.calls("onReferralReceived").size();

        // A link opened while the app runs; the opener asks Branch for a new session, as Branch's docs say.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("brineza://open?item=42"))
                .putExtra("branch_force_new_session", true));
        await(() -> NativeHost.calls("onReferralReceived").size() > referrals);
        Map<String, Object> data = (Map<String, Object>) lastCall("onReferralReceived").get(1);
        assertEquals("42", data.get("item"));
        // ~referring_link holds the whole link.
        assertEquals("brineza://open?item=42", data.get("~referring_link"));

        // An identified user is logged out before the new one is set.
        item.setUserId("olek");
        await(() -> branchServer.requests("/v1/profile").size() > 1);
        // The logout request comes before the second profile request.
        assertTrue(branchServer.paths().indexOf("/v1/logout") < branchServer.paths().lastIndexOf("/v1/profile"));
        assertEquals("olek", branchServer.requests("/v1/profile").get(1).getString("identity"));

        // The check goes past its key step; the dashboard config comes from Branch's CDN, out of reach.
        ShadowLog.clear();
        item.validateIntegration();
        await(() -> ShadowLog.getLogsForTag("BranchSDK_Doctor").toString().contains("Unable to read Dashboard config"));

        // PrefHelper keeps its logging switch in a private static field, so it is read by
        // reflection.
        Field logging = PrefHelper.class.getDeclaredField("enableLogging_");
        logging.setAccessible(true);
        assertTrue(logging.getBoolean(null));
        item.setLoggingEnabled(false);
        assertFalse(logging.getBoolean(null));
    }
}

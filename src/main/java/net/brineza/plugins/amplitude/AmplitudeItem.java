/*
 * Sends analytics calls from the native side to the shared Amplitude SDK instance. The constructor
 * initializes that instance with the API key and optional user id, and turns on foreground
 * tracking and session events. Every later method works on that same instance, so the constructor
 * has to run first. Event parameters arrive either as one string pair or as a string map, and they
 * go out as JSON objects. Revenue and user properties arrive as untyped objects. They are sent
 * only when they are maps; any other type logs a warning and sends nothing.
 */
package net.brineza.plugins.amplitude;

import android.util.Log;

import com.amplitude.api.Amplitude;
import com.amplitude.api.Revenue;

import java.util.Collections;
import java.util.Map;

import net.brineza.plugins.AbstractPluginItem;

import org.json.JSONObject;

public class AmplitudeItem extends AbstractPluginItem {
    private boolean sessionAutostart;

    public AmplitudeItem(long cppPointer, String key, String userId, boolean useAdvertisingIdForDeviceId) {
        super(cppPointer);
        log("Init Amplitude item: key=" + key + ", userId=" + userId);
        // Optionally derive the device id from the advertising id before initializing.
        if (useAdvertisingIdForDeviceId)
            Amplitude.getInstance().useAdvertisingIdForDeviceId();
        // initialize returns the instance, so foreground tracking and session start and end events
        // are enabled in the same chain. Foreground tracking is tied to the whole application, not
        // to the current activity.
        Amplitude.getInstance().initialize(getActivity().getApplicationContext(), key, userId)
            .enableForegroundTracking(getActivity().getApplication()).trackSessionEvents(true);
    }

    public void logEvent(String eventName) {
        log("logEvent: " + eventName);
        Amplitude.getInstance().logEvent(eventName);
    }

    public void logEvent(String eventName, String key, String value) {
        log("logEventWithParam: " + eventName + ", " + key + "=" + value);
        // The single pair becomes a one-entry JSON object. For example, ("level", "3") gives
        // {"level":"3"}, and the value stays a string.
        Amplitude.getInstance().logEvent(eventName, new JSONObject(Collections.singletonMap(key, value)));
    }

    public void logEvent(String eventName, Map<String, String> values) {
        log("logEventWithParams: " + eventName + ", " + values);
        // Every entry of the map becomes a top-level property of the event.
        Amplitude.getInstance().logEvent(eventName, new JSONObject(values));
    }

    /**
     * The map needs numeric "quantity" and "price" entries. Quantity is truncated by intValue, so
     * 2.7 becomes 2, while price keeps its fractional part as a double.
     */
    public void logRevenue(Object revenueData) {
        if (revenueData instanceof Map<?,?>) {
            Map<String, Object> data = (Map<String, Object>) revenueData;
            // instanceof is false for null, so a missing key is rejected exactly like a value that
            // is not a number.
            if (!(data.get("quantity") instanceof Number) || !(data.get("price") instanceof Number)) {
                Log.w("Amplitude Plugin", "LogRevenue: quantity or price missing from revenueData.");
                return;
            }

            final Revenue revenueEvent = new Revenue()
                .setQuantity(((Number)data.get("quantity")).intValue())
                .setPrice(((Number)data.get("price")).doubleValue());

            // A key that is missing or mapped to null leaves the field unset.
            if (data.get("productId") != null)
                revenueEvent.setProductId(data.get("productId").toString());

            if (data.get("revenueType") != null)
                revenueEvent.setRevenueType(data.get("revenueType").toString());

            // Only a nested map is used here. A value of any other type is dropped without a
            // warning.
            if (data.get("eventProperties") instanceof Map<?,?>)
                revenueEvent.setEventProperties(new JSONObject((Map<?, ?>) data.get("eventProperties")));

            Amplitude.getInstance().logRevenueV2(revenueEvent);
            // Returning here keeps the unsupported-format warning below for inputs that are not
            // maps.
            return;
        }

        Log.w("Amplitude Plugin", "LogRevenue: data format of revenueData not supported!");
    }

    public void setUserProperties(Object userProperties) {
        if (userProperties instanceof Map<?,?>) {
            // Clearing first makes this a full replacement, so keys left out of the new map do not
            // survive from an earlier call.
            Amplitude.getInstance().clearUserProperties();
            Amplitude.getInstance().setUserProperties(new JSONObject((Map<?, ?>) userProperties));
            return;
        }

        Log.w("Amplitude Plugin", "Data format of userProperties not supported!");
    }

    public void setUserId(String userId) {
        // Null and the empty string both count as logging the user out.
        if (userId == null || userId.isEmpty()) {
            // Clear the user and regenerate the device id.
            Amplitude.getInstance().setUserId(null);
            // After a logout, later events are tied to a fresh device id instead of the previous
            // user's one.
            Amplitude.getInstance().regenerateDeviceId();
        } else {
            Amplitude.getInstance().setUserId(userId);
        }
    }

    public void setDeviceId(String deviceId) {
        Amplitude.getInstance().setDeviceId(deviceId);
    }

    /**
     * Returns the id the SDK holds now, including one regenerated by setUserId or set by
     * setDeviceId.
     */
    public String getDeviceId() {
        return Amplitude.getInstance().getDeviceId();
    }
}

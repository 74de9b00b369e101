package net.brineza;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;

import host.NativeHost;

import net.brineza.helper.NativeUtils;
import net.brineza.helper.VPlayActivity;
import net.brineza.helper.VPlayHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app from the manifest and its VPlayActivity, as Android does, for each test; the C++
 * side's calls are then made as it makes them, and what it receives is read from NativeHost.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    protected ActivityController<VPlayActivity> controller;
    protected VPlayActivity activity;

    @Before
    public void startActivity() {
        NativeHost.clear();
        controller = Robolectric.buildActivity(VPlayActivity.class, launchIntent()).setup();
        activity = controller.get();
    }

    /** The intent that launches the activity; null gives Android's plain launch. */
    protected Intent launchIntent() {
        return null;
    }

    /** The singletons keep their state within one sandbox. */
    @After
    public void resetSingletons() throws Exception {
        setStatic(VPlayHelper.class, "instance", null);
        setStatic(NativeUtils.class, "m_prefEnc", null);
        // FileProvider keeps each authority's paths, which hold this test's app folders.
        setStatic(FileProvider.class, "sCache", new HashMap<>());
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs what the main looper has due within the given time, such as the batched permission request. */
    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static Dialog shownDialog() {
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /** The arguments of the newest call of a native method. */
    protected static List<Object> lastCall(String name) {
        List<NativeHost.Call> calls = NativeHost.calls(name);
        assertFalse("no call of " + name + " in " + NativeHost.calls(), calls.isEmpty());
        return calls.get(calls.size() - 1).args;
    }
}

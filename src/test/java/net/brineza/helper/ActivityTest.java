package net.brineza.helper;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import io.branch.referral.Branch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.brineza.AppHarness;
import net.brineza.plugins.AbstractPluginItem;
import net.brineza.plugins.IApplicationListener;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ActivityTest extends AppHarness {
    /** A plugin item, as the plugins are: it registers itself and records each callback. */
    static class RecordingItem extends AbstractPluginItem {
        final List<String> events = new ArrayList<>();
        boolean consumeBack;

        RecordingItem() {
            super(1);
        }

        @Override public void onPluginCreate(Bundle state) { events.add("create"); }
        @Override public void onPluginStart() { events.add("start"); }
        @Override public void onPluginResume() { events.add("resume"); }
        @Override public void onPluginPause() { events.add("pause"); }
        @Override public void onPluginStop() { events.add("stop"); }
        @Override public void onSaveInstanceState(Bundle outState) { events.add("save"); }
        @Override public void onPluginActivityResult(int requestCode, int resultCode, Intent data) { events.add("result " + requestCode); }
        @Override public void onPluginRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) { events.add("permissions " + requestCode); }
        @Override public void onPluginConfigurationChanged(Configuration newConfig) { events.add("configuration"); }
        @Override public void onPluginNewIntent(Intent intent) { events.add("intent " + intent.getAction()); }
        @Override public boolean onPluginBackPressed() { events.add("back"); return consumeBack; }
        @Override public void onPluginDestroy() { events.add("destroy"); super.onPluginDestroy(); }
    }

    @Test
    public void appStartLoadsPluginInitializersAndTellsApplicationListeners() {
        VPlayApplication application = (VPlayApplication) RuntimeEnvironment.getApplication();
        assertSame(application, VPlayApplication.getContext());
        // BranchItem's static initializer registered Branch's early init, which ran at app start.
        assertNotNull(Branch.getInstance());

        final List<VPlayApplication> told = new ArrayList<>();
        VPlayHelper.getInstance().addApplicationListener(new IApplicationListener() {
            public void onApplicationCreate(VPlayApplication app) { told.add(app); }
        });
        application.onCreate();
        assertEquals(Arrays.asList(application), told);
    }

    @Test
    public void everyLifecycleEventReachesTheRegisteredPlugins() {
        RecordingItem item = new RecordingItem();
        VPlayActivity second = Robolectric.buildActivity(VPlayActivity.class).create().start().resume().get();
        assertTrue(second.isVisible());
        controller.pause();
        assertFalse(activity.isVisible());
        controller.saveInstanceState(new Bundle()).stop().restart().resume();
        Intent picker = new Intent(Intent.ACTION_PICK);
        activity.startActivityForResult(picker, 7);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, null);
        activity.onRequestPermissionsResult(8, new String[0], new int[0]);
        activity.onConfigurationChanged(new Configuration());
        controller.newIntent(new Intent(Intent.ACTION_VIEW));
        controller.pause().stop().destroy();
        assertEquals(Arrays.asList("create", "start", "resume", "pause", "save", "stop", "start", "resume",
                "result 7", "permissions 8", "configuration", "intent " + Intent.ACTION_VIEW, "pause", "stop",
                "destroy"), item.events);

        // Destroy empties the listener set: the other activity's events reach no one now.
        item.events.clear();
        activity.onConfigurationChanged(new Configuration());
        assertTrue(item.events.isEmpty());
    }

    @Test
    public void backKeyIsConsumedOnlyWhenAPluginReturnsTrue() {
        RecordingItem passing = new RecordingItem();
        RecordingItem consuming = new RecordingItem();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertFalse(VPlayHelper.getInstance().notifyPluginsOnBackPressed());
        consuming.consumeBack = true;
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        // Every plugin is asked, even after one has consumed the key.
        assertEquals(Arrays.asList("back", "back"), passing.events);
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(2, consuming.events.size());
    }

    @Test
    public void listenerRemovesItselfFromInsideACallback() {
        final List<String> calls = new ArrayList<>();
        VPlayHelper.getInstance().addPluginActivityListener(new IPluginActivityAdapter() {
            @Override
            public void onPluginPause() {
                calls.add("pause");
                removeSelf();
            }
        });
        new RecordingItem();
        controller.pause();
        idle();
        controller.resume().pause();
        assertEquals(Arrays.asList("pause"), calls);
    }

    @Test
    public void defaultOrientationIsTheOneInEffectAtCreation() {
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getDefaultOrientation());
        NativeUtils.setPreferredScreenOrientation(3);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getDefaultOrientation());
    }
}

/*
 * A process-wide registry of plugin listeners, created lazily by getInstance, that passes each
 * application and activity event to every registered listener. VPlayActivity and VPlayApplication
 * call the notify methods, while listeners add and remove themselves. Both collections are
 * HashSets, so a listener added twice is stored once and the call order is unspecified.
 */
package net.brineza.helper;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import net.brineza.plugins.IApplicationListener;
import net.brineza.plugins.IPluginActivity;

public class VPlayHelper
{
    public static final String LOG_TAG = "VPlayHelper-Java";
    private static VPlayHelper instance;

    /**
     * Removing from these sets directly while a notify loop iterates them throws
     * ConcurrentModificationException. IPluginActivityAdapter.removeSelf defers its removal to
     * avoid that.
     */
    private Set<IPluginActivity> activityListeners;
    private Set<IApplicationListener> applicationListeners;

    private VPlayHelper()
    {
        activityListeners = new HashSet<IPluginActivity>();
        applicationListeners = new HashSet<IApplicationListener>();
    }

    public static VPlayHelper getInstance()
    {
        if (instance == null) {
            instance = new VPlayHelper();
        }
        return instance;
    }

    public void addPluginActivityListener(IPluginActivity listener)
    {
        activityListeners.add(listener);
    }

    public void removePluginActivityListener(IPluginActivity listener)
    {
        activityListeners.remove(listener);
    }

    public void addApplicationListener(IApplicationListener listener)
    {
        applicationListeners.add(listener);
    }

    public void removeApplicationListener(IApplicationListener listener)
    {
        applicationListeners.remove(listener);
    }

    /**
     * Only listeners added before this call receive it; VPlayApplication.onCreate calls it right
     * after loading plugin classes.
     */
    public void notifyApplicationCreate(VPlayApplication application)
    {
        for (IApplicationListener listener: applicationListeners) {
            listener.onApplicationCreate(application);
        }
    }

    public void notifyPluginsCreate(Bundle state)
    {
        for (IPluginActivity listener: activityListeners) {
            listener.onPluginCreate(state);
        }
    }

    public void notifyPluginsResume()
    {
        for (IPluginActivity listener: activityListeners) {
            listener.onPluginResume();
        }
    }

    public void notifyPluginsPause()
    {
        for (IPluginActivity listener: activityListeners) {
            listener.onPluginPause();
        }
    }

    public void notifyPluginsDestroy()
    {
        // An explicit iterator lets each listener be removed just before its callback, so the set
        // is empty once destroy has been dispatched. No further events reach these listeners
        // unless they register again.
        Iterator<IPluginActivity> it = activityListeners.iterator();
        while (it.hasNext()) {
            IPluginActivity listener = it.next();
            it.remove();
            listener.onPluginDestroy();
        }
    }

    public void notifyPluginsActivityResult(int requestCode, int resultCode, Intent data)
    {
        for (IPluginActivity listener: activityListeners) {
            listener.onPluginActivityResult(requestCode, resultCode, data);
        }
    }

    public void notifyPluginsSaveInstanceState(Bundle outState)
    {
        for (IPluginActivity listener: activityListeners) {
            listener.onSaveInstanceState(outState);
        }
    }

    public boolean notifyPluginsOnBackPressed()
    {
        boolean result = false;
        for (IPluginActivity listener: activityListeners) {
            // The non-short-circuit |= calls every listener even after one has returned true, and
            // the result is true if any of them handled the press. For example, the answers false,
            // true, false give true, with all three listeners notified.
            result |= listener.onPluginBackPressed();
        }
        return result;
    }

    public void notifyPluginsStop()
    {
        for (IPluginActivity listener: activityListeners) {
            listener.onPluginStop();
        }
    }

    public void notifyPluginsStart()
    {
        for (IPluginActivity listener: activityListeners) {
            listener.onPluginStart();
        }
    }

    public void notifyPluginsOnConfigurationChanged(Configuration newConfig)
    {
        for (IPluginActivity listener: activityListeners) {
            listener.onPluginConfigurationChanged(newConfig);
        }
    }

    public void notifyPluginsOnNewIntent(Intent intent)
    {
        for (IPluginActivity listener: activityListeners) {
            listener.onPluginNewIntent(intent);
        }
    }

    public void notifyPluginsRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        for (IPluginActivity listener: activityListeners) {
            listener.onPluginRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}

/*
 * Stand-in for Qt's org.qtproject.qt5.android.QtNative (the host's Java side of Qt for Android):
 * only the members that the project calls. QtActivity registers the running activity and its
 * delegate here.
 */
package org.qtproject.qt5.android;

import android.app.Activity;

public class QtNative
{
    private static Activity m_activity;
    private static QtActivityDelegate m_activityDelegate;

    /**
     * Unlike Qt, which reads and writes both fields under a lock, this stub uses no lock.
     */
    public static void setActivity(Activity activity, QtActivityDelegate activityDelegate)
    {
        m_activity = activity;
        m_activityDelegate = activityDelegate;
    }

    public static Activity activity()
    {
        return m_activity;
    }

    public static QtActivityDelegate activityDelegate()
    {
        return m_activityDelegate;
    }
}

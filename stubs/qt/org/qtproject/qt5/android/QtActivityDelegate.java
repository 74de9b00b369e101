/*
 * Stand-in for Qt's QtActivityDelegate: holds the Qt window's view group, which Qt draws into and
 * native items are placed in, and the soft input mode that Qt applies when the keyboard opens.
 */
package org.qtproject.qt5.android;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class QtActivityDelegate
{
    private int m_softInputMode = 0;
    private final ViewGroup m_layout;

    public QtActivityDelegate(Activity activity)
    {
        m_layout = new FrameLayout(activity);
    }

    public ViewGroup getView()
    {
        return m_layout;
    }
}

/*
 * Stand-in for Qt's bindings.QtActivity: makes the delegate, shows its view group and registers
 * both where QtNative and QtApplication hand them out.
 */
package org.qtproject.qt5.android.bindings;

import android.app.Activity;
import android.os.Bundle;

import org.qtproject.qt5.android.QtActivityDelegate;
import org.qtproject.qt5.android.QtNative;

public class QtActivity extends Activity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Unlike Qt's QtActivity, this loads no Qt libraries and starts no app; it only makes and
        // registers the delegate.
        super.onCreate(savedInstanceState);
        QtActivityDelegate delegate = new QtActivityDelegate(this);
        setContentView(delegate.getView());
        QtNative.setActivity(this, delegate);
        QtApplication.m_delegateObject = delegate;
    }
}

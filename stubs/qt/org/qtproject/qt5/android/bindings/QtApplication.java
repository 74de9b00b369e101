/*
 * Stand-in for Qt's bindings.QtApplication: the application base class, holding the activity
 * delegate once QtActivity has made it.
 */
package org.qtproject.qt5.android.bindings;

import android.app.Application;

public class QtApplication extends Application
{
    public static Object m_delegateObject;
}

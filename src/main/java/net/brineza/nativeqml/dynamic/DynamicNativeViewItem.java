/*
 * Provides the Android view shown by a QML item, either one handed in directly or one built by
 * reflection from a class name the native side supplies. instantiateView does its work on the UI
 * thread. It keeps the given view, or builds one when none is given, then stores it in m_view and
 * reports it through viewCreated. createView only returns the stored view, so it yields null until
 * a view has been stored.
 */
package net.brineza.nativeqml.dynamic;

import android.content.Context;
import android.util.Log;
import android.view.View;

import java.lang.reflect.Constructor;

import net.brineza.nativeqml.NativeQmlItem;

import org.qtproject.qt5.android.QtNative;

public class DynamicNativeViewItem extends NativeQmlItem {
    public DynamicNativeViewItem(long nativePtr) {
        super(nativePtr);
    }

    @Override
    protected View createView() {
        return m_view;
    }

    /**
     * Work is posted with runOnUiThread, so when called from another thread this returns before
     * the view is stored and viewCreated is called.
     */
    public void instantiateView(final View qmlView) {
        QtNative.activity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View view = qmlView;
                if (view == null) {
                    view = doInstantiateView();
                }

                // When building fails, m_view keeps its previous value and the native side gets no
                // viewCreated call.
                if (view != null) {
                    m_view = view;
                    viewCreated(m_nativePtr, m_view);
                }
            }
        });
    }

    private View doInstantiateView() {
        // Use Java reflection to instantiate the View.
        String className = viewClassName(m_nativePtr);
        if (className == null || className.isEmpty()) {
            Log.w("NativeView", "Property androidBinding.viewClassName must not be empty.");
            return null;
        }

        Class<?> viewClass;
        try {
            viewClass = Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            Log.w("NativeView", "Class \"" + className + "\" could not be found.");
            return null;
        }

        Constructor<?> viewConstructor;
        Object viewInstance;
        try {
            // getConstructor matches only a public constructor with exactly one Context parameter,
            // and the activity is passed as that Context. Any failure here, including an exception
            // thrown by the constructor itself, is logged with the same message.
            viewConstructor = viewClass.getConstructor(Context.class);
            viewInstance = viewConstructor.newInstance(QtNative.activity());
        }
        catch (Exception e) {
            Log.w("NativeView", "Class \"" + className + "\" does not have a public constructor taking Context.");
            return null;
        }

        if (!(viewInstance instanceof View)) {
            Log.w("NativeView", "Class \"" + className + "\" does not extend android.view.View.");
            return null;
        }

        return (View)viewInstance;
    }

    public static native void viewCreated(long nativePtr, View view);
    public static native String viewClassName(long nativePtr);

    private View m_view;
}

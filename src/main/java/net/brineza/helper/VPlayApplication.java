/*
 * Application entry point that loads the named plugin classes and then notifies VPlayHelper's
 * application listeners. It also keeps the application context in a static field.
 */
package net.brineza.helper;

import android.content.Context;

import org.qtproject.qt5.android.bindings.QtApplication;

public class VPlayApplication extends QtApplication
{
    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        initializePlugins("net.brineza.plugins.parse.ParseItem",
                "net.brineza.plugins.branch.BranchItem",
                "net.brineza.plugins.gigya.GigyaItem");
        VPlayHelper.getInstance().notifyApplicationCreate(this);
    }

    private void initializePlugins(String... pluginInitializers) {
        for (String className: pluginInitializers) {
            try {
                // Loading a class by name runs its static initializer, and a class absent from the
                // build throws and is skipped.
                Class.forName(className);
            } catch (Exception ignored) { }
        }
    }

    private static Context context;
    public static Context getContext() {
        return context;
    }
}

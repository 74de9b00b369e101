/*
 * Base for plugin items that hold a native reference and receive activity lifecycle events. The
 * constructor registers the instance with the VPlayHelper singleton, and onPluginDestroy
 * unregisters it and clears the reference. Every other callback is an empty default that
 * subclasses can override, and onPluginBackPressed returns false. log and getActivity route
 * through Utils.
 */
package net.brineza.plugins;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import net.brineza.helper.VPlayHelper;

public class AbstractPluginItem implements IPluginActivity {

     // do not commit `true` to the repository!
    protected static final boolean DEBUG = false;

    protected final String LOG_TAG = getClass().getSimpleName();

    /**
     * Zero means no native object; onPluginDestroy resets it to zero.
     */
    protected long m_nativeRef = 0;

    public AbstractPluginItem(long nativeRef) {
        m_nativeRef = nativeRef;
        log("Init plugin item: " + LOG_TAG);

        // Paired with the removal in onPluginDestroy, so a subclass overriding that method should
        // call super.
        VPlayHelper.getInstance().addPluginActivityListener(this);
    }


    @Override
    public void onPluginCreate(Bundle savedInstanceState) {

    }

    @Override
    public void onPluginStart() {

    }

    @Override
    public void onPluginResume() {

    }

    @Override
    public void onPluginPause() {

    }

    @Override
    public void onPluginStop() {

    }

    @Override
    public void onPluginDestroy() {
        VPlayHelper.getInstance().removePluginActivityListener(this);
        m_nativeRef = 0;
    }

    @Override
    public boolean onPluginBackPressed() {
        // False reports that this item did not handle the back press.
        return false;
    }

    @Override
    public void onPluginActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    @Override
    public void onPluginNewIntent(Intent intent) {

    }

    @Override
    public void onPluginConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onPluginRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }


    /**
     * Logs a String to console
     * @param s String which is logged
     */
    protected void log(String s) {
        Utils.log(LOG_TAG, s);
    }

    protected Activity getActivity() {
        return Utils.getQtActivity();
    }


}

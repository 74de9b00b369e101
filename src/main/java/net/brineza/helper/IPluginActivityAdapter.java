/*
 * Gives the plugin activity callbacks empty bodies, and leaves back presses unhandled by returning
 * false. A listener can then override only the events it needs, and it can unregister itself from
 * the shared VPlayHelper.
 */
package net.brineza.helper;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import net.brineza.plugins.IPluginActivity;

public class IPluginActivityAdapter implements IPluginActivity
{
    @Override
    public void onPluginCreate(Bundle state) {}

    @Override
    public void onPluginResume() {}

    @Override
    public void onPluginPause() {}

    @Override
    public void onPluginDestroy() {}

    @Override
    public void onPluginActivityResult(int requestCode, int resultCode, Intent data) {}

    @Override
    public void onSaveInstanceState(Bundle outState) {}

    @Override
    public boolean onPluginBackPressed()
    {
        return false;
    }

    @Override
    public void onPluginStop() {}

    @Override
    public void onPluginStart() {}

    @Override
    public void onPluginConfigurationChanged(Configuration newConfig) {}

    @Override
    public void onPluginNewIntent(Intent intent) {}

    @Override
    public void onPluginRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}

    /**
     * The removal is posted to the main thread rather than done directly. A listener may call this
     * from inside one of VPlayHelper's notify loops, and changing the HashSet while it is being
     * iterated would throw ConcurrentModificationException.
     */
    protected void removeSelf()
    {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                VPlayHelper.getInstance().removePluginActivityListener(IPluginActivityAdapter.this);
            }
        });
    }
}

/*
 * Qt host activity that passes its lifecycle, result, permission, configuration and intent events
 * to the plugin listeners held by VPlayHelper, mostly after the base class has handled them. It
 * also tracks whether it sits between onResume and onPause, and keeps the orientation requested at
 * creation.
 */
package net.brineza.helper;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import org.qtproject.qt5.android.bindings.QtActivity;

public class VPlayActivity extends QtActivity
{
    private boolean m_visible = false;
    private int m_defaultOrientation;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Captured once, after super.onCreate, so later setRequestedOrientation calls do not
        // change what getDefaultOrientation returns.
        m_defaultOrientation = getRequestedOrientation();
        VPlayHelper.getInstance().notifyPluginsCreate(savedInstanceState);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        VPlayHelper.getInstance().notifyPluginsStart();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        m_visible = true;
        VPlayHelper.getInstance().notifyPluginsResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        m_visible = false;
        VPlayHelper.getInstance().notifyPluginsPause();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        VPlayHelper.getInstance().notifyPluginsStop();
    }

    @Override
    protected void onDestroy()
    {
        // Plugins are told before the base class tears down. The helper drops each listener as it
        // notifies it, so listeners must register again to receive events from a new activity.
        VPlayHelper.getInstance().notifyPluginsDestroy();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        VPlayHelper.getInstance().notifyPluginsSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        VPlayHelper.getInstance().notifyPluginsActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {}

    public boolean isVisible()
    {
        return m_visible;
    }

    public int getDefaultOrientation()
    {
        return m_defaultOrientation;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        VPlayHelper.getInstance().notifyPluginsRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The back key is consumed only when at least one plugin returns true; otherwise normal
        // key handling continues.
        if (keyCode == KeyEvent.KEYCODE_BACK && VPlayHelper.getInstance().notifyPluginsOnBackPressed()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        VPlayHelper.getInstance().notifyPluginsOnConfigurationChanged(newConfig);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls return this newer one.
        this.setIntent(intent);
        VPlayHelper.getInstance().notifyPluginsOnNewIntent(intent);
    }
}

/*
 * Declares the activity lifecycle, result and permission callbacks a plugin item receives;
 * AbstractPluginItem implements each with a default and registers itself through VPlayHelper.
 */
package net.brineza.plugins;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

public interface IPluginActivity {

    void onPluginCreate(Bundle savedInstanceState);

    void onPluginStart();

    void onPluginResume();

    void onPluginPause();

    void onPluginStop();

    void onPluginDestroy();

    /**
     * Returns whether the listener handled the back press.
     */
    boolean onPluginBackPressed();

    void onPluginActivityResult(int requestCode, int resultCode, Intent data);

    void onPluginNewIntent(Intent intent);

    void onSaveInstanceState(Bundle outState);

    void onPluginConfigurationChanged(Configuration newConfig);

    void onPluginRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

}

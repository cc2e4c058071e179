/*
 * Reads the auto_start_on_boot setting from the default SharedPreferences on each broadcast and
 * starts EQService only when it is true; an unset key counts as off.
 */
package kx.com.app.equalizer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

/**
 * Starts EQService after boot when the auto_start_on_boot setting is on.
 */
public class BootReceiver extends BroadcastReceiver {

    /**
     * Every broadcast delivered here is handled alike, since the intent's action is never checked.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("auto_start_on_boot", false))
            context.startService(new Intent(context, EQService.class));
    }
}

/*
 * Starts AppLockService when a broadcast arrives and the stored lock status is on. The
 * user-present action only adds a log line. For any action, the service starts only when locking
 * is enabled, the service is not already running and a password has been set.
 */
package com.fennodex.fastapplocker.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.fennodex.fastapplocker.lock.AppLockService;
import com.fennodex.fastapplocker.lock.ForegroundAppService;
import com.vnsolutions.fastappslocker.R;

import app.util.PreferenceStore;

public class BootCompleteReceiver extends BroadcastReceiver {
    private static final String TAG = BootCompleteReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
            Log.d(TAG, "user present");
        }
        PreferenceStore preferenceStore = new PreferenceStore(context);
        // The default comes from a boolean resource whenever the preference has never been
        // written.
        boolean lockEnabled = preferenceStore.getBoolean(R.string.pref_key_lock_status, R.bool.pref_def_lock_status);

        Log.d(TAG, "onReceive call" + intent.getAction() + "  start boolean = " + lockEnabled);

        // Start only when locking is enabled, the service is not already running and a password
        // is set.
        if (lockEnabled && !ForegroundAppService.isServiceRunning(context, AppLockService.class) && !(new PreferenceStore(context).needsPasswordSetup())) {
            AppLockService.startWith(context, AppLockService.class);
        }
    }
}

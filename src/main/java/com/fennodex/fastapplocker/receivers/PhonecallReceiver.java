/*
 * Handles phone broadcasts in two ways. An outgoing call to the stored dial code is cancelled, and
 * MainActivity opens instead. For call-state changes, nothing happens unless locking is on and the
 * fixed incoming-call key is in the locked list. In that case ringing starts LockService with the
 * caller's number, and every other state sends a hide command for that key.
 */
package com.fennodex.fastapplocker.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.fennodex.fastapplocker.lock.LockService;
import com.fennodex.fastapplocker.ui.MainActivity;
import com.vnsolutions.fastappslocker.R;

import app.util.PreferenceStore;

public class PhonecallReceiver extends BroadcastReceiver {

    private static final String TAG = PhonecallReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {

        // Dialling the stored dial code opens the app instead of placing the call.
        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
            PreferenceStore prefs = new PreferenceStore(context);
            if (prefs.getString(R.string.pref_key_dial_launch_number, R.string.pref_def_dial_launch_number).equals(intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER))) {
                // Clearing the result data of the ordered outgoing-call broadcast stops the dial,
                // so the number is never called.
                setResultData(null);
                // Records that the dial-code launch has been used at least once.
                prefs.put(R.string.pref_key_dial_launch_had_tried, true).apply();
                context.startActivity(new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
            // Outgoing-call broadcasts never reach the call-state logic, whether or not the number
            // matched.
            return;
        }

        boolean lockEnabled = new PreferenceStore(context).getBoolean(R.string.pref_key_lock_status, R.bool.pref_def_lock_status);

        if (!lockEnabled) {
            return;
        }

        if (!PreferenceStore.getLockedPackages(context).contains("vnnewsolutions.android.imcommingcall")) {
            return;
        }

        String state = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
        // stateCode only feeds the log line below; an unrecognised state string is logged as idle.
        int stateCode = TelephonyManager.CALL_STATE_IDLE;
        if (state.equals(TelephonyManager.EXTRA_STATE_IDLE))
            stateCode = TelephonyManager.CALL_STATE_IDLE;
        else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK))
            stateCode = TelephonyManager.CALL_STATE_OFFHOOK;
        else if (state.equals(TelephonyManager.EXTRA_STATE_RINGING))
            stateCode = TelephonyManager.CALL_STATE_RINGING;

        Log.d(TAG, "state = " + stateCode);


        // Ringing shows the lock with the caller's number; idle, off-hook or any other state hides it.
        if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
            // This uses the same fixed key as the locked-list check, so the hide command below
            // targets the same lock.
            Intent lockIntent = LockService.getLockIntent(context, "vnnewsolutions.android.imcommingcall");
            lockIntent.putExtra(LockService.EXTRA_INCOMING_NUMBER, intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER));
            ContextCompat.startForegroundService(context, lockIntent);
        } else {
            LockService.sendHideCommand(context, "vnnewsolutions.android.imcommingcall");
        }
    }

}

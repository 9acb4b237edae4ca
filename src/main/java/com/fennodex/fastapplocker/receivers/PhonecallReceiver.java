package com.fennodex.fastapplocker.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.fennodex.fastapplocker.lock.LockService;
import com.vnsolutions.fastappslocker.R;

import app.util.PreferenceStore;

public class PhonecallReceiver extends BroadcastReceiver {

    private static final String TAG = PhonecallReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {

        boolean data = new PreferenceStore(context).getBoolean(R.string.pref_key_lock_status, R.bool.pref_def_lock_status);

        if (!data) {
            return;
        }

        // Calls are handled only when this entry is in the stored set. The same string is passed
        // to the lock and hide commands.
        if (!PreferenceStore.getSet(context).contains("vnnewsolutions.android.imcommingcall")) {
            return;
        }

        String state = intent.getExtras().getString("state");
        //0 idle, 1 ringing, 2 offhook
        int stateCode = 0;
        if (state.equals(TelephonyManager.EXTRA_STATE_IDLE))
            stateCode = 0;
        else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK))
            stateCode = 2;
        else if (state.equals(TelephonyManager.EXTRA_STATE_RINGING))
            stateCode = 1;

        // stateCode is only logged; the branch below compares the raw string.
        Log.d(TAG, "state = " + stateCode);


        // Ringing shows the lock; idle, off-hook or any other state hides it.
        if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
            LockService.startLock(context, "vnnewsolutions.android.imcommingcall");
        } else {
            LockService.sendHideCommand(context, "vnnewsolutions.android.imcommingcall");
        }
    }

}

/*
 * An invisible activity that runs a fingerprint scan for LockService and reports the outcome by
 * local broadcast under one of the three action strings.
 */
package com.fennodex.fastapplocker.ui;

import android.app.Activity;
import android.content.Intent;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * No UI. LockService starts it where a service cannot listen for a fingerprint itself; while in
 * front it listens and relays each result to LockService by local broadcast. A failure is relayed
 * and listening goes on; a success or an error (also the cancel in onPause) ends it.
 */
public class StartFingerprintActivity extends Activity {
    public static final String ACTION_SUCCESS = StartFingerprintActivity.class.getName() + ".action.success";
    public static final String ACTION_FAIL = StartFingerprintActivity.class.getName() + ".action.fail";
    public static final String ACTION_ERROR = StartFingerprintActivity.class.getName() + ".action.error";

    private CancellationSignal cancellationSignal;

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh signal on each resume, since the one cancelled in onPause stays cancelled.
        cancellationSignal = new CancellationSignal();
        // No crypto object and flags 0, so the scan only checks the finger.
        FingerprintManagerCompat.from(this).authenticate(null, 0, cancellationSignal, new FingerprintManagerCompat.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                relay(ACTION_SUCCESS);
                finish();
            }

            @Override
            public void onAuthenticationFailed() {
                relay(ACTION_FAIL);
            }

            @Override
            public void onAuthenticationError(int errMsgId, CharSequence errString) {
                relay(ACTION_ERROR);
                finish();
            }
        }, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with onResume, so a scan runs only while this activity is in front.
        cancellationSignal.cancel();
    }

    private void relay(String action) {
        // The intent carries no extras, so LockService can tell the outcomes apart only by their
        // action.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }
}

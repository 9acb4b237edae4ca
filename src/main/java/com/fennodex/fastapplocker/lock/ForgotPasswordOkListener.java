/*
 * Checks the code typed into the forgot-password dialog. On a match it drops the lock and opens
 * the change-password screen; on a mismatch it shakes the field and leaves the dialog open.
 */
package com.fennodex.fastapplocker.lock;

import android.content.Intent;
import android.view.View;

import com.fennodex.fastapplocker.ui.ChangePasswordActivity;
import com.vnsolutions.fastappslocker.R;

class ForgotPasswordOkListener implements View.OnClickListener {
    final ForgotPasswordDialogListener listener;

    ForgotPasswordOkListener(ForgotPasswordDialogListener forgotPasswordDialogListener) {
        this.listener = forgotPasswordDialogListener;
    }

    @Override
    public void onClick(View v) {
        // A null recovery code rejects every entry, even one that equals the emailed reset code.
        if (listener.input.getText() != null && listener.recoveryCode != null) {
            final String resetCode = listener.prefs.getString(R.string.pref_key_reset_code);

            // Either the stored recovery code or the reset code mailed from the dialog's Send
            // button is accepted.
            if (listener.input.getText().toString().equals(listener.recoveryCode) || listener.input.getText().toString().equals(resetCode)) {
                listener.dialog.dismiss();
                LockService.sendHideCommand(listener.context, listener.activity.targetPackage);

                // With this flag set, the next Send in the forgot-password dialog generates and
                // stores a new reset code instead of mailing the one just used.
                listener.prefs.put(R.string.pref_key_is_create_new_reset_code, true).apply();

                // The activity is started from the context, and outside any existing task, so
                // NEW_TASK is needed; a fresh LockSettings snapshot travels as the options extra.
                Intent i = new Intent(listener.context, ChangePasswordActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                LockSettings lockSettings = new LockSettings(listener.context);
                i.putExtra(LockService.EXTRA_OPTIONS, lockSettings);
                listener.context.startActivity(i);
                listener.activity.finish();
            } else {
                listener.activity.shakeView(listener.activity.activityContext, listener.input, 2.0f, 0);
            }
        } else {
            listener.activity.shakeView(listener.activity.activityContext, listener.input, 2.0f, 0);
        }
    }
}

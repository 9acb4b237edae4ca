/*
 * Handles OK in the forgot-password dialog: the entered text must match either the recovery code
 * captured when the dialog was built or the reset code stored now. A match hides the lock for the
 * current target and opens ChangePasswordActivity; otherwise the field shakes and the dialog stays
 * open.
 */
package com.fennodex.fastapplocker.lock;

import android.content.Intent;
import android.view.View;

import com.fennodex.fastapplocker.ui.ChangePasswordActivity;
import com.vnsolutions.fastappslocker.R;

class PositiveClickListener implements View.OnClickListener {
    final DialogShowListener listener;

    PositiveClickListener(DialogShowListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // A missing stored recovery code shakes the field even when the text matches the reset
        // code.
        if (listener.text.getText() == null || listener.recoveryCode == null) {
            listener.service.shakeView(listener.service.context, listener.text, 2f, 0);
            return;
        }
        String resetCode = listener.prefs.getString(R.string.pref_key_reset_code);
        if (!listener.text.getText().toString().equals(listener.recoveryCode) &&
                !listener.text.getText().toString().equals(resetCode)) {
            listener.service.shakeView(listener.service.context, listener.text, 2f, 0);
        } else {
            listener.dialog.dismiss();
            LockService.sendHideCommand(listener.context, listener.service.targetPackage);

            // Setting this flag makes the next forgot-password send generate a new reset code
            // instead of reusing this one.
            listener.prefs.put(R.string.pref_key_is_create_new_reset_code, true).apply();
            Intent passwordIntent = new Intent(listener.context, ChangePasswordActivity.class);
            passwordIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            LockSettings lockSettings = new LockSettings(listener.context);
            passwordIntent.putExtra(LockService.EXTRA_OPTIONS, lockSettings);
            listener.context.startActivity(passwordIntent);
        }
    }
}

/*
 * Accepts only the stored recovery code. On a match it drops the lock for the target app and opens
 * the change-password screen.
 */
package com.fennodex.fastapplocker.lock;

import android.content.Intent;
import android.view.View;

import com.fennodex.fastapplocker.ui.ChangePasswordActivity;

class SuperForgotPasswordOkListener implements View.OnClickListener {
    final SuperForgotPasswordDialogListener listener;

    SuperForgotPasswordOkListener(SuperForgotPasswordDialogListener superForgotPasswordDialogListener) {
        this.listener = superForgotPasswordDialogListener;
    }

    @Override
    public void onClick(View view) {
        // With no stored recovery code, OK does nothing at all, not even the shake.
        if (listener.input.getText() != null && listener.recoveryCode != null) {
            if (listener.input.getText().toString().equals(listener.recoveryCode)) {
                listener.dialog.dismiss();
                // The lock service is told to hide before the change-password screen opens, and
                // the lock activity finishes last.
                LockService.sendHideCommand(listener.context, listener.activity.targetPackage);

                Intent i = new Intent(listener.context, ChangePasswordActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                LockSettings lockSettings = new LockSettings(listener.context);
                i.putExtra(LockService.EXTRA_OPTIONS, lockSettings);
                listener.context.startActivity(i);
                listener.activity.finish();
            } else {
                // A wrong code shakes the field and keeps the dialog open.
                listener.activity.shakeView(listener.activity.activityContext, listener.input, 2.0f, 0);
            }
        }
    }
}

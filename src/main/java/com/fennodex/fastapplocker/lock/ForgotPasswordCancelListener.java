/*
 * Closes the forgot-password dialog when its Cancel button is pressed. It reaches the dialog
 * through the shared dialog listener that installed this handler.
 */
package com.fennodex.fastapplocker.lock;

import android.view.View;

class ForgotPasswordCancelListener implements View.OnClickListener {
    final ForgotPasswordDialogListener listener;

    ForgotPasswordCancelListener(ForgotPasswordDialogListener forgotPasswordDialogListener) {
        this.listener = forgotPasswordDialogListener;
    }

    @Override
    public void onClick(View v) {
        listener.dialog.dismiss();

    }
}

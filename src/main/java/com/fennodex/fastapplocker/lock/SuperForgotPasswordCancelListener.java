/*
 * Closes the recovery-code dialog when its Cancel button is pressed, reaching the dialog through
 * the shared dialog listener that installed this handler.
 */
package com.fennodex.fastapplocker.lock;

import android.view.View;

class SuperForgotPasswordCancelListener implements View.OnClickListener {
    final SuperForgotPasswordDialogListener listener;

    SuperForgotPasswordCancelListener(SuperForgotPasswordDialogListener superForgotPasswordDialogListener) {
        this.listener = superForgotPasswordDialogListener;
    }

    @Override
    public void onClick(View v) {
        listener.dialog.dismiss();
    }
}

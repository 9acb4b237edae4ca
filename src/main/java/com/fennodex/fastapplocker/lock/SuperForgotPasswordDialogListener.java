/*
 * Attaches the OK and Cancel handlers to the recovery-code dialog once it is shown. It also holds
 * what they read: the lock activity, the dialog, the code field, the stored recovery code and a
 * context.
 */
package com.fennodex.fastapplocker.lock;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;

class SuperForgotPasswordDialogListener implements DialogInterface.OnShowListener {
    final LockServiceActivity activity;
    final AlertDialog dialog;
    final EditText input;
    final String recoveryCode;
    final Context context;

    SuperForgotPasswordDialogListener(LockServiceActivity activity, AlertDialog dialog, EditText input, String recoveryCode, Context context) {
        this.activity = activity;
        this.dialog = dialog;
        this.input = input;
        this.recoveryCode = recoveryCode;
        this.context = context;
    }

    /**
     * The buttons exist only after show. Handlers set directly on them replace the automatic
     * dismiss, so a wrong code leaves the dialog open.
     */
    @Override
    public void onShow(DialogInterface dialogInterface) {
        Button okButton = this.dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        okButton.setOnClickListener(new SuperForgotPasswordOkListener(this));

        Button cancelButton = this.dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        cancelButton.setOnClickListener(new SuperForgotPasswordCancelListener(this));
    }
}

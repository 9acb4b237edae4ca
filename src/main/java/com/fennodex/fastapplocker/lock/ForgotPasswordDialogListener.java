/*
 * Attaches click handlers to the forgot-password dialog's OK and Cancel buttons each time the
 * dialog is shown. It also holds the state those handlers read: the lock activity, the dialog, the
 * code field, the stored recovery code, the preference store and a context.
 */
package com.fennodex.fastapplocker.lock;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;

import app.util.PreferenceStore;

class ForgotPasswordDialogListener implements DialogInterface.OnShowListener {
    final LockServiceActivity activity;
    final AlertDialog dialog;
    final EditText input;
    final String recoveryCode;
    final PreferenceStore prefs;
    final Context context;

    ForgotPasswordDialogListener(LockServiceActivity activity, AlertDialog dialog, EditText input, String recoveryCode, PreferenceStore prefs, Context context) {
        this.activity = activity;
        this.dialog = dialog;
        this.input = input;
        this.recoveryCode = recoveryCode;
        this.prefs = prefs;
        this.context = context;
    }

    /**
     * AlertDialog buttons exist only once the dialog is shown, so the handlers are attached here.
     * Setting them on the Button itself replaces the builder's built-in click, which would always
     * dismiss; a wrong code can then keep the dialog open.
     */
    @Override
    public void onShow(DialogInterface dialogInterface) {
        Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        okButton.setOnClickListener(new ForgotPasswordOkListener(this));

        Button cancelButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        cancelButton.setOnClickListener(new ForgotPasswordCancelListener(this));
    }
}

/*
 * Wires the forgot-password dialog's buttons once the dialog is shown, because
 * AlertDialog.getButton only returns the buttons after show. It carries the service, dialog, code
 * field, captured recovery code, preferences and context that both click listeners read.
 */
package com.fennodex.fastapplocker.lock;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;

import app.util.PreferenceStore;

class DialogShowListener implements DialogInterface.OnShowListener {
    final LockService service;
    final AlertDialog dialog;
    final EditText text;
    final String recoveryCode;
    final PreferenceStore prefs;
    final Context context;

    DialogShowListener(LockService service, AlertDialog dialog, EditText text, String recoveryCode, PreferenceStore prefs, Context context) {
        this.service = service;
        this.dialog = dialog;
        this.text = text;
        this.recoveryCode = recoveryCode;
        this.prefs = prefs;
        this.context = context;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        // Replacing the button's click listener removes AlertDialog's automatic dismiss, so a
        // wrong code keeps the dialog open for another try.
        Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        okButton.setOnClickListener(new PositiveClickListener(this));
        Button cancelButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        cancelButton.setOnClickListener(new CancelClickListener(this));
    }
}

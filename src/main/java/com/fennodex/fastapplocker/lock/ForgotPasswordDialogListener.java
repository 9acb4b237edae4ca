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

    ForgotPasswordDialogListener(LockServiceActivity lockServiceActivity, AlertDialog alertDialog, EditText editText, String str, PreferenceStore preferenceStore, Context context2) {
        this.activity = lockServiceActivity;
        this.dialog = alertDialog;
        this.input = editText;
        this.recoveryCode = str;
        this.prefs = preferenceStore;
        this.context = context2;
    }

    @Override
    public void onShow(DialogInterface dialog2) {
        Button b = dialog.getButton(-1);
        b.setOnClickListener(new ForgotPasswordOkListener(this));

        Button c = dialog.getButton(-2);
        c.setOnClickListener(new ForgotPasswordCancelListener(this));
    }
}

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

    SuperForgotPasswordDialogListener(LockServiceActivity lockServiceActivity, AlertDialog alertDialog, EditText editText, String str, Context context2) {
        this.activity = lockServiceActivity;
        this.dialog = alertDialog;
        this.input = editText;
        this.recoveryCode = str;
        this.context = context2;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        Button button = this.dialog.getButton(-1);
        button.setOnClickListener(new SuperForgotPasswordOkListener(this));

        Button button2 = this.dialog.getButton(-2);
        button2.setOnClickListener(new SuperForgotPasswordCancelListener(this));
    }
}

/*
 * Lets the user enter a recovery e-mail, checks it and stores it under the authentication e-mail
 * key. It then either returns to the caller or, on first run, opens MainActivity.
 */
package com.fennodex.fastapplocker.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.util.PreferenceStore;

import com.vnsolutions.fastappslocker.R;

/**
 * Sets the recovery e-mail that the forgot-password dialogs mail the reset code to. An empty or
 * malformed address is refused and nothing is stored. On first run (EXTRA_IS_FIRST_TIME) saving
 * goes on to MainActivity, since the setup screens before it have finished.
 */
public class RetrievePasswordActivity extends AppCompatActivity implements View.OnClickListener {
    private EditText emailText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_retrieve_password);
        emailText = findViewById(R.id.et_email);
        // The field starts with the stored address, so saving without an edit keeps that address.
        emailText.setText(new PreferenceStore(this).getString(R.string.pref_key_authetication_email));
        findViewById(R.id.btn_save).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String email = emailText.getText().toString().trim();
        // The address is trimmed first; an empty field also fails this match, so only a
        // well-formed address reaches the store.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            Toast.makeText(this, R.string.retrieve_email_invalid, Toast.LENGTH_SHORT).show();
            return;
        }
        new PreferenceStore(this).put(R.string.pref_key_authetication_email, email).apply();
        if (getIntent().getBooleanExtra(MainActivity.EXTRA_IS_FIRST_TIME, false)) {
            // Only the first-run flow carries the extra on to MainActivity; otherwise finish
            // returns to whatever started this screen.
            startActivity(new Intent(this, MainActivity.class).putExtra(MainActivity.EXTRA_IS_FIRST_TIME, true));
        }
        finish();
    }
}

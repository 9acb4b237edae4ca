/*
 * Shows the privacy policy by reusing OpenSourceLicenseActivity.showText with its own title and
 * text.
 */
package com.fennodex.fastapplocker.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.vnsolutions.fastappslocker.R;

/**
 * Shows the privacy policy text from resources in a scrollable view.
 */
public class PrivacyPolicyActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OpenSourceLicenseActivity.showText(this, R.string.privacy_policy, R.string.privacy_policy_text);
    }
}

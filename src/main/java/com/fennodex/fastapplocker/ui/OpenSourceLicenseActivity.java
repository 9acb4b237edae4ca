/*
 * Shows the open source licenses through showText, which builds the whole screen in code with no
 * layout resource.
 */
package com.fennodex.fastapplocker.ui;

import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.vnsolutions.fastappslocker.R;

/**
 * Shows the open source licenses text from resources in a scrollable view.
 */
public class OpenSourceLicenseActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showText(this, R.string.open_source_licenses, R.string.open_source_licenses_text);
    }

    /** Shows a title and a text from resources in a scrollable view; PrivacyPolicyActivity uses it too. */
    static void showText(AppCompatActivity activity, int title, int text) {
        activity.setTitle(title);
        // 16 dp converted to pixels: at density 2.0 the text gets 32 px of padding on every side.
        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        TextView textView = new TextView(activity);
        textView.setPadding(padding, padding, padding, padding);
        textView.setText(text);
        ScrollView scrollView = new ScrollView(activity);
        // A ScrollView holds one child, so the text scrolls when it is longer than the screen.
        scrollView.addView(textView);
        activity.setContentView(scrollView);
    }
}

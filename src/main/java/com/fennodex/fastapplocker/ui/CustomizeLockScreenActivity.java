/*
 * Hosts DYIAdvancedFragment in the contentSettings container, reusing the change-background
 * layout, under a toolbar whose up arrow acts as the back button.
 */
package com.fennodex.fastapplocker.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.vnsolutions.fastappslocker.R;

public class CustomizeLockScreenActivity extends AppCompatActivity {
    private Context mContext;
    private ActionBar actionBar;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shares activity_change_background, which supplies the toolbar and contentSettings ids
        // used below.
        setContentView(R.layout.activity_change_background);
        mContext = this;
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.locker_head_text_color));
        toolbar.setNavigationIcon(2131230887);
        try {
            setSupportActionBar(toolbar);
        } catch (Throwable t) {

        }
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // The fragment is added only on a fresh start. After recreation the FragmentManager
        // restores it, and a new replace would swap it for a fresh instance and lose its state.
        if (savedInstanceState == null) {
            // Looks up an existing fragment by the same tag that the replace below uses.
            Fragment displayFragment = getSupportFragmentManager().findFragmentByTag("DYIAdvancedFragment");
            if (displayFragment == null)
                displayFragment = new DYIAdvancedFragment();
            FragmentTransaction transaction = getSupportFragmentManager()
                    .beginTransaction();
            transaction.replace(R.id.contentSettings, displayFragment, "DYIAdvancedFragment");
            transaction.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up behaves like the back key, and the item is still passed to the superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}

/*
 * Shows the lock screen customisation preferences from prefs_customize, stored in a private named
 * preferences file rather than the default one.
 */
package com.fennodex.fastapplocker.ui;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.preference.PreferenceFragment;

import com.vnsolutions.fastappslocker.R;

/**
 * The lock screen's own look, hosted by CustomizeLockScreenActivity: show and hide animation and
 * their lengths, app name, vibration, orientation, random keys and visible pattern. The choices go
 * to the settings file that LockSettings reads when the next lock screen is built.
 */
public class DYIAdvancedFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceManager manager = getPreferenceManager();
        // Set before the screen is inflated, so its preferences read and write this file.
        manager.setSharedPreferencesName("com.fennodex.fastapplocker.prefs.default");
        manager.setSharedPreferencesMode(Context.MODE_PRIVATE);
        // Inflation comes after the name and mode are set; in the other order the preferences
        // would bind to the default file.
        addPreferencesFromResource(R.xml.prefs_customize);
    }
}

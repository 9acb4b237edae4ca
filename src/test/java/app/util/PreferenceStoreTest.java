/*
 * Tests PreferenceStore against Robolectric's shared preferences, where chained put calls end in
 * apply and a new store or the static helpers read the result back. It covers reading integers
 * whatever type they were stored as, listing locked packages from boolean entries, and deciding
 * whether the current lock type still lacks its secret.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.vnsolutions.fastappslocker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashSet;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PreferenceStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final PreferenceStore store = new PreferenceStore(context);

    @Test
    public void numbersStoredAsStringOrIntAreRead() {
        store.put(R.string.pref_key_pattern_size, "4").put(R.string.pref_key_change_launcher_icon_status, 2).apply();
        // A second instance reads the applied values, showing they reached the shared preferences
        // rather than staying in the first store.
        PreferenceStore fresh = new PreferenceStore(context);
        assertEquals(4, fresh.getInt(R.string.pref_key_pattern_size, R.string.pref_def_pattern_size));
        assertEquals(2, fresh.getInt(R.string.pref_key_change_launcher_icon_status, 0));
    }

    @Test
    public void lockedPackagesHoldOnlyPackages() {
        store.put(R.string.pref_key_lock_status, true).apply();
        // pref_key_lock_status is also a true boolean, yet the expected set holds only the two
        // package names, so setting keys are not counted as locked apps.
        PreferenceStore.applyEditor(PreferenceStore.getPreferences(context).edit()
                .putBoolean("com.example.a", true).putBoolean("com.example.b", true));
        assertEquals(new HashSet<>(Arrays.asList("com.example.a", "com.example.b")),
                PreferenceStore.getLockedPackages(context));

        PreferenceStore.applyEditor(PreferenceStore.getPreferences(context).edit().remove("com.example.a"));
        assertEquals(Collections.singleton("com.example.b"), PreferenceStore.getLockedPackages(context));
    }

    @Test
    public void setupIsNeededUntilTheCurrentLockTypeHasASecret() {
        assertTrue(store.needsPasswordSetup());

        store.put(R.string.pref_key_pattern, "0-1-2").putStringRes(R.string.pref_key_lock_type,
                R.string.pref_val_lock_type_pattern).apply();
        // Pattern type reads as 2 and password type as 1; after switching to password, setup is
        // needed again until a password is stored, even though a pattern remains saved.
        assertEquals(2, store.getLockType());
        assertFalse(store.needsPasswordSetup());

        store.putStringRes(R.string.pref_key_lock_type, R.string.pref_val_lock_type_password).apply();
        assertEquals(1, store.getLockType());
        assertTrue(store.needsPasswordSetup());

        store.put(R.string.pref_key_password, "1234").apply();
        assertFalse(store.needsPasswordSetup());
    }
}

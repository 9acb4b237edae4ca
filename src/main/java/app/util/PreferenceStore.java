/*
 * Wraps the app's settings file, with keys and defaults given as resource ids that are resolved to
 * strings on each call. Writes are batched: put and putStringRes add to one pending editor, and
 * apply commits it and starts afresh. Static helpers handle the separate locked-packages file, the
 * recovery code and the launcher icon. The lock-type helpers decide between PIN and pattern from
 * the stored lock-type string, and use that to decide whether a secret still has to be set.
 */
package app.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import com.vnsolutions.fastappslocker.R;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The app's settings, in the file "com.fennodex.fastapplocker.prefs.default", read and written by
 * key resource id. The locked packages (package -> true) are kept in a file of their own.
 */
public class PreferenceStore {
    private static final String PREFS_NAME = "com.fennodex.fastapplocker.prefs.default";
    private static final String LOCKED_PREFS_NAME = "com.fennodex.fastapplocker.prefs.locked";

    private final Context context;
    private final Resources res;
    private final SharedPreferences prefs;
    /**
     * This is the pending batch: created by the first put, committed and cleared by apply. Puts
     * made without apply are never written.
     */
    private SharedPreferences.Editor editor;

    public PreferenceStore(Context context) {
        this.context = context;
        res = context.getResources();
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** The locked-packages file: key = package name, value true. */
    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(LOCKED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static Set<String> getLockedPackages(Context context) {
        Set<String> packages = new HashSet<>();
        // Only entries whose value is exactly Boolean true count. Packages stored as false or with
        // other types are left out.
        for (Map.Entry<String, ?> entry : getPreferences(context).getAll().entrySet()) {
            if (Boolean.TRUE.equals(entry.getValue()))
                packages.add(entry.getKey());
        }
        return packages;
    }

    public static void applyEditor(SharedPreferences.Editor editor) {
        editor.apply();
    }

    /** A random six-digit code. */
    public static String generateRecoveryCode(Context context) {
        // nextInt gives 0 to 999999, and %06d pads with zeros, so 4217 becomes "004217".
        return String.format(Locale.US, "%06d", new SecureRandom().nextInt(1000000));
    }

    /** Hides or shows the launcher entry, the activity-alias MainActivityAlias. */
    public static void setLauncherIconHidden(Context context, boolean hidden) {
        // With the alias disabled the launcher entry goes away. DONT_KILL_APP keeps the running
        // app alive through the change.
        context.getPackageManager().setComponentEnabledSetting(
                new ComponentName(context, "com.fennodex.fastapplocker.MainActivityAlias"),
                hidden ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED : PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    public boolean getBoolean(int keyRes, int defBoolRes) {
        // The default comes from a boolean resource, not from a literal.
        return prefs.getBoolean(res.getString(keyRes), res.getBoolean(defBoolRes));
    }

    /** The stored value, or null when absent. */
    public String getString(int keyRes) {
        return getString(keyRes, null);
    }

    public String getString(int keyRes, int defStrRes) {
        return getString(keyRes, res.getString(defStrRes));
    }

    public String getString(int keyRes, String def) {
        return prefs.getString(res.getString(keyRes), def);
    }

    /**
     * Reads a number stored as an int or as a String (list and text preferences store Strings).
     * def 0 is the value 0; any other def is a string resource holding the default.
     */
    public int getInt(int keyRes, int def) {
        // Reading through getAll avoids the ClassCastException that prefs.getInt would throw for a
        // String.
        Object value = prefs.getAll().get(res.getString(keyRes));
        if (value instanceof Integer)
            return (Integer) value;
        if (value == null)
            return def == 0 ? 0 : Integer.parseInt(res.getString(def));
        // A stored "15" gives 15.
        return Integer.parseInt(value.toString());
    }

    /** Adds a Boolean, String or Integer to the pending edit; apply() writes it. */
    public PreferenceStore put(int keyRes, Object value) {
        String key = res.getString(keyRes);
        // All puts until the next apply share this one editor.
        if (editor == null)
            editor = prefs.edit();
        if (value instanceof Boolean)
            editor.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer)
            editor.putInt(key, (Integer) value);
        else
            editor.putString(key, value == null ? null : value.toString());
        // Returning this lets calls be chained, as in put(a, x).put(b, y).apply().
        return this;
    }

    /** Stores the text of the string resource valueRes. */
    public PreferenceStore putStringRes(int keyRes, int valueRes) {
        return put(keyRes, res.getString(valueRes));
    }

    public void apply() {
        // With nothing pending, apply does nothing.
        if (editor != null) {
            editor.apply();
            // Cleared so the next put starts a new edit.
            editor = null;
        }
    }

    /** 1 for the PIN lock, 2 for the pattern lock (also when no lock type is stored). */
    public int getLockType() {
        String type = getString(R.string.pref_key_lock_type);
        // Only an exact match with the password value gives 1. Null or any other text gives 2.
        return res.getString(R.string.pref_val_lock_type_password).equals(type) ? 1 : 2;
    }

    /** True when no PIN or pattern is stored for the current lock type. */
    public boolean needsPasswordSetup() {
        // The secret is looked up under the key that belongs to the current lock type.
        String secret = getString(getLockType() == 1 ? R.string.pref_key_password : R.string.pref_key_pattern);
        // An empty string counts as unset, just like a missing one.
        return secret == null || secret.isEmpty();
    }

    public boolean isLockMessageCustomized() {
        return getBoolean(R.string.pref_key_lock_message_customize, R.bool.pref_def_message_customize);
    }

    /** Whether the usage-access or overlay guide is still due: one of the two permissions is missing. */
    public boolean showGuide() {
        return !DeviceUtils.hasUsageStatsPermission(context) || !DeviceUtils.canDrawOverlays(context);
    }
}

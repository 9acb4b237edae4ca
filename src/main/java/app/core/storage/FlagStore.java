/*
 * Keeps counters and flags in one private SharedPreferences file. Values persist across runs, and
 * every FlagStore sees the same stored values.
 */
package app.core.storage;

import android.content.Context;
import android.content.SharedPreferences;

/** Persistent counters and flags, in one SharedPreferences file shared by every instance. */
public class FlagStore {
    /**
     * Every instance uses this file name, so they all read and write the same counters and flags.
     */
    private static final String PREFS_NAME = "com.fennodex.fastapplocker.prefs.flags";

    private final SharedPreferences prefs;

    public FlagStore(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Adds one to the counter and returns the new count. */
    public long incrementCount(String key) {
        long count = getCount(key) + 1;
        // apply writes to disk in the background but updates the in-memory values at once, so a
        // getCount right after already sees the new count.
        prefs.edit().putLong(key, count).apply();
        return count;
    }

    /** The counter, 0 when absent. */
    public long getCount(String key) {
        return prefs.getLong(key, 0);
    }

    public void putFlag(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    /** The flag, false when absent. */
    public boolean getFlag(String key) {
        return prefs.getBoolean(key, false);
    }
}

/*
 * Checks that FlagStore counters and flags are persisted, so separate instances on one context see
 * each other's writes.
 */
package app.core.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FlagStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void countersAndFlagsAreSharedAcrossInstances() {
        FlagStore one = new FlagStore(context);
        FlagStore two = new FlagStore(context);
        assertEquals(0, one.getCount("open_main"));
        // incrementCount returns the new value; the second instance continues from 1 to 2, and a
        // third instance reads 2.
        assertEquals(1, one.incrementCount("open_main"));
        assertEquals(2, two.incrementCount("open_main"));
        assertEquals(2, new FlagStore(context).getCount("open_main"));

        assertFalse(two.getFlag("usage_stats_activity_not_found"));
        one.putFlag("usage_stats_activity_not_found", true);
        assertTrue(two.getFlag("usage_stats_activity_not_found"));
    }
}

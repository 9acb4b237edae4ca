package com.fennodex.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConstrainLayoutRootTest {
    @Test
    public void backKeyReleaseGoesToTheListenerAndIsConsumed() {
        ConstrainLayoutRoot root = new ConstrainLayoutRoot(RuntimeEnvironment.getApplication(), null);
        final int[] calls = {0};
        root.setOnMyKeyListener(new ConstrainLayoutRoot.OnMyKeyListener() {
            @Override
            public boolean onMyKey() {
                calls[0]++;
                return true;
            }
        });
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, calls[0]);
    }
}

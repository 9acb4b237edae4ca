/*
 * Robolectric tests of PasswordView, the PIN keypad. A recording listener turns each callback into
 * a string in events, and keys are found by walking the view tree for a Button with the wanted
 * label. Each test clicks keys and compares the whole event sequence. The recorded order shows
 * that the first key of a fresh entry fires onStart before onKeyPressed, and that clearing resets
 * this, so the next key starts again.
 */
package com.fennodex.fastapplocker.lock;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PasswordViewTest {
    private PasswordView view;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        view = new PasswordView(RuntimeEnvironment.getApplication(), null);
        view.setListener(new PasswordView.PasswordListener() {
            @Override
            public void onStart() {
                events.add("start");
            }

            @Override
            public void onKeyPressed(String key) {
                events.add(key);
            }

            @Override
            public void onBackspace() {
                events.add("back");
            }

            @Override
            public void onClear() {
                events.add("clear");
            }

            @Override
            public void onOkPressed() {
                events.add("ok");
            }
        });
    }

    /**
     * Depth-first walk that collects every Button under v in child order. Other ViewGroups are
     * descended into, and plain views are ignored.
     */
    private static void collect(View v, List<Button> keys) {
        if (v instanceof Button) {
            keys.add((Button) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), keys);
            }
        }
    }

    /**
     * Returns the first Button whose text equals label exactly. The AssertionError makes a missing
     * key fail the test instead of returning null.
     */
    private Button key(String label) {
        List<Button> keys = new ArrayList<>();
        collect(view, keys);
        for (Button button : keys) {
            if (label.contentEquals(button.getText())) {
                return button;
            }
        }
        throw new AssertionError("no key " + label);
    }

    @Test
    public void digitsBackspaceAndOkReachTheListener() {
        key("1").performClick();
        key("9").performClick();
        key("<").performClick();
        key("0").performClick();
        key("OK").performClick();
        // Only one start is recorded, because backspace does not begin a new entry; onStart fires
        // once, for the first digit.
        assertEquals(List.of("start", "1", "9", "back", "0", "ok"), events);
    }

    @Test
    public void longBackspaceClearsAndTheNextKeyStartsAgain() {
        key("5").performClick();
        key("<").performLongClick();
        key("5").performClick();
        // A long press on backspace fires onClear rather than onBackspace, and after it the next
        // digit fires onStart again.
        assertEquals(List.of("start", "5", "clear", "start", "5"), events);
    }

    @Test
    public void switchButtonsSwapsOkAndBackspace() {
        // Child 3 is the keypad's fourth row, whose first button is backspace by default.
        ViewGroup lastRow = (ViewGroup) view.getChildAt(3);
        assertEquals("<", ((Button) lastRow.getChildAt(0)).getText().toString());
        view.setSwitchButtons(true);
        // The row is fetched again after setSwitchButtons. Afterwards OK must sit at index 0 and
        // backspace at index 2.
        lastRow = (ViewGroup) view.getChildAt(3);
        assertEquals("OK", ((Button) lastRow.getChildAt(0)).getText().toString());
        assertEquals("<", ((Button) lastRow.getChildAt(2)).getText().toString());
    }
}

/*
 * A numeric keypad built in code as four rows of three buttons, with the digits in fixed or
 * shuffled order. Each key press goes to press, which gives haptic feedback and then tells the
 * PasswordListener. The started field makes onStart fire once before the first key of each input.
 * The setters that change layout or style rebuild every button; the listener lives on this view
 * and survives rebuilds.
 */
package com.fennodex.fastapplocker.lock;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.Collections;
import java.util.List;

/**
 * A keypad of four rows: three rows of digits, then backspace, a digit and OK (OK and backspace
 * change places with setSwitchButtons). The keys are built in code; setters rebuild them.
 */
public class PasswordView extends LinearLayout {
    public interface PasswordListener {
        /** The first key of an input: after creation, OK or a clear. */
        void onStart();
        /** A digit "0".."9". */
        void onKeyPressed(String key);
        void onBackspace();
        /** Backspace held down. */
        void onClear();
        void onOkPressed();
    }

    /**
     * The two values lie outside 0..9, so press can tell them from digits. press also uses -1 for
     * a long press.
     */
    private static final int KEY_BACKSPACE = 10;
    private static final int KEY_OK = 11;

    private PasswordListener listener;
    /**
     * This is true from the first key of an input until OK or a clear, and onStart fires only
     * while it is false.
     */
    private boolean started;
    private boolean randomKeys;
    private boolean switchButtons;
    private boolean tactileFeedback;
    /**
     * This is applied to the OK key when keys are built, which is why its setter rebuilds.
     */
    private int okVisibility = View.VISIBLE;
    private int style;

    public PasswordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // The first build uses the defaults: digits in order, backspace on the left, OK visible.
        buildKeys();
    }

    public void setListener(PasswordListener listener) {
        this.listener = listener;
    }

    public void setOkButtonVisibility(int visibility) {
        okVisibility = visibility;
        buildKeys();
    }

    public void setRandomPasswordKey(boolean random) {
        randomKeys = random;
        buildKeys();
    }

    public void setTactileFeedbackEnabled(boolean enabled) {
        tactileFeedback = enabled;
    }

    public void setSwitchButtons(boolean switchButtons) {
        this.switchButtons = switchButtons;
        buildKeys();
    }

    public void setButtonStyle(int style) {
        this.style = style;
        buildKeys();
    }

    private void buildKeys() {
        // Old buttons are dropped, so a rebuild always starts from an empty layout.
        removeAllViews();
        List<Integer> digits = ListFactory.newList();
        // d % 10 gives 1..9 and then 0, so unshuffled the pad reads like a phone's, with 0 in the
        // middle of the bottom row.
        for (int d = 1; d <= 10; d++) {
            digits.add(d % 10);
        }
        if (randomKeys) {
            Collections.shuffle(digits);
        }
        // Places 0-8 and 10 hold digits; 9 and 11 hold backspace and OK.
        LinearLayout row = null;
        for (int place = 0; place < 12; place++) {
            // A new row every three places gives four rows for the twelve places.
            if (place % 3 == 0) {
                row = new LinearLayout(getContext());
                // A height of 0 with weight 1 splits the height equally among the rows.
                addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
            }
            int key;
            if (place == 9) {
                key = switchButtons ? KEY_OK : KEY_BACKSPACE;
            } else if (place == 11) {
                key = switchButtons ? KEY_BACKSPACE : KEY_OK;
            } else {
                // Place 10 takes the tenth digit (index 9), since places 9 and 11 hold no digit.
                key = digits.get(place < 9 ? place : 9);
            }
            // A width of 0 with weight 1 gives the three keys in a row equal widths.
            row.addView(createKey(key), new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
    }

    private Button createKey(final int key) {
        Button button = new Button(getContext());
        // The modulo wraps any style number onto the PatternView.STYLE_COLORS list.
        int color = PatternView.STYLE_COLORS[style % PatternView.STYLE_COLORS.length];
        button.setText(key == KEY_BACKSPACE ? "<" : key == KEY_OK ? "OK" : String.valueOf(key));
        button.setTextColor(color);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        button.setBackground(keyBackground(color));
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                press(v, key);
            }
        });
        if (key == KEY_BACKSPACE) {
            button.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    press(v, -1);
                    // Returning true consumes the long press, so no ordinary click, and no single
                    // backspace, follows it.
                    return true;
                }
            });
        }
        if (key == KEY_OK) {
            // INVISIBLE keeps OK's space in its row, while GONE lets the other keys in that row
            // widen to fill it.
            button.setVisibility(okVisibility);
        }
        return button;
    }

    private GradientDrawable keyShape(int color, boolean pressed) {
        GradientDrawable shape = new GradientDrawable();
        // Rounded ends: a pill on wide keys, a circle on square ones.
        shape.setCornerRadius(getResources().getDisplayMetrics().density * 40);
        if (pressed) {
            // The mask keeps the colour's RGB and cuts its alpha; an opaque colour ends up with
            // alpha 0x55, about a third.
            shape.setColor(color & 0x55FFFFFF);
        } else {
            // The normal state is only a 2 dp outline; the pressed state fills the shape instead.
            shape.setStroke(Math.round(getResources().getDisplayMetrics().density * 2), color);
        }
        return shape;
    }

    private StateListDrawable keyBackground(int color) {
        StateListDrawable background = new StateListDrawable();
        // A StateListDrawable uses the first state that matches, and the empty set matches
        // everything, so the pressed state has to be added first.
        background.addState(new int[] {android.R.attr.state_pressed}, keyShape(color, true));
        background.addState(new int[0], keyShape(color, false));
        return background;
    }

    /** key is a digit, KEY_BACKSPACE, KEY_OK, or -1 for a long press on backspace. */
    private void press(View button, int key) {
        if (tactileFeedback) {
            // FLAG_IGNORE_GLOBAL_SETTING makes the key vibrate even when system touch feedback is
            // turned off.
            button.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
                    HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        }
        // Without a listener a press gives only haptic feedback, and started stays unchanged.
        if (listener == null) {
            return;
        }
        if (!started) {
            started = true;
            // onStart runs before the callback for this same key.
            listener.onStart();
        }
        if (key == KEY_BACKSPACE) {
            listener.onBackspace();
        } else if (key == KEY_OK) {
            // started is reset before the callback, so the first key after OK starts a new input.
            started = false;
            listener.onOkPressed();
        } else if (key == -1) {
            started = false;
            // After a clear, started is false, so the next key calls onStart again.
            listener.onClear();
        } else {
            listener.onKeyPressed(String.valueOf(key));
        }
    }
}

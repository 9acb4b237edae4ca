/*
 * A TextView holding the raw digits of a PIN as its text, shown as dots when masked. Callers build
 * it up with append, deleteLast and clear, capped at maxLength.
 */
package com.fennodex.fastapplocker.lock;

import android.content.Context;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * Shows the digits entered so far, up to maxLength, as dots when masked. The text held is the raw
 * digits; masking only changes how they are drawn.
 */
public class PasswordTextView extends TextView {
    /**
     * This is 0 until init runs, so until then append ignores every digit.
     */
    private int maxLength;

    public PasswordTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(int maxLength, boolean masked) {
        this.maxLength = maxLength;
        // A null transformation shows the digits as they are.
        setTransformationMethod(masked ? PasswordTransformationMethod.getInstance() : null);
        clear();
    }

    /** Ignored once maxLength digits are held. */
    public void append(char c) {
        if (getLength() < maxLength) {
            setText(getText() + c);
        }
    }

    /**
     * Overriding getText with a String return type lets callers compare or measure the text
     * directly.
     */
    @Override
    public String getText() {
        return super.getText().toString();
    }

    public int getLength() {
        return getText().length();
    }

    public void deleteLast() {
        String text = getText();
        if (text.length() > 0) {
            // Drops the last digit; on an empty field it does nothing.
            setText(text.substring(0, text.length() - 1));
        }
    }

    public void clear() {
        setText("");
    }

    /** Called before each digit is appended: the field is shown for input. */
    public void beginInput() {
        setVisibility(View.VISIBLE);
    }
}

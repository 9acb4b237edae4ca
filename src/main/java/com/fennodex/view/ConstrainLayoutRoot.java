/*
 * The root frame of the lock overlay, letting a single listener intercept the Back key.
 */
package com.fennodex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.FrameLayout;

/**
 * Root of the lock overlay; hands the Back key (on release) to its OnBackKeyListener, which
 * consumes it by returning true.
 */
public class ConstrainLayoutRoot extends FrameLayout {
    public interface OnBackKeyListener {
        boolean onBackKey();
    }

    private OnBackKeyListener onBackKeyListener;

    public ConstrainLayoutRoot(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnBackKeyListener(OnBackKeyListener listener) {
        onBackKeyListener = listener;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the release is offered to the listener; the press, and any Back the listener
        // declines, go through normal dispatch.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                && onBackKeyListener != null && onBackKeyListener.onBackKey()) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}

package com.fennodex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.FrameLayout;

/**
 * Root of the lock overlay; hands the Back key (on release) to its OnMyKeyListener, which
 * consumes it by returning true.
 */
public class ConstrainLayoutRoot extends FrameLayout {
    public interface OnMyKeyListener {
        boolean onMyKey();
    }

    private OnMyKeyListener onMyKeyListener;

    public ConstrainLayoutRoot(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnMyKeyListener(OnMyKeyListener listener) {
        onMyKeyListener = listener;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                && onMyKeyListener != null && onMyKeyListener.onMyKey()) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}

/*
 * Moves a float linearly from startValue to endValue over duration milliseconds, driving itself
 * through a Handler that re-posts a Runnable every 1 ms. Listeners get onStart once, onUpdate
 * after each new value and onEnd after the final update. The handler field doubles as the running
 * flag: start is ignored while it is set, and the tween clears it before onEnd.
 */
package com.fennodex.fastapplocker.lock;

import android.os.Handler;

import java.util.List;

public class ValueTween {
    /**
     * Empty listener to subclass when only some callbacks are needed.
     */
    public static class NoOpTweenListener implements TweenListener {
        @Override
        public void onStart(ValueTween valueTween) {

        }

        @Override
        public void onUpdate(ValueTween valueTween) {

        }

        @Override
        public void onEnd(ValueTween valueTween) {

        }
    }
    public interface TweenListener {
        public void onStart(ValueTween valueTween);
        public void onUpdate(ValueTween valueTween);
        public void onEnd(ValueTween valueTween);
    }
    private final float startValue;
    private final float endValue;
    private final long duration;
    private float value;
    private long startTime;
    private Handler handler;
    /**
     * Created on the first addListener; while it is null the notify methods do nothing.
     */
    private List<TweenListener> listeners;

    public ValueTween(float startValue, float endValue, long duration) {
        this.startValue = startValue;
        this.endValue = endValue;
        this.duration = duration;
        this.value = this.startValue;
    }

    public float getValue() {
        return this.value;
    }

    public void addListener(TweenListener listener) {
        if(listeners == null) {
            listeners = ListFactory.newList();
        }
        this.listeners.add(listener);
    }

    protected void notifyEnd() {
        if(listeners != null) {
            for(TweenListener listener : listeners) {
                listener.onEnd(this);
            }
        }
    }

    protected void notifyStart() {
        if(listeners != null) {
            for(TweenListener listener : listeners) {
                listener.onStart(this);
            }
        }
    }

    protected void notifyUpdate() {
        if(listeners != null) {
            for(TweenListener listener : listeners) {
                listener.onUpdate(this);
            }
        }
    }

    public void start() {
        if(handler != null) return;
        notifyStart();
        startTime = System.currentTimeMillis();
        // Made on the calling thread, so start needs a thread with a Looper, and every callback
        // runs on that thread.
        handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                Handler handler = ValueTween.this.handler;
                if(handler == null) return;
                long now = System.currentTimeMillis();
                long delta = now - startTime;
                float progress;
                // The tween ends only once delta exceeds duration, with a last update at endValue.
                if(delta > duration) {
                    value = endValue;
                    notifyUpdate();
                    // Cleared before onEnd so that a listener may call start again from onEnd.
                    ValueTween.this.handler = null;
                    notifyEnd();
                } else {
                    if(duration > 0) {
                        // For example 0 to 100 over 200 ms with delta 50 gives progress 0.25 and
                        // value 25.
                        progress = (float)delta / (float)duration;
                    } else {
                        // A zero duration jumps straight to endValue; the next run, once delta
                        // passes 0, ends the tween.
                        progress = 1;
                    }

                    float deltaValue = endValue - startValue;
                    value = startValue + deltaValue * progress;

                    notifyUpdate();

                    handler.postDelayed(this, 1);
                }
            }
        });
    }
}

/*
 * Full-screen guide overlay for usage-stats access. It inflates its layout and puts the
 * application name into the introduction. A touch on the root or a key press slides the inner
 * container down, and the listener is told it's done from the animation's end callback.
 * setListener must therefore be called before the user can touch the view or press a key.
 */
package com.fennodex.fastapplocker.ui;

import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennodex.fastapplocker.lock.LockService;
import com.vnsolutions.fastappslocker.R;

public class UsageStatsGuideView extends RelativeLayout {
    private Context context;
    private UsageStatsCompleteListener listener;
    private LinearLayout container;

    public UsageStatsGuideView(Context context) {
        super(context);
        setupViews();
    }

    private void setupViews() {
        context = getContext();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.activity_guide_usage_stats, this);
        RelativeLayout rootView = findViewById(R.id.root_view);
        rootView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch event, not only a tap, starts the slide-out. Returning false leaves
                // the event unconsumed.
                hideWithAnimation();
                return false;
            }
        });
        TextView textView = findViewById(R.id.txt_introduce);
        textView.setText(String.format(
                getResources().getString(R.string.usage_stats_guide_introduce),
                getResources().getString(R.string.application_name)));

        container = findViewById(R.id.container);
    }

    private void hideWithAnimation() {
        final Animation slideOut = AnimationUtils.loadAnimation(context, R.anim.slide_out_down);
        // The 300 ms set here overrides whatever duration the animation resource declares.
        slideOut.setDuration(300);
        slideOut.setFillEnabled(true);
        slideOut.setDetachWallpaper(false);
        slideOut.setAnimationListener(new LockService.AnimationAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Fires only after the slide-out finishes, so the caller removes the overlay after
                // the container has left the screen.
                listener.onComplete();
            }
        });
        container.startAnimation(slideOut);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Log.d("Dev", "an back key roi nhe");
        // Every key event is consumed, and only ACTION_DOWN starts the slide-out, so one press
        // animates once.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return true;
        }
        hideWithAnimation();

        return true;
    }

    public void setListener(UsageStatsCompleteListener listener) {
        this.listener = listener;
    }

    public interface UsageStatsCompleteListener {

        void onComplete();
    }
}

/*
 * Sets a view's alpha natively, or through its cached TransformAnimation when legacyMode is set.
 */
package animation.util;

import android.view.View;

import animation.compat.TransformAnimation;

public class AnimationHelper {

    public static void setAlpha(View view, float alpha) {
        if (TransformAnimation.legacyMode) {
            TransformAnimation.getInstance(view).setAlpha(alpha);
        } else {
            view.setAlpha(alpha);
        }
    }
}

/*
 * Emulates alpha, rotation, scale and translation on old platform versions with a zero-duration
 * animation kept on the view. getInstance holds one instance per view and reattaches it when
 * needed. setAlpha changes a field and invalidates the view, and on the next draw
 * applyTransformation writes the alpha and the matrix built by applyMatrix.
 */
package animation.compat;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * Applies alpha, rotation, scale and translation to a view through a zero-length animation,
 * for devices older than Honeycomb.
 */
public class TransformAnimation extends Animation {

    /**
     * Set once when the class loads and true only below Honeycomb; callers use it to choose this
     * class over the native view properties.
     */
    public static boolean legacyMode;

    static {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            legacyMode = true;
        } else {
            legacyMode = false;
        }
    }

    /**
     * Weak keys let an entry vanish once its view is collected; the animation holds its view only
     * through viewRef, because a strong back-reference from the value would keep the key alive.
     */
    private static final WeakHashMap<View, TransformAnimation> animators = new WeakHashMap<>();

    private float translationX;
    private float translationY;
    private final Camera camera = new Camera();
    private float rotationX;
    private float rotationY;
    private float rotationZ;
    private float pivotX;
    private float pivotY;
    private boolean usePivot;
    private float scaleX = 1;
    private float scaleY = 1;
    private float alpha = 1;
    private final RectF before = new RectF();
    private final RectF after = new RectF();

    private final Matrix temp = new Matrix();

    private final WeakReference<View> viewRef;

    private TransformAnimation(final View v) {
        // Zero duration with fill-after keeps the last transformation in effect after the
        // animation ends, so the values act as static view properties.
        setDuration(0);
        setFillAfter(true);
        v.setAnimation(this);

        viewRef = new WeakReference<>(v);
    }

    public static TransformAnimation getInstance(final View v) {
        TransformAnimation instance = animators.get(v);
        Animation animation = v.getAnimation();
        // A new instance replaces the cached one when none exists or the view carries some other
        // animation; if the view has no animation, the cached one is attached again.
        if (instance == null || (animation != instance && animation != null)) {
            instance = new TransformAnimation(v);
            animators.put(v, instance);
        } else if (animation == null) {
            v.setAnimation(instance);
        }
        return instance;
    }

    private void applyMatrix(final Matrix m, final View v) {
        final float width = v.getWidth();
        final float height = v.getHeight();
        final float pivotX = this.usePivot ? this.pivotX : width / 2f;
        final float pivotY = this.usePivot ? this.pivotY : height / 2f;
        final float rotationX = this.rotationX;
        final float rotationY = this.rotationY;
        final float rotationZ = this.rotationZ;
        if (rotationX != 0 || rotationY != 0 || rotationZ != 0) {
            final Matrix temp = m;
            final Camera camera = this.camera;
            camera.save();
            camera.rotateX(rotationX);
            camera.rotateY(rotationY);
            camera.rotateZ(-rotationZ);
            // getMatrix overwrites m, so the rotation starts the matrix; save and restore keep
            // rotations from piling up on the shared camera across draws.
            camera.getMatrix(temp);
            camera.restore();
            temp.preTranslate(-pivotX, -pivotY);
            temp.postTranslate(pivotX, pivotY);
        }
        final float scaleX = this.scaleX;
        final float scaleY = this.scaleY;
        if (scaleX != 1 || scaleY != 1) {
            m.postScale(scaleX, scaleY);
            // Scaling happens about the origin, so this shift of -pivot*(scale-1) puts the pivot
            // back: with width 100, pivot 50 and scale 2, x=50 maps to 100, and the shift
            // -(0.5)*(200-100) = -50 returns it to 50.
            m.postTranslate(-(pivotX / width) * (scaleX * width - width), -(pivotY / height) * (scaleY * height - height));
        }
        m.postTranslate(this.translationX, this.translationY);
    }

    public void setAlpha(final float alpha) {
        if (this.alpha != alpha) {
            this.alpha = alpha;
            final View v = viewRef.get();
            if (v != null) {
                v.invalidate();
            }
        }
    }

    @Override
    protected void applyTransformation(final float interpolatedTime, final Transformation t) {
        final View v = viewRef.get();
        if (v != null) {
            t.setAlpha(alpha);
            applyMatrix(t.getMatrix(), v);
        }
    }
}

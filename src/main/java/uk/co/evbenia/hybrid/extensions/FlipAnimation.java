/*
 * Flips between two views by turning them about the Y axis with a Camera. The animation runs for
 * 500 ms with an ease-in-out curve. initialize records the pivot, and each frame turns the
 * interpolated time into an angle. reverse swaps the two views and the direction of turn before
 * the next run.
 */
package uk.co.evbenia.hybrid.extensions;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a card about its vertical axis. Half way the front is hidden (GONE) and the back shown;
 * after reverse() it turns the other way and shows the front again.
 */
public class FlipAnimation extends Animation {

    private final Camera camera = new Camera();
    private View fromView;
    private View toView;
    private float centerX;
    private float centerY;
    private boolean forward = true;

    public FlipAnimation(View front, View back) {
        this.fromView = front;
        this.toView = back;
        setDuration(500);
        setFillAfter(false);
        setInterpolator(new AccelerateDecelerateInterpolator());
    }

    public void reverse() {
        forward = false;
        View swap = toView;
        toView = fromView;
        fromView = swap;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        centerX = width / 2f;
        centerY = height / 2f;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Angle from time: 0.25 gives 45°. At 0.75 the angle is 135°, minus 180 is -45°, so the
        // second half starts edge-on from the far side instead of showing the back mirrored.
        float degrees = (float) (180.0 * interpolatedTime);
        // The visibility swap runs on every frame from the midpoint onward, not just once.
        if (interpolatedTime >= 0.5f) {
            degrees -= 180.f;
            fromView.setVisibility(View.GONE);
            toView.setVisibility(View.VISIBLE);
        }
        if (forward) {
            degrees = -degrees;
        }
        Matrix matrix = t.getMatrix();
        camera.save();
        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        camera.restore();
        // Camera rotates about the origin, so shifting by the centre before and after makes the
        // turn pivot on the view's middle.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}

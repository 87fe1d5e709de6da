package uk.co.evbenia.hybrid.application.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import uk.co.evbenia.hybrid.application.ApplicationContextProvider;

/**
 * View Animator helper class.
 *
 */
public class ViewAnimator {

  private static ViewAnimator instance;
  /**
   * This is read once, when the class first loads. Touching ViewAnimator before
   * ApplicationContextProvider.onCreate would leave it null for the life of the process.
   */
  static final Context context = ApplicationContextProvider.getAppContext();
  /**
   * The duration arguments taken below are in milliseconds.
   */
  public static int DURATION_LONG    = 2000;
  public static int DURATION_MEDIUM  = 800;
  public static int DURATION_SHORT   = 300;

  HideOnEndListener hider = null;

  private ViewAnimator(){
      hider = new HideOnEndListener();
  }

  public static ViewAnimator getInstance(){

      if(instance == null)
          instance = new ViewAnimator();

      return instance;
  }

  /**
   * Simple animation given an animation resource id
   * @param v
   * @param resource
   */
  public static void animateWithResource(View v, int resource){

    Animation anim = AnimationUtils.loadAnimation(context, resource);
    anim.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {}
      @Override
      public void onAnimationEnd(Animation animation) {}
      @Override
      public void onAnimationRepeat(Animation animation) {}
    });
    v.startAnimation(anim);
  }

  /**
   * setTarget must be called before the animation ends. onAnimationEnd dereferences target with no
   * null check.
   */
  public class HideOnEndListener implements Animator.AnimatorListener{

    View target;

    public void setTarget(View v){
        target = v;
    }

      @Override
      public void onAnimationCancel(Animator animation) { }
      @Override
      public void onAnimationRepeat(Animator animation) { }
      @Override
      public void onAnimationStart(Animator animation) { }
      @Override
      public void onAnimationEnd(Animator animation) {
        // The view finishes GONE, so it also gives up its layout space.
        target.setVisibility(View.INVISIBLE);
        target.setVisibility(View.GONE);
      }
    }

  /**
   * Fade-in a certain view for a certain duration.
   * @param duration
   * @param v
   * @return
   */
  public View fadeIn(long duration, View v){

    // Alpha is reset to 0 before the view becomes VISIBLE, so it never shows at its previous
    // opacity.
    v.setAlpha(0);
    v.setVisibility(View.VISIBLE);
    v.animate()
            .setListener(null)
            .alpha(1)
            .setDuration(duration);
    return v;
  }

  /**
   * Fade-out a certain view for a certain duration.
   * @param duration
   * @param v
   * @return
   */
  public View fadeOut(long duration, View v, boolean force){

    // force skips the animation and hides the view at once.
    if(force){
        v.setVisibility(View.GONE);
        return v;
    }

    v.setAlpha(1);
    hider.setTarget(v);
    v.animate()
            .setListener(hider)
            .alpha(0)
            .setDuration(duration);

    return v;
  }

  /**
   * Fade-to a specific opacity value
   * @param duration
   * @param toOpacity
   * @param v
   */
  public void fadeTo(long duration, float toOpacity, View v){

    // A hidden view starts from alpha 0; a visible one from its current alpha. It ends at toOpacity,
    // and is hidden when that is 0.
    v.setAlpha(v.getVisibility() == View.VISIBLE ? v.getAlpha() : 0);
    v.setVisibility(View.VISIBLE);
    hider.setTarget(v);
    v.animate()
            .setListener(toOpacity == 0 ? hider : null)
            .alpha(toOpacity)
            .setDuration(duration);
  }

    /**
     * Circular reveal animation wrapper method.
     * @param view
     * @param snapX
     * @param snapY
     * @param divisor
     */
  public void revealCircular(View view, String snapX, String snapY, int divisor){

    // createCircularReveal needs API 21, so older versions just show the view with no animation.
    if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
      view.setVisibility(View.VISIBLE);
      return;
    }

    int rvX = 0;
    int rvY = 0;

    // The view has to be VISIBLE before the reveal starts, or the animation is not seen.
    view.setVisibility(View.VISIBLE);

    // snapX/snapY accept "CENTER" or "MAX". Any other value, including null, leaves 0, the left or
    // top edge. With a measured width of 400, CENTER gives 200 and MAX gives 400. The radius is
    // the larger of width and height divided by divisor: 400x300 with divisor 2 gives 200. A
    // divisor of 0 throws ArithmeticException.
    if("CENTER".equals(snapX)) rvX = view.getMeasuredWidth() / 2 ;
    else if("MAX".equals(snapX)) rvX = view.getMeasuredWidth();

    if("CENTER".equals(snapY)) rvY = view.getMeasuredHeight() / 2 ;
    else if("MAX".equals(snapY)) rvY = view.getMeasuredHeight();

    // get the final radius for the clipping circle
    int finalRadius = Math.max(view.getWidth(), view.getHeight()) / divisor;

    // create the animator for this view (the start radius is zero)
    Animator anim = ViewAnimationUtils.createCircularReveal(view, rvX, rvY, 0, finalRadius);

    anim.start();
  }

    /**
     * Circular hide animation wrapper method
     * @param view
     * @param snapX
     * @param snapY
     * @param divisor
     */
  public void hideCircular(View view, String snapX, String snapY, int divisor){

    if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
      view.setVisibility(View.GONE);
      return;
    }

    int rvX = 0;
    int rvY = 0;
    if("CENTER".equals(snapX)) rvX = view.getMeasuredWidth() / 2 ;
    else if("MAX".equals(snapX)) rvX = view.getMeasuredWidth();

    if("CENTER".equals(snapY)) rvY = view.getMeasuredHeight() / 2 ;
    else if("MAX".equals(snapY)) rvY = view.getMeasuredHeight();

    // Unlike revealCircular, only the width is used. A width of 400 with divisor 2 gives a start
    // radius of 200, and a divisor of 0 throws.
    int finalRadius = view.getWidth() / divisor;

    // create the animation (the final radius is zero)
    Animator anim = ViewAnimationUtils.createCircularReveal(view, rvX, rvY, finalRadius, 0);

    // make the view invisible when the animation is done
    anim.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        view.setVisibility(View.INVISIBLE);
        view.setVisibility(View.GONE);
      }
    });

    // start the animation
    anim.start();
  }


}

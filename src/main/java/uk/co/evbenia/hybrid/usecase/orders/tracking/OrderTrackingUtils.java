/*
 * Draws a four-step order progress graph (ordered or processing, processed, dispatched, delivered)
 * inside a given view for one SalesOrder. bind looks the graph's views up into static fields and
 * stops the previous run's animations. It then colours the steps from delivered back to ordered,
 * each step active when a later one is or when the order's status text equals that step's string
 * resource. Finally it fades the four step layouts in one after another and, at the end, pulses
 * the icon of the current step. All state is static, so only the most recently bound view is
 * tracked, and every other method relies on bind having set the fields first.
 */
package uk.co.evbenia.hybrid.usecase.orders.tracking;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.ApplicationContextProvider;
import uk.co.evbenia.hybrid.application.animation.ViewAnimator;
import uk.co.evbenia.hybrid.application.datamodel.content.SalesOrder;
import uk.co.evbenia.hybrid.application.fragments.FontManager;
import uk.co.evbenia.hybrid.application.utils.AppUtils;

public class OrderTrackingUtils {

    /**
     * Views of the most recently bound graph; each bind overwrites all of them, so an earlier view
     * is no longer touched.
     */
    static ImageView deliveredIcon, dispatchedIcon, processedIcon, processingIcon;
    static View deliveredBar, dispatchedBar, processedBar, processingBar;
    static TextView dispatchedPoint, processedPoint, processingPoint, orderedPoint;
    static TextView deliveredLabel, dispatchedLabel, processedLabel, orderedLabel;
    static RelativeLayout orderedLayout, processedLayout, dispatchedLayout, deliveredLayout;
    /**
     * Read by every step check and again by the animation's end listener, which may run long after
     * bind returns.
     */
    static SalesOrder status;
    /**
     * Kept so the next bind can cancel a run that has not finished.
     */
    static AnimatorSet animatorSet;

    private static String logTag = "OrderTrackingUtils";

    /**
     * Every id looked up here must exist in the view, since the reset and state methods
     * dereference each field without null checks. The order matters: fields first, then reset
     * (which needs the new layouts and icons), then colours, then the fade.
     */
    public static void bind(View view, SalesOrder salesOrder) {

        status = salesOrder;

        processingIcon = (ImageView) view.findViewById(R.id.orderTrackingGraph_ivStatusOrderedProcessing);
        processingBar = view.findViewById(R.id.orderTrackingGraph_vOrderedProcessingBar);
        orderedPoint = (TextView) view.findViewById(R.id.orderTrackingGraph_tvOrderedPoint);
        orderedLabel = (TextView) view.findViewById(R.id.orderDetail_tvStatusOrderedProcessing);

        processedIcon = (ImageView) view.findViewById(R.id.orderTrackingGraph_ivStatusProcessed);
        processedBar = view.findViewById(R.id.orderTrackingGraph_vProcessedBar);
        processingPoint = (TextView) view.findViewById(R.id.orderTrackingGraph_tvProcessingPoint);
        processedLabel = (TextView) view.findViewById(R.id.orderDetail_tvStatusProcessed);

        dispatchedIcon = (ImageView) view.findViewById(R.id.orderTrackingGraph_ivStatusDispatched);
        dispatchedBar = view.findViewById(R.id.orderTrackingGraph_vDispatchedBar);
        processedPoint = (TextView) view.findViewById(R.id.orderTrackingGraph_tvProcessedPoint);
        dispatchedLabel = (TextView) view.findViewById(R.id.orderDetail_tvStatusDispatched);

        deliveredIcon = (ImageView) view.findViewById(R.id.orderTrackingGraph_ivStatusDelivered);
        deliveredBar = view.findViewById(R.id.orderTrackingGraph_vDeliveredBar);
        dispatchedPoint = (TextView) view.findViewById(R.id.orderTrackingGraph_tvDispatchedPoint);
        deliveredLabel = (TextView) view.findViewById(R.id.orderDetail_tvStatusDelivered);

        orderedLayout = (RelativeLayout) view.findViewById(R.id.orderTrackingGraph_lytOrderedProcessing);
        processedLayout = (RelativeLayout) view.findViewById(R.id.orderTrackingGraph_lytProcessed);
        dispatchedLayout = (RelativeLayout) view.findViewById(R.id.orderTrackingGraph_lytDispatched);
        deliveredLayout = (RelativeLayout) view.findViewById(R.id.orderTrackingGraph_lytDelivered);

        resetAnimations();

        applyDeliveredState();

        startAnimation();
    }

    /**
     * Starts the chain at the last step, and each step passes whether it is active to the one
     * before it. For a status equal to the dispatched string, delivered is false and dispatched
     * matches; processed and processing are then active because a later step is.
     */
    private static void applyDeliveredState() {

        boolean isDelivered = ApplicationContextProvider.getAppContext()
                .getString(R.string.str_order_status_delivered)
                .equals(status.getStatusText());

        setIconTint(deliveredIcon, isDelivered);
        setStepColor(deliveredBar, isDelivered);
        // The point between dispatched and delivered is coloured here and again by the dispatched
        // step. That step's value is true whenever this one is, so the second call decides its
        // drawable.
        setStepBackground(dispatchedPoint, isDelivered);
        setLabelStyle(deliveredLabel, isDelivered);

        updateDispatchedState(isDelivered);
    }

    private static void updateDispatchedState(boolean isPreviousComplete) {

        boolean active;

        // A completed later step makes this one active without checking the text.
        if(isPreviousComplete) {
            active = true;
        } else {
            active = ApplicationContextProvider.getAppContext()
                    .getString(R.string.str_order_status_dispatched)
                    .equals(status.getStatusText());
        }

        setIconTint(dispatchedIcon, active);
        setStepColor(dispatchedBar, active);
        setStepBackground(dispatchedPoint, active);
        setLabelStyle(dispatchedLabel, active);

        updateProcessedState(active);
    }

    private static void updateProcessedState(boolean isPreviousComplete) {

        boolean active;

        if(isPreviousComplete) {
            active = true;
        } else {
            active = ApplicationContextProvider.getAppContext()
                    .getString(R.string.str_order_status_processed)
                    .equals(status.getStatusText());
        }

        setIconTint(processedIcon, active);
        setStepColor(processedBar, active);
        setStepBackground(processedPoint, active);
        setLabelStyle(processedLabel, active);

        updateProcessingState(active);
    }

    /**
     * Handles the first segment, whose label names either ordered or processing. When active, both
     * points and the bar are orange, and the label switches to the processing text only when the
     * status is exactly processing; a processed status, for example, keeps the ordered text. When
     * inactive, an ordered status lights only the ordered point and label, and a status matching
     * no step greys everything.
     */
    private static void updateProcessingState(boolean isPreviousComplete) {

        String label = ApplicationContextProvider.getAppContext().getString(R.string.str_order_status_ordered);

        boolean active = false;
        boolean previousCompleted = isPreviousComplete;

        if(previousCompleted) {
            active = true;
        } else {
            active = ApplicationContextProvider.getAppContext()
                    .getString(R.string.str_order_status_processing)
                    .equals(status.getStatusText());
        }

        if(active) {

            setIconTint(processingIcon, true);
            setStepColor(processingBar, true);
            setStepBackground(orderedPoint, true);
            setLabelStyle(orderedLabel, true);
            setStepBackground(processingPoint, true);
            if(ApplicationContextProvider.getAppContext()
                    .getString(R.string.str_order_status_processing)
                    .equals(status.getStatusText())) {

                label = ApplicationContextProvider.getAppContext().getString(R.string.str_order_status_processing);
            }

        } else {

            boolean isOrdered = ApplicationContextProvider.getAppContext()
                    .getString(R.string.str_order_status_ordered)
                    .equals(status.getStatusText());

            if(isOrdered) {
                setIconTint(processingIcon, false);
                setStepColor(processingBar, false);
                setStepBackground(orderedPoint, true);
                setStepBackground(processingPoint, false);
                setLabelStyle(orderedLabel, true);
            } else {
                setIconTint(processingIcon, false);
                setStepColor(processingBar, false);
                setStepBackground(orderedPoint, false);
                setStepBackground(processingPoint, false);
                setLabelStyle(orderedLabel, false);
            }
        }

        // Set on every bind so the text never carries over from an earlier order.
        orderedLabel.setText(label);
    }

    /**
     * Colours connecting bars orange when active and grey otherwise.
     */
    private static void setStepColor(View view, boolean active) {

        Context context = ApplicationContextProvider.getAppContext();

        if(active) {
            view.setBackgroundColor(context.getResources().getColor(R.color.orangeButton));
        } else {
            view.setBackgroundColor(context.getResources().getColor(R.color.greyButton));
        }
    }

    /**
     * Points get a whole drawable, either the orange counter background or the grey circle, set
     * through AppUtils.
     */
    private static void setStepBackground(View view, boolean active) {
        Context context = ApplicationContextProvider.getAppContext();

        Drawable drawable;

        if(active) {
            drawable = context.getResources().getDrawable(R.drawable.sd_cart_counter_background);
        } else {
            drawable = context.getResources().getDrawable(R.drawable.sd_circle_grey_background);
        }

        AppUtils.setBackgroundDrawableCompat(view, drawable);
    }

    /**
     * Tints the icon's current drawable with a source-atop colour filter, so the icon keeps its
     * shape but takes the orange or grey colour.
     */
    private static void setIconTint(ImageView icon, boolean active) {

        Context context = ApplicationContextProvider.getAppContext();

        if(active) {
            icon.getDrawable().setColorFilter(context.getResources().getColor(R.color.orangeButton), PorterDuff.Mode.SRC_ATOP);
        } else {
            icon.getDrawable().setColorFilter(context.getResources().getColor(R.color.greyButton), PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Active labels are orange and bold; the others use the grey separator colour and regular
     * weight.
     */
    private static void setLabelStyle(TextView label, boolean active) {

        Context context = ApplicationContextProvider.getAppContext();

        if(active) {
            label.setTextColor(context.getResources().getColor(R.color.orangeButton));
            label.setTypeface(FontManager.getInstance().bold);
        } else {
            label.setTextColor(context.getResources().getColor(R.color.greySeparator));
            label.setTypeface(FontManager.getInstance().regular);
        }
    }

    /**
     * Cancelling an unfinished set also reports its end to the listener, which then reads the
     * status and icons this bind has already replaced. Clearing the view animations afterwards
     * removes any that started this way or remain from the last run.
     */
    private static void resetAnimations() {

        if(animatorSet != null) {
            animatorSet.cancel();
        }

        deliveredIcon.clearAnimation();
        dispatchedIcon.clearAnimation();
        processedIcon.clearAnimation();
        processingIcon.clearAnimation();

        orderedLayout.clearAnimation();
        processedLayout.clearAnimation();
        dispatchedLayout.clearAnimation();
        deliveredLayout.clearAnimation();

        // Zero alpha hides the step layouts until the fade animators raise them.
        orderedLayout.setAlpha(0f);
        processedLayout.setAlpha(0f);
        dispatchedLayout.setAlpha(0f);
        deliveredLayout.setAlpha(0f);
    }

    private static void startAnimation() {

        final Context context = ApplicationContextProvider.getAppContext();

        // Each layout fades from 0.1 to full alpha in 500 ms. Played one after another, the graph
        // takes 2000 ms, and the delivered fade runs from 1500 to 2000 ms.
        ObjectAnimator orderedAnimator = ObjectAnimator.ofFloat(orderedLayout, View.ALPHA, 0.1f, 1f);
        orderedAnimator.setDuration(500);

        ObjectAnimator processedAnimator = ObjectAnimator.ofFloat(processedLayout, View.ALPHA, 0.1f, 1f);
        processedAnimator.setDuration(500);

        ObjectAnimator dispatchedAnimator = ObjectAnimator.ofFloat(dispatchedLayout, View.ALPHA, 0.1f, 1f);
        dispatchedAnimator.setDuration(500);

        ObjectAnimator deliveredAnimator = ObjectAnimator.ofFloat(deliveredLayout, View.ALPHA, 0.1f, 1f);
        deliveredAnimator.setDuration(500);

        animatorSet = new AnimatorSet();
        animatorSet.playSequentially(orderedAnimator, processedAnimator, dispatchedAnimator, deliveredAnimator);

        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {

                ImageView imageView;

                if(context.getString(R.string.str_order_status_delivered)
                        .equals(status.getStatusText())) {
                    imageView = deliveredIcon;
                } else if(context.getString(R.string.str_order_status_dispatched)
                        .equals(status.getStatusText())) {
                    imageView = dispatchedIcon;
                } else if(context.getString(R.string.str_order_status_processed)
                        .equals(status.getStatusText())) {
                    imageView = processedIcon;
                } else if(context.getString(R.string.str_order_status_processing)
                        .equals(status.getStatusText())) {
                    imageView = processingIcon;
                } else {
                    return;
                }

                // Hands the chosen icon and the pulse animation resource to ViewAnimator.
                ViewAnimator.animateWithResource(imageView, R.anim.pulse);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        animatorSet.start();
    }
}

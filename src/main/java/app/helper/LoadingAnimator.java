/*
 * Shows and hides a looping loading image. The running flag pairs each startLoading with one
 * stopLoading. Starting plays a looping fade and a looping pulse together on the ImageView and
 * announces loading for accessibility. Stopping hides the view, clears the animation and announces
 * that loading is complete. Errors in either call are dropped.
 */
package app.helper;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import net.payiq.korsisaari.R;

public class LoadingAnimator {
    private final Context context;
    private final ImageView imageView;
    private final Animation fadeAnimation;
    private final Animation pulseAnimation;
    /**
     * Set to true only after the animation starts and to false only when it is stopped, so
     * repeated calls to either method do nothing.
     */
    private boolean running = false;

    public LoadingAnimator(Context context, ImageView imageView) {
        this.context = context;
        this.imageView = imageView;

        // Both animations are loaded once and reused on every start, so the repeat settings below
        // are applied to the same objects each time.
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_from_alpha1to0);
        pulseAnimation = AnimationUtils.loadAnimation(context, R.anim.alpha_1);
    }

    public void startLoading() {
        try {
            // A second call while loading is running does nothing, so the animation is never
            // restarted partway through.
            if (!running) {
                // Create an AnimationSet
                AnimationSet animationSet = new AnimationSet(true);
                // The set runs until stopLoading clears it.
                fadeAnimation.setRepeatCount(Animation.INFINITE);
                pulseAnimation.setRepeatCount(Animation.INFINITE);
                fadeAnimation.setRepeatMode(-1);
                pulseAnimation.setRepeatMode(-1);
                // Both animations run at once in a single set that shares one interpolator.
                animationSet.addAnimation(fadeAnimation);
                animationSet.addAnimation(pulseAnimation);
                animationSet.setRepeatMode(-1);
                animationSet.setRepeatCount(Animation.INFINITE);
                animationSet.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        // Keep the image visible on every repeat.
                        imageView.setVisibility(View.VISIBLE);
                    }
                });

                running = true;
                imageView.setVisibility(View.VISIBLE);
                // The screen reader hears that loading has started when the image appears.
                imageView.announceForAccessibility(context.getResources().getString(R.string.app_loading));
                imageView.startAnimation(animationSet);
            }
        }
        catch (Exception e) {
            // Errors are ignored
        }
    }

    public void stopLoading() {
        try {
            // Calling stop when nothing is running does nothing, so no second completion
            // announcement is made.
            if (running) {
                // The view ends up hidden after loading; the next startLoading call shows it again.
                imageView.setVisibility(View.GONE); // Hide the ImageView when loading is complete.
                imageView.clearAnimation(); // Clear the animation.
                imageView.announceForAccessibility(context.getResources().getString(R.string.accessibility_loading_complete));
                running = false; // Update the 'running' status.
            }
        }
        catch (Exception e) {
            // Errors are ignored
        }
    }

}

/*
 * Toggles a view between visible and hidden with an alpha fade lasting the system double-tap
 * timeout.
 */
package com.velvelor.breezeptt.frescoimageviewer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewConfiguration;

final class ViewFader {

    static void toggleFade(final View view) {
        // A VISIBLE view fades from 1 to 0. Any other state fades from 0 to 1.
        final boolean fadeOut = view.getVisibility() == View.VISIBLE;
        final ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha",
                fadeOut ? 1.f : 0.f, fadeOut ? 0.f : 1.f);
        animator.setDuration(ViewConfiguration.getDoubleTapTimeout());
        if (fadeOut) {
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The view is hidden only after the fade ends, so the fade-out stays visible.
                    view.setVisibility(View.GONE);
                }
            });
        } else {
            // The view is made visible before the animation starts, so the fade-in can be seen.
            view.setVisibility(View.VISIBLE);
        }
        animator.start();
    }
}

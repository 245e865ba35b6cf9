/*
 * Drives a two-stage welcome screen. When the view is created, a guide view starts an entrance
 * animation. When animateIn is called, the guide is animated again and then replaced by the main
 * button through a circular reveal. Tapping the button hands control back through the
 * DismissCallback, and the guide's tag switches from AppUtils.runningTag to AppUtils.stopTag once
 * animateIn takes over.
 */
package com.zallevex.firetv.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.core.view.ViewCompat;

import base.BaseFragment;

import com.zallevex.firetv.R;
import com.zallevex.firetv.tools.AppUtils;
import com.zallevex.firetv.tools.Logger;

public class WelcomeFragment extends BaseFragment {

    public static String TAG = "WelcomeFragment";
    /**
     * Set by newInstance; onContinueClick does nothing when it is null.
     */
    DismissCallback callback;

    private void onContinueClick(View v) {
        if (callback != null) {
            callback.onDismissed();
        }
    }

    private void revealAnimated(View buttonView, View circleView) {
        // Hide the guide and reveal the button.
        revealCircle(buttonView, circleView);
    }

    public static WelcomeFragment newInstance(DismissCallback callback) {
        WelcomeFragment fragment = new WelcomeFragment();

        fragment.callback = callback;

        return fragment;
    }

    /**
     * Returns without effect if the fragment is detached, has no view, or has no main button.
     */
    public void animateIn() {
        if (isDetached()) {
            return;
        }

        if (getView() == null) {
            return;
        }

        final View guide = getView().findViewById(R.id.welcome_guide);

        // Ends any animation still running on the guide before its tag marks it as stopped.
        guide.clearAnimation();
        guide.setTag(AppUtils.stopTag);

        final View buttonView = getView().findViewById(R.id.main_button);

        if (buttonView == null) {
            return;
        }

        // The listener is attached only here, so the button reports dismissal only after animateIn
        // has run.
        buttonView.setOnClickListener(this::onContinueClick);

        // When AppUtils.animateView completes on the guide, the lambda starts the button's reveal
        // over the guide's position.
        AppUtils.animateView(guide, 0, 1, 0, () -> revealAnimated(buttonView, guide));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_welcome, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        prepareReveal(view);
    }

    /**
     * Hides the anchor, then grows a circle on revealView from radius 0 to half its larger side
     * over 500 ms after a 100 ms delay; a 300 by 120 button gets a final radius of 150.
     */
    public void revealCircle(final View revealView, View anchorView) {
        try {
            if (isDetached()) {
                return;
            }

            anchorView.setVisibility(View.GONE);

            // The clipping circle starts at the center of the hidden view
            int cx = (int) anchorView.getX() + anchorView.getWidth() / 2;
            // getX and getY give the anchor's position in its parent: an anchor at x 100 with
            // width 200 gives cx = 200.
            int cy = (int) anchorView.getY() + anchorView.getHeight() / 2;
            final long revealDuration = 500;

            // createCircularReveal throws on a detached view, so this check returns first; the
            // anchor then stays hidden and the button is left as it was.
            if (!ViewCompat.isAttachedToWindow(revealView) || !ViewCompat.isAttachedToWindow(anchorView)) {
                return;
            }

            Animator anim = ViewAnimationUtils.createCircularReveal(revealView, cx, cy, 0, Math.max(revealView.getWidth(), revealView.getHeight()) / 2);
            anim.setStartDelay(100);
            anim.setDuration(revealDuration);

            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // The button becomes visible only when the animation starts, after the delay,
                    // so it is not shown at full size before the circle begins.
                    revealView.setVisibility(View.VISIBLE);
                }
            });
            anim.start();
        } catch (Exception ex) {
            Logger.logVerbose("View is detached");
        }
    }

    public void prepareReveal(View rootView) {
        if (isDetached()) {
            return;
        }

        View guide = rootView.findViewById(R.id.welcome_guide);

        guide.setTag(AppUtils.runningTag);
        AppUtils.startEntranceAnimation(guide, AppUtils.dpToPx(320), AppUtils.dpToPx(32));
    }
}

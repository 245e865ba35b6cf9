package com.zallevex.firetv.tools;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Five rounded bars that pulse as a wave while startAnimation keeps being called, then ease back
 * to circles 800 ms after the last call.
 */
public class CircleToLineRowView extends View {

    private final Paint paint;
    private final float[] radii;
    private final float[] lineSizes;
    private final float[] waveSizes;
    private final RectF rect = new RectF();
    private final Random random = new Random();
    private final List<ValueAnimator> animators = new ArrayList<>();
    private final List<ValueAnimator> circleAnimators = new ArrayList<>();
    private final float circleRadius;
    private final float gap;
    private final Handler handler = new Handler();
    private final Runnable circleResetTask = this::animateToCircles;

    public CircleToLineRowView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleToLineRowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Each bar is circleRadius (7 dp) wide with 3.5 dp between bars.
        circleRadius = dpToPx(7);
        gap = dpToPx(3.5f);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);

        radii = new float[5];
        lineSizes = new float[5];
        waveSizes = new float[5];

        float defaultSize = dpToPx(40);
        float defaultSize2 = dpToPx(15);

        // The middle bar (i = 2) peaks highest. For distance 0, 1 and 2, lineSizes are 40, 28 and
        // 16 dp and waveSizes are 15, 12 and 9 dp.
        for (int i = 0; i < 5; i++) {
            float distance = Math.abs(i - 2);
            lineSizes[i] = defaultSize - dpToPx(12) * distance;
            waveSizes[i] = defaultSize2 - dpToPx(3) * distance;
            radii[i] = circleRadius;
        }
    }

    private float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    private void updateRadius(int index, ValueAnimator animator) {
        radii[index] = (float) animator.getAnimatedValue();
        invalidate();
    }

    private void animateToCircles() {
        cancelAnimators();
        for (int i = 0; i < 5; i++) {
            final int index = i;
            // Starts from the current height, so bars shrink smoothly from wherever the wave left
            // them.
            ValueAnimator circleAnim = ValueAnimator.ofFloat(radii[index], circleRadius);
            circleAnim.setDuration(300);
            circleAnim.setInterpolator(new AccelerateDecelerateInterpolator());
            circleAnim.addUpdateListener(anim -> updateRadius(index, anim));
            circleAnim.start();
            circleAnimators.add(circleAnim);
        }
    }

    /**
     * Each call pushes the circle reset back by 800 ms. The wave restarts only when none is
     * running, so repeated calls keep the existing animators.
     */
    private void scheduleWave() {
        handler.removeCallbacks(circleResetTask);
        if (animators.isEmpty()) startWave();
        handler.postDelayed(circleResetTask, 800);
    }

    private void updateWaveRadius(int index, ValueAnimator animator) {
        radii[index] = (float) animator.getAnimatedValue();
        invalidate();
    }

    private void startWave() {
        cancelAnimators();
        for (int i = 0; i < 5; i++) {
            final int index = i;
            // A random duration of 300 to 799 ms per bar keeps the bars out of step.
            long duration = 300 + random.nextInt(500);
            float start = waveSizes[index];
            // Runs from wave size up to line size and back, so each RESTART repeat begins where
            // the last one ended.
            ValueAnimator animator = ValueAnimator.ofFloat(start, lineSizes[index], start);
            animator.setDuration(duration);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setRepeatMode(ValueAnimator.RESTART);
            animator.addUpdateListener(anim -> updateWaveRadius(index, anim));
            animator.start();
            animators.add(animator);
        }
    }

    private void cancelAnimators() {
        for (ValueAnimator animator : animators) animator.cancel();
        animators.clear();
        for (ValueAnimator animator : circleAnimators) animator.cancel();
        circleAnimators.clear();
    }

    public void startAnimation() {
        ThreadUtils.runOnMainThread(this::scheduleWave);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Bar height is radii[i]. Total width is 5 * 7 + 4 * 3.5 = 49 dp, centred horizontally.
        // With the corner radius at half the width, a height of circleRadius draws a circle.
        float spacing = circleRadius;
        float totalWidth = 5 * spacing + 4 * gap;
        float startX = (getWidth() - totalWidth) / 2;
        float centerY = getHeight() / 2f;

        for (int i = 0; i < 5; i++) {
            float x = startX + i * (spacing + gap);

            rect.left = x - spacing / 2;
            rect.right = x + spacing / 2;
            rect.top = centerY - radii[i] / 2;
            rect.bottom = centerY + radii[i] / 2;

            canvas.drawRoundRect(rect, spacing / 2, spacing / 2, paint);
        }
    }
}

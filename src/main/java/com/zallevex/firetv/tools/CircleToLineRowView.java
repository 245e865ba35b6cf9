/*
 * Custom view that draws a centred row of five white rounded bars and animates them between dots
 * and a pulsing wave. startAnimation posts scheduleWave to the main thread. The first call starts
 * endless per-bar wave animators, and every call pushes back a delayed task; 800 ms after the last
 * call, that task cancels the wave and shrinks each bar back to a circle over 300 ms. All
 * animators write into barHeights and invalidate, and onDraw sizes each bar from it.
 */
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

public class CircleToLineRowView extends View {

    private final Paint paint;
    /**
     * Current bar heights in px; they start at barWidth, so the view first shows five circles.
     */
    private final float[] barHeights;
    private final float[] lineSizes;
    private final float[] waveSizes;
    private final RectF rect = new RectF();
    private final Random random = new Random();
    private final List<ValueAnimator> animators = new ArrayList<>();
    private final List<ValueAnimator> circleAnimators = new ArrayList<>();
    private final float barWidth;
    private final float gap;
    private final Handler handler = new Handler();
    private final Runnable circleResetTask = this::animateToCircles;

    public CircleToLineRowView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleToLineRowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Each bar is barWidth (7 dp) wide with 3.5 dp between bars.
        barWidth = dpToPx(7);
        gap = dpToPx(3.5f);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);

        barHeights = new float[5];
        lineSizes = new float[5];
        waveSizes = new float[5];

        float defaultLineSize = dpToPx(40);
        float defaultWaveSize = dpToPx(15);

        for (int i = 0; i < 5; i++) {
            // Bars shrink with distance from the middle one: index 2 gets a 40 dp peak and a 15 dp
            // rest size, indices 1 and 3 get 28 and 12 dp, and indices 0 and 4 get 16 and 9 dp.
            float distance = Math.abs(i - 2);
            lineSizes[i] = defaultLineSize - dpToPx(12) * distance;
            waveSizes[i] = defaultWaveSize - dpToPx(3) * distance;
            barHeights[i] = barWidth;
        }
    }

    private float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    private void updateHeight(int index, ValueAnimator animator) {
        barHeights[index] = (float) animator.getAnimatedValue();
        invalidate();
    }

    private void animateToCircles() {
        cancelAnimators();
        for (int i = 0; i < 5; i++) {
            final int index = i;
            // Starting from the current height lets the bar shrink from wherever the cancelled
            // wave left it, with no jump.
            ValueAnimator circleAnim = ValueAnimator.ofFloat(barHeights[index], barWidth);
            circleAnim.setDuration(300);
            circleAnim.setInterpolator(new AccelerateDecelerateInterpolator());
            circleAnim.addUpdateListener(anim -> updateHeight(index, anim));
            circleAnim.start();
            circleAnimators.add(circleAnim);
        }
    }

    private void scheduleWave() {
        handler.removeCallbacks(circleResetTask);
        // The wave only starts when none is running, so steady calls keep the bars' phases instead
        // of restarting them; animateToCircles empties the list, so the next call after it starts
        // a new wave.
        if (animators.isEmpty()) startWave();
        handler.postDelayed(circleResetTask, 800);
    }

    private void updateWaveHeight(int index, ValueAnimator animator) {
        barHeights[index] = (float) animator.getAnimatedValue();
        invalidate();
    }

    private void startWave() {
        cancelAnimators();
        for (int i = 0; i < 5; i++) {
            final int index = i;
            // Each bar gets a random period of 300 to 799 ms, so the bars pulse out of step.
            long duration = 300 + random.nextInt(500);
            float start = waveSizes[index];
            // The value rises from the rest size to the peak and back, for example 15 to 40 to 15
            // dp for the middle bar; since it ends where it starts, RESTART repeats without a
            // jump.
            ValueAnimator animator = ValueAnimator.ofFloat(start, lineSizes[index], start);
            animator.setDuration(duration);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setRepeatMode(ValueAnimator.RESTART);
            animator.addUpdateListener(anim -> updateWaveHeight(index, anim));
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

        // Bar height is barHeights[i]. Total width is 5 * 7 + 4 * 3.5 = 49 dp, centred horizontally.
        // With the corner radius at half the width, a height of barWidth draws a circle.
        float totalWidth = 5 * barWidth + 4 * gap;
        float startX = (getWidth() - totalWidth) / 2;
        float centerY = getHeight() / 2f;

        for (int i = 0; i < 5; i++) {
            float x = startX + i * (barWidth + gap);

            rect.left = x - barWidth / 2;
            rect.right = x + barWidth / 2;
            rect.top = centerY - barHeights[i] / 2;
            rect.bottom = centerY + barHeights[i] / 2;

            canvas.drawRoundRect(rect, barWidth / 2, barWidth / 2, paint);
        }
    }
}

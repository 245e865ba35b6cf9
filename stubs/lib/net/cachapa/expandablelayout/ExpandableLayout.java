// Stand-in for the ExpandableLayout library view (net.cachapa.expandablelayout), which no registry
// this build reaches serves. Written from FaqFragment's calls: a FrameLayout that starts collapsed,
// toggle() animates its height between 0 and its content's height, and the listener hears the
// fraction (0 = collapsed, 1 = expanded) with the state on every step.
package net.cachapa.expandablelayout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ExpandableLayout extends FrameLayout {

    public interface OnExpansionUpdateListener {
        void onExpansionUpdate(float expansionFraction, int state);
    }

    public static final int COLLAPSED = 0;
    public static final int COLLAPSING = 1;
    public static final int EXPANDING = 2;
    public static final int EXPANDED = 3;

    private static final long DURATION_MS = 300;

    private float expansion;
    private int state = COLLAPSED;
    private ValueAnimator animator;
    private OnExpansionUpdateListener listener;

    public ExpandableLayout(Context context) {
        this(context, null);
    }

    /**
     * The attributes are only handed to FrameLayout, so this view always starts collapsed with a
     * 300 ms duration, while the library reads el_expanded, el_duration and orientation from them.
     */
    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnExpansionUpdateListener(OnExpansionUpdateListener listener) {
        this.listener = listener;
    }

    public boolean isExpanded() {
        return state == EXPANDING || state == EXPANDED;
    }

    public void toggle() {
        animateTo(isExpanded() ? 0f : 1f);
    }

    private void animateTo(float target) {
        if (animator != null) {
            animator.cancel();
        }
        final int moving = target > expansion ? EXPANDING : COLLAPSING;
        animator = ValueAnimator.ofFloat(expansion, target);
        animator.setDuration(DURATION_MS);
        animator.addUpdateListener(a -> setExpansion((float) a.getAnimatedValue(), moving));
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled) {
                    setExpansion(target, target == 0f ? COLLAPSED : EXPANDED);
                }
            }
        });
        state = moving;
        animator.start();
    }

    private void setExpansion(float fraction, int newState) {
        // The fraction lives only in this field, while the library saves it with the view's state,
        // so it survives a configuration change there but not here.
        expansion = fraction;
        state = newState;
        if (listener != null) {
            listener.onExpansionUpdate(fraction, newState);
        }
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getMeasuredWidth(), Math.round(getMeasuredHeight() * expansion));
    }
}

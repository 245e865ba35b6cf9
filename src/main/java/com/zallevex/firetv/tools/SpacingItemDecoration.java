/*
 * Adds a bottom offset in pixels, converted from dp, under each list row but the last.
 */
package com.zallevex.firetv.tools;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Vertical list spacing: a gap of spacingDp below every row except the last.
 */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int spacingDp;

    public SpacingItemDecoration(int spacingDp) {
        this.spacingDp = spacingDp;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // Views without an adapter position get none. Example: 8 dp at density 2.5 gives
        // round(20.0) = 20 px, so the gap scales with screen density.
        if (position != RecyclerView.NO_POSITION && position < state.getItemCount() - 1) {
            outRect.bottom = Math.round(spacingDp * view.getResources().getDisplayMetrics().density);
        }
    }
}

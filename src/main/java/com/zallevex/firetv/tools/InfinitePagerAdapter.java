/*
 * Feeds a RecyclerView-based pager with a fixed number of virtual positions that cycle through a
 * real list of FeatureItem cards, so the pager can be swiped far past the list length. Each
 * position maps to a real item by modulo. CardViewHolder inflates the card layout and fills its
 * image, title and description.
 */
package com.zallevex.firetv.tools;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zallevex.firetv.R;

import java.util.List;

public class InfinitePagerAdapter extends RecyclerView.Adapter {

    /**
     * Public and non-final, so other code can change the reported page count; positions run from 0
     * to VIRTUAL_ITEM_COUNT − 1.
     */
    public static int VIRTUAL_ITEM_COUNT = 500;

    /**
     * Elements must be FeatureItem instances, since bindItem casts each one; the list is stored as
     * passed.
     */
    public final List items;

    public InfinitePagerAdapter(List items) {
        this.items = items;
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return CardViewHolder.create(parent);
    }

    public void bindItem(CardViewHolder holder, int position) {
        int realCount = items.size();
        // Wraps virtual positions onto the real list: with 3 items, position 499 binds item 1. The
        // list must not be empty, because position % 0 throws ArithmeticException.
        final int index = position % realCount;
        final FeatureItem feature = (FeatureItem) items.get(index);

        holder.bind(feature);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        CardViewHolder cardViewHolder = (CardViewHolder) viewHolder;
        bindItem(cardViewHolder, position);
    }

    @Override
    public int getItemCount() {
        // Fixed regardless of list size, so a one-item list still yields 500 pages of the same
        // card.
        return VIRTUAL_ITEM_COUNT;
    }

    public static class CardViewHolder extends RecyclerView.ViewHolder {

        public ImageView imageView;
        public TextView titleView;
        public TextView descriptionView;

        public CardViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.card_image);
            titleView = itemView.findViewById(R.id.card_title);
            descriptionView = itemView.findViewById(R.id.card_description);
        }

        public static CardViewHolder create(ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View itemView = inflater.inflate(R.layout.item_pager_card, parent, false);
            return new CardViewHolder(itemView);
        }

        public void bind(FeatureItem feature) {
            titleView.setText(feature.title);
            descriptionView.setText(feature.description);

            Context context = imageView.getContext();
            // imageRes must be a drawable resource id; the drawable is looked up again on every
            // bind.
            Drawable drawable = ContextCompat.getDrawable(context, feature.imageRes);
            imageView.setImageDrawable(drawable);
        }
    }
}

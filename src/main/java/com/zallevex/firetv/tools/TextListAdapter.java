/*
 * Shows RemoteDevice entries as rows, with the device name as title and its details as subtitle,
 * and reports taps by position to an optional listener. setItems swaps the whole list and redraws
 * every row.
 */
package com.zallevex.firetv.tools;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zallevex.firetv.R;

import java.util.List;

import device.RemoteDevice;

public class TextListAdapter extends RecyclerView.Adapter {

    /**
     * Elements must be RemoteDevice instances, since bindItem casts each one.
     */
    private List items;
    protected OnItemClickListener itemClickListener;

    public TextListAdapter(List items, OnItemClickListener itemClickListener) {
        this.items = items;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public TextViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View itemView = layoutInflater.inflate(R.layout.item_device, parent, false);

        return new TextViewHolder(itemView);
    }

    public void bindItem(TextViewHolder holder, int position) {

        RemoteDevice remoteDevice = (RemoteDevice)items.get(position);

        String itemName = remoteDevice.getName();
        holder.titleView.setText(itemName);

        String itemNote = remoteDevice.getDetails();
        holder.subtitleView.setText(itemNote);

        // The click handler captures the position from this bind, so it reports where the row was
        // last bound; setItems rebinds every row, which keeps positions in step after a swap. With
        // a null listener, taps do nothing.
        holder.itemView.setOnClickListener(view -> {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(position);
            }
        });
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        TextViewHolder textViewHolder = (TextViewHolder)viewHolder;
        bindItem(textViewHolder, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setItems(List itemsList) {
        this.items = itemsList;
        // A full refresh with no per-row change animations, since the adapter does not work out
        // which rows differ.
        notifyDataSetChanged();
    }

    public static class TextViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        TextView subtitleView;

        public TextViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.item_title);
            subtitleView = itemView.findViewById(R.id.item_subtitle);
        }
    }

    public interface OnItemClickListener {

        void onItemClick(int position);
    }
}

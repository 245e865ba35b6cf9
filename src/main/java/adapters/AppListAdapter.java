/*
 * Binds each AppInfo of the current list to one inflated cell. The name, or the id when the name
 * is empty, goes in the text view, and the icon bytes are decoded again on every bind. Taps go to
 * the listener with the bound position and app.
 */
package adapters;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.connectsdk.core.AppInfo;
import com.zallevex.firetv.R;

import java.util.List;

/**
 * Grid cells of the TV's apps: the icon when the device sent one, and the name (else the id).
 */
public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.AppViewHolder> {

    public interface OnAppClickListener {
        void onAppClick(int position, AppInfo app);
    }

    private List<AppInfo> apps;
    private final OnAppClickListener listener;

    public AppListAdapter(List<AppInfo> apps, OnAppClickListener listener) {
        this.apps = apps;
        this.listener = listener;
    }

    /**
     * Replaces the list reference and redraws every cell; the list passed in is used as is, not
     * copied.
     */
    public void setApps(List<AppInfo> apps) {
        this.apps = apps;
        notifyDataSetChanged();
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_app, parent, false);
        return new AppViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(AppViewHolder holder, int position) {
        AppInfo app = apps.get(position);
        // an app with no name (Google TV's catalog) shows its id
        holder.nameView.setText(TextUtils.isEmpty(app.getName()) ? app.getId() : app.getName());
        byte[] icon = app.getIconBytes();
        // A missing icon, or bytes that BitmapFactory cannot decode, gives a null bitmap, which
        // also clears the image a recycled cell still held.
        Bitmap bitmap = icon == null ? null : BitmapFactory.decodeByteArray(icon, 0, icon.length);
        holder.iconView.setImageBitmap(bitmap);
        // GONE rather than INVISIBLE, so a cell without an icon gives its space to the name.
        holder.iconView.setVisibility(bitmap == null ? View.GONE : View.VISIBLE);
        holder.itemView.setOnClickListener(view -> {
            // With no listener, taps do nothing.
            if (listener != null) {
                listener.onAppClick(position, app);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the grid shows no cells rather than failing.
        return apps == null ? 0 : apps.size();
    }

    public static class AppViewHolder extends RecyclerView.ViewHolder {

        /**
         * Looked up once per cell, so binds need no findViewById.
         */
        final ImageView iconView;
        final TextView nameView;

        public AppViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.app_icon);
            nameView = itemView.findViewById(R.id.app_name);
        }
    }
}

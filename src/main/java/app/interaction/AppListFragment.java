/*
 * Shows the connected device's apps as a grid and launches the one tapped. The view is a
 * FrameLayout whose contents populateView clears and reinflates, both on creation and on every
 * configuration change, so the column count is recomputed for the new width. Each build first
 * shows the list cached under the device id. It then asks the Launcher for a fresh list and, once
 * that arrives on the UI thread, replaces the adapter's items and caches the list again. The
 * adapter is created once and reused across rebuilds.
 */
package app.interaction;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.connectsdk.core.AppInfo;
import com.connectsdk.core.Util;
import com.zallevex.firetv.R;
import com.zallevex.firetv.tools.AnalyticsEvents;
import com.zallevex.firetv.tools.AppUtils;
import com.zallevex.firetv.tools.Logger;
import com.zallevex.firetv.tools.PreferenceController;

import billing.AccountManager;

import adapters.AppListAdapter;
import adapters.GridSpacingItemDecoration;

import base.BaseFragment;

import java.util.List;
import java.util.Objects;

import capability.Launcher;

public class AppListFragment extends BaseFragment {

    private AppListAdapter adapter;
    /**
     * Gap between grid cells in pixels, passed to GridSpacingItemDecoration.
     */
    private final int spacing = AppUtils.dpToPx(8);
    /**
     * Column width in dp used to divide the display width on tablets.
     */
    private final int itemWidth = 117 + 8;
    private final int minColumns = 3;

    /**
     * Phones always get minColumns, while tablets fit as many itemWidth columns as the display
     * width allows, never fewer than minColumns. For example, if dpToPx(125) gives 250, a
     * 1600-pixel width yields 6 columns, and a 600-pixel width yields 2, which is raised to 3.
     */
    private int computeSpanCount() {
        int spanCount = minColumns;
        if (getActivity() != null && AppUtils.isTablet(getActivity())) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int widthPixels = displayMetrics.widthPixels;
            spanCount = widthPixels / AppUtils.dpToPx(itemWidth);
            if (spanCount < minColumns) {
                spanCount = minColumns;
            }
        }
        return spanCount;
    }

    private void setupAppList(View rootView) {
        RecyclerView mRecyclerView = rootView.findViewById(R.id.recycler_apps);

        List<AppInfo> mList = PreferenceController.getAppInfoList(getDeviceController().getDeviceId());
        // The adapter is built only once, so a rebuild after a configuration change keeps the
        // items last applied instead of rereading the cache.
        if (adapter == null)
            adapter = new AppListAdapter(mList, (position, appInfo) -> onAppSelected(rootView, position, appInfo));
        mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), computeSpanCount()));
        // The decoration must use the same span count as the layout manager so the spacing lines
        // up with the columns.
        mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(computeSpanCount(), spacing, false));
        mRecyclerView.setAdapter(adapter);
        ((SimpleItemAnimator) Objects.requireNonNull(mRecyclerView.getItemAnimator())).setSupportsChangeAnimations(false);
        final Launcher mLauncher = getLauncher();
        if (mLauncher != null) {
            mLauncher.getAppList(new Launcher.AppListListener() {
                @Override
                public void onSuccess(final List<AppInfo> object) {
                    Util.runOnUI(() -> applyApps(object));
                }

                private void applyApps(List<AppInfo> object) {
                    // The reply can arrive after the fragment is leaving, hidden or detached, so
                    // the items and cache are only updated while it is shown and still has a
                    // context.
                    if (!isRemoving() && !isHidden()) {
                        Context context = getContext();
                        if (context == null) {
                            return;
                        }
                        adapter.setApps(object);
                        PreferenceController.putAppInfoList(getDeviceController().getDeviceId(), object);
                    }
                }

                @Override
                public void onError(command.ServiceError error) {
                    // On failure only a log entry is written, and the grid keeps showing the
                    // cached list.
                    Logger.logDebug(error.getMessage());
                }
            });
        }
    }

    private void onAppSelected(View rootView, int position, AppInfo appInfo) {
        AppUtils.vibrateOnNavigation(rootView);
        launchApp(appInfo);
    }

    private void launchApp(final AppInfo info) {
        AnalyticsEvents.logChannelApp(info.getId());
        // The tap is logged either way. Before AccountManager is initialized the launch is dropped
        // and deferred initialization is started instead, so the user has to tap again.
        if (!AccountManager.getInstance().isInitialized()) {
            if (getNavigationActivity() == null)
                return;
            getNavigationActivity().startDeferredInit();
            return;
        }

        Launcher mLauncher = getLauncher();
        if (mLauncher != null) {
            mLauncher.launchAppWithInfo(info, null, null);
        }
    }

    public AppListFragment() {
    }

    public static AppListFragment newInstance() {
        return new AppListFragment();
    }

    private void populateView(LayoutInflater inflater, ViewGroup root) {
        // Inflating with a non-null root attaches the layout and returns root itself, so
        // setupAppList receives the FrameLayout.
        root.removeAllViewsInLayout();
        View view = inflater.inflate(R.layout.fragment_app_list, root);
        setupAppList(view);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // getView() is the FrameLayout built in onCreateView, which is refilled in place.
        populateView(inflater, (ViewGroup) getView());
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(getActivity());
        populateView(layoutInflater, view);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        view.setLayoutParams(params);
        return view;
    }
}

/*
 * Shows a list of entries from a FaqSource, with a collapsible header whose arrow turns as it
 * opens, and five step captions that can carry one bolded part each. The source is handed in
 * through newInstance and must be set before the view is created, because onViewCreated builds the
 * adapter from it. Row taps go back to the source's select method, and refresh re-reads the
 * source's items into the adapter.
 */
package com.zallevex.firetv.ui;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import base.BaseFragment;

import com.connectsdk.core.Util;
import com.zallevex.firetv.R;
import com.zallevex.firetv.tools.AnalyticsEvents;
import com.zallevex.firetv.tools.SpacingItemDecoration;
import com.zallevex.firetv.tools.TextListAdapter;

import java.util.Locale;

import model.ListEntry;

import net.cachapa.expandablelayout.ExpandableLayout;

public class FaqFragment extends BaseFragment {
    /**
     * Built lazily by getAdapter; it stays null until the view is first set up, which lets
     * refreshAdapter skip early refresh calls.
     */
    private TextListAdapter adapter;
    private FaqSource source;

    /**
     * Creates the adapter on first use with the current items and a row-click callback that
     * carries the row index, then returns that same instance on later calls.
     */
    private TextListAdapter getAdapter() {
        if (adapter == null) {
            adapter = new TextListAdapter(source.getItems(),
                    this::onItemClick);
        }
        return adapter;
    }

    private void setupExpandable(View rootView) {
        ExpandableLayout expandableLayout = rootView.findViewById(R.id.expandable_layout);
        rootView.findViewById(R.id.expandable_header).setOnClickListener(v -> toggleExpansion(expandableLayout, v));

        // The listener gets the fraction and state on each animation step, so the arrow turns in
        // step with the layout.
        expandableLayout.setOnExpansionUpdateListener((expansionFraction, state) -> updateArrow(rootView, expansionFraction, state));
    }

    private void setupRecycler(View rootView) {
        RecyclerView itemRecycler = rootView.findViewById(R.id.item_recycler);
        itemRecycler.setAdapter(getAdapter());
        itemRecycler.addItemDecoration(new SpacingItemDecoration(12));
        itemRecycler.setLayoutManager(new LinearLayoutManager(getContext()));

        // Header and caption wiring also happen here, so this is the one view-setup call made from
        // onViewCreated.
        setupExpandable(rootView);
        setupTitles(rootView);
    }

    private void onItemClick(int index) {
        // Indices past the last item are ignored: with five items, index 5 returns without
        // selecting anything.
        if (index > source.getItems().size() - 1) {
            return;
        }

        ListEntry item = source.getItems().get(index);

        source.select(item);
    }

    private static void toggleExpansion(ExpandableLayout expandableLayout, View view) {
        expandableLayout.toggle();
    }

    private static void updateArrow(View view, float expansionFraction, int state) {
        // Rotate the arrow while the layout is collapsing (1) or expanding (2)
        if (state == ExpandableLayout.COLLAPSING || state == ExpandableLayout.EXPANDING) {
            View arrow = view.findViewById(R.id.expand_arrow);
            // Rotation runs from 180 degrees at fraction 0 to 0 degrees at fraction 1; halfway, at
            // fraction 0.5, it is 90.
            arrow.setRotation(180 * (1 - expansionFraction));
        }
    }

    private void refreshAdapter() {
        // Both fields can be null when refresh runs before onViewCreated or on a fragment that has
        // no source, and then nothing happens.
        if (adapter == null || source == null) {
            return;
        }
        adapter.setItems(source.getItems());
    }

    public static FaqFragment newInstance(FaqSource source) {
        FaqFragment fragment = new FaqFragment();
        fragment.source = source;
        return fragment;
    }

    private void setupTitles(View rootView) {
        TextView t1 = rootView.findViewById(R.id.faq_step_1);
        TextView t2 = rootView.findViewById(R.id.faq_step_2);
        TextView t3 = rootView.findViewById(R.id.faq_step_3);
        TextView t4 = rootView.findViewById(R.id.faq_step_4);
        TextView t5 = rootView.findViewById(R.id.faq_step_5);
        bindBoldText(t1, getString(R.string.faq_step_1));
        bindBoldText(t2, getString(R.string.faq_step_2));
        bindBoldText(t3, getString(R.string.faq_step_3));
        bindBoldText(t4, getString(R.string.faq_step_4));
        bindBoldText(t5, getString(R.string.faq_step_5));
    }

    /**
     * Splits on a double-asterisk marker and bolds one side. "Tap **Connect**" becomes "Tap " and
     * "Connect", because split drops the trailing empty piece, so "Tap Connect" is shown with
     * characters 4 to 11 bold, or 0 to 4 in Japanese. Text with no marker, or with text after the
     * closing marker (so split gives three pieces), is shown unchanged, asterisks included.
     */
    private void bindBoldText(TextView textView, String string) {
        String language = Locale.getDefault().getLanguage();
        boolean isJapanese = language.equals(new Locale("ja").getLanguage());  // true if Japanese
        String[] split = string.split("\\*\\*");

        if (split.length == 2) {
            String before = split[0];
            String inside = split[1];

            // Joining the two pieces removes the markers, so span offsets are counted in the
            // joined text.
            SpannableString sequence = new SpannableString(before + inside);

            int i1 = 0;
            int i2 = sequence.length();

            // Bold the part after the marker, or the part before it in Japanese
            if (isJapanese) {
                i2 = before.length();
            } else {
                i1 = before.length();
            }

            sequence.setSpan(new StyleSpan(Typeface.BOLD), i1, i2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            textView.setText(sequence);
        } else {
            textView.setText(string);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_faq, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AnalyticsEvents.logSearchDeviceScreen();
        setupRecycler(view);
        // This runs after setupRecycler, so the adapter exists and refreshAdapter actually reloads
        // the items.
        refresh();
    }

    public void refresh() {
        // The reload is handed to Util.runOnUI rather than run directly, and refreshAdapter's null
        // checks still apply when it runs.
        Util.runOnUI(this::refreshAdapter);
    }
}

/*
 * Presents a subscription offer dialog with a weekly plan and a yearly plan, an auto-scrolling
 * carousel of five features with dot indicators, and links to privacy and terms pages. On view
 * creation it logs a screen event, asks AccountManager to load products, and binds prices, falling
 * back to resource defaults. When the product query calls back, prices and the close button are
 * bound again. A Timer advances the carousel every three seconds between onStart and onStop, and
 * it pauses while the carousel is touched. The selected plan decides which product the main button
 * buys, and a purchase callback or a close dismisses the dialog, which reports to the
 * DismissCallback.
 */
package com.zallevex.firetv.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.icu.text.SimpleDateFormat;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager2.widget.ViewPager2;

import base.BaseDialogFragment;

import billing.AccountManager;

import com.google.android.material.tabs.TabLayout;
import com.zallevex.firetv.R;
import com.zallevex.firetv.tools.AnalyticsEvents;
import com.zallevex.firetv.tools.AppUtils;
import com.zallevex.firetv.tools.CustomTypefaceSpan;
import com.zallevex.firetv.tools.FeatureItem;
import com.zallevex.firetv.tools.InfinitePagerAdapter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class StoreFragment extends BaseDialogFragment {

    public static String TAG = "StoreFragment";
    public boolean showHeader = false;
    public boolean showFooter = false;
    ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
    /**
     * Called from onDismiss every time the dialog goes away, whatever closed it.
     */
    DismissCallback dismissCallback;
    private InfinitePagerAdapter pagerAdapter;
    /**
     * When true, the main button buys the weekly product; selectWeekly and selectYearly keep it in
     * sync with the selected state of weeklyTab and yearlyTab.
     */
    private boolean weeklySelected = true;
    private View weeklyTab, yearlyTab;
    private boolean darkTheme = false;
    /**
     * Non-null only while auto-scroll is scheduled; startAutoScroll always calls stopAutoScroll
     * first, so an old Timer never keeps running next to a new one.
     */
    private Timer slideTimer;

    /**
     * Wired to the close area; dismiss is skipped when the fragment has no activity.
     */
    private void dismissIfAttached(View view) {
        if (getActivity() == null) {
            return;
        }
        dismiss();
    }

    public static StoreFragment newInstance(boolean showHeader, boolean showFooter, boolean darkTheme, DismissCallback callback) {
        StoreFragment fragment = new StoreFragment();
        fragment.dismissCallback = callback;
        fragment.showHeader = showHeader;
        fragment.showFooter = showFooter;
        fragment.darkTheme = darkTheme;
        return fragment;
    }

    private void setupPager(ViewPager2 pager, TabLayout dotsIndicator, int pagerSize) {
        if (pager == null) {
            return;
        }

        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);

                // Maps the virtual page to its dot by modulo: with five features, page 7 selects
                // dot 2.
                dotsIndicator.selectTab(dotsIndicator.getTabAt(position % pagerSize));
            }
        });

        // Touches on the pager's inner view pause and resume the auto-scroll
        if (pager.getChildAt(0) == null) {
            return;
        }

        // The inner view, not the pager itself, receives the raw touch events.
        pager.getChildAt(0).setOnTouchListener(this::onPagerTouch);
    }

    private void stopAutoScroll() {
        if (slideTimer != null) {
            slideTimer.cancel();
            // purge drops the cancelled tasks from the queue before the Timer reference is
            // cleared.
            slideTimer.purge();
            slideTimer = null;
        }
    }

    private void startAutoScroll(View rootView, long delayMs) {
        if (rootView == null) {
            return;
        }

        ViewPager2 pager = rootView.findViewById(R.id.feature_pager);
        final long PERIOD_MS = 3000; // Wait PERIOD_MS before running again
        // Any earlier Timer is cancelled first, so repeated starts from onStart and from touch
        // release leave only one schedule.
        stopAutoScroll();
        slideTimer = new Timer();
        final Runnable scrollRunnable = new Runnable() {
            // Requests the page after the current one and passes 1000 and the pager's current
            // width to AppUtils.animatePagerToItem.
            private static void scrollNext(ViewPager2 pager) {
                int nextItem = pager.getCurrentItem() + 1;

                int pageWidth = pager.getWidth();

                AppUtils.animatePagerToItem(pager,
                        nextItem, 1000, pageWidth);
            }

            public void run() {
                // This runs on the Timer's thread. Ticks that come while the fragment is hidden or
                // has no activity are dropped, not queued, and the page change itself is posted to
                // the UI thread.
                if (pager == null || !StoreFragment.this.isVisible() || getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(() -> {
                    scrollNext(pager);
                });
            }
        };

        // The first tick comes after delayMs (0 from onStart, 3000 after a touch), then every
        // PERIOD_MS. Fixed-rate timing counts each tick from the start, not from the end of the
        // previous tick.
        slideTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                scrollRunnable.run();
            }
        }, delayMs, PERIOD_MS);
    }

    /**
     * Fills in the trial date, both plan prices, the yearly plan's monthly price and its savings
     * against weekly. Prices come both as display strings and as micros (millionths of a currency
     * unit); if any of the four values is missing, fixed fallback texts replace the computed ones.
     */
    private void bindPrices(View root) {
        if (root == null || getContext() == null) {
            return;
        }
        TextView weeklyCost = root.findViewById(R.id.weekly_price_text);
        TextView trialEndDate = root.findViewById(R.id.trial_end_text);
        TextView yearlyCost = root.findViewById(R.id.yearly_price_text);
        TextView monthlySplit = root.findViewById(R.id.monthly_price_text);
        TextView yearlySavings = root.findViewById(R.id.savings_text);

        trialEndDate.setText(getString(R.string.trial_end_format, getTrialEndDate(getContext())));

        // Each getPrice call is given a localized default string from resources.
        String weeklyPrice = AccountManager.getInstance().getPrice("com.zallevex.firetv.subs.weekly", getString(R.string.weekly_price_default));
        String yearlyPrice = AccountManager.getInstance().getPrice("com.zallevex.firetv.subs.yearly", getString(R.string.yearly_price_default));

        if (weeklyPrice != null) {
            // The price is highlighted inside the formatted sentence; see highlightText.
            highlightText(weeklyCost, weeklyPrice, getString(R.string.weekly_price_format, weeklyPrice));
        }

        if (yearlyPrice != null) {
            highlightText(yearlyCost, yearlyPrice, yearlyPrice + " " + getString(R.string.per_year));
        }

        Long weeklyMicros = AccountManager.getInstance().getPriceMicros("com.zallevex.firetv.subs.weekly");
        Long yearlyMicros = AccountManager.getInstance().getPriceMicros("com.zallevex.firetv.subs.yearly");

        if (weeklyMicros == null || yearlyMicros == null || yearlyPrice == null || weeklyPrice == null) {
            String defaultPrice = "$1,7";  // Monthly price for yearly version when prices are not available

            String savingsDefault = getString(R.string.savings_format, Integer.toString(80));
            monthlySplit.setText(getString(R.string.monthly_price_format, defaultPrice));
            yearlySavings.setText(savingsDefault);
            return;
        }

        // Compares the yearly price with 52 weekly payments: yearly 52.00 and weekly 4.99 give 1 -
        // 52 / 259.48 = 0.7996, which rounds to 80 percent.
        int savings = Math.round((1 - ((yearlyMicros/1000000.0f) / (52 * (weeklyMicros/1000000.0f)))) * 100);
        yearlySavings.setText(getString(R.string.savings_format, Integer.toString(savings)));

        // Monthly price of the yearly plan
        float monthlyPrice = yearlyMicros/1000000.0f;

        monthlyPrice /= 12;
        // "#.#" keeps at most one decimal and drops a trailing zero, so 52.00 / 12 = 4.333 shows
        // as 4.3 and 36.00 / 12 shows as 3.
        DecimalFormat df = new DecimalFormat("#.#");
        String formattedMonthly = df.format(monthlyPrice);
        // The currency symbol taken from the yearly price string is always put in front of the
        // monthly number.
        String currency = extractCurrency(yearlyPrice);

        monthlySplit.setText(getString(R.string.monthly_price_format, currency + formattedMonthly));
    }

    private void setupCloseButton(View view) {
        // Unless AccountManager allows closing, the close area gets no listener and the close
        // button keeps its layout visibility.
        if (!AccountManager.getInstance().isCloseAllowed()) {
            return;
        }

        // getView() can be null when this is called from refreshUi, so the lookups tolerate a null
        // view.
        View closeArea = view != null ? view.findViewById(R.id.close_area) : null;
        View closeButton = view != null ? view.findViewById(R.id.close_button) : null;

        if (closeArea != null) {
            closeArea.setOnClickListener(this::dismissIfAttached);
        }

        if (closeButton != null) {
            closeButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns today plus three calendar days, formatted as abbreviated month, two-digit day and
     * four-digit year in the first locale of the app's configuration.
     */
    public static String getTrialEndDate(Context context) {
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, 3);
        Date currentDatePlusThree = calendar.getTime();

        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy", locale);

        return sdf.format(currentDatePlusThree);
    }

    private void refreshBilling() {
        // refreshUi runs when the product query reports back, so prices bound earlier from
        // defaults are rebound with the loaded data.
        AccountManager.getInstance().queryProducts(this::refreshUi);
    }

    private void setupTabs(View view) {
        ViewPager2 pager = view.findViewById(R.id.feature_pager);
        // Keeps up to four pages on each side of the visible one alive.
        pager.setOffscreenPageLimit(4);

        TabLayout tabDots = view.findViewById(R.id.pager_dots);
        List<FeatureItem> featuresList = new ArrayList<>();

        featuresList.add(new FeatureItem(R.string.feature_1_title, R.string.feature_1_text, R.drawable.feature_1_image));
        featuresList.add(new FeatureItem(R.string.feature_2_title, R.string.feature_2_text, R.drawable.feature_2_image));
        featuresList.add(new FeatureItem(R.string.feature_3_title, R.string.feature_3_text, R.drawable.feature_3_image));
        featuresList.add(new FeatureItem(R.string.feature_4_title, R.string.feature_4_text, R.drawable.feature_4_image));
        featuresList.add(new FeatureItem(R.string.feature_5_title, R.string.feature_5_text, R.drawable.feature_5_image));

        // The adapter survives view recreation within this fragment instance, so the freshly built
        // list is used only the first time.
        if (pagerAdapter == null) {
            pagerAdapter = new InfinitePagerAdapter(featuresList);
        }

        pager.setAdapter(pagerAdapter);

        pager.setCurrentItem(InfinitePagerAdapter.VIRTUAL_ITEM_COUNT / 2, false);
        // One dot per feature; this count must match pagerSize so the modulo in setupPager always
        // lands on an existing tab.
        for (int i = 0; i < featuresList.size(); i++) {
            TabLayout.Tab tab = tabDots.newTab();
            tabDots.addTab(tab);
        }

        setupPager(pager, tabDots, featuresList.size());
    }

    private void setupButtons(View rootView) {
        bindPrices(rootView);
        setupTabs(rootView);
        weeklyTab = rootView.findViewById(R.id.weekly_option);
        yearlyTab = rootView.findViewById(R.id.yearly_option);
        rootView.findViewById(R.id.main_button).setOnClickListener(this::purchaseSelected);
        // Matches weeklySelected's initial value of true, so the highlighted plan and the one that
        // would be bought agree before any tap.
        weeklyTab.setSelected(true);
        rootView.findViewById(R.id.back_button)
                .setOnClickListener(this::onCloseClick);
        rootView.findViewById(R.id.weekly_option_button)
                .setOnClickListener(this::selectWeekly);
        rootView.findViewById(R.id.yearly_option_button)
                .setOnClickListener(this::selectYearly);
        rootView.findViewById(R.id.privacy_link).setOnClickListener(this::openPrivacy);
        rootView.findViewById(R.id.terms_link).setOnClickListener(this::openTerms);
    }

    private void refreshUi() {
        // Returns only when the fragment is both detached and being removed; in other states it
        // rebinds against getView(), and both callees handle a null view.
        if (isDetached() && isRemoving()) {
            return;
        }

        bindPrices(getView());
        setupCloseButton(getView());
    }

    /**
     * Both purchase callbacks dismiss the dialog whatever the success and cancelled flags say.
     */
    private void onWeeklyPurchased(boolean success, boolean cancelled) {
        dismiss();
    }

    private void onYearlyPurchased(boolean success, boolean cancelled) {
        dismiss();
    }

    private void purchaseSelected(View ignored) {
        // Purchases the currently selected plan
        if (weeklySelected) {
            AccountManager.getInstance().purchase(getActivity(), "com.zallevex.firetv.subs.weekly",
                    this::onWeeklyPurchased);
        } else {
            AccountManager.getInstance().purchase(getActivity(), "com.zallevex.firetv.subs.yearly",
                    this::onYearlyPurchased);
        }
    }

    private void onCloseClick(View ignored) {
        if (getActivity() == null) {
            return;
        }

        dismiss();
    }

    private void selectWeekly(View ignored) {
        weeklySelected = true;
        weeklyTab.setSelected(true);
        yearlyTab.setSelected(false);
    }

    private void selectYearly(View ignored) {
        weeklySelected = false;
        weeklyTab.setSelected(false);
        yearlyTab.setSelected(true);
    }

    private void openPrivacy(View ignored) {
        AppUtils.openUrl(getContext(), "https://appmaker.example/privacy/");
    }

    private void openTerms(View ignored) {
        AppUtils.openUrl(getContext(), "https://appmaker.example/terms/");
    }

    private boolean onPagerTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP ||
                event.getAction() == MotionEvent.ACTION_CANCEL) {
            // Release or cancel restarts the carousel after a three-second pause, and a press
            // stops it.
            startAutoScroll(getView(), 3000L);
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            stopAutoScroll();
        }

        // Returning false leaves the event to the pager's own scrolling.
        return false;
    }

    /**
     * First sets the whole text in regular sans-serif and the store text colour. If the substring
     * is found, its first occurrence is restyled bold in the highlight colour; for example,
     * "$4.99" inside "$4.99 per week" covers offsets 0 to 5.
     */
    public void highlightText(TextView textView, String textToHighlight, String fullText) {
        int i = fullText.indexOf(textToHighlight);
        Spannable spanText = new SpannableString(fullText);
        Typeface regular = Typeface.create("sans-serif", Typeface.NORMAL);

        spanText.setSpan(new CustomTypefaceSpan(regular), 0, fullText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(textView.getContext(), R.color.store_text)), 0, fullText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (i != -1) {
            Typeface bold = Typeface.create("sans-serif", Typeface.BOLD);

            spanText.setSpan(new CustomTypefaceSpan(bold), i, i + textToHighlight.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            spanText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(textView.getContext(), R.color.store_text_highlight)), i, i + textToHighlight.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setText(spanText, TextView.BufferType.SPANNABLE);
    }

    @Override
    public int getTheme() {
        if (darkTheme) {
            return R.style.store_theme_dark;
        }

        return R.style.store_theme;
    }

    /**
     * Strips digits, dots, commas and whitespace: "US$ 52.00" gives "US$" and "52,00 €" gives "€".
     */
    public String extractCurrency(String input) {
        return input.replaceAll("[\\d.,\\s]", "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_store, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Calls AccountManager.release on each view teardown; a new view queries products again in
        // onViewCreated.
        AccountManager.getInstance().release();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The callback runs before the base class handles the dismissal.
        if (dismissCallback != null) {
            dismissCallback.onDismissed();
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A delay of 0 makes the first tick immediate; a tick that comes before the fragment is
        // visible is dropped by the runnable's check.
        startAutoScroll(getView(), 0);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Ends the ticks while the dialog is stopped; onStart schedules a new Timer.
        stopAutoScroll();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AnalyticsEvents.logStoreScreen();
        // The product query starts before the views are bound, and its callback later rebinds
        // prices and the close button.
        refreshBilling();
        setupButtons(view);
        setupCloseButton(view);
    }
}

/*
 * Shows StoreFragment in a bare activity and checks the price texts, the default weekly selection,
 * and switching to yearly. It then checks what buying does when billing sells nothing: the dismiss
 * callback runs, the fragment is gone, and the account stays signed out and uninitialized.
 */
package com.zallevex.firetv.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zallevex.firetv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import billing.AccountManager;

@RunWith(RobolectricTestRunner.class)
public class StoreFragmentTest {

    /** The billing stand-in knows no products and sells nothing: fallback prices, and buying leaves the user unpaid. */
    @Test
    public void unpaidStoreShowsFallbacksAndBuyingYearlyLeavesUserUnpaid() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        boolean[] dismissed = {false};
        // The last argument is the dismiss callback. Writing into a one-element array lets the
        // lambda change a value the test reads later.
        StoreFragment store = StoreFragment.newInstance(true, true, false, () -> dismissed[0] = true);
        store.show(activity.getSupportFragmentManager(), StoreFragment.TAG);
        // Idling the main looper lets the dialog's show transaction and the product query's answer
        // run before the views are read.
        shadowOf(Looper.getMainLooper()).idle();
        View root = store.requireView();

        assertEquals("$4.99 per week", text(root, R.id.weekly_price_text));
        assertEquals("$19.99 per year", text(root, R.id.yearly_price_text));
        assertEquals("only $1,7 a month", text(root, R.id.monthly_price_text));
        assertEquals("Save 80%", text(root, R.id.savings_text));
        // The trial line is checked against getTrialEndDate, so the test does not depend on
        // today's date.
        assertEquals("3 days free, then billed from " + StoreFragment.getTrialEndDate(activity), text(root, R.id.trial_end_text));
        assertTrue(root.findViewById(R.id.weekly_option).isSelected());
        // the product query has answered, so the close control shows
        assertEquals(View.VISIBLE, root.findViewById(R.id.close_button).getVisibility());

        // Clicking the yearly button moves the selection, so only one option is selected at a
        // time.
        root.findViewById(R.id.yearly_option_button).performClick();
        assertTrue(root.findViewById(R.id.yearly_option).isSelected());
        assertFalse(root.findViewById(R.id.weekly_option).isSelected());
        root.findViewById(R.id.main_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(dismissed[0]);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(StoreFragment.TAG));
        assertFalse(AccountManager.getInstance().isSignedIn());
        assertFalse(AccountManager.getInstance().isInitialized());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}

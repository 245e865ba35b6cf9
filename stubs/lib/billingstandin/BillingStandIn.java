// Stand-in for the Play Billing library (com.android.billingclient), which the registry does not
// serve. There is no store behind it: it answers UNPAID. It offers no product details, a purchase
// flow never completes (it reports the item unavailable), and no subscription is owned. Only a
// test's own call to setPaid may make it report an owned subscription.
package billingstandin;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class BillingStandIn {

    public static final int OK = 0;
    public static final int USER_CANCELED = 1;
    public static final int ITEM_UNAVAILABLE = 4;

    /** A product as a store would describe it. */
    public static class Product {
        public final String formattedPrice;
        public final long priceMicros;

        public Product(String formattedPrice, long priceMicros) {
            this.formattedPrice = formattedPrice;
            this.priceMicros = priceMicros;
        }
    }

    private static final BillingStandIn INSTANCE = new BillingStandIn();

    private boolean ready;
    private boolean paid;

    public static BillingStandIn getInstance() {
        return INSTANCE;
    }

    /** For tests only: makes the stand-in report an owned subscription (or none). */
    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public void connect() {
        // Marks the client ready at once, with no callback; the Play Billing client's
        // startConnection finishes asynchronously and reports through a
        // BillingClientStateListener.
        ready = true;
    }

    public boolean isReady() {
        return ready;
    }

    /** Answers on the main thread, as a store connection would: no product is known. */
    public void queryProducts(List<String> productIds, Consumer<Map<String, Product>> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.accept(Collections.emptyMap()));
    }

    public boolean hasActiveSubscription() {
        return paid;
    }

    /** There is no store to buy from: the flow ends at once with ITEM_UNAVAILABLE. */
    public void launchPurchase(Activity activity, String productId, Consumer<Integer> resultCallback) {
        new Handler(Looper.getMainLooper()).post(() -> resultCallback.accept(ITEM_UNAVAILABLE));
    }
}

/*
 * Keeps the subscription state and product details read from the BillingStandIn singleton, behind
 * one lazily created AccountManager. init connects when billing is not ready and always reads
 * ownership into subscribed again; isSignedIn and isInitialized report that value until the next
 * init. queryProducts and purchase both call init first. Query results land in the products map
 * that getPrice and getPriceMicros read, and a successful purchase reads ownership once more.
 */
package billing;

import android.app.Activity;

import billingstandin.BillingStandIn;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The subscription account: product prices for the store and the gates the app checks. Backed by
 * the billing connection; init connects and reads the owned subscriptions, a purchase reads them
 * again.
 */
public class AccountManager {

    /** The purchase result: success when a subscription is owned afterwards. */
    public interface PurchaseCallback {
        void onResult(boolean success, boolean cancelled);
    }

    public static final String WEEKLY = "com.zallevex.firetv.subs.weekly";
    public static final String YEARLY = "com.zallevex.firetv.subs.yearly";

    private static AccountManager instance;

    private final BillingStandIn billing = BillingStandIn.getInstance();
    /**
     * Filled by product queries and never cleared; a later query only adds or overwrites entries.
     */
    private final Map<String, BillingStandIn.Product> products = new HashMap<>();
    private boolean subscribed;
    /**
     * Stays true once any product query has answered.
     */
    private boolean productsQueried;
    /**
     * The callback of the latest query; a newer query replaces it and release clears it.
     */
    private Runnable productsCallback;

    public static synchronized AccountManager getInstance() {
        if (instance == null) {
            instance = new AccountManager();
        }
        return instance;
    }

    /** Connects to billing (once) and reads which subscription is owned. */
    public void init() {
        if (!billing.isReady()) {
            billing.connect();
        }
        subscribed = billing.hasActiveSubscription();
    }

    /** True when an active subscription is owned: the gate of the touchpad, keyboard and voice. */
    public boolean isSignedIn() {
        return subscribed;
    }

    /** True once billing is connected and has confirmed an active subscription: the gate of app launching. */
    public boolean isInitialized() {
        return billing.isReady() && subscribed;
    }

    /** The store's formatted price, or the fallback while the product is unknown. */
    public String getPrice(String productId, String fallback) {
        BillingStandIn.Product product = products.get(productId);
        return product != null ? product.formattedPrice : fallback;
    }

    /** The price in millionths of the currency unit, or null while the product is unknown. */
    public Long getPriceMicros(String productId) {
        BillingStandIn.Product product = products.get(productId);
        return product != null ? product.priceMicros : null;
    }

    /** The store may be closed once the product query has answered. */
    public boolean isCloseAllowed() {
        return productsQueried;
    }

    /** Loads both products' details; the callback runs on the main thread unless release came first. */
    public void queryProducts(Runnable callback) {
        init();
        productsCallback = callback;
        billing.queryProducts(Arrays.asList(WEEKLY, YEARLY), found -> {
            products.putAll(found);
            productsQueried = true;
            // Identity check: when a newer query or release has replaced the stored callback, an
            // older answer still stores its products but runs no callback.
            if (productsCallback == callback) {
                productsCallback = null;
                callback.run();
            }
        });
    }

    public void purchase(Activity activity, String productId, PurchaseCallback callback) {
        init();
        billing.launchPurchase(activity, productId, code -> {
            if (code == BillingStandIn.OK) {
                init();
            }
            // Example: an OK result with no subscription after reading again gives success false;
            // cancelled is true only for USER_CANCELED.
            callback.onResult(code == BillingStandIn.OK && subscribed, code == BillingStandIn.USER_CANCELED);
        });
    }

    /** Drops the pending product callback of a closing store; the connection and purchases stay. */
    public void release() {
        productsCallback = null;
    }
}

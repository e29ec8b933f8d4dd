// Stands in for the store's in-app billing helper (the billing service is not here): setup reports the
// store unavailable, so nothing is priced or bought. Only a test's own setTestStore call sets up a store.
package com.zalmedex.games.popword.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {
    private static final int OK = 0;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_UNAVAILABLE = 4;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final int ITEM_NOT_OWNED = 8;

    // The test store: prices by sku (null: no store) and the purchases still owned, by sku
    private static Map<String, String> storePrices;
    private static final Map<String, Purchase> ownedPurchases = new HashMap<>();

    private boolean setUp;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    // Never thrown here: every call answers at once, so none is left in progress
    public static class IabAsyncInProgressException extends Exception {
    }

    /**
     * For tests only: opens a store selling the given skus at the given prices (null closes it).
     * Owned purchases are cleared either way.
     */
    public static void setTestStore(Map<String, String> prices) {
        storePrices = prices == null ? null : new HashMap<>(prices);
        ownedPurchases.clear();
    }

    // The key checks the store's signatures in the real helper; the test store signs nothing
    public IabHelper(Context context, String base64PublicKey) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        setUp = storePrices != null;
        listener.onIabSetupFinished(new IabResult(setUp ? OK : BILLING_UNAVAILABLE));
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
                                    QueryInventoryFinishedListener listener) {
        // Before setup this stub answers BILLING_UNAVAILABLE through the listener, where the real
        // helper's setup check throws IllegalStateException; launchPurchaseFlow and consumeAsync
        // below do the same.
        if (!isReady()) {
            listener.onQueryInventoryFinished(new IabResult(BILLING_UNAVAILABLE), null);
            return;
        }
        Map<String, SkuDetails> details = new HashMap<>();
        if (querySkuDetails) {
            addDetails(details, moreItemSkus);
            addDetails(details, moreSubsSkus);
        }
        listener.onQueryInventoryFinished(new IabResult(OK), new Inventory(details, ownedPurchases));
    }

    public void queryPurchasesAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(false, null, null, listener);
    }

    // Buys at once (no store screen): the purchase is owned until consumed
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String developerPayload) {
        if (!isReady()) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_UNAVAILABLE), null);
        } else if (!storePrices.containsKey(sku)) {
            listener.onIabPurchaseFinished(new IabResult(ITEM_UNAVAILABLE), null);
        } else if (ownedPurchases.containsKey(sku)) {
            listener.onIabPurchaseFinished(new IabResult(ITEM_ALREADY_OWNED), ownedPurchases.get(sku));
        } else {
            Purchase purchase = new Purchase(sku, developerPayload);
            ownedPurchases.put(sku, purchase);
            listener.onIabPurchaseFinished(new IabResult(OK), purchase);
        }
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        int response = BILLING_UNAVAILABLE;
        if (isReady()) {
            response = ownedPurchases.remove(purchase.getSku(), purchase) ? OK : ITEM_NOT_OWNED;
        }
        listener.onConsumeFinished(purchase, new IabResult(response));
    }

    // No purchase goes through an activity here, so no activity result is the helper's
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        setUp = false;
    }

    private boolean isReady() {
        return setUp && storePrices != null;
    }

    private static void addDetails(Map<String, SkuDetails> details, List<String> skus) {
        if (skus == null) {
            return;
        }
        for (String sku : skus) {
            if (storePrices.containsKey(sku)) {
                details.put(sku, new SkuDetails(storePrices.get(sku)));
            }
        }
    }
}

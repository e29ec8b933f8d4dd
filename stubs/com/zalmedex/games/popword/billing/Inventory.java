// Stands in for the in-app billing helper's inventory: item details and owned purchases, by sku.
package com.zalmedex.games.popword.billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, SkuDetails> skuDetails;
    private final Map<String, Purchase> purchases;

    Inventory(Map<String, SkuDetails> skuDetails, Map<String, Purchase> purchases) {
        this.skuDetails = new HashMap<>(skuDetails);
        this.purchases = new HashMap<>(purchases);
    }

    // Null when the store does not sell the sku
    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}

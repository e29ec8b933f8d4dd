// Stands in for the in-app billing helper's item details: the store's price text.
package com.zalmedex.games.popword.billing;

public class SkuDetails {
    private final String price;

    SkuDetails(String price) {
        this.price = price;
    }

    public String getPrice() {
        return price;
    }
}

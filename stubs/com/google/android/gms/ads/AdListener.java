// Stands in for the mobile ads SDK's ad event listener.
package com.google.android.gms.ads;

public class AdListener {
    public void onAdClosed() {
    }
}

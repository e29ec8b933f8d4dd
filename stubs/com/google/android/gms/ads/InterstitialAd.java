// Stands in for the mobile ads SDK's full-screen ad: nothing ever loads, so nothing is shown.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    // setAdUnitId(id): the ad unit to load from
    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    // setAdListener(listener): told when the ad closes
    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    // loadAd(request): asks for an ad; none is served here
    public void loadAd(AdRequest request) {
    }

    // isLoaded(): never, as nothing loads
    public boolean isLoaded() {
        return false;
    }

    // show(): nothing is loaded, so nothing shows and the listener is never told
    public void show() {
    }
}

// Stands in for the mobile ads SDK's entry point (no ads service here, so no ad ever loads).
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    // initialize(context, appId): starts the ads SDK; there is nothing to start here
    public static void initialize(Context context, String applicationId) {
    }
}

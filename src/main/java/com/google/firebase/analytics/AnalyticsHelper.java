/*
 * Holds an AnalyticsDelegate that must not be null and declares empty nested Event, Params and
 * Settings2 classes.
 */
package com.google.firebase.analytics;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.internal.AnalyticsDelegate;

public final class AnalyticsHelper {
    private final AnalyticsDelegate delegate;

    public static class Event {
    }

    public static class Params {
    }

    public static class Settings2 {
    }

    public AnalyticsHelper(AnalyticsDelegate delegate) {
        // Checking for null here makes a missing delegate fail at construction instead of at first
        // use.
        Preconditions.checkNotNull(delegate);
        this.delegate = delegate;
    }

}

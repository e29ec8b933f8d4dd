// Stands in for the analytics service delegate that AnalyticsHelper wraps (no member of it is called).
package com.google.android.gms.internal;

public interface AnalyticsDelegate {
}

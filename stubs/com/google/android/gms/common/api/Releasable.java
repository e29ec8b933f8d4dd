// Stands in for the play services API's Releasable: a result holding data to free.
package com.google.android.gms.common.api;

public interface Releasable {
    void release();
}

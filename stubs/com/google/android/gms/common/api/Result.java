// Stands in for the play services API's Result: the outcome of a call.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}

// Stands in for the play services API's PendingResult: the result a call delivers.
package com.google.android.gms.common.api;

public final class PendingResult<R extends Result> {
    private R result;

    // Set by the call once it has finished
    public void setResult(R result) {
        this.result = result;
    }

    // The services here answer at once, so a call still without a result has not been answered
    public R await() {
        // Throws here, where the real await blocks until the result arrives.
        if (result == null) {
            throw new IllegalStateException("The call has not been answered");
        }
        return result;
    }
}

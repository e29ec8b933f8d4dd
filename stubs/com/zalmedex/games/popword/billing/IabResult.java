// Stands in for the in-app billing helper's result of one call: the store's response code.
package com.zalmedex.games.popword.billing;

public class IabResult {
    private final int response;

    IabResult(int response) {
        this.response = response;
    }

    public int getResponse() {
        return response;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}

// Stands in for the play services data holder: rows of loaded data, with their metadata.
package com.google.android.gms.common.data;

import android.os.Bundle;

public final class DataHolder {
    private final int count;
    private final Bundle metadata = new Bundle();

    private DataHolder(int count) {
        this.count = count;
    }

    // A holder with no rows; its status code is not read here, so it is not kept
    public static DataHolder empty(int statusCode) {
        return new DataHolder(0);
    }

    public int getCount() {
        return count;
    }

    public Bundle getMetadata() {
        return metadata;
    }
}

// Stands in for the Play Games data adapter: reads game data along the holder's metadata.
package com.google.android.gms.games.data;

import android.os.Bundle;

public class DataAdapter {
    private final Bundle metadata;

    public DataAdapter(Bundle metadata) {
        this.metadata = metadata;
    }
}

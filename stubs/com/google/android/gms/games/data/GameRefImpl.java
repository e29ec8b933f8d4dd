// Stands in for the Play Games game reference over a data holder row.
package com.google.android.gms.games.data;

import com.google.android.gms.common.data.DataHolder;

public class GameRefImpl implements GameRef {
    private final DataHolder holder;
    private final int row;

    public GameRefImpl(DataHolder holder, int row) {
        this.holder = holder;
        this.row = row;
    }

    @Override
    public int getRow() {
        return row;
    }
}

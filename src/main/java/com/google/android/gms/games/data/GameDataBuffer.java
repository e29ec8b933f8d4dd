/*
 * Wraps a DataHolder so each row position is read back as a GameRefImpl built over the same
 * holder, with a DataAdapter made from the holder's metadata.
 */
package com.google.android.gms.games.data;

import com.google.android.gms.common.data.AbstractDataBuffer;
import com.google.android.gms.common.data.DataHolder;

public final class GameDataBuffer extends AbstractDataBuffer {
    private final DataAdapter dataAdapter;

    public GameDataBuffer(DataHolder holder) {
        super(holder);
        this.dataAdapter = new DataAdapter(holder.getMetadata());
    }

    @Override
    public Object get(int i) {
        // The untyped accessor defers to getItem, so both return a fresh GameRef for the given
        // position.
        return getItem(i);
    }

    public GameRef getItem(int position) {
        return new GameRefImpl(this.mDataHolder, position);
    }
}

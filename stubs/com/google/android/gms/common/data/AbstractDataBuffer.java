// Stands in for the play services data buffer base: items read from a data holder.
package com.google.android.gms.common.data;

public abstract class AbstractDataBuffer {
    protected final DataHolder mDataHolder;

    protected AbstractDataBuffer(DataHolder dataHolder) {
        this.mDataHolder = dataHolder;
    }

    public abstract Object get(int position);

    public int getCount() {
        return mDataHolder.getCount();
    }
}

// Stands in for the Play Games game reference: one row of a game data buffer.
package com.google.android.gms.games.data;

public interface GameRef {
    int getRow();
}

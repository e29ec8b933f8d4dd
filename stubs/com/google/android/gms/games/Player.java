// Stands in for the Play Games player (no member of it is read here).
package com.google.android.gms.games;

public interface Player {
}

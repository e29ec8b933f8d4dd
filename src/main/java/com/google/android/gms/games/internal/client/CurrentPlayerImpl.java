package com.google.android.gms.games.internal.client;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.CurrentPlayer;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.Player;

/**
 * Returns the signed-in player by looking up the GamesClient attached to the given GoogleApiClient
 * and asking it directly, with no queued request.
 */
public final class CurrentPlayerImpl implements CurrentPlayer {
    @Override
    public Player getCurrentPlayer(GoogleApiClient apiClient) {
        return GamesClient.from(apiClient).getCurrentPlayer();
    }
}

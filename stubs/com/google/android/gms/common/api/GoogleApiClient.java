// Stands in for the play services API client: runs calls on the games client it was built around.
package com.google.android.gms.common.api;

import com.google.android.gms.games.GamesClient;

public class GoogleApiClient {
    private final GamesClient gamesClient;

    public GoogleApiClient(GamesClient gamesClient) {
        this.gamesClient = gamesClient;
    }

    public GamesClient getGamesClient() {
        return gamesClient;
    }

    // Runs the call at once and gives the result it delivers
    @SuppressWarnings("unchecked")
    public <R extends Result> PendingResult<R> enqueue(GamesClient.ClientCallback callback) {
        return (PendingResult<R>) (PendingResult<?>) gamesClient.execute(callback);
    }

    // Runs the call at once; its result is not wanted
    public void execute(GamesClient.ClientCallback callback) {
        gamesClient.execute(callback);
    }
}

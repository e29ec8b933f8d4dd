// Stands in for the Play Games client: the games service and signed-in player behind a GoogleApiClient.
// Built without a service it is signed out: every load fails with SIGN_IN_REQUIRED, reveals are ignored.
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.internal.IGamesService;

public class GamesClient {
    private final IGamesService service;
    private final Player player;

    // A call to the games service; the service answers a failed call through fail
    public static abstract class ClientCallback {
        private final PendingResult<Result> pendingResult = new PendingResult<>();

        // The real callback queues on apiClient; calls here run at once
        protected ClientCallback(GoogleApiClient apiClient) {
        }

        protected abstract void execute(IGamesService service);

        public abstract Result createFailedResult(Status status);

        public void fail(Status status) {
            pendingResult.setResult(createFailedResult(status));
        }
    }

    // Signed out: no player
    public GamesClient() {
        this(new SignedOutService(), null);
    }

    public GamesClient(IGamesService service, Player player) {
        this.service = service;
        this.player = player;
    }

    public static GamesClient from(GoogleApiClient apiClient) {
        return apiClient.getGamesClient();
    }

    public Player getCurrentPlayer() {
        return player;
    }

    // Runs the call on the service and gives the result it delivered
    public PendingResult<Result> execute(ClientCallback callback) {
        callback.execute(service);
        return callback.pendingResult;
    }

    private static final class SignedOutService implements IGamesService {
        @Override
        public void revealAchievement(ClientCallback callback, String achievementId) {
        }

        @Override
        public void loadGamesFiltered(ClientCallback callback, String query, int selectedColumns, int orderBy, int sortOrder, boolean hideOwnedGames) {
            callback.fail(new Status(Status.SIGN_IN_REQUIRED));
        }

        @Override
        public void loadGamesPageFiltered(ClientCallback callback, String query, int selectedColumns, int orderBy, int sortOrder, boolean hideOwnedGames) {
            callback.fail(new Status(Status.SIGN_IN_REQUIRED));
        }
    }
}

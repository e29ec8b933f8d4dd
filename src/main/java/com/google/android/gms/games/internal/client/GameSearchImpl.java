/*
 * Runs game searches by queuing GameSearchResultCallback requests on the GoogleApiClient, each
 * calling a filtered load on IGamesService with itself as the callback. The two interface methods
 * pass hideOwnedGames as false into their public filtered variants, so both paths share one
 * request body. Failures turn into GameSearchResult objects that carry the failing Status. A
 * second callback type does the same for status-only results.
 */
package com.google.android.gms.games.internal.client;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.data.GameDataBuffer;
import com.google.android.gms.games.data.GameSearchApi;
import com.google.android.gms.games.internal.IGamesService;

public final class GameSearchImpl implements GameSearchApi {
    /**
     * Shared base for search requests, where subclasses supply execute while failure handling and
     * result building live here.
     */
    private static abstract class GameSearchResultCallback extends GamesClient.ClientCallback {
        private GameSearchResultCallback(GoogleApiClient apiClient) {
            super(apiClient);
        }

        /**
         * The result ignores any loaded rows: getData always builds a new buffer over
         * DataHolder.empty(14), and release does nothing because that result owns no resources.
         */
        public GameSearchResult toResult(final Status status) {
            return new GameSearchResult() {
                @Override
                public Status getStatus() {
                    return status;
                }

                @Override
                public void release() {
                }

                @Override
                public GameDataBuffer getData() {
                    return new GameDataBuffer(DataHolder.empty(14));
                }
            };
        }

        @Override
        public Result createFailedResult(Status status) {
            return toResult(status);
        }
    }

    /**
     * Status-only counterpart whose constructor hands null to ClientCallback, so it is built
     * without a GoogleApiClient.
     */
    static abstract class GameSearchStatusCallback extends GamesClient.ClientCallback {
        protected GameSearchStatusCallback() {
            super(null);
        }

        /**
         * The status result holds no data, so release has nothing to free.
         */
        public GameSearchStatusResult toStatusResult(final Status status) {
            return new GameSearchStatusResult() {
                @Override
                public Status getStatus() {
                    return status;
                }

                @Override
                public void release() {
                }
            };
        }

        @Override
        public Result createFailedResult(Status status) {
            return toStatusResult(status);
        }
    }

    @Override
    public PendingResult<GameSearchResult> loadGames(GoogleApiClient apiClient, String query, int selectedColumns, int orderBy, int sortOrder) {
        // The three int arguments pass unchanged to the filtered overload and on to the service,
        // with hideOwnedGames set to false.
        return loadGamesFiltered(apiClient, query, selectedColumns, orderBy, sortOrder, false);
    }

    public PendingResult<GameSearchResult> loadGamesFiltered(GoogleApiClient apiClient, final String query, final int selectedColumns, final int orderBy, final int sortOrder, final boolean hideOwnedGames) {
        // The request object passes itself as the service callback, which is how the service's
        // reply reaches the PendingResult that enqueue returns.
        return apiClient.enqueue(new GameSearchResultCallback(apiClient) {
            @Override
            protected void execute(IGamesService service) {
                service.loadGamesFiltered(this, query, selectedColumns, orderBy, sortOrder, hideOwnedGames);
            }
        });
    }

    @Override
    public PendingResult<GameSearchResult> loadGamesPage(GoogleApiClient apiClient, String query, int selectedColumns, int orderBy, int sortOrder) {
        // Same as loadGames except that the service's page-loading call is used; owned games are
        // not hidden.
        return loadGamesPageFiltered(apiClient, query, selectedColumns, orderBy, sortOrder, false);
    }

    public PendingResult<GameSearchResult> loadGamesPageFiltered(GoogleApiClient apiClient, final String query, final int selectedColumns, final int orderBy, final int sortOrder, final boolean hideOwnedGames) {
        return apiClient.enqueue(new GameSearchResultCallback(apiClient) {
            @Override
            protected void execute(IGamesService service) {
                service.loadGamesPageFiltered(this, query, selectedColumns, orderBy, sortOrder, hideOwnedGames);
            }
        });
    }
}

/*
 * Declares the client contract for searching games, where each load call returns a PendingResult
 * whose result carries a GameDataBuffer of matches and must be released through Releasable once
 * read.
 */
package com.google.android.gms.games.data;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Releasable;
import com.google.android.gms.common.api.Result;

public interface GameSearchApi {

    public interface GameSearchResult extends Releasable, Result {
        GameDataBuffer getData();
    }

    public interface GameSearchStatusResult extends Releasable, Result {
    }

    PendingResult<GameSearchResult> loadGames(GoogleApiClient apiClient, String query, int pageSize, int type, int resultMask);

    PendingResult<GameSearchResult> loadGamesPage(GoogleApiClient apiClient, String query, int pageSize, int pageToken, int resultMask);
}

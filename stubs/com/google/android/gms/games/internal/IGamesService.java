// Stands in for the Play Games service interface: the calls the games client makes to the service.
package com.google.android.gms.games.internal;

import com.google.android.gms.games.GamesClient;

public interface IGamesService {
    void revealAchievement(GamesClient.ClientCallback callback, String achievementId);

    void loadGamesFiltered(GamesClient.ClientCallback callback, String query, int selectedColumns, int orderBy, int sortOrder, boolean hideOwnedGames);

    void loadGamesPageFiltered(GamesClient.ClientCallback callback, String query, int selectedColumns, int orderBy, int sortOrder, boolean hideOwnedGames);
}

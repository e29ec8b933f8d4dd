// Stands in for the Play Games current-player API.
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

public interface CurrentPlayer {
    Player getCurrentPlayer(GoogleApiClient apiClient);
}

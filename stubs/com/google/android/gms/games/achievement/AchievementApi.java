// Stands in for the Play Games achievements API.
package com.google.android.gms.games.achievement;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;

public interface AchievementApi {
    interface AchievementResult extends Result {
    }

    void reveal(GoogleApiClient apiClient, String achievementId);
}

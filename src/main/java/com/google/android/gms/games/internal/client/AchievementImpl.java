/*
 * Implements the achievement API by wrapping each request in a GamesClient.ClientCallback subclass
 * that the GoogleApiClient runs against IGamesService. The shared AchievementCallback keeps the
 * achievement id and turns any failure Status into a bare AchievementResult, so callers always get
 * a result that reports a status.
 */
package com.google.android.gms.games.internal.client;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.achievement.AchievementApi;
import com.google.android.gms.games.internal.IGamesService;

public final class AchievementImpl implements AchievementApi {
    /**
     * Base for achievement requests, where subclasses supply only execute and inherit failure
     * handling.
     */
    private static abstract class AchievementCallback extends GamesClient.ClientCallback {
        private final String achievementId;

        public AchievementCallback(String achievementId, GoogleApiClient apiClient) {
            super(apiClient);
            this.achievementId = achievementId;
        }

        /**
         * Only getStatus is overridden here, so the result holds no data beyond the status passed
         * in.
         */
        public AchievementResult toResult(final Status status) {
            return new AchievementResult() {
                @Override
                public Status getStatus() {
                    return status;
                }
            };
        }

        @Override
        public Result createFailedResult(Status status) {
            return toResult(status);
        }
    }

    @Override
    public void reveal(GoogleApiClient apiClient, final String achievementId) {
        // The call goes through execute and its return value is dropped, so reveal gives its
        // caller no PendingResult to wait on.
        apiClient.execute(new AchievementCallback(achievementId, apiClient) {
            @Override
            public void execute(IGamesService service) {
                service.revealAchievement(null, achievementId);
            }
        });
    }
}

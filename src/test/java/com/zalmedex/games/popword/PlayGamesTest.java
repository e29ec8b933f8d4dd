/*
 * Tests the Play Games and analytics classes the game uses against the play services stubs. A fake
 * IGamesService records every revealed achievement id and fails both game loads, with a different
 * status code for each. One GoogleApiClient is built around that service and a blank player, and
 * the achievement, current-player and game-search classes are called through it. A second client
 * built with no service stands for a signed-out user. The last tests read a game data buffer and
 * check that AnalyticsHelper rejects a null delegate.
 */
package com.zalmedex.games.popword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.data.GameDataBuffer;
import com.google.android.gms.games.data.GameRef;
import com.google.android.gms.games.data.GameSearchApi;
import com.google.android.gms.games.internal.IGamesService;
import com.google.android.gms.games.internal.client.AchievementImpl;
import com.google.android.gms.games.internal.client.CurrentPlayerImpl;
import com.google.android.gms.games.internal.client.GameSearchImpl;
import com.google.firebase.analytics.AnalyticsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest {
    /**
     * Filled by the fake service, so a test can see exactly which achievement ids reached it and
     * in what order.
     */
    private final List<String> revealed = new ArrayList<>();
    /**
     * A Player with no members; the tests only compare it by identity.
     */
    private final Player player = new Player() {
    };
    private final IGamesService service = new IGamesService() {
        @Override
        public void revealAchievement(GamesClient.ClientCallback callback, String achievementId) {
            revealed.add(achievementId);
        }

        // Codes 8 and 7 differ so that a test can tell from a result's status which of the two
        // load calls produced it.
        @Override
        public void loadGamesFiltered(GamesClient.ClientCallback callback, String query, int selectedColumns, int orderBy, int sortOrder, boolean hideOwnedGames) {
            callback.fail(new Status(8));
        }

        @Override
        public void loadGamesPageFiltered(GamesClient.ClientCallback callback, String query, int selectedColumns, int orderBy, int sortOrder, boolean hideOwnedGames) {
            callback.fail(new Status(7));
        }
    };
    /**
     * Shared by the tests; the stub client runs each call on the service before returning, so
     * every result is ready when await is called.
     */
    private final GoogleApiClient client = new GoogleApiClient(new GamesClient(service, player));

    @Test
    public void revealReachesTheServiceWithTheId() {
        new AchievementImpl().reveal(client, "achievement_say_what");
        assertEquals(List.of("achievement_say_what"), revealed);
    }

    @Test
    public void currentPlayerIsTheGamesClientsPlayer() {
        assertSame(player, new CurrentPlayerImpl().getCurrentPlayer(client));
    }

    @Test
    public void failedLoadsCarryTheStatusAndAnEmptyBuffer() {
        // await does not wait here: the fake service fails the call inside execute, which stores
        // the failed result, built with status 8, before loadGames returns.
        GameSearchApi.GameSearchResult games = new GameSearchImpl().loadGames(client, "word", 1, 2, 3).await();
        assertEquals(8, games.getStatus().getStatusCode());
        // A failed load must still give a data buffer, one with no rows, so callers can read its
        // count without a null check.
        assertEquals(0, games.getData().getCount());
        GameSearchApi.GameSearchResult page = new GameSearchImpl().loadGamesPage(client, "word", 1, 2, 3).await();
        assertEquals(7, page.getStatus().getStatusCode());
        assertEquals(0, page.getData().getCount());
        // The no-argument GamesClient answers every load with SIGN_IN_REQUIRED, 4, instead of
        // reaching a service.
        GoogleApiClient signedOut = new GoogleApiClient(new GamesClient());
        assertEquals(Status.SIGN_IN_REQUIRED, new GameSearchImpl().loadGames(signedOut, "word", 1, 2, 3).await().getStatus().getStatusCode());
    }

    @Test
    public void bufferGivesTheGameOfEachRow() {
        // The holder has no rows, yet get(3) is expected to give a GameRef for row 3 rather than
        // fail, so the position is not checked against the count.
        assertEquals(3, ((GameRef) new GameDataBuffer(DataHolder.empty(0)).get(3)).getRow());
    }

    /**
     * The delegate must be checked when the helper is built, not when it is first used, so the
     * null is refused by the constructor.
     */
    @Test(expected = NullPointerException.class)
    public void analyticsRefusesANullDelegate() {
        new AnalyticsHelper(null);
    }
}

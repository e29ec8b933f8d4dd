package com.zalmedex.games.popword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Before;
import org.junit.Test;

import java.util.List;

/** Each job of the game as played: touches on the board, clicks and time. */
public class GamePlayTest extends GameTestBase {
    private static final String NO_WORDS = "QXVJQQXVJQQXVJQQXVJQQXVJQ";
    private static final PopWordApplication.GameMode ENDURANCE = PopWordApplication.GameMode.ENDURANCE;

    @Before
    public void tutorialDone() {
        skipTutorial();
    }

    private float streakNeedle(PlayActivity game) {
        return game.findViewById(R.id.streak_level).getRotation();
    }

    @Test
    public void chainedWordPopsRefillsScoresAndRaisesTheStreak() {
        savedGame(ENDURANCE, "CATQXHOUSEQXVJQQXVJQQXVJQ", 0, 5, 5, 3);
        PlayActivity game = play(ENDURANCE);
        touch(game, 0, 1, 2);
        idle(1500);
        assertEquals("30", text(game, R.id.score));
        assertEquals("2", text(game, R.id.words_played));
        String refilled = letters(game).substring(0, 3);
        assertTrue(refilled.matches("[A-Z]{3}"));
        for (int i = 0; i < 3; i++) {
            assertNotEquals("CAT".charAt(i), refilled.charAt(i));
        }
        float needle = streakNeedle(game);
        touch(game, 5, 6, 7, 8, 9);
        idle(1500);
        // 80 for five letters and 5 for the streak of one the second word found
        assertEquals("115", text(game, R.id.score));
        assertTrue(streakNeedle(game) > needle);
    }

    @Test
    public void nonWordCostsALifeAndWithNoneLeftEndsTheGame() {
        savedGame(ENDURANCE, NO_WORDS, 100, 5, 5, 1);
        PlayActivity game = play(ENDURANCE);
        touch(game, 0, 1, 2);
        idle(1500);
        assertEquals("0", text(game, R.id.lives_left));
        assertEquals(View.GONE, game.findViewById(R.id.game_over_reason).getVisibility());
        touch(game, 5, 6, 7);
        assertEquals(View.VISIBLE, game.findViewById(R.id.game_over_reason).getVisibility());
        assertEquals(game.getString(R.string.reason_out_of_lives), text(game, R.id.game_over_reason));
    }

    @Test
    public void swapChangesPlacesAndWithNoSwapsLeftOnlyShakes() {
        savedGame(ENDURANCE, NO_WORDS, 0, 5, 1, 3);
        PlayActivity game = play(ENDURANCE);
        touch(game, 0, 1);
        idle(500);
        assertTrue(letters(game).startsWith("XQV"));
        assertEquals("0", text(game, R.id.swaps_left));
        touch(game, 0, 1);
        assertTrue(shakes(game.findViewById(R.id.swaps_left)));
        idle(500);
        assertTrue(letters(game).startsWith("XQV"));
    }

    @Test
    public void tapPopsAndRefillsButABombDoesNotPop() {
        savedGame(ENDURANCE, NO_WORDS, 0, 2, 5, 3, "Q,5,0,0,0,0,true,10");
        PlayActivity game = play(ENDURANCE);
        touch(game, 5);
        idle(500);
        assertEquals("2", text(game, R.id.pops_left));
        assertEquals("Q", cell(game, 5).getText().toString());
        touch(game, 0);
        idle(500);
        assertEquals("1", text(game, R.id.pops_left));
        assertTrue(cell(game, 0).getText().toString().matches("[A-PR-Z]"));
    }

    @Test
    public void bonusBubblesInAWordAddToTheCountersUpToTheCaps() {
        savedGame(ENDURANCE, "CATQX" + NO_WORDS.substring(5), 0, 19, 5, 2,
                "C,0,2,0,0,0,false,10", "A,1,0,1,0,0,false,10", "T,2,0,0,1,0,false,10");
        PlayActivity game = play(ENDURANCE);
        touch(game, 0, 1, 2);
        idle(1500);
        assertEquals("20", text(game, R.id.pops_left));
        assertEquals("6", text(game, R.id.swaps_left));
        assertEquals("3", text(game, R.id.lives_left));
    }

    @Test
    public void bombsTickAsTheBoardSettlesAreDefusedInAWordAndEndTheGameAtZero() {
        savedGame(ENDURANCE, "CATQX" + NO_WORDS.substring(5), 100, 5, 5, 3,
                "A,1,0,0,0,0,true,5", "Q,10,0,0,0,0,true,2");
        PlayActivity game = play(ENDURANCE);
        touch(game, 20);
        idle(500);
        assertEquals(R.drawable.bubble_bomb_1, shadowOf(cell(game, 10).getBackground()).getCreatedFromResId());
        assertEquals(View.GONE, game.findViewById(R.id.game_over_reason).getVisibility());
        touch(game, 0, 1, 2);
        idle(1500);
        assertEquals(game.getString(R.string.reason_bomb), text(game, R.id.game_over_reason));
        assertEquals("1", app.getDecryptedString("LIFETIME_BOMBS"));
    }

    @Test
    public void gameEndPopsTheBoardStoresScoresTotalsAndPaysAchievementsOnce() {
        for (int game = 1; game <= 2; game++) {
            savedGame(ENDURANCE, NO_WORDS, 600, 0, 1, 3);
            PlayActivity play = play(ENDURANCE);
            touch(play, 0, 1);
            idle(500);
            assertEquals(play.getString(R.string.reason_no_words), text(play, R.id.game_over_reason));
            idle(4000);
            assertEquals("", letters(play));
            dialog().findViewById(R.id.next_button).performClick();
            assertTrue(play.isFinishing());
            backToLauncher();
        }
        // 600 points and 3 lives at 20 each, twice
        assertEquals(2, app.getString(PlayActivity.LeaderboardMode.ENDURANCE.leaderboardId()).split("\\|").length);
        assertTrue(app.getString(PlayActivity.LeaderboardMode.ENDURANCE.leaderboardId()).startsWith("0,660,"));
        assertTrue(app.getString(PlayActivity.LeaderboardMode.WORDS.leaderboardId()).startsWith("0,1,"));
        assertFalse(app.getString(PlayActivity.LeaderboardMode.QUICKEST_SCORERS.leaderboardId()).isEmpty());
        assertEquals("2", app.getDecryptedString("LIFETIME_WORDS"));
        assertEquals("1200", app.getDecryptedString("LIFETIME_POINTS"));
        // bronze for 500 points in a game: 1 bubble on top of the bank's first 10, paid once
        assertEquals("11", app.getDecryptedString("BUBBLE_BANK"));
    }
}

/*
 * Robolectric checks of word judging, of the target words for level one and of the tutorial. The
 * tutorial tests follow TUTORIAL_STEP as the player makes each move it asks for, or skips it.
 */
package com.zalmedex.games.popword;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameDataTest extends GameTestBase {
    @Test
    public void aWordOnTheBoardIsAcceptedAndANonWordIsNot() {
        skipTutorial();
        // Cells 0 to 2 spell CAT and the rest hold no word; the saved state already counts one
        // word played.
        savedGame(PopWordApplication.GameMode.ENDURANCE, "CATQXQXVJQQXVJQQXVJQQXVJQ", 0, 5, 5, 3);
        PlayActivity game = play(PopWordApplication.GameMode.ENDURANCE);
        touch(game, 0, 1, 2);
        idle(2000);
        // The saved word plus CAT gives 2, and a real word costs no life.
        assertEquals("2", text(game, R.id.words_played));
        assertEquals("3", text(game, R.id.lives_left));
        // Cells 5, 6 and 7 hold Q, X and V, so this chain is not a word: the word count stays and
        // one life goes.
        touch(game, 5, 6, 7);
        idle(2000);
        assertEquals("2", text(game, R.id.words_played));
        assertEquals("2", text(game, R.id.lives_left));
    }

    @Test
    public void aNewTargetGameShowsLevelOnesWords() throws Exception {
        skipTutorial();
        PlayActivity game = play(PopWordApplication.GameMode.TARGET);
        assertEquals(targetLine(1), shownTarget(game, 1));
    }

    @Test
    public void theTutorialPlaysThroughItsStepsByTheMovesItAsks() {
        PlayActivity game = play(PopWordApplication.GameMode.ENDURANCE);
        idle(2500);
        gotIt(game);
        assertEquals("1", app.getString("TUTORIAL_STEP"));
        // The moves, as cell positions, that the tutorial asks for in turn; the 2.5 s wait after
        // each lets the next step appear.
        int[][] moves = {{0, 1, 2}, {23, 18, 13, 8, 3}, {18, 19}, {11, 12}, {6, 11, 16, 21}, {12}, {11, 12, 13}};
        for (int[] move : moves) {
            touch(game, move);
            idle(2500);
        }
        assertEquals("7", app.getString("TUTORIAL_STEP"));
        // Three more steps end by Got it alone, taking the step from 7 to 10.
        gotIt(game);
        gotIt(game);
        gotIt(game);
        assertEquals("10", app.getString("TUTORIAL_STEP"));
    }

    @Test
    public void skipEndsTheTutorial() {
        PlayActivity game = play(PopWordApplication.GameMode.ENDURANCE);
        idle(2500);
        click(game, R.id.tutorial_skip);
        idle(4000);
        // After the skip, one Got it reaches the final step 10.
        gotIt(game);
        assertEquals("10", app.getString("TUTORIAL_STEP"));
    }

    private void gotIt(PlayActivity game) {
        click(game, R.id.tutorial_got_it);
        idle(4000);
    }
}

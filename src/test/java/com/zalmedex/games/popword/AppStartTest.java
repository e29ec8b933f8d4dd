/*
 * Robolectric checks of the first screens. After the tutorial is skipped, a new Endurance game
 * shows 25 letter cells, 5 pops, 5 swaps, 3 lives and no timer. The options screen opens with
 * sound on and score submission off.
 */
package com.zalmedex.games.popword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.SwitchCompat;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AppStartTest extends GameTestBase {
    @Test
    public void gameScreenOpensInEnduranceWithTheBoardFilled() {
        // Stores the finished tutorial step so the game opens straight onto the board.
        skipTutorial();
        PlayActivity game = play(PopWordApplication.GameMode.ENDURANCE);
        assertFalse(game.isFinishing());
        assertEquals(25, ((BoardView) game.findViewById(R.id.boardDisplay)).getChildCount());
        // letters reads the cells in position order, so this asks for exactly one capital letter
        // in each of the 25 cells.
        assertTrue(letters(game).matches("[A-Z]{25}"));
        assertEquals("5", text(game, R.id.pops_left));
        assertEquals("5", text(game, R.id.swaps_left));
        assertEquals("3", text(game, R.id.lives_left));
        assertEquals(View.GONE, game.findViewById(R.id.timer).getVisibility());
    }

    @Test
    public void optionsScreenShowsItsSwitches() {
        OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class).setup().get();
        assertTrue(((SwitchCompat) options.findViewById(R.id.toggleSound)).isChecked());
        assertFalse(((SwitchCompat) options.findViewById(R.id.toggleSubmit)).isChecked());
    }
}

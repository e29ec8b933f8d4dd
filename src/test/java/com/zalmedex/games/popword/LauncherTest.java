/*
 * Drives the launcher screen through the helpers inherited from GameTestBase. The first test
 * starts each game mode in turn and checks which of the timer and target list its play screen
 * shows, then checks that the options button starts OptionsActivity. The second test ends a saved
 * endurance game and checks that the high-score table lists it first and highlighted. It then
 * switches to the timed table and checks that it holds only its heading row.
 */
package com.zalmedex.games.popword;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

public class LauncherTest extends GameTestBase {
    @Test
    public void eachModeButtonStartsThatGameAndOptionsOpens() {
        skipTutorial();
        // Every GameMode value is tried, so a new mode is covered without editing this loop; only
        // TIMED may show the timer and only TARGET the target list, every other mode must hide
        // both.
        for (PopWordApplication.GameMode mode : PopWordApplication.GameMode.values()) {
            PlayActivity game = play(mode);
            assertEquals(mode, app.getGameMode());
            assertEquals(mode == PopWordApplication.GameMode.TIMED ? View.VISIBLE : View.GONE,
                    game.findViewById(R.id.timer).getVisibility());
            assertEquals(mode == PopWordApplication.GameMode.TARGET ? View.VISIBLE : View.GONE,
                    game.findViewById(R.id.targetList).getVisibility());
            // The play screen is finished before going back, so the next pass in the loop starts
            // from the launcher rather than from the previous game.
            game.finish();
            backToLauncher();
        }
        click(launcher, R.id.open_options);
        // Robolectric records started activities instead of launching them, so the options click
        // is checked through the launcher's next started intent.
        assertEquals(OptionsActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tableShowsTheEndedGameHighlightedAndAnEmptyBoardOnlyItsHeading() {
        skipTutorial();
        savedGame(PopWordApplication.GameMode.ENDURANCE, "QXVJQQXVJQQXVJQQXVJQQXVJQ", 200, 1, 2, 0);
        PlayActivity game = play(PopWordApplication.GameMode.ENDURANCE);
        touch(game, 0, 1, 2);
        idle(5000);
        backToLauncher();
        ListView table = launcher.findViewById(R.id.high_scores);
        // Two rows are expected: the heading row at position 0 and the one ended game at position
        // 1.
        assertEquals(2, table.getCount());
        View row = table.getChildAt(1);
        assertEquals("1", ((TextView) row.findViewById(R.id.ranking)).getText());
        // 200 points, plus 1 pop at 10 and 2 swaps at 15 each left over
        assertEquals("   240", ((TextView) row.findViewById(R.id.score)).getText());
        // The row of the game just ended must be drawn with new_score_back, the highlight the test
        // name refers to.
        assertEquals(R.drawable.new_score_back, shadowOf(row.getBackground()).getCreatedFromResId());
        // Mode tabs are found by a tag equal to the mode's name; no timed game was played, so the
        // timed table must hold only its heading.
        launcher.getWindow().getDecorView().findViewWithTag("TIMED").performClick();
        idle(100);
        assertEquals(1, table.getCount());
        assertEquals(launcher.getString(R.string.ranking_header),
                ((TextView) table.getChildAt(0).findViewById(R.id.ranking)).getText());
    }
}

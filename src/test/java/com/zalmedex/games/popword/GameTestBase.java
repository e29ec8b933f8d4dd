/*
 * Starts the launcher before each test and reaches the game only through its mode buttons. From
 * then on the test drives PlayActivity by real touch events, clicks and steps of simulated time.
 * play must come before any game helper because it builds the game controller that backToLauncher
 * takes down. savedGame writes a resumable state under the mode's key before play, so the game
 * opens on the given board. Cells are always looked up by their position field.
 */
package com.zalmedex.games.popword;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Starts the app as a player does and plays it by touches, clicks and time. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    protected PopWordApplication app;
    protected HighScoreActivity launcher;
    private ActivityController<HighScoreActivity> launcherController;
    private ActivityController<PlayActivity> gameController;

    @Before
    public void startApp() {
        // Frames come every 16 ms as the clock moves on (idle), as on a device.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        app = (PopWordApplication) RuntimeEnvironment.getApplication();
        launcherController = Robolectric.buildActivity(HighScoreActivity.class).setup();
        launcher = launcherController.get();
    }

    /** Leaves the game (as its finish or the back key does) and shows the start screen again. */
    protected void backToLauncher() {
        // Ends the game's lifecycle so the next play can build a new one.
        gameController.pause().stop().destroy();
        // Restarting the launcher runs its onResume, which lists the newest scores.
        launcherController.restart().resume();
        idle(100);
    }

    /**
     * Stores a game of the mode to resume: 25 letters row by row, then score, pops, swaps and
     * lives (one word already played); a cell may be given whole as "letter,position,pops,swaps,lives,time,bomb,countdown".
     */
    protected String savedGame(PopWordApplication.GameMode mode, String letters, int score, int pops, int swaps, int lives, String... cells) {
        StringBuilder state = new StringBuilder();
        for (int i = 0; i < 25; i++) {
            // A default cell has the given letter, no bonuses, no bomb and countdown 10, in
            // BubbleState's eight-field layout.
            String cell = letters.charAt(i) + "," + i + ",0,0,0,0,false,10";
            for (String given : cells) {
                // A given cell replaces the default whose position matches its second field; if
                // two share a position, the later one wins.
                if (given.split(",")[1].equals(String.valueOf(i))) {
                    cell = given;
                }
            }
            // Cells are joined by "*", and a trailing "*" follows the last one.
            state.append(cell).append("*");
        }
        // The 180000 field is the time left that the timed test cuts down, and the last number
        // before ||| is the target level.
        state.append("|" + score + "|180000|60000|" + pops + "|" + swaps + "|1|0|0|" + lives + "|false|0|0|0|InProgress|0|0|0|||");
        app.putString("SAVED_" + mode.name() + "_GAME", state.toString());
        return state.toString();
    }

    protected Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected void click(android.app.Activity activity, int id) {
        activity.findViewById(id).performClick();
        // The 50 ms idle lets work posted by the click run before the test goes on.
        idle(50);
    }

    protected void skipTutorial() {
        app.putString("TUTORIAL_STEP", "10");
    }

    /** Clicks the launcher's button for the mode and starts the game it asks for. */
    protected PlayActivity play(PopWordApplication.GameMode mode) {
        LinearLayout modes = launcher.findViewById(R.id.mode_buttons);
        // Mode buttons were added in GameMode.values() order, so the ordinal picks the right one.
        modes.getChildAt(mode.ordinal()).performClick();
        // Under Robolectric the click only records the intent, so the game is built from that
        // intent by hand.
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        launcherController.pause().stop();
        gameController = Robolectric.buildActivity(PlayActivity.class, intent).setup();
        idle(100);
        return gameController.get();
    }

    protected void idle(long millis) {
        // Time passes in 16 ms steps so each frame runs in turn, as on a device; the last step is
        // shorter, so 50 ms runs as 16, 16, 16 and 2.
        for (long passed = 0; passed < millis; passed += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(16, millis - passed)));
        }
    }

    protected BubbleView cell(PlayActivity game, int position) {
        BoardView board = game.findViewById(R.id.boardDisplay);
        for (int i = 0; i < board.getChildCount(); i++) {
            BubbleView bubble = (BubbleView) board.getChildAt(i);
            // Matched by the bubble's position field, not by child index; null is returned when no
            // cell has that position.
            if (bubble.position == position) {
                return bubble;
            }
        }
        return null;
    }

    protected String letters(PlayActivity game) {
        StringBuilder board = new StringBuilder();
        for (int i = 0; i < 25; i++) {
            board.append(cell(game, i).getText());
        }
        return board.toString();
    }

    /** The line of target.txt for the level: "level,W1,W2,W3,W4,W5". */
    protected String targetLine(int level) throws java.io.IOException {
        java.io.BufferedReader lines = new java.io.BufferedReader(new java.io.InputStreamReader(app.getAssets().open("target.txt")));
        String line = lines.readLine();
        // The trailing comma keeps level 1 from matching a line for level 10.
        while (!line.startsWith(level + ",")) {
            line = lines.readLine();
        }
        return line;
    }

    /** The target words the game shows, in the same layout as target.txt. */
    protected String shownTarget(PlayActivity game, int level) {
        return level + "," + text(game, R.id.targetWord1) + "," + text(game, R.id.targetWord2) + ","
                + text(game, R.id.targetWord3) + "," + text(game, R.id.targetWord4) + "," + text(game, R.id.targetWord5);
    }

    protected String text(PlayActivity game, int id) {
        return ((TextView) game.findViewById(id)).getText().toString().trim();
    }

    /** Presses the first cell, drags over the others and lifts: a chain, a swap or a tap. */
    protected void touch(PlayActivity game, int... positions) {
        BoardView board = game.findViewById(R.id.boardDisplay);
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < positions.length; i++) {
            // Every event carries the same down time: DOWN on the first cell, MOVE on each of the
            // rest, then UP on the last. One cell makes a tap, two a swap, and more a chain.
            send(board, cell(game, positions[i]), down, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE);
        }
        send(board, cell(game, positions[positions.length - 1]), down, MotionEvent.ACTION_UP);
    }

    /** A special move's swipe: press, hold past 150 ms, move onto the other cell and lift. */
    protected void swipe(PlayActivity game, int from, int to) {
        BoardView board = game.findViewById(R.id.boardDisplay);
        long down = SystemClock.uptimeMillis();
        send(board, cell(game, from), down, MotionEvent.ACTION_DOWN);
        // Holding 200 ms goes past the 150 ms press that starts a special move's swipe.
        idle(200);
        send(board, cell(game, to), down, MotionEvent.ACTION_MOVE);
        send(board, cell(game, to), down, MotionEvent.ACTION_UP);
        idle(500);
    }

    /** True when the view has just started to shake. */
    protected boolean shakes(android.view.View view) {
        // The shake is read from the translation at that moment, before its animation brings the
        // view back to rest.
        return view.getTranslationX() != 0 || view.getTranslationY() != 0;
    }

    private void send(BoardView board, BubbleView bubble, long down, int action) {
        int[] at = new int[2];
        bubble.getLocationOnScreen(at);
        // The touch lands on the centre of the bubble in screen coordinates and is sent to the
        // board, which works out the cell.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action,
                at[0] + bubble.getWidth() / 2f, at[1] + bubble.getHeight() / 2f, 0);
        board.dispatchTouchEvent(event);
        event.recycle();
    }
}

package com.zalmedex.games.popword;

import static org.robolectric.Shadows.shadowOf;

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

import java.time.Duration;

/** Starts the app as a player does and plays it by touches, clicks and time. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    protected PopWordApplication app;
    protected HighScoreActivity launcher;

    @Before
    public void startApp() {
        app = (PopWordApplication) RuntimeEnvironment.getApplication();
        launcher = Robolectric.buildActivity(HighScoreActivity.class).setup().get();
    }

    protected void skipTutorial() {
        app.putString("TUTORIAL_STEP", "10");
    }

    /** Clicks the launcher's button for the mode and starts the game it asks for. */
    protected PlayActivity play(PopWordApplication.GameMode mode) {
        LinearLayout modes = launcher.findViewById(R.id.mode_buttons);
        modes.getChildAt(mode.ordinal()).performClick();
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        PlayActivity game = Robolectric.buildActivity(PlayActivity.class, intent).setup().get();
        idle(100);
        return game;
    }

    protected void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected BubbleView cell(PlayActivity game, int position) {
        BoardView board = game.findViewById(R.id.boardDisplay);
        for (int i = 0; i < board.getChildCount(); i++) {
            BubbleView bubble = (BubbleView) board.getChildAt(i);
            if (bubble.points == position) {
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

    protected String text(PlayActivity game, int id) {
        return ((TextView) game.findViewById(id)).getText().toString().trim();
    }

    /** Presses the first cell, drags over the others and lifts: a chain, a swap or a tap. */
    protected void touch(PlayActivity game, int... positions) {
        BoardView board = game.findViewById(R.id.boardDisplay);
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < positions.length; i++) {
            send(board, cell(game, positions[i]), down, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE);
        }
        send(board, cell(game, positions[positions.length - 1]), down, MotionEvent.ACTION_UP);
    }

    private void send(BoardView board, BubbleView bubble, long down, int action) {
        int[] at = new int[2];
        bubble.getLocationOnScreen(at);
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action,
                at[0] + bubble.getWidth() / 2f, at[1] + bubble.getHeight() / 2f, 0);
        board.dispatchTouchEvent(event);
        event.recycle();
    }
}

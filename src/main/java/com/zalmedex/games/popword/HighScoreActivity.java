/*
 * Builds the start screen in onCreate with one equal-width button per game mode. Each button
 * stores its mode in the application and then starts PlayActivity, which reads the mode from
 * there. The score list is drawn again on every onResume, so scores saved by a game that has just
 * ended show up when the player comes back. showBoard switches the list to another
 * LeaderboardMode, named by the clicked view's tag.
 */
package com.zalmedex.games.popword;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * The start screen: a button per game mode, the options, and the high-score table of the chosen
 * board, read from what PlayActivity.saveHighScore stores.
 */
public class HighScoreActivity extends android.support.v7.app.AppCompatActivity {
    private PopWordApplication app;
    /**
     * The board whose scores are listed; it stays Endurance until a board button is clicked.
     */
    private PlayActivity.LeaderboardMode board = PlayActivity.LeaderboardMode.ENDURANCE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_high_scores);
        app = (PopWordApplication) getApplicationContext();
        LinearLayout modeButtons = (LinearLayout) findViewById(R.id.mode_buttons);
        for (final PopWordApplication.GameMode mode : PopWordApplication.GameMode.values()) {
            Button button = new Button(this);
            button.setText(mode.label());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.setGameMode(mode);
                    startActivity(new Intent(HighScoreActivity.this, PlayActivity.class));
                }
            });
            // A width of 0 with weight 1 gives every mode button an equal share of the row,
            // whatever its label.
            modeButtons.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        showScores();
    }

    public void showBoard(View v) {
        // The tag must spell a LeaderboardMode constant exactly, or valueOf throws
        // IllegalArgumentException.
        board = PlayActivity.LeaderboardMode.valueOf((String) v.getTag());
        showScores();
    }

    public void openOptions(View v) {
        startActivity(new Intent(this, OptionsActivity.class));
    }

    private void showScores() {
        ArrayList<HighScoreEntry> rows = new ArrayList<>();
        // A fixed first row goes ahead of the stored entries, so the list is never empty even when
        // nothing is stored.
        rows.add(new HighScoreEntry(-1, 0, 0, null, 0));
        long newest = -1;
        // Entries are separated by "|" and fields by ","; the pipe is escaped because split takes
        // a regular expression.
        String[] stored = app.getString(board.leaderboardId()).split("\\|");
        for (int i = 0; i < stored.length; i++) {
            String[] parts = stored[i].split(",");
            // Only pieces with at least five fields become rows, which drops the single empty
            // piece an empty store splits into. For "0,660,...", field 1 holds the score 660.
            if (parts.length > 4) {
                HighScoreEntry entry = new HighScoreEntry(i + 1, Long.parseLong(parts[1]),
                        Long.parseLong(parts[2]), parts[3], Integer.parseInt(parts[4]));
                // newest ends as the largest timestamp among the rows, or -1 when there are none,
                // and is handed to the adapter.
                newest = Math.max(newest, entry.timestamp);
                rows.add(entry);
            }
        }
        ((ListView) findViewById(R.id.high_scores)).setAdapter(
                new HighScoreAdapter(this, R.layout.high_score_row, rows, board, newest, null, 0));
    }
}

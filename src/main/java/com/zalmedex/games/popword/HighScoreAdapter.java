/*
 * Turns a list of leaderboard entries into rows of four text cells, formatted by leaderboard mode.
 * getView reuses rows through a holder kept in each view's tag. It picks a heading, divider or
 * score layout from the entry's rank. It highlights the row whose timestamp equals currentId or
 * whose name matches the player's name.
 */
package com.zalmedex.games.popword;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class HighScoreAdapter extends ArrayAdapter<HighScoreEntry> {

	Context context; 
	int layoutResId; 

	ArrayList<HighScoreEntry> entries = null;

	PlayActivity.LeaderboardMode mode;

	long currentId;

	String playerName;

	int highlight;

	/**
	 * The context must be an Activity, because getView casts it to get the layout inflater.
	 */
	public HighScoreAdapter(Context context, int layoutResId, ArrayList<HighScoreEntry> entries, PlayActivity.LeaderboardMode mode, long currentId, String playerName, int highlight) {
		super(context, layoutResId, entries);
		this.layoutResId = layoutResId;
		this.context = context;
		this.entries = entries;
		this.mode = mode;
		this.currentId = currentId;
		this.playerName = playerName;
		this.highlight = highlight;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) { 
		View row = convertView; 
		ScoreRowHolder holder = null;

		// The typeface is loaded on every call but applied only to newly inflated rows; recycled
		// rows keep the font they were built with.
		Typeface fontTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/JandaManateeSolid.ttf");

		HighScoreEntry entry = entries.get(position);

		if (row == null) { 
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			
			row = inflater.inflate(layoutResId, parent, false); 

			holder = new ScoreRowHolder(); 
			holder.rankCell = (TextView) row.findViewById(R.id.ranking); 
			holder.rankCell.setTypeface(fontTypeface);
			holder.scoreCell = (TextView) row.findViewById(R.id.score); 
			holder.scoreCell.setTypeface(fontTypeface);
			holder.nameCell = (TextView) row.findViewById(R.id.player); 
			holder.nameCell.setTypeface(fontTypeface);
			holder.levelCell = (TextView) row.findViewById(R.id.level); 
			holder.levelCell.setTypeface(fontTypeface);
			row.setTag(holder);
		} else { 
			holder = (ScoreRowHolder)row.getTag(); 
		}
		// Hide level for all but TARGET mode
		if (mode == PlayActivity.LeaderboardMode.TARGET) {
			// Visibility is set on every call because a recycled row keeps the state of its
			// previous entry.
			holder.levelCell.setVisibility(View.VISIBLE);
		}
		else {
			holder.levelCell.setVisibility(View.GONE);
		}
		// The rank picks the row kind: -1 is the heading, 0 a blank divider, and any other value a
		// ranked score.
		switch(entry.rank) {
			case -1:
				// Heading row
				holder.rankCell.setText(context.getString(R.string.ranking_header));
				switch(mode) {
					case TIMED:
					case ENDURANCE:
						holder.scoreCell.setText(context.getString(R.string.score_header));
						break;
					case QUICKEST_SCORERS:
						holder.scoreCell.setText(context.getString(R.string.rate_header));
						break;
					case WORDS:
						holder.scoreCell.setText(context.getString(R.string.words_header));
						break;
					case TARGET:
						holder.scoreCell.setText(context.getString(R.string.score_header));
						holder.levelCell.setText(context.getString(R.string.level_header));
						break;
				}
				holder.nameCell.setText(context.getString(R.string.player_header));
				break;
			// Every cell is cleared because a recycled row would otherwise still show its last
			// entry's text.
			case 0:
				// Empty divider row
				holder.rankCell.setText("");
				holder.scoreCell.setText("");
				holder.nameCell.setText("");
				holder.levelCell.setText("");
				break;
			default:
				holder.rankCell.setText(String.valueOf(entry.rank));
				// Scale score for quickest scorers to 2 decimal places so that
				// display is in nn.nn format
				if (mode == PlayActivity.LeaderboardMode.QUICKEST_SCORERS) {
					// Example: a stored score of 1234 gives 1234/100F = 12.34, shown as "12.34".
					holder.scoreCell.setText(String.format("%.2f",entry.score/100F));
				} else {
					// Pads to width 6 with locale grouping, e.g. 1234 becomes " 1,234" where the
					// separator is a comma.
					holder.scoreCell.setText(String.format("%,6d",entry.score));
				}
				holder.nameCell.setText(entry.name);
				if (mode == PlayActivity.LeaderboardMode.TARGET) {
					// In TARGET mode the level column shows the entry's stars.
					holder.levelCell.setText(String.format("%,4d",entry.stars));
				}
				break;
		}
		// Ranking 99 is shown as "--"
		if (entry.rank == 99) {
			// This runs after the switch, so it replaces the number set by the default case.
			holder.rankCell.setText("--");
		}

		// Apply highlighted style if required
		LinearLayout rowLayout = (LinearLayout) holder.rankCell.getParent();
		// A null name becomes "Me", and "Me" is excluded from name matching below, so that default
		// name never highlights a row by name.
		if (playerName == null) {
			playerName = "Me";
		}
		if (entry.name == null) {
		}
		// Highlight the row of the current score or current player
		if (entry.timestamp == currentId ||
				(entry.name != null && playerName.equals(entry.name) && !playerName.equals("Me"))) {
			rowLayout.setBackgroundResource(R.drawable.new_score_back);
		} else {
			// Resource 0 removes the background, so a recycled row that was highlighted does not
			// stay highlighted.
			rowLayout.setBackgroundResource(0);
		}

		return row; 
	}

	/**
	 * Caches the four cell views of one row so recycled rows skip findViewById.
	 */
	static class ScoreRowHolder { 
		TextView rankCell; 
		TextView scoreCell; 
		TextView nameCell; 
		TextView levelCell;
	}

}

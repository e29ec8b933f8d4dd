package com.zalmedex.games.popword;

import android.app.Fragment;
import android.os.Bundle;

/**
 * Holds the state of one game. toString writes it as one '|'-separated line and parse reads that
 * line back into the fields.
 */
public class GameStateFragment extends Fragment {

	private BubbleState[] cells;

	private int round = 0;

	private int hits = 0;

	private int misses = 0;

	private int skips = 0;

	private int hints = 0;

	private int streak = 0;

	private long seed;

	private long timeLimit;

	private int bonus;

	private boolean finished = false;

	private long startedAt;

	private int moves;

	private long endedAt;

	// Equivalent to the end reason found in PlayActivity
	private PlayActivity.GameEndReason mode;

	private int lives = 0;

	private int score = 0;

	private int stars = 0;

	// Last word used
	private String lastWord = "";

	// Name of the player for this game state. 
	private String playerName = "";

	// Constructor called by android when fragment is instantiated. 
	public GameStateFragment() {
		super();
	}

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		// Keeps this instance and its fields when the activity is recreated, for example on
		// rotation.
		setRetainInstance(true);
	}

	public BubbleState[] getCells() {
		return cells;
	}

	public void setCells(final BubbleState[] cells) {
		this.cells = cells;
	}

	public int getRound() {
		return round;
	}

	public void setRound(int round) {
		this.round = round;
	}

	public long getSeed() {
		return seed;
	}

	public void setSeed(long seed) {
		this.seed = seed;
	}

	public long getTimeLimit() {
		return timeLimit;
	}

	public void setTimeLimit(long timeLimit) {
		this.timeLimit = timeLimit;
	}

	public int getHits() {
		return hits;
	}

	public void setHits(int hits) {
		this.hits = hits;
	}

	public int getMisses() {
		return misses;
	}

	public void setMisses(int misses) {
		this.misses = misses;
	}

	public int getBonus() {
		return bonus;
	}

	public void setBonus(int bonus) {
		this.bonus = bonus;
	}

	/**
	 * skips has no setter, so here only parse changes it.
	 */
	public int getSkips() {
		return skips;
	}

	public int getHints() {
		return hints;
	}

	public void setHints(int rounds) {
		this.hints = rounds;
	}

	public boolean isFinished() {
		return finished;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	public long getStartedAt() {
		return startedAt;
	}

	public void setStartedAt(long startedAt) {
		this.startedAt = startedAt;
	}

	public int getMoves() {
		return moves;
	}

	public void setMoves(int moves) {
		this.moves = moves;
	}

	public int getStreak() {
		return streak;
	}

	public void setStreak(int streak) {
		this.streak = streak;
	}

	public PlayActivity.GameEndReason getMode() {
		return mode;
	}

	public void setMode(PlayActivity.GameEndReason mode) {
		this.mode = mode;
	}

	public long getEndedAt() {
		return endedAt;
	}

	public void setEndedAt(long endedAt) {
		this.endedAt = endedAt;
	}


	public int getLives() {
		return lives;
	}

	public void setLives(int lives) {
		this.lives = lives;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public int getStars() {
		return stars;
	}

	public void setStars(int stars) {
		this.stars = stars;
	}

	public String getLastWord() {
		return lastWord;
	}

	public void setLastWord(String lastWord) {
		this.lastWord = lastWord;
	}

	public String getPlayerName() {
		return playerName;
	}

	public void setPlayerName(String playerName) {
		this.playerName = playerName;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// cells must be set before this runs, because the loop reads it directly. Each cell is
		// followed by '*', so the first field ends with '*'.
		for (BubbleState cell : this.cells) {
			sb.append(cell.toString()).append("*");
		}
		sb.append("|").append(Integer.toString(this.round));
		sb.append("|").append(Long.toString(this.seed));
		sb.append("|").append(Long.toString(this.timeLimit));
		sb.append("|").append(Integer.toString(this.hits));
		sb.append("|").append(Integer.toString(this.misses));
		sb.append("|").append(Integer.toString(this.bonus));
		sb.append("|").append(Integer.toString(this.skips));
		sb.append("|").append(Integer.toString(this.hints));
		sb.append("|").append(Integer.toString(this.streak));
		sb.append("|").append(Boolean.toString(this.finished));
		// Writes elapsed time, not the start timestamp. parse subtracts it from the clock at
		// restore time. Example: written as 1000 and parsed at time T gives startedAt = T - 1000.
		sb.append("|").append(Long.toString(System.currentTimeMillis() - this.startedAt));
		sb.append("|").append(Integer.toString(moves));
		sb.append("|").append(Long.toString(this.endedAt));
		// A null mode is written as "InProgress", which parse turns back into null.
		if (mode == null) sb.append("|").append("InProgress");
		else sb.append("|").append(mode.code());
		sb.append("|").append(Integer.toString(this.lives));
		sb.append("|").append(Integer.toString(this.score));
		sb.append("|").append(Integer.toString(this.stars));
		// lastWord and playerName are written as they are, so they must not contain '|' or the
		// fields after them shift on parse.
		sb.append("|").append(this.lastWord);
		sb.append("|").append(this.playerName).append("|");

		return sb.toString();
	}

	/**
	 * Expects the layout written by toString. Fields 0 to 16 must be present. Bad or missing
	 * values throw ArrayIndexOutOfBoundsException or NumberFormatException. Fewer than 25 cells in
	 * the first field also throws.
	 */
	public void parse(final String entry) {
		String vals[] = entry.split("\\|");
		String cellStr[] = vals[0].split("\\*");

		this.cells = new BubbleState[25];
		// The first field holds the 25 grid cells, separated by '*'
		for (int i=0; i < 25; i++) {
			this.cells[i] = new BubbleState();
			this.cells[i].parse(cellStr[i]);
		}

		this.round = Integer.parseInt(vals[1]);
		this.seed = Long.parseLong(vals[2]);
		this.timeLimit = Long.parseLong(vals[3]);
		this.hits = Integer.parseInt(vals[4]);
		this.misses = Integer.parseInt(vals[5]);
		this.bonus = Integer.parseInt(vals[6]);
		this.skips = Integer.parseInt(vals[7]);
		this.hints = Integer.parseInt(vals[8]);
		this.streak = Integer.parseInt(vals[9]);
		this.finished = Boolean.parseBoolean(vals[10]);
		// Rebases the stored elapsed time on the current clock.
		this.startedAt = System.currentTimeMillis() - Long.parseLong(vals[11]);
		this.moves = Integer.parseInt(vals[12]);
		this.endedAt = Long.parseLong(vals[13]);

		if (vals[14].equals("InProgress")) this.mode = null;
		else this.mode = PlayActivity.GameEndReason.fromCode(Integer.parseInt(vals[14]));
		this.lives = Integer.parseInt(vals[15]);
		this.score = Integer.parseInt(vals[16]);
		// split drops trailing empty strings, so an empty lastWord and playerName leave fewer
		// fields. When only 17 fields arrive, stars, lastWord and playerName keep their previous
		// values.
		if (vals.length > 17)  {
			this.stars = Integer.parseInt(vals[17]);
			this.lastWord = "";
			this.playerName = "";
			if (vals.length > 18) {
				this.lastWord = vals[18];
				if (vals.length > 19)  {
					this.playerName = vals[19];
				}
			}
		}

	}

}

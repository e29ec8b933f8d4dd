package com.zalmedex.games.popword;

import android.app.Fragment;
import android.os.Bundle;

/**
 * Holds the state of one game. toString writes it as one '|'-separated line and parse reads that
 * line back into the fields.
 */
public class GameStateFragment extends Fragment {

	private BubbleState[] cells;

	private int score = 0;

	private int pops = 0;

	private int swaps = 0;

	private int pendingAnimations = 0;

	private int difficultyIndex = 0;

	private int lives = 0;

	private long timeRemaining;

	private long elapsedTime;

	private int wordsPlayed;

	private boolean gameEnded = false;

	private long lastWordTime;

	private int streak;

	private long endedAt;

	// Equivalent to the end reason found in PlayActivity
	private PlayActivity.GameEndReason endReason;

	private int bestStreak = 0;

	private int bombsDefused = 0;

	private int targetLevel = 0;

	// Target words not found yet
	private String targetWords = "";

	// Target words found so far
	private String foundTargetWords = "";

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

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public long getTimeRemaining() {
		return timeRemaining;
	}

	public void setTimeRemaining(long timeRemaining) {
		this.timeRemaining = timeRemaining;
	}

	public long getElapsedTime() {
		return elapsedTime;
	}

	public void setElapsedTime(long elapsedTime) {
		this.elapsedTime = elapsedTime;
	}

	public int getPops() {
		return pops;
	}

	public void setPops(int pops) {
		this.pops = pops;
	}

	public int getSwaps() {
		return swaps;
	}

	public void setSwaps(int swaps) {
		this.swaps = swaps;
	}

	public int getWordsPlayed() {
		return wordsPlayed;
	}

	public void setWordsPlayed(int wordsPlayed) {
		this.wordsPlayed = wordsPlayed;
	}

	/**
	 * pendingAnimations has no setter, so here only parse changes it.
	 */
	public int getPendingAnimations() {
		return pendingAnimations;
	}

	public int getDifficultyIndex() {
		return difficultyIndex;
	}

	public void setDifficultyIndex(int difficultyIndex) {
		this.difficultyIndex = difficultyIndex;
	}

	public boolean isGameEnded() {
		return gameEnded;
	}

	public void setGameEnded(boolean gameEnded) {
		this.gameEnded = gameEnded;
	}

	public long getLastWordTime() {
		return lastWordTime;
	}

	public void setLastWordTime(long lastWordTime) {
		this.lastWordTime = lastWordTime;
	}

	public int getStreak() {
		return streak;
	}

	public void setStreak(int streak) {
		this.streak = streak;
	}

	public int getLives() {
		return lives;
	}

	public void setLives(int lives) {
		this.lives = lives;
	}

	public PlayActivity.GameEndReason getEndReason() {
		return endReason;
	}

	public void setEndReason(PlayActivity.GameEndReason endReason) {
		this.endReason = endReason;
	}

	public long getEndedAt() {
		return endedAt;
	}

	public void setEndedAt(long endedAt) {
		this.endedAt = endedAt;
	}


	public int getBestStreak() {
		return bestStreak;
	}

	public void setBestStreak(int bestStreak) {
		this.bestStreak = bestStreak;
	}

	public int getBombsDefused() {
		return bombsDefused;
	}

	public void setBombsDefused(int bombsDefused) {
		this.bombsDefused = bombsDefused;
	}

	public int getTargetLevel() {
		return targetLevel;
	}

	public void setTargetLevel(int targetLevel) {
		this.targetLevel = targetLevel;
	}

	public String getTargetWords() {
		return targetWords;
	}

	public void setTargetWords(String targetWords) {
		this.targetWords = targetWords;
	}

	public String getFoundTargetWords() {
		return foundTargetWords;
	}

	public void setFoundTargetWords(String foundTargetWords) {
		this.foundTargetWords = foundTargetWords;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// cells must be set before this runs, because the loop reads it directly. Each cell is
		// followed by '*', so the first field ends with '*'.
		for (BubbleState cell : this.cells) {
			sb.append(cell.toString()).append("*");
		}
		sb.append("|").append(Integer.toString(this.score));
		sb.append("|").append(Long.toString(this.timeRemaining));
		sb.append("|").append(Long.toString(this.elapsedTime));
		sb.append("|").append(Integer.toString(this.pops));
		sb.append("|").append(Integer.toString(this.swaps));
		sb.append("|").append(Integer.toString(this.wordsPlayed));
		sb.append("|").append(Integer.toString(this.pendingAnimations));
		sb.append("|").append(Integer.toString(this.difficultyIndex));
		sb.append("|").append(Integer.toString(this.lives));
		sb.append("|").append(Boolean.toString(this.gameEnded));
		// Writes the time since lastWordTime, not the timestamp. parse subtracts it from the clock
		// at restore time. Example: written as 1000 and parsed at time T gives lastWordTime = T - 1000.
		sb.append("|").append(Long.toString(System.currentTimeMillis() - this.lastWordTime));
		sb.append("|").append(Integer.toString(streak));
		sb.append("|").append(Long.toString(this.endedAt));
		// A null endReason is written as "InProgress", which parse turns back into null.
		if (endReason == null) sb.append("|").append("InProgress");
		else sb.append("|").append(endReason.code());
		sb.append("|").append(Integer.toString(this.bestStreak));
		sb.append("|").append(Integer.toString(this.bombsDefused));
		sb.append("|").append(Integer.toString(this.targetLevel));
		// targetWords and foundTargetWords are written as they are, so they must not contain '|' or
		// the fields after them shift on parse.
		sb.append("|").append(this.targetWords);
		sb.append("|").append(this.foundTargetWords).append("|");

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

		this.score = Integer.parseInt(vals[1]);
		this.timeRemaining = Long.parseLong(vals[2]);
		this.elapsedTime = Long.parseLong(vals[3]);
		this.pops = Integer.parseInt(vals[4]);
		this.swaps = Integer.parseInt(vals[5]);
		this.wordsPlayed = Integer.parseInt(vals[6]);
		this.pendingAnimations = Integer.parseInt(vals[7]);
		this.difficultyIndex = Integer.parseInt(vals[8]);
		this.lives = Integer.parseInt(vals[9]);
		this.gameEnded = Boolean.parseBoolean(vals[10]);
		// Rebases the stored elapsed time on the current clock.
		this.lastWordTime = System.currentTimeMillis() - Long.parseLong(vals[11]);
		this.streak = Integer.parseInt(vals[12]);
		this.endedAt = Long.parseLong(vals[13]);

		if (vals[14].equals("InProgress")) this.endReason = null;
		else this.endReason = PlayActivity.GameEndReason.fromCode(Integer.parseInt(vals[14]));
		this.bestStreak = Integer.parseInt(vals[15]);
		this.bombsDefused = Integer.parseInt(vals[16]);
		// split drops trailing empty strings, so an empty targetWords and foundTargetWords leave
		// fewer fields. When only 17 fields arrive, targetLevel, targetWords and foundTargetWords keep
		// their previous values.
		if (vals.length > 17)  {
			this.targetLevel = Integer.parseInt(vals[17]);
			this.targetWords = "";
			this.foundTargetWords = "";
			if (vals.length > 18) {
				this.targetWords = vals[18];
				if (vals.length > 19)  {
					this.foundTargetWords = vals[19];
				}
			}
		}

	}

}

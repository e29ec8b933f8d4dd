/*
 * A plain record of one high-score row with public, mutable fields. Sorting uses the score only,
 * and toString produces the stored text form.
 */
package com.zalmedex.games.popword;

/**
 * One row of a high-score board. toString gives "rank,score,timestamp,name,stars", the layout
 * that PlayActivity.loadHighScores reads back; entries sort best score first.
 */
public class HighScoreEntry implements Comparable<HighScoreEntry> {
    public int rank;
    public long score;
    public long timestamp;
    public String name;
    public int stars;

    public HighScoreEntry(int rank, long score, long timestamp, String name, int stars) {
        this.rank = rank;
        this.score = score;
        this.timestamp = timestamp;
        this.name = name;
        this.stars = stars;
    }

    @Override
    public int compareTo(HighScoreEntry other) {
        // The arguments are swapped so higher scores come first: 900 against 500 gives a negative
        // result. Long.compare avoids the overflow a subtraction could hit, and equal scores
        // compare as 0.
        return Long.compare(other.score, score);
    }

    @Override
    public String toString() {
        // The separators "," and "|" in a name become spaces, so the stored fields stay in place.
        return rank + "," + score + "," + timestamp + "," + String.valueOf(name).replaceAll("[,|]", " ") + "," + stars;
    }
}

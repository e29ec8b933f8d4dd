/*
 * Holds one board cell's letter, position, bonus counts, bomb flag and bomb countdown, and turns
 * them into a comma-separated line and back. toString writes eight fields in a fixed order and
 * parse reads them back in that same order, so the two must change together.
 */
package com.zalmedex.games.popword;

public class BubbleState
        {
    public String letter;
    public int position;
    public int bonusPops;
    public int bonusSwaps;
    public int bonusLives;
    public int bonusTime;
    public boolean bomb = false;
    public int countdown = 10;
    @Override
            public String toString()
    {
        StringBuilder entryString = new StringBuilder();
        entryString.append(letter);
        entryString.append("," + Integer.toString(position));
        entryString.append("," + Integer.toString(bonusPops));
        entryString.append("," + Integer.toString(bonusSwaps));
        entryString.append("," + Integer.toString(bonusLives));
        entryString.append("," + Integer.toString(bonusTime));
        entryString.append("," + Boolean.toString(bomb));
        entryString.append("," + Integer.toString(countdown));
        return entryString.toString();
    }
    public void parse(String entryString)
    {
        // For example, "Q,5,0,0,0,0,true,10" gives letter Q at position 5 with no bonuses, a bomb,
        // and countdown 10. A line with fewer than eight fields throws
        // ArrayIndexOutOfBoundsException, and a field that is not a number throws
        // NumberFormatException.
        String[] fields = entryString.split(",");
        letter = fields[0];
        position = Integer.parseInt(fields[1]);
        bonusPops = Integer.parseInt(fields[2]);
        bonusSwaps = Integer.parseInt(fields[3]);
        bonusLives = Integer.parseInt(fields[4]);
        bonusTime = Integer.parseInt(fields[5]);
        bomb = Boolean.parseBoolean(fields[6]);
        countdown = Integer.parseInt(fields[7]);
    }
        }

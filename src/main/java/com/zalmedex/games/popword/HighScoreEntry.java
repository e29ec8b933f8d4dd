package com.zalmedex.games.popword;

public class HighScoreEntry
        {
    public String name;
    public int score;
    public int wordsFound;
    public int wordsMissed;
    public int hintsUsed;
    public int timeUsed;
    public boolean completed = false;
    public int rowCount = 10;
    @Override
            public String toString()
    {
        StringBuilder entryString = new StringBuilder();
        entryString.append(name);
        entryString.append("," + Integer.toString(score));
        entryString.append("," + Integer.toString(wordsFound));
        entryString.append("," + Integer.toString(wordsMissed));
        entryString.append("," + Integer.toString(hintsUsed));
        entryString.append("," + Integer.toString(timeUsed));
        entryString.append("," + Boolean.toString(completed));
        entryString.append("," + Integer.toString(rowCount));
        return entryString.toString();
    }
    public void parse(String entryString)
    {
        String[] fields = entryString.split(",");
        name = fields[0];
        score = Integer.parseInt(fields[1]);
        wordsFound = Integer.parseInt(fields[2]);
        wordsMissed = Integer.parseInt(fields[3]);
        hintsUsed = Integer.parseInt(fields[4]);
        timeUsed = Integer.parseInt(fields[5]);
        completed = Boolean.parseBoolean(fields[6]);
        rowCount = Integer.parseInt(fields[7]);
    }
        }

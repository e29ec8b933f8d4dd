package com.zalmedex.games.popword;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Shared instance; the word data is static. load must run before isWord, findWords or indexOfWord,
 * which search sortedWords.
 */
public class WordDictionary {
	private static ArrayList<String> wordList;
	private static String[] sortedWords;

	private static WordDictionary instance = new WordDictionary();

	private static int wordLength;

	private static String vowels = "AEIOU";
	private static String consonants = "BDFGHJKLMNPQRSTVWXYZ";
	private static String limitedConsonants = "BDFGHLMNPRSTW";

	/**
	 * Sets wordLength to 5 on every call. The scans below use it as the row stride of the 5x5
	 * grid.
	 */
	public static WordDictionary getInstance(Context context, PopWordApplication.GameMode gameMode, int requestedWordLength) {
		// Keep word size constrain 
		wordLength = 5;
		if (sortedWords == null) instance.load(context);
		return instance;
	}
	
	// The words are loaded by getInstance, so the listener is told at once that they are ready.
	public void setListener(DelayTask.DelayListener listener) {
		listener.onDelayComplete(0);
	}

	public void load(Context context) {
		try {
			wordList = new ArrayList<String>();	
			// Each line of words.txt is "word,flag". A line without a comma throws
			// ArrayIndexOutOfBoundsException, which is not caught here.
			BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("words.txt")));
			String line = reader.readLine();
			while(line != null) {
				// Split source into word and indicator for whether this is a base word
				String word = line.split(",")[0];
				Boolean baseWord = line.split(",")[1].equals("Y");
				// Keep words of up to 5 characters, stop at the first longer one
				if (word.length() <= 5) wordList.add(word);
				else break;
				line = reader.readLine();
			}
			reader.close();
		}
		catch(IOException ex) {
			// After an IOException the words read so far are still sorted and used. If the file
			// cannot be opened, the list is empty.
			ex.printStackTrace();
		}
		
		sortedWords = wordList.toArray(new String[0]);
		// binarySearch needs a sorted array. The comparison is case-sensitive, so grid letters
		// must match the case used in the file.
		Arrays.sort(sortedWords);
	}

	// Simple word lookup
	public boolean isWord(String word) {
		return(Arrays.binarySearch(sortedWords,word) >=0);
	}

	// Look for words contained in this grid
	public ArrayList<WordMatch> findWords(CharSequence[] gridCells) {
		ArrayList<WordMatch> words = new ArrayList<WordMatch>();
		try {

			// Look for forward and reversed words across
			for (int row=0; row<5*5; row += 5) {
				for (int col=0; col<wordLength -2; col++) {
					String substring = gridCells[row+col].toString()+gridCells[row+col+1].toString(); // Start with 2 characters
					for (int i=1; i < wordLength - col -1; i++) {
						substring = substring + gridCells[row + col +1+ i]; // add the particular character
						if (Arrays.binarySearch(sortedWords, substring) >= 0) {
							WordMatch wordMatch = new WordMatch();
							wordMatch.length = substring.length();
							wordMatch.word = substring;
							wordMatch.start = row+col;
							wordMatch.dx = 1;
							wordMatch.dy = 0;
							words.add(wordMatch);
						} else {
							if(Arrays.binarySearch(sortedWords, new StringBuilder(substring).reverse().toString()) >= 0) {
								WordMatch wordMatch = new WordMatch();
								wordMatch.length = substring.length();
								wordMatch.word = new StringBuilder(substring).reverse().toString();
								// For a reversed match, start is the rightmost cell, stepping with
								// dx = -1.
								wordMatch.start = row+col+substring.length()-1;
								wordMatch.dx = -1;
								wordMatch.dy = 0;
								words.add(wordMatch);
							}
						}							
					}
				}
			}

			// Look for forward and reversed words down
			for (int col=0; col<5; col++) {
				for (int row=0; row<3; row++) {
					String substring = gridCells[row*5+col].toString()+gridCells[(row+1)*wordLength+col].toString(); // Start with 2 characters
					for (int i=1; i < wordLength - row -1; i++) {
						substring = substring + gridCells[(row +1+ i)*wordLength + col]; // add the particular character
						if (Arrays.binarySearch(sortedWords, substring) >= 0) {
							WordMatch wordMatch = new WordMatch();
							wordMatch.length = substring.length();
							wordMatch.word = substring;
							wordMatch.start = row*5+col;
							wordMatch.dx = 0;
							wordMatch.dy = 1;
							words.add(wordMatch);
						} else {
							if(Arrays.binarySearch(sortedWords, new StringBuilder(substring).reverse().toString()) >= 0) {
								WordMatch wordMatch = new WordMatch();
								wordMatch.length = substring.length();
								wordMatch.word = new StringBuilder(substring).reverse().toString();
								// For a reversed match, start is the bottom cell. Example: row 0,
								// column 2, length 3 gives (0+3-1)*5+2 = 12.
								wordMatch.start = (row+substring.length()-1)*5+col;
								wordMatch.dx = 0;
								wordMatch.dy = -1;
								words.add(wordMatch);
							}
						}							
					}
				}
			}

		} catch (Exception e) {

		}
		return words;
	}

	// Returns an index for the first word found, or -1 if there is none
	public int indexOfWord(CharSequence[] gridCells) {

		// Look for forward and reversed words across
		for (int row=0; row<5*5; row += 5) {
			for (int col=0; col<wordLength -2; col++) {
				String substring = gridCells[row+col].toString()+gridCells[row+col+1].toString(); // Start with 2 characters
				for (int i=1; i < wordLength - col -1; i++) {
					substring = substring + gridCells[row + col +1+ i]; // add the particular character
					int index = Arrays.binarySearch(sortedWords, substring);
					if (index < 0) index = Arrays.binarySearch(sortedWords, new StringBuilder(substring).reverse().toString());
					if (index >= 0) return row+col;
				}
			}
		}

		// Look for forward and reversed words down
		for (int col=0; col<5; col++) {
			for (int row=0; row<3; row++) {
				String substring = gridCells[row*5+col].toString()+gridCells[(row+1)*wordLength+col].toString(); // Start with 2 characters
				for (int i=1; i < wordLength - row -1; i++) {
					substring = substring + gridCells[(row +1+ i)*wordLength + col]; // add the particular character
					int index = Arrays.binarySearch(sortedWords, substring);
					if (index < 0) index = Arrays.binarySearch(sortedWords, new StringBuilder(substring).reverse().toString());
					if (index >= 0) return col+row;
				}
			}
		}
		return -1;
	}

	/**
	 * start is the index of the word's first letter; dx and dy give the step per letter.
	 */
	public class WordMatch {
		int length;
		String word;
		int start;
		int dx;
		int dy;
	}

}

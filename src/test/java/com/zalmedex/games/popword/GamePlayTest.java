/*
 * Plays the game through the launcher as a player would, then checks screen counters, cell letters
 * and stored values. Each test sets up a saved board with savedGame and drives it with touch,
 * swipe and click, letting time pass with idle. Stored keys such as BUBBLE_BANK and the
 * leaderboards are read back through the application. The tutorial is marked done before every
 * test, and the test store is cleared after every test.
 */
package com.zalmedex.games.popword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import android.app.Dialog;
import android.media.SoundPool;
import android.os.SystemClock;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.widget.TextView;

import com.zalmedex.games.popword.billing.IabHelper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.junit.Test;


/** Each job of the game as played: touches on the board, clicks and time. */
public class GamePlayTest extends GameTestBase {
    /**
     * Twenty-five letters on which, as the tests below rely, the game finds no word in any chain
     * or by any one swap.
     */
    private static final String NO_WORDS = "QXVJQQXVJQQXVJQQXVJQQXVJQ";
    private static final PopWordApplication.GameMode ENDURANCE = PopWordApplication.GameMode.ENDURANCE;
    private static final PopWordApplication.GameMode TIMED = PopWordApplication.GameMode.TIMED;
    private static final PopWordApplication.GameMode TARGET = PopWordApplication.GameMode.TARGET;
    /**
     * Twenty-five different letters, so each special move's effect can be checked letter by letter
     * with move.
     */
    private static final String LETTERS = "ABCDEFGHIKLMNOPRSTUVWYXZQ";

    @Before
    public void tutorialDone() {
        skipTutorial();
    }

    @After
    public void closeStore() {
        // Clears any test prices so a store set up by one test cannot make buying available in the
        // next.
        IabHelper.setTestStore(null);
    }

    private String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString().trim();
    }

    private float streakNeedle(PlayActivity game) {
        // The streak gauge is read through its rotation, which a longer streak turns further.
        return game.findViewById(R.id.streak_level).getRotation();
    }

    @Test
    public void chainedWordPopsRefillsScoresAndRaisesTheStreak() {
        // CAT fills cells 0 to 2 and HOUSE fills cells 5 to 9, a whole row, so two words can be
        // played one after the other.
        savedGame(ENDURANCE, "CATQXHOUSEQXVJQQXVJQQXVJQ", 0, 5, 5, 3);
        PlayActivity game = play(ENDURANCE);
        touch(game, 0, 1, 2);
        idle(1500);
        assertEquals("30", text(game, R.id.score));
        assertEquals("2", text(game, R.id.words_played));
        String refilled = letters(game).substring(0, 3);
        assertTrue(refilled.matches("[A-Z]{3}"));
        // Every refilled cell must show a letter different from the one popped there.
        for (int i = 0; i < 3; i++) {
            assertNotEquals("CAT".charAt(i), refilled.charAt(i));
        }
        float needle = streakNeedle(game);
        touch(game, 5, 6, 7, 8, 9);
        idle(1500);
        // 80 for five letters and 5 for the streak of one the second word found
        assertEquals("115", text(game, R.id.score));
        assertTrue(streakNeedle(game) > needle);
    }

    @Test
    public void nonWordCostsALifeAndWithNoneLeftEndsTheGame() {
        // Only one life: the first non-word leaves 0 lives with the game still running, and the
        // next one ends it.
        savedGame(ENDURANCE, NO_WORDS, 100, 5, 5, 1);
        PlayActivity game = play(ENDURANCE);
        touch(game, 0, 1, 2);
        idle(1500);
        assertEquals("0", text(game, R.id.lives_left));
        assertEquals(View.GONE, game.findViewById(R.id.game_over_reason).getVisibility());
        touch(game, 5, 6, 7);
        // No wait is needed here: the reason for the end is shown during the touch itself.
        assertEquals(View.VISIBLE, game.findViewById(R.id.game_over_reason).getVisibility());
        assertEquals(game.getString(R.string.reason_out_of_lives), text(game, R.id.game_over_reason));
    }

    @Test
    public void swapChangesPlacesAndWithNoSwapsLeftOnlyShakes() {
        savedGame(ENDURANCE, NO_WORDS, 0, 5, 1, 3);
        PlayActivity game = play(ENDURANCE);
        // Two neighbouring cells make a swap, so the opening QXV becomes XQV and the only swap is
        // spent.
        touch(game, 0, 1);
        idle(500);
        assertTrue(letters(game).startsWith("XQV"));
        assertEquals("0", text(game, R.id.swaps_left));
        touch(game, 0, 1);
        // With no swaps left, the swap counter shakes and the board keeps XQV.
        assertTrue(shakes(game.findViewById(R.id.swaps_left)));
        idle(500);
        assertTrue(letters(game).startsWith("XQV"));
    }

    @Test
    public void tapPopsAndRefillsButABombDoesNotPop() {
        // Cell 5 is given whole as a bomb, while pops start at 2.
        savedGame(ENDURANCE, NO_WORDS, 0, 2, 5, 3, "Q,5,0,0,0,0,true,10");
        PlayActivity game = play(ENDURANCE);
        touch(game, 5);
        idle(500);
        // Tapping the bomb uses no pop and leaves its Q in place.
        assertEquals("2", text(game, R.id.pops_left));
        assertEquals("Q", cell(game, 5).getText().toString());
        touch(game, 0);
        idle(500);
        assertEquals("1", text(game, R.id.pops_left));
        // Tapping cell 0 spends a pop and refills that cell with any capital letter except the Q
        // that was there.
        assertTrue(cell(game, 0).getText().toString().matches("[A-PR-Z]"));
    }

    @Test
    public void bonusBubblesInAWordAddToTheCountersUpToTheCaps() {
        // C carries 2 pops, A 1 swap and T 1 life. The counters start at 19 pops, 5 swaps and 2
        // lives.
        savedGame(ENDURANCE, "CATQX" + NO_WORDS.substring(5), 0, 19, 5, 2,
                "C,0,2,0,0,0,false,10", "A,1,0,1,0,0,false,10", "T,2,0,0,1,0,false,10");
        PlayActivity game = play(ENDURANCE);
        touch(game, 0, 1, 2);
        idle(1500);
        // 19 plus 2 would be 21, but pops stop at the cap of 20; swaps go from 5 to 6 and lives
        // from 2 to 3.
        assertEquals("20", text(game, R.id.pops_left));
        assertEquals("6", text(game, R.id.swaps_left));
        assertEquals("3", text(game, R.id.lives_left));
    }

    @Test
    public void bombsTickAsTheBoardSettlesAreDefusedInAWordAndEndTheGameAtZero() {
        // Bombs sit at cell 1 (countdown 5), cell 10 (countdown 2) and cell 15 (countdown 2), with
        // 2 pops and no swaps.
        savedGame(ENDURANCE, "CATQX" + NO_WORDS.substring(5), 100, 2, 0, 3,
                "A,1,0,0,0,0,true,5", "Q,10,0,0,0,0,true,2", "Q,15,0,0,0,0,true,2");
        PlayActivity game = play(ENDURANCE);
        // the refill is popped again while it appears: one settle, one tick
        touch(game, 20);
        idle(150);
        touch(game, 20);
        idle(500);
        // Cell 10's countdown has gone from 2 to 1, which its background shows.
        assertEquals(R.drawable.bubble_bomb_1, shadowOf(cell(game, 10).getBackground()).getCreatedFromResId());
        assertEquals(View.GONE, game.findViewById(R.id.game_over_reason).getVisibility());
        // two bombs reach zero with no pops or swaps left: the game ends once, by the bomb
        touch(game, 0, 1, 2);
        idle(1500);
        assertEquals(game.getString(R.string.reason_bomb), text(game, R.id.game_over_reason));
        // Although two bombs reach zero, the lifetime bomb count rises by one.
        assertEquals("1", app.getDecryptedString("LIFETIME_BOMBS"));
    }

    @Test
    public void gameEndPopsTheBoardStoresScoresTotalsAndPaysAchievementsOnce() {
        for (int game = 1; game <= 2; game++) {
            // No pops and one swap: the swap leaves no move, so the game ends for lack of words.
            savedGame(ENDURANCE, NO_WORDS, 600, 0, 1, 3);
            PlayActivity play = play(ENDURANCE);
            touch(play, 0, 1);
            idle(500);
            assertEquals(play.getString(R.string.reason_no_words), text(play, R.id.game_over_reason));
            // Four seconds let the board pop away until no letters remain.
            idle(4000);
            assertEquals("", letters(play));
            dialog().findViewById(R.id.next_button).performClick();
            assertTrue(play.isFinishing());
            // The game is played twice, so totals add up while achievements are paid only once.
            backToLauncher();
        }
        // 600 points and 3 lives at 20 each, twice
        assertEquals(2, app.getString(PlayActivity.LeaderboardMode.ENDURANCE.leaderboardId()).split("\\|").length);
        // The stored entry starts with 0 and then the score 660, the layout that HighScoreActivity
        // parses.
        assertTrue(app.getString(PlayActivity.LeaderboardMode.ENDURANCE.leaderboardId()).startsWith("0,660,"));
        assertTrue(app.getString(PlayActivity.LeaderboardMode.WORDS.leaderboardId()).startsWith("0,1,"));
        assertFalse(app.getString(PlayActivity.LeaderboardMode.QUICKEST_SCORERS.leaderboardId()).isEmpty());
        // Each saved game counts one word already played, so two games give 2. The points total is
        // 600 twice, without the life bonus.
        assertEquals("2", app.getDecryptedString("LIFETIME_WORDS"));
        assertEquals("1200", app.getDecryptedString("LIFETIME_POINTS"));
        // bronze for 500 points in a game: 1 bubble on top of the bank's first 10, paid once
        assertEquals("11", app.getDecryptedString("BUBBLE_BANK"));
    }

    @Test
    public void againstTheClockCountsDownFromThreeMinutesGainsSecondsAndEndsAtZero() {
        PlayActivity fresh = play(TIMED);
        idle(400);
        // A new timed game starts at 3:00; after about half a second it shows 02:59.
        assertEquals("02:59", text(fresh, R.id.timer));
        idle(60000);
        assertEquals("01:59", text(fresh, R.id.timer));
        fresh.finish();
        backToLauncher();
        // The 180000 field of the saved state is the time left, cut here to 30 s. Cell 1's A
        // carries one time bonus.
        app.putString("SAVED_TIMED_GAME", savedGame(TIMED, "CATQX" + NO_WORDS.substring(5), 100, 5, 5, 3,
                "A,1,0,0,0,1,false,10").replace("|180000|", "|30000|"));
        PlayActivity game = play(TIMED);
        touch(game, 0, 1, 2);
        idle(1500);
        // 30 s less the 1.7 s played, 3 s more for the word and 5 s for the bonus bubble
        assertEquals("00:36", text(game, R.id.timer));
        // The 36 s left run out within 37 s, so the game ends for lack of time.
        idle(37000);
        assertEquals(game.getString(R.string.reason_out_of_time), text(game, R.id.game_over_reason));
    }

    /**
     * Plays the five words of the board SAIL, DOG, SENT, EARN and DATA. The check before each
     * touch proves the level ends only after the last word.
     */
    private PlayActivity completeLevelOne() {
        savedGame(TARGET, "SAILQDOGXVSENTJEARNQDATAX", 0, 10, 10, 3);
        PlayActivity game = play(TARGET);
        touch(game, 0, 1, 2, 3);
        idle(1500);
        // A target word that has been found is blanked on screen.
        assertEquals("", text(game, R.id.targetWord1));
        int[][] words = {{5, 6, 7}, {10, 11, 12, 13}, {15, 16, 17, 18}, {20, 21, 22, 23}};
        for (int[] word : words) {
            assertFalse(dialog() != null && dialog().isShowing());
            touch(game, word);
            idle(1500);
        }
        return game;
    }

    @Test
    public void targetLevelCompleteCountsTheBonusesAndNextStartsLevelTwo() throws Exception {
        PlayActivity game = completeLevelOne();
        android.app.Dialog levelEnd = dialog();
        assertTrue(levelEnd.isShowing());
        // Ten seconds let the level-end tally finish counting before its numbers are read.
        idle(10000);
        assertEquals(String.format(game.getString(R.string.level_complete), 1),
                ((android.widget.TextView) levelEnd.findViewById(R.id.level_complete_label)).getText().toString());
        // 10 pops left at 10 points each
        assertEquals("100", ((android.widget.TextView) levelEnd.findViewById(R.id.pop_bonus_score)).getText().toString().trim());
        // 230 for the words, 50 for the streaks, then 100 + 150 + 60 + 50 for pops, swaps, lives and streak left
        assertEquals("640", ((android.widget.TextView) levelEnd.findViewById(R.id.level_score)).getText().toString().trim());
        levelEnd.findViewById(R.id.next_button).performClick();
        idle(100);
        // Next loads level two's target words and gives pops back their start value of 10.
        assertEquals(targetLine(2), shownTarget(game, 2));
        assertEquals("10", text(game, R.id.pops_left));
    }

    @Test
    public void targetPauseSavesTheGameAtTheNextLevelAndCloses() {
        PlayActivity game = completeLevelOne();
        dialog().findViewById(R.id.pause_button).performClick();
        assertTrue(game.isFinishing());
        GameStateFragment saved = new GameStateFragment();
        saved.parse(app.getString("SAVED_TARGET_GAME"));
        // Pausing on the level-end dialog stores the game already moved on to level 2.
        assertEquals(2, saved.getTargetLevel());
    }

    @Test
    public void targetNextLevelStartsWithNoWordsFoundAfterPauseAndResume() throws Exception {
        String state = savedGame(TARGET, "PLANXUSEQXHAMQXARCQXDIPQX", 0, 10, 10, 3);
        // The last number before the trailing ||| is the target level, set to 37 here. The board
        // holds PLAN, USE, HAM, ARC and DIP.
        app.putString("SAVED_TARGET_GAME", state.replace("|0|0|0|||", "|0|0|37|||"));
        PlayActivity game = play(TARGET);
        int[][] words = {{0, 1, 2, 3}, {5, 6, 7}, {10, 11, 12}, {15, 16, 17}, {20, 21, 22}};
        for (int[] word : words) {
            touch(game, word);
            idle(1500);
        }
        dialog().findViewById(R.id.next_button).performClick();
        idle(100);
        // Pausing at level 38 and reopening the mode shows level 38's own words, not any carried
        // over from level 37.
        click(game, R.id.pause);
        backToLauncher();
        // DIP, found in level 37, is still to be found in level 38
        assertEquals(targetLine(38), shownTarget(play(TARGET), 38));
    }

    private String bank() {
        return app.getDecryptedString("BUBBLE_BANK");
    }

    /**
     * For each from,to pair, copies the letter at from in the original string to to. Reading only
     * the untouched input lets a cycle work: for example, 7 to 11, 11 to 17, 17 to 13 and 13 to 7
     * turns the four neighbours of cell 12 around it.
     */
    private String move(String letters, int... fromTo) {
        char[] moved = letters.toCharArray();
        for (int i = 0; i < fromTo.length; i += 2) {
            moved[fromTo[i + 1]] = letters.charAt(fromTo[i]);
        }
        return new String(moved);
    }

    @Test
    public void specialMovesDoTheirMovesAndOkChargesTheBank() {
        savedGame(ENDURANCE, LETTERS, 0, 5, 5, 3);
        PlayActivity game = play(ENDURANCE);
        assertEquals("10", bank());
        click(game, R.id.special_rotate);
        touch(game, 12);
        swipe(game, 12, 13);
        String rotated = move(LETTERS, 7, 11, 11, 17, 17, 13, 13, 7);
        assertEquals(rotated, letters(game));
        click(game, R.id.sm_ok_button);
        assertEquals("9", bank());

        click(game, R.id.special_slide);
        touch(game, 0, 1);
        swipe(game, 0, 1);
        // Sliding row 0 moves each letter one cell right, and the letter in cell 4 wraps round to
        // cell 0.
        String slid = move(rotated, 0, 1, 1, 2, 2, 3, 3, 4, 4, 0);
        assertEquals(slid, letters(game));
        click(game, R.id.sm_ok_button);
        assertEquals("8", bank());

        click(game, R.id.special_freeswap);
        // The free swap needs no OK: touching two cells swaps them and charges the bank at once.
        touch(game, 0);
        touch(game, 24);
        idle(500);
        String swapped = move(slid, 0, 24, 24, 0);
        assertEquals(swapped, letters(game));
        assertEquals("6", bank());

        click(game, R.id.special_freepick);
        touch(game, 6);
        // Swiping the picked cell onto its right-hand neighbour steps its letter on by one in the
        // alphabet before OK.
        swipe(game, 6, 7);
        click(game, R.id.sm_ok_button);
        assertEquals((char) (swapped.charAt(6) + 1), letters(game).charAt(6));
        assertEquals("3", bank());
    }

    @Test
    public void cancelRestoresTheBoardAndATooSmallBankShakes() {
        savedGame(ENDURANCE, LETTERS, 0, 5, 5, 3);
        PlayActivity game = play(ENDURANCE);
        click(game, R.id.special_rotate);
        touch(game, 12);
        swipe(game, 12, 13);
        assertNotEquals(LETTERS, letters(game));
        click(game, R.id.sm_cancel_button);
        assertEquals(LETTERS, letters(game));
        assertEquals("10", bank());
        // A bank of 2 is less than the free pick's cost of 3.
        app.putEncryptedString("BUBBLE_BANK", "2");
        game.findViewById(R.id.special_freepick).performClick();
        assertTrue(shakes(game.findViewById(R.id.special_freepick)));
        // The move is refused: the button shakes and the special-move info stays hidden.
        assertEquals(View.GONE, game.findViewById(R.id.special_move_info).getVisibility());
    }

    /** Drags a bar of the dialog to its end, as far as the player can. */
    private void dragToEnd(View bar) {
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // The touch lands at the bar's right edge at half its height, so both down and up set
            // the bar to its end.
            MotionEvent event = MotionEvent.obtain(now, now, action, bar.getWidth(), bar.getHeight() / 2f, 0);
            bar.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    @Test
    public void convertTradesBankBubblesForPopsAndSwapsNeverMoreThanTheBank() {
        savedGame(ENDURANCE, NO_WORDS, 0, 5, 5, 3);
        PlayActivity game = play(ENDURANCE);
        click(game, R.id.convert_button);
        Dialog convert = dialog();
        // 5 bubbles make 15 pops, up to the cap of 20
        dragToEnd(convert.findViewById(R.id.convert_pops));
        // the 5 bubbles left make 10 swaps, though the cap would take 7
        dragToEnd(convert.findViewById(R.id.convert_swaps));
        // With both bars at their ends the whole bank is used: 5 bubbles for pops and 5 for swaps,
        // which leaves 0.
        assertEquals("0", dialogText(convert, R.id.bankForSwaps));
        convert.findViewById(R.id.ok_button).performClick();
        assertEquals("20", text(game, R.id.pops_left));
        assertEquals("15", text(game, R.id.swaps_left));
        assertEquals("0", bank());
        click(game, R.id.convert_button);
        // With an empty bank, the convert dialog opens showing that converting is not available.
        assertEquals(View.VISIBLE, dialog().findViewById(R.id.convert_not_available).getVisibility());
    }

    @Test
    public void buyingIsNotAvailableWithoutAStore() {
        PlayActivity game = play(ENDURANCE);
        click(game, R.id.buy_button);
        // With no test store set, the buy dialog shows the not-available notice and hides the
        // prices.
        assertEquals(View.VISIBLE, dialog().findViewById(R.id.buy_bubbles_not_available).getVisibility());
        assertEquals(View.GONE, dialog().findViewById(R.id.prices).getVisibility());
    }

    @Test
    public void boughtPacksGoToTheBankAndTheBiggerOnesRemoveAds() {
        // Prices for three packs; their names decide how many bubbles each pack adds to the bank.
        java.util.Map<String, String> prices = new java.util.HashMap<>();
        prices.put("10_bubbles", "$1");
        prices.put("20_bubbles", "$2");
        prices.put("50_bubbles", "$4");
        IabHelper.setTestStore(prices);
        PlayActivity game = play(ENDURANCE);
        click(game, R.id.buy_button);
        Dialog buy = dialog();
        assertEquals("$2", dialogText(buy, R.id.buy_20_price));
        buy.findViewById(R.id.buy_10).performClick();
        // The 10-bubble pack takes the bank from 10 to 20 and leaves ads on.
        assertEquals("20", bank());
        assertEquals("", app.getDecryptedString("remove_ads"));
        buy.findViewById(R.id.buy_20).performClick();
        assertEquals("40", bank());
        // The 20-bubble pack adds 20, making 40, and stores remove_ads as PURCHASED.
        assertEquals("PURCHASED", app.getDecryptedString("remove_ads"));
        assertEquals("40", dialogText(buy, R.id.current_bank));
    }

    private boolean pulsing(PlayActivity game, int position) {
        return cell(game, position).isPulsing;
    }

    @Test
    public void hintAfterTwentySecondsPulsesAWordElseASwapElseThePops() {
        savedGame(ENDURANCE, "CATQX" + NO_WORDS.substring(5), 0, 5, 5, 3);
        PlayActivity game = play(ENDURANCE);
        idle(19000);
        assertFalse(pulsing(game, 0));
        idle(2000);
        // After 21 s the hint pulses the three cells of CAT and nothing beyond them.
        assertTrue(pulsing(game, 0) && pulsing(game, 1) && pulsing(game, 2));
        assertFalse(pulsing(game, 3));
        game.finish();
        backToLauncher();

        savedGame(ENDURANCE, "DGOQX" + NO_WORDS.substring(5), 0, 5, 5, 3);
        game = play(ENDURANCE);
        idle(21000);
        // DGO has no word in place, but swapping cells 1 and 2 would make DOG, so only those two
        // pulse.
        assertTrue(pulsing(game, 1) && pulsing(game, 2));
        assertFalse(pulsing(game, 0));
        game.finish();
        backToLauncher();

        savedGame(ENDURANCE, NO_WORDS, 0, 5, 0, 3);
        game = play(ENDURANCE);
        // With no swaps and no words, the hint is shown by a change of colour on the pops counter.
        int colour = ((TextView) game.findViewById(R.id.pops_left)).getCurrentTextColor();
        idle(21000);
        assertNotEquals(colour, ((TextView) game.findViewById(R.id.pops_left)).getCurrentTextColor());
    }

    @Test
    public void hintsTurnedOffInTheOptionsShowNothing() {
        OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class).setup().get();
        // One click turns the hint switch off; the options screen stores that setting.
        options.findViewById(R.id.toggleHint).performClick();
        savedGame(ENDURANCE, "CATQX" + NO_WORDS.substring(5), 0, 5, 5, 3);
        PlayActivity game = play(ENDURANCE);
        idle(21000);
        assertFalse(pulsing(game, 0));
    }

    @Test
    public void pauseSavesTheGameThatResumesAsItWas() {
        // Cell 24 carries 2 bonus pops, to prove bonuses outlive the pause.
        savedGame(ENDURANCE, "CATQX" + NO_WORDS.substring(5), 0, 5, 5, 3, "Q,24,2,0,0,0,false,10");
        PlayActivity game = play(ENDURANCE);
        touch(game, 0, 1, 2);
        idle(1500);
        String board = letters(game);
        click(game, R.id.pause);
        assertTrue(game.isFinishing());
        backToLauncher();
        PlayActivity resumed = play(ENDURANCE);
        assertEquals(board, letters(resumed));
        assertEquals("30", text(resumed, R.id.score));
        assertEquals("2", text(resumed, R.id.words_played));
        assertEquals("5", text(resumed, R.id.swaps_left));
        // The resumed board, score, counters and cell bonus all match those seen before the pause.
        assertEquals(2, cell(resumed, 24).getBonusPops());
    }

    @Test
    public void quitWithOkClosesTheGameAndTheModeStartsAfresh() {
        savedGame(ENDURANCE, "CATQX" + NO_WORDS.substring(5), 0, 5, 5, 3);
        PlayActivity game = play(ENDURANCE);
        touch(game, 0, 1, 2);
        idle(1500);
        String board = letters(game);
        click(game, R.id.quit);
        dialog().findViewById(R.id.ok_button).performClick();
        assertTrue(game.isFinishing());
        backToLauncher();
        PlayActivity fresh = play(ENDURANCE);
        // After quitting with OK a new board is dealt, and every counter starts from the mode's
        // own start value.
        assertNotEquals(board, letters(fresh));
        assertEquals("0", text(fresh, R.id.score));
        assertEquals(String.valueOf(ENDURANCE.startPops()), text(fresh, R.id.pops_left));
        assertEquals(String.valueOf(ENDURANCE.startSwaps()), text(fresh, R.id.swaps_left));
        assertEquals(String.valueOf(ENDURANCE.startLives()), text(fresh, R.id.lives_left));
    }

    private boolean swapSounded(PlayActivity game) throws Exception {
        // soundPool is private, so it is read by reflection; Robolectric's shadow records which
        // sounds were played.
        java.lang.reflect.Field pool = PlayActivity.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        return shadowOf((SoundPool) pool.get(game)).wasResourcePlayed(R.raw.swap);
    }

    @Test
    public void optionsAreStoredReadBackAndHonouredByTheGame() throws Exception {
        savedGame(ENDURANCE, NO_WORDS, 0, 5, 5, 3);
        PlayActivity game = play(ENDURANCE);
        touch(game, 0, 1);
        assertTrue(swapSounded(game));
        idle(2000);
        // With animation on, cell 7 is still scaled 2 s after the swap.
        assertNotEquals(1f, cell(game, 7).getScaleX());
        game.finish();
        backToLauncher();

        OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class).setup().get();
        // No purchase has been made, so the adverts setting stays hidden.
        assertEquals(View.GONE, options.findViewById(R.id.advertsSetting).getVisibility());
        options.findViewById(R.id.toggleSound).performClick();
        options.findViewById(R.id.toggleSubmit).performClick();
        options.findViewById(R.id.toggleAnimation).performClick();
        options.findViewById(R.id.done).performClick();
        assertTrue(options.isFinishing());
        OptionsActivity reopened = Robolectric.buildActivity(OptionsActivity.class).setup().get();
        assertFalse(((SwitchCompat) reopened.findViewById(R.id.toggleSound)).isChecked());
        assertTrue(((SwitchCompat) reopened.findViewById(R.id.toggleSubmit)).isChecked());
        assertFalse(((SwitchCompat) reopened.findViewById(R.id.toggleAnimation)).isChecked());
        // The hint switch keeps its default, on, because it was not touched.
        assertTrue(((SwitchCompat) reopened.findViewById(R.id.toggleHint)).isChecked());

        savedGame(ENDURANCE, NO_WORDS, 0, 5, 5, 3);
        game = play(ENDURANCE);
        touch(game, 0, 1);
        assertFalse(swapSounded(game));
        idle(2000);
        // With animation off, cell 7 is back to full scale.
        assertEquals(1f, cell(game, 7).getScaleX(), 0f);
    }
}

/*
 * Runs one game on a 5 by 5 board of letter bubbles. It builds the board and reads back a retained
 * or saved game, then handles the board's callbacks for taps (pops), swaps, chained words and
 * special moves. Pops, swaps, lives, score and time mostly change when a score animation finishes.
 * pendingAnimations counts slides, pops, appears and score animations still running, and
 * checkBoardState ticks bombs, moves the tutorial on or ends the game only once that count falls
 * to zero or below. A 100 ms handler loop drives the elapsed and remaining time, the decay of the
 * word streak and idle hints, while a bubble bank kept encrypted in app preferences pays for
 * special moves and can be topped up by purchases or turned into pops and swaps.
 */
package com.zalmedex.games.popword;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.zalmedex.games.popword.billing.IabHelper;
import com.zalmedex.games.popword.billing.IabResult;
import com.zalmedex.games.popword.billing.Inventory;
import com.zalmedex.games.popword.billing.Purchase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * Activity used to play the game.
 */
public class PlayActivity extends android.support.v7.app.AppCompatActivity implements BoardView.Movements,
    BubbleView.Popped, ScoreAnimView.ScoreAnimListener, TutorialStep.TutorialStepListener, DelayTask.DelayListener {

  /**
   * Each constant pairs a leaderboard id string with a display label, both read from string
   * resources through the application's static context when the enum is first used, so that
   * context must already be set by then.
   */
  public enum LeaderboardMode {
    ENDURANCE(
        PopWordApplication.getAppContext().getString(R.string.leaderboard_endurance),
        PopWordApplication.getAppContext().getString(R.string.endurance)
    ),
    TIMED(
        PopWordApplication.getAppContext().getString(R.string.leaderboard_timed),
        PopWordApplication.getAppContext().getString(R.string.timed)
    ),
    WORDS(
        PopWordApplication.getAppContext().getString(R.string.leaderboard_most_words_in_a_game),
        PopWordApplication.getAppContext().getString(R.string.mostWords)
    ),
    TARGET(
        PopWordApplication.getAppContext().getString(R.string.leaderboard_target),
        PopWordApplication.getAppContext().getString(R.string.target)
    ),
    QUICKEST_SCORERS(
        PopWordApplication.getAppContext().getString(R.string.leaderboard_quickest_scorers),
        PopWordApplication.getAppContext().getString(R.string.quickestScorers)
    ),
    ;

    /**
     * Besides naming the leaderboard, this id is the preferences key under which loadHighScores
     * and saveHighScore keep the local top-ten list for the mode; an empty value under the
     * ENDURANCE key is also what lets the tutorial run.
     */
    private final String leaderboardId;
    private final String label;

    LeaderboardMode(String leaderboardId, String label) {
      this.leaderboardId = leaderboardId;
      this.label = label;
    }

    public String leaderboardId() {
      return leaderboardId;
    }

    /**
     * Matches on the display label, not the constant name; endGame passes the game mode's label
     * here, and a label that matches no constant gives null.
     */
    public static LeaderboardMode fromStoredName(String label) {
      for (LeaderboardMode mode : values()) {
        if (mode.label.equals(label)) {
          return mode;
        }
      }
      return null;
    }
  }

  /**
   * Each reason has a stable integer code that fromCode maps back to the constant (null for an
   * unknown code); the English labels are not what the game-over banner shows, since endGame picks
   * a string resource per constant.
   */
  public enum GameEndReason {
    OUT_OF_TIME(0, "Out of time"),
    BOMB(1, "Bomb"),
    NO_WORDS(2, "No words"),
    NO_LIVES(3, "No lives"),
    ;

    private final int code;
    private final String label;

    GameEndReason(int code, String label) {
      this.code = code;
      this.label = label;
    }

    public int code() {
      return code;
    }

    public String label() {
      return label;
    }

    public static GameEndReason fromCode(int code) {
      for (GameEndReason reason : values()) {
        if (reason.code() == code) {
          return reason;
        }
      }
      return null;
    }
  }

  /**
   * Every 40 words played raise difficultyIndex by one in onBubblesChained, so level 9, the last,
   * is reached at 360 words.
   */
  private static int wordsPerLevel = 40;
  /**
   * Indexed by word length minus 3: a 3-letter word scores 30, a 4-letter word 50 and a 5-letter
   * word 80, so onBubblesChained relies on chained words being 3 to 5 letters long.
   */
  private static int[] scoreByLength = {30, 50, 80};
  /**
   * Sizes the difficulties array; difficultyIndex runs from 0 up to difficultyLevels - 1.
   */
  private static int difficultyLevels = 10;
  private Typeface labelTypeface;
  private Typeface boldTypeface;
  private Random random;
  /**
   * Reloaded from preferences and written back in saveLifetimeStats; checkAchievements reads the
   * stored totals into locals of the same names instead of using these fields.
   */
  private int lifetimeWords = 0;
  private int lifetimePoints = 0;
  private int lifetimeBombs = 0;
  /**
   * Assigned in showHint so the colour animation's listener can reach the pops counter.
   */
  private TextView popsLeftView;
  /**
   * Comma-separated word list decoded from a Base64 string resource in onCreate; showHint drops
   * any candidate whose ",word," appears in it.
   */
  private String restrictedWords;

  /**
   * Snapshot of one cell taken before a rotate or slide special move: position is the child index
   * in the grid, bubbleId the logical board position, and x and y the view's on-screen offset, so
   * cancelSpecialMove can put every view back.
   */
  class SavedCell {
    int position;
    int bubbleId;
    float x;
    float y;
  }

  /**
   * Tuning for one difficulty level. A refilled bubble gets a bonus when a random draw exceeds
   * bonusThreshold; a second draw then picks the kind, with later thresholds overriding earlier
   * ones. The max fields cap the counters when bonuses land, and letterRange limits the Endurance
   * letter pool.
   */
  private class Difficulty {
    /**
     * At 0.8 about one refilled bubble in five carries a bonus; levels 1 and 2 raise this to 0.85
     * and 0.87, and levels 3 to 9 to 0.9, about one in ten.
     */
    double bonusThreshold = 0.8;
    double highTierThreshold = 0.9;
    double midTierThreshold = 0.75;
    double lowTierThreshold = 0.6;
    double lifeThreshold = 0.8;
    double swapThreshold = 0.55;
    double timeThreshold = 0.3;
    double popThreshold = 0.0;
    /**
     * Random.nextDouble() is below 1.0, so at this default no bomb can appear; onCreate lowers it
     * to 0.9 for levels 3 to 9.
     */
    double bombThreshold = 1.0;
    /**
     * Caps applied in onScoreAnimFinished when bonus pops, swaps or lives arrive, and used by the
     * convert dialog to size its sliders.
     */
    int maxPops = 20;
    int maxSwaps = 20;
    int maxLives = 5;
    /**
     * In Endurance only the first letterRange characters of letterBag can be drawn; onCreate
     * shrinks it level by level from 588 down to 61, so later levels draw from a shorter prefix of
     * the bag.
     */
    int letterRange = 737;
  }

  /**
   * One queued pop: bubbleId is a logical board position, not a grid child index, and soundId is
   * passed as it is to playSound when the pop starts.
   */
  private class PendingPop {
    int bubbleId;
    int soundId;

    PendingPop(int bubble, int sound) {
      bubbleId = bubble;
      soundId = sound;
    }
  }

  /**
   * Letters are repeated so that common ones come up more often; randomLetter takes a uniform
   * index into this string, or into a prefix of it in Endurance.
   */
  private final String letterBag = "AAAAAABCCDDEEEEEEFGHIIIJKLLLMMNNNOOOOPPQRRRRSSSSSSTTTUUVWXYYZAAAAAABBCCDDDEEEEEEEFGGHHIIIIKKLLLMMNNNOOOOOPPRRRRSSSSSSSTTTUUUWYYAAAAAABBCCDDEEEEEEEFGGHHIIIIKLLLLMMNNNOOOOOPPRRRRSSSSSSTTTTUUUVWYYAAAAAAABCCDDDEEEEEEEFGHHIIIIKKLLLMMNNNOOOOOPPRRRRSSSSSSSTTTUUWYYAAAAAABBCCDDEEEEEEEFFGGHHIIIIKKLLLLMMNNNOOOOOPPRRRRSSSSSSTTTTUUUVWWYYZAAAAAABBCCDDDEEEEEEFGGHIIIIKLLLMMNNNOOOOPPRRRRSSSSSSSTTTUUUVWYYAAAAAAABCCDDEEEEEEEFGHHIIIIJKKLLLMMNNNOOOOOPPRRRRSSSSSSTTTUUWXYYAAAAAABBCCDDDEEEEEEEFGGHHIIIIKLLLLMMNNNOOOOOPPRRRRSSSSSSSTTTTUUUVWYYZAAAAAABBCCDDEEEEEEEFGGHHIIIIKKLLLMMNNNOOOOOPPRRRRSSSSSSTTTUUUVWYYAAAAAAABBCCDDDEEEEEEEFFGGHHIIIIJKKLLLLMMMNNNOOOOOPPPRRRRRSSSSSSSTTTTUUUVWWXYYYZAAAAAAABBCCDDDEEEEEEEFFGGHHIIIIKKLLLLMMMNNNOOOOOPPPRRRRRSSSSSSSTTTTUUUWWXYY";

  /**
   * Fresh boards redraw any of these letters; a popped bubble that refills with one gets a bonus
   * of 5 pops or 5 swaps in setupBubble.
   */
  private final String rareLetters = "JQXZ";

  /**
   * Set when onCreate throws; onPause then skips all saving for this instance.
   */
  private boolean abandoned = false;
  private SoundPool soundPool;
  private AudioManager audioManager;
  /**
   * Keys 1 to 9 map to the values SoundPool.load returned; playSound hands its argument straight
   * to SoundPool.play, so callers use the same numbers 1 to 9.
   */
  HashMap<Integer, Integer> soundIds;
  private View decorView;
  /**
   * System UI flags for full-screen sticky immersive mode, reapplied on focus, on resume, on each
   * dialog and whenever the bars come back.
   */
  private int immersiveFlags;

  /**
   * Tags what a ScoreAnimView carries so onScoreAnimFinished knows which counter to change;
   * setupBubble also uses it to pick a bonus kind.
   */
  public enum ScoreType {TIME, POPS, SWAPS, LIFE, SCORE, NONE, BOMB}

  private PopWordApplication app;

  private LeaderboardMode[] gameModes = {
      LeaderboardMode.ENDURANCE,
      LeaderboardMode.TIMED,
      LeaderboardMode.WORDS,
      LeaderboardMode.TARGET,
      LeaderboardMode.QUICKEST_SCORERS
  };

  private int wordsPlayed;
  private int score = 0;
  private int pops = 0;
  private int swaps = 0;
  private int lives = 0;
  private ArrayList<HighScoreEntry> highScores;
  /**
   * Letters by logical position, 0 to 24; it is also the list the grid adapter was built from, and
   * processPendingPops and onPop use it to avoid refilling a bubble with the letter it just lost.
   */
  private ArrayList<String> boardLetters;
  private ArrayAdapter boardAdapter;

  /**
   * A value of -1 means the counter has not been measured yet; the layout listener fills each
   * once, and score animations fly to these points.
   */
  private float scoreX = -1;
  private float scoreY;
  private float timerX = -1;
  private float timerY;
  private float popsX = -1;
  private float popsY;
  private float swapsX = -1;
  private float swapsY;
  private float livesX = -1;
  private float livesY;
  private float streakX;
  private float streakY;
  /**
   * Offset of the scores panel after the layout listener shifts it, added to every counter
   * coordinate.
   */
  private float boardOffsetX = 0;
  private float boardOffsetY = 0;
  private int cellSize;

  /**
   * Counts animations that must finish before the board is judged: each tapped pop, chained
   * bubble, swap or special-move slide and score animation adds one, and onAppearEnd, onSlideEnd
   * and onScoreAnimFinished each take one away.
   */
  private int pendingAnimations = 0;
  private PopWordApplication.GameMode gameMode;

  /**
   * Wall-clock time of the last tick that was counted; tick acts only once 100 ms have passed
   * since it.
   */
  private long lastTick;
  private long elapsedTime = 0;
  /**
   * Milliseconds left in a timed game, set for a new game to gameMode.timeLimit() * 100; TIME
   * bonuses add amount * 1000 and tick subtracts the real time passed.
   */
  private long timeRemaining;
  /**
   * Non-null only while the timer loop runs; stopTimer clears it so the running task does not post
   * itself again.
   */
  private Handler uiHandler = null;

  /**
   * Runs tick and posts itself again every 100 ms as long as uiHandler is set; stopTimer nulls
   * this field and startTimerTask builds an equivalent one when needed.
   */
  private Runnable timerTask = new Runnable() {
    @Override
    public void run() {
      tick();
      if (uiHandler != null) {
        uiHandler.postDelayed(this, 100);
      }
    }
  };

  private WordDictionary wordFinder;
  /**
   * True when there was no saved board, so the layout listener keeps the random letters instead of
   * restoring saved cells.
   */
  private boolean freshBoard = true;
  /**
   * Saved cells indexed by logical position; read in the layout listener and rebuilt by
   * saveGameState.
   */
  private BubbleState[] savedBubbles;
  private boolean started = false;
  /**
   * One entry per level, filled with defaults and then adjusted in onCreate.
   */
  private Difficulty[] difficulties = new Difficulty[difficultyLevels];
  private int difficultyIndex = 0;
  private GameStateFragment gameState;
  private boolean gameEnded;
  private GameEndReason endReason;
  private long endedAt;

  /**
   * Time of the last accepted word; 0 means no word yet, which makes the first word set the streak
   * to 0 instead of raising it.
   */
  private long lastWordTime;
  /**
   * Runs from 0 to 20: a word within 5 seconds of the previous one adds one, and tick removes one
   * per second after 8 seconds without a word.
   */
  private int streak;
  private long lastStreakDecay;
  private int bestStreak;
  /**
   * Longest run of counted ticks spent at streak 20; the diamond streak achievement needs 600, at
   * least a minute since each counted tick is 100 ms or more.
   */
  private long bestStreakTicks = 0;
  private long streakTicks;
  /**
   * Reset by each settled board, by startTimer and by showHint; tick shows a hint once it is more
   * than 20 seconds old.
   */
  private long lastActivity;
  private int bombsDefused;

  /**
   * Current Target level; clearSavedGame stores it under TARGET_LEVEL so the next Target game
   * starts there.
   */
  private int targetLevel;
  /**
   * After setupTargetLevel this reads ",W1,W2,W3,W4,W5," and markTargetWord removes each found
   * word; once fewer than 3 characters remain, only "," is left and the level is complete.
   */
  private String targetWords;
  /**
   * Found Target words as ",W1,W2,", saved with the game and replayed through markTargetWord on
   * restore.
   */
  private String foundTargetWords;
  private boolean targetComplete;
  /**
   * Shared with the listeners built in shakeView, so starting a new shake before the last one ends
   * moves its target.
   */
  private View shakingView;
  private float shakeOriginX;
  private float shakeOriginY;
  private boolean shakeHorizontal;
  /**
   * Non-null while a tutorial step is on screen; randomLetter, setupBubble, the swap, chain and
   * settle handlers and showHint all behave differently while it is set.
   */
  private TutorialStep tutorialStep;
  private int tutorialStepIndex;
  /**
   * Scripted letters from resources; while a tutorial step is set, randomLetter returns them in
   * order from tutorialLetterIndex.
   */
  private String tutorialLetters;
  /**
   * showTutorial sets this for each step so refills draw the letters that step expects.
   */
  private int tutorialLetterIndex;
  private AdView adView;
  private InterstitialAd interstitialAd;
  private Dialog buyDialog;
  /**
   * The bubble chosen first in a special move; later handlers act on it.
   */
  BubbleView specialBubble;
  /**
   * While true, no other special move, convert dialog or bank dialog can start; onPause cancels an
   * open move.
   */
  private boolean specialMoveActive = false;
  ImageView specialHighlight;
  AnimationDrawable specialAnimation;
  /**
   * View id of the special-move button that was tapped; resetSpecialMove sets it back to 0.
   */
  int activeSpecialId;
  /**
   * Difference between the two swiped positions in a slide move: 1 or -1 along a row, 5 or -5 down
   * or up a column.
   */
  int slideDirection;
  private int screenWidth;
  private boolean adsRemoved = false;
  /**
   * True while a tutorial step is shown; special moves and the bank dialogs ignore taps then.
   */
  private boolean tutorialBusy = false;
  /**
   * Step that was being played when the player went wrong; the hint steps show it under stepIndex
   * - 1, so when onStepComplete receives that number it calls showTutorial(step + 1) and the
   * failed step runs again.
   */
  private int tutorialAnswerStep;
  private String tutorialWord;
  /**
   * Saved cells for the current rotate or slide, in the same order as selectedBubbles.
   */
  private ArrayList<SavedCell> savedCells;
  /**
   * Bubbles taking part in a rotate or slide, in the order addSpecialCell added them; the rotation
   * and slide code turns that order into the direction of movement.
   */
  private ArrayList<BubbleView> selectedBubbles;
  /**
   * Pops are played one at a time: processPendingPops starts the head of the queue and onPop calls
   * it again for the next.
   */
  private ArrayList<PendingPop> pendingPops = new ArrayList<>();
  /**
   * The free-pick bubble's letter before any change, put back by cancelSpecialMove.
   */
  char pickedLetter;
  /**
   * Null until the inventory query succeeds and "ERROR" if it threw; setupBuyDialog shows the
   * not-available panel in both cases.
   */
  private String price10;
  private String price20;
  private String price50;
  /**
   * Part of the purchase payload; onConsumeFinished rebuilds the expected payload from this field,
   * so the bank is credited only when the payload matches the one from the latest buyBubbles call.
   */
  private String purchaseTimestamp;
  /**
   * State of the open convert dialog: the bank when it opened, the counters when it opened, and
   * how many bubbles each slider has taken.
   */
  private int bankSnapshot;
  private TextView bankForPops;
  private TextView bankForSwaps;
  private int popsBase;
  private TextView popsCountView;
  private int popsConverted;
  private int swapsBase;
  private TextView swapsCountView;
  private int swapsConverted;
  /**
   * Set when pause is tapped while animations run; the next finished score animation then exits
   * the game.
   */
  private boolean pauseRequested = false;
  private boolean tutorialAdvancing;
  /**
   * Stops showLevelEnd from building a second dialog for the same level; setupTargetLevel clears
   * it.
   */
  private boolean levelEnded = false;
  private boolean soundEnabled;
  private boolean animationsEnabled;

  /**
   * Builds the whole screen in one guarded block: window flags, typefaces, billing, dictionary and
   * difficulty table, then restores game state from the retained fragment or preferences, sets up
   * sounds, counters, Target words and ads. Placing the bubbles and measuring counter positions
   * waits for the board's first layout, when its child views exist.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    Log.d("onCreate", "Starting");

    // Any exception in setup marks the activity abandoned and finishes it, so onPause will not
    // save a half-built game.
    try {

      setContentView(R.layout.activity_new_game);

      // keep the screen on while playing game
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      getWindow().setBackgroundDrawableResource(R.drawable.main_background);

      DisplayMetrics dm = new DisplayMetrics();
      getWindowManager().getDefaultDisplay().getMetrics(dm);
      // Screen width in pixels, used by the tutorial panel's slide animations.
      screenWidth = dm.widthPixels;

      decorView = getWindow().getDecorView();
      immersiveFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
          | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
          | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_FULLSCREEN
          | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
      // Listens for the system bars returning and hides them again with immersiveFlags.
      keepImmersive(decorView);

      labelTypeface = Typeface.createFromAsset(getAssets(), "fonts/JandaManateeSolid.ttf");
      boldTypeface = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Bold.ttf");

      app = (PopWordApplication) getApplicationContext();

      // In a trial the generator gets a fixed seed, so letters and bonuses come out the same each
      // run; an empty bubble bank is set to 10.
      if (app.trialActive) {
        random = new Random(1L);
        if (Integer.parseInt(app.getStringOrDefault("BUBBLE_BANK", "0")) == 0) {
          app.putEncryptedString("BUBBLE_BANK", "10");
        }
      } else {
        random = new Random();
      }

      // The restricted list is kept as a Base64 string resource and decoded once here; only
      // showHint reads it.
      byte[] data = Base64.decode(getResources().getString(R.string.restricted_words), Base64.DEFAULT);
      restrictedWords = new String(data);

      billingHelper = new IabHelper(this, app.getLicenseKey());

      // Setup completes asynchronously; on success the three bubble packs are queried and
      // billingPurchaseListener fills in prices and consumes leftovers. A failed setup or query
      // leaves the prices null, so the buy dialog reports bubbles as unavailable.
      billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                        @Override
                        public void onIabSetupFinished(IabResult result) {
                          if (!result.isSuccess()) {
                            return;
                          }
                          List<String> additionalSkuList = new ArrayList<>();
                          additionalSkuList.add("10_bubbles");
                          additionalSkuList.add("20_bubbles");
                          additionalSkuList.add("50_bubbles");
                          try {
                            billingHelper.queryInventoryAsync(true, additionalSkuList, null, billingPurchaseListener);
                          } catch (Exception e) {
                          }
                        }
                      }

      );

      gameMode = app.getGameMode();

      // The dictionary validates chained words and searches the board for words and hints.
      wordFinder = WordDictionary.getInstance(this, gameMode, 5);
      wordFinder.setListener(this);

      // All ten levels start from the defaults. Example: at level 3 in Endurance a bonus bubble
      // with a kind draw of 0.95 passes the swap (0.5), life (0.75) and bomb (0.9) thresholds and
      // becomes a bomb; in a timed game the bomb branch is skipped and it becomes a life.
      for (int i = 0; i < difficultyLevels; i++) {
        difficulties[i] = new Difficulty();
      }
      difficulties[1].bonusThreshold = 0.85;
      difficulties[1].letterRange = 588;
      difficulties[2].bonusThreshold = 0.87;
      difficulties[2].letterRange = 523;
      // Levels 3 to 9 share one setting: fewer bonuses, more swaps and lives, and bombs when the
      // kind draw exceeds 0.9.
      for (int i = 3; i < difficultyLevels; i++) {
        difficulties[i].bonusThreshold = 0.9;
        difficulties[i].timeThreshold = 0.3;
        difficulties[i].swapThreshold = 0.5;
        difficulties[i].lifeThreshold = 0.75;
        difficulties[i].bombThreshold = 0.9;
      }

      // Each higher level draws Endurance letters from a shorter prefix of letterBag.
      difficulties[3].letterRange = 454;
      difficulties[4].letterRange = 390;
      difficulties[5].letterRange = 327;
      difficulties[6].letterRange = 257;
      difficulties[7].letterRange = 193;
      difficulties[8].letterRange = 127;
      difficulties[9].letterRange = 61;

      DisplayMetrics metrics = new DisplayMetrics();
      getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
      // Board cell width from resources; the grid has five columns, giving the 5 by 5 board of 25
      // cells.
      cellSize = (int) getResources().getDimension(R.dimen.cell_size);

      // Set up the board grid
      BoardView boardView = (BoardView) findViewById(R.id.boardDisplay);
      boardView.setColumnWidth(cellSize);
      boardView.setNumColumns(5);
      // NORMAL lets the board report taps, swaps and chains; special moves switch to other modes
      // and resetSpecialMove restores this one.
      boardView.moveMode = BoardView.MoveMode.NORMAL;

      soundEnabled = app.getBoolean("PLAY_SOUND", true);
      animationsEnabled = app.getBoolean("ANIMATE", true);
      // Ads count as removed if the purchase flag is stored in encrypted preferences or the
      // application already knows of a purchase.
      if (getPrefValue("remove_ads").equals("PURCHASED")) {
        adsRemoved = true;
      } else {
        adsRemoved = app.adsPurchased;
      }
      // Prefixing "0" turns an empty stored value into 0 and leaves a number unchanged, so "3"
      // becomes "03" and parses as 3.
      tutorialStepIndex = Integer.parseInt("0" + app.getString("TUTORIAL_STEP"));
      tutorialLetters = getResources().getString(R.string.tutorial_letters);

      // find or create a retained GameState instance
      FragmentManager fragmentManager = getFragmentManager();
      // The fragment is retained across configuration changes, so when the activity is recreated
      // the live game is read back from it and preferences are not consulted.
      gameState = (GameStateFragment) fragmentManager.findFragmentByTag("GAME");

      // if gameState is null, this is the first instantiation
      if (gameState == null) {
        gameState = new GameStateFragment();
        String stateData = null;
        // The tutorial applies while fewer than nine steps are done and no Endurance high score is
        // stored; step 0 loads a fixed starting board from resources and later steps resume the
        // saved tutorial game.
        if (tutorialStepIndex < 9 && app.getString(LeaderboardMode.ENDURANCE.leaderboardId()).length() == 0) {
          if (tutorialStepIndex == 0) {
            gameState.parse(getResources().getString(R.string.tutorial_start));
          } else {
            stateData = app.getString("SAVED_TUTORIAL_GAME");
          }
        } else {
          // Outside the tutorial each mode has its own saved slot; other modes never resume a
          // game.
          Log.d("oncreate", "looking for saved game");
          switch (gameMode) {
            case ENDURANCE:
              stateData = app.getString("SAVED_ENDURANCE_GAME");
              break;
            case TIMED:
              stateData = app.getString("SAVED_TIMED_GAME");
              break;
            case TARGET:
              stateData = app.getString("SAVED_TARGET_GAME");
              break;
            default:
              break;
          }
        }
        // An empty or missing save means a new game; a new Target game starts at the stored
        // TARGET_LEVEL.
        if (stateData != null && stateData.length() > 0) {
          gameState.parse(stateData);
        } else {
          if (gameMode == PopWordApplication.GameMode.TARGET) {
            targetLevel = Integer.parseInt(app.getStringOrDefault("TARGET_LEVEL", "0"));
          }
        }
        // Registering under "GAME" is what lets a recreated activity find this fragment again.
        fragmentManager.beginTransaction().add(gameState, "GAME").commit();
      }

      // Each GameState field is read back into the variable of the same name, which saveGameState
      // writes into it. Change this list and the setter list in saveGameState together, or
      // restored games will mix up their counters.
      score = gameState.getScore();
      timeRemaining = gameState.getTimeRemaining();
      elapsedTime = gameState.getElapsedTime();
      pops = gameState.getPops();
      swaps = gameState.getSwaps();
      lives = gameState.getLives();
      wordsPlayed = gameState.getWordsPlayed();
      pendingAnimations = gameState.getPendingAnimations();
      difficultyIndex = gameState.getDifficultyIndex();
      gameEnded = gameState.isGameEnded();
      endReason = gameState.getEndReason();
      endedAt = gameState.getEndedAt();
      streak = gameState.getStreak();
      lastWordTime = gameState.getLastWordTime();
      bestStreak = gameState.getBestStreak();
      bombsDefused = gameState.getBombsDefused();
      // Keeps the higher of the stored TARGET_LEVEL and the level held in the fragment.
      if (gameState.getTargetLevel() > targetLevel) {
        targetLevel = gameState.getTargetLevel();
      }
      targetWords = gameState.getTargetWords();
      foundTargetWords = gameState.getFoundTargetWords();
      // Null when the fragment held no board; the check below then starts a fresh game.
      savedBubbles = gameState.getCells();

      // Initialize the board letters
      boardLetters = new ArrayList<>(25);
      // Placeholder letters give the adapter 25 items, so the grid creates 25 bubble views; real
      // letters are set in the layout listener.
      for (int i = 0; i < 25; i++) {
        boardLetters.add(" ");
      }

      try {
        if (gameMode == null) {
          gameMode = PopWordApplication.GameMode.ENDURANCE;
        }

        // Start a fresh game if there is no saved board
        if (savedBubbles == null) {
          // A new game takes its starting pops, swaps, lives and time from the game mode.
          freshBoard = true;
          pops = gameMode.startPops();
          swaps = gameMode.startSwaps();
          lives = gameMode.startLives();
          pendingAnimations = 0;
          score = 0;
          timeRemaining = gameMode.timeLimit() * 100;
          elapsedTime = 0;
          gameEnded = false;
        } else {
          freshBoard = false;
        }
      } catch (Exception ex) {
      }

      // The grid builds one bubble view per list entry from the bubble layout.
      boardAdapter = new ArrayAdapter<>(this, R.layout.bubble, boardLetters);
      boardView.setAdapter(boardAdapter);

      TextView scoreView = (TextView) findViewById(R.id.score);
      // "%,6d" groups thousands and pads to six characters, so 1234 shows as " 1,234".
      scoreView.setText(String.format("%,6d", score));

      TextView timerView = (TextView) findViewById(R.id.timer);
      timerView.setText("00:00");

      TextView elapsedTimeView = (TextView) findViewById(R.id.elapsedTime);
      elapsedTimeView.setText("00:00");
      TextView wordsPlayedView = (TextView) findViewById(R.id.words_played);
      wordsPlayedView.setText(String.format("%,4d", wordsPlayed));

      audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
      // Up to eight sounds can play at once on the music stream.
      soundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 100);
      soundIds = new HashMap<>();
      // Keys 1 to 5 are the pop sounds, 6 the swap, 7 the buzz, 8 the not-a-word sound and 9 the
      // bomb; playSound callers use these numbers.
      soundIds.put(1, soundPool.load(this, R.raw.pop, 1));
      soundIds.put(2, soundPool.load(this, R.raw.pop1, 2));
      soundIds.put(3, soundPool.load(this, R.raw.pop2, 3));
      soundIds.put(4, soundPool.load(this, R.raw.pop3, 4));
      soundIds.put(5, soundPool.load(this, R.raw.pop4, 5));
      soundIds.put(6, soundPool.load(this, R.raw.swap, 6));
      soundIds.put(7, soundPool.load(this, R.raw.buzz, 7));
      soundIds.put(8, soundPool.load(this, R.raw.not_a_word, 8));
      soundIds.put(9, soundPool.load(this, R.raw.bomb, 9));

      updateCounters();

      // Only the timed game shows the countdown
      if (gameMode != PopWordApplication.GameMode.TIMED) {
        findViewById(R.id.timer).setVisibility(View.GONE);
        findViewById(R.id.timeLabel).setVisibility(View.GONE);
      }
      // The tick loop runs in every mode, for the elapsed clock, streak decay and hints, even
      // where the countdown is hidden.
      startTimer();

      ((TextView) findViewById(R.id.pops_left_label)).setTypeface(labelTypeface);
      ((TextView) findViewById(R.id.pops_left)).setTypeface(labelTypeface);

      ((TextView) findViewById(R.id.swaps_left_label)).setTypeface(labelTypeface);
      ((TextView) findViewById(R.id.swaps_left)).setTypeface(labelTypeface);

      ((TextView) findViewById(R.id.lives_left)).setTypeface(labelTypeface);

      ((TextView) findViewById(R.id.timeLabel)).setTypeface(labelTypeface);
      ((TextView) findViewById(R.id.timer)).setTypeface(labelTypeface);

      ((TextView) findViewById(R.id.elapsedTimeLabel)).setTypeface(labelTypeface);
      ((TextView) findViewById(R.id.elapsedTime)).setTypeface(labelTypeface);

      ((TextView) findViewById(R.id.scoreLabel)).setTypeface(labelTypeface);
      ((TextView) findViewById(R.id.score)).setTypeface(labelTypeface);

      ((TextView) findViewById(R.id.played)).setTypeface(labelTypeface);

      ((TextView) findViewById(R.id.streak_header)).setTypeface(labelTypeface);

      TextView gameOverView = (TextView) findViewById(R.id.game_over);
      gameOverView.setVisibility(View.GONE);
      gameOverView.setTypeface(labelTypeface);

      TextView gameOverReasonView = (TextView) findViewById(R.id.game_over_reason);
      gameOverReasonView.setVisibility(View.GONE);
      gameOverReasonView.setTypeface(labelTypeface);

      ((TextView) findViewById(R.id.words_played)).setTypeface(labelTypeface);

      ((TextView) findViewById(R.id.special_move_info)).setTypeface(labelTypeface);

      ((Button) findViewById(R.id.quit)).setTypeface(labelTypeface);
      ((Button) findViewById(R.id.pause)).setTypeface(labelTypeface);

      LinearLayout targetList = (LinearLayout) findViewById(R.id.targetList);
      if (gameMode == PopWordApplication.GameMode.TARGET) {
        targetList.setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.targetLevel)).setTypeface(labelTypeface);
        // Level 0 means no level was stored, so Target play starts at level 1.
        if (targetLevel == 0) {
          targetLevel = 1;
        }
        setupTargetLevel();
        // The found list is cleared first because markTargetWord adds each word back as it is
        // replayed; an empty list splits into one empty word, which matches no bubble.
        String[] targetWords = foundTargetWords.split(",");
        foundTargetWords = "";
        for (String word : targetWords) {
          markTargetWord(word);
        }
      } else {
        targetList.setVisibility(View.GONE);
      }

      // A zero change still writes the bank (10 when nothing is stored, capped at 99) and
      // refreshes its label and icons.
      addBubbleBank(0);

      updateBubbleBankIcons();

      // Starts the 20-second idle-hint clock from now.
      lastActivity = System.currentTimeMillis();

      MobileAds.initialize(this, getResources().getString(R.string.ad_publisher_id));

      // Look up the AdView as a resource and load a request.
      adView = (AdView) findViewById(R.id.ad_view);

      // In test mode the banner request registers fixed test devices.
      AdRequest adRequest;
      if (app.testAds) {
        adRequest =
            new AdRequest.Builder().addTestDevice("C8FAF86B6D1C96CDAD655B8AC6DEA26B")
                .addTestDevice("A89FEB9D09D2358D7045EBB89D9143C1")
                .build();
      } else {
        adRequest = new AdRequest.Builder().build();
      }
      if (tutorialStepIndex < 9) {
      }

      // The banner loads only when ads have not been removed.
      if (!adsRemoved) {
        adView.loadAd(adRequest);
      }

      // prepare interstitial
      interstitialAd = new InterstitialAd(this);
      if (app.testAds) {
        interstitialAd.setAdUnitId(getResources().getString(R.string.test_interstitial_ad_unit_id));
      } else {
        interstitialAd.setAdUnitId(getResources().getString(R.string.end_game_ad_unit_id));
      }
      // When the interstitial closes, an ended game goes to the game-over dialog through
      // onInterstitialClosed and a running game to the level-complete dialog.
      interstitialAd.setAdListener(new AdListener() {
        @Override
        public void onAdClosed() {
          if (gameEnded) {
            onInterstitialClosed();
          } else {
            showLevelEnd(false);
          }
        }
      });

      // The interstitial is preloaded so it can show as soon as a level or game ends.
      if (!adsRemoved) {
        loadInterstitial();
      }

      // Whatever flag was restored from the fragment, the game starts as running.
      gameEnded = false;

      // Fix the layout to accommodate for the word list on the left of the screen
      boardView.getViewTreeObserver().addOnGlobalLayoutListener(
          new ViewTreeObserver.OnGlobalLayoutListener() {
            // Runs after the board's first layout, when the bubble views exist: it shifts the
            // board and scores panel, fills or restores every bubble, measures the counters as
            // animation targets, removes itself, and starts the tutorial if needed.
            @Override
            public void onGlobalLayout() {

              float xOffset = 0;

              // Outside Target mode the board and scores panel move right by the word-list width;
              // in Target mode the scores panel moves by the width of the target list.
              if (gameMode != PopWordApplication.GameMode.TARGET) {
                View wholeBoard = findViewById(R.id.wholeBoard);
                xOffset = getResources().getDimension(R.dimen.word_list_width);
                wholeBoard.setX(wholeBoard.getX() + xOffset);
                View scoresEtc = findViewById(R.id.scores_etc);
                if (null != scoresEtc) {
                  scoresEtc.setX(scoresEtc.getX() + xOffset);
                  boardOffsetX = scoresEtc.getX();
                  boardOffsetY = scoresEtc.getY();
                  if (gameMode == PopWordApplication.GameMode.TARGET) {
                    scoresEtc.setX(boardOffsetX + getResources().getDimension(R.dimen.target_label_width));
                    boardOffsetX += getResources().getDimension(R.dimen.target_label_width);
                  }
                }
              } else {
                View scoresEtc = findViewById(R.id.scores_etc);
                if (null != scoresEtc) {
                  View targetList = findViewById(R.id.targetList);
                  xOffset = targetList.getWidth();
                  scoresEtc.setX(scoresEtc.getX() + xOffset);
                  boardOffsetX = scoresEtc.getX();
                  boardOffsetY = scoresEtc.getY();
                }
              }

              // Fill the board with letters, restoring a saved board if there is one
              GridView grid = (GridView) findViewById(R.id.boardDisplay);
              // Every child first gets a random letter and the sway setting; a restored board then
              // overwrites letter, bonuses and bomb state from savedBubbles[counter].
              for (int counter = 0; counter < grid.getChildCount();
                   counter++) {

                BubbleView bubble = (BubbleView)
                    grid.getChildAt(counter).findViewById(R.id.txtBubble);
                setupBubble(bubble, true);
                bubble.position = counter;
                bubble.startSway();
                // A restored board puts saved position i into child i and resets position to i, so
                // child order and logical order match again after a restore.
                if (!freshBoard) {
                  bubble.position = counter;
                  bubble.setText(savedBubbles[counter].letter);
                  bubble.setBonusPops(savedBubbles[counter].bonusPops);
                  bubble.setBonusSwaps(savedBubbles[counter].bonusSwaps);
                  bubble.setBonusTime(savedBubbles[counter].bonusTime);
                  bubble.setBonusLives(savedBubbles[counter].bonusLives);
                  // A saved bomb is restored with its remaining countdown.
                  if (savedBubbles[counter].bomb) {
                    bubble.setBomb(savedBubbles[counter].countdown, false);
                  }
                }
              }

              // positions of the counters, used as animation targets
              int[] coords = new int[2];

              // Each counter is measured once; its target is the horizontal centre and top of the
              // counter view, shifted by the board offset.
              if (timerX == -1) {
                TextView timerView = (TextView) findViewById(R.id.timer);
                timerView.getLocationOnScreen(coords);
                timerX = timerView.getX() + timerView.getWidth() / 2 + boardOffsetX;
                timerY = timerView.getY() + boardOffsetY;
              }
              if (popsX == -1) {
                TextView popsLeftView = (TextView) findViewById(R.id.pops_left);
                popsLeftView.getLocationOnScreen(coords);
                popsX = popsLeftView.getX() + popsLeftView.getWidth() / 2 + boardOffsetX;
                popsY = popsLeftView.getY() + boardOffsetY;
              }
              if (swapsX == -1) {
                TextView swaps_left = (TextView) findViewById(R.id.swaps_left);
                swaps_left.getLocationOnScreen(coords);
                swapsX = swaps_left.getX() + swaps_left.getWidth() / 2 + boardOffsetX;
                swapsY = swaps_left.getY() + boardOffsetY;
              }
              if (livesX == -1) {
                TextView lives_left = (TextView) findViewById(R.id.lives_left);
                lives_left.getLocationOnScreen(coords);
                livesX = lives_left.getX() + lives_left.getWidth() / 2 + boardOffsetX;
                livesY = lives_left.getY() + boardOffsetY;
              }
              if (scoreX == -1) {
                TextView score = (TextView) findViewById(R.id.score);
                score.getLocationOnScreen(coords);
                scoreX = score.getX() + score.getWidth() / 2 + boardOffsetX;
                scoreY = score.getY() + boardOffsetY;
              }

              // The streak meter's position is where streak bonus animations start.
              View streak = findViewById(R.id.streak);
              streakX = streak.getX() + boardOffsetX;
              streakY = streak.getY() + boardOffsetY;
              updateStreakRotation();

              // Remove our listener so we don't get called again
              grid.getViewTreeObserver().removeOnGlobalLayoutListener(this);

              // Same condition as the tutorial check in onCreate; the step shown is the saved step
              // index.
              if (tutorialStepIndex < 9 && app.getString(LeaderboardMode.ENDURANCE.leaderboardId()).length() == 0) {
                showTutorial(tutorialStepIndex);
              }
            }
          }
      );

    } catch (Exception ex) {
      // Finishing here stops a broken game from being played or saved.
      abandoned = true;
      Log.d("OnCreate", "Error occurred - abandonning");
      finish();
    }
  }

  /**
   * Focus returns after dialogs and other windows, so immersive mode is applied again.
   */
  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    if (hasFocus) {
      decorView.setSystemUiVisibility(immersiveFlags);
    }
  }

  /**
   * Icons show what the bank can afford: rotate and slide cost 1 bubble, free swap 2 and free pick
   * 3, the same costs highlightSpecialMove checks and the special moves charge.
   */
  private void updateBubbleBankIcons() {
    int bubbleBank = Integer.parseInt(app.getStringOrDefault("BUBBLE_BANK", "0"));
    ImageView specialMove = (ImageView) findViewById(R.id.special_rotate);
    if (bubbleBank < 1) {
      specialMove.setImageResource(R.drawable.rotate_none);
    } else {
      specialMove.setImageResource(R.drawable.rotate);
    }
    specialMove = (ImageView) findViewById(R.id.special_slide);
    if (bubbleBank < 1) {
      specialMove.setImageResource(R.drawable.slide_none);
    } else {
      specialMove.setImageResource(R.drawable.slide);
    }
    specialMove = (ImageView) findViewById(R.id.special_freeswap);
    if (bubbleBank < 2) {
      specialMove.setImageResource(R.drawable.freeswap_none);
    } else {
      specialMove.setImageResource(R.drawable.freeswap);
    }
    specialMove = (ImageView) findViewById(R.id.special_freepick);
    if (bubbleBank < 3) {
      specialMove.setImageResource(R.drawable.freepick_none);
    } else {
      specialMove.setImageResource(R.drawable.freepick);
    }
  }

  /**
   * Checks all five target bubbles, so every bubble showing the word pops and is added to the
   * found list, then removes ",WORD," from targetWords. Example: ",CAT,DOG," with DOG becomes
   * ",CAT,"; a word that is not a target changes nothing.
   */
  private void markTargetWord(String word) {
    BubbleView targetWord = (BubbleView) findViewById(R.id.targetWord1);
    markWord(targetWord, word);
    targetWord = (BubbleView) findViewById(R.id.targetWord2);
    markWord(targetWord, word);
    targetWord = (BubbleView) findViewById(R.id.targetWord3);
    markWord(targetWord, word);
    targetWord = (BubbleView) findViewById(R.id.targetWord4);
    markWord(targetWord, word);
    targetWord = (BubbleView) findViewById(R.id.targetWord5);
    markWord(targetWord, word);
    targetWords = targetWords.replace("," + word + ",", ",");
  }

  /**
   * Rewrites all four counter labels from the fields after several change at once.
   */
  private void updateCounters() {
    TextView popsLeftView = (TextView) findViewById(R.id.pops_left);
    popsLeftView.setText(String.valueOf(pops));
    TextView swapsLeftView = (TextView) findViewById(R.id.swaps_left);
    swapsLeftView.setText(String.valueOf(swaps));
    TextView livesLeftView = (TextView) findViewById(R.id.lives_left);
    livesLeftView.setText(String.valueOf(lives));
    TextView scoreView = (TextView) findViewById(R.id.score);
    scoreView.setText(String.format("%,6d", score));
  }

  /**
   * Loads this level's five words from the asset target.txt, whose lines read
   * "level,word1,...,word5"; the first line whose level matches is used. The file needs a line
   * with five words for every level reached, because the five bubbles below read words[0] to
   * words[4].
   */
  private void setupTargetLevel() {
    ((TextView) findViewById(R.id.targetLevel)).setText(String.format(getString(R.string.TargetLevel), targetLevel));
    targetComplete = false;
    levelEnded = false;

    try {
      targetWords = "";
      BufferedReader rdr = new BufferedReader(new InputStreamReader(getAssets().open("target.txt")));
      String s = rdr.readLine();
      while (s != null) {
        String[] parts = s.split(",");
        // A first field that is not a number makes parseInt throw.
        if (Integer.parseInt(parts[0]) == targetLevel) {
          targetWords = s.substring(s.indexOf(",") + 1);
          break;
        }
        s = rdr.readLine();
      }
      rdr.close();
    } catch (IOException e) {
      e.printStackTrace();
    }

    String[] words = targetWords.split(",");

    BubbleView targetWord = (BubbleView) findViewById(R.id.targetWord1);
    // Target bubbles do not report pops to the activity and draw dark text.
    targetWord.notifyOnPop = false;
    targetWord.blackText = true;
    targetWord.setText(words[0]);
    targetWord.startSway();

    targetWord = (BubbleView) findViewById(R.id.targetWord2);
    targetWord.notifyOnPop = false;
    targetWord.blackText = true;
    targetWord.setText(words[1]);
    targetWord.startSway();

    targetWord = (BubbleView) findViewById(R.id.targetWord3);
    targetWord.notifyOnPop = false;
    targetWord.blackText = true;
    targetWord.setText(words[2]);
    targetWord.startSway();

    targetWord = (BubbleView) findViewById(R.id.targetWord4);
    targetWord.notifyOnPop = false;
    targetWord.blackText = true;
    targetWord.setText(words[3]);
    targetWord.startSway();

    targetWord = (BubbleView) findViewById(R.id.targetWord5);
    targetWord.notifyOnPop = false;
    targetWord.blackText = true;
    targetWord.setText(words[4]);
    targetWord.startSway();

    // Wrapping in commas lets markTargetWord match the first and last words as ",WORD," too.
    targetWords = "," + targetWords + ",";
  }

  /**
   * Used when the interstitial closes after a game has ended and when no interstitial is shown
   * after the last pop.
   */
  private void onInterstitialClosed() {
    showLevelEnd(true);
  }

  /**
   * In test mode the interstitial request registers a fixed test device.
   */
  private void loadInterstitial() {
    AdRequest interstitialRequest;
    if (app.testAds) {
      interstitialRequest =
          new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
              .build();
    } else {
      interstitialRequest =
          new AdRequest.Builder().build();
    }
    interstitialAd.loadAd(interstitialRequest);
  }

  /**
   * Encrypted preference read; an empty result means the key was never set.
   */
  private String getPref(String key) {
    return app.getDecryptedString(key);
  }

  /**
   * Each track is nested, so a higher tier is tried only after the lower threshold is met;
   * unlockAchievement pays bubbles (1, 2, 5 or 10) only the first time, so calling this after
   * every game credits new tiers only.
   */
  private void checkAchievements() {

    if (wordsPlayed >= 20) {
      unlockAchievement(getString(R.string.achievement_bronze_words_in_a_game), 1);
      if (wordsPlayed >= 100) {
        unlockAchievement(getString(R.string.achievement_silver_words_in_a_game), 2);
        if (wordsPlayed >= 250) {
          unlockAchievement(getString(R.string.achievement_gold_words_in_a_game), 5);
          if (wordsPlayed >= 500) {
            unlockAchievement(getString(R.string.achievement_diamond_words_in_a_game), 10);
          }
        }
      }
    }

    if (score >= 500) {
      unlockAchievement(getString(R.string.achievement_bronze_points_in_a_game), 1);
      if (score >= 5000) {
        unlockAchievement(getString(R.string.achievement_silver_points_in_a_game), 2);
        if (score >= 10000) {
          unlockAchievement(getString(R.string.achievement_gold_points_in_a_game), 5);
          if (score >= 20000) {
            unlockAchievement(getString(R.string.achievement_diamond_points_in_a_game), 10);
          }
        }
      }
    }

    if (bestStreak >= 5) {
      unlockAchievement(getString(R.string.achievement_bronze_streak), 1);
      if (bestStreak >= 10) {
        unlockAchievement(getString(R.string.achievement_silver_streak), 2);
        if (bestStreak >= 20) {
          unlockAchievement(getString(R.string.achievement_gold_streak), 5);
          // The diamond streak tier counts time held at streak 20 rather than the streak itself:
          // 600 counted ticks, at least a minute.
          if (bestStreakTicks >= 600) {
            unlockAchievement(getString(R.string.achievement_diamond_streak), 10);
          }
        }
      }
    }

    if (gameMode == PopWordApplication.GameMode.TIMED) {
      // Elapsed time is in milliseconds: 300000 is 5 minutes, 600000 is 10, 1200000 is 20 and
      // 1800000 is 30.
      if (elapsedTime >= 300000) {
        unlockAchievement(getString(R.string.achievement_bronze_time_lord), 1);
        if (elapsedTime >= 600000) {
          unlockAchievement(getString(R.string.achievement_silver_time_lord), 2);
          if (elapsedTime >= 1200000) {
            unlockAchievement(getString(R.string.achievement_gold_time_lord), 5);
            if (elapsedTime >= 1800000) {
              unlockAchievement(getString(R.string.achievement_diamond_time_lord), 10);
            }
          }
        }
      }
    }

    // Read after saveLifetimeStats has added this game, so the lifetime tiers include it.
    int lifetimeWords = Integer.parseInt(app.getStringOrDefault("LIFETIME_WORDS", "0"));
    int lifetimePoints = Integer.parseInt(app.getStringOrDefault("LIFETIME_POINTS", "0"));
    int lifetimeBombs = Integer.parseInt(app.getStringOrDefault("LIFETIME_BOMBS", "0"));

    if (lifetimeBombs >= 1) {
      unlockAchievement(getString(R.string.achievement_bronze_defuser), 1);
      if (lifetimeBombs >= 5) {
        unlockAchievement(getString(R.string.achievement_silver_defuser), 2);
        if (lifetimeBombs >= 10) {
          unlockAchievement(getString(R.string.achievement_gold_defuser), 5);
          if (lifetimeBombs >= 20) {
            unlockAchievement(getString(R.string.achievement_diamond_defuser), 10);
          }
        }
      }
    }

    if (lifetimeWords >= 1000) {
      unlockAchievement(getString(R.string.achievement_bronze_total_words), 1);
      if (lifetimeWords >= 10000) {
        unlockAchievement(getString(R.string.achievement_silver_total_words), 2);
        if (lifetimeWords >= 50000) {
          unlockAchievement(getString(R.string.achievement_gold_total_words), 5);
          if (lifetimeWords >= 100000) {
            unlockAchievement(getString(R.string.achievement_diamond_total_words), 10);
          }
        }
      }
    }

    if (lifetimePoints >= 10000) {
      unlockAchievement(getString(R.string.achievement_bronze_total_points), 1);
      if (lifetimePoints >= 100000) {
        unlockAchievement(getString(R.string.achievement_silver_total_points), 2);
        if (lifetimePoints >= 500000) {
          unlockAchievement(getString(R.string.achievement_gold_total_points), 5);
          if (lifetimePoints >= 1000000) {
            unlockAchievement(getString(R.string.achievement_diamond_total_points), 10);
          }
        }
      }
    }

    // The list is ",W1,W2,"; split keeps the leading empty field, so 19 words give 20 parts and
    // the achievement needs at least 19 different vowel-less words.
    if (getNoVowels().split(",").length > 19) {
      unlockAchievement(getString(R.string.achievement_say_what), 10);
    }

    if (targetLevel >= 10) {
      unlockAchievement(getString(R.string.achievement_bronze_target), 1);
      if (targetLevel >= 100) {
        unlockAchievement(getString(R.string.achievement_silver_target), 2);
        if (targetLevel >= 1500) {
          unlockAchievement(getString(R.string.achievement_gold_target), 5);
          // The diamond target tier needs a level above 3837; the lower tiers use at-least checks.
          if (targetLevel > 3837) {
            unlockAchievement(getString(R.string.achievement_diamond_target), 10);
          }
        }
      }
    }
  }

  /**
   * An empty stored value means the achievement is not yet held: it is marked UNLOCKED and the
   * bubbles are added. Returns true only when this call unlocked it.
   */
  private boolean unlockAchievement(String achievement, int bubbles) {
    String unlocked = getPref(achievement);
    if (unlocked.length() == 0) {
      app.putEncryptedString(achievement, "UNLOCKED");
      addBubbleBank(bubbles);
    }
    return unlocked.length() == 0;
  }

  /**
   * Adds this game's words, score and defused bombs to the stored lifetime totals; endGame calls
   * it once per ended game, just before achievements are checked.
   */
  private void saveLifetimeStats() {
    lifetimeWords = Integer.parseInt(app.getStringOrDefault("LIFETIME_WORDS", "0"));
    lifetimePoints = Integer.parseInt(app.getStringOrDefault("LIFETIME_POINTS", "0"));
    lifetimeBombs = Integer.parseInt(app.getStringOrDefault("LIFETIME_BOMBS", "0"));
    lifetimeWords += wordsPlayed;
    lifetimePoints += score;
    lifetimeBombs += bombsDefused;
    app.putEncryptedString("LIFETIME_WORDS", String.valueOf(lifetimeWords));
    app.putEncryptedString("LIFETIME_POINTS", String.valueOf(lifetimePoints));
    app.putEncryptedString("LIFETIME_BOMBS", String.valueOf(lifetimeBombs));

    checkAchievements();
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  /**
   * Stopping the timer here means time spent in the background is not counted.
   */
  @Override
  protected void onStop() {
    super.onStop();
    stopTimer();
  }

  /**
   * Each animation view is added to the content layout and counts as pending until
   * onScoreAnimFinished removes it.
   */
  private ScoreAnimView createScoreAnim() {
    LayoutInflater inflater = getLayoutInflater();
    RelativeLayout contentLayout = (RelativeLayout) findViewById(R.id.content);
    ScoreAnimView animView = (ScoreAnimView)
        inflater.inflate(R.layout.score_animator, null);

    contentLayout.addView(animView);
    pendingAnimations++;
    return animView;
  }

  /**
   * New bubbles (isNew) get a random letter with rare letters redrawn and follow the sway setting.
   * Refilled bubbles keep their letter and may get a bonus instead: a scripted one in tutorial
   * step 4, 5 pops or swaps for a rare letter, or a chance-based one from the difficulty table.
   */
  private void setupBubble(BubbleView bubble, boolean isNew) {
    int number = 0;
    bubble.setTypeface(boldTypeface);
    if (isNew) {
      // pick a random letter, avoiding the rare ones
      bubble.setText(randomLetter());
      // Redraws until the letter is not J, Q, X or Z, so fresh boards never start with rare
      // letters.
      while (rareLetters.contains(bubble.getText())) {
        bubble.setText(randomLetter());
      }
      bubble.swayEnabled = animationsEnabled;
    }
    // Cleared on every setup, new or refilled.
    bubble.scored = false;

    if (!isNew) {
      ScoreType scoreType = null;
      // In tutorial step 4 the first refill gets 2 bonus swaps and the step is marked completed,
      // so later refills get none.
      if (tutorialStep != null && !tutorialStep.completed) {
        switch (tutorialStep.stepIndex) {
          case 4:
            scoreType = ScoreType.SWAPS;
            number = 2;
            tutorialStep.completed = true;
            break;
          default:
            break;
        }
      } else if (rareLetters.contains(bubble.getText())) {
        // A rare letter comes with 5 pops or 5 swaps, chosen evenly.
        number = 5;
        scoreType = random.nextFloat() > 0.5F ? ScoreType.POPS : ScoreType.SWAPS;
      } else if (random.nextDouble() > difficulties[difficultyIndex].bonusThreshold) {
        double chance = random.nextDouble();
        if (chance > difficulties[difficultyIndex].lowTierThreshold) {
        }
        if (chance > difficulties[difficultyIndex].midTierThreshold) {
        }
        if (chance > difficulties[difficultyIndex].highTierThreshold) {
        }

        // Later checks override earlier ones. At level 0 in a timed game a draw of 0.6 passes time
        // (0.3) and swaps (0.55) and gives SWAPS; 0.85 also passes lives (0.8) and gives LIFE.
        // Outside timed games a draw at or below swapThreshold stays POPS.
        double kind = random.nextDouble();
        scoreType = ScoreType.POPS;
        if (kind > difficulties[difficultyIndex].timeThreshold && gameMode == PopWordApplication.GameMode.TIMED) {
          scoreType = ScoreType.TIME;
        }
        if (kind > difficulties[difficultyIndex].swapThreshold) {
          scoreType = ScoreType.SWAPS;
        }
        if (kind > difficulties[difficultyIndex].lifeThreshold) {
          scoreType = ScoreType.LIFE;
        }
        // Every chance-based bonus is worth 1; a bomb takes its countdown from setBomb below
        // instead.
        if (kind > difficulties[difficultyIndex].bombThreshold && gameMode != PopWordApplication.GameMode.TIMED) {
          scoreType = ScoreType.BOMB;
          number = 1;
        } else {
          number = 1;
        }
      }
      if (number > 0) {
        switch (scoreType) {
          case POPS:
            bubble.setBonusPops(number);
            break;
          case SWAPS:
            bubble.setBonusSwaps(number);
            break;
          case TIME:
            bubble.setBonusTime(number);
            break;
          case LIFE:
            // A life bonus is always a single life.
            bubble.setBonusLives(1);
            break;
          case BOMB:
            // A bomb starts with a countdown of 10; checkBoardState ticks it once each time the
            // board settles.
            bubble.setBomb(10, true);
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * Tutorial steps take the next scripted letter; otherwise Endurance draws from the first
   * letterRange letters of the bag (0 to 60 at level 9) and other modes from the whole bag
   * whatever the level.
   */
  private String randomLetter() {
    if (tutorialStep != null) {
      return String.valueOf(tutorialLetters.charAt(tutorialLetterIndex++));
    }
    return String.valueOf(letterBag.charAt(
        (gameMode == PopWordApplication.GameMode.ENDURANCE) ?
            (int) (random.nextDouble() * (difficulties[difficultyIndex].letterRange)) :
            (int) (random.nextDouble() * letterBag.length())));
  }

  /**
   * Called by the board when two bubbles are swapped: one swap is spent and the two views trade
   * logical positions and slide to each other's places; with no swaps left the counter shakes, a
   * buzz plays and the tutorial shows its out-of-swaps hint.
   */
  @Override
  public void onBubblesSwapped(BubbleView fromView, BubbleView toView) {
    if (swaps > 0) {
      TextView swapsLeftView = (TextView) findViewById(R.id.swaps_left);
      swapsLeftView.setText(String.valueOf(--swaps));

      // Logical positions are exchanged first, so each bubble's position already names its
      // destination while it slides.
      int newPosition = fromView.position;
      fromView.position = toView.position;
      toView.position = newPosition;

      playSound(6);
      // Each view slides to the spot of the other; the two slides count as two pending animations,
      // each closed by onSlideEnd.
      float x = fromView.getX();
      float y = fromView.getY();
      toView.slideTo(false, x, y);
      x = toView.getX();
      y = toView.getY();
      fromView.slideTo(true, x, y);
      pendingAnimations += 2;
    } else {

      // shake the swaps number
      shakeView(findViewById(R.id.swaps_left));
      playSound(7);
      if (tutorialStep != null) {
        tutorialAnswerStep = tutorialStep.stepIndex;
        // out of swaps
        showTutorialHint(96);
      }
    }
  }

  /**
   * Volume follows the music stream setting: a stream at 5 of 15 plays at 0.33. The sound plays
   * once at normal rate and priority 1.
   */
  private void playSound(int soundId) {
    if (soundEnabled) {
      float actualVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
      float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
      float volume = actualVolume / maxVolume;

      // play the sound
      soundPool.play(soundId, volume, volume, 1, 0, 1f);
    }
  }

  /**
   * Called when the first bubble of a tap-based special move is chosen; what follows depends on
   * the active special.
   */
  @Override
  public void onSpecialSelect(BubbleView bubbleView) {
    BoardView boardView = (BoardView) findViewById(R.id.boardDisplay);
    boardView.moveMode = BoardView.MoveMode.SPECIAL_MOVE_ACTION;
    specialBubble = bubbleView;
    TextView specialMoveInfo = (TextView) findViewById(R.id.special_move_info);
    specialMoveInfo.setVisibility(View.VISIBLE);

    switch (activeSpecialId) {
      // The original letter is kept for cancelSpecialMove; swipes then step the letter through the
      // alphabet.
      case R.id.special_freepick:
        specialMoveInfo.setText(R.string.special_freepick_2);
        pickedLetter = specialBubble.getText().charAt(0);
        highlightSpecialBubble(specialBubble);
        break;
      case R.id.special_freeswap:
        // The board now waits for a second bubble, reported through onSpecialSelectTo.
        boardView.moveMode = BoardView.MoveMode.SPECIAL_MOVE_SELECT_TO;
        specialMoveInfo.setText(R.string.special_freeswap_2);
        highlightSpecialBubble(specialBubble);
        break;
      case R.id.special_rotate:
        specialMoveInfo.setText(R.string.special_rotate_2);

        // Collects the neighbours above, left, below and right, skipping those off the board.
        // Example: centre 12 gives 7, 11, 17, 13; corner 0 gives only 5 and 1. The list order
        // decides which way the rotation goes.
        selectedBubbles = new ArrayList<>();
        savedCells = new ArrayList<>();
        int nextTile = specialBubble.position - 5;
        if (nextTile >= 0) {
          addSpecialCell(nextTile);
        }
        nextTile = specialBubble.position - 1;
        // The modulo test stops a left neighbour from wrapping to the end of the row above, and
        // the right-hand test stops wrapping to the start of the next row.
        if (nextTile >= 0 && (specialBubble.position % 5 > 0)) {
          addSpecialCell(nextTile);
        }
        nextTile = specialBubble.position + 5;
        if (nextTile < 25) {
          addSpecialCell(nextTile);
        }
        nextTile = specialBubble.position + 1;
        if (nextTile < 25 && (nextTile % 5 > 0)) {
          addSpecialCell(nextTile);
        }
        for (BubbleView bubble : selectedBubbles) {
          highlightSpecialBubble(bubble);
        }
        specialBubble.applyTextColor();
        break;
      default:
        break;
    }
  }

  /**
   * Called when a slide move's first swipe picks a row or column: the two swiped cells and the
   * next three in the same direction, wrapping at the edges, make the five cells that slide.
   * Example: swiping 7 to 8 selects 7, 8, 9, 5, 6.
   */
  @Override
  public void onSpecialSwipe(BubbleView bubbleView, BubbleView toView) {
    BoardView boardView = (BoardView) findViewById(R.id.boardDisplay);
    boardView.moveMode = BoardView.MoveMode.SPECIAL_MOVE_ACTION;
    specialBubble = bubbleView;
    TextView specialMoveInfo = (TextView) findViewById(R.id.special_move_info);
    specialMoveInfo.setVisibility(View.VISIBLE);
    // Adjacent positions differ by 1 along a row and by 5 along a column, which sets both the
    // row/column prompt and the walk below.
    slideDirection = toView.position - bubbleView.position;
    if (Math.abs(slideDirection) == 1) {
      specialMoveInfo.setText(R.string.special_slide_row);
    } else {
      specialMoveInfo.setText(R.string.special_slide_col);
    }

    selectedBubbles = new ArrayList<>();
    savedCells = new ArrayList<>();
    addSpecialCell(bubbleView.position);
    addSpecialCell(toView.position);
    int nextTile = neighbourIndex(toView.position, slideDirection);
    addSpecialCell(nextTile);
    nextTile = neighbourIndex(nextTile, slideDirection);
    addSpecialCell(nextTile);
    nextTile = neighbourIndex(nextTile, slideDirection);
    addSpecialCell(nextTile);

    for (BubbleView bubble : selectedBubbles) {
      highlightSpecialBubble(bubble);
    }
    bubbleView.applyTextColor();
    toView.applyTextColor();
  }

  // next cell in the given direction, wrapping around the board edges
  private int neighbourIndex(int position, int slideDirection) {
    // Example: position 9 (row 1, column 4) with direction 1 wraps to column 0 and gives 5; a
    // direction other than 1, -1, 5 or -5 leaves the position unchanged.
    int row = position / 5;
    int col = position % 5;
    switch (slideDirection) {
      case 1:
        if (col == 4) {
          col = 0;
        } else {
          col++;
        }
        break;
      case -1:
        if (col == 0) {
          col = 4;
        } else {
          col--;
        }
        break;
      case 5:
        if (row == 4) {
          row = 0;
        } else {
          row++;
        }
        break;
      case -5:
        if (row == 0) {
          row = 4;
        } else {
          row--;
        }
        break;
      default:
        break;
    }
    return col + 5 * row;
  }

  /**
   * Places an animated overlay over a bubble in content-layout coordinates by adding the board
   * container's and grid's offsets, and gives the overlay and those offsets to the bubble through
   * linkedImage and linkedOffsetX/Y.
   */
  private void highlightSpecialBubble(BubbleView bubble) {
    LayoutInflater inflater = getLayoutInflater();
    View wholeBoard = findViewById(R.id.wholeBoard);
    View boardView = findViewById(R.id.boardDisplay);
    RelativeLayout contentLayout = (RelativeLayout) findViewById(R.id.content);
    ImageView anim = (ImageView) inflater.inflate(
        R.layout.special_bubble_highlight, contentLayout, false);

    anim.setX(bubble.getX() + wholeBoard.getX() + boardView.getX());
    anim.setY(bubble.getY() + wholeBoard.getY() + boardView.getY());
    anim.setVisibility(View.VISIBLE);
    contentLayout.addView(anim);

    bubble.linkedImage = anim;
    bubble.linkedOffsetX = wholeBoard.getX() + boardView.getX();
    bubble.linkedOffsetY = wholeBoard.getY() + boardView.getY();

    // The frame animation loops until the overlay is removed.
    anim.setBackgroundResource(R.drawable.special_bubble_highlight_anim);
    AnimationDrawable frameAnimation = (AnimationDrawable) anim.getBackground();
    frameAnimation.setOneShot(false);
    frameAnimation.start();
  }

  /**
   * Walks the children from the last to the first, because removing a view shifts the indices of
   * those after it.
   */
  private void clearSpecialHighlights() {
    RelativeLayout contentLayout = (RelativeLayout) findViewById(R.id.content);
    for (int i = contentLayout.getChildCount() - 1; i >= 0; i--) {
      View child = contentLayout.getChildAt(i).findViewById(R.id.special_bubble_highlight);
      contentLayout.removeView(child);
    }
  }

  /**
   * Takes a logical position: the view is looked up by position, and both its child index and
   * logical position are saved with its location so a cancel can put it back.
   */
  public void addSpecialCell(int bubbleId) {
    BubbleView bubble = bubbleViewAt(bubbleId);
    selectedBubbles.add(bubble);
    // save location for reset
    SavedCell saved = new SavedCell();
    saved.position = indexOfBubble(bubbleId);
    saved.bubbleId = bubbleId;
    saved.x = bubble.getX();
    saved.y = bubble.getY();
    savedCells.add(saved);
  }

  /**
   * Swipes after a special move's setup: the larger axis picks the sign. Rotate and slide ignore
   * swipes while animations are pending so moves do not overlap; free pick steps the letter. Any
   * handled swipe shows the OK button.
   */
  @Override
  public void onSwipeDelta(int dx, int dy) {
    int delta = Math.abs(dx) > Math.abs(dy) ? dx : dy;
    switch (activeSpecialId) {
      case R.id.special_rotate:
        if (pendingAnimations > 0) {
          return;
        }
        if (delta > 0) {
          rotateClockwise();
        } else {
          rotateCounterClockwise();
        }
        playSound(6);
        break;
      case R.id.special_slide:
        if (pendingAnimations > 0) {
          return;
        }
        // A row slide compares the horizontal sign with the slide direction, a column slide the
        // vertical one: a swipe the same way as the first swipe moves cells in that direction.
        if (Math.abs(slideDirection) == 1) {
          slideRow(Math.signum(dx) == Math.signum(slideDirection));
        } else {
          slideRow(Math.signum(dy) == Math.signum(slideDirection));
        }
        playSound(6);
        break;
      case R.id.special_freepick:
        char next = specialBubble.getText().charAt(0);
        if (delta < 0) {
          next--;
          // The letter wraps, so B goes back to A, then to Z, and Z goes on to A.
          if (next < 'A') {
            next = 'Z';
          }
        } else {
          next++;
          if (next > 'Z') {
            next = 'A';
          }
        }
        // The letter list is updated with the bubble so the two stay in step.
        boardLetters.set(specialBubble.position, String.valueOf(next));
        playSound(6);
        specialBubble.setText(boardLetters.get(specialBubble.position));
        break;
      default:
        break;
    }
    // show the ok button
    findViewById(R.id.sm_ok_button).setVisibility(View.VISIBLE);
  }

  /**
   * Element i takes the slot and logical position of element i + 1 and the last takes the first's.
   * With the order above, left, below, right around 12: 7 goes to 11, 11 to 17, 17 to 13 and 13 to
   * 7. Each slide adds one pending animation.
   */
  private void rotateClockwise() {
    int firstId = selectedBubbles.get(0).position;
    float firstX = selectedBubbles.get(0).getX();
    float firstY = selectedBubbles.get(0).getY();

    // Each selected bubble takes the slot and position of the next one in list order. The last takes
    // the first's saved slot.
    for (int i = 0; i < selectedBubbles.size() - 1; i++) {
      BubbleView bubble = selectedBubbles.get(i);
      bubble.position = selectedBubbles.get(i + 1).position;
      bubble.slideAlongDominantAxis(false, selectedBubbles.get(i + 1).getX(), selectedBubbles.get(i + 1).getY());
      pendingAnimations++;
    }
    selectedBubbles.get(selectedBubbles.size() - 1).position = firstId;
    selectedBubbles.get(selectedBubbles.size() - 1).slideAlongDominantAxis(false, firstX, firstY);
    pendingAnimations++;
  }

  /**
   * Moves the five selected cells one step along the line, wrapping. right = true walks list
   * indices 0 to 4, each taking the next one's slot, and index 4 takes index 0's saved slot; false
   * walks the other way. Example: cells 7, 8, 9, 5, 6 with right = true move 7 to 8, 8 to 9, 9 to
   * 5, 5 to 6 and 6 to 7.
   */
  private void slideRow(boolean right) {
    int direction = right ? 1 : -1;
    int startIndex = direction > 0 ? 0 : 4;
    int nextIndex = startIndex + direction;
    int firstId = selectedBubbles.get(startIndex).position;
    float firstX = selectedBubbles.get(startIndex).getX();
    float firstY = selectedBubbles.get(startIndex).getY();

    // Each bubble reads the next one's position before that one is changed, and the first slot is
    // saved before the loop for the last move.
    for (int i = 0; i < selectedBubbles.size() - 1; i++) {
      if (nextIndex < 0) {
        nextIndex = 4;
      }
      if (nextIndex > 4) {
        nextIndex = 0;
      }
      BubbleView bubble = selectedBubbles.get(startIndex);
      bubble.position = selectedBubbles.get(nextIndex).position;
      bubble.slideAlongDominantAxis(false, selectedBubbles.get(nextIndex).getX(), selectedBubbles.get(nextIndex).getY());
      pendingAnimations++;
      startIndex = nextIndex;
      nextIndex = startIndex + direction;
    }
    selectedBubbles.get(startIndex).position = firstId;
    selectedBubbles.get(startIndex).slideAlongDominantAxis(false, firstX, firstY);
    pendingAnimations++;
  }

  /**
   * The reverse of rotateClockwise: element i takes the slot of element i - 1 and the first takes
   * the last's. Around 12: 13 goes to 17, 17 to 11, 11 to 7 and 7 to 13.
   */
  private void rotateCounterClockwise() {
    int lastId = selectedBubbles.get(selectedBubbles.size() - 1).position;
    float lastX = selectedBubbles.get(selectedBubbles.size() - 1).getX();
    float lastY = selectedBubbles.get(selectedBubbles.size() - 1).getY();

    for (int i = selectedBubbles.size() - 1; i > 0; i--) {
      BubbleView bubble = selectedBubbles.get(i);
      bubble.position = selectedBubbles.get(i - 1).position;
      bubble.slideAlongDominantAxis(false, selectedBubbles.get(i - 1).getX(), selectedBubbles.get(i - 1).getY());
      pendingAnimations++;
    }
    selectedBubbles.get(0).position = lastId;
    selectedBubbles.get(0).slideAlongDominantAxis(false, lastX, lastY);
    pendingAnimations++;
  }

  /**
   * Disables every bubble whose logical position is not in matches and enables the rest; tutorial
   * steps use it to show which cells to play.
   */
  private void highlightMatches(int[] matches) {
    GridView grid = (GridView) findViewById(R.id.boardDisplay);
    BubbleView bubble;
    for (int i = 0; i < grid.getChildCount(); i++) {
      bubble = (BubbleView)
          grid.getChildAt(i).findViewById(R.id.txtBubble);
      bubble.disable();
      for (int j = 0; j < matches.length; j++) {
        if (matches[j] == bubble.position) {
          bubble.enable();
          break;
        }
      }
    }
  }

  /**
   * Linear search over the 25 children by logical position; null when none has it.
   */
  private BubbleView bubbleViewAt(int position) {
    GridView grid = (GridView) findViewById(R.id.boardDisplay);
    BubbleView bubble;
    for (int i = 0; i < grid.getChildCount(); i++) {
      bubble = (BubbleView)
          grid.getChildAt(i).findViewById(R.id.txtBubble);
      if (bubble.position == position) {
        return bubble;
      }
    }
    return null;
  }

  /**
   * Child index of the bubble holding a logical position, or -1; the index stays valid after
   * positions change, which is why addSpecialCell saves it.
   */
  private int indexOfBubble(int position) {
    GridView grid = (GridView) findViewById(R.id.boardDisplay);
    for (int i = 0; i < grid.getChildCount(); i++) {
      BubbleView bubble = (BubbleView)
          grid.getChildAt(i).findViewById(R.id.txtBubble);
      if (bubble.position == position) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Child index to bubble view; -1 gives null.
   */
  private BubbleView bubbleViewAtIndex(int index) {
    GridView grid = (GridView) findViewById(R.id.boardDisplay);
    if (index > -1) {
      BubbleView bubble = (BubbleView)
          grid.getChildAt(index).findViewById(R.id.txtBubble);
      return bubble;
    } else {
      return null;
    }
  }

  /**
   * Second tap of a free swap: the two bubbles trade logical positions and slide, 2 bubbles are
   * charged at once and the move ends without an OK step.
   */
  @Override
  public void onSpecialSelectTo(BubbleView bubbleView) {
    // move the selected tile
    int newPosition = specialBubble.position;
    specialBubble.position = bubbleView.position;
    bubbleView.position = newPosition;

    playSound(6);

    bubbleView.slideAlongDominantAxis(false, specialBubble.getX(), specialBubble.getY());
    specialBubble.slideAlongDominantAxis(true, bubbleView.getX(), bubbleView.getY());

    // Both slides count as pending, each closed by onSlideEnd.
    pendingAnimations += 2;
    addBubbleBank(-2);
    resetSpecialMove();
  }

  /**
   * OK button: charges 3 bubbles for free pick and 1 for rotate or slide, then ends the move; free
   * swap was charged when it completed.
   */
  public void completeSpecialMove(View v) {
    switch (activeSpecialId) {
      case R.id.special_freepick:
        addBubbleBank(-3);
        break;
      case R.id.special_rotate:
        addBubbleBank(-1);
        break;
      case R.id.special_slide:
        addBubbleBank(-1);
        break;
      default:
        break;
    }
    resetSpecialMove();
  }

  /**
   * Cancel button and onPause: free pick puts back the original letter, and rotate and slide
   * return every saved view to its saved place and logical position and drop its overlay link.
   * Free swap has nothing to undo before its second bubble is chosen.
   */
  public void cancelSpecialMove(View v) {
    switch (activeSpecialId) {
      case R.id.special_freepick:
        if (specialBubble != null) {
          boardLetters.set(specialBubble.position, String.valueOf(pickedLetter));
          specialBubble.setText(boardLetters.get(specialBubble.position));
        }
        break;
      case R.id.special_rotate:
      case R.id.special_slide:
        if (savedCells != null) {
          for (SavedCell savedCell : savedCells) {
            BubbleView bubble = bubbleViewAtIndex(savedCell.position);
            bubble.setX(savedCell.x);
            bubble.setY(savedCell.y);
            // Restoring bubbleId undoes every position change the rotation or slide made, however
            // many swipes were applied.
            bubble.position = savedCell.bubbleId;
            bubble.linkedImage = null;
            bubble.applyTextColor();
          }
        }
        break;
      default:
        break;
    }
    resetSpecialMove();
  }

  /**
   * Returns the board to normal play; the highlight, prompt, overlays, buttons and selection are
   * cleared only when the highlight view is found, while specialMoveActive is cleared in every
   * case.
   */
  private void resetSpecialMove() {
    BoardView boardView = (BoardView) findViewById(R.id.boardDisplay);
    boardView.moveMode = BoardView.MoveMode.NORMAL;
    specialHighlight = (ImageView) findViewById(R.id.special_highlight);
    if (specialHighlight != null) {
      specialHighlight.setVisibility(View.GONE);
      specialAnimation.stop();
      if (specialBubble != null) {
        specialBubble.linkedImage = null;
        specialBubble.applyTextColor();
      }
      TextView specialMoveInfo = (TextView) findViewById(R.id.special_move_info);
      specialMoveInfo.setVisibility(View.GONE);
      activeSpecialId = 0;
      clearSpecialHighlights();
      selectedBubbles = new ArrayList<>();

      View cancelButton = findViewById(R.id.sm_cancel_button);
      View okButton = findViewById(R.id.sm_ok_button);
      cancelButton.setVisibility(View.INVISIBLE);
      okButton.setVisibility(View.INVISIBLE);
    }
    specialMoveActive = false;
  }

  /**
   * A tap on a bubble: a bomb only buzzes, otherwise one pop is spent and the pop queued; with no
   * pops left the counter shakes and buzzes.
   */
  @Override
  public void onBubbleTapped(BubbleView bubbleView) {
    // bombs can't be popped
    if (bubbleView.isBomb()) {
      playSound(7);
    } else {
      if (pops > 0) {
        TextView popsLeftView = (TextView) findViewById(R.id.pops_left);
        popsLeftView.setText(String.valueOf(--pops));

        // The pop counts as pending until its refilled bubble ends its appear animation in
        // onAppearEnd.
        pendingAnimations++;
        // Picks one of sounds 1 to 4 at random.
        int sound = (int) (random.nextFloat() * 4) + 1;
        queuePop(bubbleView, sound);
      } else {
        shakeView(findViewById(R.id.pops_left));
        playSound(7);
      }
    }
  }

  /**
   * Queues the tapped position and starts the head of the queue at once.
   */
  private void queuePop(BubbleView bubbleView, int sound) {
    if (pendingPops == null) {
      pendingPops = new ArrayList<>();
    }
    pendingPops.add(new PendingPop(bubbleView.position, sound));
    processPendingPops();
  }

  /**
   * Starts the head of the queue: finds the child at that logical position, records its letter so
   * onPop can avoid drawing it again, plays the queued sound, removes the entry and starts the pop
   * animation. If no child has that position the entry stays queued.
   */
  private void processPendingPops() {
    if (pendingPops.size() > 0) {
      int position = pendingPops.get(0).bubbleId;
      GridView grid = (GridView) findViewById(R.id.boardDisplay);
      for (int i = 0; i < grid.getChildCount(); i++) {
        BubbleView bubble =
            (BubbleView) grid.getChildAt(i);
        if (bubble.position == position) {
          boardLetters.set(bubble.position, bubble.getText().toString());
          playSound(pendingPops.get(0).soundId);
          pendingPops.remove(0);
          bubble.playPopAnimation();
          return;
        }
      }
    }
  }

  /**
   * Each finished pop starts the next queued one. After the game ends, the flagged last bubble
   * leads to the end dialogs; during play the bubble is refilled with a different letter, may get
   * a bonus and plays its appear animation.
   */
  @Override
  public void onPop(BubbleView bubbleView, boolean lastBubble) {
    processPendingPops();
    if (gameEnded) {
      if (lastBubble) {
        leaveLevelDialogs();
      }
    } else {
      String oldLetter = boardLetters.get(bubbleView.position);
      String newLetter = randomLetter();
      // Example: a popped E keeps drawing until the new letter is not E. In a tutorial step each
      // draw takes the next scripted letter.
      while (oldLetter.equals(newLetter)) {
        newLetter = randomLetter();
      }
      bubbleView.reset();
      boardLetters.set(bubbleView.position, newLetter);
      bubbleView.setText(boardLetters.get(bubbleView.position));
      setupBubble(bubbleView, false);
      bubbleView.playAppear();
    }
  }

  /**
   * Closes one pending animation and checks the board; the slide and appear handlers share this
   * pattern.
   */
  @Override
  public void onAppearEnd(BubbleView bubbleView) {
    pendingAnimations -= 1;
    checkBoardState();
  }

  @Override
  public void onSlideEnd(BubbleView bubbleView) {
    pendingAnimations -= 1;
    checkBoardState();
  }

  /**
   * Called with the bubbles of a chain in order. A valid word, in the tutorial only the expected
   * one, earns the streak bonus, a score animation, bonus animations and queued pops for every
   * bubble, plus words played, difficulty and Target progress; an invalid word costs a life, or
   * ends the game when none are left.
   */
  @Override
  public void onBubblesChained(ArrayList<BubbleView> bubbles) {
    StringBuilder sbWord = new StringBuilder();
    for (BubbleView bubbleView : bubbles) {
      sbWord.append(bubbleView.getText().toString());
    }

    // check if word is valid
    String word = sbWord.toString();
    if (wordFinder.isWord(word)) {
      // does it match the tutorial word
      if (tutorialStep != null && !word.equals(tutorialWord)) {
        tutorialAnswerStep = tutorialStep.stepIndex;
        // incorrect word
        showTutorialHint(97);
      } else {
        // The streak built so far is paid first, 5 points per step from the streak meter: streak 4
        // gives 20 points.
        if (streak > 0) {
          ScoreAnimView scoreAnimView = createScoreAnim();
          scoreAnimView.animateScore(scoreX, scoreY, streakX, streakY, streak * 5, ScoreType.SCORE);
        }

        // A word within 5 seconds of the previous one raises the streak, capped at 20; reaching 20
        // restarts the count of ticks held there. The first word of a game sets the streak to 0.
        long now = System.currentTimeMillis();
        if (lastWordTime == 0) {
          streak = 0;
        } else {
          if (now - lastWordTime < 5000) {
            // increase streak
            if (streak < 20) {
              streak++;
              if (streak > bestStreak) {
                bestStreak = streak;
              }
              if (streak == 20) {
                streakTicks = 0;
              }
            }
            updateStreakRotation();
          }
        }
        lastWordTime = now;
        // Decay is measured from the last word, so tick's one-per-second decay starts 8 seconds
        // after it.
        lastStreakDecay = lastWordTime;

        // animate bonus items
        int[] coords = new int[2];
        // Used as each bubble's pop sound, so the letters pop with sounds 1, 2, 3 and so on in
        // chain order; a 5-letter word uses sounds 1 to 5, all pop sounds.
        int position = 1;

        for (BubbleView bubble : bubbles) {

          // The bubble's centre in window coordinates is where its bonus animations start.
          bubble.getLocationInWindow(coords);
          coords[0] += bubble.getWidth() / 2;
          coords[1] += bubble.getHeight() / 2;

          // A bomb used in a word counts as defused.
          if (bubble.isBomb()) {
            bombsDefused++;
          }

          if (bubble.getBonusPops() > 0) {
            ScoreAnimView scoreAnimView = createScoreAnim();
            scoreAnimView.animateScore(popsX, popsY, coords[0], coords[1], bubble.getBonusPops(), ScoreType.POPS);
          }
          if (bubble.getBonusSwaps() > 0) {
            ScoreAnimView scoreAnimView = createScoreAnim();
            scoreAnimView.animateScore(swapsX, swapsY, coords[0], coords[1], bubble.getBonusSwaps(), ScoreType.SWAPS);
          }
          if (bubble.getBonusLives() > 0) {
            ScoreAnimView scoreAnimView = createScoreAnim();
            scoreAnimView.animateScore(livesX, livesY, coords[0], coords[1], bubble.getBonusLives(), ScoreType.LIFE);
          }
          if (bubble.getBonusTime() > 0) {
            ScoreAnimView scoreAnimView = createScoreAnim();
            // Bonus time values map to seconds: 1 gives 5, 2 gives 10, 5 gives 15 and 10 gives 20;
            // any other value gives 0. onScoreAnimFinished adds the amount times 1000 ms.
            int factor = 0;
            switch (bubble.getBonusTime()) {
              case 1:
                factor = 5;
                break;
              case 2:
                factor = 10;
                break;
              case 5:
                factor = 15;
                break;
              case 10:
                factor = 20;
                break;
              default:
                break;
            }
            scoreAnimView.animateScore(timerX, timerY, coords[0], coords[1], factor, ScoreType.TIME);
          }
          // Every bubble of the word is pending until its refill ends in onAppearEnd; its pop is
          // queued by logical position.
          pendingAnimations++;
          pendingPops.add(new PendingPop(bubble.position, position++));
        }

        // increase the number of words played
        wordsPlayed++;

        // Words from this fixed list of vowel-less words are recorded once each in NO_VOWELS for
        // an achievement.
        if (",BRR,BRRR,CRWTH,CWM,CWMS,CWTCH,HMM,NTH,PFFT,PHPHT,PHT,PSST,PST,SHH,TSK,TSKS,TWP,ZZZ,ZZZS,".contains("," + word + ",")) {
          addNoVowelWord(word);
        }

        if (gameMode == PopWordApplication.GameMode.TARGET) {
          markTargetWord(word);
          // Only "," remains once all five targets are found; the level then completes when the
          // board next settles.
          if (targetWords.length() < 3) {
            targetComplete = true;
          }
        }

        // Example: the 40th word moves to level 1 and the 80th to level 2; at level 9 the index
        // stops growing.
        if (wordsPlayed % wordsPerLevel == 0 && difficultyIndex < difficultyLevels - 1) {
          difficultyIndex++;
        }

        TextView wordsPlayedView = (TextView) findViewById(R.id.words_played);
        wordsPlayedView.setText(String.format("%,4d", wordsPlayed));

        // trigger the score animation
        BubbleView bubble = bubbles.get(bubbles.size() - 1);
        int[] xy = new int[2]; // X, Y
        bubble.getLocationOnScreen(xy);
        xy[0] += bubble.getWidth() / 2;
        xy[1] += bubble.getHeight() / 2;

        ScoreAnimView scoreAnimView = createScoreAnim();
        // The last letter's centre is where the score animation starts; in a timed game a tenth of
        // the points come back as seconds, so a 5-letter word (80 points) adds 8 seconds.
        int factor = scoreByLength[word.length() - 3];
        scoreAnimView.animateScore(scoreX, scoreY, xy[0], xy[1], factor, ScoreType.SCORE);
        if (gameMode == PopWordApplication.GameMode.TIMED) {
          scoreAnimView = createScoreAnim();
          scoreAnimView.animateScore(timerX, timerY, xy[0], xy[1], factor / 10, ScoreType.TIME);
        }
        // Starts the first queued pop; the rest follow one by one through onPop.
        processPendingPops();
        // In the tutorial a correct word closes the current step.
        if (null != this.tutorialStep) {
          showTutorialNext();
        }
      }
    } else {
      // not a word: lose a life
      playSound(8);
      // The lost life arrives as a -1 LIFE animation and onScoreAnimFinished keeps lives at 0 or
      // more, so with 1 life left one wrong word brings it to 0 and the next ends the game.
      if (lives > 0) {

        BubbleView bubble = bubbles.get(bubbles.size() - 1);
        int[] xy = new int[2]; // X, Y
        bubble.getLocationOnScreen(xy);
        xy[0] += bubble.getWidth() / 2;
        xy[1] += bubble.getHeight() / 2;

        ScoreAnimView scoreAnimView = createScoreAnim();
        scoreAnimView.animateScore(livesX, livesY, xy[0], xy[1], -1, ScoreType.LIFE);
      } else {
        endGame(-1, GameEndReason.NO_LIVES);
      }
      // The tutorial shows its not-a-word hint, and showTutorial gives the life back.
      if (tutorialStep != null) {
        tutorialAnswerStep = tutorialStep.stepIndex;
        // not a word
        showTutorialHint(98);
      }
    }
  }

  /**
   * Pops the target bubble slowly when it shows the word and appends it to the found list,
   * starting the list with ",": an empty list plus DOG becomes ",DOG,".
   */
  private void markWord(BubbleView bubble, String word) {
    if (bubble.getText().equals(word)) {
      bubble.playSlowPopAnimation();
      if (foundTargetWords.length() == 0) {
        foundTargetWords = ",";
      }
      foundTargetWords = foundTargetWords + word + ",";
    }
  }

  /**
   * Shows the interstitial first when one is loaded and ads are on; its close listener then opens
   * the level dialog, since the game is still running.
   */
  private void completeLevel() {
    if (interstitialAd.isLoaded() && !adsRemoved) {
      interstitialAd.show();
    } else {
      showLevelEnd(false);
    }
  }

  /**
   * Shown once per level: the timer stops and leftover pops, swaps, lives and streak are added to
   * the score at once, at 10, 15, 20 and 10 points each. Example: 3 pops, 2 swaps, 1 life and
   * streak 4 add 30 + 30 + 20 + 40 = 120.
   */
  private void showLevelEnd(boolean gameOver) {
    if (!levelEnded) {
      levelEnded = true;

      stopTimer();

      // The score before the bonuses is kept so the dialog can count up from it.
      final int scoreBefore = score;
      score += pops * 10 + swaps * 15 + lives * 20 + streak * 10;

      final Dialog dialog = new Dialog(this);
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      dialog.setContentView(R.layout.end_level_dialog);
      View dialogView = dialog.getWindow().getDecorView();
      keepImmersive(dialogView);
      dialogView.setSystemUiVisibility(immersiveFlags);
      // The dialog window starts unfocusable and onShow clears the flag once it is visible.
      dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

      // setup score view chain
      dialog.setOnShowListener(new DialogInterface.OnShowListener() {
        @Override
        public void onShow(DialogInterface dialog) {
          Dialog levelEndDialog = (Dialog) dialog;
          ScoreView pop_bonus_score = (ScoreView) levelEndDialog.findViewById(R.id.pop_bonus_score);
          ScoreView swap_bonus_score = (ScoreView) levelEndDialog.findViewById(R.id.swap_bonus_score);
          pop_bonus_score.setTypeface(labelTypeface);
          // The rows are chained through their last argument (pops, swaps, lives, streak, then the
          // level score), and only the first is started.
          pop_bonus_score.setup(0, 10, pops, 50, swap_bonus_score);
          ScoreView lives_bonus_score = (ScoreView) levelEndDialog.findViewById(R.id.lives_bonus_score);
          swap_bonus_score.setTypeface(labelTypeface);
          swap_bonus_score.setup(0, 15, swaps, 50, lives_bonus_score);
          ScoreView streak_bonus_score = (ScoreView) levelEndDialog.findViewById(R.id.streak_bonus_score);
          lives_bonus_score.setTypeface(labelTypeface);
          lives_bonus_score.setup(0, 20, lives, 50, streak_bonus_score);
          ScoreView level_score = (ScoreView) levelEndDialog.findViewById(R.id.level_score);
          streak_bonus_score.setTypeface(labelTypeface);
          streak_bonus_score.setup(0, 10, streak, 50, level_score);
          // count up from the score before the bonuses
          level_score.setup(scoreBefore, 5, (score - scoreBefore) / 5, 5, null);
          level_score.setTypeface(labelTypeface);

          pop_bonus_score.startCount();
          levelEndDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
      });

      TextView levelCompleteLabel = (TextView) dialog.findViewById(R.id.level_complete_label);
      levelCompleteLabel.setTypeface(labelTypeface);
      // The heading reads game over or level complete with the current level number.
      if (gameOver) {
        levelCompleteLabel.setText(getResources().getString(R.string.game_over));
      } else {
        levelCompleteLabel.setText(String.format(getResources().getString(R.string.level_complete), targetLevel));
      }
      dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_background);
      dialog.setCancelable(true);

      // hide the title divider
      Resources res = dialog.getContext().getResources();
      // The title divider is looked up by its framework name and made transparent when the dialog
      // has one.
      int dividerId = res.getIdentifier("android:id/titleDivider", null, null);
      View titleDivider = dialog.findViewById(dividerId);
      if (titleDivider != null) {
        titleDivider.setBackgroundColor(Color.TRANSPARENT);
      }

      TextView pop_bonus_label = (TextView) dialog.findViewById(R.id.pop_bonus_label);
      pop_bonus_label.setText(String.format(getResources().getString(R.string.pop_bonus_message), pops, 10));
      pop_bonus_label.setTypeface(labelTypeface);
      TextView swap_bonus_label = (TextView) dialog.findViewById(R.id.swap_bonus_label);
      swap_bonus_label.setText(String.format(getResources().getString(R.string.swap_bonus_message), swaps, 15));
      swap_bonus_label.setTypeface(labelTypeface);
      TextView lives_bonus_label = (TextView) dialog.findViewById(R.id.lives_bonus_label);
      lives_bonus_label.setText(String.format(getResources().getString(R.string.lives_bonus_message), lives, 20));
      lives_bonus_label.setTypeface(labelTypeface);
      TextView streak_bonus_label = (TextView) dialog.findViewById(R.id.streak_bonus_label);
      streak_bonus_label.setText(String.format(getResources().getString(R.string.streak_bonus_message), streak, 10));
      streak_bonus_label.setTypeface(labelTypeface);
      TextView level_score_label = (TextView) dialog.findViewById(R.id.level_score_label);
      level_score_label.setText(getResources().getString(R.string.score_label));
      level_score_label.setTypeface(labelTypeface);

      Button pauseButton = (Button) dialog.findViewById(R.id.pause_button);
      pauseButton.setTypeface(labelTypeface);
      // A level can be paused only between levels: the button moves to the next level and then
      // exits, so the saved game resumes at the new level.
      if (gameOver) {
        pauseButton.setVisibility(View.GONE);
      } else {
        pauseButton.setText(getResources().getString(R.string.pause));
        pauseButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            startNextLevel();
            exitGame();
            dialog.cancel();
          }
        });
      }

      Button nextButton = (Button) dialog.findViewById(R.id.next_button);
      nextButton.setTypeface(labelTypeface);
      // After a game over the only way on is OK, which closes the activity; otherwise Next starts
      // the next level, saves it and preloads another interstitial.
      if (gameOver) {
        nextButton.setText(getResources().getString(R.string.ok));
        nextButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            dialog.dismiss();
            finish();
          }
        });
      } else {
        nextButton.setText(getResources().getString(R.string.next_level));
        nextButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            startNextLevel();
            persistGame();
            if (!adsRemoved) {
              loadInterstitial();
            }
            dialog.dismiss();
          }
        });
      }
      dialog.show();
    }
  }

  /**
   * Counters reset to the mode's starting values, and the streak and found words are cleared.
   */
  private void startNextLevel() {
    // The score is kept; the level number goes up and its words are loaded before the counters
    // reset.
    targetLevel++;
    setupTargetLevel();
    foundTargetWords = "";
    pops = gameMode.startPops();
    swaps = gameMode.startSwaps();
    lives = gameMode.startLives();
    streak = 0;
    updateStreakRotation();
    updateCounters();
    startTimer();
  }

  /**
   * Stored list of vowel-less words found so far, "," when none.
   */
  private String getNoVowels() {
    return app.getStringOrDefault("NO_VOWELS", ",");
  }

  /**
   * Appends a word only when ",WORD," is not already listed: "," plus HMM becomes ",HMM,".
   */
  private void addNoVowelWord(String word) {
    String noVowels = getNoVowels();
    if (!noVowels.contains("," + word + ",")) {
      app.putEncryptedString("NO_VOWELS", noVowels + word + ",");
    }
  }

  /**
   * Integer arithmetic maps streak 0 to 20 onto -47 to +47 degrees: streak 10 gives 940 / 20 - 47
   * = 0 and streak 3 gives 282 / 20 - 47 = -33.
   */
  public void updateStreakRotation() {
    ImageView streak_meter = (ImageView) findViewById(R.id.streak_level);
    float rotation = (streak * 94 / 20) - 47;
    streak_meter.setRotation(rotation);
  }

  /**
   * Applies a finished animation's amount to its counter, caps pops, swaps and lives at the
   * level's maximum and keeps lives at 0 or more, then removes the view and checks the board;
   * after the game has ended nothing is applied and the view is not removed.
   */
  @Override
  public void onScoreAnimFinished(ScoreAnimView scoreAnimView) {
    if (!gameEnded) {
      pendingAnimations--;
      switch (scoreAnimView.getScoreType()) {
        case POPS:
          pops += scoreAnimView.getAmount();
          if (pops > difficulties[difficultyIndex].maxPops) {
            pops = difficulties[difficultyIndex].maxPops;
          }
          ((TextView) findViewById(R.id.pops_left)).setText(String.valueOf(pops));
          break;
        case SWAPS:
          swaps += scoreAnimView.getAmount();
          if (swaps > difficulties[difficultyIndex].maxSwaps) {
            swaps = difficulties[difficultyIndex].maxSwaps;
          }
          ((TextView) findViewById(R.id.swaps_left)).setText(String.valueOf(swaps));
          break;
        case TIME:
          // The amount is in seconds; the remaining time is in milliseconds.
          timeRemaining += scoreAnimView.getAmount() * 1000;
          break;
        case LIFE:
          lives += scoreAnimView.getAmount();
          if (lives > difficulties[difficultyIndex].maxLives) {
            lives = difficulties[difficultyIndex].maxLives;
          } else {
            if (lives < 0) {
              lives = 0;
            }
          }
          ((TextView) findViewById(R.id.lives_left)).setText(String.valueOf(lives));
          break;
        case SCORE:
          score += scoreAnimView.getAmount();
          ((TextView) findViewById(R.id.score)).setText(String.format("%,6d", score));
          break;
        default:
          break;
      }
      ((RelativeLayout) findViewById(R.id.content)).removeView(scoreAnimView);

      checkBoardState();

      // A pause requested during animations takes effect here.
      if (pauseRequested) {
        exitGame();
      }
    }
  }

  /**
   * Leaving the screen: the timer stops, a running game is written to preferences and an open
   * special move is cancelled. A finishing activity drops the retained fragment so nothing is
   * restored from it; otherwise the state is copied into the fragment for the recreated activity.
   */
  @Override
  public void onPause() {
    Log.d("onpause", "Paused...");
    stopTimer();
    if (!abandoned) {
      if (!gameEnded) {
        Log.d("onpause", "saving game");
        // persistGame skips games with a score of 0.
        persistGame();
      }
      if (specialMoveActive) {
        cancelSpecialMove(null);
      }

      if (isFinishing()) {
        Log.d("onPause", "Finishing");
        // don't save the current game
        if (gameState != null) {
          getFragmentManager().beginTransaction().remove(gameState).commit();
          gameState = null;
        }
      } else {
        Log.d("onPause", "NOT Finishing");
        saveGameState();
      }
    }

    super.onPause();
  }

  /**
   * Copies the board and every counter into the retained fragment; a missing fragment is created
   * first.
   */
  private void saveGameState() {
    if (gameState == null) {
      gameState = new GameStateFragment();
    }
    if (gameState != null) {
      // savedBubbles is indexed by each bubble's logical position, not by its child
      // index, so bubbles that were swapped, rotated or slid are stored in board order.
      savedBubbles = new BubbleState[boardLetters.size()];
      // All 25 slots are allocated first because the fill loop writes them in logical-position
      // order, not child order.
      GridView boardDisplay = (GridView) findViewById(R.id.boardDisplay);
      for (int i = 0; i < boardDisplay.getChildCount(); i++) {
        savedBubbles[i] = new BubbleState();
      }
      for (int i = 0; i < boardDisplay.getChildCount(); i++) {
        BubbleView bubble = (BubbleView)
            boardDisplay.getChildAt(i).findViewById(R.id.txtBubble);
        // Saved slots come from position, so every position 0 to 24 is filled once.
        savedBubbles[bubble.position].position = bubble.position;
        savedBubbles[bubble.position].letter = bubble.getText().toString();
        savedBubbles[bubble.position].bonusPops = bubble.getBonusPops();
        savedBubbles[bubble.position].bonusSwaps = bubble.getBonusSwaps();
        savedBubbles[bubble.position].bonusLives = bubble.getBonusLives();
        savedBubbles[bubble.position].bonusTime = bubble.getBonusTime();
        savedBubbles[bubble.position].bomb = bubble.isBomb();
        savedBubbles[bubble.position].countdown = bubble.getCountdown();
      }
      // Keep this setter list in step with the getter list in onCreate.
      gameState.setCells(savedBubbles);
      gameState.setScore(score);
      gameState.setTimeRemaining(timeRemaining);
      gameState.setElapsedTime(elapsedTime);
      gameState.setPops(pops);
      gameState.setSwaps(swaps);
      gameState.setLives(lives);
      gameState.setWordsPlayed(wordsPlayed);
      gameState.setDifficultyIndex(difficultyIndex);
      gameState.setGameEnded(gameEnded);
      gameState.setEndReason(endReason);
      gameState.setEndedAt(endedAt);
      gameState.setStreak(streak);
      gameState.setLastWordTime(lastWordTime);
      gameState.setBestStreak(bestStreak);
      gameState.setBombsDefused(bombsDefused);
      gameState.setTargetLevel(targetLevel);
      gameState.setTargetWords(targetWords);
      gameState.setFoundTargetWords(foundTargetWords);
    }
  }


  /**
   * Coming back restores immersive mode, resumes the banner and restarts the timer.
   */
  @Override
  public void onResume() {
    super.onResume();
    decorView.setSystemUiVisibility(immersiveFlags);
    if (adView != null) {
      adView.resume();
    }
    startTimer();
  }

  /**
   * Whenever neither bit of the 0x1002 mask is set in the new visibility, the view gets
   * immersiveFlags again.
   */
  private void keepImmersive(final View v) {
    v.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
      @Override
      public void onSystemUiVisibilityChange(int visibility) {
        if ((visibility & 0x1002) == 0) {
          v.setSystemUiVisibility(immersiveFlags);
        }
      }
    });
  }

  /**
   * Frees the banner, the billing helper (errors while disposing are ignored) and the sound pool.
   */
  @Override
  public void onDestroy() {
    if (adView != null) {
      adView.destroy();
      adView = null;
    }
    if (billingHelper != null) {
      try {
        billingHelper.dispose();
      } catch (Exception e) {
      }
      billingHelper = null;
    }
    if (soundPool != null) {
      soundPool.release();
    }
    super.onDestroy();
  }

  /**
   * Replaces the letter list with an empty one; the adapter keeps the list it was built with.
   */
  private void resetBoardLetters() {
    boardLetters = new ArrayList<>(25);
  }

  /**
   * Also called from onDelayComplete.
   */
  public void startNewGame(View view) {
    resetBoardLetters();
  }

  /**
   * Runs after every finished animation. Once nothing is pending it completes a finished Target
   * level, moves some tutorial steps on, ticks every bomb, and with no pops or swaps left ends the
   * game when the dictionary finds no word on the board.
   */
  private void checkBoardState() {
    if (!gameEnded) {
      // Every settle counts as activity, so no hint shows while the player is moving.
      lastActivity = System.currentTimeMillis();
      if (pendingAnimations < 0) {
      }
      if (pendingAnimations <= 0) {
        // check for complete target
        if (targetComplete) {
          completeLevel();
        } else {
          if (tutorialStep != null) {
            // these tutorial steps move on once the board has settled
            switch (tutorialStep.stepIndex) {
              case 3:
              case 5:
              case 9:
                showTutorialNext();
                break;
              default:
                break;
            }
          }
          // check for bomb countdown and game end
          GridView boardDisplay = (GridView) findViewById(R.id.boardDisplay);
          // Filled only when pops and swaps are both used up, in logical order, so the dictionary
          // sees the board as the player does.
          CharSequence[] sBoard = new CharSequence[boardDisplay.getChildCount()];
          for (int i = 0; i < boardDisplay.getChildCount(); i++) {
            BubbleView bubbleView = (BubbleView)
                boardDisplay.getChildAt(i).findViewById(R.id.txtBubble);
            if (bubbleView.isBomb()) {
              // Every settle of the board ticks every bomb once; the first to reach zero ends
              // the game.
              if (bubbleView.tickCountdown() && !gameEnded) {
                playSound(9);
                endGame(i, GameEndReason.BOMB);
              }
            }
          }
          // With no pops or swaps left, the game ends unless a word is already on the board or
          // a bomb has ended it.
          if (!gameEnded && pops + swaps == 0) {
            for (int i = 0; i < boardDisplay.getChildCount(); i++) {
              BubbleView bubbleView = (BubbleView)
                  boardDisplay.getChildAt(i).findViewById(R.id.txtBubble);
              sBoard[bubbleView.position] = bubbleView.getText();
            }
            // Asked only once pops and swaps are exhausted, since otherwise the player could still
            // change the board.
            int wordIndex = wordFinder.indexOfWord(sBoard);
            // A negative result means indexOfWord found no word.
            if (wordIndex < 0) {
              endGame(-1, GameEndReason.NO_WORDS);
            }
          }
        }
      }
    }
  }

  /**
   * Ends the game: marks it ended, stops the timer and touch, clears the saved game, adds lifetime
   * stats and achievements, records three local high scores, shows the reason, and queues a pop
   * for every bubble, starting with the one at index when index is above 0.
   */
  private void endGame(int index, PlayActivity.GameEndReason reason) {
    // Setting this first makes onScoreAnimFinished, checkBoardState and onPop treat everything
    // that follows as after the game.
    gameEnded = true;
    endedAt = System.currentTimeMillis();
    stopTimer();
    BoardView boardView = (BoardView) findViewById(R.id.boardDisplay);
    boardView.touchEnabled = false;

    clearSavedGame();
    saveLifetimeStats();

    // Leftover counters are added as at a level end: score 500 with 2 pops, 1 swap, 0 lives and
    // streak 0 gives 535.
    int finalScore = score + pops * 10 + swaps * 15 + lives * 20 + streak * 10;
    long speedScore;

    // elapsedTime / 100 is in tenths of a second, so this is points per 6000 tenths, ten minutes:
    // 500 points in 120000 ms give 500 * 6000 / 1200 = 2500.
    speedScore = elapsedTime > 0 ? score * 6000 / (elapsedTime / 100) : 0;

    // The mode's own leaderboard is found by label; Target records the level reached in the stars
    // field.
    PlayActivity.LeaderboardMode leaderboardMode = PlayActivity.LeaderboardMode.fromStoredName(gameMode.label());

    // All three entries use endedAt as timestamp, which saveHighScore uses to skip a game already
    // recorded.
    saveHighScore(PlayActivity.LeaderboardMode.QUICKEST_SCORERS, speedScore, endedAt, 0);
    saveHighScore(PlayActivity.LeaderboardMode.WORDS, wordsPlayed, endedAt, 0);
    saveHighScore(leaderboardMode, finalScore, endedAt, targetLevel);

    TextView gameOverView = (TextView) findViewById(R.id.game_over);
    gameOverView.setVisibility(View.VISIBLE);

    TextView gameOverReasonView = (TextView) findViewById(R.id.game_over_reason);
    switch (reason) {
      case BOMB:
        gameOverReasonView.setText(getString(R.string.reason_bomb));
        break;
      case OUT_OF_TIME:
        gameOverReasonView.setText(getString(R.string.reason_out_of_time));
        break;
      case NO_LIVES:
        gameOverReasonView.setText(getString(R.string.reason_out_of_lives));
        break;
      case NO_WORDS:
        gameOverReasonView.setText(getString(R.string.reason_no_words));
        break;
      default:
        break;
    }
    gameOverReasonView.setVisibility(View.VISIBLE);

    // pop every bubble in random order, starting with the given one
    String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXY";
    // The letters A to Y stand for child indices 0 to 24; each pass removes one, so every child is
    // queued exactly once.
    GridView boardDisplay = (GridView) findViewById(R.id.boardDisplay);
    int letterPos;
    while (alphabet.length() > 0) {
      // An index above 0, the bomb's child index, goes first; 0 or -1 starts with a random child.
      if (index > 0) {
        letterPos = index;
        index = 0;
      } else {
        letterPos = (int) (random.nextFloat() * alphabet.length());
      }
      BubbleView bubbleView = (BubbleView)
          boardDisplay.getChildAt(alphabet.charAt(letterPos) - 'A').findViewById(R.id.txtBubble);
      if (alphabet.length() > 1) {
        alphabet = alphabet.substring(0, letterPos) + alphabet.substring(letterPos + 1);
      } else {
        alphabet = "";
        // Only the last bubble queued is marked scored.
        bubbleView.scored = true;
      }
      // Bombs pop with the bomb sound, other bubbles with a random pop sound 1 to 4.
      int sound = bubbleView.isBomb() ? 9 : (int) (random.nextFloat() * 4) + 1;
      pendingPops.add(new PendingPop(bubbleView.position, sound));
    }
    // Starts the chain of end-of-game pops; onPop moves it along.
    processPendingPops();
  }

  /**
   * The stored value is "entry|entry|..." with comma fields per entry: rank, score, timestamp,
   * name and, for Target, stars. Entries with fewer than four fields are skipped, ranks are given
   * from 1 in stored order, and an empty value gives an empty list.
   */
  private void loadHighScores(PlayActivity.LeaderboardMode mode) {
    String highScoreString = app.getString(mode.leaderboardId());
    highScores = new ArrayList<>();
    String[] scores = highScoreString.split("\\|");

    // parse existing scores
    if (highScoreString.length() > 0) {
      for (int i = 0; i < scores.length; i++) {
        String[] parts = scores[i].split(",");
        if (parts.length > 3) {
          // Only the Target list reads a fifth field (stars); others store 0.
          if (mode.leaderboardId().equals(PlayActivity.LeaderboardMode.TARGET.leaderboardId())) {
            highScores.add(new HighScoreEntry(
                i + 1,
                Integer.parseInt(parts[1]),
                Long.parseLong(parts[2]),
                parts[3], Integer.parseInt(parts[4])
            ));
          } else {
            highScores.add(new HighScoreEntry(
                i + 1,
                Integer.parseInt(parts[1]),
                Long.parseLong(parts[2]),
                parts[3], 0
            ));
          }
        }
      }
    }
  }

  /**
   * A score of 0 is not recorded and a game whose timestamp is already listed is skipped;
   * otherwise the entry is added as "Me", the list sorted, cut to ten, ranked from 0 and written
   * back joined with "|".
   */
  private void saveHighScore(PlayActivity.LeaderboardMode mode, long score, long timestamp, int stars) {
    if (score != 0) {
      loadHighScores(mode);

      // skip if this game is already recorded
      for (int i = 0; i < highScores.size(); i++) {
        if (highScores.get(i).timestamp == timestamp) {
          return;
        }
      }
      HighScoreEntry high = new HighScoreEntry(1, score, timestamp, "Me", stars);
      highScores.add(high);

      // sort scores and create the new high score string
      Collections.sort(highScores);
      // One entry is added per call, so dropping index 10 keeps the ten best after sorting.
      if (highScores.size() > 10) {
        highScores.remove(10);
      }
      for (int i = 0; i < highScores.size(); i++) {
        highScores.get(i).rank = i;
      }
      StringBuilder sb = new StringBuilder();

      for (HighScoreEntry scoreValue : highScores.subList(0, highScores.size() < 10 ? highScores.size() : 10)) {
        sb.append(scoreValue.toString()).append("|");
      }
      app.putString(mode.leaderboardId(), sb.toString());
    }
  }

  /**
   * After the last end-of-game pop: the retained fragment is removed so nothing restores the ended
   * game, then the interstitial shows, or the game-over dialog directly when none is loaded.
   */
  private void leaveLevelDialogs() {
    if (gameState != null) {
      FragmentManager fragmentManager = getFragmentManager();
      if (fragmentManager.findFragmentByTag("GAME") != null) {
        try {
          fragmentManager.beginTransaction().remove(gameState).commit();
        } catch (Exception e) {
        }
      }
      gameState = null;
    }
    if (interstitialAd.isLoaded() && !adsRemoved) {
      interstitialAd.show();
    } else {
      onInterstitialClosed();
    }
  }

  /**
   * Called by tick when the timed game's remaining time reaches zero.
   */
  public void onTimeUp() {
    endGame(-1, GameEndReason.OUT_OF_TIME);
  }

  @Override
  public void onDelayComplete(int value) {
    startNewGame(null);
  }

  /**
   * Resetting lastTick means the first tick after a pause does not count the paused time against
   * the game.
   */
  public void startTimer() {
    lastTick = System.currentTimeMillis();
    startTimerTask();
    lastActivity = System.currentTimeMillis();
  }

  /**
   * Removes any queued run and clears the handler and task; a run already executing sees no
   * handler and does not post again.
   */
  public void stopTimer() {
    if (uiHandler != null && timerTask != null) {
      uiHandler.removeCallbacks(timerTask);
      uiHandler = null;
      timerTask = null;
    }
  }

  /**
   * Posts the task at once on a new handler for the current thread, recreating the task if
   * stopTimer cleared it.
   */
  public void startTimerTask() {
    uiHandler = new Handler();
    if (timerTask == null) {
      timerTask = new Runnable() {
        @Override
        public void run() {
          tick();
          if (uiHandler != null) {
            uiHandler.postDelayed(this, 100);
          }
        }
      };
    }
    uiHandler.post(timerTask);
  }

  /**
   * time is in tenths of a second. Example: 7385 gives 5 tenths, 18 seconds, 12 minutes and 0
   * hours, shown as "0:12:18" with hours. Without hours, under 200 tenths (20 seconds) the clock
   * shows tenths, e.g. 185 as "0:18.5", in the accent colour.
   */
  private void formatTime(TextView timerView, long time, boolean hours, boolean fixedColor) {

    // separate times into hrs: mins: secs :tenths
    int tenths = (int) (time % 10);
    int secs = (int) (time % 600 / 10);
    int mins = (int) (time % 36000 / 600);
    int hrs = (int) (time / 36000);
    String sTime = "";

    if (hours) {
      sTime = String.format("%d:%02d:%02d", hrs, mins, secs);
    } else {
      if (time < 200) {
        sTime = String.format("%d:%02d.%d", mins, secs, tenths);
        timerView.setTextColor(getResources().getColor(R.color.colorAccent));
      } else {
        sTime = String.format("%02d:%02d", mins, secs);
      }
    }
    timerView.setText(sTime);
  }

  /**
   * Called every 100 ms but acts only once at least 100 ms have passed, adding the real gap so
   * elapsed time stays right even when callbacks are late.
   */
  public void tick() {
    long timeElapsed = System.currentTimeMillis() - lastTick;

    if (timeElapsed >= 100) {
      lastTick = System.currentTimeMillis();

      // Update the elapsedTime time
      elapsedTime += timeElapsed;

      // Update the displayed elapsedTime
      TextView elapsedTimeView = (TextView) findViewById(R.id.elapsedTime);
      // The displayed clocks work in tenths of a second.
      long thisTime = elapsedTime / 100;

      formatTime(elapsedTimeView, thisTime, true, false);

      if (gameMode == PopWordApplication.GameMode.TIMED) {
        // Is the timer up?
        TextView timerView = (TextView) findViewById(R.id.timer);
        timerView.setVisibility(View.VISIBLE);

        // At zero or below the loop stops and the game ends as out of time.
        timeRemaining -= timeElapsed;
        if (timeRemaining <= 0) {
          stopTimer();

          // End game when timer runs out
          onTimeUp();
        }

        // Update the displayed timer
        thisTime = timeRemaining / 100;
        formatTime(timerView, thisTime, false, true);
      }

      // After 8 seconds without a word, decay the streak by 1 per second
      long now = System.currentTimeMillis();
      // Example: after a word at streak 5, the first step down comes just after 8 seconds and
      // further ones at least a second apart, so the streak reaches 0 after about 13 seconds.
      if ((now - lastWordTime) > 8000) {
        if ((now - lastStreakDecay) > 1000) {
          if (streak > 0) {
            streak--;
            updateStreakRotation();
            lastStreakDecay = now;
          }
        }
      }

      // Counts ticks spent at the maximum streak; bestStreakTicks keeps the longest run for the
      // achievement.
      if (streak == 20) {
        streakTicks += 1;
        if (streakTicks > bestStreakTicks) {
          bestStreakTicks = streakTicks;
        }
      }
      // show a hint after 20 seconds of inactivity
      if ((now - lastActivity) > 20000) {
        // showHint resets lastActivity, so the next hint waits another 20 seconds.
        showHint();
      }
    }
  }

  /**
   * Shakes a view by 3 pixels either way in 50 ms runs; the run repeats 6 times reversing, so
   * there are 7 runs (350 ms), and each repeat switches between vertical and horizontal movement.
   */
  private void shakeView(View view) {
    shakingView = view;
    shakeOriginX = shakingView.getX();
    shakeOriginY = shakingView.getY();
    shakeHorizontal = false;
    ValueAnimator shakeAnimator = ValueAnimator.
        ofFloat(-3f, 3f);
    shakeAnimator.addUpdateListener(
        new ValueAnimator.AnimatorUpdateListener() {
          @Override
          public void onAnimationUpdate(ValueAnimator valueAnimator) {
            Float currentValue = (Float) valueAnimator.getAnimatedValue();
            if (shakeHorizontal) {
              shakingView.setTranslationX(currentValue);
            } else {
              shakingView.setTranslationY(currentValue);
            }
          }
        });
    shakeAnimator.addListener(
        new Animator.AnimatorListener() {
          @Override
          public void onAnimationStart(Animator animation) {
          }

          @Override
          public void onAnimationEnd(Animator animation) {
            shakingView.setX(shakeOriginX);
            shakingView.setY(shakeOriginY);
          }

          @Override
          public void onAnimationCancel(Animator animation) {
          }

          @Override
          public void onAnimationRepeat(Animator animation) {
            shakeHorizontal = !shakeHorizontal;
          }
        });
    shakeAnimator.setInterpolator(new LinearInterpolator());
    shakeAnimator.setDuration(50);
    shakeAnimator.setRepeatMode(ValueAnimator.REVERSE);
    shakeAnimator.setRepeatCount(6);
    shakeAnimator.start();
  }

  /**
   * The quit button asks for confirmation through the back-button dialog.
   */
  public void quitGame(View v) {
    onBackPressed();
  }

  /**
   * Pausing stops the timer and touch; with animations still running the exit waits for the next
   * finished score animation.
   */
  public void pauseGame(View v) {
    stopTimer();
    BoardView boardView = (BoardView) findViewById(R.id.boardDisplay);
    boardView.touchEnabled = false;
    if (pendingAnimations > 0) {
      pauseRequested = true;
    } else {
      exitGame();
    }
  }

  /**
   * Writes the current game to preferences: a game with score 0 is not saved; otherwise the
   * fragment is refreshed, turned into a string with toString (the form onCreate passes to parse)
   * and stored under the tutorial slot or the mode's slot. Other modes have no slot.
   */
  private void persistGame() {
    if (score == 0) {
      Log.d("savegame", "not saving game : zero score");
    } else {
      saveGameState();
      String gameDataString = gameState.toString();
      if (tutorialStepIndex < 9) {
        app.putString("SAVED_TUTORIAL_GAME", gameDataString);
      } else {
        switch (gameMode) {
          case ENDURANCE:
            app.putString("SAVED_ENDURANCE_GAME", gameDataString);
            break;
          case TIMED:
            app.putString("SAVED_TIMED_GAME", gameDataString);
            break;
          case TARGET:
            app.putString("SAVED_TARGET_GAME", gameDataString);
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * Skipping jumps to step 9, so completing it ends the tutorial in onStepComplete;
   * tutorialAdvancing blocks repeat taps.
   */
  public void skipTutorial(View v) {
    if (!tutorialAdvancing) {
      tutorialAdvancing = true;
      showTutorialHint(9);
    }
  }

  /**
   * Saves the game and closes the activity.
   */
  private void exitGame() {

    stopTimer();
    persistGame();

    finish();
  }

  /**
   * Opens the quit confirmation with the timer stopped; Cancel restarts the timer, and OK clears
   * the saved game and closes.
   */
  @Override
  public void onBackPressed() {
    stopTimer();
    final Dialog dialog = new Dialog(this);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.custom_dialog);
    TextView dialogTitle = (TextView) dialog.findViewById(R.id.dialog_title);
    dialogTitle.setText(getResources().getString(R.string.quit_dialog));
    dialogTitle.setTypeface(labelTypeface, Typeface.ITALIC);
    dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_background);
    dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    dialog.setCancelable(true);

    dialog.getWindow().getDecorView().setSystemUiVisibility(immersiveFlags);

    // hide the title divider
    Resources res = dialog.getContext().getResources();
    int dividerId = res.getIdentifier("android:id/titleDivider", null, null);
    View titleDivider = dialog.findViewById(dividerId);
    if (titleDivider != null) {
      titleDivider.setBackgroundColor(Color.TRANSPARENT);
    }

    TextView dialogMessage = (TextView) dialog.findViewById(R.id.dialog_message);
    dialogMessage.setText(R.string.quit_confirm);
    dialogMessage.setTypeface(labelTypeface);
    Button cancelButton = (Button) dialog.findViewById(R.id.cancel_button);
    cancelButton.setTypeface(labelTypeface);
    cancelButton.setText(getResources().getString(R.string.cancel));
    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startTimer();
        dialog.cancel();
      }
    });

    Button okButton = (Button) dialog.findViewById(R.id.ok_button);
    okButton.setTypeface(labelTypeface);
    okButton.setText(getResources().getString(R.string.ok));
    okButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Confirming the quit discards the saved game, and as for an ended game onPause saves none.
        gameEnded = true;
        clearSavedGame();
        dialog.dismiss();
        finish();
      }
    });
    View helpIcon = dialog.findViewById(R.id.dialog_icon);
    helpIcon.setVisibility(View.GONE);

    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialog) {
        Dialog quitDialog = (Dialog) dialog;
        quitDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
      }
    });
    dialog.show();
  }

  /**
   * Blanks this mode's saved game; for Target the level reached is stored so the next Target game
   * starts there.
   */
  private void clearSavedGame() {
    switch (gameMode) {
      case ENDURANCE:
        app.putString("SAVED_ENDURANCE_GAME", "");
        break;
      case TIMED:
        app.putString("SAVED_TIMED_GAME", "");
        break;
      case TARGET:
        app.putString("SAVED_TARGET_GAME", "");
        app.putEncryptedString("TARGET_LEVEL", String.valueOf(targetLevel));
        break;
      default:
        break;
    }
  }

  /**
   * The game is saved before the options screen opens.
   */
  public void setOptions(View view) {
    stopTimer();
    persistGame();
    startActivity(new Intent(getBaseContext(), OptionsActivity.class));
  }

  /**
   * Special-move buttons: the cost (free pick 3, free swap 2, rotate and slide 1) is checked
   * against the bank before anything changes, and a short bank shakes the button. Then the board
   * waits for a tap, or for a swipe in a slide, and an animated highlight is placed over the
   * button.
   */
  public void highlightSpecialMove(View v) {
    if (!specialMoveActive && !tutorialBusy) {
      activeSpecialId = v.getId();

      // check for the cost of the first selected special
      int bubbleBank = Integer.parseInt(app.getStringOrDefault("BUBBLE_BANK", "0"));
      switch (activeSpecialId) {
        case R.id.special_freepick:
          if (bubbleBank < 3) {
            shakeView(v);
            playSound(8);
            return;
          }
          break;
        case R.id.special_freeswap:
          if (bubbleBank < 2) {
            shakeView(v);
            playSound(8);
            return;
          }
          break;
        case R.id.special_rotate:
          if (bubbleBank < 1) {
            shakeView(v);
            playSound(8);
            return;
          }
          break;
        case R.id.special_slide:
          if (bubbleBank < 1) {
            shakeView(v);
            playSound(8);
            return;
          }
          break;
        default:
          break;
      }
      specialMoveActive = true;

      BoardView boardView = (BoardView) findViewById(R.id.boardDisplay);
      // Tap-based specials continue in onSpecialSelect; slide waits for a swipe and continues in
      // onSpecialSwipe.
      boardView.moveMode = BoardView.MoveMode.SPECIAL_MOVE_SELECT;
      TextView specialMoveInfo = (TextView) findViewById(R.id.special_move_info);
      specialMoveInfo.setVisibility(View.VISIBLE);

      // show the cancel button
      View cancelButton = findViewById(R.id.sm_cancel_button);

      if (activeSpecialId == R.id.special_freepick) {
        specialMoveInfo.setText(R.string.special_freepick_1);
        cancelButton.setVisibility(View.VISIBLE);
      }
      if (activeSpecialId == R.id.special_freeswap) {
        specialMoveInfo.setText(R.string.special_freeswap_1);
        cancelButton.setVisibility(View.VISIBLE);
      }
      if (activeSpecialId == R.id.special_rotate) {
        specialMoveInfo.setText(R.string.special_rotate_1);
        cancelButton.setVisibility(View.VISIBLE);
      }
      if (activeSpecialId == R.id.special_slide) {
        specialMoveInfo.setText(R.string.special_slide_1);
        boardView.moveMode = BoardView.MoveMode.SPECIAL_MOVE_SELECT_SWIPE;
        cancelButton.setVisibility(View.VISIBLE);
      }

      specialHighlight = (ImageView) findViewById(R.id.special_highlight);

      View specialMoves = findViewById(R.id.special_moves);
      // The highlight sits over the tapped button, offset by its container's position.
      specialHighlight.setX(v.getX() + specialMoves.getX());
      specialHighlight.setY(v.getY() + specialMoves.getY());
      specialHighlight.setVisibility(View.VISIBLE);
      specialHighlight.setBackgroundResource(R.drawable.special_bubble_highlight_anim);
      specialAnimation = (AnimationDrawable) specialHighlight.getBackground();
      specialAnimation.setOneShot(false);
      specialAnimation.start();
    }
  }

  /**
   * Opens the dialog that turns bank bubbles into pops and swaps, with the timer and banner paused
   * until OK.
   */
  public void convert(View v) {
    if (!specialMoveActive && !tutorialBusy) {
      stopTimer();
      if (null != adView) {
        adView.pause();
      }
      final Dialog dialog = new Dialog(this);
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      dialog.setContentView(R.layout.convert_bubbles_dialog);
      TextView convertTitle = (TextView) dialog.findViewById(R.id.convert_bubbles_title);
      convertTitle.setTypeface(labelTypeface, Typeface.ITALIC);
      dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_background);
      dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
      dialog.setCancelable(true);

      dialog.getWindow().getDecorView().setSystemUiVisibility(immersiveFlags);

      Resources res = dialog.getContext().getResources();
      int dividerId = res.getIdentifier("android:id/titleDivider", null, null);
      View titleDivider = dialog.findViewById(dividerId);
      if (titleDivider != null) {
        titleDivider.setBackgroundColor(Color.TRANSPARENT);
      }

      dialog.setOnShowListener(new DialogInterface.OnShowListener() {
        @Override
        public void onShow(DialogInterface dialog) {
          Dialog convertDialog = (Dialog) dialog;
          convertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
          setupConvertDialog(convertDialog);
        }
      });
      dialog.show();
    }
  }

  /**
   * One bubble buys 3 pops or 2 swaps. Each slider's maximum is the room below the level cap
   * divided by that rate, limited by the bank. Example: cap 20, 8 pops and a bank of 10 give (20 -
   * 8) / 3 = 4; cap 20 and 5 swaps give 15 / 2 = 7.
   */
  private void setupConvertDialog(final Dialog dialog) {

    int bubbleBank = Integer.parseInt(app.getStringOrDefault("BUBBLE_BANK", "0"));

    // With an empty bank only the not-available panel and its OK button are shown.
    if (bubbleBank == 0) {
      dialog.findViewById(R.id.convert).setVisibility(View.GONE);
      dialog.findViewById(R.id.convert_not_available).setVisibility(View.VISIBLE);
      TextView messageView = (TextView) dialog.findViewById(R.id.convert_not_available_message);
      messageView.setTypeface(labelTypeface);
      Button okButton = (Button) dialog.findViewById(R.id.ok_button2);
      okButton.setTypeface(labelTypeface);
      okButton.setText(getResources().getString(R.string.ok));
      okButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          startTimer();
          dialog.dismiss();
        }
      });

    } else {
      dialog.findViewById(R.id.convert).setVisibility(View.VISIBLE);
      dialog.findViewById(R.id.convert_not_available).setVisibility(View.GONE);
      bankForPops = (TextView) dialog.findViewById(R.id.bankForPops);
      bankForPops.setTypeface(labelTypeface);
      bankForPops.setText(String.valueOf(bubbleBank));
      bankForSwaps = (TextView) dialog.findViewById(R.id.bankForSwaps);
      bankForSwaps.setTypeface(labelTypeface);
      bankForSwaps.setText(String.valueOf(bubbleBank));
      bankSnapshot = bubbleBank;
      popsCountView = (TextView) dialog.findViewById(R.id.pops);
      popsCountView.setTypeface(labelTypeface);
      popsCountView.setText(String.valueOf(pops));
      popsBase = pops;
      swapsCountView = (TextView) dialog.findViewById(R.id.swaps);
      swapsCountView.setTypeface(labelTypeface);
      swapsCountView.setText(String.valueOf(swaps));
      swapsBase = swaps;
      popsConverted = 0;
      swapsConverted = 0;
      SeekBar seekBar = (SeekBar) dialog.findViewById(R.id.convert_pops);
      int maxBonus = (difficulties[difficultyIndex].maxPops - pops) / 3;
      seekBar.setMax(maxBonus > bubbleBank ? bubbleBank : maxBonus);
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          if (fromUser) {
            // The two sliders share the bank: if both together exceed the bank, this one is pulled
            // back. Example: bank 10 with 7 on swaps lets pops take at most 3.
            popsConverted = progress;
            // can't convert more than the bank holds
            if (popsConverted + swapsConverted > bankSnapshot) {
              popsConverted = bankSnapshot - swapsConverted;
              seekBar.setProgress(popsConverted);
              playSound(7);
            } else {
              playSound(1);
            }
            // Each bubble on this slider adds 3 pops to the count shown.
            popsCountView.setText(String.valueOf(popsBase + popsConverted * 3));
            bankForPops.setText(String.valueOf(bankSnapshot - popsConverted - swapsConverted));
            bankForSwaps.setText(String.valueOf(bankSnapshot - popsConverted - swapsConverted));
          }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
      });
      seekBar = (SeekBar) dialog.findViewById(R.id.convert_swaps);
      maxBonus = (difficulties[difficultyIndex].maxSwaps - swaps) / 2;
      seekBar.setMax(maxBonus <= bubbleBank ? maxBonus : bubbleBank);
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          if (fromUser) {
            swapsConverted = progress;
            // can't convert more than the bank holds
            if (popsConverted + swapsConverted > bankSnapshot) {
              swapsConverted = bankSnapshot - popsConverted;
              seekBar.setProgress(swapsConverted);
              playSound(7);
            } else {
              playSound(6);
            }
            // Each bubble on this slider adds 2 swaps to the count shown.
            swapsCountView.setText(String.valueOf(swapsBase + swapsConverted * 2));
            bankForPops.setText(String.valueOf(bankSnapshot - popsConverted - swapsConverted));
            bankForSwaps.setText(String.valueOf(bankSnapshot - popsConverted - swapsConverted));
          }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
      });

      Button okButton = (Button) dialog.findViewById(R.id.ok_button);
      okButton.setTypeface(labelTypeface);
      okButton.setText(getResources().getString(R.string.ok));
      okButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The new counters and bank are read back from the dialog's labels, which the sliders
          // kept current.
          pops = Integer.parseInt(popsCountView.getText().toString());
          swaps = Integer.parseInt(swapsCountView.getText().toString());
          String bubbleBank = bankForPops.getText().toString();
          app.putEncryptedString("BUBBLE_BANK", bubbleBank);
          popsCountView = null;
          swapsCountView = null;
          bankForPops = null;
          bankForSwaps = null;
          TextView bubble_bank = (TextView) findViewById(R.id.bubble_bank);
          if (bubble_bank != null) {
            bubble_bank.setText(bubbleBank);
          }
          updateCounters();
          updateBubbleBankIcons();
          startTimer();
          dialog.dismiss();
          if (adView != null) {
            adView.resume();
          }
        }
      });
    }
  }

  /**
   * Opens the buy dialog; keeping it in buyDialog lets addBubbleBank refresh it when a purchase is
   * credited.
   */
  public void bubbleBank(View v) {
    if (!specialMoveActive && !tutorialBusy) {
      stopTimer();
      if (null != adView) {
        adView.pause();
      }
      final Dialog dialog = new Dialog(this);
      buyDialog = dialog;
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      dialog.setContentView(R.layout.buy_bubbles_dialog);
      TextView buyTitle = (TextView) dialog.findViewById(R.id.buy_bubbles_title);
      buyTitle.setTypeface(labelTypeface, Typeface.ITALIC);
      dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_background);
      dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
      dialog.setCancelable(true);

      dialog.getWindow().getDecorView().setSystemUiVisibility(immersiveFlags);
      Resources res = dialog.getContext().getResources();
      int dividerId = res.getIdentifier("android:id/titleDivider", null, null);
      View titleDivider = dialog.findViewById(dividerId);
      if (titleDivider != null) {
        titleDivider.setBackgroundColor(Color.TRANSPARENT);
      }

      dialog.setOnShowListener(new DialogInterface.OnShowListener() {
        @Override
        public void onShow(DialogInterface dialog) {
          Dialog buyDialog = (Dialog) dialog;
          buyDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
          setupBuyDialog(buyDialog);
        }
      });

      dialog.show();
    }
  }

  /**
   * Without prices the not-available panel is shown. Otherwise each pack is offered only while it
   * fits under the 99 cap: 10 below 90, 20 below 80, 50 below 50. Example: a bank of 85 offers the
   * 10 pack and shows the cannot-buy message for the others.
   */
  private void setupBuyDialog(final Dialog dialog) {
    if (price10 == null || price10.equals("ERROR") || price10.equals("")) {
      dialog.findViewById(R.id.prices).setVisibility(View.GONE);
      dialog.findViewById(R.id.buy_bubbles_not_available).setVisibility(View.VISIBLE);
      TextView messageView = (TextView) dialog.findViewById(R.id.buy_not_available_message);
      messageView.setTypeface(labelTypeface);
      Button okButton = (Button) dialog.findViewById(R.id.ok_button2);
      okButton.setTypeface(labelTypeface);
      okButton.setText(getResources().getString(R.string.ok));
      okButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          startTimer();
          buyDialog = null;
          if (adView != null) {
            adView.resume();
          }
          dialog.dismiss();
        }
      });
    } else {
      dialog.findViewById(R.id.prices).setVisibility(View.VISIBLE);
      dialog.findViewById(R.id.buy_bubbles_not_available).setVisibility(View.GONE);

      int bubbleBank = Integer.parseInt(app.getStringOrDefault("BUBBLE_BANK", "0"));

      RelativeLayout priceContainer = (RelativeLayout) dialog.findViewById(R.id.buy_10_details);
      if (bubbleBank < 90) {
        priceContainer.setVisibility(View.VISIBLE);
        TextView priceView = (TextView) dialog.findViewById(R.id.buy_10_price);
        priceView.setText(price10);
        priceView.setTypeface(labelTypeface);
        priceView = (TextView) dialog.findViewById(R.id.buy_10_na);
        priceView.setVisibility(View.GONE);
      } else {
        priceContainer.setVisibility(View.GONE);
        TextView priceView = (TextView) dialog.findViewById(R.id.buy_10_na);
        priceView.setTypeface(labelTypeface);
        priceView.setText(String.format(getString(R.string.bubbleBankCannotBuy), 10, bubbleBank));
        priceView.setVisibility(View.VISIBLE);
      }
      priceContainer = (RelativeLayout) dialog.findViewById(R.id.buy_20_details);
      if (bubbleBank < 80) {
        priceContainer.setVisibility(View.VISIBLE);
        TextView priceView = (TextView) dialog.findViewById(R.id.buy_20_price);
        priceView.setText(price20);
        priceView.setTypeface(labelTypeface);
        priceView = (TextView) dialog.findViewById(R.id.buy_20_na);
        priceView.setVisibility(View.GONE);
        priceView = (TextView) dialog.findViewById(R.id.buy_20_also);
        priceView.setTypeface(labelTypeface);
      } else {
        priceContainer.setVisibility(View.GONE);
        TextView priceView = (TextView) dialog.findViewById(R.id.buy_20_na);
        priceView.setTypeface(labelTypeface);
        priceView.setText(String.format(getString(R.string.bubbleBankCannotBuy), 20, bubbleBank));
        priceView.setVisibility(View.VISIBLE);
      }
      priceContainer = (RelativeLayout) dialog.findViewById(R.id.buy_50_details);
      if (bubbleBank < 50) {
        priceContainer.setVisibility(View.VISIBLE);
        TextView priceView = (TextView) dialog.findViewById(R.id.buy_50_price);
        priceView.setText(price50);
        priceView.setTypeface(labelTypeface);
        priceView = (TextView) dialog.findViewById(R.id.buy_50_na);
        priceView.setVisibility(View.GONE);
        priceView = (TextView) dialog.findViewById(R.id.buy_50_also);
        priceView.setTypeface(labelTypeface);
      } else {
        priceContainer.setVisibility(View.GONE);
        TextView priceView = (TextView) dialog.findViewById(R.id.buy_50_na);
        priceView.setTypeface(labelTypeface);
        priceView.setText(String.format(getString(R.string.bubbleBankCannotBuy), 50, bubbleBank));
        priceView.setVisibility(View.VISIBLE);
      }
      TextView currentBank = (TextView) dialog.findViewById(R.id.current_bank);
      currentBank.setTypeface(labelTypeface);
      currentBank.setText(String.valueOf(bubbleBank));
      Button okButton = (Button) dialog.findViewById(R.id.ok_button);
      okButton.setTypeface(labelTypeface);
      okButton.setText(getResources().getString(R.string.ok));
      okButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          startTimer();
          buyDialog = null;
          if (adView != null) {
            adView.resume();
          }
          dialog.dismiss();
        }
      });

      Button buy10Button = (Button) dialog.findViewById(R.id.buy_10);
      buy10Button.setTypeface(labelTypeface);
      Button buy20Button = (Button) dialog.findViewById(R.id.buy_20);
      buy20Button.setTypeface(labelTypeface);
      Button buy50Button = (Button) dialog.findViewById(R.id.buy_50);
      buy50Button.setTypeface(labelTypeface);
    }
  }

  /**
   * Adds a signed amount, spending with negative values, and stores the result capped at 99; with
   * no stored value it starts from 10. Example: 97 + 5 stores 99. The bank label, icons and any
   * open buy dialog are refreshed.
   */
  private void addBubbleBank(int bubbles) {
    int bubbleBank = Integer.parseInt(app.getStringOrDefault("BUBBLE_BANK", "10"));
    bubbleBank += bubbles;
    // the bank holds at most 99 bubbles
    if (bubbleBank > 99) {
      bubbleBank = 99;
    }
    app.putEncryptedString("BUBBLE_BANK", String.valueOf(bubbleBank));
    TextView bubble_bank = (TextView) findViewById(R.id.bubble_bank);
    if (bubble_bank != null) {
      bubble_bank.setText(String.valueOf(bubbleBank));
      bubble_bank.setTypeface(boldTypeface);
      updateBubbleBankIcons();
    }
    if (buyDialog != null) {
      setupBuyDialog(buyDialog);
    }
  }

  /**
   * Encrypted preference read.
   */
  private String getPrefValue(String option) {
    return app.getDecryptedString(option);
  }

  public void buy10(View view) {
    buyBubbles("10_bubbles");
  }

  public void buy20(View view) {
    buyBubbles("20_bubbles");
  }

  public void buy50(View view) {
    buyBubbles("50_bubbles");
  }

  private IabHelper billingHelper;

  /**
   * Starts a purchase with request code 10001 and an encrypted payload built from the pack name
   * and the current time; any exception is ignored.
   */
  public void buyBubbles(String sku) {
    try {
      purchaseTimestamp = String.valueOf(System.currentTimeMillis());
      String payLoad = app.encrypt(sku + purchaseTimestamp);
      billingHelper.launchPurchaseFlow(this, sku, 10001,
          billingPurchaseFinishedListener, payLoad);
    } catch (Exception e) {
    }
  }

  /**
   * The billing helper handles its own purchase results; anything else goes to the default
   * handling.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Pass on the activity result to the helper for handling
    if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  /**
   * The 20 and 50 packs also remove ads; the flag is stored and the banner destroyed.
   */
  private void removeAds() {
    adsRemoved = true;
    app.putEncryptedString("remove_ads", "PURCHASED");
    if (adView != null) {
      adView.destroy();
      adView = null;
    }
  }

  // Callback for when a purchase is finished
  IabHelper.OnIabPurchaseFinishedListener billingPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
    // On success a known pack is consumed, and credit comes only from the consume callback; a
    // failure with response 7 consumes the purchase too, while other failures stop here.
    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
      if (result.isFailure()) {
        if (result.getResponse() == 7) {
          // already owned, consume
          try {
            billingHelper.consumeAsync(purchase, billingInventoryListener);
          } catch (IabHelper.IabAsyncInProgressException e) {
            showMessage(getString(R.string.bubbleBankInProgress));
          }
        }
        return;
      }
      if (purchase.getSku().equals("10_bubbles") || purchase.getSku().equals("20_bubbles") || purchase.getSku().equals("50_bubbles")) {
        // consume item
        try {
          billingHelper.consumeAsync(purchase, billingInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
          showMessage(getString(R.string.bubbleBankInProgress));
        }
      }
    }
  };

  // Callback for when a purchase has been consumed
  IabHelper.OnConsumeFinishedListener billingInventoryListener = new IabHelper.OnConsumeFinishedListener() {
    // Credits a consumed pack only when its payload matches the one rebuilt from
    // purchaseTimestamp; the 20 and 50 packs also remove ads. Results arriving after the helper is
    // disposed are ignored.
    @Override
    public void onConsumeFinished(Purchase purchase, IabResult result) {
      if (billingHelper != null) {
        if (result.isSuccess()) {
          if (purchase.getSku().equals("10_bubbles")) {
            if (purchase.getDeveloperPayload().equals(app.encrypt("10_bubbles" + String.valueOf(purchaseTimestamp)))) {
              addBubbleBank(10);
            } else {
              showMessage(getString(R.string.bubbleBankPurchaseFailed));
            }
          }
          if (purchase.getSku().equals("20_bubbles")) {
            if (purchase.getDeveloperPayload().equals(app.encrypt("20_bubbles" + String.valueOf(purchaseTimestamp)))) {
              addBubbleBank(20);
              removeAds();
            } else {
              showMessage(getString(R.string.bubbleBankPurchaseFailed));
            }
          }
          if (purchase.getSku().equals("50_bubbles")) {
            if (purchase.getDeveloperPayload().equals(app.encrypt("50_bubbles" + String.valueOf(purchaseTimestamp)))) {
              addBubbleBank(50);
              removeAds();
            } else {
              showMessage(getString(R.string.bubbleBankPurchaseFailed));
            }
          }
        } else {
          showMessage(getString(R.string.bubbleBankPurchaseFailed));
        }
      }
    }
  };

  // Listener that's called when we finish querying the items we own
  IabHelper.QueryInventoryFinishedListener billingPurchaseListener = new IabHelper.QueryInventoryFinishedListener() {
    // Stores the local prices of the three packs and consumes any pack still owned, so its credit
    // goes through onConsumeFinished; any exception marks all prices as ERROR.
    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
      if (result.isFailure()) {
        return;
      }
      try {
        price10 = inventory.getSkuDetails("10_bubbles").getPrice();
        price20 = inventory.getSkuDetails("20_bubbles").getPrice();
        price50 = inventory.getSkuDetails("50_bubbles").getPrice();

        // consume any purchases still owned
        if (inventory.hasPurchase("10_bubbles")) {
          billingHelper.consumeAsync(inventory.getPurchase("10_bubbles"), billingInventoryListener);
        }
        if (inventory.hasPurchase("20_bubbles")) {
          billingHelper.consumeAsync(inventory.getPurchase("20_bubbles"), billingInventoryListener);
        }
        if (inventory.hasPurchase("50_bubbles")) {
          billingHelper.consumeAsync(inventory.getPurchase("50_bubbles"), billingInventoryListener);
        }
      } catch (Exception e) {
        price10 = "ERROR";
        price20 = "ERROR";
        price50 = "ERROR";
      }
    }
  };

  /**
   * Plain alert with a single OK button that just closes it.
   */
  private void showMessage(String message) {
    AlertDialog.Builder bld = new AlertDialog.Builder(this);
    bld.setMessage(message);
    bld.setNeutralButton("OK", null);
    bld.create().show();
  }

  // Tutorial callbacks
  public void nextStep(View v) {
    // The flag blocks repeated taps until onStepComplete clears it.
    if (!tutorialAdvancing) {
      tutorialAdvancing = true;
      showTutorialNext();
    }
  }

  // Callback when a tutorial step has finished
  @Override
  public void onStepComplete(int step) {
    // Steps 0 to 9 store the next step number; completing step 9 ends the tutorial. Other steps
    // save the game and show the next step, while the hint codes above 9 are passed back to
    // showTutorial, which shows the hint under the previous step's number.
    if (step <= 9) {
      // save completed step
      app.putString("TUTORIAL_STEP", String.valueOf(step + 1));
      if (step == 9) {
        // tutorial finished
        tutorialStepIndex = 10;
        tutorialStep = null;
        tutorialBusy = false;
        return;
      }
    }
    // save game
    persistGame();
    tutorialStep = null;
    if (step < 9) {
      showTutorial(step + 1);
    } else {
      showTutorial(step);
    }
    tutorialAdvancing = false;
  }

  /**
   * Each step sets the scripted letter index for refills, the expected word, the positions to
   * highlight and which gestures are allowed. Step 2, for example, highlights 23, 18, 13, 8 and 3,
   * one column read from bottom to top.
   */
  private void showTutorial(int step) {
    tutorialWord = "";
    tutorialBusy = true;
    switch (step) {
      case 0:
        tutorialLetterIndex = 0;
        showTutorialStep(0, null, getResources().getString(R.string.tutorial_first_step), true, false, false, false);
        break;
      case 1:
        tutorialLetterIndex = 0;
        tutorialWord = "FOE";
        showTutorialStep(1, new int[]{0, 1, 2}, getResources().getString(R.string.tutorial_first_word), false, false, false, true);
        break;
      case 2:
        tutorialLetterIndex = 3;
        app.putBoolean("FIRST_WORD", false);
        tutorialWord = "HURRY";
        showTutorialStep(2, new int[]{23, 18, 13, 8, 3}, getResources().getString(R.string.tutorial_second_word), false, false, false, true);
        break;
      case 3:
        tutorialLetterIndex = 8;
        showTutorialStep(3, new int[]{18, 19}, getResources().getString(R.string.tutorial_swaps), false, false, true, false);
        break;
      case 4:
        tutorialLetterIndex = 8;
        tutorialWord = "ABLE";
        showTutorialStep(4, new int[]{6, 11, 12, 16, 21, 22}, getResources().getString(R.string.tutorial_swap_practice), false, false, true, true);
        break;
      case 5:
        tutorialLetterIndex = 12;
        showTutorialStep(5, new int[]{12}, getResources().getString(R.string.tutorial_pop), false, true, false, false);
        break;
      case 6:
        tutorialLetterIndex = 13;
        tutorialWord = "KIP";
        showTutorialStep(6, new int[]{11, 12, 13}, getResources().getString(R.string.tutorial_pop_2), false, false, false, true);
        break;
      case 7:
        showTutorialStep(7, null, getResources().getString(R.string.tutorial_pop_3), true, false, false, false);
        break;
      case 8:
        showTutorialStep(8, null, getResources().getString(R.string.tutorial_pop_4), true, false, false, false);
        break;
      case 9:
        showTutorialStep(9, null, getResources().getString(R.string.tutorial_finished), true, false, false, false);
        break;
      case 96:
        // out of swaps
        showTutorialStep(tutorialAnswerStep - 1, null, getResources().getString(R.string.tutorial_out_of_swaps), true, false, false, false);
        // The out-of-swaps hint refills swaps to 5 so the step can be played again.
        swaps = 5;
        updateCounters();
        break;
      case 97:
        // incorrect word
        showTutorialStep(tutorialAnswerStep - 1, null, getResources().getString(R.string.tutorial_incorrect), true, false, false, false);
        break;
      case 98:
        // not a word
        showTutorialStep(tutorialAnswerStep - 1, null, getResources().getString(R.string.tutorial_not_a_word), true, false, false, false);
        // The not-a-word hint gives back the life just lost.
        lives++;
        updateCounters();
        break;
      case 99:
        showTutorialStep(tutorialAnswerStep - 1, null, getResources().getString(R.string.tutorial_try_again), true, false, false, false);
        break;
      // Unknown steps close the current step and free the bank and special-move buttons.
      default:
        showTutorialNext();
        tutorialBusy = false;
        break;
    }
  }

  /**
   * Highlights the given cells, sets which gestures the board accepts for this step, then slides
   * the step panel in.
   */
  private void showTutorialStep(int step, int[] highlights, String message, boolean hideNextButton, boolean enableTap, boolean enableSwipe, boolean enableCombo) {
    if (highlights != null) {
      highlightMatches(highlights);
    }
    if (tutorialStep == null) {
      tutorialStep = (TutorialStep) findViewById(R.id.tutorial_step);
    }
    BoardView boardView = (BoardView) findViewById(R.id.boardDisplay);
    boardView.tapSelectEnabled = enableTap;
    boardView.normalSwipeEnabled = enableSwipe;
    boardView.multiSelectEnabled = enableCombo;
    tutorialStep.setStep(message, step, false, hideNextButton);
    tutorialStep.setTypeface(labelTypeface);
    tutorialStep.slideIn(screenWidth, getResources().getBoolean(R.bool.is_landscape));
  }

  private void showTutorialNext() {
    showTutorialHint(null);
  }

  /**
   * Makes every bubble bright and allows every gesture again, then slides the step panel out; a
   * stepCode replaces the panel's step index so the hint codes reach onStepComplete, while null
   * keeps the current step.
   */
  private void showTutorialHint(Integer stepCode) {
    // make all tiles bright
    BoardView boardView = (BoardView) findViewById(R.id.boardDisplay);
    BubbleView bubble;
    for (int i = 0; i < boardView.getChildCount(); i++) {
      bubble = (BubbleView)
          boardView.getChildAt(i).findViewById(R.id.txtBubble);
      bubble.enable();
      bubble.startSway();
    }
    boardView.tapSelectEnabled = true;
    boardView.normalSwipeEnabled = true;
    boardView.multiSelectEnabled = true;
    // show next tutorial step
    if (tutorialStep == null) {
      tutorialStep = (TutorialStep) findViewById(R.id.tutorial_step);
    }
    if (tutorialStep != null) {
      if (stepCode != null) {
        tutorialStep.stepIndex = stepCode;
      }
      tutorialStep.slideOut(screenWidth, false);
    }
  }

  /**
   * Resets the idle clock, then, if hints are on and no tutorial is running, flashes a random
   * unrestricted word on the board, or else a single swap that would make one, or else, with pops
   * left, flashes the pops counter.
   */
  private void showHint() {
    lastActivity = System.currentTimeMillis();
    // don't display if settings don't permit
    if (app.getBoolean("HINTS", true) && tutorialStep == null) {
      // random hint from current words
      GridView boardDisplay = (GridView) findViewById(R.id.boardDisplay);
      CharSequence[] sBoard = new CharSequence[boardDisplay.getChildCount()];
      BubbleView bubbleView;
      for (int i = 0; i < boardDisplay.getChildCount(); i++) {
        bubbleView = (BubbleView)
            boardDisplay.getChildAt(i).findViewById(R.id.txtBubble);
        // The board is copied in logical order so the dictionary sees what the player sees.
        sBoard[bubbleView.position] = bubbleView.getText();
      }
      ArrayList<WordDictionary.WordMatch> matches = wordFinder.findWords(sBoard);
      // Walks backwards so removing a restricted match does not skip the next one.
      for (int i = matches.size() - 1; i >= 0; i--) {
        // never hint a restricted word
        if (restrictedWords.contains("," + matches.get(i).word + ",")) {
          matches.remove(i);
        }
      }

      if (matches.size() > 0) {
        WordDictionary.WordMatch highlight = matches.get((int) (random.nextDouble() * matches.size()));
        for (int i = 0; i < highlight.length; i++) {
          // Letter i sits at start + dx * i + 5 * dy * i: start 6 with dx 1 and dy 1 gives 6, 12
          // and 18.
          bubbleViewAt(highlight.start + highlight.dx * i + i * 5 * highlight.dy).flashText(i == 0);
        }
      } else {
        // no words, look for a single swap that makes one
        int[] swapPositions = null;
        // Tries each swap with the right-hand and the lower neighbour in row-major order, undoing
        // each one that makes no word; the first that does ends the search through the labelled
        // break.
        outer_loop:
        if (swaps > 0) {
          CharSequence swap;
          for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 5; j++) {
              swap = sBoard[i * 5 + j];
              if (j < 4) {
                sBoard[i * 5 + j] = sBoard[i * 5 + j + 1];
                sBoard[i * 5 + j + 1] = swap;
                if (wordFinder.indexOfWord(sBoard) >= 0) {
                  swapPositions = new int[2];
                  swapPositions[0] = i * 5 + j;
                  swapPositions[1] = i * 5 + j + 1;
                  break outer_loop;
                } else {
                  sBoard[i * 5 + j + 1] = sBoard[i * 5 + j];
                  sBoard[i * 5 + j] = swap;
                }
              }
              if (i < 4) {
                sBoard[i * 5 + j] = sBoard[(i + 1) * 5 + j];
                sBoard[(i + 1) * 5 + j] = swap;
                if (wordFinder.indexOfWord(sBoard) >= 0) {
                  swapPositions = new int[2];
                  swapPositions[0] = i * 5 + j;
                  swapPositions[1] = (i + 1) * 5 + j;
                  break outer_loop;
                } else {
                  sBoard[(i + 1) * 5 + j] = sBoard[i * 5 + j];
                  sBoard[i * 5 + j] = swap;
                }
              }
            }
          }
        }
        if (null != swapPositions) {
          // highlight the swap
          bubbleViewAt(swapPositions[0]).flashText(false);
          bubbleViewAt(swapPositions[1]).flashText(false);
        } else {
          // Flashes the pops counter only when a pop could still change the board.
          if (pops > 0) {
            // flash the number of pops left
            popsLeftView = (TextView) findViewById(R.id.pops_left);
            ValueAnimator colorAnim = new ValueAnimator();
            colorAnim.setIntValues(getResources().getColor(R.color.label_colour), getResources().getColor(R.color.dark_orange));
            colorAnim.setEvaluator(new ArgbEvaluator());
            colorAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
              @Override
              public void onAnimationUpdate(ValueAnimator animator) {
                popsLeftView.setTextColor((Integer) animator.getAnimatedValue());
              }
            });
            colorAnim.setDuration(1500);
            // Three repeats in reverse mode make four 1.5-second passes, 6 seconds in all.
            colorAnim.setRepeatCount(3);
            colorAnim.setRepeatMode(ValueAnimator.REVERSE);
            colorAnim.start();
          }
        }
      }
    }
  }
}

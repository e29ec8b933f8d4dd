/*
 * Animates a score label counting up in steps with a tick sound, and chains several labels so each
 * starts when the previous one ends. setup must run before startCount. It fixes the base score,
 * step size, number of steps, start delay and the next label in the chain.
 */
package com.zalmedex.games.popword;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.util.HashMap;

public class ScoreView extends android.support.v7.widget.AppCompatTextView {
    private ValueAnimator countAnimator;
    private int stepCount;
    private int baseScore;
    private int scoreIncrement;
    private ScoreView nextScoreView;
    /**
     * Self-reference used inside the animator listener; setup fills it.
     */
    ScoreView scoreText;
    private int startDelay;
    private int lastValue;
    private int unusedCounter = 0;
    private boolean soundEnabled = true;
    public ScoreView(Context context)
    {
        super(context);
    }
    /**
     * Only this constructor creates the audio objects and reads the PLAY_SOUND preference; the
     * others leave soundPool and audioManager null.
     */
    public ScoreView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        audioManager = (AudioManager)context.getSystemService(
                Context.AUDIO_SERVICE);
        // At most one stream plays. The single sound is stored under key 1, which startCount
        // plays.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 100);
        soundIds = new HashMap<Integer, Integer>();
        soundIds.put(1, soundPool.load(context, R.raw.dub, 1));
        PopWordApplication app = (PopWordApplication)context.getApplicationContext();
        soundEnabled = app.getBoolean("PLAY_SOUND", true);
    }
    public ScoreView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
    /**
     * precision is the number of count steps. 0 becomes a single step with increment 0, which just
     * shows startScore. delay is the start delay in milliseconds, and next is the view counted
     * after this one, or null to end the chain.
     */
    public void setup(int startScore, int increment, int precision, int delay, ScoreView next)
    {
        if(scoreText == null)
            scoreText = this;
        if(precision == 0)
        {
            precision = 1;
            increment = 0;
        }
        baseScore = startScore;
        scoreIncrement = increment;
        stepCount = precision;
        nextScoreView = next;
        startDelay = delay;
    }
    private AudioManager audioManager;
    private SoundPool soundPool;
    HashMap<Integer, Integer> soundIds;
    private void playTick(int soundId)
    {
        if(soundEnabled)
        {
            float currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Scales the tick to the music stream's current level: a level of 5 out of 15 plays at
            // about 0.33.
            float volume = currentVolume / maxVolume;
            soundPool.play(soundId, volume, volume, 1, 0, 1.0f );
        }
    }
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Frees the loaded sound when the view leaves the window.
        if (soundPool != null) soundPool.release();
    }
    /**
     * Counts from step 0 to stepCount over stepCount * 100 ms with a linear interpolator. With
     * setup(100, 25, 4, 0, next), the text shows 125, 150, 175 and then 200 across 400 ms. Step 0
     * is never shown, because lastValue starts at 0.
     */
    public void startCount()
    {
        lastValue = 0;
        countAnimator = ValueAnimator.ofInt(0, stepCount);
        countAnimator.setInterpolator(new LinearInterpolator());
        countAnimator.setDuration(stepCount * 100);
        countAnimator.addUpdateListener
                (new ValueAnimator.AnimatorUpdateListener()
                {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator)
                    {
                        int newValue = (int) (valueAnimator.getAnimatedValue());
                        // Frames can repeat a step, so the text and the tick only update when the
                        // step changes.
                        if(newValue != lastValue)
                        {
                            // %,6d groups digits and pads to six characters, so 1200 shows as "
                            // 1,200".
                            scoreText.setText(String.format("%,6d", baseScore + (scoreIncrement * newValue)));
                            playTick(1);
                            lastValue = newValue;
                        }
                    }
                });
        countAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {}
            @Override
            public void onAnimationEnd(Animator animator)
            {
                // Starts the next view when this count ends, so views linked through next count
                // one after another.
                if(nextScoreView != null) nextScoreView.startCount();
            }
            @Override
            public void onAnimationCancel(Animator animator) {

                if(nextScoreView != null)
                    nextScoreView.startCount();
            }
            @Override
            public void onAnimationRepeat(Animator animator) {}
        });
        // setFrameDelay is static in ValueAnimator, so this sets the frame interval for every
        // animator in the process, not just this one.
        countAnimator.setFrameDelay(100);
        countAnimator.setStartDelay(startDelay);
        scoreText.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        countAnimator.start();
    }

}

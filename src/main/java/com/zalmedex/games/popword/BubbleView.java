/*
 * A word-game bubble widget: a text view that shows a word on a bubble background, plays its own
 * scale, slide, pop, rise and text-colour animations, and reports finished pops, slides and
 * appears to a Popped host. Bonus and bomb setters swap the background drawable and record the
 * value; backgroundSet keeps a chosen background from being replaced by the default bubble when an
 * animation starts. Every animation callback writes to target, which startSway or launch must have
 * set before playAppear, a slide or flashText runs. Most animation starters call stopAnimations
 * first, so a new animation cancels the sway, rise, appear, pop frames and text flash.
 */
package com.zalmedex.games.popword;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import java.io.Serializable;
import java.util.Random;

public class BubbleView extends AppCompatTextView implements DelayTask.DelayListener, Serializable {

    /**
     * Rest scales the sway oscillates around; launch uses baseScaleX alone as the fixed scale for
     * both axes.
     */
    private float baseScaleX;
    private float baseScaleY;
    public boolean isPulsing = false;
    /**
     * Zero means no sway period has been chosen; startSway picks both only while swayDurationX is
     * zero, and launch overwrites swayDurationX with the rise duration.
     */
    public long swayDurationX = 0;
    public long swayDurationY = 0;
    public boolean swayEnabled = true;
    public boolean notifyOnPop = true;
    private Popped popListener;
    public boolean blackText = false;
    public boolean useLabelColour = false;
    public boolean enabled = true;
    public int position;
    boolean popping = false;
    boolean appearing = false;
    boolean moving = false;
    /**
     * True once a bonus, bomb or default background is in place, so startSway and playAppear leave
     * it alone; a finished pop clears it so the next appear restores the plain bubble.
     */
    private boolean backgroundSet = false;
    private int bonusPops = 0;
    private int bonusSwaps = 0;
    private int bonusTime = 0;
    private int bonusLives = 0;
    private boolean bomb = false;
    /**
     * A defused bomb absorbs exactly one tickCountdown call without counting down.
     */
    private boolean defused = false;
    private int countdown = 10;
    /**
     * Passed unchanged to Popped.onPop when the normal pop finishes.
     */
    public boolean scored = false;
    private ValueAnimator appearAnimator;
    /**
     * The view every animation listener scales, moves or recolours; when set it is always this
     * view.
     */
    private BubbleView target;
    private ValueAnimator scaleXAnimator;
    private ValueAnimator scaleYAnimator;
    private AnimatorSet moveSet;
    /**
     * Axis picked by the latest slide, read by that slide's position listener on every frame.
     */
    private boolean horizontal;
    /**
     * popAnimation wraps the frame animation so the bubble learns when it ends; popDrawable keeps
     * the raw frames so stopAnimations can stop them.
     */
    TimedAnimationDrawable popAnimation;
    private AnimationDrawable popDrawable;
    private ValueAnimator textColorAnimator;
    /**
     * Image moved together with the bubble during slideAlongDominantAxis, held at these offsets
     * from the bubble's position.
     */
    public ImageView linkedImage;
    public float linkedOffsetX;
    public float linkedOffsetY;

    public BubbleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Only this constructor binds popListener, so the pop, slide and appear callbacks below depend
     * on the view having been built with it, normally from a layout.
     */
    public BubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The hosting Context must implement Popped; otherwise construction fails with a
        // ClassCastException naming the context.
        try {
            popListener = (Popped) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement Popped");
        }
        applyTextColor();
        setBackgroundResource(R.drawable.bubble4);
    }

    public BubbleView(Context context) {
        super(context);
    }

    @Override
    public String toString() {
        return getText().toString();
    }

    /**
     * Only 1, 2, 5 and 10 have drawables; any other count is still stored and still marks the
     * background as set, leaving the current background in place.
     */
    public void setBonusPops(int pops) {
        bonusPops = pops;
        switch (pops) {
            case 1:
                this.setBackgroundResource(R.drawable.bubble_pop_1);
                break;
            case 2:
                this.setBackgroundResource(R.drawable.bubble_pop_2);
                break;
            case 5:
                this.setBackgroundResource(R.drawable.bubble_pop_5);
                break;
            case 10:
                this.setBackgroundResource(R.drawable.bubble_pop_10);
                break;
            default:
                break;
        }
        backgroundSet = true;
    }

    public int getBonusPops() {
        return bonusPops;
    }


    public void setBonusSwaps(int swaps) {
        bonusSwaps = swaps;
        switch (swaps) {
            case 1:
                this.setBackgroundResource(R.drawable.bubble_swap_1);
                break;
            case 2:
                this.setBackgroundResource(R.drawable.bubble_swap_2);
                break;
            case 5:
                this.setBackgroundResource(R.drawable.bubble_swap_5);
                break;
            case 10:
                this.setBackgroundResource(R.drawable.bubble_swap_10);
                break;
            default:
                break;
        }
        backgroundSet = true;
    }

    public int getBonusSwaps() {
        return bonusSwaps;
    }

    /**
     * The time drawables are chosen by the same 1, 2, 5 and 10 keys, so a value of 1 shows
     * bubble_time_5 and 10 shows bubble_time_20.
     */
    public void setBonusTime(int time) {
        bonusTime = time;
        switch (time) {
            case 1:
                this.setBackgroundResource(R.drawable.bubble_time_5);
                break;
            case 2:
                this.setBackgroundResource(R.drawable.bubble_time_10);
                break;
            case 5:
                this.setBackgroundResource(R.drawable.bubble_time_15);
                break;
            case 10:
                this.setBackgroundResource(R.drawable.bubble_time_20);
                break;
            default:
                break;
        }
        backgroundSet = true;
    }

    /**
     * A count of 1 to 10 arms the bomb and shows the matching drawable; other nonzero counts arm
     * it but keep the current background.
     */
    public void setBomb(int count, boolean defuseBomb) {
        // Zero disarms and clears defused but leaves countdown and the bomb background unchanged,
        // so the caller resets the look.
        if (count == 0) {
            bomb = false;
            defused = false;
        } else {
            bomb = true;
            defused = defuseBomb;
            countdown = count;
            switch (count) {
                case 1:
                    this.setBackgroundResource(R.drawable.bubble_bomb_1);
                    break;
                case 2:
                    this.setBackgroundResource(R.drawable.bubble_bomb_2);
                    break;
                case 3:
                    this.setBackgroundResource(R.drawable.bubble_bomb_3);
                    break;
                case 4:
                    this.setBackgroundResource(R.drawable.bubble_bomb_4);
                    break;
                case 5:
                    this.setBackgroundResource(R.drawable.bubble_bomb_5);
                    break;
                case 6:
                    this.setBackgroundResource(R.drawable.bubble_bomb_6);
                    break;
                case 7:
                    this.setBackgroundResource(R.drawable.bubble_bomb_7);
                    break;
                case 8:
                    this.setBackgroundResource(R.drawable.bubble_bomb_8);
                    break;
                case 9:
                    this.setBackgroundResource(R.drawable.bubble_bomb_9);
                    break;
                case 10:
                    this.setBackgroundResource(R.drawable.bubble_bomb_10);
                    break;
                default:
                    break;
            }
            backgroundSet = true;
        }
    }

    /**
     * Returns true only on the tick that reaches zero; for example, countdown 2 ticks to 1 with
     * bubble_bomb_1 shown and false returned, then to 0 with the bomb cleared and true returned.
     */
    public boolean tickCountdown() {
        // A defused bomb spends its defuse on this tick, so the next tick counts down normally.
        if (defused) {
            defused = false;
            return false;
        }
        // Re-running setBomb with the decremented count updates the drawable, and at zero disarms
        // the bomb.
        setBomb(--countdown, false);
        if (countdown == 0) {
            return true;
        }
        return false;
    }

    /**
     * Only a single life has a drawable; other values are stored without changing the background.
     */
    public void setBonusLives(int lives) {
        bonusLives = lives;
        switch (lives) {
            case 1:
                this.setBackgroundResource(R.drawable.life_1);
                break;
            default:
                break;
        }
        backgroundSet = true;
    }


    public int getBonusLives() {
        return bonusLives;
    }


    public boolean isBomb() {
        return bomb;
    }

    public int getCountdown() {
        return countdown;
    }

    public int getBonusTime() {
        return bonusTime;
    }

    /**
     * Hit test in screen pixels with inclusive edges; a bubble at (100, 200) that is 50 by 40
     * contains (150, 240) but not (151, 240).
     */
    public boolean containsScreenPoint(int x, int y) {
        int[] location = new int[2];
        this.getLocationOnScreen(location);
        int viewX = location[0];
        int viewY = location[1];

        int h = this.getHeight();
        int w = this.getWidth();

        // Width and height come from getWidth and getHeight, the view's laid-out size.
        return x >= (viewX) && x <= (viewX + w) && y >= (viewY) && y <= (viewY + h);
    }

    public int getXPosition() {
        int[] location = new int[2];
        this.getLocationOnScreen(location);
        return location[0];
    }

    public int getYPosition() {
        int[] location = new int[2];
        this.getLocationOnScreen(location);
        return location[1];
    }

    /**
     * Grows the bubble from one tenth to full size in 180 ms, then hands over to the sway.
     */
    public void playAppear() {
        stopAnimations();
        applyTextColor();
        // A bonus or bomb background chosen before the appear is kept; otherwise the plain bubble
        // is shown.
        if (!backgroundSet) {
            setBackgroundResource(R.drawable.bubble4);
            backgroundSet = true;
        }
        // Starting at 0.1 before the animator runs avoids a full-size frame before the first
        // update.
        target.setScaleX(0.1f);
        target.setScaleY(0.1f);
        appearAnimator = ValueAnimator.ofFloat(0.1f, 1f);
        appearAnimator.setInterpolator(new LinearInterpolator());
        appearAnimator.setDuration(180);
        appearAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                target.setScaleX((float) valueAnimator.getAnimatedValue());
                target.setScaleY((float) valueAnimator.getAnimatedValue());
            }
        });
        appearAnimator.addListener(new Animator.AnimatorListener() {
            private boolean cancelled = false;

            @Override
            public void onAnimationStart(Animator animator) {

            }

            // A cancel is followed by the end, which reports onAppearEnd once, so the host is told
            // even when the appear is cut short. The sway restarts only after a full appear;
            // whatever cut it short runs the bubble's next animation.
            @Override
            public void onAnimationEnd(Animator animator) {
                appearing = false;
                popListener.onAppearEnd(target);
                target.setLayerType(View.LAYER_TYPE_NONE, null);
                if (swayEnabled && !cancelled) {
                    startSway();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                cancelled = true;
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        // The hardware layer is held only while the appear runs; the end listener drops it.
        target.setLayerType(View.LAYER_TYPE_HARDWARE,null);
        appearAnimator.start();

    }

    /**
     * Clears bonus, bomb and countdown state and the word, but leaves defused, backgroundSet,
     * scored and flags such as blackText untouched.
     */
    public void reset() {
        this.setBackgroundResource(R.drawable.bubble4);
        bonusPops = 0;
        bonusSwaps = 0;
        bonusTime = 0;
        bonusLives = 0;
        bomb = false;
        countdown = 10;
        this.setText("");
    }

    /**
     * Restarts the idle breathing motion: each axis loops through half a sine wave so its scale
     * dips from a random base and returns.
     */
    public void startSway() {
        // On the first call target is bound to this view and the default background is forced,
        // replacing any background set before.
        if (target == null) {
            target = this;
            backgroundSet = false;
        }
        applyTextColor();

        if (!backgroundSet) {
            setBackgroundResource(R.drawable.bubble4);
        }
        if (!swayEnabled) {
            stopAnimations();
        } else {
            Random r = new Random();
            // Base scales fall in [1.05, 1.15), so the bubble rests slightly larger than its
            // layout size.
            baseScaleX = ((r.nextFloat() / 10f) + 1.05f);
            baseScaleY = ((r.nextFloat() / 10f) + 1.05f);
            // Periods of 500 to 800 ms are drawn once and kept, so later restarts keep the same
            // rhythm.
            if (swayDurationX == 0) {
                swayDurationX = (long) (r.nextFloat() * 300f + 500);
                swayDurationY = (long) (r.nextFloat() * 300f + 500);
            }
            // Running 0 to 3.14 covers one half period of sine, which starts and ends near zero,
            // so each repeat joins the last without a visible jump.
            scaleXAnimator = ValueAnimator.ofFloat(0, 3.14f);
            scaleYAnimator = ValueAnimator.ofFloat(0, 3.14f);
            scaleXAnimator.setRepeatCount(ValueAnimator.INFINITE);
            scaleYAnimator.setRepeatCount(ValueAnimator.INFINITE);
            scaleXAnimator.setInterpolator(new LinearInterpolator());
            scaleYAnimator.setInterpolator(new LinearInterpolator());
            scaleXAnimator.setDuration(swayDurationX);
            scaleYAnimator.setDuration(swayDurationY);
            scaleXAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    // The dip peaks at 0.1 mid-cycle; with base 1.10 the scale goes 1.10, 1.00,
                    // 1.10.
                    double d = Math.sin((Float) valueAnimator.getAnimatedValue()) / 10f;
                    target.setScaleX(baseScaleX - (float) d);
                }
            });
            scaleYAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    double d = Math.sin((Float) valueAnimator.getAnimatedValue()) / 10f;
                    target.setScaleY(baseScaleY - (float) d);
                }
            });
            // setFrameDelay is static and applies to every ValueAnimator in the process, not just
            // this bubble.
            ValueAnimator.setFrameDelay(400);
            target.setLayerType(View.LAYER_TYPE_HARDWARE,null);
            scaleXAnimator.start();
            scaleYAnimator.start();
        }
    }

    // A launched bubble has only scaleXAnimator, its rise; scaleYAnimator stays null.
    public void pauseAnimations() {
        if (scaleXAnimator != null) {
            scaleXAnimator.pause();
        }
        if (scaleYAnimator != null) {
            scaleYAnimator.pause();
        }
    }

    public void resumeAnimations() {
        if (scaleXAnimator != null) {
            scaleXAnimator.resume();
        }
        if (scaleYAnimator != null) {
            scaleYAnimator.resume();
        }
    }

    /**
     * Pops with the pop frame animation and reports to the host through onPop with the current
     * scored flag when notifyOnPop is set.
     */
    public void playPopAnimation() {
        stopAnimations();
        // reset runs before the pop, so the word and any bonus or bomb state are gone by the time
        // onPop fires.
        reset();
        setBackgroundResource(R.drawable.pop);
        // The background must be an AnimationDrawable here, as the pop resource is cast twice:
        // once to keep for stopAnimations and once to wrap.
        popDrawable = (AnimationDrawable) getBackground();
        popAnimation = new TimedAnimationDrawable((AnimationDrawable) getBackground()) {

            @Override
            void onAnimationComplete() {
                popping = false;
                // Clearing backgroundSet lets the next appear or sway put back the plain bubble.
                backgroundSet = false;
                if (notifyOnPop)
                    popListener.onPop(target, scored);
            }
        };
        setBackground(popAnimation);
        popAnimation.start();
        popping = true;
    }

    /**
     * Same as playPopAnimation with the slow pop frames, but it never calls onPop, so the host is
     * not told when it ends.
     */
    public void playSlowPopAnimation() {
        stopAnimations();
        reset();
        setBackgroundResource(R.drawable.slowpop);
        popDrawable = (AnimationDrawable) getBackground();
        popAnimation = new TimedAnimationDrawable((AnimationDrawable) getBackground()) {

            @Override
            void onAnimationComplete() {
                popping = false;
                backgroundSet = false;
            }
        };
        setBackground(popAnimation);
        popAnimation.start();
        popping = true;
    }

    /**
     * Slides along one axis only: if newX already equals the current x the bubble moves vertically
     * to newY, otherwise it moves horizontally to newX and newY is ignored.
     */
    public void slideTo(final boolean toTarget, float newX, float newY) {
        stopAnimations();
        applyTextColor();
        ValueAnimator positionAnimator;
        if (newX == this.getX()) {
            positionAnimator = ValueAnimator.ofFloat(this.getY(), newY);
            horizontal = false;
        } else {
            positionAnimator = ValueAnimator.ofFloat(this.getX(), newX);
            horizontal = true;
        }
        moveSet = new AnimatorSet();

        // A positive sweep makes the bubble shrink mid-slide and a negative one makes it swell,
        // since sine changes sign.
        final ValueAnimator scaleAnimator = ValueAnimator.ofFloat(0, (toTarget) ? 3.14f : -3.14f);
        scaleAnimator.setInterpolator(new LinearInterpolator());
        scaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Dividing by 4 gives a midpoint scale of 0.75 when toTarget is true and 1.25 when
                // it is false, back to 1 at the end.
                double d = Math.sin((Float) valueAnimator.getAnimatedValue()) / 4f;
                target.setScaleX(1f - (float) d);
                target.setScaleY(1f - (float) d);
            }
        });

        positionAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float newCoord = (float) valueAnimator.getAnimatedValue();
                if (horizontal) {
                    target.setX(newCoord);
                } else {
                    target.setY(newCoord);
                }
            }
        });
        // The set's 200 ms duration applies to both child animators, so the scale pulse and the
        // move stay in step.
        moveSet.setDuration(200);
        moveSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            // Both finishing and cancelling report onSlideEnd and restart the sway, so the host
            // hears of every slide that stops.
            @Override
            public void onAnimationEnd(Animator animator) {
                moving = false;
                popListener.onSlideEnd(target);
                startSway();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                moving = false;
                popListener.onSlideEnd(target);
                startSway();
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        moveSet.play(scaleAnimator).with(positionAnimator);
        moveSet.start();
    }

    /**
     * Moves diagonally toward (newX, newY): the longer axis is driven by the animator and the
     * shorter one follows the same fraction, with linkedImage kept at its offsets.
     */
    public void slideAlongDominantAxis(final boolean toTarget, float newX, float newY) {
        stopAnimations();
        applyTextColor();
        ValueAnimator positionAnimator;
        final float start;
        final float step;
        // Equal distances on both axes take the vertical branch.
        if (Math.abs(newX - this.getX()) > Math.abs(newY - this.getY())) {
            positionAnimator = ValueAnimator.ofFloat(this.getX(), newX);
            horizontal = true;
            start = getY();
            step = newY - getY();
        } else {
            positionAnimator = ValueAnimator.ofFloat(this.getY(), newY);
            horizontal = false;
            start = getX();
            step = newX - getX();
        }
        moveSet = new AnimatorSet();

        final ValueAnimator scaleAnimator = ValueAnimator.ofFloat(0, (toTarget) ? 3.14f : -3.14f);
        scaleAnimator.setInterpolator(new LinearInterpolator());
        scaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                double d = Math.sin((Float) valueAnimator.getAnimatedValue()) / 4f;
                target.setScaleX(1f - (float) d);
                target.setScaleY(1f - (float) d);
            }
        });

        positionAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float newCoord = (float) valueAnimator.getAnimatedValue();
                if (horizontal) {
                    target.setX(newCoord);
                    // The cross axis is placed by fraction times distance; moving from (0, 0) to
                    // (100, 30) puts y at 15 when the fraction is 0.5.
                    target.setY(start + (valueAnimator.getAnimatedFraction() * step));
                    if (linkedImage != null) {
                        linkedImage.setX(newCoord + linkedOffsetX);
                        linkedImage.setY(start + linkedOffsetY +  (valueAnimator.getAnimatedFraction() * step));
                    }

                } else {
                    target.setY(newCoord);
                    target.setX(start + (valueAnimator.getAnimatedFraction() * step));
                    if (linkedImage != null) {
                        linkedImage.setY(newCoord + linkedOffsetY);
                        linkedImage.setX(start + linkedOffsetX + (valueAnimator.getAnimatedFraction() * step));
                    }
                }

            }
        });
        moveSet.setDuration(200);
        moveSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                moving = false;
                popListener.onSlideEnd(target);
                startSway();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                moving = false;
                popListener.onSlideEnd(target);
                startSway();
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        moveSet.play(scaleAnimator).with(positionAnimator);
        moveSet.start();
    }

    /**
     * Pulses the text between white and orange, dark orange when good is true, and marks isPulsing
     * until the pulse ends or is cancelled.
     */
    public void flashText(boolean good) {
        isPulsing = true;
        textColorAnimator = new ValueAnimator();
        // ArgbEvaluator blends these two colour ints channel by channel rather than as plain
        // integers.
        textColorAnimator.setIntValues(getResources().getColor(R.color.white), good ? getResources().getColor(R.color.dark_orange) : getResources().getColor(R.color.orange));
        textColorAnimator.setEvaluator(new ArgbEvaluator());
        textColorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                target.setTextColor((int) valueAnimator.getAnimatedValue());
            }
        });
        textColorAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                isPulsing = false;
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                isPulsing = false;
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        textColorAnimator.setDuration(2000);
        // Three repeats in reverse mode give four 2 s passes, white to colour, back, to colour and
        // back, so the flash lasts 8 s and ends on white.
        textColorAnimator.setRepeatCount(3);
        textColorAnimator.setRepeatMode(ValueAnimator.REVERSE);
        textColorAnimator.start();
    }

    /**
     * Cancels the sway or rise, the appear and the text flash, and stops pop frames; cancelling an
     * appear still fires its end listener and so onAppearEnd.
     */
    private void stopAnimations() {
        if (scaleXAnimator != null && scaleXAnimator.isRunning()) {
            scaleXAnimator.cancel();
        }
        if (scaleYAnimator != null && scaleYAnimator.isRunning()) {
            scaleYAnimator.cancel();
        }
        if (popDrawable != null && popDrawable.isRunning()) {
            popDrawable.stop();
        }
        if (appearAnimator != null && appearAnimator.isRunning()) {
            appearAnimator.cancel();
        }
        stopTextFlash();
    }

    /**
     * Resets the text to white rather than the colour applyTextColor would pick, and only when a
     * flash is actually running.
     */
    public void stopTextFlash() {
        if (textColorAnimator != null && textColorAnimator.isRunning()) {
            textColorAnimator.cancel();
            target.setTextColor(getResources().getColor(R.color.white));
        }
    }

    public void highlightGreen() {
        this.setTextColor(getResources().getColor(R.color.green));
    }

    /**
     * blackText wins over useLabelColour; white is used when neither is set.
     */
    public void applyTextColor() {
        if (blackText) {
            this.setTextColor(getResources().getColor(R.color.black));
        } else if (useLabelColour) {
            this.setTextColor(getResources().getColor(R.color.label_colour));
        } else {
            this.setTextColor(getResources().getColor(R.color.white));
        }
    }

    public void disable() {
        enabled = false;
        stopAnimations();
        this.setTextColor(getResources().getColor(R.color.bubble_disabled));
    }

    /**
     * startSway calls applyTextColor, so the white set here gives way to black or label colour
     * when those flags are set.
     */
    public void enable() {
        this.setTextColor(getResources().getColor(R.color.white));
        startSway();
        enabled = true;
    }

    /**
     * Places the bubble at (targetX, targetY) and floats it upward with a side-to-side wobble,
     * popping it when the rise ends.
     */
    public void launch(int targetX, int targetY) {
        Random r = new Random();
        // Scale falls in [0.25, 0.5) and is applied to both axes, so launched bubbles are small
        // and unstretched.
        baseScaleX = ((r.nextFloat() / 4f) + 0.25f);
        target = this;
        target.setX(targetX);
        target.setY(targetY);
        target.setScaleX(baseScaleX);
        target.setScaleY(baseScaleX);
        swayDurationX = (long) (r.nextFloat() * 5000f + 3000);
        // The rise reuses scaleXAnimator so pauseAnimations, resumeAnimations and stopAnimations
        // act on it; translationY goes from 0 to -targetY over 3 to 8 seconds.
        scaleXAnimator = ValueAnimator.ofFloat(0, -targetY);
        scaleXAnimator.setInterpolator(new LinearInterpolator());
        scaleXAnimator.setDuration(swayDurationX);
        scaleXAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float yPos = (float) valueAnimator.getAnimatedValue();
                // Sideways drift is sin(rise / 10) times 15 pixels; at a rise of -15.7 the sine is
                // about -1, giving -15.
                Double d = Math.sin(Double.valueOf((Float) valueAnimator.getAnimatedValue())/10f);
                target.setTranslationX(d.floatValue()*15);
                target.setTranslationY(yPos);

            }
        });
        scaleXAnimator.addListener(new Animator.AnimatorListener() {
            private boolean cancelled = false;

            @Override
            public void onAnimationStart(Animator animator) {

            }

            // Reaching the top plays the normal pop, which reports through onPop with the current
            // scored flag when notifyOnPop is set. A cancel is followed by the end, which then pops
            // no more: the pop that cut the launch short reports instead.
            @Override
            public void onAnimationEnd(Animator animator) {
                if (!cancelled) {
                    playPopAnimation();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                cancelled = true;
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        scaleXAnimator.start();
    }

    /**
     * This is the DelayListener callback; value is ignored and the bubble pops.
     */
    @Override
    public void onDelayComplete(int value) {
        playPopAnimation();
    }

    /**
     * Host callbacks: onPop comes only from playPopAnimation and only when notifyOnPop is set,
     * onSlideEnd from both slide methods, and onAppearEnd from playAppear.
     */
    public interface Popped {
        public void onPop(BubbleView bubble, boolean scored);
        public void onSlideEnd(BubbleView bubble);
        public void onAppearEnd(BubbleView bubble);

    }
}

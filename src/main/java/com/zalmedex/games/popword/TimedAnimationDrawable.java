/*
 * Builds a one-shot AnimationDrawable by copying another drawable's frames. Once the summed frame
 * durations have passed after start, it calls the subclass's onAnimationComplete. The duration is
 * fixed in the constructor, so frames added later do not change it.
 */
package com.zalmedex.games.popword;

import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;

public abstract class TimedAnimationDrawable extends AnimationDrawable {
    Handler handler;
    long delayMillis;
    /**
     * Constructor
     *
     * @param drawable the AnimationDrawable we want to be able to know the run duration
     */
    public TimedAnimationDrawable(AnimationDrawable drawable) {
        // copy all the Frames from the "raw" AnimationDrawable to "this" TimedAnimationDrawable
        for (int i = 0; i < drawable.getNumberOfFrames(); i++) {
            this.addFrame(drawable.getFrame(i), drawable.getDuration(i));
        }
        // get the total duration of the animation
        delayMillis = computeDuration();
        this.setOneShot(true);
    }

    /**
     * called when the animation begins
     * We create a handler to be notified when the animation is over
     */
    @Override
    public void start() {
        super.start();
        // new Handler() binds to the calling thread's Looper, so start must run on a thread that
        // has one, normally the main thread. Each call to start posts its own callback.
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onAnimationComplete();
            }
        }, delayMillis);
    }

    /**
     * Just a convenience method to know the duration
     * @return the total duration of the Annimation
     */
    public int computeDuration() {
        // Sums the per-frame durations: frames of 100, 100 and 200 ms give 400.
        int duration = 0;
        for (int i = 0; i < this.getNumberOfFrames(); i++) {
            duration += this.getDuration(i);
        }
        return duration;
    }

    abstract void onAnimationComplete();
}

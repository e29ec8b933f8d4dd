/*
 * Shows a signed score amount that flies from one point to another in one second, then hides
 * itself and tells its hosting context through ScoreAnimListener. animateScore stores the amount
 * and score type before starting. The listener can then read them with getAmount and getScoreType
 * when the flight ends.
 */
package com.zalmedex.games.popword;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class ScoreAnimView extends TextView {
    public String text = "";
    private ScoreAnimListener callback;
    public ScoreAnimView(Context context)
    {
        super(context);
    }
    /**
     * Only this constructor sets callback, and it requires the hosting context to implement
     * ScoreAnimListener. Views built with the other constructors have no listener for the end of
     * the animation.
     */
    public ScoreAnimView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        try
        {
            callback = (ScoreAnimListener)context;
        }
        catch(ClassCastException e)
        {
            throw new ClassCastException(context.toString() + " must implement ScoreAnimListener");
        }
    }
    public ScoreAnimView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
    public interface ScoreAnimListener
    {
        public void onScoreAnimFinished(ScoreAnimView view);
    }
    public int viewId;
    /**
     * The id is kept in viewId and not passed to TextView, so setId and getId only see this field.
     */
    @Override
    public void setId(int id)
    {
        viewId = id;
    }
    @Override
    public int getId()
    {
        return viewId;
    }
    /**
     * Reference to this view for the anonymous listeners below, where this would mean the listener
     * itself.
     */
    private ScoreAnimView animatedView;
    private int amount;
    private PlayActivity.ScoreType scoreType;
    public int getAmount()
    {
        return amount;
    }
    public PlayActivity.ScoreType getScoreType()
    {
        return scoreType;
    }
    public void animateScore(float toX, float toY, float fromX, float fromY, int scoreAmount, PlayActivity.ScoreType scoreType)
    {
        if(animatedView == null)
            animatedView = this;
        this.amount = scoreAmount;
        this.scoreType = scoreType;
        // A positive amount gets a plus sign: 5 shows +5, 0 shows 0 and -3 shows -3.
        if(this.amount > 0) this.setText("+" + String.valueOf(this.amount));
        else this.setText(String.valueOf(this.amount));
        if(scoreAmount < 0)
        {
            // Only negative amounts change the color.
            this.setTextColor(getResources().getColor(R.color.red));
        }
        ValueAnimator buttonAnimationX = ValueAnimator.ofFloat(fromX, toX);
        buttonAnimationX.addUpdateListener
                (new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator)
                    {
                        float value = ((Float) (valueAnimator.getAnimatedValue()))
                                .floatValue();
                        animatedView.setTranslationX(value);
                    }
                });
        ValueAnimator buttonAnimationY = ValueAnimator.ofFloat(fromY, toY);
        buttonAnimationY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float value = ((Float) (valueAnimator.getAnimatedValue())).floatValue();
                animatedView.setTranslationY(value);
            }
        });
        AnimatorSet animations = new AnimatorSet();
        // The X and Y animators run together and share the 1000 ms duration set below. Their
        // fractions match, so the view moves in a straight line.
        animations.play(buttonAnimationX).with(buttonAnimationY);
        int swoopTime = 1000;
        animations.setDuration(swoopTime);
        animations.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {}
            @Override
            public void onAnimationEnd(Animator animator)
            {
                // Hidden before the listener runs, so the listener gets a view that is already
                // gone but can still read its amount and score type.
                animatedView.setVisibility(View.GONE);
                callback.onScoreAnimFinished(animatedView);
            }
            @Override
            public void onAnimationCancel(Animator animator) {}
            @Override
            public void onAnimationRepeat(Animator animator) {}
        });
        // Placed at the start point and shown just before starting, so the view never appears at
        // an old position.
        animatedView.setX(fromX);
        animatedView.setY(fromY);
        animatedView.setVisibility(View.VISIBLE);
        animations.start();
    }
}

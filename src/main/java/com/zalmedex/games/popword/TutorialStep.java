/*
 * Shows one tutorial message with its buttons, slides it in from the left and out to a given
 * position, and tells the hosting context which step finished. The usual order is setStep, then
 * slideIn, then slideOut, whose end calls the listener with stepIndex.
 */
package com.zalmedex.games.popword;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class TutorialStep extends RelativeLayout
{
    public int stepIndex;
    private String message;
    /**
     * Set only by slideIn. slideOut's update listener uses it, so slideIn must run before
     * slideOut.
     */
    private TutorialStep stepView;
    public boolean completed = false;
    public TutorialStep(Context context)
    {
        super(context);
        inflateLayout(context);
    }
    /**
     * Set only by the attribute constructor, which requires the context to implement
     * TutorialStepListener. slideOut calls it when the step has left.
     */
    private TutorialStepListener listener;
    public TutorialStep(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        try
        {
            listener = (TutorialStepListener)context;
        }
        catch(ClassCastException e)
        {
            throw new ClassCastException(context.toString() + " must implement TutorialStepListener");
        }
        inflateLayout(context);
    }
    public TutorialStep(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        inflateLayout(context);
    }
    public interface TutorialStepListener
    {
        void onStepComplete(int stepIndex);
    }
    /**
     * Inflates tutorial_info with this view as the parent, so the message and buttons become its
     * children and the findViewById calls below can find them.
     */
    private void inflateLayout(Context context)
    {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.tutorial_info, this);
    }
    /**
     * Also enables or disables the got-it button and switches its text color to match.
     */
    public void setEnabled(boolean enable)
    {
        super.setEnabled(enable);
        Button extButton = ((Button)(findViewById(R.id.tutorial_got_it)));
        extButton.setEnabled(enable);
        if(enable)
        {
            extButton.setTextColor(getResources().getColor(R.color.button_fore));
        }
        else
        {
            extButton.setTextColor(getResources().getColor(R.color.button_disabled));
        }
    }
    public void setTypeface(Typeface typeface)
    {
        ((TextView)(findViewById(R.id.tutorial_message))).setTypeface(typeface);
        ((Button)(findViewById(R.id.tutorial_got_it))).setTypeface(typeface);
        ((Button)(findViewById(R.id.tutorial_skip))).setTypeface(typeface);
    }
    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
    }
    /**
     * When primaryButton is false, the got-it button is hidden. When it is true, the button is
     * shown, and customButton relabels it with the ok string; otherwise it keeps its current text.
     */
    public void setStep(String message, int stepIndex, boolean customButton, boolean primaryButton)
    {
        this.message = message;
        this.stepIndex = stepIndex;
        ((TextView)(findViewById(R.id.tutorial_message))).setText(message);
        Button button = ((Button)(findViewById(R.id.tutorial_got_it)));
        if(primaryButton)
        {
            button.setVisibility(VISIBLE);
            if (customButton)
                button.setText(getResources().getString(R.string.ok));
        }
        else button.setVisibility(GONE);
    }
    /**
     * Starts one full width off the left edge and, after 600 ms, eases in over 1500 ms. Since setX
     * sets the translation, the final x is the view's left plus the word_list_space margin.
     */
    public void slideIn(int width, boolean landscape)
    {
        stepView = this;
        this.setX(-width);
        this.setVisibility(View.VISIBLE);
        ValueAnimator tileAnimation = ValueAnimator.ofFloat(-width, getContext().getResources().getDimension(R.dimen.word_list_space));
        tileAnimation.setInterpolator(new DecelerateInterpolator(3));
        tileAnimation.setDuration(1500);
        tileAnimation.setStartDelay(600);
        tileAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator)
            {
                stepView.setTranslationX(((float) (valueAnimator.getAnimatedValue())));
            }
        });
        tileAnimation.start();
    }
    /**
     * Accelerates from the current x to target over 1500 ms, using target as a translation value
     * like the slide-in, then reports stepIndex to the listener.
     */
    public void slideOut(int target, boolean dark)
    {
        ValueAnimator tileAnimation = ValueAnimator.ofFloat(this.getX(), target);
        tileAnimation.setInterpolator(new AccelerateInterpolator(3));
        tileAnimation.setDuration(1500);
        tileAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator)
            {
                stepView.setTranslationX(((float) (valueAnimator.getAnimatedValue())));
            }
        });
        tileAnimation.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animator) {}
            @Override
            public void onAnimationEnd(Animator animator)
            {
                // A cancelled animator also ends, so the listener is called after a cancel as
                // well.
                listener.onStepComplete(stepIndex);
            }
            @Override
            public void onAnimationCancel(Animator animator) {}
            @Override
            public void onAnimationRepeat(Animator animator) {}
        });
        tileAnimation.start();
    }
}

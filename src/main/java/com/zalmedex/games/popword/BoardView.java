/*
 * Extends GridView so the board handles all touches itself, turning them into selections of
 * BubbleView children and reporting gestures to a Movements listener. Each event finds the enabled
 * bubble under the raw screen point. DOWN starts a new selection, MOVE extends or trims it along
 * one straight line, and UP picks a callback by moveMode and by how many bubbles are selected. In
 * SPECIAL_MOVE_ACTION, finger movement is reported only as throttled swipe deltas.
 */
package com.zalmedex.games.popword;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import java.util.ArrayList;

// Define a BoardView class for the game board GridView with its own touch handling.
public class BoardView extends GridView {

	/**
	 * Callbacks the hosting Context must implement, since the attribute constructor casts the
	 * context to this type.
	 */
	public interface Movements { 
 		public void onBubblesSwapped(BubbleView firstBubble, BubbleView secondBubble);
 		public void onBubblesChained(ArrayList<BubbleView> bubbles);
 		public void onBubbleTapped(BubbleView bubble); 
 		public void onSpecialSelect(BubbleView bubble);
 		public void onSpecialSelectTo(BubbleView bubble);
 		public void onSpecialSwipe(BubbleView bubble1, BubbleView bubble2);
 		public void onSwipeDelta(int deltaX, int deltaY);
	} 

	public enum MoveMode {
		NORMAL,
		SPECIAL_MOVE_SELECT,
		SPECIAL_MOVE_ACTION,
		SPECIAL_MOVE_SELECT_TO,
		SPECIAL_MOVE_SELECT_SWIPE
	}
	
	private Movements listener;
	/**
	 * Set by the host; onTouchEvent reads it on each DOWN, MOVE and UP to choose the callback.
	 */
	public MoveMode moveMode;
	
	public BoardView(Context context) {
		super(context);
	}

	public BoardView(Context context, AttributeSet attrs) {
		super(context, attrs);
	    // This checks that the host activity implements the callback interface, setting events if implemented
		try {
        	// Used when the view is inflated from layout; a failed cast is rethrown with a message
        	// that names the context.
        	listener = (Movements) context;
        } catch (ClassCastException e) {
            // context does not implement the interface. Throw the casting exception
            throw new ClassCastException(context.toString() + " must implement Movements");
        }
	}
	
    public BoardView(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
    	MotionEventCompat.getActionMasked(ev);
        // Intercept every touch so the board handles it itself
        return true;
    } 

	BubbleView previousBubble;
	BubbleView currentBubble;
	private BubbleView lastSelectedBubble;
	BubbleView selectedBubble;
	private ArrayList<BubbleView> selectedBubbles;
	private int activeIndex = -1;
	// Step between consecutive selected bubbles: +/-1 or +/-5
	private int swipeStep = 0;
    /**
     * Reference point for swipe deltas; it moves to the current point after each reported delta,
     * so deltas are measured from the last report, not from the first touch.
     */
    int downX = -1;
    int downY = -1;
    /**
     * Used for two timings: taps must end within 500 ms of the selection start, and special-action
     * deltas are spaced at least 150 ms apart.
     */
    private long lastTouchTime;
    public boolean touchEnabled = true;

    public boolean tapSelectEnabled = true;
    public boolean normalSwipeEnabled = true;
    public boolean multiSelectEnabled = true;
    
	/**
	 * Checks every child and keeps the last enabled bubble that contains the point; as a side
	 * effect it stops any pulsing text on every bubble it checks.
	 */
	private BubbleView findBubbleAt(MotionEvent ev) {
		int evX = Math.round(ev.getRawX());
		int evY = Math.round(ev.getRawY());
		BubbleView result = null;
		for (int i = 0; i < this.getChildCount(); i++) {
			View child = this.getChildAt(i);
			BubbleView potential = (BubbleView) child.findViewById(R.id.txtBubble);
			if (potential.isPulsing) potential.stopTextFlash();
			if (potential.enabled && potential.containsScreenPoint(evX, evY)) {
				result = potential;
			}
		}
		return result;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!touchEnabled) return true;

		// Handle anything that's routed to the View
        int action = MotionEventCompat.getActionMasked(event);

        previousBubble = currentBubble;
    	currentBubble = findBubbleAt(event);

        // Detect the child that was tapped
    	if (currentBubble == null) {
			// If one wasn't found, then stop
			int evX = Math.round(event.getRawX());
			int evY = Math.round(event.getRawY());
			int[] location = new int[2];
			this.getLocationOnScreen(location);
			int x = location[0];
			int y = location[1];
			// Board bounds shrink by 8 pixels, so only touches outside them clear the selection,
			// while a touch inside the board that misses a bubble keeps it.
			int w = this.getWidth() - 8;
			int h = this.getHeight() - 8;
			if (evX < x || evX > x + w || evY < y || evY > y + h) {
				clearSelection(); // Deselect bubbles if touched outside of the board
			}
			return true;
    	}

    	switch (action) {
			case MotionEvent.ACTION_DOWN :
			    if (moveMode == MoveMode.SPECIAL_MOVE_ACTION) {
			    	downX = Math.round(event.getRawX());
			    	downY = Math.round(event.getRawY());
				    this.lastTouchTime = System.currentTimeMillis();
			    } else {
			    	restartSelection(); // Starting the tap motion
			    }
			    break;
				
			case MotionEvent.ACTION_MOVE :
			    if (moveMode == MoveMode.SPECIAL_MOVE_ACTION) {
		    		long currentTime = System.currentTimeMillis();
			    	// For example, with bubbles 80 pixels wide, a delta is sent only after 150 ms
			    	// and more than 10 pixels of movement on either axis.
			    	if (currentTime - this.lastTouchTime > 150) {
				    	int tmpDeltaX = Math.round(event.getRawX()) - downX;
				    	int tmpDeltaY = Math.round(event.getRawY()) - downY;
				    	if (Math.abs(tmpDeltaX) > currentBubble.getWidth() / 8 || Math.abs(tmpDeltaY) > currentBubble.getWidth() / 8) {
						    this.lastTouchTime = System.currentTimeMillis();
				        	listener.onSwipeDelta(tmpDeltaX, tmpDeltaY);
					    	downX = Math.round(event.getRawX());
					    	downY = Math.round(event.getRawY());
				    	}
			    	}
			    	return true; // Only fire the movement event if we're in special action mode          
			    }
				
				
				if (lastSelectedBubble == null) {
					restartSelection();
				} else {
						// Moving within the same bubble changes nothing.
						if (lastSelectedBubble.position == currentBubble.position) {
							return true;
						}
						if (selectedBubbles.size() == 1) {
							// Select modes allow one bubble only, so dragging onto a second bubble
							// restarts the selection there.
							if (moveMode == MoveMode.SPECIAL_MOVE_SELECT || moveMode == MoveMode.SPECIAL_MOVE_SELECT_TO) {
								restartSelection(); 
								return true;
							}
							// The first step fixes the direction: going from position 7 to 8 gives
							// offset -1, so the chain can then grow only to position 9.
							int movementOffset = lastSelectedBubble.position - currentBubble.position;
							switch (movementOffset) {
								case 1:
								case -1:
								case 5:
								case -5:
									swipeStep = movementOffset;
									selectBubble();
									break;
								default:
									restartSelection();
							}	
						} else {
							if (lastSelectedBubble.position - currentBubble.position == swipeStep) {
								selectBubble();
							} else if (currentBubble.position - lastSelectedBubble.position == swipeStep) {
								// Deselect the last bubble
								BubbleView poppedBubble = selectedBubbles.get(selectedBubbles.size() - 1);
								resetBubble(poppedBubble);
		        				selectedBubbles.remove(selectedBubbles.size() - 1);
								lastSelectedBubble = currentBubble;
							} else {
								restartSelection();
							}
						}
				}
			    
			    break;

			case MotionEvent.ACTION_UP :
				// A tap is one selected bubble released under 500 ms after restartSelection set
				// lastTouchTime.
				if (selectedBubbles.size() == 1 && System.currentTimeMillis() - this.lastTouchTime < 500) {
					switch (moveMode) {
					case SPECIAL_MOVE_SELECT:
						selectedBubble = lastSelectedBubble;
						listener.onSpecialSelect(lastSelectedBubble);
						break;
					case SPECIAL_MOVE_SELECT_TO:
						// This relies on selectedBubble having been set by an earlier
						// SPECIAL_MOVE_SELECT tap.
						if (selectedBubble.position != lastSelectedBubble.position) listener.onSpecialSelectTo(lastSelectedBubble);
						break;
					case NORMAL:
						if (tapSelectEnabled) {
							listener.onBubbleTapped(lastSelectedBubble);
						}
						break;
					}
				}
				// Exactly two bubbles count as a swap gesture between neighbours.
				if (selectedBubbles.size() == 2) {
					switch (moveMode) {
					case NORMAL:
					    if (normalSwipeEnabled) listener.onBubblesSwapped(selectedBubbles.get(0), selectedBubbles.get(1));
						break;
					case SPECIAL_MOVE_SELECT_SWIPE:
						listener.onSpecialSwipe(selectedBubbles.get(0), selectedBubbles.get(1));
						break;
					}
				}
				// Only NORMAL mode clears on release; in the other modes the highlighted selection
				// stays until the next DOWN restarts it.
				if (moveMode == MoveMode.NORMAL) {
				    if (selectedBubbles.size() > 2 && multiSelectEnabled) listener.onBubblesChained(selectedBubbles);
					clearSelection();
				}
				break;

			case MotionEvent.ACTION_CANCEL :
			    break;

			case MotionEvent.ACTION_OUTSIDE :
			    break;

			default :
		        return super.onTouchEvent(event);
    	}
        return true;
   } 
	
	/**
	 * Restores each selected bubble's animations and colour before starting a fresh empty list and
	 * direction.
	 */
	private void clearSelection() {
		if (selectedBubbles != null) {
			for (BubbleView bubble : selectedBubbles) {
				resetBubble(bubble);
			}
		}
		selectedBubbles = new ArrayList<BubbleView>();
		swipeStep = 0;
		lastSelectedBubble = null;
	}
	
	private void resetBubble (BubbleView bubble) {
		bubble.resumeAnimations();
		bubble.applyTextColor();
	}

    private void restartSelection() {
    	clearSelection();
    	this.lastTouchTime = System.currentTimeMillis();
    	selectBubble();
		
    }
	
	/**
	 * The bubble's animations are paused and it is shown green until resetBubble restores it.
	 */
	private void selectBubble() {
		// Add the bubble to the list
        selectedBubbles.add(currentBubble);
        currentBubble.pauseAnimations();

        lastSelectedBubble = currentBubble;
        currentBubble.highlightGreen();
	}
}

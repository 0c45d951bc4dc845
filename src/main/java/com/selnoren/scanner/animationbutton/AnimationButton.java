/*
 * A Button that holds what a sliding menu needs for each button: a start point, its own end point
 * in the expanded row, and a state from the four STATE constants. All of these are set from
 * outside.
 */
package com.selnoren.scanner.animationbutton;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.Button;

public class AnimationButton extends Button {
	
	public static final int STATE_SHRINKED = 0;
	public static final int STATE_EXPANDED = 1;
	public static final int STATE_EXPANDING = 2;
	public static final int STATE_SHRINKING = 3;
	
	private Point mStartPoint;
	private Point mEndPoint;
	private int mCurrentState;
	
	public AnimationButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Point getStartPoint() {
		return mStartPoint;
	}
	
	/**
	 * Returns a copy of the start point, moved right by one button width when this button's tag is
	 * greater than currentTag. For example, start (20,0), width 60, tag 3 and currentTag 1 give
	 * (80,0). The tag must already be an Integer.
	 */
	public Point getHiddenPoint(int currentTag, int btnWidth) {
		Point point = new Point(mStartPoint);
		if ((Integer) this.getTag() > currentTag)
			point.x += btnWidth;
		return point;
	}

	public void setStartPoint(Point startPoint) {
		this.mStartPoint = startPoint;
	}

	public Point getEndPoint() {
		return mEndPoint;
	}

	public void setEndPoint(Point endPoint) {
		this.mEndPoint = endPoint;
	}
	
	public int getCurrentState() {
		return mCurrentState;
	}
	
	public void setCurrentState(int currentState){
		this.mCurrentState = currentState;
	}
	
}

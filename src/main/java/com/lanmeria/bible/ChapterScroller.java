package com.lanmeria.bible;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

/*
	Container that animates a horizontal scroll to a given position
	with an ease-out curve, stepping every 50 ms.
 */
public class ChapterScroller extends FrameLayout {
	float scrollProgress;
	int scrollBeginX;
	int scrollDistance;
	boolean _scrolling = false;
	Runnable _step;

	public ChapterScroller(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean isScrolling() {
		return _scrolling;
	}

	/**
	 * Clearing the flag makes the next pending step return without scrolling, which ends the
	 * chain.
	 */
	public void stopScrolling() {
		_scrolling = false;
	}

	private void smoothScroll() {
		if (!_scrolling)
			return;
		// Ease-out cubic: begin + distance*(1-(1-p)^3). At p=0.5 it has covered 87.5% of the
		// distance. Steps of 0.1 every 50 ms take about half a second.
		scrollProgress += 0.1f;
		scrollTo((int) (scrollBeginX + scrollDistance * (1.0 - Math.pow(1.0f - scrollProgress, 3.0))), 0);
		if (scrollProgress < 1.0f) {
			postDelayed(_step = new Runnable() {
				public void run() {
					smoothScroll();
				}
			}, 50);
		} else
			_scrolling = false;
	}
	
	public void smoothScrollTo(int x,int y){
		if (_scrolling) {
			if(x == scrollBeginX + scrollDistance) {//smoothscroll makes sure in the end we end up right here without interruption
				return;
			}
			Log.d("Lanmeria","how did we get here?");
		}
		
		// Starts from the current offset, so the distance is negative for a scroll to the left.
		scrollProgress = 0.0f;
		scrollBeginX = getScrollX();
		scrollDistance = x - scrollBeginX;
		_scrolling = true;
		removeCallbacks(_step);
		smoothScroll();
	}
}

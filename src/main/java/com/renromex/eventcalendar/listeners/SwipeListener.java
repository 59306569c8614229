package com.renromex.eventcalendar.listeners;

/**
 * Swipes on the month grid: right and left move to the previous and next month.
 */
public interface SwipeListener {
	public void onSwipeDown();

	public void onSwipeUp();

	public void onSwipeLeft();
	
	public void onSwipeRight();

}

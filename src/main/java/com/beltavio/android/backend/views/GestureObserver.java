package com.beltavio.android.backend.views;

import at.ixdavan.bauinf.utils.Vector2D;

/**
 * To receive Events -> register at GestureDetector
 * 
 *
 */
public interface GestureObserver {
	/**
	 * On finger down
	 * @param position of the touch-event on the screen
	 */
	public void touchBegin(Vector2D position);
	/**
	 * On single tap (touch and release)
	 * @param position of the touch-event on the screen
	 */
	public void singleTapUp(Vector2D position);
	/**
	 * On single tap (without release)
	 * @param position of the touch-event on the screen
	 */
	public void singleTapDown(Vector2D position);	
	/**
	 * On double tap
	 * @param position of the touch-event on the screen
	 */
	public void doubleTap(Vector2D position);
	/**
	 * On long click (tap down and hold)
	 * @param position of the touch-event on the screen
	 */
	public void longTap(Vector2D position);
	/**
	 * On finger up
	 * @param position of the touch-event on the screen
	 */
	public void touchEnd(Vector2D position);
}

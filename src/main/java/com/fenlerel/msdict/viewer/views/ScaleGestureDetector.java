/*
 * Tracks a two-finger pinch from raw MotionEvents and reports it to a listener as start, change
 * and end. The scale is the current finger distance divided by the distance when the pinch began,
 * and the scale point is the finger midpoint at that moment. onTouch returns true for events it
 * consumes, so the caller can pass the rest to other handlers. A listener must be set before a
 * pinch starts, because it is called without a null check.
 */
package com.fenlerel.msdict.viewer.views;

import android.graphics.PointF;
import android.util.Log;
import android.view.MotionEvent;

public class ScaleGestureDetector {
	/**
	 * Ratio to the starting distance; reset to 1 when a pinch starts.
	 */
	float _scale;
	
	float _beginDistance;
	PointF _scalePoint = new PointF();
	ScaleGestureListener _listener;
	
	boolean _trackScaling = false;

	public interface ScaleGestureListener {
		public void startGestureScale(ScaleGestureDetector detector);
		public void endGestureScale(ScaleGestureDetector detector);
		public void changeGestureScale(ScaleGestureDetector detector);
	}
	
	/**
	 * True whenever no pinch is being tracked.
	 */
	public boolean isFinnished() {
		return !_trackScaling;
	}
	
	public float getScale() {
		return _scale;
	}
	
	public PointF getScalePoint() {
		return _scalePoint;
	}

	protected float distanceBetweenFingers(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
	
	protected void calculateScalePoint(MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		_scalePoint.set(x / 2, y / 2);
	}
	
	public void setListener(ScaleGestureListener listener) {
		_listener = listener;
	}
	
	float _curDistance;
	
	public boolean onTouch(MotionEvent event) {
		if(event == null)
			return false;
		// Events with one pointer, including the final ACTION_UP, never reach the switch.
		if(event.getPointerCount() < 2)
			return false;
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_POINTER_DOWN:
			_beginDistance = distanceBetweenFingers(event);
			// A pinch starts only if the fingers are more than 10 pixels apart, which avoids
			// dividing by a near-zero distance.
			if(_beginDistance > 10) {
				calculateScalePoint(event);
				_scale = 1;
				_trackScaling = true;
				_curDistance = _beginDistance;
				Log.d("ScaleGestureDetector", "Start scaling at (" + _scalePoint.x + "," + _scalePoint.y + ") distance " + _beginDistance);
				_listener.startGestureScale(this);
				return true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if(_trackScaling) {
				float distance = distanceBetweenFingers(event);
				// ignore tiny distances and changes of 6 pixels or less
				if(distance > 10 && 
						(_curDistance - distance > 6 || 
					     _curDistance - distance < -6)) {
					// Relative to the start, not the last step: 100 pixels at the start and 150
					// now gives 1.5.
					_scale = distance / _beginDistance;
					_curDistance = distance;
					_listener.changeGestureScale(this);
				}
				return true;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			// the pinch ends, and the cancel still goes on to the other gesture handling
			if(_trackScaling) {
				_trackScaling = false;
				_listener.endGestureScale(this);
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// Lifting any finger ends the pinch, even if more than two fingers were down.
			if(_trackScaling) {
				Log.d("ScaleGestureDetector", "End scaling");
				_trackScaling = false;
				_listener.endGestureScale(this);
				return true;
			}
			break;
		}
		return false;
	}
}

/*
 * Static wrappers that read pointer ids and positions from a MotionEvent by index, truncating
 * float coordinates to whole pixels.
 */
package com.elritia.footballkicks;

import android.view.MotionEvent;

// multi-touch helpers, pointer count capped at two
class EclairMethods
{
	
	static int getPointerCount(MotionEvent event) {
		int pcnt = event.getPointerCount();
		// A three-finger touch reports 2, so callers read only indexes 0 and 1.
		if (pcnt > 2) pcnt = 2;
		return pcnt;
	}
	
	static int getX(MotionEvent event, int i) {
		return (int)event.getX(i);
	}
	
	static int getY(MotionEvent event, int i) {
		return (int)event.getY(i);
	}
	
	static int getPointerId(MotionEvent event, int i) {
		return event.getPointerId(i);
	}
}

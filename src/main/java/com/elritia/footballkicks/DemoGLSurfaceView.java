package com.elritia.footballkicks;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The game's GL view: owns the renderer and hands touches and accelerometer readings to the
 * engine. At most two pointers reach the engine (see EclairMethods).
 */
public class DemoGLSurfaceView extends GLSurfaceView
{
	private static final int MAX_TOUCHES = 2;
	
	public DemoRenderer mRenderer;
	
	/**
	 * The touch space; 0 while unset, and touches then go as they are.
	 */
	public int m_tScreenW = 0;
	public int m_tScreenH = 0;
	
	// The last touch handed on for each of the two pointer slots, so a held one can be released.
	private boolean[] m_touchDown = new boolean[MAX_TOUCHES];
	private int[] m_touchId = new int[MAX_TOUCHES];
	private int[] m_touchX = new int[MAX_TOUCHES];
	private int[] m_touchY = new int[MAX_TOUCHES];
	
	public DemoGLSurfaceView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mRenderer = new DemoRenderer();
		setRenderer(mRenderer);
	}
	
	public void setActivity(DemoActivity activity)
	{
		mRenderer.m_main = activity;
	}
	
	@Override
	public boolean onTouchEvent(final MotionEvent event)
	{
		int action = event.getActionMasked();
		int actionIndex = event.getActionIndex();
		int count = EclairMethods.getPointerCount(event);
		
		for (int i = 0; i < count; i++)
		{
			int x = EclairMethods.getX(event, i);
			int y = EclairMethods.getY(event, i);
			if (m_tScreenW > 0 && m_tScreenH > 0 && getWidth() > 0 && getHeight() > 0)
			{
				x = x * m_tScreenW / getWidth();
				y = y * m_tScreenH / getHeight();
			}
			
			// Only the pointer that the action names goes down or up; the others move.
			int touch = MotionEvent.ACTION_MOVE;
			if (action == MotionEvent.ACTION_DOWN || (action == MotionEvent.ACTION_POINTER_DOWN && i == actionIndex))
				touch = MotionEvent.ACTION_DOWN;
			else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL || (action == MotionEvent.ACTION_POINTER_UP && i == actionIndex))
				touch = MotionEvent.ACTION_UP;
			
			m_touchId[i] = EclairMethods.getPointerId(event, i);
			m_touchX[i] = x;
			m_touchY[i] = y;
			m_touchDown[i] = (touch != MotionEvent.ACTION_UP);
			nativeTouch(touch, m_touchId[i], x, y);
		}
		// Slots past the pointers of this event hold no touch any more.
		for (int i = count; i < MAX_TOUCHES; i++)
			m_touchDown[i] = false;
		
		return true;
	}
	
	public void setOrientation(float x, float y, float z)
	{
		nativeAccelerometer(x, y, z);
	}
	
	/**
	 * Releases any pointer still held, so that no touch stays stuck after an interruption.
	 */
	public void initTouchVars()
	{
		for (int i = 0; i < MAX_TOUCHES; i++)
		{
			if (m_touchDown[i])
				nativeTouch(MotionEvent.ACTION_UP, m_touchId[i], m_touchX[i], m_touchY[i]);
			m_touchDown[i] = false;
			m_touchId[i] = 0;
			m_touchX[i] = 0;
			m_touchY[i] = 0;
		}
	}
	
	private static native void nativeTouch(int action, int pointerId, int x, int y);
	private static native void nativeAccelerometer(float x, float y, float z);
}

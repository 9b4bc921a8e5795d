/*
 * Checks what the engine receives from the GL view: touch events built by hand go through
 * dispatchTouchEvent and are read back from the recorded nativeTouch calls as text, and an
 * accelerometer reading sent through Robolectric's sensor manager must reach nativeAccelerometer.
 * The touch test also covers the release of held pointers when the surface is created again, and
 * the scaling of positions from the view's size into a smaller touch space.
 */
package com.elritia.footballkicks;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class InputTest
{
	/** An event with pointers 0, 1, ... at the given x, y pairs. */
	private static MotionEvent event(int action, float... xy)
	{
		// xy holds x, y pairs, so a trailing odd value is ignored.
		int count = xy.length / 2;
		PointerProperties[] properties = new PointerProperties[count];
		PointerCoords[] coords = new PointerCoords[count];
		for (int i = 0; i < count; i++)
		{
			properties[i] = new PointerProperties();
			properties[i].id = i;
			coords[i] = new PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// The action goes as given, so any pointer index in its upper bits tells which pointer
		// went down.
		return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** The touches handed to the engine since the last clear, as "action id x y". */
	private static List<String> touches()
	{
		List<String> touches = new ArrayList<String>();
		for (Object[] call : Engine.calls("nativeTouch"))
			touches.add(call[1] + " " + call[2] + " " + call[3] + " " + call[4]);
		// Clearing here means each check sees only the touches since the one before.
		Engine.clear();
		return touches;
	}

	@Test
	public void touchesOfTwoPointersReachTheEngineAndAreReleasedAfterAnInterruption() throws Exception
	{
		ActivityController<DemoActivity> controller = Engine.start();
		DemoGLSurfaceView view = (DemoGLSurfaceView)controller.get().mGLView;
		// Drops the calls recorded during start, so only this test's touches are checked.
		Engine.clear();

		// 800x480: positions go as they are; a third pointer does not reach the engine.
		view.dispatchTouchEvent(event(ACTION_DOWN, 100, 200));
		view.dispatchTouchEvent(event(ACTION_MOVE, 110, 210));
		// Index 1 goes down: pointer 0 is handed on as a move and pointer 1 as a down.
		view.dispatchTouchEvent(event(ACTION_POINTER_DOWN | (1 << ACTION_POINTER_INDEX_SHIFT), 110, 210, 300, 400));
		// With three pointers and index 2 going down, only pointers 0 and 1 appear, both as moves.
		view.dispatchTouchEvent(event(ACTION_POINTER_DOWN | (2 << ACTION_POINTER_INDEX_SHIFT), 110, 210, 300, 400, 500, 600));
		assertEquals(Arrays.asList("0 0 100 200", "2 0 110 210", "2 0 110 210", "0 1 300 400", "2 0 110 210", "2 1 300 400"), touches());

		// Both pointers are still held across the interruption: the new surface releases them.
		controller.pause();
		view.mRenderer.onSurfaceCreated(null, null);
		// An up (1) for each held pointer, with its last id and position.
		assertEquals(Arrays.asList("1 0 110 210", "1 1 300 400"), touches());
		// A second creation finds nothing held and sends nothing.
		view.mRenderer.onSurfaceCreated(null, null);
		assertEquals(Arrays.asList(), touches());

		// A 480x320 surface: positions are mapped from the view's size into the touch space.
		view.mRenderer.onSurfaceChanged(null, 480, 320);
		// A 960x640 view against a 480x320 touch space: 96*480/960 = 48 and 64*320/640 = 32.
		view.layout(0, 0, 960, 640);
		view.dispatchTouchEvent(event(ACTION_DOWN, 96, 64));
		view.dispatchTouchEvent(event(ACTION_UP, 96, 64));
		assertEquals(Arrays.asList("0 0 48 32", "1 0 48 32"), touches());
	}

	@Test
	public void accelerometerReadingsReachTheEngine() throws Exception
	{
		ActivityController<DemoActivity> controller = Engine.start();
		SensorManager sensors = (SensorManager)controller.get().getSystemService(SensorManager.class);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		// The pause and resume come after the sensor is added, so any registration made on resume
		// finds it.
		controller.pause().resume();

		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] {1.5f, -2f, 9.8f}).build());
		// await polls until the reading arrives and gives back the newest one.
		assertArrayEquals(new Object[] {"nativeAccelerometer", 1.5f, -2f, 9.8f}, Engine.await("nativeAccelerometer"));
	}
}

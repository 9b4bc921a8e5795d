package com.elritia.footballkicks;

import static org.junit.Assert.*;

import com.elritia.phoenix.DCCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: DemoActivity under Robolectric, with the test playing the GL thread's part.
 */
@RunWith(RobolectricTestRunner.class)
public class DemoActivityTest
{
	@Test
	public void startsTheEngineAndRunsItsLifecycle() throws Exception
	{
		Engine.reset();
		ActivityController<DemoActivity> controller = Robolectric.buildActivity(DemoActivity.class).setup();
		DemoActivity activity = controller.get();

		assertTrue(activity.mGLView instanceof DemoGLSurfaceView);
		assertSame(activity.findViewById(R.id.mainLayout), activity.mGLView.getParent());
		DemoRenderer renderer = Engine.renderer(activity);
		assertSame(activity, renderer.m_main);
		assertNotNull(DCCore.getInstance());

		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 800, 480);
		DCCore core = DCCore.getInstance();
		assertNotNull(core.getDCFile());
		assertNotNull(core.getDCApp());
		assertNotNull(core.getDCHttpManager());

		for (int frame = 1; frame <= 6; frame++)
			renderer.onDrawFrame(null);
		assertTrue(Engine.calls("nativeProjectInit").isEmpty());
		for (int frame = 7; frame <= 10; frame++)
			renderer.onDrawFrame(null);
		assertEquals(1, Engine.calls("nativeProjectInit").size());
		assertEquals(4, renderer.m_frameCount);

		controller.pause().resume().pause().stop().destroy();
		assertTrue(renderer.m_exited);
	}
}

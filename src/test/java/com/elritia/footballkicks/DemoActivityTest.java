/*
 * Checks the game's start on Robolectric: the activity's view, renderer and core objects, the
 * frame on which the engine's init runs, the wake lock across the lifecycle, and the device,
 * file-system and configuration values the engine receives, read from the calls Engine records.
 * The first test builds the activity itself after a reset, so it counts frames from zero, and
 * calls the GL callbacks by hand in the order the GL thread would: created, changed, then frames.
 */
package com.elritia.footballkicks;

import static org.junit.Assert.*;

import android.content.pm.ApplicationInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.os.PowerManager;

import com.elritia.phoenix.DCCore;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * The start: DemoActivity under Robolectric, with the test playing the GL thread's part.
 */
@RunWith(RobolectricTestRunner.class)
public class DemoActivityTest
{
	@Test
	public void startsTheEngineAndRunsItsLifecycle() throws Exception
	{
		// Reset first, because earlier tests in the same JVM leave statics set, such as the core
		// instance and the renderer's first-time flags, that would skip the start being tested.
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

		// After six frames nativeProjectInit must not have been called; within frames seven to ten
		// it must be called exactly once.
		for (int frame = 1; frame <= 6; frame++)
			renderer.onDrawFrame(null);
		assertTrue(Engine.calls("nativeProjectInit").isEmpty());
		for (int frame = 7; frame <= 10; frame++)
			renderer.onDrawFrame(null);
		assertEquals(1, Engine.calls("nativeProjectInit").size());
		// After ten onDrawFrame calls the renderer's own count reads 4, so it does not count every
		// frame from the first.
		assertEquals(4, renderer.m_frameCount);

		// The screen is kept on only while the game is started.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		// Pause, resume, pause and stop must release the lock; restart takes it again, and the
		// final destroy leaves the renderer marked as exited.
		controller.pause().resume().pause().stop();
		assertFalse(lock.isHeld());
		controller.restart();
		assertTrue(lock.isHeld());
		controller.resume().pause().stop().destroy();
		assertTrue(renderer.m_exited);
	}

	@Test
	public void deviceSetUpReachesTheEngine() throws Exception
	{
		DemoActivity activity = Engine.start().get();
		// Only the prefix of the device ID is fixed; the same string must be the argument of the
		// first nativeSetDeviceID call.
		assertTrue(activity.m_deviceID.startsWith("1543"));
		assertArrayEquals(new Object[] {"nativeSetDeviceID", activity.m_deviceID}, Engine.calls("nativeSetDeviceID").get(0));

		// The pack inside the app is mounted in place, at its offset and length.
		ApplicationInfo info = activity.getApplicationInfo();
		AssetFileDescriptor pack = activity.getAssets().openFd("packres.png");
		List<Object[]> mounts = Engine.calls("nativeSetFileSystem");
		// Two mounts are expected; the second names the installed package file, the data
		// directory, the pack asset's start offset inside the package and a length of 69.
		assertEquals(2, mounts.size());
		assertArrayEquals(new Object[] {"nativeSetFileSystem", info.sourceDir, info.dataDir, (int)pack.getStartOffset(), 69}, mounts.get(1));
		assertTrue(pack.getStartOffset() > 0);
		pack.close();

		Configuration config = activity.getResources().getConfiguration();
		// Each configuration flag goes as 1 or 0, the keyboard first and the trackball second.
		assertArrayEquals(new Object[] {"nativeProjectCfg", DemoActivity.PRJ_CFG_KEYBOARD, config.keyboard == Configuration.KEYBOARD_QWERTY ? 1 : 0}, Engine.calls("nativeProjectCfg").get(0));
		assertArrayEquals(new Object[] {"nativeProjectCfg", DemoActivity.PRJ_CFG_TRACKBALL, config.navigation == Configuration.NAVIGATION_TRACKBALL ? 1 : 0}, Engine.calls("nativeProjectCfg").get(1));
	}
}

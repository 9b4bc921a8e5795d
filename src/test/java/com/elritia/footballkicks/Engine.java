/*
 * Records each faked native call as an array of its name followed by its arguments, in one list
 * that tests query by name, wait on or clear. It also puts the project's statics back to a fresh
 * process's values, by reflection for private fields and by assignment for the rest, and starts
 * the game by building the activity and running the GL callbacks by hand, so each test begins with
 * the engine's init done. Nested shadow classes replace the native methods of the activity, view,
 * renderer, core, file, platform, HTTP and store classes, and a few SoundPool methods, with ones
 * that only record. Helpers for a local HTTP server and for reaching the renderer through the
 * activity's GL view complete it.
 */
package com.elritia.footballkicks;

import com.elritia.phoenix.DCCore;
import com.elritia.phoenix.DCFile;
import com.elritia.phoenix.DCHttpManager;
import com.elritia.phoenix.DCPlatform;
import com.elritia.phoenix.DDStore;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * Test helper: shadows of the project's native methods (listed in robolectric.properties) that
 * record what the Java side hands the engine, and the game's start as the tests play it.
 */
public class Engine
{
	/**
	 * Static, so it spans every test in the JVM; a CopyOnWriteArrayList lets connection and sensor
	 * threads add calls while the test thread iterates over it in calls and await.
	 */
	private static final List<Object[]> s_calls = new CopyOnWriteArrayList<Object[]>();

	/**
	 * The first element must be the method name, because calls matches on call[0].
	 */
	static void record(Object... call)
	{
		s_calls.add(call);
	}

	/** The recorded calls of that native method, oldest first; each holds its name, then its arguments. */
	public static List<Object[]> calls(String name)
	{
		List<Object[]> found = new ArrayList<Object[]>();
		// The loop runs over a snapshot, so a call recorded while it runs is left for the next
		// query.
		for (Object[] call : s_calls)
			if (call[0].equals(name))
				found.add(call);
		return found;
	}

	/** Waits up to 10 s for a call of that native method, then gives back the last one, or null. */
	public static Object[] await(String name) throws InterruptedException
	{
		// Polls every 10 ms for up to 1000 rounds, about 10 s in all, and stops as soon as one
		// matching call exists.
		for (int i = 0; i < 1000 && calls(name).isEmpty(); i++)
			Thread.sleep(10);
		List<Object[]> found = calls(name);
		// The newest match rather than the first, so a test that did not clear between requests
		// sees the latest result.
		return found.isEmpty() ? null : found.get(found.size() - 1);
	}

	/**
	 * Removes every recorded call, whichever method made it.
	 */
	public static void clear()
	{
		s_calls.clear();
	}

	public static Object getStatic(Class<?> c, String field) throws Exception
	{
		// getDeclaredField finds only fields declared on that class itself; setAccessible lets
		// private statics be read and written, and the null receiver works because the field is
		// static.
		Field f = c.getDeclaredField(field);
		f.setAccessible(true);
		return f.get(null);
	}

	public static void setStatic(Class<?> c, String field, Object value) throws Exception
	{
		Field f = c.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Puts the project's static state back to a fresh process's, and clears the recorded calls. */
	public static void reset() throws Exception
	{
		// Private statics go through reflection; the fields set by plain assignment below are
		// visible from this package.
		setStatic(DCCore.class, "sInstance", null);
		// Back to a first start with no frame delay, so the next activity's renderer behaves as in
		// a new process.
		setStatic(DemoRenderer.class, "m_firstTime", true);
		setStatic(DemoRenderer.class, "m_initFrameDelay", 0);
		DemoRenderer.m_surfaceCreated = false;
		DDAdvert.instance = null;
		DDAdvert.adView = null;
		DDAdvert.adReady = false;
		DDStore.m_instance = null;
		clear();
	}

	/**
	 * Starts the game afresh in this JVM: creates the activity, then plays the GL thread's part
	 * (surface created, surface changed to 800x480, frames until the engine's init has run).
	 */
	public static ActivityController<DemoActivity> start() throws Exception
	{
		// Reset first, so a start never sees state left by an earlier test.
		reset();
		ActivityController<DemoActivity> controller = Robolectric.buildActivity(DemoActivity.class).setup();
		DemoRenderer renderer = renderer(controller.get());
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 800, 480);
		// Eight frames is past the six that DemoActivityTest shows are too few for
		// nativeProjectInit.
		for (int i = 0; i < 8; i++)
			renderer.onDrawFrame(null);
		return controller;
	}

	/** An HTTP server on 127.0.0.1, on a free port, started; the test adds its contexts and stops it. */
	public static HttpServer server() throws Exception
	{
		// Port 0 lets the system pick a free port, read back through getAddress in url; a backlog
		// of 0 takes the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool, so the /slow handler blocking on its latch does not keep other requests
		// from being served.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	public static String url(HttpServer server, String path)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** The engine's javaInitStore, on the activity's own renderer. */
	public static void initStore(DemoActivity activity)
	{
		renderer(activity).javaInitStore();
	}

	public static DemoRenderer renderer(DemoActivity activity)
	{
		// The cast requires the activity's GL view to be a DemoGLSurfaceView.
		return ((DemoGLSurfaceView)activity.mGLView).mRenderer;
	}

	@Implements(DemoActivity.class)
	public static class Activity extends ShadowActivity
	{
		@Implementation protected static void nativeProjectCfg(int type, int val) { record("nativeProjectCfg", type, val); }
		@Implementation protected static void nativeSetDeviceID(String id) { record("nativeSetDeviceID", id); }
		/**
		 * Returns true, so the activity sees each mount succeed.
		 */
		@Implementation protected static boolean nativeSetFileSystem(String apk, String path, int offset, int size) { record("nativeSetFileSystem", apk, path, offset, size); return true; }
	}

	@Implements(DemoGLSurfaceView.class)
	public static class View extends ShadowGLSurfaceView
	{
		@Implementation protected static void nativeTouch(int action, int id, int x, int y) { record("nativeTouch", action, id, x, y); }
		@Implementation protected static void nativeAccelerometer(float x, float y, float z) { record("nativeAccelerometer", x, y, z); }
	}

	@Implements(android.media.SoundPool.class)
	public static class Sounds extends ShadowSoundPool
	{
		/**
		 * Records stream ids only, so tests can count how many streams were paused, resumed,
		 * stopped or given a new volume.
		 */
		@Implementation protected void pause(int stream) { record("pause", stream); }
		@Implementation protected void resume(int stream) { record("resume", stream); }
		@Implementation protected void stop(int stream) { record("stop", stream); }
		@Implementation protected void setVolume(int stream, float left, float right) { record("setVolume", stream, left, right); }
	}

	@Implements(DemoRenderer.class)
	public static class Renderer
	{
		/**
		 * Records the name only; the two version arguments are dropped.
		 */
		@Implementation protected void nativeProjectInit(int vmax, int vcurrent) { record("nativeProjectInit"); }
		@Implementation protected void nativeHttpConnectionSuccess(int classid, int id, byte[] result, int len) { record("nativeHttpConnectionSuccess", classid, id, result, len); }
		@Implementation protected void nativeHttpConnectionFailure(int classid, int id) { record("nativeHttpConnectionFailure", classid, id); }
	}

	@Implements(DCCore.class)
	public static class Core
	{
		@Implementation protected void nativeStart(int w, int h) { record("nativeStart", w, h); }
		@Implementation protected void nativeRestart(int w, int h) { record("nativeRestart", w, h); }
		@Implementation protected void nativeBackPressed() { record("nativeBackPressed"); }
		@Implementation protected void nativeLoadTimeSynchronicity(double received, double startup, double sync) { record("nativeLoadTimeSynchronicity", received, startup, sync); }
		@Implementation protected void nativeOpenUrl(String url) { record("nativeOpenUrl", url); }
	}

	@Implements(DCFile.class)
	public static class File
	{
		@Implementation protected void nativeSetAssetPath(String path) { record("nativeSetAssetPath", path); }
		@Implementation protected void nativeSetStoragePath(String path) { record("nativeSetStoragePath", path); }
		@Implementation protected void nativeRegisterPackFile(String name, boolean required) { record("nativeRegisterPackFile", name, required); }
	}

	@Implements(DCPlatform.class)
	public static class Platform
	{
		/**
		 * Of the four arguments, only the uuid is kept.
		 */
		@Implementation protected void nativeInit(String name, String machine, String uuid, String os) { record("nativeInit", uuid); }
		@Implementation protected void nativeEnableAdvertisingID(String id) { record("nativeEnableAdvertisingID", id); }
		@Implementation protected void nativeDisableAdvertisingID() { record("nativeDisableAdvertisingID"); }
	}

	@Implements(DCHttpManager.class)
	public static class Http
	{
		@Implementation protected void nativeOnConnectionComplete(int request, byte[] data, int length) { record("nativeOnConnectionComplete", request, data, length); }
		@Implementation protected void nativeOnConnectionFailed(int request) { record("nativeOnConnectionFailed", request); }
	}

	@Implements(DDStore.class)
	public static class Store
	{
		@Implementation protected void nativeStatusUpdate(int status) { record("nativeStatusUpdate", status); }
		@Implementation protected void nativeError(int code) { record("nativeError", code); }
		@Implementation protected void nativeItemUnlocked(int index, int count, boolean restored) { record("nativeItemUnlocked", index, count, restored); }
		@Implementation protected void nativeProcessComplete() { record("nativeProcessComplete"); }
		@Implementation protected void nativeDoValidatePurchase(String productId, String payload, String token, int index, String orderId) { record("nativeDoValidatePurchase", productId, payload, token, index, orderId); }
	}
}

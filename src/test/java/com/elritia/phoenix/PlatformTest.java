/*
 * Checks what the platform objects reached through DCCore send to the engine and answer to
 * callers, starting the demo activity with Engine.start and reading the engine's recorded native
 * calls. The tests cover how surface size changes map to restarts and orientation, back presses
 * held until a surface update, time values kept for the next start, the launch URL, app versions
 * kept in shared preferences, the device id, locale, screen size, advertising id, opening web
 * pages, and the paths and pack files registered at start.
 */
package com.elritia.phoenix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Surface;

import com.elritia.footballkicks.DemoActivity;
import com.elritia.footballkicks.Engine;

import java.io.File;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;

/**
 * The engine's platform layer, as DCCore builds it at the first surface change.
 */
@RunWith(RobolectricTestRunner.class)
public class PlatformTest
{
	@Test
	public void coreKeepsOrientationRestartsOnNewSizesAndDeliversBackPresses() throws Exception
	{
		Engine.start();
		DCCore core = DCCore.getInstance();
		// Start reports the surface as 800 by 480.
		assertArrayEquals(new Object[] {"nativeStart", 800, 480}, Engine.calls("nativeStart").get(0));
		Engine.clear();

		// A portrait-shaped 480 by 800 is stored swapped as 800 by 480, and since that matches the
		// current size no restart is sent.
		core.surfaceChanged(null, 480, 800);
		assertEquals(800, core.getScreenWidth());
		assertEquals(480, core.getScreenHeight());
		assertTrue(Engine.calls("nativeRestart").isEmpty());
		// A new size restarts once; repeating the same size sends nothing more.
		core.surfaceChanged(null, 1024, 600);
		core.surfaceChanged(null, 1024, 600);
		assertEquals(1, Engine.calls("nativeRestart").size());
		// After a pause the same size restarts again, as the second nativeRestart shows.
		core.pause();
		core.surfaceChanged(null, 1024, 600);
		assertArrayEquals(new Object[] {"nativeRestart", 1024, 600}, Engine.calls("nativeRestart").get(1));
		// Default rotation gives LANDSCAPE_LEFT; once the display is turned by 90 degrees, the
		// next surface change reads LANDSCAPE_RIGHT.
		assertEquals(DCPlatform.Orientation.LANDSCAPE_LEFT.ordinal(), core.mDCPlatform.getOrientation());
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		core.surfaceChanged(null, 1024, 600);
		assertEquals(DCPlatform.Orientation.LANDSCAPE_RIGHT.ordinal(), core.mDCPlatform.getOrientation());

		// The back press is held rather than sent; the next surfaceUpdate delivers it, and a
		// second update finds nothing left.
		core.backPressed();
		assertTrue(Engine.calls("nativeBackPressed").isEmpty());
		core.surfaceUpdate();
		core.surfaceUpdate();
		assertEquals(1, Engine.calls("nativeBackPressed").size());
	}

	@Test
	public void timeSynchronicityIsHandedToTheNextStart() throws Exception
	{
		Engine.start();
		assertTrue(Engine.calls("nativeLoadTimeSynchronicity").isEmpty());
		// Values are stored, not sent, and the next start loads them with the fractions dropped:
		// 1234.9, 55.5 and 99.1 arrive as 1234.0, 55.0 and 99.0.
		DCCore.getInstance().storeTimeSynchronicity(1234.9, 55.5, 99.1);
		Engine.start();
		assertArrayEquals(new Object[] {"nativeLoadTimeSynchronicity", 1234.0, 55.0, 99.0}, Engine.calls("nativeLoadTimeSynchronicity").get(0));
		// After a reset, nothing is handed to the following start.
		DCCore.getInstance().resetTimeSynchronicity();
		Engine.start();
		assertTrue(Engine.calls("nativeLoadTimeSynchronicity").isEmpty());
	}

	@Test
	public void launchUrlReachesTheEngine() throws Exception
	{
		// A fresh activity is built with a VIEW intent, and its link reaches the engine once the
		// first surface change runs.
		Engine.reset();
		Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("footballkicks://challenge/42"));
		Robolectric.buildActivity(DemoActivity.class, launch).setup();
		DCCore.getInstance().surfaceChanged(null, 800, 480);
		assertArrayEquals(new Object[] {"nativeOpenUrl", "footballkicks://challenge/42"}, Engine.calls("nativeOpenUrl").get(0));
	}

	@Test
	public void appNamesAndVersions() throws Exception
	{
		Engine.start();
		DCApp app = DCCore.getInstance().getDCApp();
		assertEquals("Football Kicks", app.getAppName());
		assertEquals("Football Kicks", app.getAppFullName());
		assertEquals("1.0", app.getCurrentVersion());
		assertEquals("1.0", app.getFirstVersion());

		// A run after an update keeps the version first run.
		DCCore.getInstance().getSharedPreferences().edit().putString("FirstVersion", "0.9").commit();
		app = new DCApp();
		assertEquals("0.9", app.getFirstVersion());
		assertEquals("1.0", app.getCurrentVersion());
	}

	@Test
	public void platformInfoAndWebPages() throws Exception
	{
		Activity activity = Engine.start().get();
		DCPlatform platform = DCCore.getInstance().mDCPlatform;
		// The device id from nativeInit is a lowercase 8-4-4-4-12 hex UUID; a second DCPlatform
		// sends the same id, so it is kept between instances.
		String uuid = (String)Engine.calls("nativeInit").get(0)[1];
		assertTrue(uuid.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
		new DCPlatform();
		assertEquals(uuid, Engine.calls("nativeInit").get(1)[1]);

		Locale locale = Locale.getDefault();
		// The default locale is shared by the whole JVM, so finally puts it back for the tests
		// that follow.
		try {
			Locale.setDefault(Locale.FRANCE);
			assertEquals("FR", platform.getCountryCode());
			assertEquals("fr", platform.getLanguageCode());
		} finally {
			Locale.setDefault(locale);
		}

		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		// Expected diagonal in inches: width and height in pixels, each over its dpi, combined by
		// Pythagoras and compared within 1e-4.
		double w = metrics.widthPixels / metrics.xdpi, h = metrics.heightPixels / metrics.ydpi;
		assertEquals(Math.sqrt(w * w + h * h), platform.getScreenSize(), 1e-4);

		platform.enableAdvertisingID("ad-1");
		platform.disableAdvertisingID();
		assertArrayEquals(new Object[] {"nativeEnableAdvertisingID", "ad-1"}, Engine.calls("nativeEnableAdvertisingID").get(0));
		assertEquals(1, Engine.calls("nativeDisableAdvertisingID").size());

		String[][] urls = {{"127.0.0.1/news", "http://127.0.0.1/news"}, {"mailto:a@b.c", "mailto:a@b.c"}, {"https://127.0.0.1/", "https://127.0.0.1/"}};
		for (String[] url : urls)
		{
			platform.gotoURL(url[0]);
			Intent intent = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals(url[1], intent.getDataString());
		}
	}

	@Test
	public void fileLayerMakesTheSaveFolderAndRegistersTheCorePackLast() throws Exception
	{
		Activity activity = Engine.start().get();
		ApplicationInfo info = activity.getApplicationInfo();
		// Start creates the save folder under dataDir; the asset path is the APK's sourceDir and
		// the storage path is that save folder.
		assertTrue(new File(info.dataDir + "/save").isDirectory());
		assertArrayEquals(new Object[] {"nativeSetAssetPath", info.sourceDir}, Engine.calls("nativeSetAssetPath").get(0));
		assertArrayEquals(new Object[] {"nativeSetStoragePath", info.dataDir + "/save"}, Engine.calls("nativeSetStoragePath").get(0));
		// Only the last registered pack is checked: the core pack must come after all others, with
		// its flag true.
		List<Object[]> packs = Engine.calls("nativeRegisterPackFile");
		assertArrayEquals(new Object[] {"nativeRegisterPackFile", "packres-android_core.png", true}, packs.get(packs.size() - 1));
	}
}

/*
 * Checks the services the engine asks of the renderer: sound playback, volume, pausing and
 * resuming, save files written now or on the next frame, a web page opened by intent, vibration,
 * version strings, and leaderboard callbacks taken over later frames. Each test starts the game
 * with Engine.start, calls the renderer's java methods directly, and reads results from
 * Robolectric's shadows or from the native and SoundPool calls that Engine records.
 */
package com.elritia.footballkicks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * The renderer's java* services that the engine calls, on the started activity's own renderer.
 */
@RunWith(RobolectricTestRunner.class)
public class RendererServicesTest
{
	/**
	 * Sound ids index this list in this order; id 0 is the one expected to loop.
	 */
	private static final int[] SOUNDS = {R.raw.large_crowd_ambience, R.raw.drumriff, R.raw.cheer_trimmed,
			R.raw.crowd_dissapointed, R.raw.score_points_target, R.raw.penaltywhistle, R.raw.ballkicked,
			R.raw.ball_hit_post, R.raw.ball_hit_net};

	@Test
	public void soundsPlayAtTheMusicVolumeAndPauseAndResume() throws Exception
	{
		ActivityController<DemoActivity> controller = Engine.start();
		DemoActivity activity = controller.get();
		DemoRenderer renderer = Engine.renderer(activity);
		// Unloading first makes javaLoadSound build a new pool, which is then read from
		// DemoActivity's private static field.
		activity.soundUnload();
		renderer.javaLoadSound();
		ShadowSoundPool pool = shadowOf((SoundPool)Engine.getStatic(DemoActivity.class, "m_soundPool"));
		((AudioManager)activity.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);

		// Runs from -1 to the list length, one past each end; those two ids must add no playback,
		// since each sound is expected exactly once.
		for (int sid = -1; sid <= SOUNDS.length; sid++)
			renderer.javaPlaySound(sid, 60, 0, 0);
		for (int sid = 0; sid < SOUNDS.length; sid++)
		{
			assertEquals(1, pool.getResourcePlaybacks(SOUNDS[sid]).size());
			ShadowSoundPool.Playback playback = pool.getResourcePlaybacks(SOUNDS[sid]).get(0);
			assertEquals(0.4f, playback.leftVolume, 1e-5f);
			assertEquals(sid == 0 ? -1 : 0, playback.loop);
		}

		Engine.clear();
		// The volume scales as on play, 30 giving 0.2 where 60 gave 0.4, on both sides.
		renderer.javaSoundVol(2, 30);
		assertArrayEquals(new Object[] {"setVolume", 1, 0.2f, 0.2f}, Engine.calls("setVolume").get(0));
		renderer.javaSoundStop(2);
		assertEquals(1, Engine.calls("stop").size());
		Engine.clear();
		// The global volume reaches each sound's stream.
		DemoActivity.GloabalVol(1);
		assertEquals(SOUNDS.length, Engine.calls("setVolume").size());
		for (Object[] call : Engine.calls("setVolume"))
			assertEquals(1, call[1]);
		Engine.clear();

		// Streams resume only from the second resume call since the pause: onResume, then focus.
		controller.pause();
		assertEquals(SOUNDS.length, Engine.calls("pause").size());
		controller.resume();
		assertTrue(Engine.calls("resume").isEmpty());
		// Focus is the second resume call, which resumes every stream; javaResumeAudio then
		// resumes them all again.
		activity.onWindowFocusChanged(true);
		assertEquals(SOUNDS.length, Engine.calls("resume").size());
		renderer.javaResumeAudio();
		assertEquals(2 * SOUNDS.length, Engine.calls("resume").size());

		Engine.clear();
		renderer.javaSoundStopAll();
		assertEquals(SOUNDS.length, Engine.calls("stop").size());
		// After all sounds are stopped, pausing audio pauses no stream.
		renderer.javaPauseAudio();
		assertTrue(Engine.calls("pause").isEmpty());
	}

	@Test
	public void saveFilesAreWrittenAndRead() throws Exception
	{
		DemoActivity activity = Engine.start().get();
		DemoRenderer renderer = Engine.renderer(activity);
		// Only the first 3 of the 4 bytes are saved: the length argument bounds the write.
		assertTrue(renderer.javaWriteRMS("save", new byte[] {1, 2, 3, 4}, 3));
		assertArrayEquals(new byte[] {1, 2, 3}, renderer.javaReadRMS("save"));
		// A name never written reads back as null.
		assertNull(renderer.javaReadRMS("missing"));

		// Written on the next running frame; only the latest request is kept.
		assertTrue(renderer.javaWriteRMSLater("first", new byte[] {5}, 1));
		assertTrue(renderer.javaWriteRMSLater("latest", new byte[] {6, 7}, 2));
		assertNull(renderer.javaReadRMS("latest"));
		// The frame performs the pending write; before it the file did not exist.
		renderer.onDrawFrame(null);
		assertArrayEquals(new byte[] {6, 7}, renderer.javaReadRMS("latest"));
		assertNull(renderer.javaReadRMS("first"));

		// Static helpers that take the activity; the name must read back as written.
		DemoRenderer.writeLastUser(activity, "Kicker");
		assertEquals("Kicker", DemoRenderer.readLastUser(activity));
	}

	@Test
	public void webPageOpensInAViewIntent() throws Exception
	{
		DemoActivity activity = Engine.start().get();
		Engine.renderer(activity).javaWebView("http://127.0.0.1/news");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("http://127.0.0.1/news"), intent.getData());
	}

	@Test
	public void vibrateLastsTheGivenTime() throws Exception
	{
		DemoActivity activity = Engine.start().get();
		Engine.renderer(activity).javaVibrate(250);
		assertEquals(250, shadowOf((Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	@Test
	public void versionsComeFromTheManifestAndTheSystem() throws Exception
	{
		DemoRenderer renderer = Engine.renderer(Engine.start().get());
		assertEquals("1.0", renderer.javaGetAppVersion());
		assertEquals(Build.VERSION.RELEASE, renderer.javaGetOSVersion());
		assertEquals("com.elritia.footballkicks", renderer.javaGetPackage());
	}

	@Test
	public void leaderboardCallbacksAreTakenOnTheNextRunningFrame() throws Exception
	{
		DemoRenderer renderer = Engine.renderer(Engine.start().get());
		assertFalse(renderer.javaOpenFeintEnabled());
		// Takes the counter's current value, since it is static and earlier tests may have moved
		// it.
		int collected = DemoRenderer.m_collected;

		// A log-in is taken first; the score waits for the next frame, and counts once.
		DemoRenderer.delayedUserLoggedIn("kicker", true);
		DemoRenderer.delayedUserScoreRetrieved("kicker", 674486, 500, true);
		// The first frame takes the log-in only, so the count stays; the second takes the score,
		// and a third adds nothing, so each score counts once.
		renderer.onDrawFrame(null);
		assertEquals(collected, DemoRenderer.m_collected);
		renderer.onDrawFrame(null);
		assertEquals(collected + 1, DemoRenderer.m_collected);
		renderer.onDrawFrame(null);
		assertEquals(collected + 1, DemoRenderer.m_collected);

		// After a log-out, a retrieved score is not counted over two frames.
		DemoRenderer.delayedUserLoggedOut("kicker", true);
		DemoRenderer.delayedUserScoreRetrieved("kicker", 12345, 500, true);
		renderer.onDrawFrame(null);
		renderer.onDrawFrame(null);
		assertEquals(collected + 1, DemoRenderer.m_collected);

		DemoRenderer.m_userSubmit = true;
		// The flag reads true once, then false, so reading it clears it.
		assertTrue(renderer.javaOFUserChanged());
		assertFalse(renderer.javaOFUserChanged());
	}
}

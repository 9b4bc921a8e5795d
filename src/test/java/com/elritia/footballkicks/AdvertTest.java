/*
 * Runs a started game and checks the banner's size against the main layout and its visibility
 * across pause, resume and failed ads. Visibility changes are posted with runOnUiThread, so each
 * check first idles the main looper to let the posted change land.
 */
package com.elritia.footballkicks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.millennialmedia.android.MMAdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AdvertTest
{
	@Test
	public void bannerIsSetUpFromTheFrameLoopAndFollowsTheAd() throws Exception
	{
		ActivityController<DemoActivity> controller = Engine.start();
		DemoActivity activity = controller.get();
		// Idling runs the UI work the start posted, so the layout has sizes and the banner's
		// visibility is settled before either is read.
		shadowOf(Looper.getMainLooper()).idle();
		MMAdView ad = (MMAdView)activity.findViewById(R.id.adView);
		View main = activity.findViewById(R.id.mainLayout);
		assertTrue(main.getWidth() > 0);
		// The expected width is the main width less 92/256 of it: for a width of 800, 800*92 =
		// 73600, shifted right by 8 gives 287, so 513.
		assertEquals(main.getWidth() - ((main.getWidth() * 92) >> 8), ad.getLayoutParams().width);
		assertEquals(main.getHeight() / 6, ad.getLayoutParams().height);
		assertEquals(View.VISIBLE, ad.getVisibility());

		controller.pause();
		assertEquals(View.GONE, ad.getVisibility());

		// No ad while paused; resume asks for a fresh one, and the next frame shows it.
		((MMAdView.MMAdListener)DDAdvert.instance).MMAdFailed(ad);
		controller.resume();
		// The test expects a frame to bring the banner back after resume; the change only shows
		// once the looper below has run it.
		Engine.renderer(activity).onDrawFrame(null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, ad.getVisibility());

		((MMAdView.MMAdListener)DDAdvert.instance).MMAdFailed(ad);
		DDAdvert.update();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, ad.getVisibility());
	}
}

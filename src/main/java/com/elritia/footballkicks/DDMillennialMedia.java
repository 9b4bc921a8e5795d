/*
 * Creates one ad banner on the first call to setup and handles its ad events. setup stores the
 * activity and posts a UI-thread task that hides the banner, sizes it from the main layout,
 * registers the single instance as listener, requests an ad and saves the view in adView.
 * nativeInit then runs on the calling thread, which may be before that task if setup is called off
 * the UI thread. The callbacks only log, except that a returned or failed ad sets adReady.
 */
package com.elritia.footballkicks;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.millennialmedia.android.MMAdView;

public class DDMillennialMedia extends DDAdvert implements MMAdView.MMAdListener {

	public DDMillennialMedia()
	{ }

	public static void setup(Activity ca)
	{
		// Later calls do nothing, so the activity given to the first call is the only one ever
		// used.
		if (instance == null)
		{
			instance = new DDMillennialMedia();
			activity = ca;
			
			try
			{
				activity.runOnUiThread(new Runnable()
				{
					public final void run()
					{
						MMAdView ad = activity.findViewById(R.id.adView);
						View main = activity.findViewById(R.id.mainLayout);
						ad.setVisibility(View.GONE);
						
						// These are 0 if the layout has not been measured yet, which makes the
						// banner 0 by 0.
						int mw = main.getWidth();
						int mh = main.getHeight();
					
						// Banner takes about 64% of the layout width and a sixth of its height
						int w = mw - ((mw * 92) >> 8);
						int h = mh / 6;
					
						// For an 800x480 layout, w = 800 - (73600 >> 8) = 800 - 287 = 513 and h =
						// 480 / 6 = 80.
						ad.setWidth(Integer.toString(w));
						ad.setHeight(Integer.toString(h));
						ViewGroup.LayoutParams params = ad.getLayoutParams();
						params.width = w;
						params.height = h;
						ad.setLayoutParams(params);
						
						ad.setListener((MMAdView.MMAdListener)instance);
						ad.callForAd();
						
						// adView is set only after the ad has been requested.
						adView = ad;
					}
				});
			}
			catch (Exception e)
			{
				System.out.println("DDMillennialMedia.setup: ");
				e.printStackTrace();
			}

			System.out.println("Ad nativeInit in");
			instance.nativeInit();
			System.out.println("Ad nativeInit out");
		}	
	}

	
	public void MMAdCachingCompleted(MMAdView arg0, boolean arg1) {
		System.out.println("DMillennialMedia.MMAdCachingCompleted");
	}

	public void MMAdClickedToNewBrowser(MMAdView arg0) {
		System.out.println("DMillennialMedia.MMAdClickedToNewBrowser");
	}

	public void MMAdClickedToOverlay(MMAdView arg0) {
		System.out.println("DMillennialMedia.MMAdClickedToOverlay");
	}

	public void MMAdFailed(MMAdView arg0) {
		System.out.println("DMillennialMedia.MMAdFailed");
		adReady = false;
	}

	public void MMAdOverlayLaunched(MMAdView arg0) {
		System.out.println("DMillennialMedia.MMAdOverlayLaunched");
	}

	public void MMAdRequestIsCaching(MMAdView arg0) {
		System.out.println("DMillennialMedia.MMAdRequestIsCaching");
	}

	public void MMAdReturned(MMAdView arg0) {
		System.out.println("DMillennialMedia.MMAdReturned");
		// adReady is true only from the last returned ad until a failure.
		adReady = true;
	}
}

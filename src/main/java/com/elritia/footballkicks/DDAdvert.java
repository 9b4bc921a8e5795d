package com.elritia.footballkicks;

import android.app.Activity;
import android.view.View;

import com.millennialmedia.android.MMAdView;

/**
 * The banner ad manager. The frame loop sets it up and updates it; the banner itself comes from
 * DDMillennialMedia, which keeps the one instance.
 */
public class DDAdvert
{
	protected static DDAdvert instance = null;
	protected static Activity activity = null;
	protected static MMAdView adView = null;
	protected static volatile boolean adReady = false;
	
	public native void nativeInit();
	
	public static void setup(Activity ca)
	{
		DDMillennialMedia.setup(ca);
	}
	
	public static boolean adsInitialised()
	{
		return instance != null;
	}
	
	/**
	 * The banner shows while an ad is ready and hides while not.
	 */
	public static void update()
	{
		if (adView != null && adReady != (adView.getVisibility() == View.VISIBLE))
			show(adReady);
	}
	
	public static void pause()
	{
		if (instance != null && adView != null)
			show(false);
	}
	
	public static void resume()
	{
		if (instance != null && adView != null)
		{
			activity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					adView.callForAd();
				}
			});
		}
	}
	
	private static void show(final boolean visible)
	{
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				adView.setVisibility(visible ? View.VISIBLE : View.GONE);
			}
		});
	}
}

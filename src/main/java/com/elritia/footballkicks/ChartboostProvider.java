/*
 * Drives the Chartboost SDK for interstitial and rewarded-video locations, using the location
 * named Default whenever none is given. startSession only stores the credentials. The first update
 * that has an activity and both credentials posts SDK start-up to the UI thread, sets mReady there
 * and requests a Default interstitial. Every cache, show and lifecycle call returns early, and
 * every query returns false, while mReady is false. The delegate approves every request and
 * display and caches a new interstitial for a location as soon as the current one is dismissed.
 */
package com.elritia.footballkicks;

import android.app.Activity;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;

public class ChartboostProvider
{
	/**
	 * Returning true from each should method lets the SDK request and display at any location; all
	 * the did callbacks except interstitial dismissal take no action.
	 */
	private ChartboostDelegate mDelegate = new ChartboostDelegate()
	{
		@Override
		public boolean shouldDisplayInterstitial(String location)
		{
			return true;
		}
		
		@Override
		public boolean shouldRequestInterstitial(String location)
		{
			return true;
		}
		
		@Override
		public void didCacheInterstitial(String location)
		{
			
		}
		
		@Override
		public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error)
		{
			
		}
		
		@Override
		public void didDismissInterstitial(String location)
		{
			// Requests a new interstitial for the same location right after it is dismissed, with
			// no caller action needed.
			Chartboost.cacheInterstitial(location);
		}
		
		@Override
		public void didCloseInterstitial(String location)
		{
			
		}
		
		@Override
		public void didClickInterstitial(String location)
		{
			
		}
		
		@Override
		public void didDisplayInterstitial(String location)
		{
			
		}
		
		@Override
		public boolean shouldRequestMoreApps(String location)
		{
			return true;
		}
		
		@Override
		public boolean shouldDisplayMoreApps(String location)
		{
			return true;
		}
		
		@Override
		public void didFailToLoadMoreApps(String location, CBError.CBImpressionError error)
		{
			
		}
		
		@Override
		public void didCacheMoreApps(String location)
		{
			
		}
		
		@Override
		public void didDismissMoreApps(String location)
		{
			
		}
		
		@Override
		public void didCloseMoreApps(String location)
		{
			
		}
		
		@Override
		public void didClickMoreApps(String location)
		{
			
		}
		
		@Override
		public void didDisplayMoreApps(String location)
		{
			
		}
		
		@Override
		public void didFailToRecordClick(String uri, CBError.CBClickError error)
		{
			
		}
		
		@Override
		public boolean shouldDisplayRewardedVideo(String location)
		{
			return true;
		}
		
		@Override
		public void didCacheRewardedVideo(String location)
		{
			
		}
		
		@Override
		public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error)
		{
			
		}
		
		@Override
		public void didDismissRewardedVideo(String location)
		{
			
		}
		
		@Override
		public void didCloseRewardedVideo(String location)
		{
			
		}
		
		@Override
		public void didClickRewardedVideo(String location)
		{
			
		}
		
		@Override
		public void didCompleteRewardedVideo(String location, int reward)
		{
			
		}
		
		@Override
		public void didDisplayRewardedVideo(String location)
		{
			
		}
		
		@Override
		public void willDisplayVideo(String location)
		{
			
		}
	};
	
	/**
	 * mStarted is set on the calling thread before start-up runs, but mReady is set only on the UI
	 * thread after it completes, so calls made in between still return early.
	 */
	private boolean mStarted = false;
	private String mAppID = null;
	private String mAppSignature = null;
	private boolean mReady = false;

	/**
	 * Only stores the credentials; start-up waits for update, and once it has run, calling this
	 * again does not restart the SDK.
	 */
	public void startSession(String appID, String appSignature)
	{
		mAppID = appID;
		mAppSignature = appSignature;
	}
	
	// *** INTERFACE FUNCTIONS ***
	
	public boolean hasInterstitialCached()
	{
		return mReady ? Chartboost.hasInterstitial("Default") : false;
	}

	public boolean hasNamedInterstitialCached(String locationID)
	{
		return mReady ? Chartboost.hasInterstitial(locationID) : false;
	}

	public void cacheInterstitial()
	{
		if (!mReady)
			return;

		// Skips the request when an ad is already cached, so repeated calls do not reload it.
		if (hasInterstitialCached() == false)
			Chartboost.cacheInterstitial("Default");
	}

	public void cacheNamedInterstitial(String locationID)
	{
		if (!mReady)
			return;

		if (hasNamedInterstitialCached(locationID) == false)
			Chartboost.cacheInterstitial(locationID);
	}

	public void showInterstitial()
	{
		if (!mReady)
			return;

		// Shows without checking the cache; hasInterstitialCached reports whether an ad is ready.
		Chartboost.showInterstitial("Default");
	}

	public void showNamedInterstitial(String locationID)
	{
		if (!mReady)
			return;

		Chartboost.showInterstitial(locationID);
	}
	
	public boolean hasVideoCached()
	{
		return mReady ? Chartboost.hasRewardedVideo("Default") : false;
	}

	public boolean hasNamedVideoCached(String locationID)
	{
		return mReady ? Chartboost.hasRewardedVideo(locationID) : false;
	}

	public void cacheVideo()
	{
		if (!mReady)
			return;

		if (hasVideoCached() == false)
			Chartboost.cacheRewardedVideo("Default");
	}

	public void cacheNamedVideo(String locationID)
	{
		if (!mReady)
			return;

		if (hasNamedVideoCached(locationID) == false)
			Chartboost.cacheRewardedVideo(locationID);
	}

	public void showVideo()
	{
		if (!mReady)
			return;

		Chartboost.showRewardedVideo("Default");
	}

	public void showNamedVideo(String locationID)
	{
		if (!mReady)
			return;

		Chartboost.showRewardedVideo(locationID);
	}
	
	// *** MUST-HAVE FUNCTIONALITY ***
	
	public void start(Activity activity)
	{
		if (!mReady)
			return;

		Chartboost.onStart(activity);
	}
	
	public void stop(Activity activity)
	{
		if (!mReady)
			return;

		Chartboost.onStop(activity);
	}
	
	public void pause(Activity activity)
	{
		if (!mReady)
			return;

		Chartboost.onPause(activity);
	}

	public void resume(Activity activity)
	{
		if (!mReady)
			return;

		Chartboost.onResume(activity);
	}

	public void destroy(Activity activity)
	{
		if (!mReady)
			return;

		Chartboost.onDestroy(activity);
	}

	public boolean backPressed()
	{
		// Passes on the SDK's answer so the caller can tell whether an open ad consumed the back
		// press; always false before start-up.
		return mReady ? Chartboost.onBackPressed() : false;
	}

	public void update(Activity theActivity)
	{
		final Activity activity = theActivity;
		if (mStarted == false && activity != null && mAppID != null && mAppSignature != null)
		{
			activity.runOnUiThread(new Runnable(){
				public void run()
				{
					// Runs on the UI thread and calls onCreate and onStart for the activity
					// directly, because start() forwards nothing until mReady is set.
					Chartboost.startWithAppId(activity, mAppID, mAppSignature);
					Chartboost.setImpressionsUseActivities(true);
					Chartboost.setDelegate(mDelegate);
					Chartboost.onCreate(activity);
					Chartboost.onStart(activity);
					mReady = true;
					// mReady is already true by this point, so this call passes its guard and
					// requests the Default interstitial.
					cacheInterstitial();
				}
			});
			mStarted = true;
		}
	}
}

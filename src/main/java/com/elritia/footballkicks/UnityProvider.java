/*
 * Wraps the Unity Ads SDK for rewarded video. After setGameID and startSession, the first update
 * initializes the SDK with this object as its listener and sets mReady at once. A completed fetch
 * sets mCanCache, and the next update then marks the video as cached. Hiding a shown video clears
 * that mark, and a later update sets it again while the fetch still holds. A completed video that
 * was not skipped, after any show request, triggers the game's Unity reward.
 */
package com.elritia.footballkicks;

import android.app.Activity;

import com.unity3d.ads.android.IUnityAdsListener;
import com.unity3d.ads.android.UnityAds;

import java.util.ArrayList;
import java.util.Iterator;

public class UnityProvider implements IUnityAdsListener
{
	private static final boolean ENABLE_TEST_ADS = false;
	
	private String mGameID = null;
	private ArrayList<String> mZones = new ArrayList<String>();
	private String mActiveZone = null;
	private boolean mSetup = false;
	private boolean mReady = false;
	private boolean mCanCache = false;
	private boolean mCached = false;
	
	public UnityProvider()
	{
		
	}
	
	public void setGameID(String gameID)
	{
		mGameID = gameID;
	}
	
	// *** INTERFACE FUNCTIONS ***
	
	public void startSession()
	{
		mSetup = true;
	}
	
	public void addVideo(String zoneID)
	{
		mZones.add(zoneID);
	}
	
	public boolean isVideoCached()
	{
		return !mReady ? false : mCached;
	}
	
	public boolean showVideo(String zoneID)
	{
		boolean result = false;
		if (mReady)
		{
			if (isVideoCached())
			{
				// The zone is recorded before the SDK checks run, so it stays set even when
				// nothing is shown and the method returns false.
				mActiveZone = zoneID;
				if (UnityAds.canShowAds() && UnityAds.canShow())
				{
					UnityAds.show();
					result = true;
				}
			}
		}
		return result;
	}
	
	// *** MUST-HAVE FUNCTIONALITY ***
	
	public void start(Activity activity)
	{
	}
	
	public void stop(Activity activity)
	{
	}
	
	public void pause(Activity activity)
	{
	}
	
	public void resume(Activity activity)
	{
		if (!mReady)
			return;
		
		UnityAds.changeActivity(activity);
	}
	
	public void destroy(Activity activity)
	{
	}
	
	public boolean backPressed()
	{
		return false;
	}
	
	public void update(Activity activity)
	{
		// mReady is set right after init without waiting for a fetch, so here it only means init
		// was called.
		if (mSetup && !mReady && mGameID != null)
		{
			UnityAds.setTestMode(ENABLE_TEST_ADS);
			UnityAds.setDebugMode(true);
			UnityAds.init(activity, mGameID, this);
			mReady = true;
		}
		
		if (!mReady)
			return;
		
		if (mCanCache && !mCached)
		{
			mCached = true;
			Iterator<String> iter = mZones.iterator();
			while (iter.hasNext())
			{
				String zoneID = iter.next();
			}
		}
	}

	// callbacks
	
	@Override
	public void onFetchCompleted()
	{
		mCanCache = true;
	}

	@Override
	public void onFetchFailed()
	{
		// A failed fetch clears both flags, so no video counts as cached until a later fetch
		// completes.
		mCanCache = false;
		mCached = false;
	}

	@Override
	public void onHide()
	{
		// After a shown video is hidden, the next update marks it cached again as long as
		// mCanCache is still true.
		mCached = false;
	}

	@Override
	public void onShow()
	{
		
	}

	@Override
	public void onVideoCompleted(String zoneID, boolean skipped)
	{
		// No reward is given for a skipped video, or when showVideo has never recorded a zone.
		if (mActiveZone != null && !skipped)
		{
			DDAdvert.handleUnityReward();
		}
	}

	@Override
	public void onVideoStarted()
	{
		
	}
}

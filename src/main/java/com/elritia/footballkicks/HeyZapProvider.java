/*
 * Wraps an ad SDK's interstitial and rewarded-video calls behind a readiness gate. startSession
 * only stores the publisher ID. A later update with a non-null activity starts the SDK on that
 * activity's UI thread, and only then sets mReady. Until then every availability check and fetch
 * returns false, and every display call does nothing. Display calls are posted through
 * DCCore.runOnUiThread to the current activity, and each completed rewarded video is reported to
 * DDAdvert.handleAward with an amount taken from the SDK's remote data.
 */
package com.elritia.footballkicks;

import android.app.Activity;

import com.elritia.phoenix.DCCore;
import com.heyzap.sdk.ads.HeyzapAds;
import com.heyzap.sdk.ads.IncentivizedAd;
import com.heyzap.sdk.ads.InterstitialAd;

import org.json.JSONObject;

public class HeyZapProvider  {
	/**
	 * Registered in update. On a finished rewarded video it reads the integer stored under the
	 * location name in the remote JSON. The amount defaults to 0 when the data is null or lacks
	 * that key: remote data {"level2":50} with location "level2" awards 50, and any other location
	 * awards 0.
	 */
	private HeyzapAds.OnIncentiveResultListener mRewardedVideoResultListener = new HeyzapAds.OnIncentiveResultListener()
	{
		@Override
		public void onIncomplete(String location) {
			
		}
		
		@Override
		public void onComplete(String location) {
			JSONObject	full_json_object = HeyzapAds.getRemoteData();
			int amount = 0;
			if (full_json_object != null)
			{
				amount = full_json_object.optInt(location, 0);
			}
			DDAdvert.handleAward(location, amount);

		}
	};
	
	/**
	 * mStarted is set as soon as the start is posted, so update never posts it twice. mReady flips
	 * only after the posted start has run, so for a short window mStarted is true while every call
	 * below is still gated off.
	 */
	private boolean 	mStarted = false;
    private String		mPublisherID = null;
    private boolean 	mReady = false;

	public void startSession(String publisherID)
	{
		this.mPublisherID = publisherID;
	}

	public boolean hasInterstitialCached()
	{
		return this.mReady ? InterstitialAd.isAvailable() : false;
	}

	public boolean hasNamedInterstitialCached(String locationID)
	{
		return this.mReady ? InterstitialAd.isAvailable(locationID) : false;
	}
	
	/**
	 * The result is true only when a fetch was actually issued. It is false both when the SDK is
	 * not ready and when an ad is already available, so a caller cannot treat false as a failure.
	 */
	public boolean cacheInterstitial()
	{
		boolean submittedRequest = false;
		if (this.mReady && !hasInterstitialCached())
		{
			InterstitialAd.fetch();
			submittedRequest = true;
		}
		return submittedRequest;
	}

	public boolean cacheNamedInterstitial(String locationID)
	{
		boolean submittedRequest = false;
		if (this.mReady && !hasNamedInterstitialCached(locationID))
		{
			InterstitialAd.fetch(locationID);
			submittedRequest = true;
		}
		return submittedRequest;
	}

	public void showInterstitial()
	{
		if (this.mReady)
		{
			DCCore.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					InterstitialAd.display(DCCore.getInstance().getActivity());
				}   
			});
		}
	}

	public void showNamedInterstitial(String locationID)
	{
		if (this.mReady)
		{
			final String theLocationID = locationID;
			DCCore.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					InterstitialAd.display(DCCore.getInstance().getActivity(), theLocationID);
				}   
			});
		}
	}

	public boolean hasRewardedVideoCached()
	{
		return this.mReady ? IncentivizedAd.isAvailable() : false;
	}

	public boolean hasNamedRewardedVideoCached(String locationID)
	{
		return this.mReady ? IncentivizedAd.isAvailable(locationID) : false;
	}

	public boolean cacheRewardedVideo()
	{
		boolean submittedRequest = false;
		if (this.mReady && !hasRewardedVideoCached())
		{
			IncentivizedAd.fetch();
			submittedRequest = true;
		}
		return submittedRequest;
	}

	public boolean cacheNamedRewardedVideo(String locationID)
	{
		boolean submittedRequest = false;
		if (this.mReady && !hasNamedRewardedVideoCached(locationID))
		{
			IncentivizedAd.fetch(locationID);
			submittedRequest = true;
		}
		return submittedRequest;
	}

	public void showRewardedVideo()
	{
		if (this.mReady)
		{
			DCCore.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					IncentivizedAd.display(DCCore.getInstance().getActivity());
				}   
			});
		}
	}

	public void showNamedRewardedVideo(String locationID)
	{
		if (this.mReady)
		{
			final String theLocationID = locationID;
			DCCore.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					IncentivizedAd.display(DCCore.getInstance().getActivity(), theLocationID);
				}   
			});
		}
	}

    public void update(Activity activity)
    {
    	// All three conditions must hold. Before startSession the publisher ID is null, so update
    	// does nothing and simply tries again on the next call.
    	if (!mStarted && activity != null && mPublisherID != null)
    	{
    		final Activity theActivity = activity;
    		activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					HeyzapAds.start(mPublisherID, theActivity);
					IncentivizedAd.setOnIncentiveResultListener(mRewardedVideoResultListener);
					mReady = true;
				}
			});
			mStarted = true;
    	}
    }    
}

/*
 * Wraps the AdColony SDK for the game: callers set an app ID, add zones and call startSession,
 * then call update regularly. The first update that has everything it needs posts SDK
 * configuration to the UI thread. Only after that runs does mReady turn true, and until then the
 * cache, show and poll methods do nothing. Cache calls create one state object per zone, and
 * update polls each one until it is ready. Show posts playback to the UI thread and removes the
 * entry, and SDK callbacks remove entries that fail or close. A successful reward callback credits
 * coins for the zone of the last video shown.
 */
package com.elritia.footballkicks;

import android.app.Activity;
import android.text.TextUtils;

import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdAvailabilityListener;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyV4VCAd;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.jirbo.adcolony.AdColonyV4VCReward;
import com.jirbo.adcolony.AdColonyVideoAd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Wraps the AdColony SDK. It keeps at most one pending interstitial and one pending video per
 * zone, polls them from update(), and drops a zone's entry once it is shown, fails or closes.
 * The maps are used from the game thread and from the SDK's callbacks on the UI thread, so every
 * use holds this provider's lock.
 */
public class AdColonyProvider implements AdColonyAdAvailabilityListener, AdColonyV4VCListener
{
	/**
	 * Static and replaced by each new provider; the state classes post their show calls to this
	 * activity's UI thread, and update casts it to DemoActivity to read the version string.
	 */
	protected static Activity mActivity = null;
	private String mAppID = null;
	/**
	 * Passed to the SDK as one array when configuration runs; zones added after that are not
	 * configured, and duplicates are not filtered out.
	 */
	private ArrayList<String> mZoneIDs = new ArrayList<String>();
	private HashMap<String, InterstitialState> mInterstitialAds = new HashMap<String, InterstitialState>();
	private HashMap<String, VideoState> mVideoAds = new HashMap<String, VideoState>();
	/**
	 * The video last passed to showVideo; the reward callback reads its zone and then clears it.
	 */
	private VideoState mActiveVideoAd = null;
	/**
	 * mSetup requests configuration, mStarted keeps it from being posted twice, and mReady is set
	 * on the UI thread once the SDK is configured.
	 */
	private boolean mSetup = false;
	private boolean mStarted = false;
	private boolean mReady = false;
	
	public AdColonyProvider(Activity forActivity)
	{
		mActivity = forActivity;
	}
	
	public void setAppID(String appID)
	{
		mAppID = appID;
	}
	
	public void addZone(String zoneID)
	{
		mZoneIDs.add(zoneID);
	}
	
	public void startSession()
	{
		mSetup = true;
	}
	
	// *** INTERFACE FUNCTIONS ***
	
	public synchronized boolean hasInterstitialCached(String zoneID)
	{
		boolean result = false;
		if (mReady)
		{
			// False both for a zone that was never cached and for one whose ad has not yet
			// reported ready during update.
			if (mInterstitialAds.containsKey(zoneID))
			{
				InterstitialState advert = mInterstitialAds.get(zoneID);
				result = advert.isCached();
			}
		}
		return result;
	}
	
	public synchronized boolean cacheInterstitial(String zoneID)
	{
		// Returns false only while the SDK is not configured; a zone that already has an entry
		// keeps it, so repeated calls create no second ad object.
		boolean result = true;
		if (!mReady)
		{
			result = false;
		}
		else
		{
			if (!mInterstitialAds.containsKey(zoneID))
			{
				InterstitialState advert = new InterstitialState(zoneID, this);
				mInterstitialAds.put(zoneID, advert);
			}
		}
		return result;
	}
	
	public synchronized boolean showInterstitial(String zoneID)
	{
		boolean result = false;
		if (mReady)
		{
			// The cached check takes the same lock again, so an entry that exists but is not ready
			// yet is neither shown nor removed.
			if (hasInterstitialCached(zoneID))
			{
				InterstitialState advert = mInterstitialAds.get(zoneID);
				advert.show();
				// The entry is removed right after the show is posted, so the ad's finish callback
				// later finds no entry or a newer one for the zone and returns without removing
				// anything.
				mInterstitialAds.remove(zoneID);
				result = true;
			}
		}
		return result;
	}
	
	public synchronized boolean hasVideoCached(String zoneID)
	{
		boolean result = false;
		if (mReady)
		{
			if (mVideoAds.containsKey(zoneID))
			{
				VideoState advert = mVideoAds.get(zoneID);
				result = advert.isCached();
			}
		}
		return result;
	}
	
	public synchronized boolean cacheVideo(String zoneID)
	{
		boolean result = true;
		if (!mReady)
		{
			result = false;
		}
		else
		{
			// As with interstitials, an existing entry is kept even if it is not ready yet.
			if (!mVideoAds.containsKey(zoneID))
			{
				VideoState advert = new VideoState(zoneID, this);
				mVideoAds.put(zoneID, advert);
			}
		}
		return result;
	}
	
	public synchronized boolean showVideo(String zoneID, boolean showPrePopup, boolean showPostPopup)
	{
		boolean result = false;
		if (mReady)
		{
			if (hasVideoCached(zoneID))
			{
				VideoState advert = mVideoAds.get(zoneID);
				advert.show(showPrePopup, showPostPopup);
				// Kept so the reward callback can find the zone after the entry has left the map.
				mActiveVideoAd = advert;
				mVideoAds.remove(zoneID);
				result = true;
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
		// Pause and resume reach the SDK only after configuration has run on the UI thread.
		if (!mReady)
			return;
		
		AdColony.pause();
	}
	
	public void resume(Activity activity)
	{
		if (!mReady)
			return;
		
		AdColony.resume(activity);
	}

	public void destroy(Activity activity)
	{
	}
	
	public boolean backPressed()
	{
		return false;
	}
	
	public synchronized void update(Activity activity)
	{
		// For a version of 1.2 the options become version:1.2,store:google.
		String clientStore = "google";
		String currentVersion = ((DemoActivity)mActivity).getVersion();
		String clientOptions = "version:" + currentVersion + ",store:" + clientStore;
		final AdColonyProvider provider = this;
		final Activity theActivity = activity;
		// Configuration needs an activity, an app ID and at least one zone; if any is missing,
		// mSetup stays set and a later update tries again.
		if (mSetup && !mStarted && activity != null && mAppID != null && !mZoneIDs.isEmpty())
		{
			// Both flags change on the calling thread before the Runnable runs, so later updates
			// do not post it again, while mReady stays false until the UI thread has finished.
			mSetup = false;
			theActivity.runOnUiThread(new Runnable(){
				public void run()
				{
					String[] zoneArray = mZoneIDs.toArray(new String[mZoneIDs.size()]);
					System.out.println("AdColony run " + TextUtils.join(" ", zoneArray));
					AdColony.configure(theActivity, clientOptions, mAppID, zoneArray);
					AdColony.addAdAvailabilityListener(provider);
					AdColony.addV4VCListener(provider);
					// Set last, after both listeners are registered, so caching and polling start
					// only once the SDK is configured.
					mReady = true;
				}
			});
			mStarted = true;
		}
		
		if (!mReady)
			return;
		
		// Each entry's update calls only the empty cached callbacks, so nothing is removed during
		// iteration; removals from SDK callbacks wait on this lock.
		Set<Map.Entry<String,InterstitialState>> interstitialSet = mInterstitialAds.entrySet();
		Iterator<Map.Entry<String,InterstitialState>> interstitialIterator = interstitialSet.iterator();
		while (interstitialIterator.hasNext())
		{
			Map.Entry<String, InterstitialState> advertPair = interstitialIterator.next();
			InterstitialState advert = advertPair.getValue();
			advert.update();
		}
		
		Set<Map.Entry<String,VideoState>> videoSet = mVideoAds.entrySet();
		Iterator<Map.Entry<String,VideoState>> videoIterator = videoSet.iterator();
		while (videoIterator.hasNext())
		{
			Map.Entry<String, VideoState> advertPair = videoIterator.next();
			VideoState advert = advertPair.getValue();
			advert.update();
		}
	}
	
	// *** INTERFACE FUNCTIONS ***
	
	public void onCachedInterstitial(String zoneID)
	{
		
	}
	
	/**
	 * Failure and close both drop the zone, so the next cacheInterstitial call for it builds a
	 * fresh ad.
	 */
	public synchronized void onFailedCacheInterstitial(String zoneID)
	{
		mInterstitialAds.remove(zoneID);
	}
	
	public synchronized void onClosedInterstitial(String zoneID)
	{
		mInterstitialAds.remove(zoneID);
	}
	
	public void onCachedVideo(String zoneID)
	{
		
	}
	
	public synchronized void onFailedCacheVideo(String zoneID)
	{
		mVideoAds.remove(zoneID);
	}
	
	public synchronized void onClosedVideo(String zoneID)
	{
		mVideoAds.remove(zoneID);
	}
	
	/**
	 * Credits the coins first, then drops the zone's entry while it is still the shown ad.
	 */
	public synchronized void onCompletedVideo(String zoneID, int reward)
	{
		DDAdvert.awardCoins(reward);
		// Compared by identity: an entry cached for the zone after the show is a different object,
		// so it is kept.
		if (mVideoAds.get(zoneID) == mActiveVideoAd)
			mVideoAds.remove(zoneID);
	}

	// *** INTERNAL CLASSES ***
	
	private class InterstitialState
	{
		private AdColonyProvider mProvider = null;
		private String mZoneID = null;
		private AdColonyVideoAd mAdvert = null;
		/**
		 * Turns true on the first poll that finds the SDK ad ready and never turns back; the
		 * provider drops the whole entry instead.
		 */
		private boolean mCached = false;
		
		/**
		 * Wraps one AdColony ad for one zone. No fill, not shown or skipped reports a failure, and
		 * a shown ad reports closed; both remove the zone's entry while it is still this ad.
		 */
		public InterstitialState(String zoneID, AdColonyProvider provider)
		{
			mZoneID = zoneID;
			mProvider = provider;
			mAdvert = new AdColonyVideoAd(mZoneID);
			mAdvert.withListener(new AdColonyAdListener(){
				public void onAdColonyAdStarted(AdColonyAd arg0)
				{
					
				}
				
				public void onAdColonyAdAttemptFinished(AdColonyAd advert)
				{
					// Holding the provider's lock keeps the identity check and the removal from
					// interleaving with cache, show or update calls on the game thread.
					synchronized (mProvider)
					{
						// A later cache call for this zone made a new entry, which stays.
						if (mInterstitialAds.get(mZoneID) != InterstitialState.this)
							return;
						// ad attempt completed - could be filled, wasn't shown, skipped, etc.
						if (advert.noFill() || advert.notShown() || advert.skipped() )
							mProvider.onFailedCacheInterstitial(mZoneID);
						else if (advert.shown())
							mProvider.onClosedInterstitial(mZoneID);
					}
				}
			});
		}
		
		public void update()
		{
			if (mCached == false && mAdvert.isReady() == true)
			{
				mCached = true;
				mProvider.onCachedInterstitial(mZoneID);
			}
		}
		
		public void show()
		{
			// An ad that is not ready is skipped without notice; showInterstitial has already
			// checked this before calling.
			if (mCached)
			{
				mActivity.runOnUiThread(new Runnable(){
					public void run()
					{
						mAdvert.show();
					}
				});
			}
		}
		
		public boolean isCached()
		{
			return mCached;
		}
	}
	
	/**
	 * Follows the same lifecycle as InterstitialState, but wraps a rewarded ad whose payout comes
	 * through the provider's reward listener.
	 */
	private class VideoState
	{
		private AdColonyProvider mProvider = null;
		private String mZoneID = null;
		private AdColonyV4VCAd mAdvert = null;
		private boolean mCached = false;
		
		public VideoState(String zoneID, AdColonyProvider provider)
		{
			mZoneID = zoneID;
			mProvider = provider;
			mAdvert = new AdColonyV4VCAd(zoneID);
			mAdvert.withListener(new AdColonyAdListener(){
				public void onAdColonyAdStarted(AdColonyAd arg0)
				{
					
				}
				
				public void onAdColonyAdAttemptFinished(AdColonyAd advert)
				{
					synchronized (mProvider)
					{
						// A later cache call for this zone made a new entry, which stays.
						if (mVideoAds.get(mZoneID) != VideoState.this)
							return;
						// ad attempt completed - could be filled, wasn't shown, skipped, etc.
						if (advert.noFill() || advert.notShown() || advert.skipped() )
							mProvider.onFailedCacheVideo(mZoneID);
						else if (advert.shown())
							mProvider.onClosedVideo(mZoneID);
					}
				}
			});
		}
		
		public void update()
		{
			if (mCached == false && mAdvert.isReady() == true)
			{
				mCached = true;
				mProvider.onCachedVideo(mZoneID);
			}
		}
		
		public void show(final boolean showPrePopup, final boolean showPostPopup)
		{
			if (mCached)
			{
				mActivity.runOnUiThread(new Runnable(){
					public void run()
					{
						// The first flag controls the SDK's confirmation dialog before playback,
						// and the second its results dialog afterwards.
						mAdvert.withConfirmationDialog(showPrePopup).withResultsDialog(showPostPopup).show();
					}
				});
			}
		}
		
		public String getZoneID()
		{
			return mZoneID;
		}
		
		public boolean isCached()
		{
			return mCached;
		}
	}

	// *** CALLBACKS ***

	public void onAdColonyAdAvailabilityChange(boolean isAdAvailable, String zoneID)
	{
	}
	
	public synchronized void onAdColonyV4VCReward(AdColonyV4VCReward reward)
	{
		// Unsuccessful rewards are ignored and leave the active video set; a successful one
		// credits its amount against the active video's zone and then clears it.
		if (reward.success())
		{
			onCompletedVideo(mActiveVideoAd.getZoneID(), reward.amount());
			mActiveVideoAd = null;
		}
	}
}

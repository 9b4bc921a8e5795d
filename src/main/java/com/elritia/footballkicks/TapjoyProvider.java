/*
 * Connects an offer-wall SDK and turns points earned there into in-game awards. update is called
 * repeatedly with the current activity and posts the one-time connect request to the UI thread. On
 * success it registers an OfferWallNotifier, sets mReady, and then lets later update calls poll
 * the points balance up to MAX_CHECK_COUNT times, CHECK_DELAY ms apart. Each positive balance is
 * spent in full, and when the spend is confirmed the spent amount goes to DDAdvert.handleAward.
 * Closing the offer wall restarts the polling, and resuming the app queries the balance once.
 */
package com.elritia.footballkicks;

import android.app.Activity;

import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyConnectNotifier;
import com.tapjoy.TapjoyEarnedPointsNotifier;
import com.tapjoy.TapjoyNotifier;
import com.tapjoy.TapjoySpendPointsNotifier;
import com.tapjoy.TapjoyViewNotifier;

import java.util.Hashtable;

public class TapjoyProvider  {

	/**
	 * One object receives balance, spend and view events. m_tapjoyPointsPending holds the size of
	 * a spend in flight, so a balance report that arrives before that spend finishes is ignored
	 * rather than spent a second time.
	 */
	private class OfferWallNotifier implements TapjoyNotifier, TapjoyEarnedPointsNotifier, TapjoySpendPointsNotifier, TapjoyViewNotifier
	{
		private int     m_tapjoyPointsPending = 0;
		
		public void getUpdatePoints(String currencyName, final int pointTotal)
		{

			System.out.println("Tapjoy getUpdatePoints: " + currencyName + " " + pointTotal);
			if (m_tapjoyPointsPending <= 0)
			{
				if (pointTotal > 0)
				{
					m_tapjoyPointsPending = pointTotal;

					try {
						TapjoyConnect.getTapjoyConnectInstance().spendTapPoints(pointTotal, this);
				 	}
					catch (Exception e) {
						System.out.println("getUpdatePoints getTapjoyConnectInstance");
						e.printStackTrace();
						}	
				}
				else
				{
					m_tapjoyPointsPending = 0;
				}
			}
		}
 
		public void getUpdatePointsFailed(String error)
		{
		}
		
		/**
		 * Awards the pending amount recorded in getUpdatePoints, not the pointTotal reported here.
		 * The pending amount is cleared first so that a positive pointTotal can be passed back to
		 * getUpdatePoints and start the next spend. For example, with 40 pending and a reported
		 * total of 5, the user is awarded 40 and a spend of 5 begins.
		 */
		public void getSpendPointsResponse(String currencyName, int pointTotal)
		{
			DDAdvert.handleAward(null, m_tapjoyPointsPending);
			m_tapjoyPointsPending = 0;
			if (pointTotal > 0)
			{
				getUpdatePoints(currencyName, pointTotal);
			}
		}
		
		public void getSpendPointsResponseFailed(String error)
		{
			// Clearing the pending amount on failure lets the next balance report start a new
			// spend.
			m_tapjoyPointsPending = 0;
		}

		@Override
		public void earnedTapPoints(int amount) {
				System.out.println("getUpdatePoints getTapjoyConnectInstance");			
		}

		@Override
		public void viewDidClose(int viewType) {
			System.out.println("Offerwall has closed");
			TapjoyConnect.getTapjoyConnectInstance().getTapPoints(this);	
			// Resetting the count to 0 and the timer to now plus CHECK_DELAY restarts update's
			// polling. With the defaults, three more balance queries follow, each at least 3 s
			// after the previous one.
			mCoinCheckCount = 0;
			mCheckTimer = System.currentTimeMillis() + CHECK_DELAY;
		}

		@Override
		public void viewDidOpen(int viewType) {
			   // called when the offer wall is brought to front
				
		}

		@Override
		public void viewWillClose(int viewType) {
		  //lets you know when the offer wall is removed from view and going to the background.

		}

		@Override
		public void viewWillOpen(int viewType) {
			// called if the offer wall is about to be opened.

		}
	};
	
	protected static Activity		mActivity = null;	

	int MAX_CHECK_COUNT = 3;
	int	CHECK_DELAY = 3 * 1000 ;

	private long mCheckTimer;
	private OfferWallNotifier mOfferWallNotifier;
	private String mAppID = null;
    private String mSecretKey = null;
	private boolean mStarted = false;
    private boolean mReady = false;
	/**
	 * Starts at MAX_CHECK_COUNT, so no polling happens until the offer wall has been closed once.
	 */
	private int  mCoinCheckCount = MAX_CHECK_COUNT;

	public void startSession(String appID, String secretKey)
	{
		this.mAppID = appID;
		this.mSecretKey = secretKey;
		System.out.println("TapjoyProvider: startSession appID " + this.mAppID);
	}

	public void showOfferWall()
	{
		if (mReady)
		{
			System.out.println("TapjoyProvider: showOfferWall");
			TapjoyConnect.getTapjoyConnectInstance().showOffers();
		}
		
	}
	
	public void pause(Activity activity)
	{
		if (this.mReady)
		{
			TapjoyConnect.getTapjoyConnectInstance().appPause();
		}
	}

	public void resume(Activity activity)
	{
		if (this.mReady)
		{
			TapjoyConnect.getTapjoyConnectInstance().appResume();
			TapjoyConnect.getTapjoyConnectInstance().getTapPoints(mOfferWallNotifier);	
		}
	}
	
    public void update(Activity activity)
    {
    	mActivity = activity;

    	if (!mStarted && activity != null)
    	{
    		final Activity theActivity = activity;
    		activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					System.out.println("Tapjoy: update");
					try {
				    	Hashtable <String, Object> connectFlags = new Hashtable <String, Object>();
				    	connectFlags.put("enable_logging", "true");
						
						TapjoyConnect.requestTapjoyConnect(theActivity, mAppID, mSecretKey, connectFlags, new TapjoyConnectNotifier(){
				            @Override
				            public void connectSuccess() {
								mOfferWallNotifier = new OfferWallNotifier();
								TapjoyConnect.getTapjoyConnectInstance().setEarnedPointsNotifier(mOfferWallNotifier);
								TapjoyConnect.getTapjoyConnectInstance().setTapjoyViewNotifier(mOfferWallNotifier);
								mReady = true;
				            }
				        @Override
					    public void connectFail() { } });
					}catch (Exception e) {
						System.out.println("onCreate getTapjoyConnectInstance");
						e.printStackTrace();
						}		
				}	
			});
	
			mStarted = true;
    	}
    	// Checked on every update once connected. When the count is below the limit and the timer
    	// has passed, it moves the timer CHECK_DELAY ms ahead, counts the check, and queries the
    	// balance.
    	if ((mReady && mCoinCheckCount < MAX_CHECK_COUNT && (mCheckTimer < System.currentTimeMillis())))
		{
			mCheckTimer = System.currentTimeMillis() + CHECK_DELAY;
			mCoinCheckCount++;
			TapjoyConnect.getTapjoyConnectInstance().getTapPoints(mOfferWallNotifier);
		} 
    }    
    
    /**
     * Reports true whenever the connection has succeeded, whether or not the offer wall is
     * showing.
     */
    public boolean backPressed()
    {
    	if (this.mReady)
    	{
    		return true;
    	}
    	
    	return false;
    }

}

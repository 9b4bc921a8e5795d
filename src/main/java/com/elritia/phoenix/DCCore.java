/*
 * Holds the process-wide singleton that links an Android activity and its GL surface to the native
 * engine. createInstance stores the activity and reads the manifest metadata. The first
 * surfaceChanged builds the DCFile, DCPlatform, DCApp and DCHttpManager modules, calls nativeStart
 * and finishes initialisation. Later changes of GL context or size call nativeRestart instead.
 * Each surfaceUpdate drives nativeUpdate and delivers any back press recorded since the last
 * frame. It also owns the shared preferences that hold the first-version record and the
 * time-synchronisation values kept between runs.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import javax.microedition.khronos.opengles.GL10;

public class DCCore {
	private static final String	PREFERENCES_NAME				= "Preferences";
	private static final String	SYNC_TIME_NAME					= "SyncTime";
	private static final String	SYNC_RECEIVED_TIME_NAME			= "SyncReceviedTime";
	private static final String	SYNC_RECEIVED_STARTUP_TIME_NAME	= "SyncReceivedStartupTime";
	/**
	 * volatile, so the instance set by createInstance is visible to threads other than the one
	 * that created it.
	 */
	private static volatile DCCore 	sInstance = null;

	private boolean mHasStarted = false;
	/**
	 * Set by backPressed and cleared by surfaceUpdate, so nativeBackPressed runs inside the frame
	 * loop rather than in the caller. Several presses before one frame collapse into a single
	 * native call.
	 */
	private volatile boolean mBackPressed = false;
	/**
	 * mGL and the two GL sizes record the context and dimensions last reported to native code.
	 * pause clears them, so the next surfaceChanged always counts as a change.
	 */
	private GL10 mGL = null;
	private int mGLScreenWidth = 0;
	private int mGLScreenHeight = 0;
	private int mScreenWidth = 0;
	private int mScreenHeight = 0;
	private boolean mScreenLandscape = false;
	//Screenshot data
	private int mScreenshotWidth = 0;
	private float mScreenshotQuality = 0;
	
	private native void nativeStart(int width, int height);
	private native void nativeUpdate(); 
	private native void nativePause();
	private native void nativeResume();
	private native void nativeRestart(int width, int height);
	private native void nativeRebuild();
	private native void nativeBackPressed();
	private native void nativeCrash();
	private native void nativeSetupBreakpad(String path);
	private native void nativeLoadTimeSynchronicity(double syncReceviedTime, double syncReceivedStartupTime, double syncTime);
	private native void nativeResetTimer();
	private native void nativeOpenUrl(String urlString);
	
	private Application mApplication = null;
	private Bundle mMetadataBundle = null;
	
	protected DCFile mDCFile = null;
	protected DCPlatform mDCPlatform = null;
	protected DCApp mDCApp = null;
	protected DCHttpManager mDCHttpManager = null;
	
	/**
	 * Static, so getActivity on any instance returns the activity from the most recent constructor
	 * call.
	 */
	protected static Activity		mActivity = null;
	
	public DCCore(Activity activity, Bundle savedInstanceState) {
		//Store application and activity.
		this.mApplication = activity.getApplication();
		mActivity = activity;
		
		//A bundle will contain any meta-data tags added to the activity or application in the manifest.
		PackageManager packageManager = activity.getPackageManager();
		if (packageManager != null)
		{
			ApplicationInfo applicationInfo = null;
			try {
				applicationInfo = packageManager.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
			} catch (Exception ex)
			{
				
			}
			if (applicationInfo != null)
				this.mMetadataBundle = applicationInfo.metaData;
		}
	}
	
	
	public static DCCore getInstance()
	{
		return sInstance;
	}
	
	/**
	 * Only the first call creates the instance. Later calls return it unchanged and ignore their
	 * arguments.
	 */
	public static DCCore createInstance(Activity activity, Bundle savedInstanceState)
	{
		if (sInstance != null)
		{
			return sInstance;
		}

		sInstance = new DCCore(activity, savedInstanceState);
		return sInstance;
	}
	
	/**
	 * Drops the action when there is no instance or no activity yet, so ad display calls made
	 * before createInstance never run.
	 */
	public static void runOnUiThread(Runnable action)
	{
		if (sInstance != null)
		{
			Activity	activity = sInstance.getActivity();
			if (activity != null)
			{
				activity.runOnUiThread(action);
			}
		}
	}

	public Application getApplication()
	{
		return this.mApplication;
	}
	
	public Activity getActivity()
	{
		return mActivity;
	}
	
	public Bundle getMetadataBundle()
	{
		return this.mMetadataBundle;
	}

    public void surfaceChanged(GL10 gl, int width, int height)
	{
    	//Apply correct size.
    	if (!this.mHasStarted)
    	{
	    	//Dimensions always correct on first creation (but may be reversed later so make sure we can handle those).
	    	this.mScreenWidth = width;
	    	this.mScreenHeight = height;
    	}
    	else
    	{
			//Must have orientation changed, account for that.
			if ((this.mScreenLandscape && height > width) || (!this.mScreenLandscape && width > height))
			{
				//Obviously dimensions are the wrong way around.
				this.mScreenWidth = height;
				this.mScreenHeight = width;
			}
			else
			{
				//Correct way around.
				this.mScreenWidth = width;
				this.mScreenHeight = height;				
			}
    	}
    	
		
		// Only a new context or a changed size reaches native code. A repeat call with the same gl
		// and size just forwards the size to mDCPlatform.
		if (gl != this.mGL || this.mScreenWidth != this.mGLScreenWidth || this.mScreenHeight != this.mGLScreenHeight)
		{
			//Note GL context has changed.
			this.mGL = gl;
			this.mGLScreenWidth = this.mScreenWidth;
			this.mGLScreenHeight = this.mScreenHeight;
			
			//Notify c++
			if (this.mHasStarted)
			{
				nativeRestart(this.mScreenWidth, this.mScreenHeight);
			}
			else
			{
				this.mScreenLandscape = (this.mScreenWidth > this.mScreenHeight);

				//Build warez
				buildModules(); 
				
				//Starty up
				nativeStart(this.mScreenWidth, this.mScreenHeight);
				// Modules are built before nativeStart. finishInitialisation runs after it, so the
				// launch URL and the saved time data reach an engine that has already started.
				finishInitialisation();
				this.mHasStarted = true;
			}
		}

		// buildModules creates mDCPlatform on the first pass, so this call has an object to use
		// even when nothing changed.
		this.mDCPlatform.surfaceChanged(this.mScreenWidth, this.mScreenHeight);	
	}
	
    public void surfaceCreated(GL10 gl)
    {
		//A new GL context exists, but textures are deleted. So we got rebuild everything.
		nativeRebuild();
    }

    public void surfaceUpdate()
    {
    	update();
    	
	    if (mBackPressed)
	    {
	    	mBackPressed = false;
	    	nativeBackPressed();
	    }
    }
    
    public void update()
    {
		nativeUpdate();
    }
   
    public void pause()
    {
    	//Notify c++
    	nativePause();

    	//Reset
    	this.mGL = null;
    	this.mGLScreenWidth = 0;
    	this.mGLScreenHeight = 0;
   }
    
    public void resume()
    {
    	//Notify c++
        nativeResume();
    }  
 
    
	public void destroy(Activity activity)
	{
	}

    public void backPressed()
    {
    	mBackPressed = true;
    }
    
    public void resetTimer()
    {
    	nativeResetTimer();
    }
    
	/**
	 * Ends the whole process at once instead of finishing the activity. DCApp.terminate reaches
	 * here.
	 */
	public void close()
	{
		//Just kill process.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	public String getPlatformName()
	{
		return "Unknown";
	}

	public int getScreenWidth()
	{
		return this.mScreenWidth;
	}

	public int getScreenHeight()
	{
		return this.mScreenHeight;
	}
	
	public int getScreenshotWidth()
	{
		return this.mScreenshotWidth;
	}
	
	public float getScreenshotQuality()
	{
		return this.mScreenshotQuality;
	}

	public SharedPreferences getSharedPreferences()
	{
		// Reads the application through the singleton rather than through this object. Every
		// caller shares the one private file named by PREFERENCES_NAME.
		return getInstance().getApplication().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}
	
	public DCFile getDCFile()
	{
		return this.mDCFile;
	}

	public DCApp getDCApp()
	{
		return this.mDCApp;
	}	
	
	public DCHttpManager getDCHttpManager()
	{
		return this.mDCHttpManager;
	}	
	
	//Purposely not private so that derived classes can choose to override if they want to.
	public void buildEarlyModules()
	{
		
	}

	//Purposely not private so that derived classes can choose to override if they want to.
	public void buildModules()
	{
		//N.B. Order is important
		if (mDCFile == null)
		{
			// Each module is created only if absent, so a subclass can assign its own first.
			// DCFile and DCApp read the singleton in their constructors, so getInstance must
			// already return this object.
			mDCFile = new DCFile();
		}
				
		if (this.mDCPlatform == null)
		{
			this.mDCPlatform = new DCPlatform();
		}

		if (this.mDCApp == null)
		{
			this.mDCApp = new DCApp();
		}
		
		if (this.mDCHttpManager == null)
		{
			this.mDCHttpManager = new DCHttpManager();
		}
	}
	
	//Purposely not private so that derived classes can choose to overrided if they want to.
	public void finishInitialisation()
	{
	    //If we were opened from a url, process it here.
		final Activity activity = getActivity();		
		// A data URI on the launching intent, if there is one, is passed as text to nativeOpenUrl
		// before the saved time data is loaded.
		Intent activityIntent = activity.getIntent();
	    Uri uri = activityIntent.getData();
	    if (uri != null)
	    {
	    	nativeOpenUrl(uri.toString());
	    }
		loadTimeSynchronicity(); 
	}

	public void setScreenshotParameters(int requestedWidth, float requestedQuality)
	{
		this.mScreenshotWidth = requestedWidth;
		this.mScreenshotQuality = requestedQuality;
	}
    
	//Stores the time synch data for next time app is run:
    public void storeTimeSynchronicity(double syncReceviedTime, double syncReceivedStartupTime, double syncTime)
    {
		SharedPreferences prefs = getSharedPreferences();
		SharedPreferences.Editor editor = prefs.edit(); 
		// The doubles are truncated to whole longs for storage, so 1500.9 is stored as 1500. apply
		// writes in the background.
		editor.putLong(SYNC_RECEIVED_TIME_NAME, (long)syncReceviedTime);
		editor.putLong(SYNC_RECEIVED_STARTUP_TIME_NAME, (long)syncReceivedStartupTime);
		editor.putLong(SYNC_TIME_NAME, (long)syncTime);
		editor.apply();
    }
    
    public void resetTimeSynchronicity()
    {
		SharedPreferences prefs = getSharedPreferences();
		SharedPreferences.Editor editor = prefs.edit(); 
		editor.remove(SYNC_RECEIVED_TIME_NAME);
		editor.remove(SYNC_RECEIVED_STARTUP_TIME_NAME);
		editor.remove(SYNC_TIME_NAME);
		editor.apply();
    }
    
    private void loadTimeSynchronicity()
    {
		SharedPreferences prefs = getSharedPreferences();
		// Values reach native code only when the keys tested here all exist, so after
		// resetTimeSynchronicity nothing is loaded. Each stored long is widened back to a double.
		if (prefs.contains(SYNC_RECEIVED_TIME_NAME) && prefs.contains(SYNC_RECEIVED_STARTUP_TIME_NAME) && prefs.contains(SYNC_RECEIVED_TIME_NAME))
		{
	    	double syncReceviedTime = prefs.getLong(SYNC_RECEIVED_TIME_NAME, 0);
	    	double syncReceivedStartupTime = prefs.getLong(SYNC_RECEIVED_STARTUP_TIME_NAME, 0);
	    	double syncTime = prefs.getLong(SYNC_TIME_NAME, 0);
	    	nativeLoadTimeSynchronicity(syncReceviedTime, syncReceivedStartupTime, syncTime);
		}
    }
}

/*
 * Hosts a native game engine in an Android activity. onCreate passes keyboard, trackball, CPU,
 * device and screen details to the engine, mounts a resource pack from the APK assets through
 * nativeSetFileSystem, and feeds accelerometer readings to the GL surface view. The lifecycle
 * callbacks forward pause, resume and exit to the renderer, DDAdvert and DCCore, and manage the
 * sensor listener and a wake lock. Sounds live in a static SoundPool indexed through the flat
 * table m_soundStore. m_resumeAudioCount gates audio resume so paused streams restart only after
 * both onResume and regained focus.
 */
package com.elritia.footballkicks;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.elritia.phoenix.DCCore;
import com.elritia.phoenix.DDStore;
import com.skt.arm.aidl.IArmService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class DemoActivity extends Activity
{
	public final static boolean OPENFEINT_ENABLED = false;
	
	public GLSurfaceView mGLView;
	static AudioManager m_audioManager;
	public ViewGroup m_rootViewGroup;
	
	protected DDStore m_store;
	
	/**
	 * Keys for nativeProjectCfg, each sent with a value of 0 or 1: onCreate sends PRJ_CFG_KEYBOARD
	 * and PRJ_CFG_TRACKBALL, and readCPUinfo sends PRJ_CFG_VFP.
	 */
	public static final int PRJ_CFG_KEYBOARD = 1;
	public static final int PRJ_CFG_VFP = 2;
	public static final int PRJ_CFG_NEON = 3;
	public static final int PRJ_CFG_TRACKBALL = 4;
	
	public static native void nativeProjectCfg(int type, int val);
	/**
	 * When true, onCreate binds the licence service first, and skips all of its remaining setup if
	 * runArmService returns false.
	 */
	boolean USEKOREANDRM=false;
	   //Korea ARM DRM
    private IArmService service;
    private ArmServiceConnection armCon;
    /**
     * Application ID passed to executeArm once the licence service connects.
     */
    private String AID = "ARM_APP_ID_PLACEHOLDER";

	/**
	 * API level constants copied into plain ints; the levels from 15 up are written as literals
	 * instead of being read from VERSION_CODES.
	 */
	public static final int OS_BASE = android.os.Build.VERSION_CODES.BASE;
	public static final int OS_BASE_1_1 = android.os.Build.VERSION_CODES.BASE_1_1;
	public static final int OS_CUPCAKE = android.os.Build.VERSION_CODES.CUPCAKE;
	public static final int OS_DONUT = android.os.Build.VERSION_CODES.DONUT;
	public static final int OS_ECLAIR = android.os.Build.VERSION_CODES.ECLAIR;
	public static final int OS_ECLAIR_0_1 = android.os.Build.VERSION_CODES.ECLAIR_0_1;
	public static final int OS_ECLAIR_MR1 = android.os.Build.VERSION_CODES.ECLAIR_MR1;
	public static final int OS_FROYO      = android.os.Build.VERSION_CODES.FROYO;
	public static final int OS_GINGERBREAD = android.os.Build.VERSION_CODES.GINGERBREAD;
	public static final int OS_GINGERBREAD_MR1 = android.os.Build.VERSION_CODES.GINGERBREAD_MR1;
	public static final int OS_HONEYCOMB = android.os.Build.VERSION_CODES.HONEYCOMB;
	public static final int OS_HONEYCOMB_MR1 = android.os.Build.VERSION_CODES.HONEYCOMB_MR1;
 	public static final int OS_HONEYCOMB_MR2 = android.os.Build.VERSION_CODES.HONEYCOMB_MR2;
	public static final int OS_ICE_CREAM_SANDWICH = android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH;	
	public static final int OS_ICE_CREAM_SANDWICH_MR1 = 15;
	public static final int OS_JELLY_BEAN = 16;
	public static final int OS_JELLY_BEAN_MR1 = 17;
	public static final int OS_JELLY_BEAN_MR2 = 18;
	public static final int OS_KITKAT = 19;

	
	/**
	 * Built by initDeviceID from a fixed prefix plus whichever device identifiers could be read.
	 */
	public String m_deviceID;
	
	public static native void nativeScreenSizeInit();
	public static native void nativeReadMemInfo();
    public static native void nativeReadCPUInfo(boolean isV7a);
    
    private native void nativeSetDeviceMakeModel(String manufacturer,String model);

	private SensorEventListener m_sensorListener;
	private SensorManager m_sensorManager;
	/**
	 * Flat table of NUM_SOUNDS records of SOUND_LOAD_STRUCT_SIZE ints each: the SoundPool sample
	 * id (-1 when not loaded), the stream id of the last play (0 when none), the raw resource id,
	 * and the loop count for play (-1 loops forever). Sound n starts at index n*4, so sound 2
	 * occupies indices 8 to 11.
	 */
	private static int[] m_soundStore;
	private static SoundPool m_soundPool;
	private static final int SOUND_LOAD_STRUCT_ID=0;
	private static final int SOUND_LOAD_STRUCT_STREAM=1;
	private static final int SOUND_LOAD_STRUCT_RES_ID=2;
	private static final int SOUND_LOAD_STRUCT_LOOP=3;
	private static final int SOUND_LOAD_STRUCT_SIZE=4;
	private static final int NUM_SOUNDS=9;

    static {
    	// A sound's position in this table is the sid the engine passes to soundPlay, so sid 6 is
    	// the ball kick at offset 24. Only the first entry loops.
    	int[] iarray = { 
    			//sound id, stream, resource id, loop
    			  -1, 0, R.raw.large_crowd_ambience, -1,
    			  -1, 0, R.raw.drumriff, 0,
    			  -1, 0, R.raw.cheer_trimmed, 0,
    			  -1, 0, R.raw.crowd_dissapointed, 0,
    			  -1, 0, R.raw.score_points_target, 0,
    			  -1, 0, R.raw.penaltywhistle, 0,
    			  -1, 0, R.raw.ballkicked, 0,
    			  -1, 0, R.raw.ball_hit_post, 0,
    			  -1, 0, R.raw.ball_hit_net, 0,
    	};
    	m_soundStore = iarray;
    	
    	// Runs during class initialisation, before any native method of this class can be called.
    	System.loadLibrary ("footballkicks");
    }    
	protected String m_userId;
    private static final String CurrencyServerDeltaOfCoinsResponse = null;
    /**
     * Created in onCreate, so it posts to the main thread's looper.
     */
    protected Handler m_handler;
    protected boolean m_lostFocus=false;
    
    /**
     * Runs the licence check once the bind completes. It calls executeArm with AID and terminates
     * the process on any code except 1. On success or on an exception it unbinds through
     * releaseService.
     */
    class ArmServiceConnection implements ServiceConnection {
        public void onServiceConnected (ComponentName name, IBinder boundService ){
        	// Reuses the proxy from an earlier connection; onServiceDisconnected clears it so that
        	// a later bind wraps the new binder.
        	if ( service == null )
        		service = IArmService.Stub.asInterface( boundService );
              
        	try{
        		int resCode = service.executeArm(AID);
        		System.out.println("resCode = " + resCode);
        		System.out.println("resCode = " + Integer.toHexString(resCode));
        		// any result other than 1 is a failed license check
        		if (resCode != 1){	            
        			System.out.println("Korean DRM ERROR resCode armerr "+ Integer.toHexString(resCode));
        			android.os.Process.killProcess(android.os.Process.myPid());
        			onStop();
        			onDestroy();
    				finish();
                    System.exit(0);
	            }
	            else
	            {
	            	switch (resCode){
	            	default:
	            		break;
	            	}                  
	            }                  	            
        	}catch(Exception e){
        		e.printStackTrace();
        		releaseService();
        		return;
        	}
        	releaseService();	         
        }
        
        
    	 public void onServiceDisconnected(ComponentName name) {
            service = null;
         }
    }
    
    /**
     * Returns true only when a new bind was requested and bindService accepted it. The check
     * itself runs later and asynchronously in onServiceConnected. A call made while armCon is
     * still set skips the bind and returns false.
     */
    private boolean runArmService(){
    	boolean ok=true;
        try { 
        	if (armCon==null)
	           {
	         	armCon = new ArmServiceConnection(); 
	         	//This intent binds to the IArmService interface
	         	Intent intent = new Intent(IArmService.class.getName());
	         	//bind to the Service
	         	boolean conRes = bindService ( intent, armCon, BIND_AUTO_CREATE );
	         	if (conRes)
	         	{
	         		System.out.println("DRM service started");
	         		return ok;
	         	}
	           } 	           
        	System.out.println("DRM service did not start");	 
        	ok=false;
         } catch (Exception e){ 
        	 System.out.println("DRM service failed to start and caused exception" + e);	 
        	 releaseService();
        	 ok=false;
         }
        return ok;
    	
    }
	/**
	 * Nulling armCon after unbinding lets runArmService bind again, and it makes a second release
	 * do nothing.
	 */
	private void releaseService() {
		if (armCon != null) {
			unbindService(armCon);
			armCon = null;
		}
	}
    
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);
    	
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // BRIGHTNESS_OVERRIDE_NONE leaves the window at the user's preferred brightness.
        lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        getWindow().setAttributes(lp);
        
    	super.onCreate(savedInstanceState);
        
        m_audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // m_userId and m_deviceID end up holding the same string; initDeviceID has already handed
        // it to native code.
        m_userId=initDeviceID();
		boolean eula=true;
        if (USEKOREANDRM)
        {
        	eula=runArmService();
        }
        if (eula)
        {
        	 if (getResources().getConfiguration().keyboard == Configuration.KEYBOARD_QWERTY)
			        	nativeProjectCfg(PRJ_CFG_KEYBOARD, 1);			        	
         else
			        	nativeProjectCfg(PRJ_CFG_KEYBOARD, 0);
			
         if (getResources().getConfiguration().navigation == Configuration.NAVIGATION_TRACKBALL)
			        	nativeProjectCfg(PRJ_CFG_TRACKBALL, 1);	
         else
			        	nativeProjectCfg(PRJ_CFG_TRACKBALL, 0);

        	setContentView(R.layout.main);
        	mGLView=findViewById(R.id.glsurface);
        	mGLView.setId(-10066177);

            // Passes true when the primary ABI contains v7a, as in armeabi-v7a; plain armeabi
            // gives false.
            nativeReadCPUInfo(Build.CPU_ABI.contains("v7a"));
            nativeSetDeviceMakeModel(android.os.Build.MANUFACTURER, android.os.Build.MODEL);  
            nativeScreenSizeInit();
            
        	((DemoGLSurfaceView) mGLView).setActivity(this);
        	
        	initFileSystem("packres.png");
			
	        // Get an instance of the SensorManager
	        m_sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
	            
	        // Create a listener		        
	        m_sensorListener = new SensorEventListener() {
				// Forwards raw accelerometer x, y and z to the view; onStart, onRestart and
				// onResume register this listener.
				public void onSensorChanged(SensorEvent event) {
					if (mGLView!=null)
						((DemoGLSurfaceView) mGLView).setOrientation(event.values[0],event.values[1], event.values[2]);
				}
				public void onAccuracyChanged(Sensor sensor, int accuracy) {						
					
				}};	        
			
	        m_handler = new Handler();
	        
	        
	        // onPause and onResume call DCCore.getInstance(), so the instance must be created here
	        // first.
	        DCCore.createInstance(this,savedInstanceState);
	        
        }
    }
    
   
    /**
     * Loss of focus only clears m_hasFocus; pausing is left to onPause.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
    	m_hasFocus=(hasFocus)?1:0;
    	if (m_hasFocus==1)
    	{
    		// Counts as one of the two resume calls, so streams paused by onPause resume once the
    		// window has focus again after onResume.
    		soundResumeAll();
    	}
    }
       
    /**
     * The GL view is paused and the renderer marked interrupted before its state is saved.
     * soundPauseAll resets m_resumeAudioCount to 0, so the next onResume alone cannot restart the
     * streams.
     */
    protected void onPause() {
        super.onPause();
        mGLView.onPause();
		((DemoGLSurfaceView) mGLView).mRenderer.m_interupted=true;
        ((DemoGLSurfaceView) mGLView).mRenderer.saveState();
        
        DDAdvert.pause();
        DCCore.getInstance().pause();
         
        nativeSetPause();
        soundPauseAll();
    }
    
    protected void onResume() {
        super.onResume();
        
        mGLView.onResume();
        if (m_soundPool==null)
        {
        	// The pool is null on the first resume and after onDestroy unloads it. Loading zeroes
        	// every stream id, so the resume call that follows has nothing to restart and only
        	// advances the count.
        	soundLoad();
        	soundResumeAll();
        }
		m_sensorManager.registerListener(m_sensorListener,
					m_sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_FASTEST);
			
        
        // On the first start the surface does not exist yet, so the interrupted flag is left as is
        // and the count is not advanced here.
        if (DemoRenderer.m_surfaceCreated)
        {
    		((DemoGLSurfaceView) mGLView).mRenderer.m_interupted=false;
    		soundResumeAll();
        }
        ((DemoGLSurfaceView) mGLView).mRenderer.nativeResume();
        
        DDAdvert.resume();
        
        DCCore.getInstance().resume();
		
    }
	// Wake lock to keep screen on
	private PowerManager.WakeLock m_wakeLock;    
    
    protected void onStart() {
    	
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        super.onStart();
        
        m_sensorManager.registerListener(m_sensorListener,
        		m_sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
        		SensorManager.SENSOR_DELAY_FASTEST);
        
        // Created once per instance; acquired at every start and released at every stop.
        if (m_wakeLock==null)
        {
			PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
			// Keeps the screen on while letting it dim; the tag is only a label for the lock.
			m_wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
        }
        m_wakeLock.acquire();
    }
    
    protected void onStop() {
        super.onStop();
        ((DemoGLSurfaceView) mGLView).mRenderer.saveState();
        
        // Stop receiving data from the Sensor Manager
        m_sensorManager.unregisterListener(m_sensorListener);
        
        // Wake locks are reference-counted by default, so each acquire in onStart needs exactly
        // one release here.
        m_wakeLock.release();
    }
    
    protected void onRestart() {
        super.onRestart();
 
        m_sensorManager.registerListener(m_sensorListener,
        		m_sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
        		SensorManager.SENSOR_DELAY_FASTEST);
    }
    
    /**
     * State is saved and the renderer exits before the sounds go. soundStopAll zeroes the stream
     * ids, and soundUnload then nulls the static pool so that a later onResume reloads it.
     */
    protected void onDestroy() {
        super.onDestroy();
		((DemoGLSurfaceView) mGLView).mRenderer.saveState();
        
    	((DemoGLSurfaceView) mGLView).mRenderer.exit();
        
    	soundStopAll();
    	soundUnload();
        
        m_sensorManager.unregisterListener(m_sensorListener);
        
		// only release the wakelock if it is still held
        if (m_wakeLock!=null && m_wakeLock.isHeld())
        {
        	m_wakeLock.release();
        }
    }

    /////////////////////////////////////////////////////////////////////////////////

    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
   		// Every activity result goes to m_store, whatever its request code.
   		m_store.onActivityResult(requestCode,resultCode,data);
    }    
    
    /**
     * Mounts the pack twice through nativeSetFileSystem, each time with the APK path and the
     * asset's byte offset and length inside the APK. The first mount uses dataDir/files as the
     * second path and the second uses dataDir, and only the second result is returned. openFd
     * works only on assets stored uncompressed. Any exception, such as a missing asset, yields
     * false.
     */
    private boolean initFileSystem(String resfile)
    {
    	boolean ret = false;
    	
    	try
    	{
        	// get basic access to the file system		        	
        	String tmp=getPackageName();
	
	    	// find the internal data directory ...
	    	ApplicationInfo info = getPackageManager().getApplicationInfo(tmp, 0);
	        
	    	// open the resource pack from the assets
	    	AssetFileDescriptor fd = getAssets().openFd(resfile);
	    	
	    	tmp=info.dataDir + "/files";
	    	
	    	// try and create the directories in case they do not exist
	    	try
	    	{
		    	File fdir = new File(tmp);
		    	// mkdir creates only the last path level, and it returns false without throwing if
		    	// the directory already exists.
		    	fdir.mkdir();
	    	}
	    	catch (Exception e){}
	    	
	        // mount the file system with the resource pack
	    	nativeSetFileSystem(info.sourceDir ,tmp, (int)fd.getStartOffset(), (int)fd.getLength());
	    	fd.close();
	    	
	    	// open the resource pack from the assets again
	    	fd = getAssets().openFd(resfile);
	    	
	        // mount the file system with the resource pack
	    	ret = nativeSetFileSystem(info.sourceDir ,info.dataDir, (int)fd.getStartOffset(), (int)fd.getLength());
	    	fd.close();
    	}
    	catch(Exception e) {}
    	
    	return ret;
    }
	
	private static native boolean nativeSetFileSystem(String apk_path, String physfs_path, int offset,int size);
	
	/////////////////////////////////////////////////////////////////////////////////
	
	public static native void nativeSetPause();
    public static native void nativeAdPressed();

	/////////////////////////////////////////////////////////////////////////////////
	
	 
	public void soundLoad()
	{
		
		// Does nothing while a pool exists, so repeated calls never reload. Each record gets its
		// stream id reset to 0 and its sample loaded at priority 1. A record whose resource id is
		// 0 stays at -1, and every play and stop path skips it. Loading is asynchronous, so
		// playing immediately afterwards can yield stream 0.
		if (m_soundPool==null)
		{
			m_soundPool = new SoundPool(NUM_SOUNDS, AudioManager.STREAM_MUSIC, 0); 
			int lidx=0;
			for (int i=0; i<NUM_SOUNDS; i++) 
			{
				m_soundStore[lidx+SOUND_LOAD_STRUCT_ID]=-1;
				m_soundStore[lidx+SOUND_LOAD_STRUCT_STREAM]=0;
				if (m_soundStore[lidx+SOUND_LOAD_STRUCT_RES_ID] != 0)
				{
					m_soundStore[lidx+SOUND_LOAD_STRUCT_ID] = m_soundPool.load(this,m_soundStore[lidx+SOUND_LOAD_STRUCT_RES_ID], 1);
				}
				lidx+=SOUND_LOAD_STRUCT_SIZE;
			}
		}
	}

	/**
	 * Unloads each loaded sample and marks it -1, then releases and nulls the pool. Stream ids are
	 * left untouched; soundLoad resets them later.
	 */
	@SuppressWarnings("deprecation")
	public void soundUnload()
	{
		if (m_soundPool!=null)
		{
			int lidx=0;
			for (int i=0; i<NUM_SOUNDS; i++) 
			{
				
				if  (m_soundStore[lidx+SOUND_LOAD_STRUCT_ID] >= 0)  
				{
					m_soundPool.unload(m_soundStore[lidx+SOUND_LOAD_STRUCT_ID]);
					m_soundStore[lidx+SOUND_LOAD_STRUCT_ID]=-1;
				}
				lidx+=SOUND_LOAD_STRUCT_SIZE;
			}
			m_soundPool.release();
			m_soundPool = null;
		}
	}
	
	// vol is from 0->100 
	public void soundPlay(int sid, int vol, int pitch, int loop)
	{
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	
		int sidx =sid*SOUND_LOAD_STRUCT_SIZE;
		if ( m_soundPool!=null)
		{
			if ((sid>=0) && (sid<NUM_SOUNDS)) 
			{
	        	if (m_soundStore[sidx+SOUND_LOAD_STRUCT_ID]>=0)
	        	{
					AudioManager mgr = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
					
					// Scales by the user's music volume. With stream volume 9 of a maximum of 15
					// and vol 50, the gain is 9/15*50/100 = 0.3 for both channels.
					float stmVol = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
					stmVol=stmVol / mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
					stmVol=(vol*stmVol)/100.0f;
					
					// looping sounds get a higher priority
					int priority= 0;
					if (m_soundStore[sidx+SOUND_LOAD_STRUCT_LOOP]==-1) priority=1;
					// Stores the new stream id over any earlier one for this sid, so soundStop and
					// soundVol reach only the latest playback. A failed play returns 0, which the
					// *All methods treat as no stream.
					m_soundStore[sidx+SOUND_LOAD_STRUCT_STREAM]=m_soundPool.play(m_soundStore[sidx+SOUND_LOAD_STRUCT_ID], stmVol, stmVol, priority,m_soundStore[sidx+SOUND_LOAD_STRUCT_LOOP],1.0f);
	
				}
			}
		}
	}
	/**
	 * Uses the same scaling as soundPlay, applied to the stream already stored for this sid; a
	 * stored id of 0 has no effect.
	 */
	public void soundVol(int sid, int vol)
	{
		
		int sidx =sid*SOUND_LOAD_STRUCT_SIZE;
		if ( m_soundPool!=null)
		{
			if ((sid>=0) && (sid<NUM_SOUNDS)) 
			{
	        	if (m_soundStore[sidx+SOUND_LOAD_STRUCT_ID]>=0)
	        	{
					AudioManager mgr = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
					
					float stmVol = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
					stmVol=stmVol / mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
					stmVol=(vol*stmVol)/100.0f;
					m_soundPool.setVolume(m_soundStore[sidx+SOUND_LOAD_STRUCT_STREAM], stmVol, stmVol);
	
				}
			}
		}
	}
	/**
	 * For each sound it reads the system stream volume, adds a tenth of that times direction, and
	 * applies the result as the gain of the stored stream; volume 5 with direction 1 gives 5.5. It
	 * stops at the first check when there is no pool. It relies on m_audioManager having been set
	 * in onCreate.
	 */
	public static void  GloabalVol(float direction)
	{
		for (int i =0;i<NUM_SOUNDS; i++)
		{
			if ( m_soundPool!=null)
			{
				float stmVol = m_audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
				stmVol+=(stmVol/10)*direction;
				
				m_soundPool.setVolume(m_soundStore[i*SOUND_LOAD_STRUCT_SIZE+SOUND_LOAD_STRUCT_STREAM], stmVol, stmVol);
			}
			else
				 break;
		}
	}

	/**
	 * Calls resume and then stop on the stored stream. Unlike soundStopAll, it keeps the stream
	 * id.
	 */
	public void soundStop(int sid)
	{
		int sidx =sid*SOUND_LOAD_STRUCT_SIZE;
		if ( m_soundPool!=null)
		{
			if ((sid>=0) && (sid<NUM_SOUNDS)) 
			{
	        	if (m_soundStore[sidx+SOUND_LOAD_STRUCT_ID]>=0)
	        	{
	        		m_soundPool.resume(m_soundStore[sidx+SOUND_LOAD_STRUCT_STREAM]);
					m_soundPool.stop(m_soundStore[sidx+SOUND_LOAD_STRUCT_STREAM]);
	        	}
			}
		}
	}
	
	/**
	 * Touches only records with a loaded sample and a nonzero stream id, and zeroes each id so
	 * that later pause and resume passes skip it.
	 */
	public void soundStopAll()
	{
		if ( m_soundPool!=null)
		{
			int sidx =0;
			for (int i =0;i<NUM_SOUNDS; i++)
			{
	        	if ((m_soundStore[sidx+SOUND_LOAD_STRUCT_ID]>=0) && (m_soundStore[sidx+SOUND_LOAD_STRUCT_STREAM]!=0))
	        	{
	        		m_soundPool.resume(m_soundStore[sidx+SOUND_LOAD_STRUCT_STREAM]);
					m_soundPool.stop(m_soundStore[sidx+SOUND_LOAD_STRUCT_STREAM]);
					m_soundStore[sidx+SOUND_LOAD_STRUCT_STREAM]=0;
	        	}
				sidx+=SOUND_LOAD_STRUCT_SIZE;
			}
		}
	}

	/**
	 * Static counter, reset by soundPauseAll and advanced by soundResumeAll.
	 */
	public static int m_resumeAudioCount=0;
	/**
	 * Pauses every stream that still has an id; resetting the counter first makes resume wait for
	 * two more calls.
	 */
	public void soundPauseAll()
	{
	
		m_resumeAudioCount=0;
		if ( m_soundPool!=null)
		{
			int sidx =0;
			for (int i =0;i<NUM_SOUNDS; i++)
			{
	        	if ((m_soundStore[sidx+SOUND_LOAD_STRUCT_ID]>=0) && (m_soundStore[sidx+SOUND_LOAD_STRUCT_STREAM]!=0))
	        	{
	        		m_soundPool.pause(m_soundStore[sidx+SOUND_LOAD_STRUCT_STREAM]);
	        	}
				sidx+=SOUND_LOAD_STRUCT_SIZE;
			}
		}
	}
	
	// streams only resume once this has been called at least twice since the last pause
	public static void soundResumeAll()
	{
		// Worked example: onPause sets the count to 0. Then onResume with a created surface makes
		// it 1 (2 when it also reloads the pool), and the focus gain that follows makes it 2 or
		// more, so streams resume there.
		m_resumeAudioCount++;
		if ((m_resumeAudioCount)>=2)	 
		{
			
	        // The count advances even without a pool, so it can already be 2 or more when
	        // soundLoad runs.
	        if ( m_soundPool!=null)
	        {
				int sidx =0;
				for (int i =0;i<NUM_SOUNDS; i++)
				{
		        	if ((m_soundStore[sidx+SOUND_LOAD_STRUCT_ID]>=0) && (m_soundStore[sidx+SOUND_LOAD_STRUCT_STREAM]!=0))
		        	{
		        		m_soundPool.resume(m_soundStore[sidx+SOUND_LOAD_STRUCT_STREAM]);
		        	}
					sidx+=SOUND_LOAD_STRUCT_SIZE;
				}
	        }
      }
	}
	
	/**
	 * Does nothing when there is no vibrator service or when the call throws, as it does without
	 * the VIBRATE permission.
	 */
	public void vibrate(int ms) 
	{
		Vibrator v = (Vibrator)getSystemService(VIBRATOR_SERVICE);
		if (v!=null)
		{
			try {
				v.vibrate(ms);
			} catch (Throwable e) {			
			}
		}
	}
	
	/**
	 * Opens the URL in whichever app handles ACTION_VIEW; if no app handles it, the exception is
	 * ignored.
	 */
	public void startWebView(String url)
	{
		try{
			Intent viewIntent = new Intent(Intent.ACTION_VIEW,
			Uri.parse(url));
			startActivity(viewIntent);
		}
		catch(Exception ex){
			
		}
	}
	 
    /**
     * Appends the telephony device ID and then ANDROID_ID to a fixed prefix. A lookup that throws
     * is skipped, and a null result is appended as the text null. The final string goes to native
     * code and is also returned.
     */
    private String initDeviceID()
    {    	
    	m_deviceID = "1543";
    	
    	try
    	{
	    	TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
	    	m_deviceID += tm.getDeviceId();
    	} catch( Exception e ) {}
    	
    	try
    	{
	    	m_deviceID += Settings.Secure.getString( this.getContentResolver(), Settings.Secure.ANDROID_ID);
    	} catch( Exception e ) {}
    	
    	nativeSetDeviceID(m_deviceID);
    	
    	return m_deviceID;
    }
    
    // logs /proc/cpuinfo and the build details, and flags VFP support to the engine
    private String readCPUinfo()
    {
    	String result="";
    	try
    	{
    		// Runs cat as a child process and reads its output in 1 KB chunks until end of stream,
    		// decoding each chunk with the platform charset.
    		String[] args = {"/system/bin/cat", "/proc/cpuinfo"};
    		ProcessBuilder cmd = new ProcessBuilder(args);
    		Process process = cmd.start();
    		InputStream in = process.getInputStream();
    		byte[] re = new byte[1024];
    		int count;
    		while ((count = in.read(re)) != -1)
    		{
    			String chunk = new String(re, 0, count);
    			System.out.println(chunk);
    			result += chunk;
    		}
    		in.close();
    		process.destroy();
    	}
    	catch (IOException ex)
    	{
    		ex.printStackTrace();
    	}
    	catch (Exception ex)
    	{
    		ex.printStackTrace();
    	}
    	
    	System.out.println("----- CPUInfo -----");
    	System.out.println(result);
    	System.out.println("BOARD " + Build.BOARD);
    	System.out.println("BRAND " + Build.BRAND);
    	System.out.println("CPU " + Build.CPU_ABI);
    	System.out.println("DEVICE " + Build.DEVICE);
    	System.out.println("DISPLAY " + Build.DISPLAY);
    	System.out.println("FINGERPRINT " + Build.FINGERPRINT);
    	System.out.println("HOST " + Build.HOST);
    	System.out.println("ID " + Build.ID);
    	System.out.println("MANU " + Build.MANUFACTURER);
    	System.out.println("MODEL " + Build.MODEL);
    	System.out.println("PRODUCT " + Build.PRODUCT);
    	System.out.println("TAGS " + Build.TAGS);
    	System.out.println("Release " + Build.VERSION.RELEASE);
    	
    	nativeSetDeviceMakeModel(Build.MANUFACTURER, Build.MODEL);
    	
    	String cpuABI = Build.CPU_ABI;
    	// VFP is enabled when cpuinfo mentions vfp, unless it also mentions vfpv3 on a v7a ABI.
    	// For example, vfp with armeabi sends 1, while vfpv3 with armeabi-v7a sends nothing.
    	if (result.contains("vfp") && (!result.contains("vfpv3") || !cpuABI.contains("v7a")))
    	{
    		nativeProjectCfg(PRJ_CFG_VFP, 1);
    	}
    	result.contains("neon");
		
		// freeMem holds maxMemory, the VM's heap ceiling; totalMem is the heap reserved so far.
		long freeMem=Runtime.getRuntime().maxMemory();
        long totalMem=Runtime.getRuntime().totalMemory();
       
		System.out.println("Free memory="+freeMem+" total="+totalMem);
		
		return result;
    }
    
    public String getOSVersion()
	{
		return (Build.VERSION.RELEASE);
	}
	/**
	 * Looks up the installed package named after this class's Java package, so it finds one only
	 * when the two names match. Any failure returns null.
	 */
	public String getVersion()
	{	
		String s=null;
		try { 
			PackageInfo pInfo = getPackageManager().getPackageInfo(getClass().getPackage().getName(), PackageManager.GET_META_DATA);
			s = pInfo.versionName;
		}catch (Exception e) {
		}
		return (s);
	}	

	/**
	 * Returns the Java package of the runtime class, which can differ from getPackageName().
	 */
	public String getPackage()
	{	
		String s = null;
		try{
			s = getClass().getPackage().getName();
		}
		catch(Exception e){}
		return s;
	}
    
    /**
     * 1 while the window has focus and 0 otherwise; it starts at 0.
     */
    public int m_hasFocus=0;

	private static native void nativeSetDeviceID(String deviceID);
 }

/*
 * Bridges the GL render thread to native game code: the surface callbacks record creation and
 * size, and onDrawFrame paces frames near 33 ms, holds back native init for a few frames after a
 * new surface, then runs queued work and one native step per frame. Static delayed fields let
 * callers queue one file write and login, logout or score events, which are drained only inside
 * onDrawFrame. Native code calls the java methods back for sound, storage, store and HTTP.
 * javaHTTPConnection opens the shared pack file before taking one of eight connection slots, and
 * didComplete and didError forward results to native until exit has run.
 */
package com.elritia.footballkicks;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Environment;
import android.os.Process;

import com.elritia.phoenix.DCCore;
import com.elritia.phoenix.DDStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class DemoRenderer implements GLSurfaceView.Renderer, DDHttpResponse
{
	/**
	 * Set by onSurfaceCreated; onDrawFrame does game work only while it is true and no native init
	 * is pending.
	 */
	public static boolean m_surfaceCreated = false;
	
	private static final String PACKRES_DIRECTORYPATH = "/Android/data/com.distdevs.bonecruncher/files";
	private static final String PACKRES_PATH = PACKRES_DIRECTORYPATH + "/packres.bin";
	private static final String INTERNAL_PACKRES_DIRECTORYPATH = "/data/com.distdevs.bonecruncher/files";
	private static final String INTERNAL_PACKRES_PATH = INTERNAL_PACKRES_DIRECTORYPATH + "/packres.bin";
	private static final String DOWNLOADSUCCESS_PATH = "DownloadSuccess";
	
	/**
	 * Result codes for doesExternalStoragePrivateFileExist, which returns only
	 * NOPACKRES_SDCARD_EXISTS.
	 */
	private static final int NOPACKRES_NO_SDCARD = 0;
	private static final int NOPACKRES_SDCARD_EXISTS = 1;
	private static final int PACKRES_EXISTS_NO_SDCARD = 2;
	private static final int PACKRES_EXISTS_SDCARD_EXISTS = 3;
	
	/**
	 * Codes returned by nativeProjectRun; onDrawFrame acts only on RETURN_EXITAPP, by killing the
	 * process.
	 */
	private static final int RETURN_DONOTHING = 0;
	private static final int RETURN_EXITAPP = 1;
	private static final int RETURN_RESTARTAPP = 2;
	
	/**
	 * The counter must exceed this, so on the first surface nativeProjectInit runs on the 7th
	 * drawn frame.
	 */
	private static final int STARTUP_MAGIC_DELAY = 6;
	
	/**
	 * Set by closeHTTPConnection to 1 when the pack went to the data directory and 2 when it went
	 * to external storage.
	 */
	private static byte[] m_successbyte = {1};
	/**
	 * Chooses between the data-directory and external-storage pack paths in each path helper
	 * below; doesExternalStoragePrivateFileExist sets it to false.
	 */
	private static boolean m_packresUsingInternalStorage = false;
	
	private static final int MAX_CONNECTIONS = 8;
	
	//OpenFeint
	static final int NUM_LEADERBOARDS = 5;
	/**
	 * Leaderboard ids as strings; the constructor puts the same value at the same index of
	 * m_delayedLeaderboard, and the cases in delayedUserScoreRetrieved use that index order.
	 */
	static String[] m_leaderboardID = new String[NUM_LEADERBOARDS];
	
	public static boolean m_userSubmit = false;
	public static boolean m_scoreReplace = false;

	/**
	 * Target frame period in milliseconds that onDrawFrame sleeps toward.
	 */
	private static long framewait;
	
	/**
	 * Single-slot queue filled by javaWriteRMSLater: a second call before the next game frame
	 * replaces the first pending write.
	 */
	private static String m_delayedFilename = null;
	private static byte[] m_delayedData = null;
	private static int m_delayedLength = 0;
	private static String m_delayedUsername = null;
	private static boolean m_delayedLogIn = false;
	private static boolean m_delayedLogOut = false;
	
	/**
	 * Per-leaderboard queue filled by delayedUserScoreRetrieved and drained in onDrawFrame,
	 * indexed in constructor order.
	 */
	private static int[] m_delayedLeaderboard = new int[NUM_LEADERBOARDS];
	private static int[] m_delayedScore = new int[NUM_LEADERBOARDS];
	private static boolean[] m_delayedScoreRetrieved = new boolean[NUM_LEADERBOARDS];
	
	/**
	 * Static, so these persist across renderer instances: ad setup on the very first frame, and a
	 * pending native init after each surface creation.
	 */
	private static boolean m_firstTime = true;
	private static boolean m_surfaceJustCreated = false;
	private static int m_initFrameDelay = 0;
	
	public DemoActivity m_main;

	/**
	 * When set, the next onSurfaceCreated resets the view's touch state and clears the flag.
	 */
	public boolean m_interupted = false;
	/**
	 * Set by exit; from then on HTTP results and saveState are no longer passed to native.
	 */
	public boolean m_exited = false;

	/**
	 * Surface size and offset, replaced in onSurfaceChanged; these defaults apply only until the
	 * first change.
	 */
	public int m_screenx = 640;
	public int m_screeny = 960;
	public int m_screenoffx = 0;
	public int m_screenoffy = 0;
	
	/**
	 * Incremented once for each retrieved leaderboard score drained in onDrawFrame.
	 */
	public static int m_collected;
	public static int m_collectionState;
	public static long[] m_collectedScore = new long[NUM_LEADERBOARDS];
	
	/**
	 * -1 means no earlier game frame, so the first one is not throttled.
	 */
	private long m_prevFrameTime = -1;
	public int m_frameCount = 0;
	
	/**
	 * Slot of the most recently started connection; closeHTTPConnection and cancelDownload act
	 * only on this slot.
	 */
	private int m_currentConnectionNum = 0;
	
	/**
	 * Stream for the pack file: opened by openDownloadOutputFile, written by
	 * writeDownloadPacketToOutputFile, closed by closeHTTPConnection or cancelDownload.
	 */
	FileOutputStream m_downloadOutputFile;
	
	private boolean firstrun = false;

	/**
	 * A null entry is a free slot; m_connectionIds holds each slot's request id, -1 when free.
	 */
	private DDHttpConnection[] m_connections = new DDHttpConnection[MAX_CONNECTIONS];
	private int[] m_connectionIds = new int[MAX_CONNECTIONS];
	
	/**
	 * Frees all slots and refills both leaderboard tables; since those are static, each
	 * construction overwrites them.
	 */
	public DemoRenderer()
	{
		for (int i = 0; i < MAX_CONNECTIONS; i++)
			m_connectionIds[i] = -1;
		
		m_leaderboardID[0] = "674496";
		m_delayedLeaderboard[0] = 674496;
		
		m_leaderboardID[1] = "674486";
		m_delayedLeaderboard[1] = 674486;
		
		m_leaderboardID[2] = "674476";
		m_delayedLeaderboard[2] = 674476;
		
		m_leaderboardID[3] = "935706";
		m_delayedLeaderboard[3] = 935706;
		
		m_leaderboardID[4] = "935716";
		m_delayedLeaderboard[4] = 935716;
		
		for (int i = 0; i < NUM_LEADERBOARDS; i++)
		{			
			m_delayedScore[i] = 0;
			m_delayedScoreRetrieved[i] = false;
		}
	}

	/**
	 * Only raises flags; the native init itself runs later from onDrawFrame.
	 */
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		if (m_interupted)
		{
			((DemoGLSurfaceView)m_main.mGLView).initTouchVars();
			m_interupted = false;
		}
		m_surfaceCreated = true;
		
		m_surfaceJustCreated = true;
	}
	
	/**
	 * Both sides must be at most 480, so 320x480 switches the view to 480x320 touch space while
	 * 480x800 keeps its touch size.
	 */
	public void onSurfaceChanged(GL10 gl, int w, int h) {
		m_screenx = w;
		m_screeny = h;
		m_screenoffx = 0;
		m_screenoffy = 0;

		// Small screens use a 480x320 touch space
		if (m_screenx <= 480 && m_screeny <= 480)
		{
			((DemoGLSurfaceView)m_main.mGLView).m_tScreenW = 480;
			((DemoGLSurfaceView)m_main.mGLView).m_tScreenH = 320;
		}
		

		// DCCore gets the size before native, and native gets the full surface with zero offset.
		DCCore.getInstance().surfaceChanged(gl, w, h);
		nativeSetScreenSize(m_screenx, m_screeny, m_screenoffx, m_screenoffy);
	}
	
	
	
	/**
	 * Maps SDK_INT to a label; levels newer than those listed print UNKNOWN.
	 */
	public void printAndroidVersion()
	{
		int version = Build.VERSION.SDK_INT;
		if (version == Build.VERSION_CODES.BASE) System.out.println("Android Version: OS_BASE");
		else if (version == Build.VERSION_CODES.BASE_1_1) System.out.println("Android Version: OS_BASE_1_1");
		else if (version == Build.VERSION_CODES.CUPCAKE) System.out.println("Android Version: OS_CUPCAKE");
		else if (version == Build.VERSION_CODES.DONUT) System.out.println("Android Version: OS_DONUT");
		else if (version == Build.VERSION_CODES.ECLAIR) System.out.println("Android Version: OS_ECLAIR");
		else if (version == Build.VERSION_CODES.ECLAIR_0_1) System.out.println("Android Version: OS_ECLAIR_0_1");
		else if (version == Build.VERSION_CODES.ECLAIR_MR1) System.out.println("Android Version: OS_ECLAIR_MR1");
		else if (version == Build.VERSION_CODES.FROYO) System.out.println("Android Version: OS_FROYO");
		else if (version == Build.VERSION_CODES.GINGERBREAD) System.out.println("Android Version: OS_GINGERBREAD");
		else if (version == Build.VERSION_CODES.GINGERBREAD_MR1) System.out.println("Android Version: OS_GINGERBREAD_MR1");
		else if (version == Build.VERSION_CODES.HONEYCOMB) System.out.println("Android Version: OS_HONEYCOMB");
		else if (version == Build.VERSION_CODES.HONEYCOMB_MR1) System.out.println("Android Version: OS_HONEYCOMB_MR1");
		else if (version == Build.VERSION_CODES.HONEYCOMB_MR2) System.out.println("Android Version: OS_HONEYCOMB_MR2");
		else if (version == Build.VERSION_CODES.ICE_CREAM_SANDWICH) System.out.println("Android Version: OS_ICE_CREAM_SANDWICH");
		else if (version == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) System.out.println("Android Version: OS_ICE_CREAM_SANDWICH_MR1");
		else if (version == Build.VERSION_CODES.JELLY_BEAN) System.out.println("Android Version: OS_JELLY_BEAN");
		else if (version == Build.VERSION_CODES.JELLY_BEAN_MR1) System.out.println("Android Version: OS_JELLY_BEAN_MR1");
		else if (version == Build.VERSION_CODES.JELLY_BEAN_MR2) System.out.println("Android Version: OS_JELLY_BEAN_MR2");
		else if (version == Build.VERSION_CODES.KITKAT) System.out.println("Android Version: OS_KITKAT");
		else System.out.println("Android Version: UNKNOWN");		
	}
	
	public void onDrawFrame(GL10 gl) {
		// Reset every frame to 33 ms, about 30 frames per second.
		framewait = 33;
		
		if (m_firstTime)
		{
			System.out.println("DDAdvert onSurfaceCreated");
			DDAdvert.setup(m_main);
			System.out.println("done onSurfaceCreated");
			m_firstTime = false;
		}
		
		// Retried every frame until the ad layer reports itself initialised.
		if (!DDAdvert.adsInitialised())
		{
			System.out.println("Ads not setup, setting up ads");
			DDAdvert.setup(m_main);
		}
	
		m_initFrameDelay ++;
		// The counter is never reset, so only the first surface waits; a recreated surface passes
		// this test on its very next frame.
		if (m_surfaceJustCreated && m_initFrameDelay > STARTUP_MAGIC_DELAY)
		{
			System.out.println("nativeProjectInit onSurfaceCreated");
			nativeProjectInit((int)Runtime.getRuntime().maxMemory(), (int)Runtime.getRuntime().totalMemory());
			m_surfaceJustCreated = false;
			m_initFrameDelay = STARTUP_MAGIC_DELAY + 1;
		}

		// While init is pending nothing below runs, including frame pacing and queued work.
		if (!m_surfaceJustCreated && m_surfaceCreated) {
			DDAdvert.update();
			DDStore.update();
			DCCore.getInstance().update();
			
			// Elapsed time is measured after the 1 ms sleep: if 20 ms of work came first, about 21
			// ms have passed and it sleeps 12 more; from 28 ms on the 5 ms floor applies.
			if (m_prevFrameTime != -1)
			{
				try{Thread.sleep(1);}catch(Exception ie){}
				long waittime = framewait - (System.currentTimeMillis() - m_prevFrameTime);
				if (waittime < 5)
					waittime = 5;
				try{Thread.sleep(waittime);}catch(Exception ie){}
			}
			// Stamped after sleeping, so the next frame's elapsed time covers queued work and the
			// native step.
			m_prevFrameTime = System.currentTimeMillis();
			
			// The queued write runs here on the render thread, and the slot is cleared whether or
			// not the write succeeded.
			if (m_delayedFilename != null)
			{
				javaWriteRMS(m_delayedFilename, m_delayedData, m_delayedLength);
				m_delayedFilename = null;
				m_delayedData = null;
				m_delayedLength = 0;
			}
			
			// A pending login or logout uses the whole frame; scores are drained only on frames
			// with neither pending.
			if (m_delayedLogIn)
			{
				m_delayedUsername = null;
				m_delayedLogIn = false;
			}
			else if (m_delayedLogOut)
			{
				m_delayedUsername = null;
				m_delayedLogOut = false;
			}
			else
			{
				for (int i = 0; i < NUM_LEADERBOARDS; i++)
				{
					// Clearing the slot also zeroes its leaderboard id, which
					// delayedUserScoreRetrieved sets again for the next result.
					if (m_delayedScoreRetrieved[i])
					{
						m_collected++;
						m_delayedLeaderboard[i] = 0;
						m_delayedScore[i] = 0;
						m_delayedScoreRetrieved[i] = false;
					}
				}
				boolean allValsFalse = true;
				for (int i = 0; i < NUM_LEADERBOARDS; i++)
				{
					if (m_delayedScoreRetrieved[i])
					{
						allValsFalse = false;
						break;
					}
				}
				if (allValsFalse)
				{
					m_delayedUsername = null;
				}
			}
			
			// The native step gets the activity's focus flag; an exit code kills the process
			// before the frame count advances.
			if (nativeProjectRun(m_main.m_hasFocus) == RETURN_EXITAPP)
				Process.killProcess(Process.myPid());
			
			m_frameCount++;
		}
	}
	
	/**
	 * Queues a login for the next game frame; bVal false queues nothing, but the username is still
	 * replaced.
	 */
	public static void delayedUserLoggedIn(String username, boolean bVal)
	{
		m_delayedUsername = username;
		m_delayedLogIn = bVal;
	}
	
	public static void delayedUserLoggedOut(String username, boolean bVal)
	{
		m_delayedUsername = username;
		m_delayedLogOut = bVal;
	}
	
	/**
	 * Ids matching no case only replace the username; a second result for one board before the
	 * next frame overwrites the first.
	 */
	public static void delayedUserScoreRetrieved(String username, int leaderboardID, int score, boolean bVal)
	{
		m_delayedUsername = username;
		switch (leaderboardID)
		{
			case 674496:
				m_delayedLeaderboard[0] = leaderboardID;
				m_delayedScore[0] = score;
				m_delayedScoreRetrieved[0] = bVal;
				break;
			case 674486:
				m_delayedLeaderboard[1] = leaderboardID;
				m_delayedScore[1] = score;
				m_delayedScoreRetrieved[1] = bVal;
				break;
			case 674476:
				m_delayedLeaderboard[2] = leaderboardID;
				m_delayedScore[2] = score;
				m_delayedScoreRetrieved[2] = bVal;
				break;
			case 935706:
				m_delayedLeaderboard[3] = leaderboardID;
				m_delayedScore[3] = score;
				m_delayedScoreRetrieved[3] = bVal;
				break;
			case 935716:
				m_delayedLeaderboard[4] = leaderboardID;
				m_delayedScore[4] = score;
				m_delayedScoreRetrieved[4] = bVal;
				break;
		}
	}
	
	
	public void javaLoadSound() {
		m_main.soundLoad();
	}
	
	public boolean javaOpenFeintEnabled()
	{
		return false;
	}
	
	/**
	 * A failing setup is logged and swallowed, and m_main.m_store keeps its earlier value.
	 */
	public void javaInitStore()
	{
		try {
			System.out.println("javaInitStore begin 1");
			m_main.m_store = DDStore.setup(m_main, m_main.m_handler);
			System.out.println("javaInitStore begin 2");
		}catch (Exception ex) {
			System.out.println("javaInitStore: " );
			ex.printStackTrace();
		}
	}
	
	// load a file from internal storage
	public byte[] javaReadRMS(String filename) {
		// Returns null if the file is missing or reading fails; the buffer is sized from the
		// channel size cast to int.
		byte[] databuff = null;
		System.out.println("javaReadRMS: " + filename);
		try {
			FileInputStream fileStream = m_main.openFileInput(filename);
			FileChannel fileChannel = fileStream.getChannel();
			long fileSize = fileChannel.size();
			databuff = new byte[(int)fileSize];
			fileStream.read(databuff, 0, (int)fileSize);
			fileStream.close();
		} catch (Error er) {
			System.out.println("loadRMSFile Error: " + er.getMessage());
		} catch (Exception ex) {
			System.out.println("loadRMSFile Exception: " + ex.getMessage());
		}
		return databuff;
	}
	
	// write the last user name to internal storage
	public static void writeLastUser(DemoActivity dact, String lastuser) {
		try {
			// Any exception is ignored, so the caller gets no sign of failure.
			FileOutputStream fileStream = dact.openFileOutput("lastuser", Context.MODE_PRIVATE);
			fileStream.write(lastuser.getBytes("utf-8"));
			fileStream.close();
		} catch (Exception e) {
		}
	}
			
	// read the last user name from internal storage
	public static String readLastUser(DemoActivity dact) {
		// Returns null if the file is absent or unreadable; bytes are decoded as UTF-8 to match
		// writeLastUser.
		byte[] databuff = null;
		String s = null;
		try {
			FileInputStream fileStream = dact.openFileInput("lastuser");
			FileChannel fileChannel = fileStream.getChannel();
			long fileSize = fileChannel.size();
			databuff = new byte[(int)fileSize];
			fileStream.read(databuff, 0, (int)fileSize);
			fileStream.close();
			s = new String(databuff, "utf-8");
		} catch (Exception e) {
		}
		return s;
	}	
	
	/**
	 * Only records the request for onDrawFrame to pass to javaWriteRMS; the array is held by
	 * reference, so its contents at that frame are what get written, and true says nothing about
	 * the write.
	 */
	public boolean javaWriteRMSLater(String filename, byte[] data, int length) {

		m_delayedFilename = filename;
		m_delayedData = data;
		m_delayedLength = length;
		
		return true;
	}
	
	/**
	 * Returns false on any failure. MODE_PRIVATE replaces an existing file.
	 */
	public boolean javaWriteRMS(String filename, byte[] data, int length) {
		System.out.println("javaWriteRMS filename: " + filename + "  length: " + length);
		boolean r = false;
		try {
			FileOutputStream fileStream = m_main.openFileOutput(filename, Context.MODE_PRIVATE);
			fileStream.write(data,0,length);
			fileStream.close();
			r = true;
		} catch(Exception e ){
		}
		return r;
	}
	
	/**
	 * Frees only the current slot, then closes the pack stream and records which storage it went
	 * to; returns false if closing throws.
	 */
	public boolean closeHTTPConnection(){
		for (int i = 0; i < MAX_CONNECTIONS; i++)
		{
			if (i == m_currentConnectionNum)
			{
				m_connections[i] = null;
				m_connectionIds[i] = -1;
			}
		}
		boolean bval = false;
		try {
			m_downloadOutputFile.close();
			
			if (m_packresUsingInternalStorage)
				m_successbyte[0] = 1;
			else
				m_successbyte[0] = 2;
			
			bval = true;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		return bval;
	}
	
	/**
	 * Each char is narrowed to its low byte and no terminator is added, so native gets exactly the
	 * path's length in bytes.
	 */
	public byte[] getExternalStoragePrivateFileFilename()
	{
		File file;
		if (m_packresUsingInternalStorage)
			file = new File(Environment.getDataDirectory(), INTERNAL_PACKRES_PATH);
		else
			file = new File(Environment.getExternalStorageDirectory(), PACKRES_PATH);
		
		String fname = file.getAbsolutePath();
		
		byte[] filename = new byte[fname.length()];
		
		for (int i = 0; i < fname.length(); i++)
			filename[i] = (byte)fname.charAt(i);
		
		return filename;
	}
	
	/**
	 * Reports external storage as present and points the path helpers at it without looking at the
	 * file.
	 */
	public int doesExternalStoragePrivateFileExist()
	{		
		m_packresUsingInternalStorage = false;		
		
		return NOPACKRES_SDCARD_EXISTS;
	}
	
	/**
	 * -1 when the pack file is absent; larger sizes are narrowed to int by the cast.
	 */
	public int getExternalStoragePrivateFileSize()
	{
		File file;
		
		if (m_packresUsingInternalStorage)
			file = new File(Environment.getDataDirectory(), INTERNAL_PACKRES_PATH);
		else
			file = new File(Environment.getExternalStorageDirectory(), PACKRES_PATH);
		
		if (file.exists())
			return (int) file.length();
		else
			return -1;
		
	}
	
	/**
	 * Needs a connection in the current slot; cancels it, closes the stream and deletes the partly
	 * written pack.
	 */
	public void cancelDownload()
	{
		m_connections[m_currentConnectionNum].cancelDownload();
		
		try {
			m_downloadOutputFile.close();
			
			File file;
			if (m_packresUsingInternalStorage)
				file = new File(Environment.getDataDirectory(), INTERNAL_PACKRES_PATH);
			else
				file = new File(Environment.getExternalStorageDirectory(), PACKRES_PATH);
			
			file.delete();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	public void javaWebView(String url){
		m_main.startWebView(url);
	}
	
	public void javaSetupOpenFeint()
	{
	}
	
	public void javaOpenLeaderboard(String leaderboardID)
	{
	}
	
	public void javaSubmitScore(String leaderboardID, int score)
	{
	}
	
	public void getLeaderboardScore(int lb)
	{
	}
	
	/**
	 * Always -1, reporting no scores to native.
	 */
	public int javaGetScoresPoll(int[] scores)
	{
		return -1;
	}
	
	public boolean javaNetworkConnected()
	{
		return false;
	}
	
	public boolean javaLoggedIn()
	{
		return false;
	}
	
	public boolean javaOFGetNewScores()
	{
		return false;
	}
	public boolean javaOFGetReplaceType()
	{
		return m_scoreReplace;
	}
	public boolean javaOFUserChanged()
	{
		// Read and clear, so each change is reported to native only once.
		boolean retv = m_userSubmit;
		m_userSubmit = false;
		return retv;
	}
	
	public void javaOpenDashBoard()
	{
	}
	
	
	public void javaOpenFeintInit()
	{
		framewait = 33;
	}
	
	public void javaPlaySound(int index, int volume, int x, int y) {	  
		m_main.soundPlay(index, volume, x, y);
	}
	
	public void javaSoundStop(int sid) {
		m_main.soundStop(sid);
	}
	
	public void javaSoundStopAll() {
		m_main.soundStopAll();
	}
	
	public void javaPauseAudio() {
		m_main.soundPauseAll();
	}
	
	public void javaResumeAudio() {
		DemoActivity.soundResumeAll();
	}

	public void javaSoundVol(int sid, int vol) {
		m_main.soundVol(sid, vol);
	}
	
	public void javaVibrate(int ms) {
		m_main.vibrate(ms);
	}
	
	public String javaGetAppVersion() {
		return m_main.getVersion();
	}
	
	public String javaGetOSVersion() {
		return m_main.getOSVersion();
	}
	
	public String javaGetPackage() {
		return m_main.getPackage();
	}
	
	public void javaShowChartBoost() {
	}
	
	
	
	////////////////////////////////////// INTERNET /////////////////////////////////////////////
	private boolean openDownloadOutputFile()
	{
		// The pack file is shared, so it is not replaced while an earlier download still writes
		// to it. An earlier stream that was left open is closed here.
		DDHttpConnection current = m_connections[m_currentConnectionNum];
		if (current != null && current.isWriting())
			return false;
		if (m_downloadOutputFile != null)
		{
			try {
				m_downloadOutputFile.close();
			} catch (IOException e) {
			}
		}
		
		File directory;
		
		if (m_packresUsingInternalStorage)
			directory = new File(Environment.getDataDirectory(), INTERNAL_PACKRES_DIRECTORYPATH);
		else
			directory = new File(Environment.getExternalStorageDirectory(), PACKRES_DIRECTORYPATH);
	
		// mkdirs also creates missing parents; its result is not checked, and a failure shows when
		// the stream below opens.
		if (!directory.exists())
			directory.mkdirs();
		
		File file;
		if (m_packresUsingInternalStorage)
			file = new File(Environment.getDataDirectory(), INTERNAL_PACKRES_PATH);
		else
			file = new File(Environment.getExternalStorageDirectory(), PACKRES_PATH);
		
		// Deleting and recreating the file makes each download start from an empty pack.
		if (file.exists())
			file.delete();
		
		try {
			file.createNewFile();
		} catch (IOException e1) {
		}
		
		boolean bRet = false;
		
		try {
			// True only when the stream opens; errors from creating the file above are ignored, as
			// this open reports them.
			m_downloadOutputFile = new FileOutputStream(file.getAbsolutePath());
			bRet = true;
		} catch (FileNotFoundException e) {
		}
		
		return bRet;
	}
	
	@Override
	public boolean writeDownloadPacketToOutputFile(byte[] data, int size)
	{
		boolean bRet = false;
		
		try {
			m_downloadOutputFile.write(data, 0, size);
			bRet = true;
		} catch (IOException e) {
		}
		
		return bRet;
	}
	
	/**
	 * The output file is opened before a slot is sought. If all MAX_CONNECTIONS slots are busy,
	 * the file is closed and failure is reported to native through didError. If the file cannot
	 * be opened, or an earlier download still writes to it, this returns false with no callback.
	 */
	public boolean javaHTTPConnection(int classid, int id, String url, byte[] postdata)
	{
		boolean retv = false;
		
		if (openDownloadOutputFile())
		{
			int connectionNum = -1;
			
			// Takes the lowest free slot and makes it the current one used by closeHTTPConnection
			// and cancelDownload.
			for (int i = 0; i < MAX_CONNECTIONS; i++)
			{
				if (m_connections[i] == null)
				{
					m_connections[i] = new DDHttpConnection(this, classid, id, url, postdata, false);
					m_connectionIds[i] = id;
					connectionNum = i;
					m_currentConnectionNum = i;
					break;
				}
			}

			if (connectionNum == -1)
			{
				try {
					m_downloadOutputFile.close();
				} catch (IOException e) {
				}
				// Reported synchronously, so native sees the failure before this call returns
				// false.
				this.didError(classid, id);
			}
			else
				retv = true;
		}
		
		return retv;
	}
	
	/**
	 * Results arriving after exit are dropped, so native is not called after nativeExit.
	 */
	public void didComplete(int classid, int id, byte[] result, int resultlen)
	{
		if (!m_exited)
			nativeHttpConnectionSuccess(classid, id, result, resultlen);
	}
	
	public void didError(int classid, int id)
	{
		if (!m_exited)
			nativeHttpConnectionFailure(classid, id);
	}
	
	public void didCancel(int classid, int id)
	{
		
	}
	
	public void saveState()
	{
		if (!m_exited)
			nativeSaveState();
	}
	
	public void exit()
	{
		// Set before nativeExit so any later HTTP callback or saveState skips native.
		m_exited = true;
		
		nativeExit();
	}
	
	public void ddStoreBuy(int index) {
		DDStore.m_instance.buy(index);
	}
	
	
    ///////////////////////////// NDK ////////////////////////////////////////
    private native void nativeProjectInit(int vmax, int vcurrent);
    /**
     * onDrawFrame compares this result with RETURN_EXITAPP.
     */
    private native int nativeProjectRun(int hasFocus);
    public native void nativeResume();
    private native void nativePause();
    
    private native void nativeExit();
    
    private native void nativeSetScreenSize(int width, int height, int offx, int offy);
    
    private native void nativeHttpConnectionSuccess(int classid, int id, byte[] result, int resultlen);
    private native void nativeHttpConnectionFailure(int classid, int id);
    
    private native void nativeSaveState();

}

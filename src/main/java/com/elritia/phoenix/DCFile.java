package com.elritia.phoenix;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;

import java.io.File;

/**
 * Sets up the native file layer: asset path, pack files and save path.
 */
public class DCFile {

	private native void nativeInit(AssetManager assetManager);
	private native void nativeUnregisterPackFiles();
	protected native void nativeRegisterPackFile(String filename, boolean required);
	private native void nativeSetAssetPath(String path);
	private native void nativeSetStoragePath(String path);

	private static final String CORE_PACKRES_FILENAME = "packres-android_core.png";
	private static final String SAVE_PATH_SUFFIX = "/save";
	
	/**
	 * Requires a DCCore instance with an application.
	 */
	public DCFile() {
		nativeInit(DCCore.getInstance().getApplication().getAssets());
		
		initialiseFilesystem();
	}
	
	public void registerPackFiles() {
		//Register additional datafiles.
		nativeUnregisterPackFiles();
		registerExtraPackFiles();
		//Core pack file registration MUST be done last, as precedence in registration is first come first serve.
		nativeRegisterPackFile(CORE_PACKRES_FILENAME, true);
	}
	/**
	 * Packs registered here take precedence over the core pack, which is registered after them.
	 */
	public void registerExtraPackFiles()
	{
		//Stub - must be implemented by project
	}
	
	private void initialiseFilesystem()
	{
		try {
	    	Application app = DCCore.getInstance().getApplication();
            String packageName = app.getPackageName();
            ApplicationInfo applicationInfo = app.getPackageManager().getApplicationInfo(packageName, 0);
            
	        //Now file system is ready, register pack files(s).
	        //N.B. assume we have a core one, and then optionally more that we prioritise before it.
	        nativeSetAssetPath(applicationInfo.sourceDir);
	        
	        // The save directory sits under the app data directory. mkdir does nothing if it
	        // already exists, and the storage path is set even if creation fails.
	        final String savePath = applicationInfo.dataDir + SAVE_PATH_SUFFIX;
			try {
				File fdir = new File(savePath); 
				fdir.mkdir();
			} catch (Exception e)
			{

			}	        
	        
	        // Pack files are registered only after the asset path is set.
	        registerPackFiles();
		    nativeSetStoragePath(savePath);
		} catch (Exception ex)
		{
			
		}

	}
}

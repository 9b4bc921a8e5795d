/*
 * Gathers the app's package name, label, full name, current version and first-installed version,
 * and hands them to native code once, at construction. The data comes from the DCCore singleton's
 * Application, manifest metadata and shared preferences, so DCCore.createInstance must have run
 * first. With no instance, every field stays null and nativeInit is not called.
 */
package com.elritia.phoenix;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class DCApp {
	private static final String FIRST_VERSION_NAME		="FirstVersion";
	private static final String FULL_NAME_KEY			= "com.elritia.phoenix.AppNameFull";

	private String mAppName = null;
	private String mAppFullName = null;
	private String mCurrentVersion = null;
	private String mFirstVersion = null;
	private String mPackageName = null;

	private native void nativeInit(String appName, String currentVersion, String firstVersion, String packageName);			
	
    public DCApp() {
    	//Init fields:
    	this.mAppName = null;
    	this.mAppFullName = null;
    	this.mCurrentVersion = null;
    	this.mFirstVersion = null;
    	this.mPackageName = null;
    	//Build app info c++ side, and make available to our public members.
    	buildInfo(); 
    }

    public void terminate()
    {
    	DCCore.getInstance().close();
    }
    
    public String getAppName(){
    	return mAppName;
    }
    
    public String getAppFullName(){
    	return mAppFullName;
    }
    
    public String getCurrentVersion(){
    	return mCurrentVersion;
    }
    
    public String getFirstVersion(){
    	return mFirstVersion;
    }
    
    public String getPackageName(){
    	return mPackageName;
    }


    /**
     * Any exception, such as a package lookup failure, silently abandons the remaining steps.
     * Later fields then stay null and nativeInit is skipped.
     */
    private void buildInfo()
    {
    	try { 

    	DCCore core = DCCore.getInstance();
    	if (core == null)
    		return;
    	
    	Application app = core.getApplication();
    	Bundle metaData = core.getMetadataBundle();
    	
        this.mPackageName = app.getPackageName();
        PackageManager manager = app.getApplicationContext().getPackageManager();
        PackageInfo packageInfo = manager.getPackageInfo(this.mPackageName,0);
        ApplicationInfo applicationInfo = manager.getApplicationInfo(this.mPackageName, 0);
        this.mAppName = (String) manager.getApplicationLabel(applicationInfo);

       	// The metadata entry under FULL_NAME_KEY overrides the label. When there is no bundle, or
       	// no such entry, the label is used for both names.
       	if (metaData != null)
       	{
           	this.mAppFullName = metaData.getString(FULL_NAME_KEY);
       		if (this.mAppFullName == null)
       		{
       			this.mAppFullName = this.mAppName;
       		}
       	}
       	else
       		this.mAppFullName = this.mAppName;
   		
        this.mCurrentVersion = packageInfo.versionName;
		SharedPreferences	prefs = DCCore.getInstance().getSharedPreferences(); 
        // An empty stored value means no earlier run recorded a version, so the current one is
        // saved as the first. Installing 1.0 and later upgrading to 1.2 keeps FirstVersion at 1.0
        // while mCurrentVersion becomes 1.2. commit writes synchronously, so the value is stored
        // before nativeInit runs.
        this.mFirstVersion = prefs.getString(FIRST_VERSION_NAME, "");
        if (this.mFirstVersion.isEmpty())
        {
            this.mFirstVersion = this.mCurrentVersion;
            SharedPreferences.Editor editor = prefs.edit();
        	editor.putString(FIRST_VERSION_NAME, this.mFirstVersion);
        	editor.commit();        	
        }
    	
    	
        nativeInit(this.mAppName, this.mCurrentVersion, this.mFirstVersion, this.mPackageName);
    	
    	} catch (Exception ex)
    	{
    		
    	}
    }
}

/*
 * Supplies device and display facts to native code and opens URLs through the activity held by
 * DCCore. On construction it gathers the device name, OS release and a per-install UUID kept in
 * shared preferences, and passes them to nativeInit. surfaceChanged() is called with the new
 * surface size to update the stored rotation and the absolute orientation that getOrientation()
 * returns as an ordinal. Until the first call it reports PORTRAIT with rotation 0.
 */
package com.elritia.phoenix;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.util.Locale;
import java.util.UUID;

public class DCPlatform {

	public enum Orientation {
		PORTRAIT,
		PORTRAIT_FLIPPED,
		LANDSCAPE_LEFT,
		LANDSCAPE_RIGHT
	}

	/**
	 * Key under which the generated id is stored in shared preferences.
	 */
	private static final String UUID_NAME = "UUID";

	private int mRelativeOrientation;
	private Orientation mAbsoluteOrientation;

	public DCPlatform() {
		mRelativeOrientation = 0;
		mAbsoluteOrientation = Orientation.PORTRAIT;

		buildInfo();
	}

	public void gotoURL(String url) {
		try {
			// Prefix a scheme when the URL has none
			if ( !(url.contains("://") || url.contains("mailto:") ) ) {
				url = "http://" + url;
			}

			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			DCCore.getInstance().getActivity().startActivity(intent);

		} catch(Exception e) {}
	}

	public String getCountryCode() {
		return Locale.getDefault().getCountry();
	}

	public String getLanguageCode() {
		return Locale.getDefault().getLanguage();
	}

	public int getOrientation() {
		// Ordinal follows the enum order: 0 PORTRAIT, 1 PORTRAIT_FLIPPED, 2 LANDSCAPE_LEFT, 3
		// LANDSCAPE_RIGHT.
		return mAbsoluteOrientation.ordinal();
	}

	public int getRelativeOrientation() {
		// Raw Surface.ROTATION_* value from the display, 0 to 3.
		return mRelativeOrientation;
	}

	public float getScreenSize() {
		DisplayMetrics metrics = DCCore.getInstance().getActivity().getResources().getDisplayMetrics();

		// Pixels divided by dots per inch give each side in inches, and the diagonal is the
		// hypotenuse; 1080/400 = 2.7 and 1920/400 = 4.8 give about 5.5 inches.
		float wi = metrics.widthPixels / metrics.xdpi;
		float hi = metrics.heightPixels / metrics.ydpi;

		return (float)Math.sqrt((wi*wi) + (hi*hi));
	}

	public void surfaceChanged(int width, int height) {
		WindowManager windowManager = (WindowManager)DCCore.getInstance().getApplication().getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		mRelativeOrientation = display.getRotation();

		// Wider than tall counts as landscape; rotation 0 or 270 gives LANDSCAPE_LEFT and 90 or
		// 180 gives LANDSCAPE_RIGHT, and the assignment before the switch covers any other
		// rotation value.
		if (width > height) {
			mAbsoluteOrientation = Orientation.LANDSCAPE_LEFT;
			switch(mRelativeOrientation) {
				case Surface.ROTATION_0: mAbsoluteOrientation = Orientation.LANDSCAPE_LEFT; break;
				case Surface.ROTATION_90: mAbsoluteOrientation = Orientation.LANDSCAPE_RIGHT; break;
				case Surface.ROTATION_180: mAbsoluteOrientation = Orientation.LANDSCAPE_RIGHT; break;
				case Surface.ROTATION_270: mAbsoluteOrientation = Orientation.LANDSCAPE_LEFT; break;
			}
		} else {
			// In portrait, rotation 0 or 270 gives PORTRAIT and 90 or 180 gives PORTRAIT_FLIPPED.
			mAbsoluteOrientation = Orientation.PORTRAIT;
			switch(mRelativeOrientation) {
				case Surface.ROTATION_0: mAbsoluteOrientation = Orientation.PORTRAIT; break;
				case Surface.ROTATION_90: mAbsoluteOrientation = Orientation.PORTRAIT_FLIPPED; break;
				case Surface.ROTATION_180: mAbsoluteOrientation = Orientation.PORTRAIT_FLIPPED; break;
				case Surface.ROTATION_270: mAbsoluteOrientation = Orientation.PORTRAIT; break;
			}
		}
	}

	public void enableAdvertisingID(String advertisingID) {
		nativeEnableAdvertisingID(advertisingID);
	}

	public void disableAdvertisingID() {
		nativeDisableAdvertisingID();
	}

	private void buildInfo() {
		try {
			String deviceName = Build.MANUFACTURER + " " + Build.MODEL;
			String deviceMachineName = deviceName.replaceAll("", "");

			SharedPreferences preferences = DCCore.getInstance().getSharedPreferences();
			// An absent key returns the empty default, so a random UUID is created once and later
			// runs reuse the stored one.
			String uuid = preferences.getString(UUID_NAME, "");
			if (uuid.isEmpty()) {
				UUID uniqueID = UUID.randomUUID(); 
				uuid = uniqueID.toString();
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString(UUID_NAME, uuid);
				// commit() writes synchronously, so the id is stored before nativeInit receives
				// it.
				editor.commit();
			}

			String osVersion = Build.VERSION.RELEASE;

			nativeInit(deviceName, deviceMachineName, uuid, osVersion);
		} catch(Exception e) {}
	}

	private native void nativeInit(String deviceName, String deviceMachineName, String uuid, String osVersion);
	private native void nativeEnableAdvertisingID(String advertisingID);
	private native void nativeDisableAdvertisingID();
}

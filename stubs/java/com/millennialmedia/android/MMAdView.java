/*
 * STAND-IN for the Millennial Media banner ad view, whose SDK is not served. It holds only what
 * DDMillennialMedia and the layout call. There is no ad network here: callForAd answers at once
 * through the listener with MMAdReturned, and the banner shows as a plain solid box with the
 * word "Ad".
 */
package com.millennialmedia.android;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class MMAdView extends TextView
{
	public interface MMAdListener
	{
		public void MMAdCachingCompleted(MMAdView adView, boolean success);
		public void MMAdClickedToNewBrowser(MMAdView adView);
		public void MMAdClickedToOverlay(MMAdView adView);
		public void MMAdFailed(MMAdView adView);
		public void MMAdOverlayLaunched(MMAdView adView);
		public void MMAdRequestIsCaching(MMAdView adView);
		public void MMAdReturned(MMAdView adView);
	}

	private MMAdListener m_listener;
	private String m_width;
	private String m_height;

	public MMAdView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setText("Ad");
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.rgb(0, 70, 140));
		setTextColor(Color.WHITE);
	}

	/** The banner's requested width, in pixels as text. */
	public void setWidth(String width)
	{
		m_width = width;
	}

	/** The banner's requested height, in pixels as text. */
	public void setHeight(String height)
	{
		m_height = height;
	}

	public void setListener(MMAdListener listener)
	{
		m_listener = listener;
	}

	/** Asks for an ad of the requested size; with no network, one is always returned. */
	public void callForAd()
	{
		if (m_listener != null)
			m_listener.MMAdReturned(this);
	}
}

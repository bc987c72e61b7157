// Stand-in for Google Mobile Ads, which no registry here serves: loading makes the ad loaded,
// and show() closes it again at once through the listener's onAdClosed().
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd
{
	private AdListener mListener;
	private boolean mLoaded = false;

	public InterstitialAd(Context ctx)
	{
	}

	public void setAdUnitId(String adUnitId)
	{
	}

	public void setAdListener(AdListener listener)
	{
		mListener = listener;
	}

	public void loadAd(AdRequest request)
	{
		// Unlike the library, which loads over the network and reports later through the listener,
		// the ad is loaded here at once.
		mLoaded = true;
	}

	public boolean isLoaded()
	{
		return mLoaded;
	}

	public void show()
	{
		mLoaded = false;
		if(mListener != null)
			mListener.onAdClosed();
	}
}

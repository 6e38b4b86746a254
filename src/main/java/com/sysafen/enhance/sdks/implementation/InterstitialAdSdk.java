package com.sysafen.enhance.sdks.implementation;

/**
 * Base of the interstitial ad SDKs. The event methods tell the game what the ad is doing.
 */
public abstract class InterstitialAdSdk extends CommonSdk
{
	/**
	 * Whether the app switches interstitial ads on, the meta-data fgl.interstitials_enable.
	 */
	public static boolean canShow()
	{
		return getBooleanMetadata("fgl.interstitials_enable");
	}

	public abstract boolean showInterstitialAd();
	public abstract boolean showInterstitialAd(String placement);
	public abstract void forceHide();

	/**
	 * Called by the runtime when the network comes up.
	 */
	public void networkIsConnected()
	{
	}

	public void onInterstitialReady()
	{
		sendEvent("onInterstitialReady");
	}

	public void onInterstitialUnavailable()
	{
		sendEvent("onInterstitialUnavailable");
	}

	public void onInterstitialShowing()
	{
		sendEvent("onInterstitialShowing");
	}

	public void onInterstitialFailedToShow()
	{
		sendEvent("onInterstitialFailedToShow");
	}

	public void onInterstitialCompleted()
	{
		sendEvent("onInterstitialCompleted");
	}

	public void onInterstitialClicked()
	{
		sendEvent("onInterstitialClicked");
	}
}

package com.sysafen.enhance.sdks.implementation;

/**
 * Base of the offerwall SDKs. The event methods tell the game what the offerwall is doing.
 */
public abstract class OfferwallSdk extends CommonSdk
{
	public abstract boolean showOfferwall();
	public abstract boolean showOfferwall(String placement);
	public abstract void forceHide();

	public void onOfferwallReady()
	{
		sendEvent("onOfferwallReady");
	}

	public void onOfferwallUnavailable()
	{
		sendEvent("onOfferwallUnavailable");
	}

	public void onOfferwallShowing()
	{
		sendEvent("onOfferwallShowing");
	}

	public void onOfferwallCompleted()
	{
		sendEvent("onOfferwallCompleted");
	}
}

package com.sysafen.enhance.sdks.implementation;

import com.sysafen.enhance.sdks.implementation.rewarded.Placement;
import com.sysafen.enhance.sdks.implementation.rewarded.RewardCallback;
import com.sysafen.enhance.sdks.implementation.rewarded.RewardType;

/**
 * Base of the rewarded ad SDKs. The event methods tell the game what the ad is doing, and the
 * callback kept by initCallbacks whether the ad being shown granted its reward.
 */
public abstract class RewardedAdSdk extends CommonSdk
{
	RewardCallback m_callback;
	boolean m_isGranted;

	public abstract boolean isAvailable(Placement placement);
	public abstract void forceHide();
	public abstract void showRewardedAd(RewardCallback callback, Placement placement);

	/**
	 * Keeps the game's callback for the ad about to be shown.
	 */
	protected void initCallbacks(RewardCallback callback, Placement placement)
	{
		m_callback = callback;
		m_isGranted = false;
	}

	public void onRewardedAdReady(Placement placement)
	{
		sendEvent("onRewardedAdReady");
	}

	public void onRewardedAdUnavailable(Placement placement)
	{
		sendEvent("onRewardedAdUnavailable");
	}

	public void onRewardedAdShowing(Placement placement)
	{
		sendEvent("onRewardedAdShowing");
	}

	public void onRewardedAdFailedToShow(Placement placement)
	{
		sendEvent("onRewardedAdFailedToShow");
		RewardCallback callback = m_callback;
		m_callback = null;
		if (callback != null)
			callback.onRewardUnavailable();
	}

	public void onRewardedAdGranted(int rewardValue, RewardType rewardType)
	{
		sendEvent("onRewardedAdGranted");
		m_isGranted = true;
		if (m_callback != null)
			m_callback.onRewardGranted(rewardValue, rewardType);
	}

	/**
	 * An ad that ends without a grant is declined.
	 */
	public void onRewardedAdCompleted()
	{
		sendEvent("onRewardedAdCompleted");
		RewardCallback callback = m_callback;
		m_callback = null;
		if (callback != null && !m_isGranted)
			callback.onRewardDeclined();
	}
}

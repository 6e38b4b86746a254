package com.sysafen.enhance.sdks.implementation.rewarded;

/**
 * The game's callback for one rewarded ad.
 */
public interface RewardCallback
{
	public void onRewardGranted(int rewardValue, RewardType rewardType);
	public void onRewardDeclined();
	public void onRewardUnavailable();
}

package com.sysafen.enhance.sdks.implementation.rewarded;

/**
 * What a granted reward is.
 */
public enum RewardType
{
	ITEM
}

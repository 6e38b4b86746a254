package com.sysafen.enhance.sdks.implementation;

import java.util.Map;

/**
 * Base of the analytics SDKs. Those whose autoEnable is true receive the runtime's session events.
 */
public abstract class AnalyticsSdk extends CommonSdk
{
	public abstract boolean autoEnable();
	public abstract void logCustomEvent(String eventType);
	public abstract void logCustomEvent(String eventType, Map<String, String> customParameters);
}

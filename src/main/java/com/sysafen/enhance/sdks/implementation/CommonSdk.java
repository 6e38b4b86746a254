package com.sysafen.enhance.sdks.implementation;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.sysafen.enhance.Enhance;

/**
 * Base of every SDK the runtime creates: the common setup SDKs extend it directly, and each kind
 * of ad or analytics SDK extends it through its own base class.
 */
public abstract class CommonSdk
{
	public abstract String getSdkName();
	public abstract String getSdkVersion();
	public abstract String getSdkId();

	/**
	 * Common setup SDKs report whether their setup succeeded; the default is not configured.
	 */
	public boolean isConfigured()
	{
		return false;
	}

	/**
	 * Called by the runtime each time an activity of the app resumes.
	 */
	public void activityOnResume(Activity activity)
	{
	}

	/**
	 * A boolean setting from the app's meta-data, false when absent.
	 */
	public static boolean getBooleanMetadata(String key)
	{
		return "true".equals(Enhance.getStringMetadata(key));
	}

	protected void logDebug(String msg)
	{
		Log.d("fgl.sdk." + getSdkId(), msg);
	}

	protected void logError(String msg)
	{
		Log.e("fgl.sdk." + getSdkId(), msg);
	}

	protected void logError(String msg, Throwable tr)
	{
		Log.e("fgl.sdk." + getSdkId(), msg, tr);
	}

	/**
	 * Logs the event and tells the game about it with the com.sysafen.ADSORB_EVENT broadcast,
	 * its extra "type" being the event's name.
	 */
	protected void sendEvent(String type)
	{
		logDebug("event: " + type);
		Enhance.getForegroundActivity().sendBroadcast(new Intent("com.sysafen.ADSORB_EVENT").putExtra("type", type));
	}
}

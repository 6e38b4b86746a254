package com.sysafen.enhance.tracking;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.sdks.implementation.AnalyticsSdk;

import java.util.HashMap;
import java.util.Map;

/**
 * Session events of the runtime, handed to every analytics SDK that is enabled automatically.
 */
public class EnhanceEvent
{
	static EnhanceEvent m_instance;

	public static EnhanceEvent getInstance()
	{
		if (m_instance == null)
			m_instance = new EnhanceEvent();
		return m_instance;
	}

	/**
	 * Logs the event with its one parameter {key: value}.
	 */
	public void logSessionEvent(String event, String key, String value)
	{
		Map<String, String> params = new HashMap<String, String>();
		params.put(key, value);

		for (AnalyticsSdk sdk : Enhance.getSdks(AnalyticsSdk.class))
		{
			if (sdk.autoEnable())
				sdk.logCustomEvent(event, params);
		}
	}
}

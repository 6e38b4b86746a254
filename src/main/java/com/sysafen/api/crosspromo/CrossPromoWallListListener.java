/*
 * Callback the wall list invokes with the tapped app's JSON object.
 */
package com.sysafen.api.crosspromo;

import org.json.JSONObject;

public interface CrossPromoWallListListener
{
	public void onAppClicked(JSONObject app);
}

/*
 * Events an ad view raises on close, open, click and failure; open and click pass the ad's JSON
 * object.
 */
package com.sysafen.api.crosspromo;

import org.json.JSONObject;

public interface CrossPromoAdViewListener
{
	public void onViewClosed(CrossPromoAdView view);
	public void onAdOpened(CrossPromoAdView view, JSONObject ad);
	public void onAdClicked(CrossPromoAdView view, JSONObject ad);
	public void onAdFailed(CrossPromoAdView view);
}

/*
 * Stand-in for the AdBuddiz ad network's SDK (see AdBuddiz): the interstitial ad's events.
 */
package fgl.com.purplebrain.adbuddiz.sdk;

public interface AdBuddizDelegate
{
	public void didCacheAd();
	public void didFailToShowAd(AdBuddizError error);
	public void didShowAd();
	public void didHideAd();
	public void didClick();
}

/*
 * Stand-in for the AdBuddiz ad network's SDK (see AdBuddiz): the rewarded video's events.
 */
package fgl.com.purplebrain.adbuddiz.sdk;

public interface AdBuddizRewardedVideoDelegate
{
	public void didFetch();
	public void didFail(AdBuddizRewardedVideoError error);
	public void didComplete();
	public void didNotComplete();
}

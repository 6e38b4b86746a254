/*
 * Stand-in for the AdBuddiz ad network's SDK (see AdBuddiz): why a rewarded video failed to be
 * fetched. The stand-in never fails a fetch.
 */
package fgl.com.purplebrain.adbuddiz.sdk;

public enum AdBuddizRewardedVideoError
{
}

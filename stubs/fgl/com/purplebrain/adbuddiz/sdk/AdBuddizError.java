/*
 * Stand-in for the AdBuddiz ad network's SDK (see AdBuddiz): why an ad failed to show. The
 * stand-in never fails to show one.
 */
package fgl.com.purplebrain.adbuddiz.sdk;

public enum AdBuddizError
{
}

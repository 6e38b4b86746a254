/*
 * Stand-in for the AdBuddiz ad network's SDK (see AdBuddiz): its log levels.
 */
package fgl.com.purplebrain.adbuddiz.sdk;

public enum AdBuddizLogLevel
{
	Info
}

package com.sysafen.enhance.sdks.implementation;

import com.sysafen.enhance.sdks.implementation.overlay.Position;

/**
 * Base of the overlay ad SDKs, which show an ad over a part of the game's window.
 */
public abstract class OverlayAdSdk extends CommonSdk
{
	/**
	 * Whether the app switches overlay ads on, the meta-data fgl.overlays_enable.
	 */
	public static boolean canShow()
	{
		return getBooleanMetadata("fgl.overlays_enable");
	}

	public abstract boolean showOverlay(Position position);
	public abstract boolean showOverlay(Position position, String placementName);
	public abstract boolean showOverlay(float x, float y, float width, float height);
	public abstract boolean showOverlay(float x, float y, float width, float height, String placementName);
	public abstract void refreshOverlay();
	public abstract void hideOverlay();
}

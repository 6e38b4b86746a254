package com.sysafen.enhance.sdks.implementation.overlay;

/**
 * Where an overlay ad is shown in the game's window.
 */
public enum Position
{
	TOP,
	BOTTOM
}

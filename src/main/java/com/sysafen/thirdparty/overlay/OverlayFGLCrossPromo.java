/*
 * Places the cross-promo client's promo-image overlay as a horizontal strip at the top or bottom
 * of the visible screen, or at explicit coordinates. Position requests make a strip as wide as the
 * foreground window's visible frame and scaled from a base height of 150. They then go through the
 * coordinate overload, the only path that calls the client to show the overlay. Showing,
 * refreshing and hiding all need the configured flag. The constructor sets it only when the shared
 * cross-promo setup is configured and the base class allows overlays.
 */
package com.sysafen.thirdparty.overlay;

import android.app.Activity;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;

import com.sysafen.api.crosspromo.CrossPromoClient;
import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.Log;
import com.sysafen.enhance.sdks.implementation.OverlayAdSdk;
import com.sysafen.enhance.sdks.implementation.overlay.Position;
import com.sysafen.thirdparty.common.CommonFGLCrossPromo;

public class OverlayFGLCrossPromo extends OverlayAdSdk
{
    boolean m_isConfigured;

    public OverlayFGLCrossPromo()
    {
        if (CommonFGLCrossPromo.getInstance().isConfigured() && OverlayAdSdk.canShow())
        {
            logDebug("configured");
            m_isConfigured = true;
        }
        else
            logDebug("overlays not configured");
    }

    @Override
    public String getSdkName()
    {
        return "FGLCrossPromo";
    }

    @Override
    public String getSdkId()
    {
        return "fgl_crosspromo";
    }

    @Override
    public String getSdkVersion()
    {
        String version = "0.0.0";

        try
        {
            version = "1.0.0";
        }
        catch (Exception ex)
        {
            Log.e("fgl.sdk.fgl_crosspromo", "exception getting version: " + ex.toString(), ex);
        }
        catch (Error er)
        {
            Log.e("fgl.sdk.fgl_crosspromo", "error getting version: " + er.toString(), er);
        }

        return version;
    }

    @Override
    public boolean showOverlay(Position position) {
        return showOverlay(position, null);
    }

    @Override
    public boolean showOverlay(Position position, String placementName)
    {
        boolean returnValue = false;

        try
        {
            Activity activity = Enhance.getForegroundActivity();
            // If no foreground activity is returned, the NullPointerException from getWindow is
            // caught below and the method returns false.
            View view = activity.getWindow().getDecorView().getRootView();

            Rect rectangle = new Rect();
            int overlayHeight = 150;
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();

            // Scales the base height of 150 by the horizontal dpi over the default density of 160.
            // With an xdpi of 320 it becomes 300 pixels, and with an xdpi of 240 it becomes 225.
            overlayHeight = Math.round(overlayHeight * (metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));

            view.getWindowVisibleDisplayFrame(rectangle);

            // For BOTTOM, the strip's top is the frame height minus the strip height: a frame 1920
            // pixels high and a 300-pixel strip give y = 1620. Any other position puts the strip
            // at y = 0.
            if (position == Position.BOTTOM)
                returnValue = showOverlay(0, rectangle.height() - overlayHeight, rectangle.width(), overlayHeight, placementName);
            else
                returnValue = showOverlay(0, 0, rectangle.width(), overlayHeight, placementName);
        }
        catch (Throwable t)
        {
            logError("error in showOverlay: " + t.toString(), t);
        }

        return returnValue;
    }

    @Override
    public boolean showOverlay(float x, float y, float width, float height)
    {
        return showOverlay(x, y, width, height, null);
    }

    @Override
    public boolean showOverlay(float x, float y, float width, float height, String placementName)
    {
        try
        {
            if (m_isConfigured && CrossPromoClient.getInstance().isAdReady())
            {
                // The client takes corner coordinates rather than a size, so the right and bottom
                // edges are passed as x plus width and y plus height. True is returned only when
                // this call is reached without throwing.
                CrossPromoClient.getInstance().showAdOverlay(x,
                        y,
                        width + x,
                        height + y,
                        100,
                        false,
                        CrossPromoClient.OverlayMode.PROMO_IMAGE);
                return true;
            }
        }
        catch (Throwable t)
        {
            logError("error in showOverlay: " + t.toString(), t);
        }

        return false;
    }

    @Override
    public void refreshOverlay()
    {
        if (m_isConfigured)
            CrossPromoClient.getInstance().advanceAdOverlay();
    }

    @Override
    public void hideOverlay()
    {
        if (m_isConfigured)
            CrossPromoClient.getInstance().hideAdOverlay(100);
    }
}

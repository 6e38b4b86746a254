/*
 * Adapts the cross-promo client's "more games" screen to the offerwall SDK interface, but only
 * when the shared cross-promo setup reports itself configured. The constructor registers a
 * listener that forwards the client's ready, unavailable and completed events to the base class,
 * then checks current readiness once. Show requests check the configured flag and live readiness
 * before opening the screen, and report the offerwall as unavailable otherwise.
 */
package com.sysafen.thirdparty.offerwall;

import com.sysafen.api.crosspromo.CrossPromoClient;
import com.sysafen.enhance.Log;
import com.sysafen.enhance.sdks.implementation.OfferwallSdk;
import com.sysafen.thirdparty.common.CommonFGLCrossPromo;

public class OfferwallFGLCrossPromo extends OfferwallSdk
{
    /**
     * Set only in the constructor. When it is false, no listener is registered with the client and
     * every show request reports unavailable.
     */
    boolean m_isConfigured;

    public OfferwallFGLCrossPromo()
    {
        if (CommonFGLCrossPromo.getInstance().isConfigured())
        {
            m_isConfigured = true;

            // Each event goes to the base class through the qualified OfferwallFGLCrossPromo.super
            // form, because a plain super inside this anonymous listener would refer to the
            // listener's own superclass.
            CrossPromoClient.getInstance().setOfferwallListener(new CrossPromoClient.OfferwallListener() {

                @Override
                public void onCrossPromoOfferwallReady() {

                    logDebug("onCrossPromoOfferwallReady");
                    OfferwallFGLCrossPromo.super.onOfferwallReady();
                }

                @Override
                public void onCrossPromoOfferwallUnavailable() {

                    logDebug("onCrossPromoOfferwallUnavailable");
                    OfferwallFGLCrossPromo.super.onOfferwallUnavailable();
                }

                @Override
                public void onCrossPromoOfferwallCompleted() {

                    logDebug("onCrossPromoOfferwallCompleted");
                    OfferwallFGLCrossPromo.super.onOfferwallCompleted();
                }
            });

            logDebug("offerwall configured");

            // Readiness is checked once, right after registering, so an offerwall that is already
            // ready is reported now rather than only through a later listener event.
            if (CrossPromoClient.getInstance().isMoreGamesReady())
            {
                logDebug("offerwall is initially ready");
                super.onOfferwallReady();
            }
        }
        else
            logDebug("offerwall not configured");
    }

    @Override
    public boolean showOfferwall()
    {
        return showOfferwall(null);
    }

    /**
     * The placement is not consulted. The result is false on every path, and the outcome is
     * reported through the showing or unavailable callbacks.
     */
    @Override
    public boolean showOfferwall(String placement)
    {
        if (m_isConfigured)
        {
            if (CrossPromoClient.getInstance().isMoreGamesReady())
            {
                logDebug("show offerwall");
                onOfferwallShowing();
                CrossPromoClient.getInstance().showMoreGames();
            }
            else
            {
                logDebug("not ready");
                OfferwallFGLCrossPromo.this.onOfferwallUnavailable();
            }
        }
        else
        {
            logDebug("not configured");
            OfferwallFGLCrossPromo.this.onOfferwallUnavailable();
        }

        return false;
    }

    @Override
    public void forceHide()
    {
        // no-op
    }

    @Override
    public String getSdkName()
    {
        return "FGLCrossPromo";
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
    public String getSdkId()
    {
        return "fgl_crosspromo";
    }

}

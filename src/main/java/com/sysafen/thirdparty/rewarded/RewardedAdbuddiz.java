/*
 * Connects the Adbuddiz rewarded-video API to the rewarded-ad SDK interface. The constructor runs
 * only when the metadata flag is on and the shared Adbuddiz setup exists and is configured; it
 * installs a delegate and starts the first fetch. The delegate's fetch results set or clear the
 * availability flag and report ready or unavailable for any placement. Each finished or abandoned
 * video reports completion and starts the next fetch. showRewardedAd plays a video only when both
 * flags are set; otherwise it reports a failed show, and it fetches first when configured.
 */
package com.sysafen.thirdparty.rewarded;

import android.app.Activity;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.Log;
import com.sysafen.enhance.sdks.implementation.RewardedAdSdk;
import com.sysafen.enhance.sdks.implementation.rewarded.Placement;
import com.sysafen.enhance.sdks.implementation.rewarded.RewardCallback;
import com.sysafen.enhance.sdks.implementation.rewarded.RewardType;
import com.sysafen.thirdparty.common.CommonAdbuddiz;

import fgl.com.purplebrain.adbuddiz.sdk.AdBuddiz;
import fgl.com.purplebrain.adbuddiz.sdk.AdBuddizRewardedVideoDelegate;
import fgl.com.purplebrain.adbuddiz.sdk.AdBuddizRewardedVideoError;

/**
 * Rewarded-video adapter for Adbuddiz. Availability is tracked in m_isRewardedAdAvailable, which
 * the delegate's fetch results set and showing an ad clears.
 */
public class RewardedAdbuddiz extends RewardedAdSdk
{
    boolean m_isRewardedAdAvailable;
    boolean m_isConfigured;

    public RewardedAdbuddiz()
    {
        // getInstance is tested for null before isConfigured is called on it, so a missing shared
        // setup falls to the not-configured branch instead of throwing.
        if (getBooleanMetadata("fgl.adbuddiz.rewarded_enable") && CommonAdbuddiz.getInstance() != null && CommonAdbuddiz.getInstance().isConfigured())
        {
            try
            {
                Activity activity = Enhance.getForegroundActivity();

                // The delegate is installed before the first fetch, so that fetch's result can
                // reach these handlers.
                AdBuddiz.RewardedVideo.setDelegate(new AdBuddizRewardedVideoDelegate()
                {
                    @Override
                    public void didFetch() {

                        logDebug("rewarded: didFetch");
                        m_isRewardedAdAvailable = true;
                        onRewardedAdReady(Placement.ANY);
                    }

                    @Override
                    public void didFail(AdBuddizRewardedVideoError adBuddizRewardedVideoError) {

                        logDebug("rewarded: didFail");
                        m_isRewardedAdAvailable = false;
                        onRewardedAdUnavailable(Placement.ANY);
                    }

                    @Override
                    public void didComplete() {

                        logDebug("rewarded: didComplete");
                        // Every completed ad is granted.
                        onRewardedAdGranted(0, RewardType.ITEM);
                        onRewardedAdCompleted();

                        logDebug("fetch next rewarded video");
                        // The next fetch uses whatever activity is in the foreground now, not the
                        // one captured at construction.
                        AdBuddiz.RewardedVideo.fetch(Enhance.getForegroundActivity());
                    }

                    // Unlike didComplete, this handler grants no reward; it only reports
                    // completion before fetching again.
                    @Override
                    public void didNotComplete() {
                        logDebug("didNotComplete");
                        onRewardedAdCompleted();

                        logDebug("fetch next rewarded video");
                        AdBuddiz.RewardedVideo.fetch(Enhance.getForegroundActivity());
                    }
                });

                logDebug("fetch rewarded video");
                // The flag is set before the fetch. If that fetch throws, the adapter stays
                // configured, and a later showRewardedAd with no ad available starts a new fetch.
                m_isConfigured = true;
                AdBuddiz.RewardedVideo.fetch(activity);
            }
            catch (Exception ex)
            {
                logDebug("exception initializing Adbuddiz rewarded ads: " + ex.toString());
                ex.printStackTrace();
            }
            catch (Error er)
            {
                logDebug("error initializing Adbuddiz rewarded ads: " + er.toString());
                er.printStackTrace();
            }
        }
        else
            logDebug("rewarded ads not configured");

    }

    @Override
    public boolean isAvailable(Placement placement)
    {
        // The placement is ignored: availability is one flag shared by all placements, and both
        // flags must be true.
        return m_isConfigured && m_isRewardedAdAvailable;
    }

    @Override
    public void forceHide()
    {
        // no-op
    }

    @Override
    public void showRewardedAd(RewardCallback callback, Placement placement)
    {
        // initCallbacks is called first, before any outcome is reported, on every path including
        // the not-configured one.
        initCallbacks(callback, placement);

        if (m_isConfigured)
        {
            try
            {
                Activity activity = Enhance.getForegroundActivity();
                if (m_isRewardedAdAvailable)
                {
                    AdBuddiz.RewardedVideo.show(activity);
                    // The shown ad is used up; the next didFetch makes one available again.
                    m_isRewardedAdAvailable = false;

                    onRewardedAdShowing(placement);
                }
                else
                {
                    // A fetch is started so that a later call may find an ad, but this call still
                    // reports failure at once.
                    AdBuddiz.RewardedVideo.fetch(activity);
                    logDebug("no rewarded ad is currently available");
                    onRewardedAdFailedToShow(placement);
                }
            }
            catch (Exception ex)
            {
                logError("exception showing Adbuddiz rewarded ad: " + ex.toString(), ex);
                onRewardedAdFailedToShow(placement);
            }
            catch (Error er)
            {
                logError("error showing Adbuddiz rewarded ad: " + er.toString(), er);
                onRewardedAdFailedToShow(placement);
            }
        }
        else
        {
            logDebug("not configured");
            onRewardedAdFailedToShow(placement);
        }
    }

    @Override
    public String getSdkName()
    {
        return "Adbuddiz";
    }

    @Override
    public String getSdkVersion()
    {
        String version = "0.0.0";

        try
        {
            // If the SDK call throws an Exception or an Error, it is logged and the "0.0.0"
            // default is returned.
            version = AdBuddiz.getVersion();
        }
        catch (Exception ex)
        {
            Log.e("fgl.sdk.adbuddiz", "exception in AdBuddiz.getVersion: " + ex.toString(), ex);
        }
        catch (Error er)
        {
            Log.e("fgl.sdk.adbuddiz", "error in AdBuddiz.getVersion: " + er.toString(), er);
        }

        return version;
    }

    @Override
    public String getSdkId()
    {
        return "adbuddiz";
    }

}

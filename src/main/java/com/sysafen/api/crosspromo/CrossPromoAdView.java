package com.sysafen.api.crosspromo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.tracking.EnhanceEvent;

import org.json.JSONObject;

/**
 * Full-screen view for one cross-promo ad, built from a Bundle with the ad JSON, a coin count and
 * icon and promo image bytes. It lays itself out in onSizeChanged, throbs the install button for
 * its first second, and reports open, fail, click and close to its listener.
 */
@SuppressLint("LongLogTag")
public class CrossPromoAdView extends View {

	CrossPromoAdViewListener m_listener;

	Activity m_hostActivity;

	JSONObject m_ad; // The ad we're currently showing

	int m_width, m_height; // Dimensions of the canvas we're running in
	boolean m_isPortrait; // True if portrait, else false
	
	// Click rectangles are in screenspace (i.e., they do not move based on e.g. a close button "click" state).
	Rect m_closeButtonRect = new Rect();
	Rect m_iconRect = new Rect();
	Rect m_titleTextRect = new Rect();
	Rect m_descriptionTextRect = new Rect();
	Rect m_promoRect = new Rect();
	Rect m_ctaButtonRect = new Rect();

	// Cross-promo text and image bits
	String m_appTitleText;
	String m_appDescriptionText;
	String m_ctaText = "Install now, fully free!"; // Generic text here, will be overridden once we parse the coins
	Bitmap m_iconBm;
	Bitmap m_promoBm;
	Bitmap m_closeButtonBm;
	
	// How many coins for installing in this customer's app (determines CTA button text)
	int m_installCoins;
	
	// Paints for the background and CTA button
	Paint m_backgroundPaint;
	Paint m_ctaButtonPaint;
	
	// Fonts, fonts, fonts!
	Typeface m_titleFont;
	Typeface m_descriptionFont;
	Typeface m_ctaButtonFont;
	TextPaint m_titleTextPaint;
	TextPaint m_descriptionTextPaint;
	TextPaint m_ctaButtonTextPaint;
	
	// Paint for the pieces with images in them
	Paint m_imagePaint; // just default now
	
	// State flags
	boolean m_bIdleTimerDisabled;
	boolean m_closeButtonIsDown;
	/**
	 * Never reset once true.
	 */
	boolean m_dismissed;
	
	long m_animStartMillis; // When we started the animation


	/**
	 * Any missing or unreadable input leaves the view dismissed and reports onAdFailed instead of
	 * onAdOpened. The listener may be null.
	 */
	public CrossPromoAdView(Activity activity, Bundle extras, CrossPromoAdViewListener listener) {
		super(activity);
		
		m_hostActivity = activity;
		m_listener = listener;

		// Parse the view data from the bundle we were passed.  If we fail doing this, dismiss now and tell our caller about it
		try {
			// "json" must hold packagename, title and short_description; a missing key throws and
			// takes the failure path.
			m_ad = new JSONObject(extras.getString("json"));
			Log.d("fgl.sdk.api.CrossPromoAdView", "ad is for "+m_ad.getString("packagename"));
			
			m_appTitleText = m_ad.getString("title");
			m_appDescriptionText = m_ad.getString("short_description");
			
			// getInt gives 0 when "coins" is absent, which keeps the free-install text.
			m_installCoins = extras.getInt("coins");

			// Decode the icon and promo images.
			byte[] iconImage = extras.getByteArray("icon");
			// A missing "icon" entry gives null, and reading its length throws into the failure
			// path; the same holds for "promo".
			m_iconBm = BitmapFactory.decodeByteArray(iconImage, 0, iconImage.length);
			byte[] promoImage = extras.getByteArray("promo");
			m_promoBm = BitmapFactory.decodeByteArray(promoImage, 0, promoImage.length);

			Log.d("fgl.sdk.api.CrossPromoAdView", "ad images decoded");
			// These logs also check the decode. decodeByteArray returns null for unreadable data,
			// and the NullPointerException here takes the failure path.
			Log.d("fgl.sdk.api.CrossPromoAdView", "icon is "+m_iconBm.getWidth()+"x"+m_iconBm.getHeight());
			Log.d("fgl.sdk.api.CrossPromoAdView", "promo is "+m_promoBm.getWidth()+"x"+m_promoBm.getHeight());
			
			// If we get a positive coin amount, use that.  if it isn't, we'll just leave the default text.
			if (m_installCoins > 0)
				m_ctaText = "Install and earn "+m_installCoins+" coins in this app!";
			else
				m_ctaText = "Install now, fully free!";
			
			// Look up the close button drawable by name in the host app's resources.
			m_closeButtonBm = BitmapFactory.decodeResource(getResources(), activity.getResources().getIdentifier("fgl_webview_close", "drawable", activity.getPackageName()));

			m_backgroundPaint = new Paint();
			m_backgroundPaint.setAntiAlias(true);
			
			m_titleFont = Typeface.defaultFromStyle(Typeface.BOLD);
			m_descriptionFont = Typeface.defaultFromStyle(Typeface.NORMAL);
			m_ctaButtonFont = Typeface.defaultFromStyle(Typeface.BOLD);
			
		    m_titleTextPaint = new TextPaint();
		    m_titleTextPaint.setColor(Color.WHITE);
		    m_titleTextPaint.setAntiAlias(true);
		    m_titleTextPaint.setTypeface(m_titleFont);

		    m_descriptionTextPaint = new TextPaint();
		    m_descriptionTextPaint.setColor(Color.LTGRAY);
		    m_descriptionTextPaint.setAntiAlias(true);
		    m_descriptionTextPaint.setTypeface(m_descriptionFont);

			m_ctaButtonTextPaint = new TextPaint();
		    m_ctaButtonTextPaint.setColor(Color.WHITE);
		    m_ctaButtonTextPaint.setAntiAlias(true);
		    m_ctaButtonTextPaint.setTypeface(m_ctaButtonFont);

		    m_ctaButtonPaint = new Paint();
		    m_ctaButtonPaint.setAntiAlias(true);

		    // Disable idle timer
			try {
				// Remember whether keep-screen-on was already set, so shutdown clears it only when
				// this view turned it on.
				m_bIdleTimerDisabled = (m_hostActivity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
				m_hostActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				Log.d("fgl.sdk.api.CrossPromoAdView", "idle timer disabled");
			} catch (Exception e) {
				Log.d("fgl.sdk.api.CrossPromoAdView", "exception setting idle timer: "+e.toString());
				e.printStackTrace();
			}

			// Reached only after every field and image has been read; any earlier exception
			// reports onAdFailed instead.
			if (m_listener != null)
				m_listener.onAdOpened(this, m_ad);

		} catch (Exception e) {
			Log.d("fgl.sdk.api.CrossPromoAdView", "exception in CrossPromoAdView constructor: "+e.toString());
			e.printStackTrace();
			// Once dismissed, touches, clicks and dismiss do nothing, so onViewClosed is never
			// reported after onAdFailed.
			m_dismissed = true;
			if (m_listener != null)
				m_listener.onAdFailed(this);
		}
		
		// Set even when parsing failed; onDraw bails before using it in that case.
		m_animStartMillis = System.currentTimeMillis();
	}
	/**
	 * Restores the keep-screen-on flag and recycles the bitmaps. Afterwards onSizeChanged and
	 * onDraw bail on their null and recycled checks, so the view draws nothing.
	 */
	public void shutdown() {
		// reset idle timer state
		try {
			if (!m_bIdleTimerDisabled) {
				// A zero value with the flag as mask clears just that flag and leaves the others
				// alone.
				m_hostActivity.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				Log.d("fgl.sdk.api.CrossPromoAdView", "idle timer enabled");
			}
		} catch (Exception e) {}
		
		try {
			if (m_closeButtonBm != null) {
				m_closeButtonBm.recycle();
				m_closeButtonBm = null;
			}
			if (m_promoBm != null) {
				m_promoBm.recycle();
				m_promoBm = null;
			}
			if (m_iconBm != null) {
				m_iconBm.recycle();
				m_iconBm = null;
			}
		} catch (Exception e) {
			Log.d("fgl.sdk.api.CrossPromoAdView", "exception in finalize: "+e.toString());
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Recomputes every rect and text size for the new size. Skipped entirely if the constructor
	 * failed or shutdown has run, which leaves all rects empty.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// If any one of the bitmaps is null or recycled, or the background paint structure hasn't been made, bail now.
		if (m_iconBm == null || m_iconBm.isRecycled()) return;
		if (m_promoBm == null || m_promoBm.isRecycled()) return;
		if (m_closeButtonBm == null || m_closeButtonBm.isRecycled()) return;
		if (m_backgroundPaint == null) return;
		
		try {
			m_width = w;
			m_height = h;
			// A square view counts as portrait.
			m_isPortrait = w <= h;
			
			// Update the shader to be the right size
			m_backgroundPaint.setShader(
							new LinearGradient(0, 0, 0, m_height, 0xff222222, 0xff555555, Shader.TileMode.MIRROR)
							);
	
			// Layout graphics
			// Two layouts, portrait and landscape.  These are really quite different, so some duplication of code is fine here.
			if (m_isPortrait) {
				int SpacingPixels;
		    	int StartY;
		    	
				// Close button is at top left, 7% the width of the screen
				int closeButtonWidth = (int)(m_width * 0.07);
				// Height follows the bitmap's aspect ratio. At 1080 wide, 1080 * 0.07 = 75.6
				// truncates to 75, and a 64x64 bitmap gives a 75x75 button.
				int closeButtonHeight = closeButtonWidth * m_closeButtonBm.getHeight() / m_closeButtonBm.getWidth();
				
				m_closeButtonRect.left = (int) (m_width * 0.013);
				// Same value as the left inset, so the button sits equally far from both edges.
				m_closeButtonRect.top = m_closeButtonRect.left;
				m_closeButtonRect.right = m_closeButtonRect.left + closeButtonWidth;
				m_closeButtonRect.bottom = m_closeButtonRect.top + closeButtonHeight;
				
				// Icon is 20% of width, promo is full width, and the buttons are 90% width.
				int iconWidth = (int)(m_width * 0.20);
				int iconHeight = iconWidth * m_iconBm.getHeight() / m_iconBm.getWidth();

				int promoWidth = m_width;
				int promoHeight = promoWidth * m_promoBm.getHeight() / m_promoBm.getWidth();
	
				// The CTA Button is centered horizontally, and aligned with the bottom of the screen.
				m_ctaButtonRect.left = (int)(m_width * 0.05);
				m_ctaButtonRect.right = (int)(m_width * 0.95);
				int ctaHeight = (int)(m_height * 0.09);
				m_ctaButtonRect.bottom  = (int)(m_height * 0.96);
				m_ctaButtonRect.top = m_ctaButtonRect.bottom - ctaHeight;

				// The title is multiline, possibly with resize.  We can't yet set up a bounds for it so we need to do the resize algorithmically.  
				// After that we can mostly calculate the positions inline here.
				Rect titleTextSize = resizeFont(m_appTitleText, m_titleTextPaint, m_width - iconWidth - (int)(m_width * 0.20), iconHeight);
				
				// The description is multiline, centered, possibly with resize.  The resize rectangle is 90% width, 10% height.  To resize we need to do the
				// resize algorithmically.  After that we can mostly calculate the positions inline here.
				Rect descriptionTextSize = resizeFont(m_appDescriptionText, m_descriptionTextPaint, (int)(m_width * 0.90), (int)(m_height * 0.10));
	
				// The CTA text is single line, bold, white, centered.  The resize rectangle is 90% width and 80% height.
				resizeFont(m_ctaText, m_ctaButtonTextPaint, (int) ((m_ctaButtonRect.right - m_ctaButtonRect.left) * 0.9), (int) ((m_ctaButtonRect.bottom - m_ctaButtonRect.top) * 0.8));
				
				// Figure out how much space the other items will take up.  Then, spread them out between
				// top and bottom.  Note that close button is at the top, so we account for that as 
				// being part of the otherItemsHeight
				int otherItemsHeight = 
						m_closeButtonRect.bottom +
						iconHeight +
						descriptionTextSize.height() +
						promoHeight +
						(m_height - m_ctaButtonRect.top);
	
				// We use a four-item layout style, the fourth item being at the bottom needs to hang out to the height of the CTA button so it lines
				// up nicely.
				SpacingPixels = (m_height - otherItemsHeight) / 4;
				// Layout starts below the close button, which is already counted in
				// otherItemsHeight. The four gaps fall above the icon row, between icon and
				// description, between description and promo, and between promo and the CTA
				// button. The title shares the icon's row, so it is not counted.
				StartY = m_closeButtonRect.bottom;
				
				// Gap plus icon plus title box; the icon's left edge is placed so this whole row
				// is centered.
				int titleRowWidth = (int)(m_width * 0.10) + iconWidth + titleTextSize.width();
						
				// now we know the size of all the components and the offset, position them in screen space
				m_iconRect.left = (m_width / 2) - (titleRowWidth / 2);
				m_iconRect.top = StartY + SpacingPixels;
				m_iconRect.right = m_iconRect.left + iconWidth;
				m_iconRect.bottom = m_iconRect.top + iconHeight;
				
				m_titleTextRect.left = m_iconRect.right + (int)(m_width * 0.10);
				// Centers the measured title height against the icon.
				m_titleTextRect.top = m_iconRect.top + (int)(Math.floor((m_iconRect.height()-titleTextSize.height())/2));
				m_titleTextRect.right = m_titleTextRect.left + titleTextSize.width();
				// The rect's height is the icon height, not the measured text height.
				m_titleTextRect.bottom = m_titleTextRect.top + iconHeight;
				
				m_descriptionTextRect.left = (m_width / 2)  - (descriptionTextSize.width()/2);
				m_descriptionTextRect.top = m_iconRect.bottom + SpacingPixels;
				m_descriptionTextRect.right = m_descriptionTextRect.left + descriptionTextSize.width();
				m_descriptionTextRect.bottom = m_descriptionTextRect.top + descriptionTextSize.height();
				
				m_promoRect.left = (m_width / 2)  - (promoWidth / 2);
				m_promoRect.top = m_descriptionTextRect.bottom + SpacingPixels;
				m_promoRect.right = m_promoRect.left + promoWidth;
				m_promoRect.bottom = m_promoRect.top + promoHeight;
				
				// CTA button has already been laid out.
			} else {
				// landscape!
				int SpacingPixels;
		    	int StartY;

		    	// Close button is at top right.  Wide-screen close buttons are 3.9% the width of the screen
				int closeButtonWidth = (int)(m_width * 0.039);
				int closeButtonHeight = closeButtonWidth * m_closeButtonBm.getHeight() / m_closeButtonBm.getWidth();
				m_closeButtonRect.left = (int) (m_width - closeButtonWidth - (m_width * 0.013));
				m_closeButtonRect.top = (int) (m_width * 0.013);
				m_closeButtonRect.right = m_closeButtonRect.left + closeButtonWidth;
				m_closeButtonRect.bottom = m_closeButtonRect.top + closeButtonHeight;

				// Landscape sizes the icon from the screen height and derives its width from the
				// aspect ratio.
				int iconHeight = (int)(m_height * 0.20);
				int iconWidth =  m_iconBm.getWidth() * iconHeight / m_iconBm.getHeight();

				int promoWidth = (int)(m_width * 0.5);
				int promoHeight = promoWidth * m_promoBm.getHeight() / m_promoBm.getWidth();
				
				// If the promo is too tall, override to be the maximum 35% of the height
				if (promoHeight > m_height * 0.35) {
					promoHeight = (int)(m_height * 0.35);
					promoWidth = promoHeight * m_promoBm.getWidth() / m_promoBm.getHeight();
				}
	
				// The CTA Button is centered horizontally and aligned with the bottom of the screen
				// It's 15% of the screen high.  It's 50% of the screen wide if we aren't a coins app, 
				// or 70% of the screen wide if we are.
				if (m_installCoins > 0) {
					// The coins text is longer, so the button grows to 70% of the width instead of
					// 50%.
					m_ctaButtonRect.left = (int)(m_width * 0.15);
					m_ctaButtonRect.right = (int)(m_width * 0.85);
				} else {
					m_ctaButtonRect.left = (int)(m_width * 0.25);
					m_ctaButtonRect.right = (int)(m_width * 0.75);
				}

				int ctaHeight = (int)(m_height * 0.15);
				m_ctaButtonRect.bottom  = (int)(m_height * 0.93);
				m_ctaButtonRect.top = m_ctaButtonRect.bottom - ctaHeight;

				// The title is multiline, possibly with resize.  We can't yet set up a bounds for it so we need to do the resize algorithmically.  
				// After that we can mostly calculate the positions inline here.
				Rect titleTextSize = resizeFont(
						m_appTitleText, m_titleTextPaint,
						m_width - 
								iconWidth - 
								(int)(m_width * 0.056) - 
								m_closeButtonRect.width() -
								(int)(m_width * 0.056),
						iconHeight);
				
				// The description is multiline, centered, possibly with resize.  The resize rectangle is the width minus 5.6%, and
				// the promo height capped at 7.5% of the screen height.  After that we can mostly calculate the positions inline here.
				int fixedHeight = promoHeight;
				// Description box height is the smaller of the promo height and 7.5% of the screen
				// height.
				if (promoHeight > (m_height * 0.075))
					fixedHeight = (int)(m_height * 0.075);
				Rect descriptionTextSize = resizeFont(
						m_appDescriptionText,
						m_descriptionTextPaint,
						(int)(m_width - (m_width * 0.056)),
						fixedHeight);
	
				// The CTA text is single line, bold, white, centered.  The resize rectangle is 90% width and 80% height.
				resizeFont(m_ctaText, m_ctaButtonTextPaint, (int) ((m_ctaButtonRect.right - m_ctaButtonRect.left) * 0.9), (int) ((m_ctaButtonRect.bottom - m_ctaButtonRect.top) * 0.8));
				
				// Figure out how much empty screen space to measure down from the top and up from the bottom (ctabutton).  We do this by adding up
				// how high the three keyline items are, and subtracting it from the total screen height.  We then divide that up into the number
				// of spaces between the keylines (i.e., number of keylines + 1)
				int otherItemsHeight = 
						descriptionTextSize.height() +
						iconHeight + 
						promoHeight +
						(m_height - m_ctaButtonRect.top);
	
				// Same four gaps as portrait, but measured from the top edge because StartY is 0,
				// so the close button is not counted.
				SpacingPixels = (m_height - otherItemsHeight) / 4;
				StartY = 0;
				// Negative gaps would pull each item up over the one before it; clamped, the items
				// touch instead.
				if (SpacingPixels < 0) {
					Log.d("fgl.sdk.api.CrossPromoAdView", "landscape: spacing was "+SpacingPixels);
					SpacingPixels = 0;
				}
				
				// Width of the row with the icon and title.
				int titleRowWidth =
						(int)(m_width * 0.056) +
						iconWidth + 
						titleTextSize.width();
						
				// now we know the size of all the components and the offset, position them in screen space
				m_iconRect.left = (int)(m_width * 0.056);
				m_iconRect.top = StartY + SpacingPixels;
				m_iconRect.right = m_iconRect.left + iconWidth;
				m_iconRect.bottom = m_iconRect.top + iconHeight;
				
				m_titleTextRect.left = m_iconRect.right + (int)(m_width * 0.056);
				m_titleTextRect.top = m_iconRect.top + (int)(Math.floor((m_iconRect.height()-titleTextSize.height())/2));
				m_titleTextRect.right = m_titleTextRect.left + titleTextSize.width();
				m_titleTextRect.bottom = m_titleTextRect.top + iconHeight;
				
				m_descriptionTextRect.left = (m_width / 2)  - (descriptionTextSize.width()/2);
				m_descriptionTextRect.top = m_iconRect.bottom + SpacingPixels;
				m_descriptionTextRect.right = m_descriptionTextRect.left + descriptionTextSize.width();
				m_descriptionTextRect.bottom = m_descriptionTextRect.top + descriptionTextSize.height();
				
				m_promoRect.left = (m_width / 2)  - (promoWidth / 2);
				m_promoRect.top = m_descriptionTextRect.bottom + SpacingPixels;
				m_promoRect.right = m_promoRect.left + promoWidth;
				m_promoRect.bottom = m_promoRect.top + promoHeight;
				
				// CTA button has already been laid out.
			}
			
			// Update the various paints that might have changed
			m_ctaButtonPaint.setShader(
									new LinearGradient(0, 0, 0, m_ctaButtonRect.height(), 0xff446643, 0xff779978, Shader.TileMode.MIRROR)
									);
		} catch (Exception e) {
			Log.d("fgl.sdk.api.CrossPromoAdView", "exception in onSizeChanged:"+e.toString());
			e.printStackTrace();
		}
		
		}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// If the user is over the close button, dismiss; anywhere else counts as a click.
		float ex = event.getX();
		float ey = event.getY();

		// Close rect is a little larger in the screen space than in image space, so you can just nip the X in the corner to close it.
		float fudgePixels;
		boolean bHitClose = false;

		// Either way the slack is 1.8% of the screen's shorter side.
		if (m_isPortrait)
			fudgePixels = (int)(m_width * 0.018);
		else
			fudgePixels = (int)(m_height * 0.018);
			
		// After dismissal touches are still consumed but do nothing. The close zone is the whole
		// corner: in portrait, every point left of the button's right edge and above its bottom
		// edge, plus slack; in landscape, every point right of its left edge and above its bottom
		// edge.
		if (!m_dismissed) {
			// Hit tests
			if (m_isPortrait) {
				// For portrait top left X button
				if ((m_closeButtonBm != null && !m_closeButtonBm.isRecycled()) && (ex < m_closeButtonRect.right+fudgePixels) && (ey < m_closeButtonRect.bottom+fudgePixels))
					bHitClose = true;
			} else {
				// Landscape top right X button, note it's elsewhere horizontally than the portrait version
				if ((m_closeButtonBm != null && !m_closeButtonBm.isRecycled()) && (ex >= m_closeButtonRect.left-fudgePixels) && (ey < m_closeButtonRect.bottom+fudgePixels))
					bHitClose = true;
			}
				
				
			// Pressing only shows the X as pressed; the action waits for the lift.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (bHitClose)
					setCloseButtonState(true);
			}
			
			// Close versus install is decided by where the finger lifts, not where it went down.
			// Other actions, such as moves, change nothing.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				setCloseButtonState(false);
				if (!bHitClose)
					performClick();
				else
					dismiss();
			}
			
		}
		
		// Return true to flag to the OS that we've "handled" this
		return true;
	}

	@Override
	public boolean onKeyUp (int keyCode, KeyEvent event) {
		boolean bHandled = false;
		
		// Back button is exactly the same as clicking the X
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Same path as the X; a later back press changes nothing.
			dismiss();
			bHandled = true;
		} else
			bHandled = super.onKeyUp(keyCode, event); // standard behavior is to not process it, which will let whatever's underneath process it

		return bHandled;
	}

	/**
	 * dismiss may already have run, for example from performClick; its guard keeps onViewClosed to
	 * one call.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		// If we've lost focus, dismiss
		if (!hasWindowFocus)
			dismiss();
	}

	public void dismiss() {
		// onViewClosed is reported at most once, whichever of close button, back key, focus loss
		// or install click comes first.
		if (!m_dismissed) {
			Log.d("fgl.sdk.api.CrossPromoAdView", "closed by user");
			m_dismissed = true;
			if (m_listener != null)
				m_listener.onViewClosed(this);
		}
	}

	void setCloseButtonState(boolean bDown) {
		// If we've changed the close button state, invalidate().
		if (m_closeButtonIsDown != bDown) {
			m_closeButtonIsDown = bDown;
			invalidate();
		}
	}
	
	@Override
	public boolean performClick() {
		// Attempt to launch the relevant market, amazon or whatever intent.  Then dismiss regardless (unless we're already dismissed).
		// NOTE that we only bother doing any of this work if we haven't dismissed already.

		if (!m_dismissed) {
			// onAdClicked fires before the link is read, so it is reported even when the launch
			// fails.
			try {
				// Tell our listener about the click.
				if (m_listener != null)
					m_listener.onAdClicked(this, m_ad);

				// remove https: from front (if present), add market:// to front
				String strPackageName = m_ad.getString("packagename");
				Log.d("fgl.sdk.api.CrossPromoAdView", "install game: "+strPackageName);

				String strAmazonHttpPrefix = "http://www.amazon.com/gp/mas/dl/android?";
				String strGoogleHttpsPrefix = "https://play.google.com/store/apps/details?";

				String strInstallLink;
				String strMarket = Enhance.getAppMarket();
				
				// The Amazon link is used only when the app market is "amazon" and the ad has one.
				// Otherwise install_link is required, and a missing one lands in the catch.
				if (strMarket!= null && strMarket.equals("amazon") && m_ad.has("install_link_amazon"))
					strInstallLink = m_ad.getString("install_link_amazon");
				else
					strInstallLink = m_ad.getString("install_link");
				Log.d("fgl.sdk.api.CrossPromoAdView", "install link: "+strInstallLink);

				// Replace the start of the string with appropriate app launch stems.  Otherwise, just leave it on as you received it.
				if (strInstallLink.startsWith(strGoogleHttpsPrefix)) {
					strInstallLink = "market://details?"+strInstallLink.substring(strGoogleHttpsPrefix.length());
					Log.d("fgl.sdk.api.CrossPromoAdView", "rewritten as market link: "+strInstallLink);
				} else if (strInstallLink.startsWith(strAmazonHttpPrefix)) {
					strInstallLink = "amzn://apps/android?"+strInstallLink.substring(strAmazonHttpPrefix.length());
					Log.d("fgl.sdk.api.CrossPromoAdView", "rewritten as amzn link: "+strInstallLink);
				}
				
				
				EnhanceEvent.getInstance().logSessionEvent("e_crosspromo_install", "interstitial", strPackageName);
	
				// Launch the intent to actually go get the app
				Intent MarketIntent = new Intent(Intent.ACTION_VIEW);
				MarketIntent.setData(Uri.parse(strInstallLink));
				// If no app can handle the URI, the exception is caught and the view still
				// dismisses below.
				m_hostActivity.startActivity(MarketIntent);
			} catch (Exception e) {
				// failed to launch the intent for whatever reason.
				Log.d("fgl.sdk.api.CrossPromoAdView", "exception launching market intent: "+e.toString());
				e.printStackTrace();
			}
	
			// dismiss ourselves now regardless.
			dismiss();
		}
		// Called even after dismissal, so click listeners and accessibility still see the click.
		return super.performClick();
	}
	
	// Measure a piece of text in a fixed size rectangle, adjusting the font size down until it fits.
	// Return a Rect with the measured width and height.
	protected Rect resizeFont(String measuredText, TextPaint textPaint, int realWidth, int realHeight) {
		// Starts with a text size equal to the box height and shrinks it until the wrapped text is
		// no taller than realHeight. The final size stays set on textPaint, and onDraw draws with
		// it, so layout must run before text is drawn. The step depends on the overflow. With
		// realHeight 216 and a wrapped height of 400, the 184-pixel overflow lowers the size by
		// 25, to 191.
		float textSize = realHeight;
		Rect result = new Rect(0,0,0,0);
		boolean bTooBig;
		
		do {
			textPaint.setTextSize(textSize);
			StaticLayout wrappedTextLayout = new StaticLayout(
	                measuredText, textPaint, realWidth /* layout width */, Layout.Alignment.ALIGN_CENTER, /* align, if any */
	                1.0f, 0, false);

			// StaticLayout reports the layout width it was given, so the returned width is always
			// realWidth, not the width of the longest line.
			result.right = wrappedTextLayout.getWidth();
			result.bottom = wrappedTextLayout.getHeight();
			int wrappedTextHeight = wrappedTextLayout.getHeight();
			bTooBig = wrappedTextHeight > realHeight;
			if (bTooBig) {
				if (wrappedTextHeight - realHeight >= 100)
					textSize -= 25;
				else if (wrappedTextHeight - realHeight >= 40)
					textSize -= 10;
				else
					textSize -= 1;
			}
		} while (bTooBig);
		
		return result;
	}

	@SuppressLint({ "DrawAllocation", "DefaultLocale" })
	@Override
	protected void onDraw(Canvas canvas) {
		// If any one of the bitmaps is null or recycled, or the background paint structure hasn't been made, bail now.
		if (m_iconBm == null || m_iconBm.isRecycled()) return;
		if (m_promoBm == null || m_promoBm.isRecycled()) return;
		if (m_closeButtonBm == null || m_closeButtonBm.isRecycled()) return;
		if (m_backgroundPaint == null) return;

		// Calculate how long we've been running
		long curAnimTime = System.currentTimeMillis() - m_animStartMillis;
		float fCtaButtonScale = 1.0f; // scale for CTA button
		
		// Keeps the elapsed time in 0 to 1000 ms even if the clock moves backwards.
		if (curAnimTime < 0)
			curAnimTime = 0;
		if (curAnimTime > 1000)
			curAnimTime = 1000;
		
		// instanceof is false only when m_hostActivity is null. cos(t * 6π / 1000) gives three
		// throbs in the first second, with the scale between 0.6 and 1.0. It starts and ends at
		// scale 1.0, so there is no jump when the animation stops.
		if (curAnimTime < 1000 && (m_hostActivity instanceof Activity)) {
			// Throb the CTA button a little
			fCtaButtonScale = 0.8f + (0.2f * (float)Math.cos(((curAnimTime * Math.PI * 6.0) / 1000.0)));
		}

		canvas.drawPaint(m_backgroundPaint);
	
		// Draw the close button, adjust for button down state
		canvas.save();
		// Drawing around the origin after moving to the button's center makes the pressed 0.9
		// scale shrink it about its center, not its corner.
		canvas.translate(
				m_closeButtonRect.left + ((m_closeButtonRect.right - m_closeButtonRect.left) / 2),
				m_closeButtonRect.top + ((m_closeButtonRect.bottom - m_closeButtonRect.top) / 2)
				);
		if (m_closeButtonIsDown)
			canvas.scale(0.9f, 0.9f);
		canvas.drawBitmap(
				m_closeButtonBm,
				null,
				new Rect(-(m_closeButtonRect.right - m_closeButtonRect.left)/ 2,
						 -(m_closeButtonRect.bottom - m_closeButtonRect.top)/ 2,
						 -(m_closeButtonRect.right - m_closeButtonRect.left)/ 2 + (m_closeButtonRect.right - m_closeButtonRect.left),
						 -(m_closeButtonRect.bottom - m_closeButtonRect.top)/ 2 + (m_closeButtonRect.bottom - m_closeButtonRect.top)
						 ),
				m_imagePaint
				);
		canvas.restore();
		
		// Draw the icon
		canvas.save();
		canvas.translate(m_iconRect.left, m_iconRect.top);
		canvas.drawBitmap(m_iconBm, null, new Rect(0, 0, m_iconRect.width(), m_iconRect.height()), m_imagePaint);
		canvas.restore();
		
		// Make a static layout for the title text and just draw it here, it should fit
		StaticLayout textLayout = new StaticLayout(
                m_appTitleText, m_titleTextPaint, m_titleTextRect.width() /* layout width */, Layout.Alignment.ALIGN_NORMAL, /* align, if any */
                1.0f, 0, false);
		// Drawn with the text size resizeFont left on m_titleTextPaint during layout.
		canvas.save();
		canvas.translate(m_titleTextRect.left, m_titleTextRect.top);
		textLayout.draw(canvas);
		canvas.restore();

		// Make a static layout for the description text
		textLayout = new StaticLayout(
                m_appDescriptionText, m_descriptionTextPaint, m_descriptionTextRect.width() /* layout width */, Layout.Alignment.ALIGN_CENTER, /* align, if any */
                1.0f, 0, false);
		canvas.save();
		canvas.translate(m_descriptionTextRect.left, m_descriptionTextRect.top);
		textLayout.draw(canvas);
		canvas.restore();
		
		
		// Draw the promo image
		canvas.save();
		canvas.translate(m_promoRect.left, m_promoRect.top);
		canvas.drawBitmap(m_promoBm, null, new Rect(0, 0, m_promoRect.width(), m_promoRect.height()), m_imagePaint);
		canvas.restore();
		
		// Draw the CTA rounded rectangle, scaled around its center, with the CTA text centered vertically inside it.
		textLayout = new StaticLayout(m_ctaText, m_ctaButtonTextPaint, m_ctaButtonRect.width(), Layout.Alignment.ALIGN_CENTER, 1.0f, 0, false);
		canvas.save();
		// Move to the button center, scale, then move back by half its size, so the throb scales
		// about the center.
		canvas.translate(m_ctaButtonRect.left + (m_ctaButtonRect.width() / 2), m_ctaButtonRect.top + (m_ctaButtonRect.height() / 2));
		canvas.scale(fCtaButtonScale,fCtaButtonScale);
		canvas.translate(-(m_ctaButtonRect.width() / 2), -(m_ctaButtonRect.height() / 2));
		// The button gradient runs from 0 to the button height, matching these local coordinates
		// where the rect is drawn from 0,0.
		float buttonCornerRadius = m_ctaButtonRect.height() * 0.1f;
		
		// rounded rectangle CTA button
		canvas.drawRoundRect(new RectF(0, 
				                       0,  
				                       m_ctaButtonRect.width(),  
				                       m_ctaButtonRect.height()), 
				                       buttonCornerRadius, 
				                       buttonCornerRadius, 
				                       m_ctaButtonPaint);
		// Centers the text vertically inside the same scaled frame, so it throbs with the button.
		canvas.translate(0, (int)(Math.floor(((m_ctaButtonRect.height()-textLayout.getHeight())/2))));
		textLayout.draw(canvas);
		canvas.restore();

		// If we've been running for less than a second, schedule another draw to keep us animating.
		if (curAnimTime < 1000 && m_hostActivity instanceof Activity)
		{
		    // Posts the next invalidate, keeping frames coming until one second has passed; after
		    // that the view redraws only when something else invalidates it.
		    m_hostActivity.runOnUiThread(new Runnable() {
		        public void run() {
		           invalidate();
		        }
		    });

		}
	}
}

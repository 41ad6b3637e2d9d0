/*
 * Connects callbacks from pages shown in a WebView to the app's screens. Detail requests become
 * calls on the hosting activity or a detail intent, status text becomes a short message on the UI
 * thread, view names become KlackViewEnum navigation, and the FAQ and share requests start
 * activities. Page-load, scale and size events push the view's width, height, orientation flag and
 * scale into the page's pitWeb.onSizeChanged function. A custom WebView that has PIT resize events
 * turned off gets none of these pushes. One shared instance is handed out through getInstance.
 */
package de.evlator.klack.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.webkit.WebView;

import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.app.AbstractKlackActivity;
import de.evlator.gong.app.ShareActivity;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.ui.GenericWebViewClient;
import de.evlator.util.Log;
import de.jalvevia.R;

public class TelePITCallback extends GenericWebViewClient.AbstractPITCallback {

	private static TelePITCallback mInstance;

	/**
	 * Creates the shared instance lazily; synchronized so that two threads calling it first at the
	 * same time still end up with a single instance.
	 */
	static public synchronized GenericWebViewClient.AbstractPITCallback getInstance() {
		if (mInstance == null) {
			mInstance = new TelePITCallback();
		}
		return mInstance;
	}

	@Override
	public boolean onAddToWatchlist(final WebView aWebView, final long aBroadcastId,
			final int aStartTime) {
		// Watchlist additions are not handled here, and false reports that.
		return false;
	}

	@Override
	public boolean onRemoveFromWatchlist(final WebView aWebView, final long aBroadcastId,
			final int aStartTime) {
		// Removal delegates to the add handler, so both always give the same result.
		return onAddToWatchlist(aWebView, aBroadcastId, aStartTime);
	}

	@Override
	public boolean onShowDetails(Context aContext, WebView aWebView, long aBroadcastId) {
		// -1 means no start time, because the four-argument version only puts start times above 0
		// into the intent.
		return onShowDetails(aContext, aWebView, aBroadcastId, -1);
	}

	@Override
	public boolean onShowDetails(Context aContext, WebView aWebView, long aBroadcastId,
			int aStartTime) {
		// A phone activity first gets the chance to show the details itself, with the page's
		// original URL. Only when it returns false is a ProgramDetailActivityPhone started.
		if (aContext instanceof AbstractKlackActivityPhone) {
			if (((AbstractKlackActivityPhone) aContext).onShowDetails(aBroadcastId, aStartTime,
					aWebView != null ? aWebView.getOriginalUrl() : null)) {
				return true;
			}
			Intent aIntent = AbstractKlackActivityPhone.createIntent(aContext,
					ProgramDetailActivityPhone.class);
			if (aWebView != null)
				aIntent.putExtra(AbstractDetailActivityPhone.EXTRA_DETAILS_URL,
						aWebView.getOriginalUrl());
			aIntent.putExtra(AbstractDetailActivityPhone.EXTRA_DETAILS_ID, aBroadcastId);
			// A start time of 0 or less, such as the -1 default, is left out of the extras.
			if (aStartTime > 0)
				aIntent.putExtra(AbstractDetailActivityPhone.EXTRA_DETAILS_STARTTIME, aStartTime);
			aContext.startActivity(aIntent);
			return true;
		} else if (aContext instanceof AbstractKlackActivityTablet) {
			return ((AbstractKlackActivityTablet) aContext).onShowDetails(aBroadcastId,
					aStartTime);
		}
		return false;
	}

	@Override
	public void onStatusText(final WebView aWebView, final String aText) {
		final Context aContext = aWebView.getContext();
		if (aContext instanceof AbstractKlackActivity) {
			// the message must be shown from the UI thread
			if (aContext.getMainLooper().getThread() != Thread.currentThread()) {
				((AbstractKlackActivity) aContext).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						TelePITCallback.this.onStatusText(aWebView, aText);
					}
				});
				// Returning here keeps the background thread from touching the activity; the
				// posted call does the work once it is on the main thread.
				return;
			}
			((AbstractKlackActivity) aContext).setShortMessage(aText, Long.MAX_VALUE);
		}
	}

	@Override
	public String getAppVersion(Context aContext) {
		return AbstractApplication.getAppVersion(aContext);
	}

	@Override
	public boolean onShowFaq(WebView aWebView) {
		final Resources aResources = aWebView.getContext().getResources();
		// The FAQ URL from resources goes through formatDevUrl before it is opened in the in-app
		// browser.
		InAppBrowserActivity.startActivity(aWebView.getContext(),
				AbstractApplication.formatDevUrl(aWebView.getContext(),
						aResources.getString(R.string.url_faq)), false);
		return true;
	}

	@Override
	public boolean onShare(final Context aContext, final WebView aWebView,
			final String aTitle, final String aText, final String aImage, final String aUrl) {
		final Intent aIntent = ShareActivity.createIntent(aContext, aTitle, aText, aImage, aUrl);

		// The share intent is started from the WebView's own context, not from aContext.
		aWebView.getContext().startActivity(aIntent);
		return true;
	}

	@Override
	public boolean onReceivedError(Context aContext, WebView aWebView, int aErrorCode,
			String aDescription, String aFailingUrl) {
		return false;
	}

	@Override
	public void onPageLoaded(Context aContext, WebView aWebView) {
		// Only the custom WebView can opt out; a plain WebView always gets the push. For example,
		// a 1280x800 landscape view at scale 1.0 runs pitWeb.onSizeChanged(1280,800,1,1.0). The
		// typeof check keeps pages without pitWeb from throwing.
		if ((aWebView instanceof de.evlator.gong.ui.WebView)
				&& (!((de.evlator.gong.ui.WebView) aWebView).isPITOnResizeEventEnabled()))
			return;
		aWebView.loadUrl("javascript:(function(){if(typeof pitWeb!=='undefined'){pitWeb.onSizeChanged("
				+ aWebView.getWidth()
				+ ","
				+ aWebView.getHeight()
				+ ","
				+ (aWebView.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "1"
						: "0") + "," + aWebView.getScale() + ");}})();");
	}

	@Override
	public void onScaleChanged(WebView aWebView, float oldScale, float newScale) {
		if ((aWebView instanceof de.evlator.gong.ui.WebView)
				&& (!((de.evlator.gong.ui.WebView) aWebView).isPITOnResizeEventEnabled()))
			return;
		// Passes the newScale from the event rather than reading the scale back from the view.
		aWebView.loadUrl("javascript:(function(){if(typeof pitWeb!=='undefined'){pitWeb.onSizeChanged("
				+ aWebView.getWidth()
				+ ","
				+ aWebView.getHeight()
				+ ","
				+ (aWebView.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "1"
						: "0") + "," + newScale + ");}})();");
	}

	@Override
	public void onSizeChanged(WebView aWebView, int w, int h, int oldw, int oldh) {
		if ((aWebView instanceof de.evlator.gong.ui.WebView)
				&& (!((de.evlator.gong.ui.WebView) aWebView).isPITOnResizeEventEnabled()))
			return;
		// Uses the new w and h from the event instead of the view's current getters.
		aWebView.loadUrl("javascript:(function(){if(typeof pitWeb!=='undefined'){pitWeb.onSizeChanged("
				+ w
				+ ","
				+ h
				+ ","
				+ (aWebView.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "1"
						: "0") + "," + aWebView.getScale() + ");}})();");
	}

	@Override
	public boolean onShowView(Context aContext, WebView aWebView, String aView) {
		// The view name must match a KlackViewEnum constant exactly, since valueOf is
		// case-sensitive. An unknown name is logged and still returns true, as do a null name and
		// a context that is not a Klack activity.
		if (aView != null && (aContext instanceof AbstractKlackActivity)) {
			KlackViewEnum aViewEnum = null;
			try {
				aViewEnum = KlackViewEnum.valueOf(aView);
			} catch (IllegalArgumentException e) {
				Log.e(this, e);
				return true;
			}
			((AbstractKlackActivity) aContext).onShowKlackView(aViewEnum);
		}
		return true;
	}

	@Override
	public boolean onShowRepetition(WebView aWebView, long aId) {
		return false;
	}

	@Override
	public boolean onShowGallery(WebView aWebView, long aId) {
		return false;
	}
}

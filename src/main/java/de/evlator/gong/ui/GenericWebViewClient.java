package de.evlator.gong.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Browser;
import android.text.TextUtils;
import android.util.Base64;
import android.view.ViewConfiguration;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.app.AbstractKlackActivity;
import de.evlator.gong.app.InterstitialActivity;
import de.evlator.gong.app.NetworkDownActivity;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.gong.model.session.SessionHandler;
import de.evlator.net.NetworkStatusTracker;
import de.evlator.teleepg.base.R;
import de.evlator.ui.dialog.MessageDialog;
import de.evlator.util.DebugFlags;
import de.evlator.util.Helper;
import de.evlator.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.json.JSONObject;

public class GenericWebViewClient extends WebViewClient {

	/**
	 * Callback für Pit Urls
	 */
	public static abstract class AbstractPITCallback {

		/**
		 * Time of the last accepted pit URL, from SystemClock.elapsedRealtime; the starting zero
		 * lets the first call through.
		 */
		private long			mTime	= 0;

		/**
		 * @return 	die Version der Anwendung
		 */
		public abstract String getAppVersion(Context pContext);

		public abstract void onStatusText(WebView pWebView, String pText);

		public abstract void onPageLoaded(Context pContext, WebView pWebView);

		public abstract boolean onShowView(Context pContext, WebView pWebView, String pUrl);

		public abstract boolean onShowDetails(Context pContext, WebView pWebView, long pPId);

		public abstract boolean onShowDetails(Context pContext, WebView pWebView, long pSId, int pStartTime);

		public abstract boolean onShowRepetition(WebView pWebView, long pSId);

		public abstract boolean onAddToWatchlist(WebView pWebView, long pPId, int pSId);

		public abstract boolean onRemoveFromWatchlist(WebView pWebView, long pPId, int pSId);

		public abstract boolean onShowGallery(WebView pWebView, long pPId);

		public abstract boolean onShare(Context pContext, WebView pWebView, String pTitle, String pDescription, String pCategory, String pPicture);

		public abstract boolean onShowFaq(WebView pWebView);

		public boolean onPITUrl(Context pContext, WebView pWebView, String pUrl) {
			// Mehrfachauslösung innerhalb kurzer Zeit ignorieren
			long oTime = SystemClock.elapsedRealtime();
			// A call within the jump-tap timeout of the last accepted one is reported as handled,
			// so no dialog appears for the duplicate; mTime only moves on accepted calls.
			if (this.mTime + ViewConfiguration.getJumpTapTimeout() >= oTime) return true;
			this.mTime = oTime;

			if (pUrl.startsWith("showDetails/")) {
				// substring(12) drops "showDetails/"; one segment is passed as a single long id,
				// two as a long plus an int, e.g. "showDetails/42/1800" calls onShowDetails(...,
				// 42, 1800); any other count falls through to false.
				String[] oParam = Helper.split(pUrl.substring(12), '/');
				if (oParam.length == 1) {
					try {
						return this.onShowDetails(pContext, pWebView, Long.parseLong(oParam[0]));
					} catch (NumberFormatException e) {
						Log.e(this, "pit://" + pUrl, e);
					}
				} else
					if (oParam.length == 2) {
						try {
							return this.onShowDetails(pContext, pWebView, Long.parseLong(oParam[0]), Integer.parseInt(oParam[1]));
						} catch (NumberFormatException e) {
							Log.e(this, "pit://" + pUrl, e);
						}
					}
			} else
				if (pUrl.startsWith("showRepetition/")) {
					try {
						// substring(15) drops "showRepetition/", and the whole rest must parse as
						// a long, so a trailing slash makes it fail and return false.
						return this.onShowRepetition(pWebView, Long.parseLong(pUrl.substring(15)));
					} catch (NumberFormatException e) {
						Log.e(this, "pit://" + pUrl, e);
					}
				} else
					if (pUrl.startsWith("addToWatchlist/")) {
						// "addToWatchlist/" is 15 characters; exactly two segments, a long and an
						// int, are required.
						String[] oParam = Helper.split(pUrl.substring(15), '/');
						if (oParam.length == 2) {
							try {
								return this.onAddToWatchlist(pWebView, Long.parseLong(oParam[0]), Integer.parseInt(oParam[1]));
							} catch (NumberFormatException e) {
								Log.e(this, "pit://" + pUrl, e);
							}
						}
					} else
						if (pUrl.startsWith("removeFromWatchlist/")) {
							// "removeFromWatchlist/" is 20 characters; like add, it needs exactly
							// two segments.
							String[] oParam = Helper.split(pUrl.substring(20), '/');
							if (oParam.length == 2) {
								try {
									return this.onRemoveFromWatchlist(pWebView, Long.parseLong(oParam[0]), Integer.parseInt(oParam[1]));
								} catch (NumberFormatException e) {
									Log.e(this, "pit://" + pUrl, e);
								}
							}
						} else
							if (pUrl.startsWith("showGallery/")) {
								try {
									return this.onShowGallery(pWebView, Long.valueOf(pUrl.substring(12)));
								} catch (NumberFormatException e) {
									Log.e(this, "pit://" + pUrl, e);
								}
							} else
								if (pUrl.startsWith("share/")) {
									try {
										// The text after "share/" goes through inflate; a null
										// result from bad or truncated data skips sharing.
										String oBase64 = GenericWebViewClient.inflate(pUrl.substring(6));
										if (oBase64 != null) {
											final JSONObject oJSON = new JSONObject(oBase64);
											Log.d(this, ".onPITUrl(..., " + pUrl + ")\n" + oJSON.toString());
											String oTitle = oJSON.optString("title", null);
											String oDescription = oJSON.optString("d", null);
											String oCategory = oJSON.optString("s", null);
											String oPicture = oJSON.optString("pic", null);
											// Sharing only happens when title or description is
											// non-empty; a missing one is passed as "", while
											// category and picture may stay null.
											if ((oTitle != null ? oTitle : "").length() > 0 || (oDescription != null ? oDescription : "").length() > 0) {
												return this.onShare(pContext, pWebView, oTitle != null ? oTitle : "", oDescription != null ? oDescription : "", oCategory, oPicture);
											}
										}
									} catch (Throwable e) {
										// Catching Throwable here also covers JSON errors and
										// Base64 decoding errors that inflate does not catch; all
										// of them end in false.
										Log.e(this, "pit://" + pUrl, e);
									}
								} else
									if (pUrl.startsWith("showFaq/")) {
										try {
											// Anything after "showFaq/" is ignored.
											return this.onShowFaq(pWebView);
										} catch (NumberFormatException e) {
											Log.e(this, "pit://" + pUrl, e);
										}

									}
			// Unknown commands, wrong segment counts and parse failures all end here.
			return false;
		}

		public abstract boolean onReceivedError(Context pContext, WebView pWebView, int errorCode, String description, String failingUrl);

		public abstract void onSizeChanged(WebView pWebView, int w, int h, int oldw, int oldh);

		public abstract void onScaleChanged(WebView pWebView, float pOldScale, float pNewScale);

	}

	/**
	 * Created lazily and shared by every caller, so the callback and session below are effectively
	 * global.
	 */
	private static GenericWebViewClient	mInstance		= null;
	private AbstractPITCallback			mPITCallback	= null;
	/**
	 * Source of locally held images for shouldInterceptRequest; null turns that lookup off.
	 */
	private AbstractSession				aSession		= null;

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public synchronized static GenericWebViewClient getInstance() {
		if (GenericWebViewClient.mInstance == null) {
			GenericWebViewClient.mInstance = new GenericWebViewClient();
		}
		return GenericWebViewClient.mInstance;
	}

	/**
	 * Callback der für pit-Urls aufgerufen werden soll.
	 */
	public AbstractPITCallback getPITCallback() {
		return this.mPITCallback;
	}

	/**
	 * Callback der für pit-Urls aufgerufen werden soll.
	 */
	public void setPITCallback(AbstractPITCallback pPITCallback) {
		this.mPITCallback = pPITCallback;
	}

	public void setSession(AbstractSession pSession) {
		this.aSession = pSession;
	}

	private GenericWebViewClient() {
	}

	/**
	 * @see android.webkit.WebViewClient#shouldInterceptRequest(android.webkit.WebView, java.lang.String)
	 */
	@TargetApi(11)
	@Override
	public WebResourceResponse shouldInterceptRequest(WebView pView, String pUrl) {
		if (pUrl.endsWith("/favicon.ico")) {
			// Answering with an empty response keeps the WebView from fetching the icon over the
			// network.
			return new WebResourceResponse("", "", null); //$NON-NLS-1$ //$NON-NLS-2$
		}

		if (this.aSession != null) {
			final InputStream oIS = this.aSession.findImageInputStreamByUrl(pView.getContext(), pUrl);
			// A stream found by the session is served with null MIME type and encoding.
			if (oIS != null) return new WebResourceResponse(null, null, oIS);
		}

		return super.shouldInterceptRequest(pView, pUrl);
	}

	/**
	 * @see android.webkit.WebViewClient#onPageStarted(android.webkit.WebView, java.lang.String, android.graphics.Bitmap)
	 */
	@Override
	public void onPageStarted(WebView pView, String pUrl, Bitmap pBitmap) {
		if (DebugFlags.WEBVIEW_CLIENT_PROGRESS) Log.d(this, ".onPageStarted(..., \"" + pUrl + "\", ...)");

		GenericWebChromeClient.startProgress(pView, pUrl);
		super.onPageStarted(pView, pUrl, pBitmap);
	}

	/**
	 * @see android.webkit.WebViewClient#onPageFinished(android.webkit.WebView, java.lang.String)
	 */
	@Override
	public void onPageFinished(WebView pView, String pUrl) {
		if (DebugFlags.WEBVIEW_CLIENT_PROGRESS) Log.d(this, ".onPageFinished(..., \"" + pUrl + "\")");

		GenericWebChromeClient.stopProgress(pView);
		pView.requestLayout();
		// Cookies are refreshed for the finished URL after progress stops and the layout is
		// requested.
		SessionHandler.cookieRefresh(pView.getContext(), pUrl);
		super.onPageFinished(pView, pUrl);
		if (this.mPITCallback != null) {
			this.mPITCallback.onPageLoaded(pView.getContext(), pView);
		}

		if (pUrl.contains("/agb")) {
			pView.loadUrl("javascript:setTrackingStatus(" + String.valueOf(!AbstractApplication.isTrackingEnabled(pView.getContext())) + ");");
		}
	}

	/**
	 * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView, java.lang.String)
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView pView, String pUrl) {
		// Browser-type activities intercept only mailto links and the two tracking links; every
		// other context handles pit links, interstitial pages and external URLs below.
		final Context oContext = pView.getContext();

		if (oContext instanceof AbstractKlackActivity && ((AbstractKlackActivity) oContext).isBrowserActivity()) {
			if (!TextUtils.isEmpty(pUrl)) {
				// A mailto link goes to a broadcast receiver if one exists, otherwise to an
				// activity; if both fail it returns false.
				if (pUrl.length() > 7 && pUrl.substring(0, 7).equalsIgnoreCase("mailto:")) {
					final Intent oIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(pUrl));
					oIntent.putExtra(Browser.EXTRA_APPLICATION_ID, pView.getContext().getPackageName());
					try {
						final List<ResolveInfo> oList = oContext.getPackageManager().queryBroadcastReceivers(oIntent, 0);
						if (oList != null && !oList.isEmpty()) {
							oContext.sendBroadcast(oIntent);
							return true;
						}
					} catch (final Throwable e) {
						Log.e(this, e);
					}

					try {
						oContext.startActivity(oIntent);
						return true;
					} catch (final Throwable e) {
						Log.e(this, e);
					}
					return false;
				} else
					if (pUrl.startsWith("pit://")) {
						// "/1" disables and "/0" enables tracking; any other pit URL in a browser
						// activity falls to false and loads in place.
						if (pUrl.equals("pit://setTrackingStatus/1")) {
							AbstractApplication.setTrackingEnabled(pView.getContext(), false);
							return true;
						} else
							if (pUrl.equals("pit://setTrackingStatus/0")) {
								AbstractApplication.setTrackingEnabled(pView.getContext(), true);
								return true;
							}
					}
			}
		} else {
			if (DebugFlags.WEBVIEW_CLIENT_URL) Log.d(this, ".shouldOverrideUrlLoading(..., \"" + pUrl + "\")");

			if (pUrl != null) {
				if (pUrl.startsWith("pit://")) {
					pView.stopLoading();

					if ((this.mPITCallback != null) && this.mPITCallback.onPITUrl(oContext, pView, pUrl.substring(6))) {
						return true;
					} else {
						final MessageDialog oDialog = new MessageDialog(pView.getContext());
						oDialog.setCancelable(true);
						oDialog.setCanceledOnTouchOutside(true);
						oDialog.setTitle(pView.getContext().getString(R.string.textPitFeatureMissingTitle));
						oDialog.setText(pView.getContext().getString(R.string.textPitFeatureMissingText));
						oDialog.show();
					}
					return true;
				} else
					if (oContext instanceof InterstitialActivity) {
						return false;
					} else {
						if (((pUrl.length() > 7) && pUrl.substring(0, 7).equalsIgnoreCase("http://")) || ((pUrl.length() > 8) && pUrl.substring(0, 8).equalsIgnoreCase("https://"))) {
							final String oTest = Helper.selectNotNull(new String[] { pView.getOriginalUrl(), pView.getUrl() });
							if ((oTest != null) && pUrl.startsWith(oTest) && ((pUrl.length() > oTest.length()) && (pUrl.charAt(oTest.length()) == '?'))) {
								return false;
							} else
								if (pUrl.startsWith(pView.getContext().getString(R.string.user_agent_url_format, pView.getContext().getString(R.string.user_agent_uri_contact)))) {
									return false;
								}
						}

						// Every other URL leaves as ACTION_VIEW, by broadcast if receivers exist,
						// else by startActivity; true is returned even if both fail, so the
						// WebView never loads it.
						final Intent oIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(pUrl));
						oIntent.putExtra(Browser.EXTRA_APPLICATION_ID, pView.getContext().getPackageName());
						try {
							final List<ResolveInfo> oList = oContext.getPackageManager().queryBroadcastReceivers(oIntent, 0);
							if (oList != null && !oList.isEmpty()) {
								oContext.sendBroadcast(oIntent);
								return true;
							}
						} catch (final Throwable e) {
							Log.e(this, e);
						}

						try {
							oContext.startActivity(oIntent);
						} catch (final Throwable e) {
							Log.e(this, e);
						}
						return true;
					}
			}
		}
		// Reached for a null URL, and for an empty URL or any unmatched URL in a browser activity.
		return false;
	}

	/**
	 * @see android.webkit.WebViewClient#onReceivedError(android.webkit.WebView, int, java.lang.String, java.lang.String)
	 */
	@Override
	public void onReceivedError(WebView pView, int pErrorCode, String pDescription, String pFailingUrl) {
		Log.d(this, ".onReceivedError(" + pErrorCode + ", \"" + pDescription + "\", \"" + pFailingUrl + "\")");
		final Context oContext = pView.getContext();

		// A true result from the callback means it handled the error, so the default handling
		// below is skipped.
		if ((this.mPITCallback != null) && this.mPITCallback.onReceivedError(oContext, pView, pErrorCode, pDescription, pFailingUrl)) {
			return;
		}

		// The error counts as a main-page error unless the failing URL does not start with the
		// known page URL; a null failing URL or no known page URL keeps it main.
		boolean oMainUrl = true;
		if (pFailingUrl != null) {
			final String oTest = Helper.selectNotNull(new String[] { pView.getOriginalUrl(), pView.getUrl() });
			if (oTest != null && !pFailingUrl.startsWith(oTest)) {
				oMainUrl = false;
			}
		}

		// Sub-resource errors are ignored while the network is up; otherwise the view is blanked
		// and the network-down screen opens.
		if (oMainUrl || !NetworkStatusTracker.isNetworkUp(oContext)) {
			GenericWebChromeClient.stopProgress(pView);
			pView.stopLoading();
			pView.loadUrl("about:blank");
			NetworkDownActivity.startActivity(pView.getContext());
		}
	}

	/**
	 * Aufruf, wenn das WebView resized wird
	 */
	public void onSizeChanged(WebView view, int w, int h, int oldw, int oldh) {
		// Not a WebViewClient callback; size changes reach the callback only when code calls this
		// directly.
		if (this.mPITCallback != null) {
			this.mPITCallback.onSizeChanged(view, w, h, oldw, oldh);
		}
	}

	/**
	 * Aufruf, wenn das WebView einen Scale-Change hatte (zoom etc.)
	 */
	@Override
	public void onScaleChanged(WebView view, float oldScale, float newScale) {
		super.onScaleChanged(view, oldScale, newScale);
		if (this.mPITCallback != null) {
			this.mPITCallback.onScaleChanged(view, oldScale, newScale);
		}
	}

	/**
	 * Decodes Base64, then inflates raw deflate data (no zlib header) in 8 KB chunks until the
	 * stream ends; bytes become a String in the platform default charset, and end() in finally
	 * releases the native inflater.
	 */
	private static String inflate(String pComp) {
		final Inflater oInflater = new Inflater(true);
		try {
			final byte[] oBuffer = new byte[8192];
			final byte[] oBase64 = Base64.decode(pComp, Base64.DEFAULT);

			final ByteArrayOutputStream oBuilder = new ByteArrayOutputStream();
			oInflater.setInput(oBase64);
			while (!oInflater.finished()) {
				final int oSize = oInflater.inflate(oBuffer);

				// Zero output before the stream is finished means input ran out or a dictionary is
				// needed; returning null avoids looping forever.
				if (oSize <= 0) return null;

				oBuilder.write(oBuffer, 0, oSize);
			}
			return oBuilder.toString();
		} catch (final DataFormatException e) {
			Log.e(GenericWebViewClient.class, e);
		} finally {
			oInflater.end();
		}
		return null;
	}

}

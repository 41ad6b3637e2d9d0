/*
 * Holds the identifiers for one interstitial ad placement and, through Handle, loads and tracks
 * it. A Smart AdServer view is tried first. When its ids are missing or not numeric, or its load
 * fails, a Google interstitial is requested instead, or a publisher interstitial if no Google id
 * is set. Each step is reported as a State to one OnHandleStateChangedListener, and setState
 * suppresses repeats. Google and publisher ads are shown as soon as they load, while the SAS view
 * only reports READY once loaded. Static helpers keep a shared-preference flag that is set when an
 * ad opens or expands, and a process-wide action counter that decides when an interstitial is due.
 */
package de.evlator.gong.model.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.smartadserver.android.library.SASInterstitialView;
import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.ui.SASAdView;

import de.evlator.gong.app.AbstractActivity;
import de.evlator.util.DebugFlags;
import de.evlator.util.Helper;
import de.evlator.util.Log;

import java.util.Collections;
import java.util.Map;

public class SASInterstitialAd extends AbstractAd {
	private final static String TAG = "InterstitialAd";

	private final static String PREF_INTERSTITIAL = "preference_interstitial";
	private final static String PROP_INTERSTITIAL_SHOWN = "property_interstitial_shown";
	private final static int INTERSTITIAL_MIN_ACTIONS = -4;
	private final static int INTERSTITIAL_ACTION_INTERVAL = 6;

	/**
	 * Shared by all instances and changed only by increaseInterstitialActionsCounter. It starts at
	 * -4 (INTERSTITIAL_MIN_ACTIONS), so the first due point comes after four actions and later
	 * ones every INTERSTITIAL_ACTION_INTERVAL actions.
	 */
	private static int aInterstitialCount = INTERSTITIAL_MIN_ACTIONS;

	private String mSiteId;
	private String mFormatId;
	private String mPageName;
	private String mGoogleAdUnitId;
	private String mPublisherAdUnitId;

	private Map<String, String> mAdExtras;


	SASInterstitialAd(Context pContext, String pSiteId, String pFormatId, String pPageName, String pGoogleAdUnitId, String pPublisherAdUnitId, Map<String, String> pAdExtras) {
		super(pContext);

		// Null extras become an empty map, so mAdExtras is never null after construction.
		if (pAdExtras == null) pAdExtras = Collections.emptyMap();

		mSiteId = pSiteId;
		mFormatId = pFormatId;
		mPageName = pPageName;
		mGoogleAdUnitId = pGoogleAdUnitId;
		mPublisherAdUnitId = pPublisherAdUnitId;
		mAdExtras = pAdExtras;
	}

	/**
	 * Ids are compared by value through Helper.equals, but the extras map by reference. Two ads
	 * whose extras hold the same entries in different map objects are therefore not equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o instanceof SASInterstitialAd == false) return false;

		final SASInterstitialAd other = (SASInterstitialAd) o;
		return Helper.equals(mSiteId, other.mSiteId) &&
		       Helper.equals(mFormatId, other.mFormatId) &&
		       Helper.equals(mPageName, other.mPageName) &&
		       Helper.equals(mGoogleAdUnitId, other.mGoogleAdUnitId) &&
		       Helper.equals(mPublisherAdUnitId, other.mPublisherAdUnitId) &&
		       mAdExtras == other.mAdExtras;
	}


	/**
	 * True when either the Google or the publisher ad unit id is set. onSASInterstitialAd uses
	 * this to choose the fallback over FAILED when no SAS view could be built.
	 */
	public boolean hasFallback() {
		return mGoogleAdUnitId != null || mPublisherAdUnitId != null;
	}


	/**
	 * With fallback true, the handle skips SAS and goes straight to the Google/publisher path when
	 * createInterstitial is called.
	 */
	public Handle createHandle(Context pContext, boolean fallback) {
		return new Handle(pContext, this, fallback);
	}

	/**
	 * The LOADING_ values name the network being tried. READY means loaded for SAS, but opened on
	 * screen for Google and publisher ads. DONE follows a close, a hide or leaving the app.
	 */
	public enum State {
		NONE, LOADING_SAS, LOADING_GOOGLE, LOADING_PUBLISHER_AD, FAILED, READY, DONE
	}


	/**
	 * Reads the flag written by setPreferenceInterstitialState, and defaults to false when the key
	 * is absent.
	 */
	public static boolean wasInterstitialShown(final Context pContext) {
		SharedPreferences prefs = pContext.getSharedPreferences(PREF_INTERSTITIAL, Context.MODE_PRIVATE);
		return prefs.getBoolean(PROP_INTERSTITIAL_SHOWN, false);
	}

	public static void setPreferenceInterstitialState(final Context pContext, final boolean pInterstitialShown) {
		if (pContext != null) {
			SharedPreferences prefs = pContext.getSharedPreferences(PREF_INTERSTITIAL, Context.MODE_PRIVATE);
			// Clearing removes the key instead of storing false, and skips the write when the key
			// is already absent. Either way, wasInterstitialShown then reads false.
			if (pInterstitialShown)
				prefs.edit().putBoolean(PROP_INTERSTITIAL_SHOWN, true).apply();
			else if (prefs.contains(PROP_INTERSTITIAL_SHOWN))
				prefs.edit().remove(PROP_INTERSTITIAL_SHOWN).apply();
		}
	}

	public static void increaseInterstitialActionsCounter(@NonNull Context context) {
		aInterstitialCount++;
	}

	/**
	 * Java's remainder keeps the sign, so starting from -4: -4 % 6 = -4 (not due). After four
	 * increments, 0 % 6 = 0 (due), then again at 6, 12 and so on.
	 */
	public static boolean shouldShowInAppInterstitial(@NonNull Context context) {
		return aInterstitialCount % INTERSTITIAL_ACTION_INTERVAL == 0;
	}

	public interface OnHandleStateChangedListener {

		public void onHandleStateChanged(State pNewState);
	}

	/**
	 * Inner class for one load attempt using the enclosing ad's settings. It serves as both SAS
	 * response handler and state listener, and owns whichever ad object is live until remove()
	 * releases it.
	 */
	public final class Handle implements SASAdView.AdResponseHandler, SASAdView.OnStateChangeListener {

		/**
		 * The SAS interstitial view, or null when none was built or after remove().
		 */
		View mInterstitial;

		OnHandleStateChangedListener mListener;
		State mState = State.NONE;
		/**
		 * When true, createInterstitial bypasses SAS entirely.
		 */
		boolean mOnlyFallback = false;
		SASInterstitialAd mIAdInfo;
		/**
		 * Used by the ad callbacks for the preference write. In adLoadingFailed it is cast to
		 * AbstractActivity to reach the UI thread.
		 */
		Context mContext;
		/**
		 * Set only after loadAd is called and cleared by remove(). The onAdLoaded callbacks show
		 * an ad only while its field is still set.
		 */
		private InterstitialAd aGoogleAdmobInterstitialAd;
		private AdRequest adRequest;
		private PublisherAdRequest aPublisherAdRequest;
		private PublisherInterstitialAd aPublisherInterstitialAd;


		private Handle(Context pContext, SASInterstitialAd pIAdInfo, boolean fallback) {
			mIAdInfo = pIAdInfo;
			mOnlyFallback = fallback;
			mContext = pContext;
		}


		/**
		 * A null context fails immediately without touching any ad network.
		 */
		public void createInterstitial(Context pContext) {
			if (pContext != null) {
				if (mOnlyFallback)
					onFallback(pContext);
				else
					onSASInterstitialAd(pContext);

			} else setState(State.FAILED);
		}


		public void setListener(OnHandleStateChangedListener pListener) {
			mListener = pListener;
		}


		/**
		 * The listener runs inside the lock and is notified only on an actual change. For example,
		 * onAdLeftApplication followed by onAdClosed reports DONE once.
		 */
		private synchronized void setState(State pState) {
			if (mState != pState) {
				mState = pState;
				if (mListener != null) {
					mListener.onHandleStateChanged(pState);
				}
			}
		}


		/**
		 * Only one fallback is tried. The Google id wins when both are set, and the publisher ad
		 * is not attempted if the Google request cannot be created.
		 */
		private void onFallback(Context pContext) {
			if (mIAdInfo != null) {
				if (mIAdInfo.mGoogleAdUnitId != null) {
					createGoogleInterstitialAd(pContext);
				} else if (mIAdInfo.mPublisherAdUnitId != null) {
					createPublisherInterstitialAd(pContext);
				}
			}

			// Both fields null means no request was started: either neither id is set, or the
			// create method threw and its catch ran remove().
			if ((aGoogleAdmobInterstitialAd == null)
					&& (aPublisherInterstitialAd == null)) {
				setState(State.FAILED);
			}
		}


		private void onSASInterstitialAd(Context pContext) {
			if (DebugFlags.AD_VIEW_HANDLING) {
				Log.d(TAG, "onSASInterstitialAd(...)");
			}

			// The handle passes itself as both SAS callbacks. A null view means the SAS ids were
			// missing or not numeric.
			mInterstitial = createSASInterstitialAd(pContext, this, this);
			if (mInterstitial == null) {
				if (mIAdInfo.hasFallback()) {
					onFallback(pContext);
				} else {
					setState(State.FAILED);
				}
			} else {
				setState(State.LOADING_SAS);
			}
		}


		private void createPublisherInterstitialAd(Context pContext) {
			if (DebugFlags.AD_VIEW_HANDLING) {
				Log.d(TAG, "createPublisherInterstitialAd(...) adUnitId: " + mIAdInfo.mPublisherAdUnitId);
			}

			if ((mIAdInfo != null) && (mIAdInfo.mPublisherAdUnitId != null)) {

				try {
					final PublisherInterstitialAd publisherInterstitialAd = new PublisherInterstitialAd(pContext.getApplicationContext());

					// In debug-ad mode the configured publisher id is ignored in favour of the
					// hardcoded one.
					if (DebugFlags.USE_DEBUGGER_ADS) {
						publisherInterstitialAd.setAdUnitId("ca-app-pub-3940256099942544/1033173712");
					} else {
						publisherInterstitialAd.setAdUnitId(mIAdInfo.mPublisherAdUnitId);
					}

					publisherInterstitialAd.setAdListener(new AdListener() {
						@Override
						public void onAdLoaded() {
							super.onAdLoaded();
							if (DebugFlags.AD_VIEW_HANDLING) {
								Log.e(TAG, "interstitial publisherAd onAdLoaded(...)");
							}

							// A handle already removed (field null) does not show the ad. A
							// failure in show() tears everything down and reports FAILED.
							if (aPublisherInterstitialAd != null) {
								try {
									aPublisherInterstitialAd.show();
								} catch (Throwable t) {
									Log.e(this, t);
									remove(); // -> aPublisherInterstitialAd = null;
									setState(State.FAILED);
								}
							}
						}

						@Override
						public void onAdOpened() {
							super.onAdOpened();
							if (DebugFlags.AD_VIEW_HANDLING) {
								Log.e(TAG, "interstitial publisherAd onAdOpened(...)");
							}
							// Opening, not loading, is what counts as shown, both for the
							// preference flag and for READY.
							setPreferenceInterstitialState(mContext, true);
							setState(State.READY);
						}

						@Override
						public void onAdLeftApplication() {
							super.onAdLeftApplication();
							if (DebugFlags.AD_VIEW_HANDLING) {
								Log.e(TAG, "interstitial publisherAd onAdLeftApplication(...)");
							}
							remove();
							setState(State.DONE);
						}

						@Override
						public void onAdFailedToLoad(int i) {
							super.onAdFailedToLoad(i);
							String errorReason = "";
							// The reason text is used only for the debug log; every failure code
							// ends in FAILED.
							switch (i) {
							case AdRequest.ERROR_CODE_INTERNAL_ERROR:
								errorReason = "Internal Error";
								break;
							case AdRequest.ERROR_CODE_INVALID_REQUEST:
								errorReason = "Invalid Request";
								break;
							case AdRequest.ERROR_CODE_NETWORK_ERROR:
								errorReason = "Network Error";
								break;
							case AdRequest.ERROR_CODE_NO_FILL:
								errorReason = "No Fill";
								break;
							default:
								errorReason = "Unknown Error occured";
								break;
							}

							if (DebugFlags.AD_VIEW_HANDLING) {
								Log.e(TAG, "interstitial publisherAd onAdFailedToLoad(...) error: " + errorReason);
							}
							remove();
							setState(State.FAILED);
						}

						@Override
						public void onAdClosed() {
							super.onAdClosed();
							if (DebugFlags.AD_VIEW_HANDLING) {
								Log.e(TAG, "interstitial publisherAd onAdClosed(...)");
							}
							remove(); // -> aPublisherInterstitialAd = null;
							setState(State.DONE);
						}
					});

					PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();
					// Test devices from the base class are registered only in debug-ad mode.
					if (DebugFlags.USE_DEBUGGER_ADS && (sTestDevices != null)) {
						for (String deviceId : sTestDevices) {
							builder.addTestDevice(deviceId);
						}
					}
					aPublisherAdRequest = builder.build();
					publisherInterstitialAd.loadAd(aPublisherAdRequest);
					// Stored after loadAd so the handle tracks this ad. The state then moves to
					// LOADING_PUBLISHER_AD, and later to READY, DONE or FAILED through the
					// listener above.
					aPublisherInterstitialAd = publisherInterstitialAd;
					setState(State.LOADING_PUBLISHER_AD);

					if (DebugFlags.AD_VIEW_HANDLING) {
						Log.e(TAG, "interstitial publisherAd request interstitial");
					}

				} catch (Throwable t) {
					// Exceptions leave the state unchanged; remove() nulls the field, so
					// onFallback then reports FAILED.
					Log.e(this, t);
					remove();
				}
			} else {
				Log.e(TAG, "Missing adUnitId for interstitial! End here");
			}
		}


		/**
		 * Same flow as createPublisherInterstitialAd but with AdRequest and InterstitialAd, except
		 * that the configured ad unit id is used even in debug-ad mode.
		 */
		private void createGoogleInterstitialAd(Context pContext) {
			if (DebugFlags.AD_VIEW_HANDLING) {
				Log.d(TAG, "createGoogleInterstitialAd(...) googleId: " + mIAdInfo.mGoogleAdUnitId);
			}

			if ((mIAdInfo != null) && (mIAdInfo.mGoogleAdUnitId != null)) {

				try {
					final InterstitialAd googleInterstitialAd = new InterstitialAd(pContext.getApplicationContext());

					googleInterstitialAd.setAdUnitId(mIAdInfo.mGoogleAdUnitId);

					googleInterstitialAd.setAdListener(new AdListener() {
						@Override
						public void onAdLoaded() {
							super.onAdLoaded();
							if (DebugFlags.AD_VIEW_HANDLING) {
								Log.e(TAG, "interstitial googleAd onAdLoaded(...)");
							}
							if (aGoogleAdmobInterstitialAd != null) {
								try {
									aGoogleAdmobInterstitialAd.show();
								} catch (Throwable t) {
									Log.e(this, t);
									remove(); // -> aGoogleAdmobInterstitialAd = null
									setState(State.FAILED);
								}
							}
						}

						@Override
						public void onAdOpened() {
							super.onAdOpened();
							if (DebugFlags.AD_VIEW_HANDLING) {
								Log.e(TAG, "interstitial googleAd onAdOpened(...)");
							}
							setPreferenceInterstitialState(mContext, true);
							setState(State.READY);
						}

						@Override
						public void onAdLeftApplication() {
							super.onAdLeftApplication();
							if (DebugFlags.AD_VIEW_HANDLING) {
								Log.e(TAG, "interstitial googleAd onAdLeftApplication(...)");
							}
							remove(); // -> aGoogleAdmobInterstitialAd = null
							setState(State.DONE);
						}

						@Override
						public void onAdFailedToLoad(int i) {
							super.onAdFailedToLoad(i);
							String errorReason = "";
							switch (i) {
							case AdRequest.ERROR_CODE_INTERNAL_ERROR:
								errorReason = "Internal Error";
								break;
							case AdRequest.ERROR_CODE_INVALID_REQUEST:
								errorReason = "Invalid Request";
								break;
							case AdRequest.ERROR_CODE_NETWORK_ERROR:
								errorReason = "Network Error";
								break;
							case AdRequest.ERROR_CODE_NO_FILL:
								errorReason = "No Fill";
								break;
							default:
								errorReason = "Unknown Error occured";
								break;
							}

							if (DebugFlags.AD_VIEW_HANDLING) {
								Log.e(TAG, "interstitial googleAd onAdFailedToLoad(...) error: " + errorReason);
							}
							remove(); // -> aGoogleAdmobInterstitialAd = null
							setState(State.FAILED);
						}

						@Override
						public void onAdClosed() {
							super.onAdClosed();
							if (DebugFlags.AD_VIEW_HANDLING) {
								Log.e(TAG, "interstitial googleAd onAdClosed(...)");
							}
							remove();  // -> aGoogleAdmobInterstitialAd = null
							setState(State.DONE);
						}
					});

					AdRequest.Builder builder = new AdRequest.Builder();
					if (DebugFlags.USE_DEBUGGER_ADS && (sTestDevices != null)) {
						for (String deviceId : sTestDevices) {
							builder.addTestDevice(deviceId);
						}
					}
					adRequest = builder.build();
					googleInterstitialAd.loadAd(adRequest);
					aGoogleAdmobInterstitialAd = googleInterstitialAd;
					setState(State.LOADING_GOOGLE);
					if (DebugFlags.AD_VIEW_HANDLING) {
						Log.e(TAG, "interstitial googleAd request interstitial");
					}

				} catch (Throwable t) {
					Log.e(this, t);
					remove();
				}
			} else {
				Log.e(TAG, "Missing GoogleAdUnitId for interstitial! End here");
			}
		}


		/**
		 * Builds a SAS view and starts loading it only when site id, format id and page name are
		 * all set and both ids parse as ints. For example, a site id of "12a" makes it return
		 * null. The load result arrives later through adLoadingCompleted or adLoadingFailed.
		 */
		private View createSASInterstitialAd(Context pContext, SASAdView.AdResponseHandler pHandler, SASAdView.OnStateChangeListener pListener) {
			View lInterstitial = null;

			if ((mIAdInfo != null) && (mIAdInfo.mSiteId != null) && (mIAdInfo.mFormatId != null) && (mIAdInfo.mPageName != null)) {
				if (DebugFlags.AD_VIEW_HANDLING) {
					Log.d(TAG, "createSASInterstitialAd(...) siteId: " + mIAdInfo.mSiteId + " formatId: " + mIAdInfo.mFormatId + " pageName: " + mIAdInfo.mPageName);
				}

				int siteId;
				int formatId;

				try {
					siteId = Integer.parseInt(mIAdInfo.mSiteId);
					formatId = Integer.parseInt(mIAdInfo.mFormatId);

				} catch (NumberFormatException nfe) {
					Log.e(TAG, "interstitial sasAd, error while parsing ids, error: " + nfe.getMessage());
					return null;
				}

				SASInterstitialView sasInterstitialView = new SASInterstitialView(pContext);
				sasInterstitialView.loadAd(siteId, mIAdInfo.mPageName, formatId, true, "", pHandler);
				sasInterstitialView.addStateChangeListener(pListener);
				lInterstitial = sasInterstitialView;

			} else {
				Log.e(TAG, "Missing SAS Info for interstitial! End here");
			}

			return lInterstitial;
		}


		/**
		 * Affects only the SAS view, by sending a stop message into its web view; Google and
		 * publisher ads are untouched.
		 */
		public void pause() {
			if (DebugFlags.AD_VIEW_HANDLING) {
				Log.d(TAG, "interstitial pause(...)");
			}
			if (mInterstitial instanceof SASAdView) {
				((SASAdView) mInterstitial).sendMessageToWebView("stop");
			}
		}


		/**
		 * Counterpart of pause, sending start to the SAS web view only.
		 */
		public void resume() {
			if (DebugFlags.AD_VIEW_HANDLING) {
				Log.d(TAG, "interstitial resume(...)");
			}
			if (mInterstitial instanceof SASAdView) {
				((SASAdView) mInterstitial).sendMessageToWebView("start");
			}
		}


		/**
		 * Destroys the SAS view and detaches this handle's listener from the Google and publisher
		 * ads before dropping them. It may be called repeatedly, since each branch first checks
		 * for a live object. It does not change the state, so callers set FAILED or DONE
		 * themselves.
		 */
		public void remove() {
			if (DebugFlags.AD_VIEW_HANDLING) {
				Log.d(TAG, "interstitial remove(...)");
			}

			if (mInterstitial instanceof SASAdView) {
				((SASAdView) mInterstitial).onDestroy();
				mInterstitial = null;
			}

			if (aGoogleAdmobInterstitialAd != null) {
				try {
					aGoogleAdmobInterstitialAd.setAdListener(null);
				} catch (Throwable t) {
					Log.e(this, t);
				}
				aGoogleAdmobInterstitialAd = null;
			}

			if (aPublisherInterstitialAd != null) {
				try {
					aPublisherInterstitialAd.setAdListener(null);
				} catch (Throwable t) {
					Log.e(this, t);
				}
				aPublisherInterstitialAd = null;
			}
		}

		// SAS Stuff
		@Override
		public void adLoadingCompleted(SASAdElement pArg0) {
			// For SAS, READY means the ad finished loading, before any display.
			if (DebugFlags.AD_VIEW_HANDLING) {
				Log.d(TAG, "SAS Loading InterstitialAd finished");
			}

			setState(State.READY);
		}


		@Override
		public void adLoadingFailed(Exception pError) {
			if (DebugFlags.AD_VIEW_HANDLING) {
				Log.e(TAG, "SAS interstitial Loading Ad failed: " + pError.getMessage());
			}

			// The fallback runs only while SAS is still the active attempt. The work is posted to
			// the UI thread of mContext, which must be an AbstractActivity. remove() destroys the
			// failed view first, then onFallback tries the Google or publisher ad or reports
			// FAILED.
			if (mState == State.LOADING_SAS) {
				new Thread() {
					@Override
					public void run() {
						((AbstractActivity) mContext).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								remove();
								onFallback(mContext);
							}
						});
					}
				}.start();
			}
		}


		/**
		 * Only DEFAULT (1) and HIDDEN (2) end the ad, and only after READY. EXPANDED (0) marks the
		 * interstitial as shown, while RESIZED and unknown types only log.
		 */
		@Override
		public void onStateChanged(SASAdView.StateChangeEvent pEvent) {
			String state = "UNKNOWN";
			switch (pEvent.getType()) {
			case 1:
				state = "DEFAULT";
				if (mState == State.READY) {
					setState(State.DONE);
				}
				break;
			case 0:
				state = "EXPANDED";
				setPreferenceInterstitialState(mContext, true);
				break;
			case 3:
				state = "RESIZED";
				break;
			case 2:
				state = "HIDDEN";
				if (mState == State.READY) {
					setState(State.DONE);
				}
				break;
			}
			if (DebugFlags.AD_VIEW_HANDLING) {
				Log.d(TAG, "SAS interstitial New state: " + state);
			}
		}
	}
}

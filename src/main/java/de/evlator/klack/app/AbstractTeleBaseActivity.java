/*
 * Provides ad views to lists and detail pages by implementing IAdDistributor. setAdViewType takes
 * the ListingAdsNG source for the current screen type from the session, or none when
 * hasSubscription is true; the position-based lookups return nothing while no source is set. List
 * ads are cached in aAdViews by position, with key -1 for forced ads, while each detail page gets
 * one header ad and one footer ad held in AdPageItemViewHolder instances. The lifecycle pauses and
 * resumes detail ads, destroys list ads in onStop and detail ads in onDestroy, and onRefresh drops
 * both when no source remains. onResume also opens a privacy dialog for a logged-in user who has
 * not accepted it.
 */
package de.evlator.klack.app;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.SparseArrayCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import de.evlator.gong.app.AbstractKlackActivity;
import de.evlator.gong.model.UserProfile;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.gong.model.session.ListingAdsNG;
import de.evlator.klack.model.session.Session;
import de.evlator.klack.ui.IAdDistributor;
import de.evlator.util.Log;
import de.jalvevia.R;

import java.util.List;

public abstract class AbstractTeleBaseActivity extends AbstractKlackActivity implements IAdDistributor {

	/**
	 * Screen types accepted by setAdViewType, one for each session ad source.
	 */
	public static final int VIEW_TYPE_PROGRAM = 1;
	public static final int VIEW_TYPE_SEARCH = 2;
	public static final int VIEW_TYPE_TV_PLANER = 3;
	public static final int VIEW_TYPE_DETAILS = 4;
	public static final int VIEW_TYPE_HIGHLIGHTS = 5;
	public static final int VIEW_TYPE_TV_TOPICS = 6;

	/**
	 * REQUEST_CODE_LAST holds the same value as the highest code, REQUEST_CODE_REMEMBER.
	 */
	protected static final int REQUEST_CODE_LAST = 5;
	protected static final int REQUEST_CODE_LOGIN = 1;
	protected static final int REQUEST_CODE_LOGIN_NEEDED = 2;
	protected static final int REQUEST_CODE_LOGOUT = 3;
	protected static final int REQUEST_CODE_REGISTER = 4;
	protected static final int REQUEST_CODE_REMEMBER = 5;

	protected RecyclerView.ItemAnimator aItemAnimator;
	protected ListingAdsNG aListingAds;

	private static final int REQUEST_CODE_FIRST = 0;

	/**
	 * Die Anzeigen der Listen, nach Position abgelegt.
	 *
	 * <b>Der Index -1 ist dabei ein Sonderfall.</b>
	 */
	protected SparseArrayCompat<View> aAdViews = new SparseArrayCompat<>();

	/**
	 * Die Anzeigen der Details werden 'On Demand' angelegt, eine am Kopf, eine am Ende.
	 */
	private AdPageItemViewHolder aDetailAdViewHolderHeaderOnDemand = new AdPageItemViewHolder();
	/**
	 * Both holders are created with the activity and rebound by createPageAd. clear() only empties
	 * them, so the null checks below never see null from the shown code.
	 */
	private AdPageItemViewHolder aDetailAdViewHolderFooterOnDemand = new AdPageItemViewHolder();

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		aItemAnimator = null;
	}


	@Override
	protected void onDestroy() {
		clearDetailAds();

		super.onDestroy();
	}


	@Override
	protected void onResume() {
		super.onResume();

		// (Re) Show ad(s) for current page.
		if (aDetailAdViewHolderFooterOnDemand != null) {
			// aAdView is null until createPageAd has stored a view, and again after clear().
			ListingAdsNG.resume(aDetailAdViewHolderFooterOnDemand.aAdView);
		}
		if (aDetailAdViewHolderHeaderOnDemand != null) {
			ListingAdsNG.resume(aDetailAdViewHolderHeaderOnDemand.aAdView);
		}

		// Poke ad views first and render them again.
		pokeAdItems();

		// Prüfe, ob der User eingeloggt ist und die Datenschutzerklärung akzeptiert hat.
		if (Session.getInstance().hasSession()) {
			final UserProfile profile = Session.getInstance().getUserProfile();

			// A missing profile shows no dialog.
			if (profile != null && !profile.hasPrivacyAccepted()) {
				FragmentManager fragmentManager = getSupportFragmentManager();
				LoginAcceptPrivacyDialog.newInstance().show(fragmentManager, "LoginAcceptPrivacyDialog");
			}
		}
	}

	@Override
	protected void onPause() {
		// Suspend ad(s) for current page.
		if (aDetailAdViewHolderFooterOnDemand != null) {
			ListingAdsNG.pause(aDetailAdViewHolderFooterOnDemand.aAdView);
		}

		if (aDetailAdViewHolderHeaderOnDemand != null) {
			ListingAdsNG.pause(aDetailAdViewHolderHeaderOnDemand.aAdView);
		}

		super.onPause();
	}

	@Override
	protected void onStop() {
		// Es werden auch im OnStop() die Anzeigen aufgeräumt.
		clearAds();

		super.onStop();
	}

	@Override
	protected void onRefresh() {
		super.onRefresh();

		if (hasSubscription()) {
			aListingAds = null;
		}

		// Without a source, whether through a subscription or an unset type, both list and detail
		// ads are destroyed.
		if (aListingAds == null) {
			clearAds();
			clearDetailAds();
		}
	}

	@Override
	public boolean hasAdViewAtPosition(final int position, final boolean force) {
		if (aListingAds != null) {
			// A cached non-null view is looked up by position even when force is set, so a forced
			// ad cached under -1 is not found here; the source decides in that case.
			if (aAdViews.indexOfKey(position) >= 0 && aAdViews.valueAt(aAdViews.indexOfKey(position)) != null) {
				return true;
			}

			return aListingAds.hasAdViewAtPosition(position, force);
		}

		return false;
	}

	@Override
	public int getMaxHeightOfPlacement(final int position, boolean force) {
		if (aListingAds != null) {
			return aListingAds.getMaxHeightForPlacement(position, force);
		}

		// Without a source, WRAP_CONTENT is returned as the height.
		return ViewGroup.LayoutParams.WRAP_CONTENT;
	}

	@Override
	public View getAdView(final int position, final boolean poke, final boolean force) {
		if (aListingAds == null) {
			return null;
		}

		// Look up existing ad view.
		if (aAdViews.indexOfKey(force ? -1 : position) >= 0) {
			final View view = aAdViews.valueAt(aAdViews.indexOfKey(force ? -1 : position));

			if (view != null) {
				return view;
			}
		}

		// Stop here and return null, if we should not poke.
		if (!poke) {
			return null;
		}

		// Create new ad view.
		final View v = aListingAds.getViewNG(this, position, force, ListingAdsNG.Placeholder.NONE,null, null);

		if(v != null){
			// The tag records the cache key the view was stored under.
			v.setTag(Integer.valueOf(force?-1:position));
		}
		// Store new view.
		aAdViews.put(force ? -1 : position, v);

		return v;
	}

	@Override
	public void removeAdView(final int position, final boolean force) {
		if (aListingAds == null) {
			return;
		}

		// Look up existing ad view.
		if (aAdViews.indexOfKey(force ? -1 : position) >= 0) {
			final View view = aAdViews.valueAt(aAdViews.indexOfKey(force ? -1 : position));

			if (view != null) {
				// The view is detached from its parent before it is destroyed and its cache entry
				// removed.
				if (view.getParent() instanceof ViewGroup) {
					((ViewGroup)view.getParent()).removeView(view);
				}

				ListingAdsNG.destroy(view);

				aAdViews.delete(force ? -1 : position);
			}
		}
	}

	@Override
	public void moveAdView(final int position, final int target, final boolean force) {
		if (aListingAds == null) {
			return;
		}

		// Look up existing ad view.
		if (aAdViews.indexOfKey(force ? -1 : position) >= 0) {
			// Moves the entry without touching the view. With force the key stays -1, so the move
			// changes nothing; a null value is carried over too.
			final View view = aAdViews.valueAt(aAdViews.indexOfKey(force ? -1 : position));

			aAdViews.delete(force ? -1 : position);
			aAdViews.put(force ? -1 : target, view);
		}
	}

	@Override
	public void clearAds() {
		// Destroys every cached view and empties the map, whereas detachAdViews below only removes
		// the views from their parents and keeps them cached for reuse.
		final int size = aAdViews.size();

		for (int i = 0; i < size; i++) {
			final View view = aAdViews.valueAt(i);

			if (view != null) {
				if (view.getParent() instanceof ViewGroup) {
					((ViewGroup)view.getParent()).removeView(view);
				}

				ListingAdsNG.destroy(view);
			}
		}

		aAdViews.clear();
	}

	@Override
	public void detachAdViews() {
		final int size = aAdViews.size();

		for (int i = 0; i < size; i++) {
			final View view = aAdViews.valueAt(i);

			if (view != null && view.getParent() instanceof ViewGroup) {
				((ViewGroup)view.getParent()).removeView(view);
			}
		}
	}

	/**
	 * Ist für den Wechsel des View types erforderlich.
	 *
	 * @param type
	 */
	protected void setAdViewType(int type) {

		AbstractSession session = AbstractSession.getInstance();

		// A subscription clears the source whatever type is given. An unknown type is logged and
		// also leaves no source.
		if (hasSubscription()) {
			aListingAds = null;

			return;
		}

		switch (type) {
			case VIEW_TYPE_PROGRAM:
				aListingAds = session.getProgramListingAds();
				break;
			case VIEW_TYPE_SEARCH:
				aListingAds = session.getSearchListingAds();
				break;
			case VIEW_TYPE_TV_PLANER:
				aListingAds = session.getTVPlanerListingAds();
				break;
			case VIEW_TYPE_DETAILS:
				aListingAds = session.getDetailListingAds();
				break;
			case VIEW_TYPE_HIGHLIGHTS:
				aListingAds = session.getHighlightListingAds();
				break;
			case VIEW_TYPE_TV_TOPICS:
				aListingAds = session.getTVTopicsListingAds();
				break;
			default: {
				Log.e(this, "Unknown view type found!");
				aListingAds = null;
				break;
			}
		}
	}

	protected void getPageAdView(View view, Object dataObject) {
		// Builds the page ads only when a data object exists, with no key or value; any Throwable
		// is logged so an ad failure does not reach the caller.
		if (dataObject != null) {
			try {
				// create and render page ad
				getPageAdView(view, null, null);
			} catch (Throwable e) {
				Log.e(this, e);
			}
		}
	}

	protected void clearDetailAds() {

		if (aDetailAdViewHolderFooterOnDemand != null) {
			aDetailAdViewHolderFooterOnDemand.clear();
		}

		if (aDetailAdViewHolderHeaderOnDemand != null) {
			aDetailAdViewHolderHeaderOnDemand.clear();
		}
	}

	/**
	 * A null view clears both detail holders; otherwise the header ad is built first, then the
	 * footer ad.
	 */
	protected void getPageAdView(final View view, String adKey, String adValue) {
		if (view == null) {
			if (aDetailAdViewHolderFooterOnDemand != null) {
				aDetailAdViewHolderFooterOnDemand.clear();
			}

			if (aDetailAdViewHolderHeaderOnDemand != null) {
				aDetailAdViewHolderHeaderOnDemand.clear();
			}

			return;
		}

		// Create page ad for header view.
		createPageAd(view, false, adKey, adValue);

		// Create page ad for footer view.
		createPageAd(view, true, adKey, adValue);
	}

	private void createPageAd(View aDetailPageView, boolean last, String adKey, String adValue) {
		AdPageItemViewHolder viewHolder;
		if (last) {
			viewHolder = aDetailAdViewHolderFooterOnDemand;
		} else {
			viewHolder = aDetailAdViewHolderHeaderOnDemand;
		}

		// The ad is rebuilt only when the holder is bound to a different page view, so repeated
		// calls for the same page keep the existing ad. With a subscription, the holder is still
		// bound to the page but gets no ad.
		if (viewHolder != null && viewHolder.aDetailPageView != aDetailPageView) {
			// Clear old page ad.
			viewHolder.clear();

			final ViewGroup adContainer = (ViewGroup) aDetailPageView.findViewById(last ? R.id.ad_container_pageitem_detail_footer : R.id.ad_container_pageitem_detail_header);

			// Without a matching container in the page view, the holder stays cleared.
			if (adContainer != null) {
				viewHolder.aDetailPageView = aDetailPageView;
				viewHolder.aAdContainer = adContainer;

				ListingAdsNG ads = null;

				if (!hasSubscription()) {
					ListingAdsNG detailAds = AbstractSession.getInstance().getDetailListingAds();

					if (detailAds != null) {
						ads = detailAds;
					}
				}

				// Magic number: Position special value for header and footer.
				final int position = (last ? 999 : 0);

				if (ads != null) {
					viewHolder.aAdView = ads.getViewNG(this, position, last, ListingAdsNG.Placeholder.NONE, adKey, adValue);

					if (viewHolder.aAdView != null) {
						// The tag is 0 for the header ad and 1 for the footer ad; addView with
						// index -1 appends the ad to the container.
						viewHolder.aAdView.setTag(last ? Integer.valueOf(1) : Integer.valueOf(0));
						adContainer.addView(viewHolder.aAdView, -1);
					}
				}
			}
		}
	}

	@Override
	public List<String> getAdKeywords() {
		// No ad keywords are supplied here.
		return null;
	}

	public void onLinkForInternalBrowserClicked(CharSequence url){

	}

	public void onGenreSelectionChanged(int genre) {
		// dummy
	}

	@Override
	public void pokeAdItems() {
		// dummy
	}

	/**
	 * Records the page view, its ad container and the ad shown there, so createPageAd can tell
	 * whether a page already has its ad.
	 */
	public static class AdPageItemViewHolder {

		View aDetailPageView;
		View aAdContainer;
		View aAdView;

		public AdPageItemViewHolder() {
			super();
			this.aDetailPageView = null;
			this.aAdContainer = null;
			this.aAdView = null;
		}

		/**
		 * Destroys the ad and empties the container with removeAllViewsInLayout, which does not
		 * request a new layout pass. Resetting aDetailPageView makes the next createPageAd rebuild
		 * for any page.
		 */
		public void clear() {
			this.aDetailPageView = null;

			ListingAdsNG.destroy(aAdView);
			if (aAdContainer instanceof ViewGroup) {
				((ViewGroup)aAdContainer).removeAllViewsInLayout();
			}

			this.aAdView = null;
			this.aAdContainer = null;
		}
	}

}

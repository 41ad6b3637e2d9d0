/*
 * Shows a swipeable detail screen for cinema entries, paging over detail ids taken from the
 * launching Intent through a CinemaInfoAdapter. The static startActivity methods store the
 * selected id, the id list the pages are built from, and the simple class name of the launching
 * activity when that is an AbstractKlackActivityPhone. The four cinema category buttons share one
 * listener. Choosing a category stores it in CinemaOverseer, then either goes back, when
 * CinemaActivityPhone opened this screen, or shows the cinema view. Each shown page loads its ad
 * and is tracked, and once loaded the title shows the page position.
 */
package de.evlator.klack.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;

import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.cinema.CinemaOverseer;
import de.evlator.gong.model.cinema.Movie;
import de.evlator.gong.model.cinema.Theater;
import de.evlator.klack.model.AbstractDetailsAdapter;
import de.evlator.klack.model.CinemaInfoAdapter;
import de.evlator.klack.model.cinema.CinemaItemRecyclerAdapter;
import de.evlator.klack.ui.IAdapterViewHolder;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.Log;
import de.jalvevia.R;

public class CinemaInfoActivityPhone extends AbstractDetailActivityPhone implements IAdapterViewHolder, CinemaItemRecyclerAdapter.OnItemClickListener
{
	/**
	 * Intent extra key for the launching activity's simple class name. onBottomNavItemClicked
	 * reads it to choose between going back and opening the cinema view.
	 */
	private static final String EXTRA_CINEMA_DETAIL_CALLER_CLASS = "cinema_info_caller_class";

	@Override
	protected void onCreate(Bundle aSavedInstanceState)
	{
		// Assigned before super.onCreate so the value is already in place while the base class
		// runs its own onCreate.
		aWantNavigationBottom = false;
		super.onCreate(aSavedInstanceState);

		aListingAds = null;

		setupLayout(R.layout.navigation_top_default_2016, -1, -1, -1, -1, R.layout.mainframe_cinema_detail);
		setNavigationItemSelected(KlackViewEnum.cinema, true, true);

		View aBtnProgramFilter = findViewById(R.id.btn_program_filter);
		if (aBtnProgramFilter != null)
			aBtnProgramFilter.setVisibility(View.GONE);

		View aSplittedButtonsFrame1 = findViewById(R.id.frame_nav_top_split_details);
		if (aSplittedButtonsFrame1 != null)
			aSplittedButtonsFrame1.setVisibility(View.VISIBLE);

		// One listener serves all four category buttons and routes by view id. Any id outside the
		// switch in onBottomNavItemClicked only logs a warning.
		View.OnClickListener aBottomButtonListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBottomNavItemClicked(v.getId());
			}
		};

		View aBtnHighlights = findViewById(R.id.btn_cinema_highlight);
		if (aBtnHighlights != null)
			aBtnHighlights.setOnClickListener(aBottomButtonListener);

		View aBtnNewMovies = findViewById(R.id.btn_cinema_new);
		if (aBtnNewMovies != null)
			aBtnNewMovies.setOnClickListener(aBottomButtonListener);

		View aBtnAllMovies = findViewById(R.id.btn_cinema_all);
		if (aBtnAllMovies != null)
			aBtnAllMovies.setOnClickListener(aBottomButtonListener);

		View aBtnComingSoonMovies = findViewById(R.id.btn_cinema_coming_soon);
		if (aBtnComingSoonMovies != null)
			aBtnComingSoonMovies.setOnClickListener(aBottomButtonListener);
	}

	@Override
	public KlackViewEnum getCurrentKlackView()
	{
		return KlackViewEnum.cinema;
	}

	/**
	 * Builds the tracking path "/Kino/Kino/" plus the id of a Movie.Cin or a Theater. A Theater
	 * with id 42 gives "/Kino/Kino/42", while any other object leaves the path without an id. Page
	 * tracking and the content-page call receive the same path.
	 */
	private void trackTheaterView(@NonNull final Object aCinema)
	{
		final StringBuilder aSB = new StringBuilder();
		aSB.append("/Kino/Kino/");
		if (aCinema instanceof Movie.Cin)
			aSB.append(((Movie.Cin) aCinema).id);
		else if (aCinema instanceof Theater)
			aSB.append(((Theater) aCinema).id);

		trackCurrentPageView(aSB.toString());
		oewaContentPage("Service/ProgrammeUndLokalfuehrer/TVProgramme/tele.at", aSB.toString());
	}

	@Override
	public void onRefreshTitle(@Nullable final String aTitle)
	{
		// A null or empty title falls back to "Kino".
		if (aTitle != null && aTitle.length() != 0)
			setPrimaryTitle(aTitle);
		else
			setPrimaryTitle("Kino");
	}

	@Override
	public void iPokeYouHard(@NonNull View aDetails, @NonNull Object aDataObject)
	{
		// Runs for each detail page with that page's view and data object: the page ad is
		// requested first, then the view is tracked.
		getPageAdView(aDetails, aDataObject);
		trackTheaterView(aDataObject);
	}

	@Override
	protected void onShowText(final boolean isFirstTime)
	{
		// On the first call no data is loaded yet, so a loading title is shown. Later calls take
		// the first AdapterView under the main frame and show a 1-based position: with index 2
		// selected out of 5 items, "3" and "5" go into the string.
		if (isFirstTime)
			setPrimaryTitle(R.string.navigation_filter_program_details_loading);
		else
		{
			final AdapterView aGallery = ViewUtil.findViewByClass(findViewById(R.id.mainframe), AdapterView.class);
			if (aGallery != null)
				setPrimaryTitle(getString(R.string.navigation_filter_program_details, String.valueOf(aGallery.getSelectedItemPosition() + 1), String.valueOf(aGallery.getCount())));
		}
	}

	@Override
	protected AbstractDetailsAdapter createDetailsAdapter(Context aContext, long... aDetailIDs)
	{
		// The id array is handed to the adapter as received.
		return new CinemaInfoAdapter(aContext, aDetailIDs);
	}

	@Override
	public void onDetailPageSelected(AdapterView<?> aParent, View aView, int aPosition, long aID)
	{
		super.onDetailPageSelected(aParent, aView, aPosition, aID);
	}

	public static void startActivity(Context aContext, long aDetailsId)
	{
		final Intent aIntent = createIntent(aContext, CinemaInfoActivityPhone.class);
		// With a single id the page list holds only that id, so there is nothing to swipe to.
		aIntent.putExtra(EXTRA_DETAILS_CACHE_IDS, new long[]{aDetailsId});
		aIntent.putExtra(EXTRA_DETAILS_ID, aDetailsId);

		// The caller class is recorded only for AbstractKlackActivityPhone contexts. Without it, a
		// category button opens the cinema view instead of going back.
		if (aContext instanceof AbstractKlackActivityPhone)
			aIntent.putExtra(EXTRA_CINEMA_DETAIL_CALLER_CLASS, aContext.getClass().getSimpleName());

		aContext.startActivity(aIntent);
	}

	public static void startActivity(Context aContext, long aDetailsId, long[] aArrayIds)
	{
		final Intent aIntent = createIntent(aContext, CinemaInfoActivityPhone.class);
		// aDetailsId selects the starting page, and aArrayIds supplies the pages.
		aIntent.putExtra(EXTRA_DETAILS_ID, aDetailsId);
		aIntent.putExtra(EXTRA_DETAILS_CACHE_IDS, aArrayIds);

		if (aContext instanceof AbstractKlackActivityPhone)
			aIntent.putExtra(EXTRA_CINEMA_DETAIL_CALLER_CLASS, aContext.getClass().getSimpleName());

		aContext.startActivity(aIntent);
	}

	private void onBottomNavItemClicked(final int aButtonId)
	{
		// TYPE_NUM serves as the "nothing chosen" value, so an unknown button id ends in no
		// navigation.
		CinemaOverseer.CinemaType aCinemaType = CinemaOverseer.CinemaType.TYPE_NUM;

		switch (aButtonId)
		{
			case R.id.btn_cinema_highlight:
				aCinemaType = CinemaOverseer.CinemaType.TYPE_HIGHLIGHT;
				break;
			case R.id.btn_cinema_new:
				aCinemaType = CinemaOverseer.CinemaType.TYPE_NEW;
				break;
			case R.id.btn_cinema_all:
				aCinemaType = CinemaOverseer.CinemaType.TYPE_ALL;
				break;
			case R.id.btn_cinema_coming_soon:
				aCinemaType = CinemaOverseer.CinemaType.TYPE_COMING_SOON;
				break;
			default:
				Log.w(this, "Unknown res id found");
				break;
		}

		if (aCinemaType != CinemaOverseer.CinemaType.TYPE_NUM)
		{
			// The type is stored before navigating, so the next cinema screen can read the new
			// category.
			CinemaOverseer.setType(aCinemaType);

			final Intent aIntent = getIntent();
			// go back to the cinema list if it opened this screen
			if (aIntent != null && "CinemaActivityPhone".equals(aIntent.getStringExtra(EXTRA_CINEMA_DETAIL_CALLER_CLASS)))
			{
				// Returns to the list that opened this screen rather than starting another copy on
				// top of it.
				onBackPressed();
			}
			else
				onShowKlackView(KlackViewEnum.cinema);
		}
	}

	@Override
	public void onShareClicked(View aView)
	{
	}

	@Override
	public void onItemClicked(long aCacheId)
	{
		// A cache id of 0 is ignored.
		if (aCacheId != 0)
			CinemaDetailActivityPhone.startActivity(this, aCacheId);
	}
}

/*
 * Shows cinema movie details as pages in an adapter view, built by CinemaDetailsAdapter from the
 * cache ids carried in the launching intent. The static startActivity helpers fill that intent.
 * When the caller is another Klack phone activity, they also store its simple class name, which
 * later decides whether a bottom-nav tap goes back or opens the cinema view. When a page is bound
 * through iPokeYouHard, the activity loads that page's ad and sends a tracking path. Sharing
 * builds its text from the Movie tagged on the clicked view.
 */
package de.evlator.klack.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import de.evlator.gong.model.Genre;
import de.evlator.gong.model.JWPlayerConfigurationAssistance;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.cinema.CinemaOverseer;
import de.evlator.gong.model.cinema.Movie;
import de.evlator.gong.model.onDemand.OnDemandOverseer;
import de.evlator.klack.model.AbstractDetailsAdapter;
import de.evlator.klack.model.CinemaDetailsAdapter;
import de.evlator.klack.model.cinema.MovieDetailRecyclerAdapter;
import de.evlator.klack.model.session.Session;
import de.evlator.klack.ui.CinemaDetailViewNG;
import de.evlator.klack.ui.IAdapterViewHolder;
import de.evlator.ui.util.SoftInputUtil;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.Helper;
import de.evlator.util.Log;
import de.jalvevia.R;

import java.util.Locale;

public class CinemaDetailActivityPhone extends AbstractDetailActivityPhone implements IAdapterViewHolder, MovieDetailRecyclerAdapter.ITheaterClickListener {

	private static final String EXTRA_CINEMA_DETAIL_CALLER_CLASS = "cinema_detail_caller_class";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so the value is already in place while the inherited
		// onCreate runs.
		aWantNavigationBottom = false;

		super.onCreate(savedInstanceState);

		// Subscribers get null here, meaning no listing ads on the detail pages.
		aListingAds = hasSubscription() ? null : Session.getInstance().getDetailListingAds();

		setupLayout(R.layout.navigation_top_default_2016, -1, -1, -1, -1, R.layout.mainframe_cinema_detail);

		setNavigationItemSelected(KlackViewEnum.cinema, true, true);

		// Each view lookup is null-checked because the inflated layout may not contain every
		// button; the program filter is hidden and the split-details frame is shown.
		View btn = findViewById(R.id.btn_program_filter);
		if (btn != null) {
			btn.setVisibility(View.GONE);
		}
		btn = findViewById(R.id.frame_nav_top_split_details);
		if (btn != null) {
			btn.setVisibility(View.VISIBLE);
		}

		// One listener serves all four cinema-type buttons; onBottomNavItemClicked tells them
		// apart by view id.
		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				onBottomNavItemClicked(view.getId());
			}
		};

		btn = findViewById(R.id.btn_cinema_highlight);
		if (btn != null) {
			btn.setOnClickListener(listener);
		}

		btn = findViewById(R.id.btn_cinema_new);
		if (btn != null) {
			btn.setOnClickListener(listener);
		}

		btn = findViewById(R.id.btn_cinema_all);
		if (btn != null) {
			btn.setOnClickListener(listener);
		}

		btn = findViewById(R.id.btn_cinema_coming_soon);
		if (btn != null) {
			btn.setOnClickListener(listener);
		}
	}

	@Override
	public KlackViewEnum getCurrentKlackView() {
		return KlackViewEnum.cinema;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first looks for a CinemaDetailViewNG inside the selected page and reads its player
		// handler tag; if that player is full screen, it only leaves full screen and consumes the
		// key, otherwise normal back handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			final AdapterView vpList = ViewUtil.findViewByClass(findViewById(R.id.mainframe), AdapterView.class);
			View child;
			if (vpList != null && (child = vpList.getSelectedView()) != null) {
				child = ViewUtil.findViewByClass(child, CinemaDetailViewNG.class);
				if (child != null) {
					JWPlayerConfigurationAssistance.MyJWPlayerHandler handler = (JWPlayerConfigurationAssistance.MyJWPlayerHandler) child.getTag(R.id.tag_jw_player_handler);
					if (handler != null && handler.isFullScreen()) {
						handler.changeScreenTo(false);
						return true;
					}
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Builds the path "/Kino/Detail/" and, for a Movie, appends genre group, genre and then title
	 * (or id when the title is invalid), each followed by "/". For example, group "Film", genre
	 * "Drama", empty title and id 42 give "/Kino/Detail/Film/Drama/42/". Other objects track only
	 * the base path.
	 */
	private void trackDetailView(@NonNull Object detailObject) {
		StringBuilder sbPath = new StringBuilder();
		sbPath.append("/Kino")
				.append("/Detail")
				.append("/");
		if (detailObject instanceof Movie) {
			Movie movie = (Movie) detailObject;
			String genre = OnDemandOverseer.getGenreName(movie.genreId);
			String movieTitle = movie.title;
			long movieId = movie.id;
			String genreGroup = null;
			// The genre type id is narrowed to short for the session lookup; an unknown genre
			// simply leaves the group segment out.
			Genre g = getSession().getGenre((short) movie.genreTypeId);
			if (g != null) {
				genreGroup = g.getName();
			}
			if (Helper.ensureValidString(genreGroup)) {
				sbPath.append(genreGroup)
						.append("/");
			}
			if (Helper.ensureValidString(genre)) {
				sbPath.append(genre)
						.append("/");
			}
			if (Helper.ensureValidString(movieTitle)) {
				sbPath.append(movieTitle)
						.append("/");
			} else {
				sbPath.append(movieId)
						.append("/");
			}
		}
		trackCurrentPageView(sbPath.toString());
		oewaContentPage("Service/ProgrammeUndLokalfuehrer/TVProgramme/tele.at", sbPath.toString());
	}

	@Override
	public void onRefreshTitle(@Nullable String primaryTitle) {
		// A null or empty title falls back to "Kino".
		if (primaryTitle == null || primaryTitle.length() == 0) {
			primaryTitle = "Kino";
		}
		setPrimaryTitle(primaryTitle);
	}

	@Override
	public void iPokeYouHard(@NonNull View v, @NonNull Object obj) {
		getPageAdView(v, obj);
		trackDetailView(obj);
	}

	@Override
	protected void onShowText(boolean doShow) {
		if (doShow) {
			setPrimaryTitle(R.string.navigation_filter_program_details_loading);
		} else {
			AdapterView vpList = ViewUtil.findViewByClass(findViewById(R.id.mainframe), AdapterView.class);
			if (vpList != null) {
				setPrimaryTitle(getString(R.string.navigation_filter_program_details, String.valueOf(vpList.getSelectedItemPosition() + 1), String.valueOf(vpList.getCount())));
			}
		}
	}

	@Override
	protected AbstractDetailsAdapter createDetailsAdapter(Context context, long... cacheIds) {
		return new CinemaDetailsAdapter(context, cacheIds);
	}

	@Override
	public void onDetailPageSelected(AdapterView<?> adapterView, View view, int position, long id) {
		super.onDetailPageSelected(adapterView, view, position, id);
	}

	/**
	 * A single movie is passed only as a one-element cache id array, without EXTRA_DETAILS_ID.
	 */
	public static void startActivity(Context context, long movieId) {
		Intent intent = createIntent(context, CinemaDetailActivityPhone.class);
		intent.putExtra(EXTRA_DETAILS_CACHE_IDS, new long[]{movieId});
		// The caller name is recorded only for Klack phone activities; onBottomNavItemClicked
		// compares it with CinemaActivityPhone.
		if (context instanceof AbstractKlackActivityPhone) {
			intent.putExtra(EXTRA_CINEMA_DETAIL_CALLER_CLASS, context.getClass().getSimpleName());
		}
		context.startActivity(intent);
	}

	public static void startActivity(Context context, long first, long[] idsAll) {
		Intent intent = createIntent(context, CinemaDetailActivityPhone.class);
		// first selects the starting page, while idsAll holds the full list of pages.
		intent.putExtra(EXTRA_DETAILS_ID, first);
		intent.putExtra(EXTRA_DETAILS_CACHE_IDS, idsAll);
		if (context instanceof AbstractKlackActivityPhone) {
			intent.putExtra(EXTRA_CINEMA_DETAIL_CALLER_CLASS, context.getClass().getSimpleName());
		}
		context.startActivity(intent);
	}

	@Override
	public void onShareClicked(View view) {
		Object detailObject = view.getTag();
		if (detailObject instanceof Movie) {
			Movie movie = (Movie) detailObject;
			String subject = Helper.selectNotEmpty(movie.title);
			// Without a title the subject becomes an empty string, so it never appends "null".
			if (subject == null)
				subject = "";
			String plot = "Meine Kino-Empfehlung via tele-App:\n";
			StringBuilder sbPlot = new StringBuilder(plot);
			sbPlot.append(subject)
					.append("\n");
			String subTitle = Helper.selectNotEmpty(movie.subTitle);
			if (subTitle != null) {
				sbPlot.append(subTitle)
						.append("\n");
			}

			String genre = OnDemandOverseer.getGenreName(movie.genreId);
			String country = !TextUtils.isEmpty(movie.country) ? movie.country : null;
			String year = movie.year > 0 ? String.valueOf(movie.year) : null;

			if (genre != null
					|| country != null
					|| year != null) {
				boolean wroteB4 = false;
				if (genre != null) {
					sbPlot.append(genre);
					wroteB4 = true;
				}
				if (country != null) {
					if (wroteB4) {
						sbPlot.append(", ");
					}
					sbPlot.append(country);
					wroteB4 = true;
				}
				if (year != null) {
					if (wroteB4) {
						sbPlot.append(", ");
					}
					sbPlot.append(year);
				}
				sbPlot.append("\n\n");
			}

			// The URL format receives the movie id already converted to a string.
			sbPlot.append(String.format(Locale.ENGLISH, getResources().getString(R.string.user_agent_url_cinema_detail_format), String.valueOf(movie.id)))
					.append("\n");
			plot = sbPlot.toString();

			String image = Helper.selectNotEmpty(movie.getImageUrl());

			onShare(subject, plot, plot, image);
		}
	}

	private void onBottomNavItemClicked(int navBtnId) {

		// TYPE_NUM marks "no matching button"; an unknown id is logged and nothing else happens.
		CinemaOverseer.CinemaType type = CinemaOverseer.CinemaType.TYPE_NUM;

		switch (navBtnId) {
			case R.id.btn_cinema_highlight:
				type = CinemaOverseer.CinemaType.TYPE_HIGHLIGHT;
				break;
			case R.id.btn_cinema_new:
				type = CinemaOverseer.CinemaType.TYPE_NEW;
				break;
			case R.id.btn_cinema_all:
				type = CinemaOverseer.CinemaType.TYPE_ALL;
				break;
			case R.id.btn_cinema_coming_soon:
				type = CinemaOverseer.CinemaType.TYPE_COMING_SOON;
				break;
			default:
				Log.w(this, "Unknown res id found");
				break;
		}
		if (type != CinemaOverseer.CinemaType.TYPE_NUM) {
			// The chosen type is stored globally in CinemaOverseer before navigating, so the list
			// screen picks it up. When this detail screen was opened from CinemaActivityPhone,
			// going back returns to that list; otherwise the cinema view is opened anew.
			CinemaOverseer.setType(type);
			Intent intent = getIntent();
			if (intent != null && CinemaActivityPhone.class.getSimpleName().equals(intent.getStringExtra(EXTRA_CINEMA_DETAIL_CALLER_CLASS))) {
				onBackPressed();
			} else {
				onShowKlackView(KlackViewEnum.cinema);
			}
		}
	}

	/**
	 * Only hides the soft keyboard; no search is started from here.
	 */
	public void onSearchSubmit(View view) {
		SoftInputUtil.hideSoftKeyboardRecursive(view);
	}

	@Override
	public void onTheaterClicked(long cinemaId) {
		// An id of 0 is ignored, so no info screen opens for a missing cinema.
		if (cinemaId != 0) {
			CinemaInfoActivityPhone.startActivity(this, cinemaId);
		}
	}
}

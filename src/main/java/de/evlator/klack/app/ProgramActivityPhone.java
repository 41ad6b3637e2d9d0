/*
 * Shows the TV program grid on phones and switches its whole behaviour on screen orientation.
 * Portrait shows a filtered list for one moment, and landscape shows a full-day overview by
 * channel row that can go fullscreen. Filters travel as extras on the activity's own Intent:
 * channel, genre, time, timeUsed, timeHint and keepState. onRefreshRasters reads these extras,
 * reuses or loads a BroadcastDataNG, and hands it to the time, channel and broadcast raster views.
 * aCurrentOrientation must be current before any layout or refresh call, because the layout, view
 * enum and refresh branch all read it.
 */
package de.evlator.klack.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import de.daltalix.android.qdslib.QdsInappWrapper;
import de.evlator.gong.model.Channel;
import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.Genre;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.Time;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.ui.DrawerView;
import de.evlator.gong.ui.NavigationBar;
import de.evlator.klack.model.session.Session;
import de.evlator.klack.ui.AbstractBroadcastViewPhone;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.CalendarUtil;
import de.evlator.util.Helper;
import de.jalvevia.R;

public class ProgramActivityPhone extends AbstractBroadcastActivityPhone {

	/** Shared Preferences for fullscreen option. */
	private static final String PREFERENCES = "magazine";
	/**
	 * Key under the preferences file. doFullScreen stores true here and doNormalScreen removes it,
	 * so an absent key means normal view.
	 */
	private static final String PREFERENCE_FULLSCREEN = "fullscreen";

	/** OEWA Tracker. */
	private QdsInappWrapper aQdsInappWrapper;

	/**
	 * Landscape auto-scroll flags. They start false, are set true on the first landscape refresh,
	 * and are cleared by a landscape filter reset, so only the next refresh after that scrolls to
	 * time and to the beginning.
	 */
	private boolean aScrolledToTime, aScrolledToBegin;
	/**
	 * Portrait only. Set by a filter reset so the next portrait refresh treats its views as reset
	 * and scrolls to the beginning; onRefreshRasters clears it after use.
	 */
	private boolean aScrollReset;

	@Override
	protected void onCreate(Bundle pSavedInstanceState) {
		// Set before super.onCreate so that the orientation-dependent overrides, such as
		// getMainFrameLayoutId and getCurrentKlackView, answer for the real orientation if they
		// are called during the superclass setup.
		this.aCurrentOrientation = this.getResources().getConfiguration().orientation;
		super.onCreate(pSavedInstanceState);

		if (this.aCurrentOrientation == Configuration.ORIENTATION_PORTRAIT) {
			// Portrait always uses the split top navigation. The landscape branch instead restores
			// the fullscreen or normal mode saved in preferences.
			setupLayout(R.layout.navigation_top_default_2016, R.layout.navigation_top_splitted_variable_background, -1, -1, -1, 0);
			this.setNavigationItemSelected(KlackViewEnum.klack, true, true);
		} else {
			if (this.isUserFullScreen()) {
				doFullScreen();
			} else {
				doNormalScreen();
			}
			this.setNavigationItemSelected(KlackViewEnum.overview, true, true);
			// Only landscape copies a genre passed in the Intent into the multi-select adapter,
			// because only the landscape overview filters through that adapter.
			this.setIntentGenreOnMultiSelectableGenreAdapter();
		}
		// Initialize OEWA tracking.
		if (!TextUtils.isEmpty(getString(R.string.analytics_oewa_ng_identifier))) {
			this.aQdsInappWrapper = new QdsInappWrapper(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Start OEWA session.
		if (this.aQdsInappWrapper != null) {
			final String lIdentifier = getString(R.string.analytics_oewa_ng_identifier);
			this.aQdsInappWrapper.startSession(lIdentifier, "at");
		}
	}

	/**
	 * Created on the thread that builds the activity. The retry runnable below is posted to it and
	 * removed in onDestroy.
	 */
	Handler aHandler = new Handler();
	/**
	 * Posts itself again every 100 ms until the main frame exists, then rebuilds the layout once.
	 * There is no retry limit; onDestroy removes it.
	 */
	private Runnable aScreenConfigChanger = new Runnable() {
		@Override
		public void run() {
			if (getMainFrame() == null) {
				aHandler.postDelayed(this, 100);
			} else {
				onConfigChangeLayout();
			}
		}
	};
	/**
	 * Last orientation this activity has laid out for. onConfigurationChanged compares against it
	 * to decide whether a relayout is needed.
	 */
	int aCurrentOrientation;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Read before super and before the overwrite so the old and new orientations can be
		// compared; after the assignment the field holds only the new one.
		int lLastOrientation = this.aCurrentOrientation;
		super.onConfigurationChanged(newConfig);

		// make sure we have the correct orientation
		this.aCurrentOrientation = newConfig.orientation;
		// Only a real orientation change rebuilds the layout. Other configuration changes pass
		// through with only the superclass handling.
		if (lLastOrientation != this.aCurrentOrientation) {
			// screen orientation changed, so we need to re-setup the layout
			if (getMainFrame() != null) {
				onConfigChangeLayout();
			} else {
				// because we have an orientation change during loading, we need to wait until the
				// mainframe layout is created
				aHandler.postDelayed(aScreenConfigChanger, 100);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Stops the 100 ms retry loop, which would otherwise keep reposting itself after the
		// activity is gone.
		aHandler.removeCallbacks(aScreenConfigChanger);
		super.onDestroy();
	}

	private void onConfigChangeLayout() {
		// recreate layout
		setupLayout(R.layout.navigation_top_default_2016, R.layout.navigation_top_splitted_variable_background, -1, -1, -1, getMainFrameLayoutId());
		if (this.aCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (this.isUserFullScreen()) {
				this.doFullScreen();
			} else {
				this.doNormalScreen();
			}
			this.setNavigationItemSelected(KlackViewEnum.overview, true, true);
		} else {
			// Clears the fullscreen marker tag that doFullScreen may have set in landscape, so
			// onZoomClicked does not think portrait is fullscreen.
			View lNavigationNew = this.findViewById(R.id.navigation_new);
			if (lNavigationNew != null) {
				lNavigationNew.setTag(null);
				lNavigationNew.setVisibility(View.VISIBLE);
			}
			this.setNavigationItemSelected(KlackViewEnum.klack, true, true);
		}

		this.checkNavTopSplit();
		this.setViews();
		// Drops the cached data so the reuse checks in onRefreshRasters are skipped and data
		// matching the new layout's views is loaded.
		this.aDataCurrentBroadcasts = null;
		// back to default if something was selected before
		this.hideFloating();

		if (this.aCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			this.setIntentGenreOnMultiSelectableGenreAdapter();
		}

		this.doRefresh();
	}

	private void setIntentGenreOnMultiSelectableGenreAdapter() {
		// The selection is cleared first, so the adapter ends with at most the Intent's genre
		// selected rather than keeping earlier picks.
		Session.getInstance().getGenreMultiSelectableAdapter().resetGenre(false);

		final Intent lIntent = this.getIntent();
		if (lIntent != null && lIntent.hasExtra("genre")) {
			// The extra is a short, and -1 is both the default for a missing extra and the value
			// skipped as "no genre".
			short lGenreId = lIntent.getShortExtra("genre", (short) -1);
			if (lGenreId != -1) {
				final Genre lGenre = Session.getInstance().getGenre(lGenreId);
				if (lGenre != null) {
					Session.getInstance().getGenreMultiSelectableAdapter().setSelected(lGenre);
				}
			}
		}
		// Pushes the resulting mask back through the normal selection path, which syncs the Intent
		// extra, repaints the raster and tracks the page.
		this.onGenreSelectionChanged(Session.getInstance().getGenreMultiSelectableAdapter().getSelectedGenreMask());
	}

	@Override
	public KlackViewEnum getCurrentKlackView() {
		// Every orientation other than portrait, including undefined, is treated as the landscape
		// overview.
		if (this.aCurrentOrientation == Configuration.ORIENTATION_PORTRAIT) {
			return KlackViewEnum.klack;
		}
		return KlackViewEnum.overview;
	}

	@Override
	public void onShowKlackView(KlackViewEnum pNewView) {
		if (this.aCurrentOrientation == Configuration.ORIENTATION_PORTRAIT) {
			// In portrait, choosing the current program view again acts as a filter reset rather
			// than a navigation.
			if (pNewView == KlackViewEnum.klack) {
				// Filter Zurücksetzen
				Intent lIntent = this.getIntent();
				lIntent.removeExtra("channel");
				lIntent.removeExtra("time");
				lIntent.removeExtra("timeUsed");
				lIntent.removeExtra("timeHint");
				lIntent.removeExtra("genre");
				// The reset only flags the scroll. onRefreshRasters, reached through doRefresh,
				// performs the scroll and clears the flag.
				this.aScrollReset = true;
				this.setShortMessage(lIntent, R.string.textShortMessageFilterReset);

				this.hideFloating();
				this.doRefresh();
				return;
			}
		} else {
			// Landscape also clears the channel group extra, the raster genre mask and the
			// adapter's genre selection, because these filters live outside the Intent there.
			if (pNewView == KlackViewEnum.overview || pNewView == KlackViewEnum.klack) {
				// Filter Zurücksetzen
				Intent lIntent = this.getIntent();
				lIntent.removeExtra("genre");
				lIntent.removeExtra("channelgroup");
				lIntent.removeExtra("time");
				lIntent.removeExtra("timeUsed");
				lIntent.removeExtra("timeHint");
				lIntent.removeExtra("channel");
				if (this.aRasterBroadcastView != null) {
					this.aRasterBroadcastView.setGenreMask(0);
					this.aRasterBroadcastView.invalidate();
				}
				Session.getInstance().getGenreMultiSelectableAdapter().resetGenre(false);
				this.setShortMessage(lIntent, R.string.textShortMessageFilterReset);

				// Clearing both flags makes the next landscape refresh scroll to the current time
				// and to the beginning again.
				this.aScrolledToTime = this.aScrolledToBegin = false;

				this.hideFloating();
				this.doRefresh();
				return;
			}
		}
		// Only views that are not handled as a reset above are navigated by the superclass.
		super.onShowKlackView(pNewView);
	}

	@Override
	protected void onRefreshRasters() {
		final Intent lIntent = this.getIntent();
		final Session lSession = Session.getInstance();

		final ChannelGroup lChannelGroupObject = this.getCurrentChannelGroup();
		// Channel comes only from the Intent. The channel group comes from getCurrentChannelGroup
		// and may be set even when a channel is.
		final Channel lChannelObject = lIntent.hasExtra("channel") ? Session.getChannelById(lIntent.getShortExtra("channel", (short) -1)) : null;

		if (this.aCurrentOrientation == Configuration.ORIENTATION_PORTRAIT) {
			View lSubframeNoResult = findViewById(R.id.subframe_no_result);
			if (lSubframeNoResult != null) {
				lSubframeNoResult.setVisibility(View.GONE);
			}

			boolean lResetViews = this.aScrollReset;
			// keepState is consumed on read, so a state restore applies to a single refresh only.
			boolean lRestoreState = lIntent.getBooleanExtra("keepState", false);
			lIntent.removeExtra("keepState");

			// Time resolution order is timeUsed, then time, then now. onTrackRasters repeats this
			// order, so the tracked time matches the shown one.
			int lCurrentTime = lIntent.getIntExtra("timeUsed", -1);
			if (lCurrentTime == -1) {
				lCurrentTime = lIntent.getIntExtra("time", -1);
			}
			if (lCurrentTime == -1) {
				lCurrentTime = (int) (System.currentTimeMillis() / 1000L);
				// Rounds down to a whole minute, for example 1000 seconds becomes 1000 - 40 = 960.
				// It is then stored as timeUsed so later refreshes reuse the same minute.
				lCurrentTime = lCurrentTime - lCurrentTime % 60;
				lIntent.putExtra("timeUsed", lCurrentTime);
			}

			String lPrimary = null;
			// Set genre from intent
			Genre lGenreObject = null;
			if (lIntent.hasExtra("genre")) {
				lGenreObject = lSession.getGenre(lIntent.getShortExtra("genre", (short) -1));
				if (lGenreObject != null) {
					// show genre in primary
					lPrimary = Helper.selectNotNull(lPrimary, lGenreObject.getName());
				}
			}

			if (lChannelObject != null) {
				lPrimary = Helper.selectNotNull(lPrimary, lChannelObject.getName());
			}

			if (lChannelGroupObject != null) {
				lPrimary = Helper.selectNotNull(lPrimary, lChannelGroupObject.getName());
			}

			lResetViews |= aScrollReset;
			if (aRasterBroadcastView != null) {

				// listing ads are only shown without subscription
				aRasterBroadcastView.setListingAds(hasSubscription() == false ? lSession.getProgramListingAds() : null);

				if (aRasterTimeView != null) {
					final int lTimeHint = lIntent.getIntExtra("timeHint", -1);
					// timeHint is an ordinal into Time.values(), and -1 means no hint.
					final Time lTime = lTimeHint != -1 ? Time.values()[lTimeHint] : null;
					aRasterTimeView.setTimeHint(lTime);
				}

				// update data -> avoid multiple loading of the same data
				boolean lLoadData = true;
				// Cached data is reused only when it was built for the same filter. Each branch
				// below sets lLoadData back to true unless type, key and date all match.
				if (this.aDataCurrentBroadcasts != null) {
					lLoadData = false;

					if (lGenreObject != null) {
						lLoadData = true;
						// The genre case compares the date after mapping the local time to remote
						// with BroadcastFactoryNG, then requires the same channel list, compared
						// by length and then element by element.
						if (this.aDataCurrentBroadcasts.type == BroadcastDataNG.TYPE_BROADCAST_GENRE && this.aDataCurrentBroadcasts.genre == lGenreObject.getId()
							&& this.aDataCurrentBroadcasts.date == BroadcastFactoryNG.mapTimeByFieldsFromLocalToRemote(lCurrentTime)) {
							short[] lChannelIds = Helper.EMPTY_SHORT_ARRAY;
							if (lChannelObject != null) {
								lChannelIds = new short[] {
									lChannelObject.mId,
								};
							} else if (lChannelGroupObject != null) {
								lChannelIds = lChannelGroupObject.getChannels();
							}
							lLoadData = this.aDataCurrentBroadcasts.inChannelIds.length != lChannelIds.length
								|| !Helper.equals(lChannelIds, this.aDataCurrentBroadcasts.inChannelIds, 0, lChannelIds.length);
						}

					} else if (lChannelObject != null) {
						lLoadData = true;
						// For a single station only the first row's channel is compared, because a
						// by-station load is requested with that one channel id.
						if (this.aDataCurrentBroadcasts.type == BroadcastDataNG.TYPE_PROGRAM_BY_STATION
							&& this.aDataCurrentBroadcasts.rowChannelIds[0] == lChannelObject.getId()
							&& this.aDataCurrentBroadcasts.date == BroadcastFactoryNG.mapTimeByFieldsFromLocalToRemote(lCurrentTime)) {
							lLoadData = false;
						}

					} else {
						lLoadData = true;
						// With only a channel group, the date is compared unmapped and the row
						// channels must match in count and order. A mismatch also forces the views
						// to reset.
						if (this.aDataCurrentBroadcasts.date == lCurrentTime) {
							short[] lChannelIds = Helper.EMPTY_SHORT_ARRAY;
							if (lChannelGroupObject != null) {
								lChannelIds = lChannelGroupObject.getChannels();
							}
							lLoadData = this.aDataCurrentBroadcasts.rowCount != lChannelIds.length || !Helper.equals(lChannelIds, this.aDataCurrentBroadcasts.rowChannelIds, 0, lChannelIds.length);
							if (lLoadData) {
								lResetViews = true;
							}
						}
					}
				}

				// The load priority is genre, then channel, then group. With none of them the data
				// becomes null, and the views receive null.
				if (this.aDataCurrentBroadcasts == null || lLoadData) {
					if (lGenreObject != null) {
						this.aDataCurrentBroadcasts = BroadcastDataNG.obtainProgramByGenre(lCurrentTime, true, lGenreObject.getId(), (lChannelObject != null ? new short[] {
							lChannelObject.mId,
						} : lChannelGroupObject.getChannels()));
					} else if (lChannelObject != null) {
						this.aDataCurrentBroadcasts = BroadcastDataNG.obtainProgramByStation(lCurrentTime, true, lChannelObject.getId());
					} else if (lChannelGroupObject != null) {
						this.aDataCurrentBroadcasts = BroadcastDataNG.obtainCurrentNext(lCurrentTime, lChannelGroupObject.getChannels());
					} else {
						this.aDataCurrentBroadcasts = null;
					}
					if (aRasterTimeView != null) {
						aRasterTimeView.setData(this.aDataCurrentBroadcasts);
					}
					if (aRasterChannelView != null) {
						aRasterChannelView.setData(this.aDataCurrentBroadcasts);
					}
					// markKeepState is called before setData so the raster keeps its position for
					// this new data instead of starting over.
					if (lRestoreState) {
						aRasterBroadcastView.markKeepState();
					}
					aRasterBroadcastView.setData(this.aDataCurrentBroadcasts);
					lResetViews = true;
				}
				// Genre ids map to one bit each, id 1 to bit 0. Because subtraction binds tighter
				// than the shift, genre id 3 gives 1 << 2 = 4.
				aRasterBroadcastView.setGenreMask(lGenreObject != null ? 1 << lGenreObject.getId() - 1 : 0);

				// A scroll happens only after fresh data or a reset request, and never when
				// keepState asked to keep the previous position.
				if (this.aDataCurrentBroadcasts != null && lResetViews) {
					if (!lRestoreState) {
						aRasterBroadcastView.scrollToBegin();
					}
				}
			}
			this.aScrollReset = false;

			this.setPrimaryTitle(lPrimary);
			int lTimeHint = lIntent.getIntExtra("timeHint", -1);
			// Without a hint the secondary title is formatted as Time.Now.
			lTimeHint = lTimeHint != -1 ? lTimeHint : Time.Now.ordinal();
			this.setSecondaryTitle(this.formatDateTime(lCurrentTime, Time.values()[lTimeHint]));
		} else {
			findViewById(R.id.subframe_no_result).setVisibility(View.GONE);
			// In landscape lTime is the requested time and lCurrentTime the day being shown.
			// Without a time extra both end up as now, rounded to the minute.
			int lTime = lIntent.getIntExtra("time", -1);
			int lCurrentTime = lTime;
			if (lCurrentTime == -1) {
				lCurrentTime = (int) (System.currentTimeMillis() / 1000L);
				lCurrentTime = lCurrentTime - lCurrentTime % 60;
			}

			if (lTime == -1) {
				lTime = lCurrentTime;
			}

			boolean lTimeChanged = !aScrolledToTime;
			boolean lScrollToBegin = !aScrolledToBegin;

			// reset auto scroll
			aScrolledToTime = aScrolledToBegin = true;

			// update data -> avoid multiple loading of the same data
			boolean lLoadData = true;
			if (this.aDataCurrentBroadcasts != null) {
				if (lChannelObject != null) {
					// A single channel reuses data only if it is a by-day load whose first row is
					// that channel.
					lLoadData = this.aDataCurrentBroadcasts.type != BroadcastDataNG.TYPE_PROGRAM_BY_DAY || this.aDataCurrentBroadcasts.rowChannelIds[0] != lChannelObject.getId();
				} else {
					// A new local day always reloads and counts as a time change. The same day
					// still reloads if the group's channel ids differ from the loaded rows in
					// count or order.
					lLoadData = !this.aDataCurrentBroadcasts.isSameLocalDay(lCurrentTime);

					if (lLoadData) {
						lTimeChanged = true;
					} else {
						lLoadData = true;
						short[] lShortChannelIds = lChannelGroupObject.getChannels();
						if (this.aDataCurrentBroadcasts.rowCount == lShortChannelIds.length) {
							lLoadData = false;
							for (int i = 0, size = lShortChannelIds.length; i < size; ++i) {
								if (lShortChannelIds[i] != this.aDataCurrentBroadcasts.rowChannelIds[i]) {
									lLoadData = true;
									break;
								}
							}
						}
					}
				}
			}

			if (this.aDataCurrentBroadcasts == null || lLoadData) {
				if (lChannelObject != null) {
					this.aDataCurrentBroadcasts = BroadcastDataNG.obtainProgramByDay(lCurrentTime, lChannelObject.getId());
				} else {
					this.aDataCurrentBroadcasts = BroadcastDataNG.obtainProgramByStation(lCurrentTime, false, lChannelGroupObject.getChannels());
				}

				if (aRasterTimeView != null) {
					aRasterTimeView.setData(this.aDataCurrentBroadcasts);
				}
				if (aRasterChannelView != null) {
					aRasterChannelView.setData(this.aDataCurrentBroadcasts);
				}
				if (aRasterBroadcastView != null) {
					aRasterBroadcastView.setData(this.aDataCurrentBroadcasts);
				}
				// Fresh data always triggers a scroll to time below.
				lTimeChanged = true;
			}

			// The scroll target is the requested lTime for a single channel and the current time
			// for a group. The data's date is overwritten with the shown time before scrolling.
			if (lTimeChanged || this.aDataCurrentBroadcasts.date != lCurrentTime || lChannelObject != null) {
				this.aDataCurrentBroadcasts.date = lCurrentTime;
				if (aRasterBroadcastView != null) {
					if (lChannelObject != null) {
						aRasterBroadcastView.scrollToTime(lTime, lScrollToBegin);
					} else {
						aRasterBroadcastView.scrollToTime(lCurrentTime, lScrollToBegin);
					}
				}
				aScrolledToTime = aScrolledToBegin = true;
			} else if (lScrollToBegin) {
				if (aRasterBroadcastView != null) {
					aRasterBroadcastView.scrollToBegin();
				}
				aScrolledToBegin = true;
			}

			if (lChannelObject != null) {
				this.setPrimaryTitle(lChannelObject.getName());

				if (lTime != -1) {
					setSecondaryTitle(formatDate(lTime));
				} else {
					setSecondaryTitle(formatDate(lCurrentTime));
				}

				if (aRasterChannelView != null) {
					// Lets the channel view scroll to the requested time as well.
					aRasterChannelView.setScrollTarget(lTime);
				}
			} else {
				// Set secondary title
				this.setSecondaryTitle(this.formatDate(lCurrentTime));
				// Set primary title
				this.setPrimaryTitle(lChannelGroupObject.getName());
			}
		}
	}

	private boolean isUserFullScreen() {
		final SharedPreferences lPreferences = this.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		// A missing key reads as false, so the default is normal view.
		return lPreferences.getBoolean(PREFERENCE_FULLSCREEN, false);
	}

	@Override
	public void onChannelGroupSelected(ChannelGroup pChannelGroup) {
		// In landscape, deselecting the channel group also toggles the zoom before the superclass
		// handles the selection.
		if (this.aCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE && pChannelGroup == null) {
			this.onZoomClicked(null);
		}

		super.onChannelGroupSelected(pChannelGroup);
	}

	/**
	 * Called whenever the zoom button in the magazine is clicked to toggle between fullscreen and normal view.
	 *
	 * @param pView the clicked view
	 */
	public void onZoomClicked(View pView) {
		NavigationBar lNavigation = ViewUtil.findViewByClass(this.findViewById(R.id.navigation), NavigationBar.class);
		View lNavigationNew = this.findViewById(R.id.navigation_new);
		// A non-null tag on either navigation view marks fullscreen, since doFullScreen tags both
		// with the activity. The click therefore toggles to the other mode.
		if (lNavigation != null && (lNavigation.getTag() != null) || (lNavigationNew != null && (lNavigationNew.getTag() != null))) {
			this.doNormalScreen();
		} else {
			this.doFullScreen();
		}
	}

	/**
	 * Sets the screen to completely full screen.
	 */
	public void doFullScreen() {
		// Uses -1 where doNormalScreen passes the two navigation layouts, so no top navigation
		// layout is set up.
		this.setupLayout(-1, -1, -1, -1, -1, 0, false);
		NavigationBar lNavigation = ViewUtil.findViewByClass(this.findViewById(R.id.navigation), NavigationBar.class);
		if (lNavigation != null) {
			// The tag is the fullscreen marker read by onZoomClicked and cleared by doNormalScreen
			// and onConfigChangeLayout.
			lNavigation.setTag(this);
			lNavigation.hideMoreView(false);
			lNavigation.getMoreView().setVisibility(View.GONE);
			lNavigation.setVisibility(View.GONE);
		}
		View lNavigationNew = this.findViewById(R.id.navigation_new);
		if (lNavigationNew != null) {
			lNavigationNew.setTag(this);
			lNavigationNew.setVisibility(View.GONE);
		}
		this.hideFloating();

		final SharedPreferences lPreferences = this.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		final Editor lEditor = lPreferences.edit();
		lEditor.putBoolean(PREFERENCE_FULLSCREEN, true);
		// apply writes asynchronously. The next onCreate reads the value back through
		// isUserFullScreen.
		lEditor.apply();
	}

	/**
	 * Sets the screen to the normal view with navigation.
	 */
	public void doNormalScreen() {
		final NavigationBar lNavigation = ViewUtil.findViewByClass(this.findViewById(R.id.navigation), NavigationBar.class);
		if (lNavigation != null) {
			// Tags are cleared and views made visible before and after setupLayout, so both the
			// old and the rebuilt navigation lose the fullscreen marker.
			lNavigation.setTag(null);
			lNavigation.setVisibility(View.VISIBLE);
		}
		this.setupLayout(R.layout.navigation_top_default_2016, R.layout.navigation_top_splitted_variable_background, -1, -1, -1, 0, false);
		this.checkNavTopSplit();
		final View lNavigationNew = this.findViewById(R.id.navigation_new);
		if (lNavigationNew != null) {
			lNavigationNew.setTag(null);
			lNavigationNew.setVisibility(View.VISIBLE);
		}
		final SharedPreferences lPreferences = this.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		final Editor lEditor = lPreferences.edit();
		// Removes the key instead of storing false, which is what makes isFullScreen, a presence
		// test, report normal.
		lEditor.remove(PREFERENCE_FULLSCREEN);
		lEditor.apply();
		// Refreshes so the rasters are redrawn in the restored frame.
		this.doRefresh();
	}

	@Override
	public void onToggleGenres(View pView) {
		if (this.aCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			// Landscape toggles the multi-select genre drawer in place. Portrait keeps the
			// superclass behaviour.
			DrawerView lDrawerView = ViewUtil.findViewByClass(this.findViewById(R.id.menu_genres_multi_tele), DrawerView.class);
			if (lDrawerView != null) {
				lDrawerView.toggleDrawer();
			}
		} else {
			super.onToggleGenres(pView);
		}
	}

	@Override
	protected boolean setGenreNavigationItem(boolean pOptimistic) {
		boolean lDrawer = this.aDrawerViewGenres != null && this.aDrawerViewGenres.isDrawerOpen();
		// An active genre filter means a non-null adapter selection in landscape, and a genre
		// Intent extra in portrait.
		boolean lExtra = this.aCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE ? Session.getInstance().getGenreMultiSelectableAdapter().getSelectedGenres() != null : this.getIntent()
			.hasExtra("genre");
		// The item is highlighted when forced optimistic, when its drawer is open, or when a
		// filter is set. The return value reports whether it was highlighted.
		if (pOptimistic || lDrawer || lExtra) {
			this.setNavigationItemSelected(KlackViewEnum.genres, true, false);
			return true;
		}
		this.setNavigationItemSelected(KlackViewEnum.genres, false, false);
		return false;
	}

	@Override
	protected boolean setChannelNavigationItem(boolean pOptimistic) {
		boolean lDrawer = this.aDrawerViewChannelSelect != null && this.aDrawerViewChannelSelect.isDrawerOpen();
		// Unlike genres, the channel filter is always read from the Intent in both orientations.
		boolean lExtra = this.getIntent().hasExtra("channel");
		if (pOptimistic || lDrawer || lExtra) {
			this.setNavigationItemSelected(KlackViewEnum.sender, true, false);
			return true;
		}
		this.setNavigationItemSelected(KlackViewEnum.sender, false, false);
		return false;
	}

	@Override
	public void onHideGenres() {
		if (this.aCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			DrawerView lDrawerView = ViewUtil.findViewByClass(findViewById(R.id.menu_genres_multi_tele), DrawerView.class);
			if (lDrawerView != null) {
				lDrawerView.closeDrawer();
			}
		}

		// The landscape drawer is closed before the superclass hides its own genre UI.
		super.onHideGenres();
	}

	@Override
	public void onGenreSelectionChanged(final int pGenreMask) {
		Intent lIntent = this.getIntent();

		// A zero mask means no genre selected, so the Intent filter is removed.
		if (pGenreMask == 0) {
			if (lIntent != null && lIntent.hasExtra("genre")) {
				lIntent.removeExtra("genre");
			}
		} else {
			final Genre[] lGenres = Session.getInstance().getGenreMultiSelectableAdapter().getSelectedGenres();
			if (lGenres != null && lGenres.length > 0) {
				// The Intent holds a single genre, so with several selected the last one in the
				// adapter's array is kept. The extra is rewritten only when it differs.
				final short lGenreId = lGenres[lGenres.length - 1].mId;
				if (!lIntent.hasExtra("genre")) {
					lIntent.putExtra("genre", lGenreId);
				} else {
					if (lIntent.getShortExtra("genre", (short) -1) != lGenreId) {
						lIntent.putExtra("genre", lGenreId);
					}
				}
			}
		}

		aRasterBroadcastView.setGenreMask(pGenreMask);
		aRasterBroadcastView.invalidate();

		// Each selection change is tracked as a page view with the new genre set.
		this.onTrackRasters();
	}

	/**
	 * Checks if the magazine is initialized in full screen mode.
	 *
	 * @return true, if it's initialized fullscreen
	 */
	public boolean isFullScreen() {
		final SharedPreferences lPreferences = this.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		// Tests for presence, not value. It agrees with isUserFullScreen because doFullScreen only
		// stores true and doNormalScreen removes the key.
		return lPreferences.contains(PREFERENCE_FULLSCREEN);
	}

	@Override
	protected void onEmptyResult() {
		super.onEmptyResult();

		TextView lSubframeNoResults = (TextView) findViewById(R.id.subframe_no_result);
		if (lSubframeNoResults != null) {
			lSubframeNoResults.setVisibility(View.VISIBLE);

			Intent lIntent = getIntent();
			StringBuilder lResultText = new StringBuilder();
			// Both lookups use -1 when the extra is missing. The hasExtra checks below decide
			// whether they count.
			Genre lGenre = Session.getInstance().getGenre(lIntent.getShortExtra("genre", (short) -1));
			Channel lChannel = Session.getChannelById(lIntent.getShortExtra("channel", (short) -1));
			ChannelGroup lChannelGroup = getCurrentChannelGroup();

			// Message priority is genre with channel or group, then channel alone, then group,
			// then a generic text. The text names each item it has.
			if (lIntent.hasExtra("genre") && lGenre != null) {
				lResultText.append("F\u00fcr das Genre"); // \" Code um ein (echtes) Anführungszeichen im String
															// darzustellen.
				lResultText.append(" \"");
				lResultText.append(lGenre.getName());
				lResultText.append("\" ");
				lResultText.append("wurden keine passenden Sendungen");

				if (lIntent.hasExtra("channel")) {
					lResultText.append(" ");
					lResultText.append("auf dem aktuellen Sender");
					if (lChannel != null) {
						lResultText.append(" \"");
						lResultText.append(lChannel.getName());
						lResultText.append("\"");
					}
				} else {
					lResultText.append(" in der aktuellen Senderkategorie");
					if (lChannelGroup != null) {
						lResultText.append(" \"");
						lResultText.append(lChannelGroup.getName());
						lResultText.append("\"");
					}
				}

				lResultText.append(" gefunden.");
				lSubframeNoResults.setText(lResultText.toString());
				lSubframeNoResults.setClickable(false);
			} else if (lIntent.hasExtra("channel") && lChannel != null) {
				lResultText.append("F\u00fcr den Sender");
				lResultText.append(" \"");
				lResultText.append(lChannel.getName());
				lResultText.append("\" ");
				lResultText.append("wurden keine passenden Sendungen gefunden.");
				lSubframeNoResults.setText(lResultText.toString());
				lSubframeNoResults.setClickable(false);
			} else if (lChannelGroup != null) {
				// -3 is the "my channels" group
				if (lChannelGroup.getId() == ChannelGroup.USER_CHANNELGROUP_ID) {
					// The user channel group gets a resource text and stays clickable. Every other
					// message is set non-clickable.
					lSubframeNoResults.setText(getString(R.string.text_empty_my_channels));
					lSubframeNoResults.setClickable(true);
				} else {
					lResultText.append("F\u00fcr die aktuelle Senderkategorie");
					lResultText.append(" \"");
					lResultText.append(lChannelGroup.getName());
					lResultText.append("\" ");
					lResultText.append("wurden keine passenden Sendungen gefunden.");
					lSubframeNoResults.setText(lResultText.toString());
					lSubframeNoResults.setClickable(false);
				}
			} else {
				lResultText.append("Es wurden keine passenden Sendungen gefunden.");
				lSubframeNoResults.setText(lResultText.toString());
				lSubframeNoResults.setClickable(false);
			}
		}
	}

	@Override
	protected void onTrackRasters() {
		Channel lChannel = null;
		Intent lIntent = this.getIntent();
		if (lIntent.hasExtra("channel")) {
			lChannel = Session.getChannelById(this.getIntent().getShortExtra("channel", (short) -1));
		}

		Genre lGenre = null;
		if (lIntent.hasExtra("genre")) {
			lGenre = Session.getInstance().getGenre(lIntent.getShortExtra("genre", (short) -1));
		}

		ChannelGroup lCurrentGroup = this.getCurrentChannelGroup();

		// Same time resolution as portrait onRefreshRasters, but nothing is written back to the
		// Intent here.
		int lCurrentTime = this.getIntent().getIntExtra("timeUsed", -1);
		if (lCurrentTime == -1) {
			lCurrentTime = this.getIntent().getIntExtra("time", -1);
		}
		if (lCurrentTime == -1) {
			lCurrentTime = (int) (System.currentTimeMillis() / 1000L);
			lCurrentTime = lCurrentTime - lCurrentTime % 60;
		}

		// Default portrait path. The landscape block replaces it with overview paths, and a
		// channel outranks a channel group.
		String lPage = "/Programm/" + CalendarUtil.formatDayTimeSelection(this, lCurrentTime, null) + "/";
		if (this.aCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			lPage = "/Übersicht/" + CalendarUtil.formatDayTimeSelection(this, lCurrentTime, null) + "/";
			// Landscape adds every genre selected in the adapter. Portrait adds only the Intent's
			// single genre.
			Genre[] lGenres = Session.getInstance().getGenreMultiSelectableAdapter().getSelectedGenres();
			if (lChannel != null) {
				// The name is used when present, otherwise the numeric id.
				lPage = "/Übersicht/Sender/" + (lChannel.getName() != null ? lChannel.getName() : lChannel.getId()) + "/"
					+ CalendarUtil.formatDayTimeSelection(this, lCurrentTime, null) + "/";

				if (lGenres != null && lGenres.length > 0) {
					lPage = this.addGenre(lPage, lGenres);
				}
			} else if (lCurrentGroup != null) {
				lPage = "/Übersicht/Sendergruppe/" + (lCurrentGroup.getName() != null ? lCurrentGroup.getName() : lCurrentGroup.getId()) + "/"
					+ CalendarUtil.formatDayTimeSelection(this, lCurrentTime, null) + "/";

				if (lGenres != null && lGenres.length > 0) {
					lPage = this.addGenre(lPage, lGenres);
				}
			}

		} else {
			if (lChannel != null) {
				lPage = "/Programm/Sender/" + (lChannel.getName() != null ? lChannel.getName() : lChannel.getId()) + "/" + CalendarUtil.formatDayTimeSelection(this, lCurrentTime, null) + "/";
				if (lGenre != null) {
					lPage = this.addGenre(lPage, lGenre);
				}
			} else if (lCurrentGroup != null) {
				lPage = "/Programm/Sendergruppe/" + (lCurrentGroup.getName() != null ? lCurrentGroup.getName() : lCurrentGroup.getId()) + "/"
					+ CalendarUtil.formatDayTimeSelection(this, lCurrentTime, null) + "/";
				if (lGenre != null) {
					lPage = this.addGenre(lPage, lGenre);
				}
			}
		}

		// The same page path goes to two trackers: the page view tracker and the content page call
		// with a fixed category.
		this.trackCurrentPageView(lPage);

		this.oewaContentPage("Service/ProgrammeUndLokalfuehrer/TVProgramme/program.example", lPage);
	}

	private String addGenre(String pPage, Genre... pGenres) {
		if (pGenres == null) {
			return pPage;
		}
		// A null or empty page becomes "/". For example "/Programm/X/" with genres A and B becomes
		// "/Programm/X/Genre:A,B/".
		String lPage = pPage == null || pPage.isEmpty() ? "/" : pPage;
		lPage += "Genre:";
		for (Genre lGenre : pGenres) {
			if (lGenre != null) {
				// Null genres are skipped, and a genre without a name contributes its id.
				lPage += (lGenre.getName() != null ? lGenre.getName() : lGenre.getId()) + ",";
			}
		}
		// Drops the last separator. If every genre was null there is no comma, and the result ends
		// in "Genre:/".
		if (lPage.endsWith(",")) {
			lPage = lPage.substring(0, lPage.length() - 1);
		}
		lPage += "/";
		return lPage;
	}

	@Override
	protected int getMainFrameLayoutId() {
		if (this.aCurrentOrientation == Configuration.ORIENTATION_PORTRAIT) {
			// Portrait uses the program list frame, and every other orientation uses the overview
			// frame.
			return R.layout.mainframe_program_ng;
		}
		return R.layout.mainframe_overview;
	}

	@Override
	public void onBroadcastClicked(BroadcastNG pBroadcast, final AbstractBroadcastViewPhone.BroadcastMarker pMarker) {
		if (this.aCurrentOrientation == Configuration.ORIENTATION_PORTRAIT) {
			// Portrait opens the detail screen with the ids and times of all loaded broadcasts
			// alongside the clicked one.
			long[] lBroadcastIds = this.aDataCurrentBroadcasts.getBroadcastIds();
			int[] lBroadcastTimes = this.aDataCurrentBroadcasts.getTimes();
			ProgramDetailActivityPhone.startActivity(this, pBroadcast.id, pBroadcast.time, lBroadcastIds, lBroadcastTimes);
		} else {
			super.onBroadcastClicked(pBroadcast, pMarker);
		}
	}

	@Override
	protected void onBtnProgramSplitClicked() {
		// do nothing
	}

	@Override
	protected void onBtnOnDemandSplitClicked() {
		// The other split buttons route through onShowKlackView, and these views fall through to
		// the superclass there.
		this.onShowKlackView(KlackViewEnum.ondemand);
	}

	@Override
	protected void onBtnCinemaSplitClicked() {
		this.onShowKlackView(KlackViewEnum.cinema);
	}
}

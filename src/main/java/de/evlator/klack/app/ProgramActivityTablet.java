/*
 * Shows the TV schedule on tablets in one of two modes chosen by device orientation: landscape
 * shows an overview grid with multi-genre selection, and any other orientation shows the program
 * listing. The stored orientation decides the layout, the navigation item, the refresh logic and
 * the tracked page path. A change of orientation rebuilds the layout and refreshes. Filter state
 * travels in the activity's intent extras ("genre", "channel", "time", "timeUsed", "timeHint",
 * "keepState"). onShowKlackView clears these extras. onRefreshRasters reads them, reuses the
 * cached aDataCurrentBroadcasts unless the filter, day or channel set differs, feeds the time,
 * channel and broadcast raster views, scrolls and sets the titles.
 */
package de.evlator.klack.app;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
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
import de.evlator.gong.model.session.ListingAdsNG;
import de.evlator.gong.ui.DrawerView;
import de.evlator.klack.model.session.Session;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.CalendarUtil;
import de.evlator.util.Helper;
import de.jalvevia.R;

/**
 * Zeigt die Übersicht über die Sender. Layout verändert sich je nach Ausrichtung des Gerätes:
 * Landscape: Übersicht
 * Portrait: TV-Programm
 */
public class ProgramActivityTablet extends AbstractBroadcastActivityTablet {
    /**
     * Last orientation seen, as a Configuration.ORIENTATION_* value; onConfigurationChanged
     * compares against it so that only a real rotation rebuilds the screen.
     */
    int aCurrentOrientation;
    /**
     * Set when the portrait program view is reset through onShowKlackView; it makes the next
     * portrait refresh scroll to the time and to the begin even with cached data, and is cleared
     * at the end of onRefreshRasters.
     */
    private boolean aScrollReset;
    /**
     * Landscape only: false until the grid has scrolled once since the last reset, and while false
     * the next refresh counts as a first refresh and scrolls to the time; onShowKlackView sets it
     * back to false.
     */
    private boolean aScrolledToTime;
    /**
     * Landscape only: while false, the next refresh may scroll the grid back to its start;
     * onShowKlackView sets it back to false.
     */
    private boolean aScrolledToBegin;
    /**
     * Created only when the analytics identifier string is non-empty, so it stays null otherwise
     * and onResume skips the session start.
     */
    private QdsInappWrapper aQdsInappWrapper;

    public ProgramActivityTablet() {
    }

    @SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate so that getMainFrameLayoutId and getCurrentKlackView already
        // answer for the right mode if they are called during the base creation.
        aCurrentOrientation = getResources().getConfiguration().orientation;

        super.onCreate(savedInstanceState);

        if (aCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            // In landscape the incoming genre extra is copied into the multi-select genre adapter
            // before the overview item is selected.
            setIntentGenreOnMultiSelectableGenreAdapter();
            setNavigationItemSelected(KlackViewEnum.overview, true, true);
        } else {
            setNavigationItemSelected(KlackViewEnum.klack, true, true);
        }

        if (!TextUtils.isEmpty(getString(R.string.analytics_oewa_ng_identifier))) {
            aQdsInappWrapper = new QdsInappWrapper(this);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration theNewConfig) {
        // Captured before super runs and before the field is overwritten, so that the old and new
        // orientation can be compared.
        int aOldOrientation = aCurrentOrientation;
        super.onConfigurationChanged(theNewConfig);
        aCurrentOrientation = theNewConfig.orientation;

        // Configuration changes that keep the orientation do nothing beyond the base handling.
        if (aOldOrientation != aCurrentOrientation) {
            onConfigChangeLayout();
        }
    }

    /**
     * Rebuilds the screen for the new mode: it sets up the layout for the new orientation, rebinds
     * the views, reselects the matching navigation item, restores the genre selection in landscape
     * and refreshes.
     */
    private void onConfigChangeLayout() {
        this.setupLayout();
        this.setViews();

        // Dropped so that onRefreshRasters loads data of the new mode's type instead of reusing
        // the other mode's cached data.
        aDataCurrentBroadcasts = null;
        if (aCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            setNavigationItemSelected(KlackViewEnum.overview, true, true);
        } else {
            setNavigationItemSelected(KlackViewEnum.klack, true, true);
        }

        aDataCurrentBroadcasts = null;
        hideFloating();
        if (aCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            setIntentGenreOnMultiSelectableGenreAdapter();
        }

        checkNavTopSplit();
        doRefresh();
    }

    /**
     * Clears the multi-select genres, then selects the genre from the "genre" extra if that extra
     * exists, isn't -1 and is known to the session. The resulting mask goes to
     * onGenreSelectionChanged, which writes the extra back, updates the grid mask and tracks the
     * page.
     */
    private void setIntentGenreOnMultiSelectableGenreAdapter() {
        Session.getInstance().getGenreMultiSelectableAdapter().resetGenre(false);
        Intent theIntent = this.getIntent();

        if (theIntent != null && theIntent.hasExtra("genre")) {
            // getShortExtra returns the default -1 when the value can't be read as a short, so
            // such values and unknown ids leave the selection empty.
            short aGenreId = theIntent.getShortExtra("genre", (short) -1);
            if (aGenreId != -1) {
                Genre aGenre = Session.getInstance().getGenre(aGenreId);

                if (aGenre != null) {
                    Session.getInstance().getGenreMultiSelectableAdapter().setSelected(aGenre);
                }
            }
        }

        this.onGenreSelectionChanged(Session.getInstance().getGenreMultiSelectableAdapter().getSelectedGenreMask());
    }

    @Override
    protected int getMainFrameLayoutId() {
        // Any orientation other than landscape, including an undefined one, uses the program
        // layout.
        return aCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE ? R.layout.mainframe_overview : R.layout.mainframe_program;
    }

    @Override
    public KlackViewEnum getCurrentKlackView() {
        return aCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE ?
                KlackViewEnum.overview :
                KlackViewEnum.klack;
    }
    
    @Override
    public void onShowKlackView(KlackViewEnum theView) {
        // Both branches clear the filter extras, show the short reset message, hide the floating
        // and more frames and refresh; they differ in what else they reset.
        super.onShowKlackView(theView);

        // In landscape, both overview and klack reset the screen. The channelgroup extra is
        // removed too, and the grid genre mask becomes 0. Both scroll flags go false, so the next
        // refresh scrolls to the time and to the start.
        if (aCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE) { // - - OVERVIEW - -
            if (theView == KlackViewEnum.overview || theView == KlackViewEnum.klack) {
                final Intent theIntent = getIntent();
                theIntent.removeExtra("genre");
                theIntent.removeExtra("channelgroup");
                theIntent.removeExtra("time");
                theIntent.removeExtra("timeUsed");
                theIntent.removeExtra("channel");

                if (aRasterBroadcastView != null) {
                    aRasterBroadcastView.setGenreMask(0);
                    aRasterBroadcastView.invalidate();
                }

                Session.getInstance().getGenreMultiSelectableAdapter().resetGenre(false);
                this.setShortMessage(theIntent, R.string.textShortMessageFilterReset);

                aScrolledToTime = false;
                aScrolledToBegin = false;
                this.hideFloating();
                this.hideMoreFrame(null);
                this.doRefresh();
            }
        } else { // - - KLACK - -
            // In portrait only klack resets. The channelgroup extra is kept, and aScrollReset
            // makes the next onRefreshRasters scroll to the time and to the begin.
            if (theView == KlackViewEnum.klack) {
                Intent theIntent = this.getIntent();

                theIntent.removeExtra("channel");
                theIntent.removeExtra("time");
                theIntent.removeExtra("timeUsed");
                theIntent.removeExtra("genre");

                this.aScrollReset = true;
                this.setShortMessage(theIntent, R.string.textShortMessageFilterReset);
                this.hideFloating();
                this.hideMoreFrame(null);
                this.doRefresh();
            }
        }
    }


    @Override
    protected void onRefresh() {
        // After the base refresh, a pending alarm broadcast from the intent opens its details
        // once; removing the extras afterwards keeps later refreshes from opening them again.
        super.onRefresh();

        // nachschauen, ob ein Intent kam, von dem aus man hierher kommt
        Intent theIntent = getIntent();
        long aAlarmBroadcastId = theIntent.getLongExtra("alarmBroadcastId", -1);
        if (aAlarmBroadcastId != -1) {
            // -1 when no time was supplied; it is passed on unchanged.
            int aAlarmTime = theIntent.getIntExtra("alarmBroadcastTime", -1);

            onShowDetails(aAlarmBroadcastId, aAlarmTime, null, false);

            theIntent.removeExtra("alarmBroadcastId");
            theIntent.removeExtra("alarmBroadcastTime");
        }
    }


    @Override
    protected void onTrackRasters() {
    	
    	// Builds the tracking page path from the intent's channel, genre and time and the current
    	// channel group, then hands the same path to trackCurrentPageView and oewaContentPage.
    	Intent theIntent = getIntent();
        Channel aChannel = theIntent.hasExtra("channel") ?
                Session.getChannelById(this.getIntent().getShortExtra("channel", (short) -1)) :
                null;
        Genre aGenre = theIntent.hasExtra("genre") ?
                Session.getInstance().getGenre(theIntent.getShortExtra("genre", (short) -1)) :
                null;
        ChannelGroup cg = getCurrentChannelGroup();
        // timeUsed takes priority over time; if neither is set, the current time rounded down to
        // the full minute is used, e.g. 125 seconds becomes 120.
        int aTime = theIntent.getIntExtra("timeUsed", -1);
        if (aTime == -1) {
            aTime = theIntent.getIntExtra("time", -1);
        }
        
        if (aTime == -1) {
            aTime = (int) (System.currentTimeMillis() / 1000);
            aTime -= aTime % 60;
        }
        
        // Default path, kept when neither a channel nor a channel group is available; a channel
        // takes precedence over a group in both modes.
        String aFrg = "/Programm/" + CalendarUtil.formatDayTimeSelection(this, aTime, null) + "/";

        if (aCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE) { // - - OVERVIEW - -
            // Landscape reports every genre selected in the multi-select adapter, portrait only
            // the single genre from the extra.
            final Genre genres[] = Session.getInstance().getGenreMultiSelectableAdapter().getSelectedGenres();
            
            if (aChannel != null) {
                // A channel without a name is reported by its id; groups and genres below fall
                // back the same way.
                aFrg = "/Übersicht/Sender/" + (aChannel.getName() != null ? aChannel.getName() : aChannel.getId()) + "/"
                        + CalendarUtil.formatDayTimeSelection(this, aTime, null) + "/";            
                if (genres != null && genres.length > 0) {
                    aFrg = addGenre(aFrg, genres);
                }
                
            } else if (cg != null) {
                aFrg = "/Übersicht/Sendergruppe/" + (cg.getName() != null ? cg.getName() : cg.getId()) + "/"
                        + CalendarUtil.formatDayTimeSelection(this, aTime, null) + "/";            
                if (genres != null && genres.length > 0) {
                    aFrg = addGenre(aFrg, genres);
                }
            }
        } else {
            if (aChannel != null) {
                aFrg = "/Programm/Sender/" + (aChannel.getName() != null ? aChannel.getName() : aChannel.getId()) + "/"
                        + CalendarUtil.formatDayTimeSelection(this, aTime, null) + "/";            
                if (aGenre != null) {
                    aFrg = addGenre(aFrg, aGenre);
                }
            } else if (cg != null) {
                aFrg = "/Programm/Sendergruppe/" + (cg.getName() != null ? cg.getName() : cg.getId()) + "/"
                        + CalendarUtil.formatDayTimeSelection(this, aTime, null) + "/";            
                if (aGenre != null) {
                    aFrg = addGenre(aFrg, aGenre);
                }
            }
        }
        
        trackCurrentPageView(aFrg);
        oewaContentPage("Service/ProgrammeUndLokalfuehrer/TVProgramme/tele.at", aFrg);
    }

    /**
     * Appends "Genre:" followed by the comma-separated genre names (ids for unnamed genres),
     * skipping null entries and cutting the trailing comma before the closing slash. Example:
     * "/Programm/" with genres A and B gives "/Programm/Genre:A,B/". A null or empty path starts
     * from "/", and a null array returns the path unchanged.
     */
    private String addGenre(String aFrg, Genre... genres) {
        if (genres == null) {
            return aFrg;
        }
        
        aFrg = aFrg == null || aFrg.isEmpty() ? "/" : aFrg;
        aFrg += "Genre:";
        for (Genre g: genres) {
            if (g == null) {
                continue;
            }
        
            aFrg += (g.getName() != null ? g.getName() : g.getId()) + ",";
        }
        
        if (aFrg.endsWith(",")) {
            aFrg = aFrg.substring(0, aFrg.length() - 1);
        }
        
        aFrg += "/";
        return aFrg;
    }
    

    @Override
    protected void onRefreshRasters() {
        // The no-result text is hidden on every refresh; onEmptyResult makes it visible again.
        findViewById(R.id.subframe_no_result).setVisibility(View.GONE);
        Intent theIntent = this.getIntent();
        ChannelGroup aChannelGroup = getCurrentChannelGroup();
        // -1 is used when the channel extra is missing; a null channel selects the channel-group
        // handling below.
        Channel aChannel = Session.getChannelById(theIntent.getShortExtra("channel", (short) -1));

        if (aCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE) { // - - OVERVIEW - -
            // Landscape grid: decide whether the cached data still matches the channel or group
            // and day, reload if not, then scroll and set the titles.
            final int dataSelectedDate = theIntent.getIntExtra("timeUsed", -1);
            final int dataTime = theIntent.getIntExtra("time", -1);
            int dateRefresh;

            // A picked time only moves the group grid's data time. With a channel, data is loaded
            // for the current minute but scrolled to the picked time through theRefreshTime.
            if (dataTime != -1 && aChannel == null) {
                dateRefresh = dataTime;
            } else {
                dateRefresh = (int) (System.currentTimeMillis() / 1000);
                dateRefresh -= dateRefresh % 60;
            }

            if (dataSelectedDate == -1) {
                BroadcastFactoryNG.alignLocalDay(dateRefresh);
            }

            // Start of the local day, compared with the cached day to detect a day change in group
            // mode.
            int theRefreshDay = BroadcastFactoryNG.alignLocalDay(dateRefresh);

            int theRefreshTime = dataTime != -1 ?
                    dataTime :
                    dateRefresh;
            // Captured before both flags are set to true, so they tell whether this is the first
            // refresh since the last reset.
            boolean isFirstRefresh = !aScrolledToTime;
            boolean scrollToBegin = !aScrolledToBegin;

            aScrolledToTime = true;
            aScrolledToBegin = true;

            boolean forceRefresh = false;

            // nochschauen ob gerefreshed werden muss
            if (aDataCurrentBroadcasts != null) {
                if (aChannel != null) { // - - CHANNEL - -

                    // Reload when the cached data isn't a single-channel day program or its first
                    // row belongs to another channel.
                    if ((aDataCurrentBroadcasts.type != BroadcastDataNG.TYPE_PROGRAM_BY_DAY) ||
                        aDataCurrentBroadcasts.rowChannelIds[0] != aChannel.getId()) {
                        // nicht der aktuelle Sender/Sendergruppe

                        forceRefresh = true;
                    }
                } else { // - - CHANNELGROUP - -
                    // Group mode reloads on a different day; otherwise the group's channel ids are
                    // compared with the cached rows, and a different count or any differing id
                    // reloads.
                    if (aDataCurrentBroadcasts.day != theRefreshDay) {
                        // anderer tag
                        forceRefresh = true;
                        isFirstRefresh = true;
                    } else {
                        final short chIds[] = aChannelGroup.getChannels();

                        // E.g. cached rows 1,2,3 against group ids 1,3,2 differ at index 1 and
                        // force a reload.
                        if (aDataCurrentBroadcasts.rowCount == chIds.length) {
                            for (int i=0; i<chIds.length; ++i) {
                                if (chIds[i] == aDataCurrentBroadcasts.rowChannelIds[i]) {
                                    continue;
                                }

                                // aktuelle Sendergruppe muss neu geladen werden
                                forceRefresh = true;
                                break;
                            }
                        } else {
                            forceRefresh = true;
                        }
                    }
                }
            }

            // Freshly loaded data always counts as a first refresh, so it is scrolled to the time.
            if (aDataCurrentBroadcasts == null || forceRefresh) {
                if (aChannel != null) {
                    aDataCurrentBroadcasts = BroadcastDataNG.obtainProgramByDay(dateRefresh, aChannel.getId());
                } else {
                    aDataCurrentBroadcasts = BroadcastDataNG.obtainProgramByStation(dateRefresh, false, aChannelGroup.getChannels());
                }
                aRasterTimeView.setData(aDataCurrentBroadcasts);
                aRasterChannelView.setData(aDataCurrentBroadcasts);
                aRasterBroadcastView.setData(aDataCurrentBroadcasts);
                isFirstRefresh = true;
            }

            // Scroll when the data is new, when the minute differs from the last one scrolled to,
            // or always for a single channel. Storing dateRefresh in date below lets a repeat
            // refresh in the same minute skip the time scroll.
            boolean scrollToTime = isFirstRefresh || aDataCurrentBroadcasts.date != dateRefresh || aChannel != null;

            if (!scrollToTime) {
                // Without a time scroll, the grid is still returned to its start if that hasn't
                // happened since the last reset.
                if (scrollToBegin) {
                    aRasterBroadcastView.scrollToBegin();
                    aScrolledToBegin = true;
                }
            } else {
                aDataCurrentBroadcasts.date = dateRefresh;
                if (aChannel != null) {
                    aRasterBroadcastView.scrollToTime(theRefreshTime, scrollToBegin);
                } else {
                    aRasterBroadcastView.scrollToTime(dateRefresh, scrollToBegin);
                }
                aScrolledToTime = true;
                aScrolledToBegin = true;
            }

            if (aChannel != null) {
                setPrimaryTitle(aChannel.getName());
                if (theRefreshTime != -1) {
                    setSecondaryTitle(formatDate(theRefreshTime));
                } else {
                    setSecondaryTitle(formatDate(dateRefresh));
                }
                aRasterChannelView.setScrollTarget(theRefreshTime);
            } else {
                setPrimaryTitle(aChannelGroup.getName());
                setSecondaryTitle(formatDate(dateRefresh));
            }


        } else { // - - PROGRAM - -
            // Both scroll flags start from aScrollReset, so a reset through onShowKlackView
            // scrolls on the next refresh even when cached data is reused.
            boolean forceRefresh = false;
            boolean scrollToTime = aScrollReset;
            boolean scrollToBegin = aScrollReset;

            final Session session = Session.getInstance();
            // Removed right away, so keepState applies to this refresh only.
            boolean keepState = theIntent.getBooleanExtra("keepState", false);
            theIntent.removeExtra("keepState");
            final int theRefreshTime1 = theIntent.getIntExtra("timeUsed", -1);
            final int theRefreshTime2 = theIntent.getIntExtra("time", -1);
            // timeUsed takes priority over time. Without either, the current minute is stored as
            // timeUsed, so later refreshes and onTrackRasters use that same time rather than a
            // newer minute.
            int theRefreshTime = theRefreshTime1 != -1 ? theRefreshTime1 : theRefreshTime2;

            if (theRefreshTime == -1) {
                theRefreshTime = (int) (System.currentTimeMillis() / 1000);
                theRefreshTime -= theRefreshTime % 60;
                theIntent.putExtra("timeUsed", theRefreshTime);
            }

            Genre theRefreshGenre = null;
            String title = null;

            ListingAdsNG theListingAds = null;
            if (theIntent.hasExtra("genre")) {
                theRefreshGenre = session.getGenre(theIntent.getShortExtra("genre", (short) -1));
                // Title candidates are considered in the order genre, channel, channel group.
                title = theRefreshGenre != null ? Helper.selectNotNull(null, theRefreshGenre.getName()) : null;
            }
            if (aChannel != null) {
                title = Helper.selectNotNull(title, aChannel.getName());
            }
            if (aChannelGroup != null) {
                title = Helper.selectNotNull(title, aChannelGroup.getName());
            }

            if (aRasterBroadcastView != null) {
                if (aRasterTimeView != null) {
                    final int aTimeHint = theIntent.getIntExtra("timeHint", -1);
                    // timeHint holds an ordinal into Time.values(), and -1 means no hint.
                    final Time aTime = aTimeHint != -1 ? Time.values()[aTimeHint] : null;
                    aRasterTimeView.setTimeHint(aTime);
                }

                // Bit mask with one bit per genre id counted from 1; the shift happens after the
                // subtraction, so id 3 gives 1 << 2 = 4, and no genre gives 0.
                final int theRefreshGenreId = theRefreshGenre != null ? 1 << theRefreshGenre.getId() - 1 : 0;

                // nochschauen ob gerefreshed werden muss
                if (aDataCurrentBroadcasts != null) {
                    if (theRefreshGenre != null) { // - - GENRE - -

                        // Genre mode reloads when the cached data isn't a genre listing, holds
                        // another genre, or its date differs from the refresh time mapped by
                        // mapTimeByFieldsFromLocalToRemote. Otherwise the requested channel ids
                        // (the single channel, the group, or none) are compared with the cached
                        // inChannelIds.
                        if ((aDataCurrentBroadcasts.type != BroadcastDataNG.TYPE_BROADCAST_GENRE) ||
                            aDataCurrentBroadcasts.genre != theRefreshGenre.getId() ||
                            aDataCurrentBroadcasts.date != BroadcastFactoryNG.mapTimeByFieldsFromLocalToRemote(theRefreshTime)) {

                            forceRefresh = true;
                            scrollToTime = true;
                        } else {
                            short channelIds[] = aChannel != null ?
                                    new short[] { aChannel.mId } :
                                    aChannelGroup != null ? aChannelGroup.getChannels() : Helper.EMPTY_SHORT_ARRAY;

                            if (aDataCurrentBroadcasts.inChannelIds.length != channelIds.length ||
                                !Helper.equals(channelIds, aDataCurrentBroadcasts.inChannelIds, 0, channelIds.length)) {

                                forceRefresh = true;
                                scrollToTime = true;
                            }
                        }
                    } else if (aChannel != null) { // - - CHANNEL - -

                        // Channel mode compares type, first row and mapped date, and scrolls to
                        // the time only when it reloads.
                        if ((aDataCurrentBroadcasts.type != BroadcastDataNG.TYPE_PROGRAM_BY_STATION) ||
                            aDataCurrentBroadcasts.rowChannelIds[0] != aChannel.getId() ||
                            aDataCurrentBroadcasts.date != BroadcastFactoryNG.mapTimeByFieldsFromLocalToRemote(theRefreshTime)) {

                            forceRefresh = true;
                        }
                        scrollToTime = forceRefresh;
                    } else { // - - CHANNELGROUP - -
                        // Group mode compares the unmapped refresh time with date; date is set to
                        // theRefreshTime after each time scroll, so a repeat refresh with the same
                        // time keeps the data.
                        if (aDataCurrentBroadcasts.date != theRefreshTime) {
                            // anderer tag
                            forceRefresh = true;
                        } else {
                            short channelIds[] = aChannelGroup != null ? aChannelGroup.getChannels() : Helper.EMPTY_SHORT_ARRAY;
                            if (aDataCurrentBroadcasts.rowCount != channelIds.length ||
                                !Helper.equals(channelIds, aDataCurrentBroadcasts.rowChannelIds, 0, channelIds.length)) {

                                // aktuelle Sendergruppe muss neu geladen werden
                                forceRefresh = true;
                                // A changed channel set also sends the grid back to its start.
                                scrollToBegin = true;
                            }
                        }
                    }
                }

                if (aDataCurrentBroadcasts == null || forceRefresh) {
                    // The loader matches the checks above: a genre listing, a single-station
                    // program, or the current/next listing for a group; with none of them the
                    // views receive null data.
                    if (theRefreshGenre != null) {
                        aDataCurrentBroadcasts = BroadcastDataNG.obtainProgramByGenre(
                                theRefreshTime,
                                false,
                                theRefreshGenre.getId(),
                                aChannel != null ? new short[] { aChannel.mId } : aChannelGroup.getChannels());
                        scrollToTime = true;
                    } else if (aChannel != null) {
                        aDataCurrentBroadcasts = BroadcastDataNG.obtainProgramByStation(
                                theRefreshTime,
                                false,
                                aChannel.getId());
                        scrollToTime = true;
                    } else if (aChannelGroup != null) {
                        aDataCurrentBroadcasts = BroadcastDataNG.obtainCurrentNext(
                                theRefreshTime,
                                aChannelGroup.getChannels());
                    } else {
                        aDataCurrentBroadcasts = null;
                    }
                    if (aRasterTimeView != null) {
                        aRasterTimeView.setData(aDataCurrentBroadcasts);
                    }
                    if (aRasterChannelView != null) {
                        aRasterChannelView.setData(aDataCurrentBroadcasts);
                    }
                    if (keepState) {
                        aRasterBroadcastView.markKeepState();
                    }
                    if (aRasterBroadcastView != null) {
                        aRasterBroadcastView.setData(aDataCurrentBroadcasts);
                        // Session listing ads are set only without a subscription; otherwise
                        // theListingAds is passed, which is still null at this point.
                        aRasterBroadcastView.setListingAds(!hasSubscription() ?
                                session.getProgramListingAds() : theListingAds);
                    }
                }
                // Applied on every refresh, even with cached data, so a change of genre alone
                // updates the mask.
                aRasterBroadcastView.setGenreMask(theRefreshGenreId);



                if (aDataCurrentBroadcasts != null) {

                    // After a time scroll, scrollToBegin is cleared so the begin scroll runs only
                    // when no time scroll happened; the group-mode check above compares against
                    // the date stored here.
                    if (scrollToTime || aDataCurrentBroadcasts.date != theRefreshTime) {
                        aRasterBroadcastView.scrollToTime(theRefreshTime, scrollToBegin);
                        aDataCurrentBroadcasts.date = theRefreshTime;
                        scrollToBegin = false;
                    }

                    if (scrollToBegin) {
                        aRasterBroadcastView.scrollToBegin();
                    }
                }
            }

            // Cleared after use, so only the first refresh after a reset forces scrolling.
            aScrollReset = false;



            setPrimaryTitle(title);

            final int aTimeHint = theIntent.getIntExtra("timeHint", -1);
            // The secondary title falls back to Time.Now without a hint, while the time view above
            // gets null in that case.
            final Time aTime = aTimeHint != -1 ? Time.values()[aTimeHint] : Time.Now;
            setSecondaryTitle(this.formatDateTime(theRefreshTime, aTime));
        }
    }

    @Override
    public void onGenreSelectionChanged(int genreMask) {
        Intent aIntent = getIntent();
        
        if (genreMask == 0) {
            if (aIntent != null && aIntent.hasExtra("genre")) {
                aIntent.removeExtra("genre");
            }
        } else {
            final Genre[] aGenres = Session.getInstance().getGenreMultiSelectableAdapter().getSelectedGenres();
            
            if (aGenres != null && aGenres.length > 0) {
                // Only the last selected genre fits into the extra; the full set stays in the
                // adapter, where onTrackRasters reads it in landscape.
                short aLastGenreId = aGenres[aGenres.length - 1].mId;
                if (!aIntent.hasExtra("genre")) {
                    aIntent.putExtra("genre", aLastGenreId);
                } else {
                    short aOldGenreId = aIntent.getShortExtra("genre", (short) -1);
                    if (aOldGenreId != aLastGenreId) {
                        aIntent.putExtra("genre", aLastGenreId);
                    }
                }
            }
        }
        
        aRasterBroadcastView.setGenreMask(genreMask);
        aRasterBroadcastView.invalidate();
        this.onTrackRasters();
    }

    /**
     * In landscape the multi-select genre drawer is toggled directly, and opening it first hides
     * the channel selection and the floating panel; portrait uses the base behaviour.
     */
    @Override
    public void onToggleGenres(View theView) {
        if (aCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            DrawerView aDrawerViewGenres = ViewUtil.findViewByClass(findViewById(R.id.menu_genres_multi_tele), DrawerView.class);

            if (aDrawerViewGenres != null) {
                if (aDrawerViewGenres.isDrawerOpen()) {
                    this.onHideGenres(false);
                } else {
                    onHideChannels();
                    this.hideFloating();
                    aDrawerViewGenres.toggleDrawer();
                }
            }
        } else {
            super.onToggleGenres(theView);
        }
    }

    @Override
    protected boolean setChannelNavigationItem(boolean theSelect) {
        // The channel item shows as selected while requested, while the channel drawer is open, or
        // while a channel filter extra is present.
        boolean isDrawerView = aDrawerViewChannelSelect != null &&
                aDrawerViewChannelSelect.isDrawerOpen();
        boolean hasChannel = getIntent().hasExtra("channel");
        if (theSelect || isDrawerView || hasChannel) {
            this.setNavigationItemSelected(KlackViewEnum.sender, true, false);
            return true;
        } else {
            this.setNavigationItemSelected(KlackViewEnum.sender, false, false);
            return false;
        }
    }

    @Override
    protected boolean setGenreNavigationItem(boolean theSelect) {
        boolean isDrawerView = aDrawerViewGenres != null &&
                aDrawerViewGenres.isDrawerOpen();
        // Landscape treats any non-null selected-genres array as an active filter, while portrait
        // checks for the genre extra.
        boolean hasGenre = aCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE ? Session.getInstance().getGenreMultiSelectableAdapter().getSelectedGenres() != null : this.getIntent().hasExtra("genre");
        if (theSelect || isDrawerView || hasGenre) {
            this.setNavigationItemSelected(KlackViewEnum.genres, true, false);
            return true;
        } else {
            this.setNavigationItemSelected(KlackViewEnum.genres, false, false);
            return false;
        }
    }

    @Override
    public void onHideGenres(boolean toggle) {
        // In landscape the multi-select drawer is closed as well, before the base handling runs.
        if (aCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            DrawerView aDrawerViewGenres = ViewUtil.findViewByClass(findViewById(R.id.menu_genres_multi_tele), DrawerView.class);
            
            if (aDrawerViewGenres != null) {
                aDrawerViewGenres.closeDrawer();
            }
        }
        
        super.onHideGenres(toggle);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts a session only when the wrapper exists, i.e. the identifier string wasn't empty;
        // the country is fixed to "at".
        if (aQdsInappWrapper != null) {
            String identifier = getString(R.string.analytics_oewa_ng_identifier);
            String country = "at";

            aQdsInappWrapper.startSession(identifier, country);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onEmptyResult() {
        super.onEmptyResult();

        TextView aNoContent = (TextView) findViewById(R.id.subframe_no_result);
        if (aNoContent != null) {
            aNoContent.setVisibility(View.VISIBLE);
            final Intent intent = this.getIntent();

            final StringBuilder sb = new StringBuilder();
            final Genre aGenre = Session.getInstance().getGenre(intent.getShortExtra("genre", (short) -1));
            final Channel aChannel = Session.getChannelById(intent.getShortExtra("channel", (short) -1));
            final ChannelGroup aChannelGroup = getCurrentChannelGroup();
            if (intent.hasExtra("genre") && aGenre != null) {
                sb.append("Für das Genre");
                sb.append(" \"");
                sb.append(aGenre.getName());
                sb.append("\" ");
                sb.append("wurden keine passenden Sendungen");

                if (intent.hasExtra("channel")) {
                    sb.append(" ");
                    sb.append("auf dem aktuellen Sender");
                    if (aChannel != null) {
                        sb.append(" \"");
                        sb.append(aChannel.getName());
                        sb.append("\"");
                    }
                } else {
                    sb.append(" in der aktuellen Senderkategorie");
                    if (aChannelGroup != null) {
                        sb.append(" \"");
                        sb.append(aChannelGroup.getName());
                        sb.append("\"");
                    }
                }

                sb.append(" gefunden.");

                aNoContent.setText(sb.toString());
                aNoContent.setClickable(false);
            } else if (intent.hasExtra("channel") && aChannel != null) {
                sb.append("Für den Sender");
                sb.append(" \"");
                sb.append(aChannel.getName());
                sb.append("\" ");
                sb.append("wurden keine passenden Sendungen gefunden.");

                aNoContent.setText(sb.toString());
                aNoContent.setClickable(false);
            } else {
                if (aChannelGroup != null) {
                    // -3: Gruppe der eigenen Sender
                    if (aChannelGroup.getId() == ChannelGroup.USER_CHANNELGROUP_ID) {
                        aNoContent.setText(getString(R.string.text_empty_my_channels));
                        // Only the user's own channel group makes the empty text clickable; every
                        // other message is set as not clickable.
                        aNoContent.setClickable(true);
                    } else {
                        sb.append("Für die aktuelle Senderkategorie");
                        sb.append(" \"");
                        sb.append(aChannelGroup.getName());
                        sb.append("\" ");
                        sb.append("wurden keine passenden Sendungen gefunden.");

                        aNoContent.setText(sb.toString());
                        aNoContent.setClickable(false);
                    }
                } else {
                    aNoContent.setText("Es wurden keine passenden Sendungen gefunden.");
                    aNoContent.setClickable(false);
                }
            }
        }
    }

    /**
     * Intentionally empty; only the ondemand and cinema split buttons switch to another view.
     */
    @Override
    protected void onBtnProgramSplitClicked() {
    }

    @Override
    protected void onBtnOnDemandSplitClicked() {
        onShowKlackView(KlackViewEnum.ondemand);
    }

    @Override
    protected void onBtnCinemaSplitClicked() {
        onShowKlackView(KlackViewEnum.cinema);
    }

    @Override
    protected int getNavigationTopLayoutId() {
        return R.layout.navigation_top_splitted_variable_background;
    }
}

/*
 * Phone screen that pages through program broadcast details, built on AbstractDetailActivityPhone.
 * The static startActivity overloads put broadcast ids and start times into the intent.
 * createDetailsAdapter builds the ProgramDetailsAdapter for those ids and registers this activity
 * for offer clicks, while onShowText writes either the loading text or the current page position
 * into the title. The back key first leaves a full-screen player in the selected detail page.
 * trackDetailView, getPageAdView and onShareClicked turn a broadcast's channel, genre, title and
 * times into tracking paths, ad values and share texts.
 */
package de.evlator.klack.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import de.evlator.gong.model.Channel;
import de.evlator.gong.model.JWPlayerConfigurationAssistance;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.klack.model.ProgramDetailsAdapter;
import de.evlator.klack.model.session.Session;
import de.evlator.klack.ui.ProgramDetailViewPhone;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.Helper;
import de.evlator.util.Log;
import de.jalvevia.R;

public class ProgramDetailActivityPhone extends AbstractDetailActivityPhone
{

    /**
     * Only the latest adapter is kept here, so its offer click listener can be removed when
     * createDetailsAdapter builds a replacement.
     */
    private ProgramDetailsAdapter aProgramDetailsAdapter;

    /**
     * Führt die zusätzliche Behandlung von {@link #onCreate(Bundle)} durch.
     *
     * @param theSavedInstanceState übergebener Wert
     */
    @Override
    protected void onCreate(Bundle theSavedInstanceState)
    {
        super.onCreate(theSavedInstanceState);

        // Uses the default top navigation and the detail main frame; -1 is passed for the four
        // other layout arguments.
        setupLayout(R.layout.navigation_top_default_2016, -1, -1, -1, -1, R.layout.mainframe_detailview);
        setNavigationItemSelected(getCurrentKlackView(), true, true);

        View tBtnProgramFilter = findViewById(R.id.btn_program_filter);
        if (tBtnProgramFilter != null)
            tBtnProgramFilter.setVisibility(View.GONE);

        // Shows the details frame of the split top navigation; layouts without it are skipped by
        // the null check.
        View tBtnProgramDetailsAddFavorite = findViewById(R.id.frame_nav_top_split_details);
        if (tBtnProgramDetailsAddFavorite != null)
            tBtnProgramDetailsAddFavorite.setVisibility(View.VISIBLE);
    }

    /**
     * Back first tries to leave full-screen playback. It looks for the adapter view in the main
     * frame, then its selected page, the detail view inside that page, and the player handler
     * stored as a tag on that view. If the handler is in full screen, it switches back to normal
     * size and the key is consumed. In every other case, including any missing view or handler,
     * the default back handling runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // zum Schliessen im FullScreemMode
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AdapterView tAdapterView = ViewUtil.findViewByClass(findViewById(R.id.mainframe), AdapterView.class);
            if (tAdapterView != null) {
                final View selectedView = tAdapterView.getSelectedView();
                if (selectedView != null) {
                    final View view = ViewUtil.findViewByClass(selectedView, ProgramDetailViewPhone.class);
                    if (view != null) {
                        JWPlayerConfigurationAssistance.MyJWPlayerHandler handler = (JWPlayerConfigurationAssistance.MyJWPlayerHandler) view.getTag(R.id.tag_jw_player_handler);
                        if (handler != null) {
                            if (handler.isFullScreen()) {
                                handler.changeScreenTo(false);
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Tracked die Detailanzeige für den übergebenen {@link BroadcastNG}.
     *
     * @param theBroadcast Broadcast
     */
    public void trackDetailView(BroadcastNG theBroadcast)
    {
        // Builds a path from "/Details/" followed by channel name, genre group, genre and then the
        // title, or the broadcast id when the title is null or empty. Each part except the last
        // ends with a slash. Example: channel "One", group "Film", genre "Krimi", no title and id
        // 42 give "/Details/One/Film/Krimi/42".
        if (theBroadcast != null)
        {
            String tTrackPage = "/Details/";
            // An exception while reading channel or genre is only logged, and the path built up to
            // that point is still tracked below; at the least this is "/Details/".
            try
            {
                long tBroadcastId = theBroadcast.id;
                String tBroadcastTitle = theBroadcast.title;
                Channel tBroadcastChannel = Session.getChannelById(theBroadcast.channelId);
                String tBroadcastGenre = Helper.selectNotEmpty(theBroadcast.genre);
                String tBroadcastGenreGroup = Session.getInstance().getGenreMultiSelectableAdapter().getGenreName(theBroadcast);

                if (tBroadcastChannel != null)
                    tTrackPage += tBroadcastChannel.getName() + "/";
                if (tBroadcastGenreGroup != null && !tBroadcastGenreGroup.isEmpty())
                    tTrackPage += tBroadcastGenreGroup + "/";
                if (tBroadcastGenre != null && !tBroadcastGenre.isEmpty())
                    tTrackPage += tBroadcastGenre + "/";
                if (tBroadcastTitle == null || tBroadcastTitle.isEmpty())
                    tTrackPage += tBroadcastId;
                else
                    tTrackPage += tBroadcastTitle;

            }
            catch (Throwable e)
            {
                Log.e(this, e);
            }

            trackPageView(tTrackPage);
            oewaContentPage("Service/ProgrammeUndLokalfuehrer/TVProgramme/tele.at", tTrackPage);
        }
    }

    /**
     * Passes the broadcast's genre group and genre in lower case to the other overload. Null or
     * empty values pass through unchanged, because TextUtils.isEmpty accepts null. Example: group
     * "Film" and genre "Krimi" become "film" and "krimi". A null broadcast does nothing, and
     * errors are only logged.
     */
    public void getPageAdView(View theAdView, BroadcastNG theBroadcast)
    {
        if (theBroadcast != null)
        {
            try
            {
                // PageView
                String tBroadcastGenre = Helper.selectNotEmpty(theBroadcast.genre);
                String tBroadcastGenreGroup = Session.getInstance().getGenreMultiSelectableAdapter().getGenreName(theBroadcast);
                getPageAdView(theAdView, TextUtils.isEmpty(tBroadcastGenreGroup)?tBroadcastGenreGroup:tBroadcastGenreGroup.toLowerCase(), TextUtils.isEmpty(tBroadcastGenre)?tBroadcastGenre:tBroadcastGenre.toLowerCase());
            }
            catch (Throwable e)
            {
                Log.e(this, e);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ProgramDetailsAdapter createDetailsAdapter(Context theContext, long... theCacheIds)
    {
        // Detaches the listener from the previous adapter, so only the newly created adapter
        // reports offer clicks to this activity.
        if (aProgramDetailsAdapter != null)
            aProgramDetailsAdapter.setOnOfferItemClickListener(null);

        aProgramDetailsAdapter = new ProgramDetailsAdapter(theContext, theCacheIds);
        aProgramDetailsAdapter.setOnOfferItemClickListener(this);
        return aProgramDetailsAdapter;
    }

    /**
     * Behandelt das Detail-Page-Selected Ereignis.
     *
     * @param parent           AdapterView der Detailseiten
     * @param theView          Detail View
     * @param thePosition      Detail Position
     * @param theBroadcastData ID des Eintrags an thePosition
     */
    @Override
    public void onDetailPageSelected(AdapterView<?> parent, View theView, int thePosition, long theBroadcastData)
    {
        super.onDetailPageSelected(parent, theView, thePosition, theBroadcastData);
    }

    /**
     * Setzt den Titel abhängig vom Lade-Zustand.
     *
     * @param theShowState ist <code>true</code>, wenn der Lade-Text angezeigt wird,
     *                     ansonsten wird die aktuelle Position angezeigt.
     */
    @Override
    protected void onShowText(boolean theShowState)
    {
        // While details load the title shows the loading text; otherwise it shows the one-based
        // selected page and the page count. Example: selected position 2 of 7 items gives the
        // arguments "3" and "7". With no selection AdapterView reports -1, which is shown as "0".
        super.onShowText(theShowState);
        if (theShowState)
        {
            setPrimaryTitle(R.string.navigation_filter_program_details_loading);
        }
        else
        {
            AdapterView tAdapterView = ViewUtil.findViewByClass(findViewById(R.id.mainframe), AdapterView.class);
            if (tAdapterView != null)
            {
                setPrimaryTitle(getString(R.string.navigation_filter_program_details, String.valueOf(tAdapterView.getSelectedItemPosition() + 1), String.valueOf(tAdapterView.getCount())));
            }
        }
    }

    /**
     * Startet diese Activity mit den übergebenen Daten.
     *
     * @param theContext         Context, von welchem die Activity gestartet wird
     * @param theBroadcastId     ID des anzuzeigenden Broadcasts
     * @param theBroadcastDate   Timestamp des anzuzeigenden Broadcasts
     */
    public static void startActivity(Context theContext, long theBroadcastId, int theBroadcastDate)
    {
        // Wraps the single broadcast id and start time into one-element arrays, so the detail
        // pager gets a list of exactly one page.
        Intent tIntent = createIntent(theContext, ProgramDetailActivityPhone.class);
        tIntent.putExtra(EXTRA_DETAILS_CACHE_IDS, new long[] {theBroadcastId});
        tIntent.putExtra(EXTRA_DETAILS_CACHE_STARTTIMES, new int [] {theBroadcastDate});
        theContext.startActivity(tIntent);
    }

    /**
     * Passes both arrays as given, without a separate single broadcast id or start time.
     */
    public static void startActivity(Context theContext, long[] theCacheIds, int[] theCacheStartTimes)
    {
        Intent tIntent = createIntent(theContext, ProgramDetailActivityPhone.class);
        tIntent.putExtra(EXTRA_DETAILS_CACHE_IDS, theCacheIds);
        tIntent.putExtra(EXTRA_DETAILS_CACHE_STARTTIMES, theCacheStartTimes);
        theContext.startActivity(tIntent);
    }

    /**
     * Works like the list overload, but also stores one broadcast id and start time next to the
     * two arrays.
     */
    public static void startActivity(Context theContext, long theBroadcastId, int theBroadcastDate, long[] theCacheIds, int[] theCacheStartTimes)
    {
        Intent tIntent = createIntent(theContext, ProgramDetailActivityPhone.class);
        tIntent.putExtra(EXTRA_DETAILS_ID, theBroadcastId);
        tIntent.putExtra(EXTRA_DETAILS_STARTTIME, theBroadcastDate);
        tIntent.putExtra(EXTRA_DETAILS_CACHE_IDS, theCacheIds);
        tIntent.putExtra(EXTRA_DETAILS_CACHE_STARTTIMES, theCacheStartTimes);
        theContext.startActivity(tIntent);
    }

    /**
     * The clicked view carries the BroadcastDataNG as its tag; any other tag, or none, ends the
     * method without sharing. Two texts are built. The long one holds the header, title, date,
     * time range, channel, genre and the broadcast link. The short one keeps everything up to the
     * date, then adds start time, channel and link.
     */
    @Override
    public void onShareClicked(View view )
    {
        Object tTag = view.getTag();
        if (tTag == null || !(tTag instanceof BroadcastDataNG))
            return;

        BroadcastDataNG tBroadcastData = (BroadcastDataNG) tTag;
        final Channel tChannel = Session.getInstance().getChannelAdapter().getItemById(tBroadcastData.broadcast.channelId);
        String tTitle = Helper.selectNotEmpty(tBroadcastData.broadcast.title);
        // Falls back to an empty title when selectNotEmpty yields null, so appending the title and
        // the length check below never see null.
        if (tTitle == null)
            tTitle = "";
        StringBuilder tLongText = new StringBuilder("Meine TV-Empfehlung aus der TV-App:\n");
        tLongText.append(tTitle);
        tLongText.append("\n");
        tLongText.append(tBroadcastData.broadcast.getNormalizedDateYearString());
        // Marks the end of the date line; the short text is cut back to this position and then
        // rebuilt.
        int tLongTextPos = tLongText.length();
        tLongText.append("\n");
        tLongText.append(tBroadcastData.broadcast.getNormalizedTimeString());
        tLongText.append(" - ");
        tLongText.append(tBroadcastData.broadcast.getNormalizedTimeEndString());
        tLongText.append(" Uhr\n");
        // Channel and genre lines are added only when they are present and non-empty.
        if (tChannel != null && !TextUtils.isEmpty(tChannel.getName()))
            tLongText.append(tChannel.getName()).append("\n");
        if (!TextUtils.isEmpty(tBroadcastData.broadcast.genre))
            tLongText.append(tBroadcastData.broadcast.genre).append("\n");
        tLongText.append("https://www.tv-guide.example/bc").append(tBroadcastData.broadcastId);
        String tText = tLongText.toString();

        // Kurztext: Datum bleibt erhalten, der Rest wird ersetzt
        tLongText.delete(tLongTextPos, tLongText.length());
        // After the delete the builder holds the header, title and date. The short text then adds
        // the start time, the channel without a trailing newline, and the link.
        tLongText.append("\n");
        tLongText.append(tBroadcastData.broadcast.getNormalizedTimeString());
        tLongText.append(" Uhr\n");
        if (tChannel != null && !TextUtils.isEmpty(tChannel.getName()))
            tLongText.append(tChannel.getName());
        String tShortText = tLongText.append("\nhttps://www.tv-guide.example/bc").append(tBroadcastData.broadcastId).toString();

        String tImageUrl = Helper.selectNotEmpty(tBroadcastData.broadcast.image);
        if (tTitle.length() > 0 || tText.length() > 0)
            onShare(tTitle, tText, tShortText, tImageUrl);
    }

}

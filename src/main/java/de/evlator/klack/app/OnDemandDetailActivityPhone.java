/*
 * Runs a pageable detail screen for on-demand items on phones by overriding hooks of
 * AbstractDetailActivityPhone, which receives its pages from the OnDemandDetailsAdapter built in
 * createDetailsAdapter. onCreate sets up the top navigation and wires three list-type buttons to
 * onBottomNavItemClicked. That method changes the shared OnDemandOverseer type and then either
 * returns to the list that opened this screen or opens the on-demand view. The static
 * startActivity helpers store the caller's simple class name in the intent so that this decision
 * can be made later. The back key first leaves player fullscreen, and sharing builds a plain-text
 * summary of the tagged item.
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
import de.evlator.gong.model.onDemand.OnDemandItem;
import de.evlator.gong.model.onDemand.OnDemandOverseer;
import de.evlator.klack.model.AbstractDetailsAdapter;
import de.evlator.klack.model.OnDemandDetailsAdapter;
import de.evlator.klack.model.session.Session;
import de.evlator.klack.ui.IAdapterViewHolder;
import de.evlator.klack.ui.OnDemandDetailView;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.Helper;
import de.evlator.util.Log;
import de.jalvevia.R;

import java.util.Locale;

public class OnDemandDetailActivityPhone extends AbstractDetailActivityPhone implements IAdapterViewHolder {
    private static final String EXTRA_ON_DEMAND_DETAIL_CALLER_CLASS = "on_demand_detail_caller_class";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The flag is assigned before super.onCreate so that its value is already in place while
        // the base setup runs.
        aWantNavigationBottom = false;
        super.onCreate(savedInstanceState);
        // Listing ads are fetched only for users without a subscription; subscribers get null.
        aListingAds = (!hasSubscription() ? Session.getInstance().getDetailListingAds() : null);
        setupLayout(R.layout.navigation_top_default_2016, -1, -1, -1, -1, R.layout.mainframe_on_demand_detail);

        setNavigationItemSelected(KlackViewEnum.ondemand, true, true);

        // hide filter button in top nav
        View filterButton = findViewById(R.id.btn_program_filter);
        if (filterButton != null) filterButton.setVisibility(View.GONE);

        // show split details container
        View splitDetails = findViewById(R.id.frame_nav_top_split_details);
        if (splitDetails != null) splitDetails.setVisibility(View.VISIBLE);

        // One listener serves all three list-type buttons and dispatches on the clicked view's id.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBottomNavItemClicked(view.getId());
            }
        };
        View viewHighlights = findViewById(R.id.btn_on_demand_highlight);
        if (viewHighlights != null) viewHighlights.setOnClickListener(listener);
        View viewNew = findViewById(R.id.btn_on_demand_new);
        if (viewNew != null) viewNew.setOnClickListener(listener);
        View viewAll = findViewById(R.id.btn_on_demand_all);
        if (viewAll != null) viewAll.setOnClickListener(listener);
    }

    @Override
    public KlackViewEnum getCurrentKlackView() {
        return KlackViewEnum.ondemand;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean swallow = false;
        // Walks from the first AdapterView under mainframe to its selected page, then to the
        // OnDemandDetailView inside it and the player handler stored under tag_jw_player_handler.
        // If that player is fullscreen, it leaves fullscreen and the key is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            final AdapterView adapterView = ViewUtil.findViewByClass(findViewById(R.id.mainframe), AdapterView.class);
            if (adapterView != null) {
                final View sView = adapterView.getSelectedView();
                if (sView != null) {
                    final OnDemandDetailView view = ViewUtil.findViewByClass(sView, OnDemandDetailView.class);
                    if (view != null) {
                        final JWPlayerConfigurationAssistance.MyJWPlayerHandler handler = (JWPlayerConfigurationAssistance.MyJWPlayerHandler) view.getTag(R.id.tag_jw_player_handler);
                        if (handler != null && handler.isFullScreen()) {
                            handler.changeScreenTo(false);
                            swallow = true;
                        }
                    }
                }
            }
        }
        // Short-circuit: when the key was swallowed, super.onKeyDown is not called, so back does
        // not also close the activity.
        return swallow || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onShowText(boolean isLoading) {
        if (isLoading) {
            setPrimaryTitle(R.string.navigation_filter_program_details_loading);
        } else {
            AdapterView adapterView = ViewUtil.findViewByClass(findViewById(R.id.mainframe), AdapterView.class);
            if (adapterView != null) {
                // The selected position is zero-based, so one is added; index 2 of 10 pages gives
                // "3" and "10" for the format string.
                String pos = String.valueOf(adapterView.getSelectedItemPosition() + 1);
                String count = String.valueOf(adapterView.getCount());
                String text = getString(R.string.navigation_filter_program_details, pos, count);
                setPrimaryTitle(text);
            }
        }
    }

    @Override
    protected AbstractDetailsAdapter createDetailsAdapter(Context context, long...ids) {
        return new OnDemandDetailsAdapter(context, ids);
    }

    @Override
    public void onDetailPageSelected(AdapterView<?> adapterView, final View view, int position, long id) {
        super.onDetailPageSelected(adapterView, view, position, id);
    }

    @Override
    public void onRefreshTitle(@Nullable String title) {
        // A null or empty title falls back to the literal "OnDemand".
        if(title == null || title.length() == 0)
        {
            setPrimaryTitle("OnDemand");
        }
        else {
            setPrimaryTitle(title);
        }
    }

    @Override
    public void iPokeYouHard(@NonNull final View detailsView, @NonNull Object details) {
        // Each detail page shown here loads its page ad and then logs a screen view.
        getPageAdView(detailsView, details);
        trackDetailView(details);
    }

    private void trackDetailView(@NonNull Object details) {
        // Builds a slash-separated path and adds each segment only when Helper.ensureValidString
        // accepts it. For example, genre name "Krimi", no genre type name, an empty title and id
        // 42 give "/OnDemand/Detail/Krimi/42/". Details that are not an OnDemandItem give
        // "/OnDemand/Detail/".
        StringBuilder screenName = new StringBuilder();
        screenName.append("/OnDemand/Detail/");
        if (details instanceof OnDemandItem) {
            final OnDemandItem item = (OnDemandItem) details;
            final String genreTypeUsed = OnDemandOverseer.getGenreName(item.genreId);
            final String title = item.title;
            final long id = item.id;
            // The session genre is looked up by genreTypeId narrowed to short, while the overseer
            // name on the line above comes from genreId.
            final Genre genre = getSession().getGenre((short)item.genreTypeId);
            final String genreName = genre != null ? genre.getName() : null;
            if (Helper.ensureValidString(genreName)) {
                screenName.append(genreName).append("/");
            }
            if(Helper.ensureValidString(genreTypeUsed))
            {
                screenName.append(genreTypeUsed).append("/");
            }

            if(Helper.ensureValidString(title))
            {
                screenName.append(title).append("/");
            }
            else
            {
                screenName.append(id).append("/");
            }
        }
        // The same screen name goes to both trackers.
        trackCurrentPageView(screenName.toString());
        oewaContentPage("Service/ProgrammeUndLokalfuehrer/TVProgramme/tele.at", screenName.toString());
    }

    /**
     * The single-item variant puts the id only into the cache-id array and sets no
     * EXTRA_DETAILS_ID. The caller class is recorded only for AbstractKlackActivityPhone contexts;
     * without it, onBottomNavItemClicked never goes back.
     */
    public static void startActivity(Context context, long itemId) {
        final Intent intent = createIntent(context, OnDemandDetailActivityPhone.class);
        intent.putExtra(EXTRA_DETAILS_CACHE_IDS, new long[]{itemId});
        if(context instanceof AbstractKlackActivityPhone) {
            intent.putExtra(EXTRA_ON_DEMAND_DETAIL_CALLER_CLASS, context.getClass().getSimpleName());
        }
        context.startActivity(intent);
    }

    /**
     * Passes the selected id separately from the full id list that the pages are built from.
     */
    public static void startActivity(Context context, long itemId, long[] cacheIds) {
        final Intent intent = createIntent(context, OnDemandDetailActivityPhone.class);
        intent.putExtra(EXTRA_DETAILS_ID, itemId);
        intent.putExtra(EXTRA_DETAILS_CACHE_IDS, cacheIds);
        if(context instanceof AbstractKlackActivityPhone) {
            intent.putExtra(EXTRA_ON_DEMAND_DETAIL_CALLER_CLASS, context.getClass().getSimpleName());
        }
        context.startActivity(intent);
    }

    @Override
    public void onShareClicked(View btnView) {
        Object tag = btnView.getTag();
        // Only OnDemandItem tags are shared; any other tag, or none, does nothing.
        if (tag != null && tag instanceof OnDemandItem) {
            OnDemandItem item = (OnDemandItem) tag;
            final String title = Helper.selectNotEmpty(item.title);
            String share_title = title != null ? title : "";
            String share_subtitle = Helper.selectNotEmpty(item.subTitle);
            StringBuilder share_description = new StringBuilder("Meine OnDemand-Empfehlung via tele-App:\n").append(share_title).append("\n");
            if (share_subtitle != null) {
                share_description.append(share_subtitle).append("\n");
            }

            final String genre = OnDemandOverseer.getGenreName(item.genreId);
            final String country = !TextUtils.isEmpty(item.country) ? item.country : null;
            // A negative year counts as missing.
            final String year = item.year >= 0 ? String.valueOf(item.year) : null;

            // The added flag places ", " only between parts that are present; genre "Drama", an
            // empty country and a present year give "Drama, " followed by the year. A blank line
            // follows, and the whole block is skipped when all three parts are missing.
            if (genre != null || country != null || year != null) {
                boolean added = false;
                if (genre != null) {
                    added = true;
                    share_description.append(genre);
                }
                if (country != null) {
                    if (added) {
                        share_description.append(", ");
                    } else added = true;
                    share_description.append(country);
                }
                if (year != null) {
                    if (added) {
                        share_description.append(", ");
                    }
                    share_description.append(year);
                }
                share_description.append("\n").append("\n");
            }

            // The link format from resources is filled with the item id under Locale.ENGLISH.
            share_description.append(String.format(Locale.ENGLISH, getResources().getString(R.string.user_agent_url_on_demand_detail_format), String.valueOf(item.id)));
            share_description.append("\n");

            String text = share_description.toString();
            // The same text is passed as both the second and third argument; the image URL goes
            // through Helper.selectNotEmpty.
            onShare(share_title, text, text, Helper.selectNotEmpty(item.getImageUrl()));
        }
    }

    /**
     * Switches the on-demand list type selected in the bottom navigation.
     */
    private void onBottomNavItemClicked(int resId) {
        // TYPE_NUM marks that no type was chosen; an unknown id only logs, and the check below
        // then skips everything.
        OnDemandOverseer.OnDemandType type = OnDemandOverseer.OnDemandType.TYPE_NUM;
        switch (resId) {
            case R.id.btn_on_demand_all: type = OnDemandOverseer.OnDemandType.TYPE_ALL; break;
            case R.id.btn_on_demand_new: type = OnDemandOverseer.OnDemandType.TYPE_NEW; break;
            case R.id.btn_on_demand_highlight: type = OnDemandOverseer.OnDemandType.TYPE_HIGHLIGHT; break;
            default: Log.w(this, "Unknown res id found");
        }
        if (type != OnDemandOverseer.OnDemandType.TYPE_NUM) {
            OnDemandOverseer.setOnDemandType(type);
            // go back to the list if it opened this detail view
            Intent intent = getIntent();
            if(intent != null) {
                String calledByClassName = intent.getStringExtra(EXTRA_ON_DEMAND_DETAIL_CALLER_CLASS);
                // Compares the stored simple class name as a string. When this screen was opened
                // from OnDemandActivityPhone, back returns to that list, which reads the new type;
                // any other caller opens the on-demand view instead.
                if("OnDemandActivityPhone".equals(calledByClassName))
                {
                    onBackPressed();
                    return;
                }
            }
            onShowKlackView(KlackViewEnum.ondemand);
        }
    }

}

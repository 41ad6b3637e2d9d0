/*
 * Renders one broadcast's detail page on a phone: setData takes a BroadcastDataNG and fills the
 * inflated child views with images, date and time, facts icons, title, ratings, VOD offer lists,
 * description, credits, action buttons, rebroadcasts, more episodes and a trailer. The JWPlayer
 * view found in onFinishInflate gets a handler that follows this view's attach and detach calls,
 * and setData flushes it whenever the broadcast id changes. Facts icons are ImageSpans sized by a
 * static text scale that GlobalTextScaleService feeds while the view is attached. Rebroadcast and
 * more-episode lists show at most three rows until their expander flips a flag and rebuilds the
 * list. Image loads run through AbstractImageTarget subclasses that check they are still the
 * current target before touching a view.
 */
package de.evlator.klack.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;

import com.longtailvideo.jwplayer.JWPlayerView;

import de.evlator.gong.model.Channel;
import de.evlator.gong.model.JWPlayerConfigurationAssistance;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.onDemand.IElementClickListener;
import de.evlator.gong.model.onDemand.OnDemandItem;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.klack.app.AbstractKlackActivityPhone;
import de.evlator.klack.model.session.ChannelAdapter;
import de.evlator.klack.model.session.Session;
import de.evlator.ui.DetailTextViewNG;
import de.evlator.ui.GlobalTextScaleService;
import de.evlator.ui.ScaleFitImageView;
import de.evlator.ui.TextView;
import de.evlator.ui.util.AbstractImageTarget;
import de.evlator.ui.util.MetricUtil;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.CalendarUtil;
import de.evlator.util.Helper;
import de.jalvevia.R;

import java.util.Calendar;

/**
 * Expects its children from an inflated layout: every lookup is by id and tolerates a missing
 * view, so the same class works with layouts that omit sections. It observes the global text scale
 * only between onAttachedToWindow and onDetachedFromWindow.
 */
public class ProgramDetailViewPhone extends RelativeLayout implements GlobalTextScaleService.IGlobalTextScaleObserver {
    /**
     * Static, so one value is shared by every instance and by the static nested ImageSpan, which
     * cannot reach instance fields. Java starts it at 0 until registerOnGlobalService or
     * onGlobalTextScaleChanged writes it.
     */
    static float aGlobalTextScale;
    /**
     * Facts icons are drawn at three quarters of their intrinsic size times the global scale; a 40
     * px icon at scale 1.0 becomes 40 * 0.75 * 1.0 = 30 px.
     */
    private static final float FACTS_SCALE = 0.75F;

    /**
     * Indexed directly by the broadcast's rating value, so ratings 1 to 4 map to slots 1 to 4;
     * slot 0 stays empty because mapFacts reads the array only when the rating is above 0.
     */
    private ImageSpan[] aSpanFactsRating;
    /**
     * One span per broadcast flag, created once in initialize and reused on every setData call, so
     * each keeps the scaled drawable it cached on first use.
     */
    private ImageSpan aSpanFactsStereo, aSpanFactsDolby, aSpanFactsSubtitle,
				aSpanFactsLive, aSpanFacts169, aSpanFactsBlackAndWhite, aSpanFactsDualChannel,
				aSpanFactsAudioComment, aSpanFactsHD, aSpanFactsOmU, aSpanFactsNew, aSpanFactsTip,
				aSpanFactsVps;
    /**
     * Set in onFinishInflate only when the layout has the video container.
     */
    private View aPlayerViewContainer;
    private JWPlayerView aPlayerView;
    /**
     * Obtained in onFinishInflate; attach, detach, flush, refreshVideo and onDestroy are all
     * routed through it, so the lifecycle methods rely on the layout containing the player view.
     */
    private JWPlayerConfigurationAssistance.MyJWPlayerHandler aJWPlayerHandler;
    /**
     * Current loader for the main image; setData compares it with the new URL to decide between
     * reusing and replacing it, and its callbacks check identity against this field.
     */
    private AbstractImageTarget aImageTarget;
    /**
     * Current loader for the channel logo, keyed by channel id rather than URL.
     */
    private AbstractImageTarget aChannelImageTarget;
    private ImageView aViewImage;
    private ImageView aViewChannelImage;
    /**
     * External listener handed in by setData; may be null, in which case offer clicks are dropped.
     */
    private IElementClickListener aOfferItemClickListener;
    /**
     * Single instance shared by the description text and its show-more view.
     */
    private OnToggleFadeOutClickListener aToggleFadeOutListener = new OnToggleFadeOutClickListener();
    /**
     * Single instance shared by every rebroadcast and more-episode row; each row carries its own
     * data in its tag.
     */
    private OnFollowerBroadcastsClickListener aFollowerClickListener = new OnFollowerBroadcastsClickListener();
    private BroadcastNG aBroadcast;
    /**
     * Collapsed lists show three rows, and the expander row appears only when a list has more than
     * three entries.
     */
    private static final int MAX_FOLLOWER = 3;

    /**
     * Offer rows are wired once to this fixed listener while the external listener can change on
     * every setData; a click is forwarded only when the clicked view's tag is an OfferItem and an
     * external listener is set.
     */
    private View.OnClickListener	aOfferItemClickListenerInternal = new View.OnClickListener() {
	public void onClick(View v) {
	    if(v!=null && v.getTag() instanceof OnDemandItem.OfferItem && aOfferItemClickListener!=null)
				aOfferItemClickListener.onOfferItemClicked((OnDemandItem.OfferItem)v.getTag());
    }
};

	/**
	 * -1 marks that no broadcast has been shown yet; setData compares against it to tell a new
	 * broadcast from a refresh of the same one.
	 */
	private long aBroadcastId = -1;

    /**
     * Code-only construction; chains down to the three-argument constructor so initialize always
     * runs.
     */
    public ProgramDetailViewPhone(Context context) {
        this(context, null);
    }

    public ProgramDetailViewPhone(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Passes 0 as the style resource to initialize.
     */
    public ProgramDetailViewPhone(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			initialize(context, attrs, defStyle, 0);
    }

	/**
	 * Only callable on API 21 and later, where the platform added the four-argument RelativeLayout
	 * constructor.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public ProgramDetailViewPhone(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initialize(context, attrs, defStyleAttr, defStyleRes);
	}

    /**
     * Builds every facts span from drawables of the given context; it runs before inflation
     * finishes, so it touches no child views.
     */
    private void initialize(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
				// Length 5 so the highest rating, 4, can be used as an index without offset.
				aSpanFactsRating = new ImageSpan[5];
				aSpanFactsRating[1] = new ImageSpan(context, R.drawable.ic_broadcast_detail_rating_1);
				aSpanFactsRating[2] = new ImageSpan(context, R.drawable.ic_broadcast_detail_rating_2);
				aSpanFactsRating[3] = new ImageSpan(context, R.drawable.ic_broadcast_detail_rating_3);
				aSpanFactsRating[4] = new ImageSpan(context, R.drawable.ic_broadcast_detail_rating_4);

				aSpanFactsStereo = new ImageSpan(context, R.drawable.ic_broadcast_detail_stereo);
				aSpanFactsDolby = new ImageSpan(context, R.drawable.ic_broadcast_detail_dolby);
				aSpanFactsSubtitle = new ImageSpan(context, R.drawable.ic_broadcast_detail_subtitle);
				aSpanFactsLive = new ImageSpan(context, R.drawable.ic_broadcast_detail_live);
				aSpanFacts169 = new ImageSpan(context, R.drawable.ic_broadcast_detail_16_9);
				aSpanFactsBlackAndWhite = new ImageSpan(context, R.drawable.ic_broadcast_detail_black_and_white);
				aSpanFactsDualChannel = new ImageSpan(context, R.drawable.ic_broadcast_detail_dual_channel);
				aSpanFactsAudioComment = new ImageSpan(context, R.drawable.ic_broadcast_detail_audio_comment);
				aSpanFactsHD = new ImageSpan(context, R.drawable.ic_broadcast_detail_hd);
				aSpanFactsOmU = new ImageSpan(context, R.drawable.ic_broadcast_detail_omu);
				aSpanFactsNew = new ImageSpan(context, R.drawable.ic_broadcast_detail_new);
				aSpanFactsTip = new ImageSpan(context, R.drawable.ic_broadcast_detail_tip);
				aSpanFactsVps = new ImageSpan(context, R.drawable.ic_broadcast_detail_vps);
    }

	/**
	 * Child lookups happen here because the children exist only after inflation. The player
	 * handler is created only when both the container and the player view are found, and it is
	 * stored as a tag on the player view and on this view so other code can fetch it by the same
	 * tag id.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// JWPlayer handling
		aPlayerViewContainer = this.findViewById(R.id.container_video);
		if(aPlayerViewContainer != null) {
			aPlayerView = (JWPlayerView) aPlayerViewContainer.findViewById(R.id.playerView);
			if(aPlayerView != null) {
				// The cast requires this view to be inflated with an Activity context; the fixed
				// string is passed through to the handler as given.
				aJWPlayerHandler = JWPlayerConfigurationAssistance.getHandlerInstance((Activity) getContext(), aPlayerView, "TV-Programm");
				aPlayerView.setFullscreenHandler(aJWPlayerHandler);
				aPlayerView.setTag(R.id.tag_jw_player_handler, aJWPlayerHandler);
				this.setTag(R.id.tag_jw_player_handler, aJWPlayerHandler);
			}
		}

		// image's
		aViewImage = (ImageView) this.findViewById(R.id.pageitem_image);
		aViewChannelImage = (ImageView) this.findViewById(R.id.pageitem_longinfo_channel_logo);
	}

	/**
	 * Lets the player handler release its resources when this view is garbage-collected.
	 */
	@Override
	protected void finalize() throws Throwable {
		// avoid leaks for JWPlayerHandler
		aJWPlayerHandler.onDestroy();
		super.finalize();
	}

	/**
	 * Registering first puts the current global scale into aGlobalTextScale before anything is
	 * redrawn; then the player handler is told the view is attached.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// register on global scale service
		registerOnGlobalService();
		aJWPlayerHandler.onAttach();
	}

	/**
	 * Mirrors onAttachedToWindow: stops scale updates and detaches the player handler before the
	 * platform detaches the view.
	 */
	@Override
	protected void onDetachedFromWindow() {
		unregisterOnGlobalService();
		// unregister on JWPlayer lifecycle
		aJWPlayerHandler.onDetach();
		super.onDetachedFromWindow();
	}

			/**
			 * main entry to set ui elements from data
			 * @param pData data set for detail view
			 */
    public void setData(@NonNull final BroadcastDataNG pData, @Nullable final IElementClickListener pOfferItemClickListener) {
		// The offer listener is replaced on every call. Expanded list state and the player are
		// reset only when the broadcast id differs from the last one, so calling setData again
		// with the same id (say, after a session update) keeps a list the user expanded and leaves
		// the player untouched.
		aOfferItemClickListener = pOfferItemClickListener;
        Context context = getContext();
        AbstractSession session = AbstractSession.getInstance();

        final BroadcastNG broadcast = pData.broadcast;

        // The first call always takes this branch unless the broadcast id itself is -1.
        if( aBroadcastId != pData.broadcast.id ){
        	aBroadcastId = pData.broadcast.id;
        	// aBroadcast is replaced only here, and handleRebroadcasts and handleMoreEpisodes read
        	// their lists from it rather than from pData.
        	aBroadcast = pData.broadcast;
        	aShowFullMoreEpisodes = false;
        	aShowFullRebroadcasts = false;
			aJWPlayerHandler.flush();
		}

        // setup image
        if(aViewImage != null) {
                // select imageurl
                String imageurl = Helper.selectNotEmpty(broadcast.imageDetail, broadcast.image);
                // A loader already bound to the same URL is kept; the channel id -1 matches what
                // ImageTarget passes to its superclass. Any other loader is revoked and cleared so
                // a fresh one is built for the new URL.
                if (aImageTarget != null && !aImageTarget.equals(imageurl, (short) -1)) {
                        // revoke current
                        aImageTarget.revoke();
                        aImageTarget = null;
                }
                // No loader is created for an empty URL, which leads to the splash placeholder
                // below.
                if (!TextUtils.isEmpty(imageurl) && aImageTarget == null)
                        // create imagetarget
                        aImageTarget = new ImageTarget(aViewImage.getContext(), imageurl);

                // Triggered on every call, including when the existing loader was kept.
                if (aImageTarget != null) {
                        aImageTarget.trigger();
                } else {
                        // Reached when the broadcast has no usable image URL.
                        aViewImage.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.splash, null));
                }
        }
        if(aViewChannelImage != null) {
            // Compared by channel id with a null URL, matching how ChannelImageTarget builds its
            // superclass.
            if (aChannelImageTarget != null && !aChannelImageTarget.equals((String)null, broadcast.channelId)) {
                // revoke current
                aChannelImageTarget.revoke();
                aChannelImageTarget = null;
            }

            // Only positive channel ids get a logo loader; for others no load is triggered.
            if (broadcast.channelId > 0 && aChannelImageTarget == null)
                // create imagetarget
                aChannelImageTarget = new ChannelImageTarget(aViewChannelImage.getContext(), broadcast.channelId);

            if (aChannelImageTarget != null) {
                aChannelImageTarget.trigger();
            }
        }

        // setup normalized and formatted date string
        TextView dateText = (TextView) this.findViewById(R.id.pageitem_longinfo_date);
        if (dateText != null) {
            dateText.setText(broadcast.getNormalizedDateYearString());
        }

        // setup normalized and formatted time string
        TextView timeText = (TextView) this.findViewById(R.id.pageitem_longinfo_time);
        if (timeText != null) {
            // Start and end times are joined into one label through a fixed German pattern.
            timeText.setText(String.format("%s bis %s Uhr", broadcast.getNormalizedTimeString(), broadcast.getNormalizedTimeEndString()));
        }

        // setup text
        TextView factsText = (TextView) this.findViewById(R.id.pageitem_longinfo_facts);
        if (factsText != null) {
            View textContainer = this.findViewById(R.id.pageitem_longinfo_text_container);
            // Width left for the icons is the container's measured width minus its horizontal
            // padding. With no container it is -1, so mapFacts' budget becomes -1 - 50 = -51 and
            // the first icon already fails, leaving an empty result that hides the facts line.
            int width = textContainer != null ? textContainer.getMeasuredWidth() - textContainer.getPaddingLeft() - textContainer.getPaddingRight() : -1;
            CharSequence text = mapFacts(broadcast, width);
            // An empty builder means no flag was set or nothing fit, and the facts line is hidden.
            if (text.length() > 0) {
                factsText.setText(text);
                factsText.setVisibility(VISIBLE);
            } else {
                factsText.setVisibility(GONE);
            }
        }

        // setup title
        TextView titleText = (TextView) this.findViewById(R.id.pageitem_infotext_title);
        if (titleText != null) {
            titleText.setText(Helper.selectNotEmpty(broadcast.title));
        }

        // setup subtitle
        TextView subtitleText = (TextView) this.findViewById(R.id.pageitem_infotext_subtitle);
        if (subtitleText != null) {
            String subTitle = Helper.selectNotEmpty(broadcast.subTitle);
            // Both null and empty subtitles hide the view so it takes no space.
            if (subTitle != null && subTitle.length() > 0) {
                subtitleText.setText(subTitle);
                subtitleText.setVisibility(VISIBLE);
            } else
                subtitleText.setVisibility(GONE);
        }

        // setup genre
        TextView genreText = (TextView) this.findViewById(R.id.pageitem_infotext_genre);
        if (genreText != null) {
            genreText.setText(Helper.selectNotEmpty(broadcast.getExtra()));
        }

        // setup rating
        TableLayout tableRating = (TableLayout) this.findViewById(R.id.detail_rating_table);
        if (tableRating != null) {
			// The table is shown only when at least one of the four ratings is positive; each
			// ImageView shows the state of its drawable chosen by setImageLevel, so a rating of 3
			// selects level 3.
			boolean hasValues = broadcast.aRatingLevel > 0 || broadcast.aRatingFun > 0 || broadcast.aRatingAction > 0 || broadcast.aRatingThrill > 0;
            if (!hasValues) {
				// Visibility is written only when it differs from the current value.
				if (tableRating.getVisibility() != View.GONE)
                    tableRating.setVisibility(View.GONE);
            } else {
                ImageView viewLevel = (ImageView) tableRating.findViewById(R.id.image_rating_level);
                ImageView viewFun = (ImageView) tableRating.findViewById(R.id.image_rating_fun);
                ImageView viewThrill = (ImageView) tableRating.findViewById(R.id.image_rating_thrill);
                ImageView viewAction = (ImageView) tableRating.findViewById(R.id.image_rating_action);

                if (viewLevel != null)
                    viewLevel.setImageLevel(broadcast.aRatingLevel);
                if (viewFun != null)
                    viewFun.setImageLevel(broadcast.aRatingFun);
                if (viewThrill != null)
                    viewThrill.setImageLevel(broadcast.aRatingThrill);
                if (viewAction != null)
                    viewAction.setImageLevel(broadcast.aRatingAction);
                if (tableRating.getVisibility() != View.VISIBLE)
                    tableRating.setVisibility(View.VISIBLE);
            }
        }

        // setup vod providers
        ViewGroup containerOfferTypes = (ViewGroup) this.findViewById(R.id.container_offer_types);
        // Up to three child views are reused by position in the fixed order stream, rent, buy;
        // maxIndex holds the index of the last view used. With only rent and buy offers, rent
        // takes index 0 (maxIndex -1 to 0), buy takes index 1, and after the final increment
        // maxIndex is 2, so any children from index 2 on are removed.
        if (containerOfferTypes != null) {
			int maxIndex = -1;
            if (broadcast.hasAnyVodOffers()) {
                OnDemandDetailOfferTypeView view;
                // Existing children are cast to OnDemandDetailOfferTypeView when reused, so this
                // container must hold only views of that type.
                int count = containerOfferTypes.getChildCount();

                if (broadcast.hasVodOffersForType("stream")) {
					// Stream is always first when present, so it is always index 0.
					maxIndex = 0;
                    if (count > maxIndex)
                        view = (OnDemandDetailOfferTypeView) containerOfferTypes.getChildAt(maxIndex);
                    else {
                        view = new OnDemandDetailOfferTypeView(context);
                        containerOfferTypes.addView(view, maxIndex, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    }
					view.setOnOfferItemClickListener(aOfferItemClickListenerInternal);
					view.setData(broadcast.stream, "stream");
                }
                if (broadcast.hasVodOffersForType("rent")) {
					// Starting from -1 this yields 0 when there was no stream view.
					maxIndex++;
                    if (count > maxIndex)
                        view = (OnDemandDetailOfferTypeView) containerOfferTypes.getChildAt(maxIndex);
                    else {
                        view = new OnDemandDetailOfferTypeView(context);
                        containerOfferTypes.addView(view, maxIndex, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    }
					view.setOnOfferItemClickListener(aOfferItemClickListenerInternal);
					view.setData(broadcast.rent, "rent");
                }
                // Buy follows whichever of stream or rent came before it, ending at index 0, 1 or
                // 2.
                if (broadcast.hasVodOffersForType("buy")) {
					maxIndex++;
                    if (count > maxIndex)
                        view = (OnDemandDetailOfferTypeView) containerOfferTypes.getChildAt(maxIndex);
                    else {
                        view = new OnDemandDetailOfferTypeView(context);
                        containerOfferTypes.addView(view, maxIndex, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    }
					view.setOnOfferItemClickListener(aOfferItemClickListenerInternal);
					view.setData(broadcast.buy, "buy");
                }
				// After this increment maxIndex equals the number of views used, e.g. 3 for
				// stream, rent and buy.
				maxIndex++;
				// Leftover children from an earlier broadcast with more offer types are dropped;
				// with 3 children and 1 used, removeViewsInLayout(1, 2) removes two.
				if(count>maxIndex)
					containerOfferTypes.removeViewsInLayout(maxIndex, count - maxIndex);
				// at least one offer type view is shown
				if(maxIndex>0)
					containerOfferTypes.setVisibility(View.VISIBLE);
            } else {
                // No offers at all: the container is emptied and hidden, so the next broadcast
                // with offers builds its views again.
                containerOfferTypes.removeAllViewsInLayout();
                containerOfferTypes.setVisibility(View.GONE);
            }
		}

        // setup description
        TextView descriptionText = (TextView) this.findViewById(R.id.pageitem_infotext_description);
        if (descriptionText != null) {
            // The second argument is shown as the fallback text when the broadcast has no
            // description.
            String description = Helper.selectNotEmpty(broadcast.description, "Keine Beschreibung vorhanden");
            descriptionText.setText(description);
            descriptionText.setVisibility(description != null && description.length() > 0 ? VISIBLE : GONE);
            // Clicking the text toggles its fade-out; OnToggleFadeOutClickListener tells from the
            // view type whether the description or the show-more view was hit.
            descriptionText.setOnClickListener(aToggleFadeOutListener);
        }
        View viewShowMore = this.findViewById(R.id.pageitem_infotext_description_toggle_show_more);
        if (viewShowMore != null) {
            viewShowMore.setOnClickListener(aToggleFadeOutListener);
        }

        // setup director
        String director = Helper.selectNotEmpty(broadcast.director);
        // The director label container is hidden only on a null value and shown otherwise.
        View directorLabel = this.findViewById(R.id.pageitem_infotext_regie_container);
        if (directorLabel != null) {
            directorLabel.setVisibility(director == null ? GONE : VISIBLE);
        }
        TextView directorText = (TextView) this.findViewById(R.id.pageitem_infotext_regie_content);
        if (directorText != null) {
            directorText.setText(director);
        }

        // setup actors
        String actors = Helper.selectNotEmpty(broadcast.actors);
        View actorsLabel = this.findViewById(R.id.pageitem_infotext_actors_container);
        if (actorsLabel != null) {
            actorsLabel.setVisibility(actors == null ? GONE : VISIBLE);
        }
		final DetailTextViewNG viewActors = (DetailTextViewNG) this.findViewById(R.id.pageitem_infotext_actors_content);
        if (viewActors != null) {
			// The list starts collapsed for every setData call; the click listener below flips
			// between collapsed and the full actor list.
			viewActors.setCollapsed(true);
			viewActors.setText(actors);
			viewActors.setVisibility(actors == null ? GONE : VISIBLE);
			// A new listener replaces the old one on each call; it captures this call's view
			// reference.
			viewActors.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// toggle collapse -> complete actor list
					viewActors.setCollapsed(!viewActors.isCollapsed());
				}
			});
        }

		// setup broadcastinfo
		boolean isInfoVisible = (actorsLabel!=null && actorsLabel.getVisibility()==View.VISIBLE) ||
							(directorLabel!=null && directorLabel.getVisibility()==View.VISIBLE);
		// Reads the visibility set just above for director and actors, so this step must come
		// after those two.
		View viewBroadcastInfoLabel = this.findViewById(R.id.pageitem_infotext_broadcastinfo);
		if(viewBroadcastInfoLabel != null){
			viewBroadcastInfoLabel.setVisibility(isInfoVisible ? VISIBLE : GONE);
		}

        // setup state of calendar view
        Calendar now = Calendar.getInstance();
        // Seconds and milliseconds are cleared so "now" is the start of the current minute. At
        // 20:14:37.500 now becomes 20:14:00, and a broadcast starting exactly at 20:14:00 is not
        // counted as future, while one at 20:14:30 is.
        now.clear(Calendar.MILLISECOND);
        now.clear(Calendar.SECOND);
        // broadcast.time is compared in seconds, so the millisecond clock is divided by 1000.
        boolean isFutureBroadcast = broadcast.time > (int) (now.getTimeInMillis() / 1000);
        View viewButtonCalendar = this.findViewById(R.id.pageitem_button_calendar);
        if (viewButtonCalendar != null) {
            // The button carries the data in its tag for the click handler registered elsewhere;
            // it is enabled only for broadcasts that have not started.
            viewButtonCalendar.setTag(pData);
            viewButtonCalendar.setEnabled(isFutureBroadcast);
        }

        // setup share
        View viewButtonShare = this.findViewById(R.id.pageitem_button_share);
        if (viewButtonShare != null) {
            viewButtonShare.setTag(pData);
        }

        // setup reminder
        View viewButtonTVPlaner = this.findViewById(R.id.pageitem_button_tvplaner);
        if (viewButtonTVPlaner != null) {
			// On API 21 and later, and only when the button is the custom TextView, a different
			// left compound drawable is set with 2 dp spacing.
			if(Build.VERSION.SDK_INT >= 21 && viewButtonTVPlaner instanceof TextView){
				TextView	aText = (TextView) viewButtonTVPlaner;
				aText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_remember_detail_lolli, 0, 0, 0);
				aText.setCompoundDrawablePadding(MetricUtil.dpToPx(2, aText.getContext()));
			}
            viewButtonTVPlaner.setTag(pData);
            // An item the user already watches keeps the button enabled and selected even after it
            // has started, so it can still be changed; otherwise it is enabled only for future
            // broadcasts.
            if (session.isUserItemWatchingById(pData.broadcastId)) {
                viewButtonTVPlaner.setEnabled(true);
                viewButtonTVPlaner.setSelected(true);
            } else {
                viewButtonTVPlaner.setEnabled(isFutureBroadcast);
                viewButtonTVPlaner.setSelected(false);
            }
            // The tag ends up as the BroadcastNG, replacing the BroadcastDataNG set a few steps
            // above.
            viewButtonTVPlaner.setTag(pData.broadcast);
        }

        // Both lists are built first so checkAndHandleAdditionalDataIsAvailable can read their
        // final visibility for the shared heading.
        handleRebroadcasts();
        handleMoreEpisodes();
        checkAndHandleAdditionalDataIsAvailable();

		// setup genre color
		ColoredCornerView coloredCornerView = ViewUtil.findViewByClass(this, ColoredCornerView.class);
		if(coloredCornerView != null){
			coloredCornerView.setGenreColorIndicator(GenreColorHelper.getGenreColor(pData.broadcast));
		}

		// The trailer id is passed only when the broadcast has a valid trailer; otherwise the
		// handler gets null together with the title.
		aJWPlayerHandler.refreshVideo((broadcast.hasValidTrailer()) ? broadcast.apaId : null, broadcast.title);
    }

    /**
     * Shows the common heading when at least one of the two lists exists and is not GONE; if both
     * containers are missing or hidden the heading goes away. Called after every list rebuild.
     */
    private void checkAndHandleAdditionalDataIsAvailable() {
        // setup more episodes && rebroadcasts
        ViewGroup mRebroadcastContainer = (ViewGroup) findViewById(R.id.pageitem_infotext_rebroadcasts_container);
        ViewGroup mMoreEpisodesContainer = (ViewGroup) findViewById(R.id.pageitem_infotext_more_episodes_container);
        View mMoreEpisodesAndRepetitionsText = findViewById(R.id.pageitem_infotext_repetitions_and_more_broadcast);
        if (mMoreEpisodesAndRepetitionsText != null) {
            mMoreEpisodesAndRepetitionsText.setVisibility(
                    ((mMoreEpisodesContainer == null || mMoreEpisodesContainer.getVisibility() == View.GONE)
                            && (mRebroadcastContainer == null || mRebroadcastContainer.getVisibility() == View.GONE))
                            ? View.GONE
                            : View.VISIBLE);
        }
    }

    /**
     * Rebuilds the more-episodes list from aBroadcast on every call and returns whether it has
     * content. With no container or no episodes the container, its header and the expander stub
     * are hidden and false is returned.
     */
    private boolean handleMoreEpisodes() {
        ViewGroup mMoreEpisodesContainer = (ViewGroup) findViewById(R.id.pageitem_infotext_more_episodes_container);
        View mMoreEpisodesText = findViewById(R.id.pageitem_infotext_more_episodes_text);
        if (mMoreEpisodesContainer == null || aBroadcast == null || aBroadcast.aMoreEpisodes == null || aBroadcast.aMoreEpisodes.length < 1) {
            if (mMoreEpisodesContainer != null) mMoreEpisodesContainer.setVisibility(View.GONE);
            if (mMoreEpisodesText != null) mMoreEpisodesText.setVisibility(View.GONE);
            View mExpander = findViewById(R.id.viewstub_more_episodes_expander);
            if (mExpander != null) {
                mExpander.setVisibility(View.GONE);
            }
            return false;
        }

        ChannelAdapter channelAdapter = Session.getInstance().getChannelAdapter();
        if (mMoreEpisodesText != null && mMoreEpisodesText instanceof TextView) {
            ((TextView) mMoreEpisodesText).setText("weitere \"" + aBroadcast.title + "\":");
            mMoreEpisodesText.setVisibility(View.VISIBLE);
        }
        // Rows are inflated anew on every call, so the old ones must go; without this each
        // expander toggle would append a second copy of the list.
        mMoreEpisodesContainer.removeAllViews();

        int lAll = aBroadcast.aMoreEpisodes.length;
        int lCount = lAll;
        if (!aShowFullMoreEpisodes) {
            // With 5 episodes the collapsed list gets 3 rows and 2 dividers, 5 children in all;
            // expanded it gets 5 rows and 4 dividers.
            lCount = Math.min(MAX_FOLLOWER, lCount);
        }
        // init sections and add to viewgroup
        for (int i = 0; i < lCount; i++) {
            BroadcastNG.FollowerBroadcast mBroadcast = aBroadcast.aMoreEpisodes[i];

            // init view tvp_broadcast
            View mView = View.inflate(getContext(), R.layout.follower_broadcast, null);
            // The row layout must contain the day/time text; the other row views are looked up
            // with null checks.
            TextView mTextDateTime = (TextView) mView.findViewById(R.id.text_day_time);
            mTextDateTime.setText(CalendarUtil.formatDayDateTimeSelection(getContext(), mBroadcast.time, null));

            TextView mTextSubTitle = (TextView) mView.findViewById(R.id.text_subTitle);
            if (mTextSubTitle != null) {
                // Rows without a subtitle hide that line instead of showing an empty gap.
                if (mBroadcast.subTitle != null && !mBroadcast.subTitle.isEmpty()) {
                    mTextSubTitle.setText(mBroadcast.subTitle);
                    mTextSubTitle.setVisibility(View.VISIBLE);
                } else {
                    mTextSubTitle.setVisibility(View.GONE);
                }
            }

            // An id unknown to the channel adapter leaves the channel name and logo as the row
            // layout defines them.
            Channel mChannel = channelAdapter.getItemById(mBroadcast.channelId);
            if (mChannel != null) {
                TextView mTextChannel = (TextView) mView.findViewById(R.id.text_channel_name);
                if (mTextChannel != null) {
                    mTextChannel.setText(mChannel.getName());
                }
                ScaleFitImageView mImageViewChannel = (ScaleFitImageView) mView.findViewById(R.id.image_channel);
                if (mImageViewChannel != null) {
                    mImageViewChannel.setImageDrawable(mChannel.getDrawable(getContext()));
                }
            }

            // The shared follower listener reads the FollowerBroadcast back from this tag.
            mView.setTag(mBroadcast);
            mView.setOnClickListener(aFollowerClickListener);
            mMoreEpisodesContainer.addView(mView);
            // Dividers go only between rows, never after the last one, and are 3 dp tall.
            if (i < (lCount - 1)) {
                mMoreEpisodesContainer.addView(View.inflate(getContext(), R.layout.divider_view_vertical_transparent, null), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, MetricUtil.dpToPx(3, getContext())));
            }
        }
        mMoreEpisodesContainer.setVisibility(View.VISIBLE);
        // The expander row appears only when there are more episodes than the collapsed limit, and
        // it stays visible when expanded so the list can be collapsed again.
        if (lAll > MAX_FOLLOWER) {
            View mMoreEpisodesExpander = findViewById(R.id.viewstub_more_episodes_expander);
            View mExpander = null;
            if (mMoreEpisodesExpander != null) {
                // On first use the ViewStub is inflated and replaced by its layout, so it is no
                // longer found by its own id; later calls take the other branch and find the
                // inflated row by its own id.
                mExpander = ((ViewStub) mMoreEpisodesExpander).inflate();
            } else {
                mExpander = findViewById(R.id.pageitem_infotext_more_episodes_container_expander);
            }

            if (mExpander != null) {
                // The expander reuses the follower row layout: its day/time text shows the toggle
                // label, and subtitle, channel name and logo are hidden below. The label follows
                // aShowFullMoreEpisodes.
                TextView mTextMore = (TextView) mExpander.findViewById(R.id.text_day_time);
                mTextMore.setText(aShowFullMoreEpisodes
                        ? "weniger Episoden"
                        : "... mehr Episoden");
                TextView mTextSubTime = (TextView) mExpander.findViewById(R.id.text_subTitle);
                if (mTextSubTime != null) {
                    mTextSubTime.setVisibility(View.GONE);
                }
                TextView mTextChannel = (TextView) mExpander.findViewById(R.id.text_channel_name);
                if (mTextChannel != null) {
                    mTextChannel.setVisibility(View.GONE);
                }
                View mImageView = mExpander.findViewById(R.id.image_channel);
                if (mImageView != null) {
                    mImageView.setVisibility(View.GONE);
                }
                // A fresh listener is set on every rebuild; it flips the flag and calls this
                // method again.
                mExpander.setOnClickListener(new OnExpandMoreEpisodesClickListener());
                mExpander.setVisibility(View.VISIBLE);
            }
        } else {
            // Three or fewer episodes: the expander is hidden whether it is still a stub or
            // already inflated.
            View mMoreEpisodesExpander = findViewById(R.id.viewstub_more_episodes_expander);
            if (mMoreEpisodesExpander != null) {
                mMoreEpisodesExpander.setVisibility(View.GONE);
            }
            View mExpander = findViewById(R.id.pageitem_infotext_more_episodes_container_expander);
            if (mExpander != null) {
                mExpander.setVisibility(View.GONE);
            }
        }

        return true;
    }

    /**
     * Whether each list shows all entries; both are reset to collapsed by setData when the
     * broadcast changes and flipped by the expander listeners.
     */
    boolean aShowFullRebroadcasts = false;
    boolean aShowFullMoreEpisodes = false;

    /**
     * Same steps as handleMoreEpisodes for the rebroadcast list, except that row subtitles are
     * always hidden and the rebroadcast header keeps its layout text and is shown only after the
     * list is built.
     */
    private boolean handleRebroadcasts() {
        ViewGroup mRebroadcastContainer = (ViewGroup) findViewById(R.id.pageitem_infotext_rebroadcasts_container);
        if (mRebroadcastContainer == null || aBroadcast == null || aBroadcast.aRebroadcasts == null || aBroadcast.aRebroadcasts.length < 1) {
            if (mRebroadcastContainer != null) mRebroadcastContainer.setVisibility(View.GONE);
            View mRebroadcastText = findViewById(R.id.pageitem_infotext_rebroadcasts_text);
            if (mRebroadcastText != null) mRebroadcastText.setVisibility(View.GONE);
            View mExpander = findViewById(R.id.viewstub_rebroadcasts_expander);
            if (mExpander != null) {
                mExpander.setVisibility(View.GONE);
            }
            return false;
        }

        ChannelAdapter channelAdapter = Session.getInstance().getChannelAdapter();

        //init views
        mRebroadcastContainer.removeAllViews();

        // With 7 rebroadcasts collapsed, lCount is min(3, 7) = 3; after the expander is clicked
        // all 7 rows are built.
        int lAll = aBroadcast.aRebroadcasts.length;
        int lCount = lAll;
        if (!aShowFullRebroadcasts) {
            lCount = Math.min(MAX_FOLLOWER, lCount);
        }
        // init sections and add to viewgroup
        for (int i = 0; i < lCount; i++) {
            BroadcastNG.FollowerBroadcast mBroadcast = aBroadcast.aRebroadcasts[i];

            // init view tvp_broadcast
            View mView = View.inflate(getContext(), R.layout.follower_broadcast, null);
            TextView mTextDateTime = (TextView) mView.findViewById(R.id.text_day_time);
            mTextDateTime.setText(CalendarUtil.formatDayDateTimeSelection(getContext(), mBroadcast.time, null));

            // Rebroadcast rows never show a subtitle.
            TextView mTextSubTitle = (TextView) mView.findViewById(R.id.text_subTitle);
            if (mTextSubTitle != null) {
                mTextSubTitle.setVisibility(View.GONE);
            }

            Channel mChannel = channelAdapter.getItemById(mBroadcast.channelId);
            if (mChannel != null) {
                TextView mTextChannel = (TextView) mView.findViewById(R.id.text_channel_name);
                if (mTextChannel != null) {
                    mTextChannel.setText(mChannel.getName());
                }
                ScaleFitImageView mImageViewChannel = (ScaleFitImageView) mView.findViewById(R.id.image_channel);
                if (mImageViewChannel != null) {
                    mImageViewChannel.setImageDrawable(mChannel.getDrawable(getContext()));
                }
            }

            // The tag lets the shared follower listener open this rebroadcast's details.
            mView.setTag(mBroadcast);
            mView.setOnClickListener(aFollowerClickListener);
            mRebroadcastContainer.addView(mView);
            if (i < (lCount - 1)) {
                mRebroadcastContainer.addView(View.inflate(getContext(), R.layout.divider_view_vertical_transparent, null), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, MetricUtil.dpToPx(3, getContext())));
            }
        }
        mRebroadcastContainer.setVisibility(View.VISIBLE);
        if (lAll > MAX_FOLLOWER) {
            // Same stub-or-inflated lookup as for more episodes: the stub is inflated once, later
            // calls find the inflated row by its own id.
            View mRebroadcastsExpander = findViewById(R.id.viewstub_rebroadcasts_expander);
            View mExpander = null;
            if (mRebroadcastsExpander != null) {
                mExpander = ((ViewStub) mRebroadcastsExpander).inflate();
            } else {
                mExpander = findViewById(R.id.pageitem_infotext_rebroadcasts_container_expander);
            }

            if (mExpander != null) {
                TextView mTextMore = (TextView) mExpander.findViewById(R.id.text_day_time);
                mTextMore.setText(aShowFullRebroadcasts
                        ? "weniger Wiederholungen"
                        : "... mehr Wiederholungen");
                TextView mTextSubTime = (TextView) mExpander.findViewById(R.id.text_subTitle);
                if (mTextSubTime != null) {
                    mTextSubTime.setVisibility(View.GONE);
                }
                TextView mTextChannel = (TextView) mExpander.findViewById(R.id.text_channel_name);
                if (mTextChannel != null) {
                    mTextChannel.setVisibility(View.GONE);
                }
                View mImageView = mExpander.findViewById(R.id.image_channel);
                if (mImageView != null) {
                    mImageView.setVisibility(View.GONE);
                }
                mExpander.setOnClickListener(new OnExpandRebroadcastClickListener());
                mExpander.setVisibility(View.VISIBLE);
            }
        } else {
            // Three or fewer rebroadcasts: the expander is hidden in either form.
            View mRebroadcastsExpander = findViewById(R.id.viewstub_rebroadcasts_expander);
            if (mRebroadcastsExpander != null) {
                mRebroadcastsExpander.setVisibility(View.GONE);
            }
            View mExpander = findViewById(R.id.pageitem_infotext_rebroadcasts_container_expander);
            if (mExpander != null) {
                mExpander.setVisibility(View.GONE);
            }
        }

        // The header is shown only once the list has at least one row; the empty case hides it at
        // the top of the method.
        View mRebroadcastText = findViewById(R.id.pageitem_infotext_rebroadcasts_text);
        if (mRebroadcastText != null) {
            mRebroadcastText.setVisibility(View.VISIBLE);
        }

        return true;
    }

    /**
     * Builds a line of facts icons in a fixed order: rating, live, new, tip, stereo, dolby,
     * subtitle, HD, 16:9, black and white, dual channel, audio comment, OmU, VPS. Each icon takes
     * two spaces with the span on the first, and building stops at the first icon that does not
     * fit. With pMaxWidth 300 the budget is 250; 60 px icons fit four times (240), and the fifth
     * would reach 300, so four are returned. Spaces are not counted in the width.
     */
    private SpannableStringBuilder mapFacts(BroadcastNG pBroadcast, final int pMaxWidth) {
        SpannableStringBuilder builder = new SpannableStringBuilder();

        int currentLength = 0;
        int currentWidth = 0;
        // A fixed 50 px reserve kept free at the end of the line, in raw pixels, not dp.
        int mMinSpaceWidth = 50;

        // A rating of 0 or less adds no icon; a positive rating picks its span by index.
        if (pBroadcast.rating > 0) {
			int scaledWidth = aSpanFactsRating[pBroadcast.rating].getScaledWidth();
			if(currentWidth + scaledWidth > pMaxWidth - mMinSpaceWidth)
				return builder;
			currentWidth += scaledWidth;
            builder.append(" ");
            // The span covers the first of the two spaces; after one icon the builder has length
            // 2, so the next span lands on index 2 to 3.
            builder.setSpan(aSpanFactsRating[pBroadcast.rating], currentLength, currentLength + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(" ");
            currentLength = builder.length();
        }
        // live
        if ((pBroadcast.flags & BroadcastNG.FLAG_IS_LIVE) != 0) {
					// Each fact is a bit in broadcast.flags; a set bit adds its icon only if its
					// scaled width still fits the running total.
					int scaledWidth = aSpanFactsLive.getScaledWidth();
					if(currentWidth + scaledWidth > pMaxWidth - mMinSpaceWidth)
						return builder;
					currentWidth += scaledWidth;
            builder.append(" ");
            builder.setSpan(aSpanFactsLive, currentLength, currentLength + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(" ");
            currentLength = builder.length();
        }
        // new
        if ((pBroadcast.flags & BroadcastNG.FLAG_IS_NEW) != 0) {
					int scaledWidth = aSpanFactsNew.getScaledWidth();
					if(currentWidth + scaledWidth > pMaxWidth - mMinSpaceWidth)
						return builder;
					currentWidth += scaledWidth;
            builder.append(" ");
            builder.setSpan(aSpanFactsNew, currentLength, currentLength + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(" ");
            currentLength = builder.length();
        }
        // tip
        if ((pBroadcast.flags & BroadcastNG.FLAG_IS_TIP) != 0) {
					int scaledWidth = aSpanFactsTip.getScaledWidth();
					if(currentWidth + scaledWidth > pMaxWidth - mMinSpaceWidth)
						return builder;
					currentWidth += scaledWidth;
            builder.append(" ");
            builder.setSpan(aSpanFactsTip, currentLength, currentLength + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(" ");
            currentLength = builder.length();
        }
        // stereo
        if ((pBroadcast.flags & BroadcastNG.FLAG_IS_STEREO) != 0) {
					int scaledWidth = aSpanFactsStereo.getScaledWidth();
					if(currentWidth + scaledWidth > pMaxWidth - mMinSpaceWidth)
						return builder;
					currentWidth += scaledWidth;
            builder.append(" ");
            builder.setSpan(aSpanFactsStereo, currentLength, currentLength + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(" ");
            currentLength = builder.length();
        }
        // dolby
        if ((pBroadcast.flags & BroadcastNG.FLAG_IS_DOLBY) != 0) {
					int scaledWidth = aSpanFactsDolby.getScaledWidth();
					if(currentWidth + scaledWidth > pMaxWidth - mMinSpaceWidth)
						return builder;
					currentWidth += scaledWidth;
            builder.append(" ");
            builder.setSpan(aSpanFactsDolby, currentLength, currentLength + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(" ");
            currentLength = builder.length();
        }
        // subtitle
        if ((pBroadcast.flags & BroadcastNG.FLAG_IS_SUBTITLE) != 0) {
					int scaledWidth = aSpanFactsSubtitle.getScaledWidth();
					if(currentWidth + scaledWidth > pMaxWidth - mMinSpaceWidth)
						return builder;
					currentWidth += scaledWidth;
            builder.append(" ");
            builder.setSpan(aSpanFactsSubtitle, currentLength, currentLength + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(" ");
            currentLength = builder.length();
        }
        // hd
        if ((pBroadcast.flags & BroadcastNG.FLAG_IS_HDTV) != 0) {
					int scaledWidth = aSpanFactsHD.getScaledWidth();
					if(currentWidth + scaledWidth > pMaxWidth - mMinSpaceWidth)
						return builder;
					currentWidth += scaledWidth;
            builder.append(" ");
            builder.setSpan(aSpanFactsHD, currentLength, currentLength + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(" ");
            currentLength = builder.length();
        }
        // 16:9
        if ((pBroadcast.flags & BroadcastNG.FLAG_IS_WIDESCREEN) != 0) {
					int scaledWidth = aSpanFacts169.getScaledWidth();
					if(currentWidth + scaledWidth > pMaxWidth - mMinSpaceWidth)
						return builder;
					currentWidth += scaledWidth;
            builder.append(" ");
            builder.setSpan(aSpanFacts169, currentLength, currentLength + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(" ");
            currentLength = builder.length();
        }
        // black and white
        if ((pBroadcast.flags & BroadcastNG.FLAG_IS_BLACK_WHITE) != 0) {
					int scaledWidth = aSpanFactsBlackAndWhite.getScaledWidth();
					if(currentWidth + scaledWidth > pMaxWidth - mMinSpaceWidth)
						return builder;
					currentWidth += scaledWidth;
            builder.append(" ");
            builder.setSpan(aSpanFactsBlackAndWhite, currentLength, currentLength + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(" ");
            currentLength = builder.length();
        }
        // dual channel
        if ((pBroadcast.flags & BroadcastNG.FLAG_IS_DUAL_CHANNEL) != 0) {
					int scaledWidth = aSpanFactsDualChannel.getScaledWidth();
					if(currentWidth + scaledWidth > pMaxWidth - mMinSpaceWidth)
						return builder;
					currentWidth += scaledWidth;
            builder.append(" ");
            builder.setSpan(aSpanFactsDualChannel, currentLength, currentLength + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(" ");
            currentLength = builder.length();
        }
        // audio comment
        if ((pBroadcast.flags & BroadcastNG.FLAG_IS_AUDIO_COMMENT) != 0) {
					int scaledWidth = aSpanFactsAudioComment.getScaledWidth();
					if(currentWidth + scaledWidth > pMaxWidth - mMinSpaceWidth)
						return builder;
					currentWidth += scaledWidth;
            builder.append(" ");
            builder.setSpan(aSpanFactsAudioComment, currentLength, currentLength + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(" ");
            currentLength = builder.length();
        }
        // OmU
        if ((pBroadcast.flags & BroadcastNG.FLAG_IS_OMU) != 0) {
					int scaledWidth = aSpanFactsOmU.getScaledWidth();
					if(currentWidth + scaledWidth > pMaxWidth - mMinSpaceWidth)
						return builder;
					currentWidth += scaledWidth;
            builder.append(" ");
            builder.setSpan(aSpanFactsOmU, currentLength, currentLength + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(" ");
            currentLength = builder.length();
        }
        // vps
        if ((pBroadcast.flags & BroadcastNG.FLAG_IS_VPS) != 0) {
					// VPS is the last fact, so neither the width nor the length is advanced
					// afterwards.
					int scaledWidth = aSpanFactsVps.getScaledWidth();
					if(currentWidth + scaledWidth > pMaxWidth - mMinSpaceWidth)
						return builder;
            builder.append(" ");
            builder.setSpan(aSpanFactsVps, currentLength, currentLength + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(" ");
        }

        return builder;
    }

		/**
		 * Platform ImageSpan that draws its drawable at FACTS_SCALE times the global scale.
		 * getDrawable computes the bounds once and caches the drawable, so the drawn size is fixed
		 * at the first call, while getScaledWidth and getScaledHeight recompute from the intrinsic
		 * size with the current scale each time.
		 */
		private static class ImageSpan extends android.text.style.ImageSpan {
			private Drawable aDrawable;
			public ImageSpan(Context context, int resourceId) {
            super(context, resourceId);
        }

        public ImageSpan(Drawable b, int verticalAlignment) {
            super(b, verticalAlignment);
        }

        @Override
        public Drawable getDrawable() {
            // The cached drawable is returned as is, without recomputing its bounds.
            if (aDrawable != null) return aDrawable;

            Drawable drawable = super.getDrawable();
            // Bounds are rounded while the measured sizes below are truncated: a 41 px icon at
            // scale 1.0 gives 41 * 0.75 = 30.75, drawn 31 px wide but measured 30.
            if (drawable != null)
                drawable.setBounds(0, 0, Math.round(drawable.getIntrinsicWidth() * FACTS_SCALE * aGlobalTextScale), Math.round(drawable.getIntrinsicHeight() * FACTS_SCALE * aGlobalTextScale));
            return (aDrawable = drawable);
        }

				public int getScaledWidth(){
					// This is the width mapFacts uses for its fit check.
					return (int) (getDrawable().getIntrinsicWidth() * FACTS_SCALE * aGlobalTextScale);
				}

				public int getScaledHeight(){
					return (int) (getDrawable().getIntrinsicHeight() * FACTS_SCALE * aGlobalTextScale);
				}
    }

    /**
     * Loads a channel logo by id with no URL; the id is what setData compares through equals to
     * decide whether to keep it.
     */
    private class ChannelImageTarget extends AbstractImageTarget {
        ChannelImageTarget(@NonNull Context context, short channelId) {
            super(context, null, null, channelId, 0, null);
        }

        @Override
        protected void onChannelBitmap(@NonNull Bitmap bitmap, boolean cached) {
            // A loader replaced by a newer one may still deliver; it revokes itself instead of
            // overwriting the newer logo.
            if (aChannelImageTarget != this) {
                revoke();
                return;
            }
            aViewChannelImage.setImageBitmap(bitmap);
        }

        @Override
        protected void onRevokeBitmap() {
            // Only the current loader may clear the logo, so a stale one cannot blank a newer
            // image.
            if (aChannelImageTarget != this) return;
            aViewChannelImage.setImageDrawable(null);
        }
    }

    /**
     * Loads the main image by URL with channel id -1, the same id setData passes to equals when
     * checking for reuse.
     */
    private class ImageTarget extends AbstractImageTarget {
        ImageTarget(@NonNull Context context, String url) {
            super(context, url, null, (short) -1, 0, null);
        }

        @Override
        protected void onImageBitmap(@NonNull Bitmap bitmap, boolean cached) {
            // Stale loaders revoke themselves instead of drawing over a newer image.
            if (aImageTarget != this) {
                revoke();
                return;
            }
            aViewImage.setImageBitmap(bitmap);
        }

        @Override
        protected void onRevokeBitmap() {
            if (aImageTarget != this) return;
            aViewImage.setImageDrawable(null);
        }
    }

    /**
     * Shared by the description text and its show-more view. Clicking the description toggles its
     * fade-out and syncs the sibling show-more view; clicking show-more finds the sibling
     * description and toggles it. Either way show-more is visible only while the text is faded
     * out.
     */
    private class OnToggleFadeOutClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            if (v instanceof OutfadingTextView) {
                OutfadingTextView mDescription = (OutfadingTextView) v;
                mDescription.toggleFadeOut();
                View mViewShowMore = ViewUtil.findSiblingViewById(v, R.id.pageitem_infotext_description_toggle_show_more);
                if (mViewShowMore != null) {
                    mViewShowMore.setVisibility(mDescription.getFadeOutState() ? View.VISIBLE : View.GONE);
                }
            } else {
                View mTextDescription = ViewUtil.findSiblingViewById(v, R.id.pageitem_infotext_description);
                // The toggle works only when the sibling description is an OutfadingTextView;
                // otherwise the click does nothing.
                if (mTextDescription != null && mTextDescription instanceof OutfadingTextView) {
                    OutfadingTextView mDescription = (OutfadingTextView) mTextDescription;
                    mDescription.toggleFadeOut();
                    v.setVisibility(mDescription.getFadeOutState() ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

    /**
     * Opens the details of the broadcast tagged on the clicked row, but only when the view's
     * context is an AbstractKlackActivityPhone; with any other host the click is ignored.
     */
    private class OnFollowerBroadcastsClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            if (tag == null || !(tag instanceof BroadcastNG.FollowerBroadcast)) {
                return;
            }

            BroadcastNG.FollowerBroadcast mItem = (BroadcastNG.FollowerBroadcast) tag;

            if(v.getContext()instanceof AbstractKlackActivityPhone )
						((AbstractKlackActivityPhone) v.getContext()).onShowDetails(mItem.id, mItem.time, null);
        }
    }

    /**
     * Flips between three rows and the full list, rebuilds it, then refreshes the shared heading.
     */
    private class OnExpandMoreEpisodesClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            aShowFullMoreEpisodes = !aShowFullMoreEpisodes;
            handleMoreEpisodes();
            checkAndHandleAdditionalDataIsAvailable();
        }
    }

    /**
     * Same toggle for the rebroadcast list.
     */
    private class OnExpandRebroadcastClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            aShowFullRebroadcasts = !aShowFullRebroadcasts;
            handleRebroadcasts();
            checkAndHandleAdditionalDataIsAvailable();
        }
    }

    /**
     * Stores the new scale in the shared static field and schedules a redraw; spans that have
     * already cached a drawable keep their bounds.
     */
    @Override
    public void onGlobalTextScaleChanged(float pNew) {
        aGlobalTextScale = pNew;
        ViewCompat.postInvalidateOnAnimation(this);
    }

    /**
     * Registers, then reads the current scale directly so the field is correct even before the
     * first change notification, and schedules a redraw. Because the field is static, this sets
     * the scale for every instance.
     */
    public void registerOnGlobalService() {
        GlobalTextScaleService.registerObserver(this);
        aGlobalTextScale = GlobalTextScaleService.getTextScale(getContext());
        ViewCompat.postInvalidateOnAnimation(this);
    }

    /**
     * Called on detach so the service stops notifying this view.
     */
    public void unregisterOnGlobalService() {
        GlobalTextScaleService.unregisterObserver(this);
    }
}

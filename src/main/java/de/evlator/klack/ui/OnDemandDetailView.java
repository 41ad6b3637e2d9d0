/*
 * Shows the detail page for one on-demand item inside a scroll view and keeps it in step with
 * three asynchronous sources: the session's detail request, the shared image loader and a
 * broadcast list loader. A caller passes an id to update(), which clears the page, requests the
 * item and later renders it in refresh() once onDemandDetailsSuccess delivers it for the id that
 * is still current. Pinned fields remember what each widget last showed, so a repeated refresh
 * only rewrites what changed. Attaching to a window starts image loading and watchlist
 * observation. Detaching releases the image, the observer and the broadcast data.
 */
package de.evlator.klack.ui;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TableLayout;

import com.longtailvideo.jwplayer.JWPlayerView;

import de.evlator.gong.app.AbstractActivity;
import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.model.Channel;
import de.evlator.gong.model.JWPlayerConfigurationAssistance;
import de.evlator.gong.model.broadcast.BroadcastChannelNG;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.IBroadcastDataNGListener;
import de.evlator.gong.model.onDemand.IElementClickListener;
import de.evlator.gong.model.onDemand.OnDemandItem;
import de.evlator.gong.model.onDemand.OnDemandOverseer;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.gong.model.session.SessionHandler;
import de.evlator.klack.model.ImageHandlerNG;
import de.evlator.ui.DetailTextViewNG;
import de.evlator.ui.ScaleFitImageView;
import de.evlator.ui.TextView;
import de.evlator.ui.util.MetricUtil;
import de.evlator.util.CalendarUtil;
import de.evlator.util.Helper;
import de.jalvevia.R;

import java.io.File;
import java.util.Arrays;

public class OnDemandDetailView extends ScrollView implements SessionHandler.OnDemandDetailsListener, IBroadcastDataNGListener
{
	/**
	 * Not read anywhere in the code shown here.
	 */
	private static final String TAG = "OnDemandDetailView";

	/**
	 * Length in milliseconds of the alpha fade that onImageChanged runs when a new image arrives.
	 */
	private static final long IMAGE_ANIMATION_DURATION = 500L;
	/**
	 * Receives image loader callbacks for the current item and hands the result to the owning view
	 * on the main thread. It is its own Runnable, so put() can post it to the view without
	 * allocating.
	 */
	private static class ImageAdapter extends ImageHandlerNG.ImageAdapter implements Runnable
	{

		/**
		 * Set once in the constructor. Every callback reads and writes the holder's image fields
		 * through this reference.
		 */
		private OnDemandDetailView aHolder;

		private ImageAdapter(OnDemandDetailView aHolder)
		{
			this.aHolder = aHolder;
		}

		/**
		 * Passes straight through to the base class.
		 */
		@Override
		public File handleFile(String url, Object key, File file)
		{
			return super.handleFile(url, key, file);
		}

		@Override
		protected void onImageDone(String url, Object key, Drawable image)
		{
			put(key, image);
		}

		/**
		 * A failure is stored as a null image, so the page still counts the image as resolved and
		 * stops showing progress for it.
		 */
		@Override
		protected void onImageFailed(String url, Object key, String error)
		{
			put(key, null);
		}

		/**
		 * Drops results when no item is loaded or when the key is an item other than the one
		 * currently shown. This covers a stale load for a previous id that finishes after update()
		 * switched items.
		 */
		private void put(Object key, Drawable image)
		{
			if (aHolder == null || aHolder.aData == null)
			{
				return;
			}
			if (key instanceof OnDemandItem && key != aHolder.aData)
			{
				return;
			}

			// Recorded before switching threads, so run() reads the same values whether it runs
			// now or later from the message queue.
			aHolder.aImage = image;
			aHolder.aImagePassed = true;
			// View changes must happen on the main looper's thread, so a callback from any other
			// thread is posted to the view instead of run directly.
			if (Thread.currentThread() != aHolder.getContext().getMainLooper().getThread())
			{
				aHolder.post(this);
			}
			else
			{
				run();
			}
		}

		/**
		 * Skips the work if the pass flag was cleared in the meantime by update() or
		 * onDetachedFromWindow.
		 */
		@Override
		public void run()
		{
			if (aHolder.aImagePassed)
			{
				aHolder.onImageChanged(aHolder.aImage);
				aHolder.aImageLoading = false;
				aHolder.bumpProgress();
			}
		}

	}

	/**
	 * Id of the item this view shows. It starts at 0 until update() sets it, and it is the value
	 * every detail callback is checked against.
	 */
	private long aDetailId;
	/**
	 * Detail item for aDetailId, or null while loading, after a failure or after the id changed.
	 */
	private OnDemandItem aData;
	private Drawable aImage;

	/**
	 * True from requestData until the success or failure callback for the current id. Together
	 * with aImageLoading it drives the progress view.
	 */
	private boolean aDataLoading;
	/**
	 * Set by a failed load, so that update() with the same id requests the item again instead of
	 * keeping the empty page.
	 */
	private boolean aDataLoadingFailed;
	private boolean aImageLoading;
	/**
	 * True once the loader reported this item's image, even as a failure. It stops triggerImage
	 * from asking again until update() or a detach clears it.
	 */
	private boolean aImagePassed;

	/**
	 * Tracks window attachment. triggerImage passes its inverse to the image adapter.
	 */
	private boolean aWindowAttached;

	//
	// UI-elements
	//

	private View aProgress;

	/**
	 * May be null when the layout has no image view, which is why each use checks it.
	 */
	private ScaleFitImageView aViewImage;

	private View aViewIsNew;
	private View aViewIsTip;
	private View aViewIsHDTV;

	private ColorSelectableImageItemView aViewContainerTitle;
	private TextView aViewTitle;
	private ViewGroup aViewContainerTitleExtra;
	private ImageView aViewRatingImage;
	private TextView aViewExtras;
	private TextView aViewEpisodes;

	private TableLayout aViewTableRatings;
	private ImageView aViewRatingLevel;
	private ImageView aViewRatingFun;
	private ImageView aViewRatingThrill;
	private ImageView aViewRatingAction;

	private DetailTextViewNG aViewDescription;

	private ViewGroup aViewContainerOfferTypes;

	private View aViewFrameBroadcasts;
	private TextView aViewHeaderBroadcasts;
	private ViewGroup aViewContainerBroadcasts;

	private View aViewTableInfo;
	private View aViewTableRowOriginalTitle;
	private View aViewTableRowDirector;
	private View aViewTableRowActors;
	private View aViewTableRowAvailableLanguages;
	private View aViewTableRowAgeRating;
	private TextView aViewOriginalTitle;
	private TextView aViewDirector;
	private DetailTextViewNG aViewActors;
	private TextView aViewAvailableLanguages;
	private TextView aViewAgeRating;

	private View aViewContainerShare;
	private View aViewBtnRemember;
	private View aViewBtnShare;

	private JWPlayerView aPlayerView;
	private JWPlayerConfigurationAssistance.MyJWPlayerHandler aJWPlayerHandler;
	private View aPlayerViewContainer;


	//
	// pinned Variables
	//

	private String aPinTitle;
	/**
	 * Pinned values are the last ones written to the matching widgets. refresh compares against
	 * them to skip rewrites, and flush resets them so the next refresh writes everything.
	 */
	private int aPinRatingOverall;
	private int aPinRatingLevel;
	private int aPinRatingFun;
	private int aPinRatingThrill;
	private int aPinRatingAction;
	/**
	 * -1 in genre and year means nothing pinned yet. flush sets both to -1, so the extras line is
	 * always rebuilt on the first refresh.
	 */
	private int aPinGenre;
	private String aPinCountry;
	private int aPinYear;
	private String aPinEpisodes;
	private String aPinDescription;
	private String aPinOriginalTitle;
    private String aPinDirector;
    private String aPinActors;
    /**
     * Broadcast ids behind the current broadcast list. An equal array in refresh means the list is
     * left as it is.
     */
    private Long[] aPinBroadcasts;
    private String[] aPinAvailableLanguages;


	/**
	 * Created in initialize and registered with the shared image handler for as long as this view
	 * lives.
	 */
	private ImageAdapter aImageAdapter;

	/**
	 * Each constructor ends in initialize, so the image adapter exists before onFinishInflate or
	 * update can run.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public OnDemandDetailView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		initialize(context, attrs, defStyleAttr, defStyleRes);
	}

	public OnDemandDetailView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		initialize(context, attrs, defStyleAttr, 0);
	}

	public OnDemandDetailView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public OnDemandDetailView(Context context)
	{
		this(context, null);
	}

	private void initialize(Context context, AttributeSet attrs, int defStyle, int defStyleRes)
	{
		aImageAdapter = new ImageAdapter(this);
		ImageHandlerNG.getInstance(getContext()).registerAdapter(aImageAdapter);
	}

	/**
	 * Unregisters the image adapter and destroys the player handler when the garbage collector
	 * reclaims the view.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		if (aImageAdapter != null)
		{
			aImageAdapter.unregister();
		}
		if (aJWPlayerHandler != null)
		{
			aJWPlayerHandler.onDestroy();
		}
		super.finalize();
	}

	/**
	 * Switches the page to detailId and returns this view for chaining. A new id, or a retry after
	 * a failure, drops the old item and its image, requests the new one and blanks every widget. A
	 * call with the same id only re-renders data already held. The progress view is updated in
	 * every case.
	 */
	public OnDemandDetailView update(long detailId)
	{
		if (aDetailId != detailId || aDataLoadingFailed)
		{
			// The adapter is flushed only when an item was actually loaded.
			if (aData != null)
			{
				aData = null;
				aImageAdapter.flush();
			}
			requestData(detailId);
			aDetailId = detailId;
			aImagePassed = false;
			aImage = null;
			// flush also resets every pinned value, so the refresh after the new item arrives
			// rewrites every widget.
			flush();
		}
		if (aData != null)
		{
			refresh(aData);
		}
		bumpProgress();
		return this;
	}

	/**
	 * Looks up all child views once after inflation and wires their click handlers. The layout
	 * must contain every id used here except the image and the video container, because later
	 * methods call these views without null checks.
	 */
	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();

		aProgress = findViewById(R.id.progress);
		aViewImage = (ScaleFitImageView) findViewById(R.id.image);

		aViewContainerTitle = (ColorSelectableImageItemView) findViewById(R.id.on_demand_detail_title_container);
		aViewTitle = (TextView) aViewContainerTitle.findViewById(R.id.text_title);
		aViewContainerTitleExtra = (ViewGroup) aViewContainerTitle.findViewById(R.id.on_demand_detail_title_extra_container);

		aViewRatingImage = (ImageView) aViewContainerTitleExtra.findViewById(R.id.image_rating_overall);
		aViewExtras = (TextView) findViewById(R.id.text_extras);
		aViewEpisodes = (TextView) findViewById(R.id.text_episodes);

		aViewTableRatings = (TableLayout) findViewById(R.id.on_demand_detail_rating_table);
		aViewRatingLevel = (ImageView) aViewTableRatings.findViewById(R.id.image_rating_level);
		aViewRatingFun = (ImageView) aViewTableRatings.findViewById(R.id.image_rating_fun);
		aViewRatingThrill = (ImageView) aViewTableRatings.findViewById(R.id.image_rating_thrill);
		aViewRatingAction = (ImageView) aViewTableRatings.findViewById(R.id.image_rating_action);

		aViewDescription = (DetailTextViewNG) findViewById(R.id.text_description);
		// Tapping the description toggles it between collapsed and expanded.
		aViewDescription.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				aViewDescription.setCollapsed(!aViewDescription.isCollapsed());
			}
		});
		aViewDescription.setMovementMethod(LinkMovementMethod.getInstance());

		aViewContainerShare = findViewById(R.id.on_demand_detail_container_share);
		aViewBtnRemember = aViewContainerShare.findViewById(R.id.btn_remember_on_demand);
		aViewBtnShare = aViewContainerShare.findViewById(R.id.btn_share_on_demand);
		// Toggles watchlist membership of the current id. It passes the inverse of the current
		// membership to the session handler. It only works when the context is an
		// AbstractActivity.
		aViewBtnRemember.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (getContext() instanceof AbstractActivity)
				{
					((AbstractActivity)getContext()).getSessionHandler().modifyOnDemandWatchlist(aDetailId, !OnDemandOverseer.hasOnDemandWatchItemById(aDetailId), null);
				}
			}
		});
		// On Lollipop and later, the remember button gets its icon as a start compound drawable
		// with 2 dp padding.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && aViewBtnRemember instanceof TextView)
		{
			TextView btn = (TextView) aViewBtnRemember;
			btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_remember_detail_lolli, 0, 0, 0);
			btn.setCompoundDrawablePadding(MetricUtil.dpToPx(2, btn.getContext()));
		}

		aViewTableInfo = findViewById(R.id.on_demand_detail_info_table);
		aViewTableRowOriginalTitle = aViewTableInfo.findViewById(R.id.table_row_original_title);
		aViewTableRowDirector = aViewTableInfo.findViewById(R.id.table_row_director);
		aViewTableRowActors = aViewTableInfo.findViewById(R.id.table_row_actors);
		aViewTableRowAvailableLanguages = aViewTableInfo.findViewById(R.id.table_row_available_languages);
		aViewTableRowAgeRating = aViewTableInfo.findViewById(R.id.table_row_age_rating);
		aViewOriginalTitle = (TextView) aViewTableRowOriginalTitle.findViewById(R.id.text_info_original_title);
		aViewDirector = (TextView) aViewTableRowDirector.findViewById(R.id.text_info_director);
		aViewActors = (DetailTextViewNG) aViewTableRowActors.findViewById(R.id.text_info_actors);
		aViewActors.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				aViewActors.setCollapsed(!aViewActors.isCollapsed());
			}
		});
		aViewAvailableLanguages = (TextView) aViewTableRowAvailableLanguages.findViewById(R.id.text_info_available_languages);
		aViewAgeRating = (TextView) aViewTableRowAgeRating.findViewById(R.id.text_info_age_rating);

		aViewContainerOfferTypes = (ViewGroup) findViewById(R.id.container_offer_types);

		aViewFrameBroadcasts = findViewById(R.id.frame_broadcasts);
		aViewContainerBroadcasts = (ViewGroup) aViewFrameBroadcasts.findViewById(R.id.container_broadcasts);
		aViewHeaderBroadcasts = (TextView) aViewFrameBroadcasts.findViewById(R.id.header_broadcasts);
		aViewIsHDTV = findViewById(R.id.image_is_hd);
		aViewIsNew = findViewById(R.id.image_is_new);
		aViewIsTip = findViewById(R.id.image_is_tip);

		// The video section is optional. Once a player view is found, the context must be an
		// Activity because of the cast below. The handler is also stored as a view tag under
		// tag_jw_player_handler so other code can reach it.
		aPlayerViewContainer = findViewById(R.id.container_video);
		if (aPlayerViewContainer != null)
		{
			aPlayerView = (JWPlayerView) aPlayerViewContainer.findViewById(R.id.playerView);
			if (aPlayerView!= null)
			{
				aJWPlayerHandler = JWPlayerConfigurationAssistance.getHandlerInstance((Activity) getContext(), aPlayerView, "OnDemand");
				aPlayerView.setFullscreenHandler(aJWPlayerHandler);
				setTag(R.id.tag_jw_player_handler, aJWPlayerHandler);
			}
		}
	}

	public long getDetailId()
	{
		return aDetailId;
	}

	/**
	 * Reports this view and its current item to the hosting context when that context implements
	 * IAdapterViewHolder. refresh calls it after every render.
	 */
	private void pokeOnDemandDetailHolder()
	{
		if (getContext() instanceof IAdapterViewHolder)
		{
			((IAdapterViewHolder)getContext()).iPokeYouHard(this, aData);
		}
	}

	/**
	 * Blanks every widget, hides every optional section and resets all pinned values. It also
	 * releases the current broadcast data and clears the player, leaving the page ready for a new
	 * item.
	 */
	private void flush()
	{

		if (aViewImage != null)
		{
			aViewImage.setImageDrawable(null);
		}
		// Genre id -1 asks the helper for its default title colour.
		aViewContainerTitle.setGenreColor(GenreColorHelper.getGenreColor(-1));
		aViewTitle.setText((CharSequence) (aPinTitle = null));
		aViewTitle.setVisibility(View.GONE);
		aViewRatingImage.setImageLevel((aPinRatingOverall = 0));
		aViewRatingImage.setVisibility(View.GONE);

		aViewRatingLevel.setImageLevel((aPinRatingLevel = 0));
		aViewRatingFun.setImageLevel((aPinRatingFun = 0));
		aViewRatingThrill.setImageLevel((aPinRatingThrill = 0));
		aViewRatingAction.setImageLevel((aPinRatingAction = 0));

		aViewTableRatings.setVisibility(View.GONE);

		aPinGenre = -1;
		aPinYear = -1;
		aPinCountry = null;
		aViewExtras.setText(null);
		aViewExtras.setVisibility(View.GONE);

		aViewEpisodes.setText((CharSequence) (aPinEpisodes = null));
		aViewEpisodes.setVisibility(View.GONE);

		aViewDescription.setText((CharSequence) (aPinDescription = null));
		aViewDescription.setCollapsed(true);
		aViewDescription.setVisibility(View.GONE);

		aViewOriginalTitle.setText((CharSequence) (aPinOriginalTitle = null));
		aViewTableRowOriginalTitle.setVisibility(View.GONE);

        aViewDirector.setText((CharSequence) (aPinDirector = null));
        aViewTableRowDirector.setVisibility(View.GONE);

        aViewActors.setText((CharSequence) (aPinActors = null));
        aViewActors.setCollapsed(true);
        aViewTableRowActors.setVisibility(View.GONE);

        aPinAvailableLanguages = null;
        aViewAvailableLanguages.setText(null);
        aViewTableRowAvailableLanguages.setVisibility(View.GONE);

        aViewAgeRating.setText(null);
        aViewTableRowAgeRating.setVisibility(View.GONE);

        aViewContainerOfferTypes.removeAllViewsInLayout();
        aViewContainerOfferTypes.setVisibility(View.GONE);

        aViewContainerBroadcasts.removeAllViewsInLayout();
        aViewFrameBroadcasts.setVisibility(View.GONE);
        // The listener must be removed before the data is recycled, or callbacks for a recycled
        // object could still reach this view.
        if (aBroadcastData != null)
        {
            aBroadcastData.removeListener(this);
            BroadcastFactoryNG.getInstance(getContext()).remove(aBroadcastData);
            aBroadcastData.recycle();
            aBroadcastData = null;
        }
        aPinBroadcasts = null;

        aViewBtnRemember.setSelected(false);
        aViewIsTip.setVisibility(View.GONE);
        aViewIsNew.setVisibility(View.GONE);
        aViewIsHDTV.setVisibility(View.GONE);
        aViewBtnShare.setTag(null);

        if (aJWPlayerHandler != null)
        {
            aJWPlayerHandler.flush();
        }
	}

	/**
	 * Sets the image, or clears it when it is null. A non-null image fades in from alpha 0 to 1
	 * over IMAGE_ANIMATION_DURATION. The update listener checks the image view again on each
	 * frame.
	 */
	private void onImageChanged(Drawable image)
	{
		if (aViewImage != null)
		{
			if (image != null)
			{
				aViewImage.setAlpha(0.0f);
				ValueAnimator finalVa = ValueAnimator.ofFloat(aViewImage.getAlpha(), 1.0f);
				finalVa.setDuration(IMAGE_ANIMATION_DURATION);
				finalVa.setInterpolator(new AccelerateDecelerateInterpolator());
				finalVa.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
				{
					@Override
					public void onAnimationUpdate(ValueAnimator animation)
					{
						if (aViewImage != null)
						{
							aViewImage.setAlpha(((Float) (finalVa.getAnimatedValue())).floatValue());
						}
					}
				});
				finalVa.start();
			}

			aViewImage.setImageDrawable(image);
		}
	}

	/**
	 * Progress stays visible while either the item or its image is still loading. For example,
	 * once data arrives but the image is pending, it stays visible until ImageAdapter.run clears
	 * aImageLoading.
	 */
	private void bumpProgress()
	{
		if (aProgress != null)
		{
			aProgress.setVisibility(aDataLoading || aImageLoading ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Requests the item from the application's session handler, with this view as the listener.
	 * When the application is not an AbstractApplication, nothing is requested and the loading
	 * flags stay unchanged.
	 */
	private void requestData(long detailId)
	{
		if (getContext().getApplicationContext() instanceof AbstractApplication)
		{
			aDataLoading = true;
			aDataLoadingFailed = false;
			((AbstractApplication)getContext().getApplicationContext()).getSessionHandler().getOnDemandDetails(detailId, this);
		}
	}

	/**
	 * Ignores results for an id that is no longer current. This keeps a slow earlier request from
	 * overwriting the page after update() moved on.
	 */
	@Override
	public void onDemandDetailsSuccess(OnDemandItem item, long detailId)
	{
		if (detailId != aDetailId)
		{
			return;
		}
		aData = item;
		refresh(item);
		aDataLoading = false;
		bumpProgress();
	}

	/**
	 * Marks the failure so the next update() with the same id retries, then blanks the page.
	 */
	@Override
	public void onDemandDetailsFailed(long detailId, String error)
	{
		if (detailId != aDetailId)
		{
			return;
		}
		aDataLoadingFailed = true;

		flush();

		aDataLoading = false;
		bumpProgress();
	}

	/**
	 * Writes the item into every widget. Most fields are compared to their pinned value first, and
	 * a null value always forces a rewrite so its row is hidden. It starts the image load if
	 * needed and hands the current item to the host at the end. A null item does nothing, which
	 * covers the watchlist observer firing before any data exists.
	 */
	private void refresh(OnDemandItem item)
	{
		if (item == null)
		{
			return;
		}
		triggerImage();
		aViewContainerTitle.setGenreColor(GenreColorHelper.getGenreColor(item.genreTypeId));
		if (!Helper.equals(aPinTitle, item.title))
		{
			aViewTitle.setText((CharSequence)(aPinTitle = item.title));
			aViewTitle.setVisibility(aPinTitle != null ? View.VISIBLE : View.GONE);
		}
		// The overall rating image is always rewritten when the rating is 0 or negative, so it is
		// hidden even when the pinned value already matches.
		if (aPinRatingOverall != item.rating || item.rating <= 0)
		{
			aViewRatingImage.setImageLevel((aPinRatingOverall = item.rating));
			aViewRatingImage.setVisibility(item.rating > 0 ? View.VISIBLE : View.GONE);
		}
		if (aPinRatingLevel != item.ratingLevel)
		{
			aViewRatingLevel.setImageLevel((aPinRatingLevel = item.ratingLevel));
		}
		if (aPinRatingFun != item.ratingFun)
		{
			aViewRatingFun.setImageLevel((aPinRatingFun = item.ratingFun));
		}
		if (aPinRatingThrill != item.ratingThrill)
		{
			aViewRatingThrill.setImageLevel((aPinRatingThrill = item.ratingThrill));
		}
		if (aPinRatingAction != item.ratingAction)
		{
			aViewRatingAction.setImageLevel((aPinRatingAction = item.ratingAction));
		}
		// The ratings table is shown when at least one of the four ratings is positive.
		boolean doHideRatings = item.ratingAction <= 0 && item.ratingThrill <= 0 && item.ratingFun <= 0 && item.ratingLevel <= 0;
		aViewTableRatings.setVisibility(doHideRatings ? View.GONE : View.VISIBLE);

		// Rebuilds the extras line from genre name, country and year. For example, genre "Drama",
		// country "US" and year 2010 give "Drama, US 2010". Only a year gives "2010". Nothing
		// known hides the line.
		if (aPinYear != item.year || !Helper.equals(aPinCountry, item.country) || aPinGenre != item.genreId)
		{
			StringBuilder builder = new StringBuilder();
			String genreName = OnDemandOverseer.getGenreName(item.genreId);
			if (genreName != null && genreName.length() > 0)
			{
				builder.append(genreName);
			}
			aPinGenre = item.genreId;

			if (item.country != null && item.country.length() > 0)
			{
				if (builder.length() > 0)
				{
					builder.append(", ");
				}
				builder.append(item.country);
			}
			aPinCountry = item.country;

			if (item.year > 0)
			{
				if (builder.length() > 0)
				{
					builder.append(" ");
				}
				builder.append(String.valueOf(item.year));
			}
			aPinYear = item.year;
			aViewExtras.setText(builder.toString());
			aViewExtras.setVisibility(builder.length() > 0 ? View.VISIBLE : View.GONE);
		}

		final String episodes = item.getEpisodeString();
		if (!Helper.equals(aPinEpisodes, episodes) || episodes == null)
		{
			aViewEpisodes.setText((CharSequence) (aPinEpisodes = episodes));
			aViewEpisodes.setVisibility(aPinEpisodes == null ? View.GONE : View.VISIBLE);
		}
		// Helper.selectNotEmpty gets a fixed text as its alternative, to be shown when the item
		// has no description.
		final String description = Helper.selectNotEmpty(item.description, "Keine Beschreibung vorhanden");
		if (!Helper.equals(aPinDescription, description) || description == null)
		{
			aViewDescription.setText((CharSequence) (aPinDescription = description));
			aViewDescription.setCollapsed(true);
			aViewDescription.setVisibility(aPinDescription != null ? View.VISIBLE : View.GONE);
		}

		if (!Helper.equals(aPinOriginalTitle, item.originalTitle) || item.originalTitle == null)
		{
			aViewOriginalTitle.setText((CharSequence) (aPinOriginalTitle = item.originalTitle));
			aViewTableRowOriginalTitle.setVisibility(aPinOriginalTitle != null ? View.VISIBLE : View.GONE);
		}

		if (!Helper.equals(aPinDirector, item.directors) || item.directors == null)
		{
			aViewDirector.setText((CharSequence) (aPinDirector = item.directors));
			aViewTableRowDirector.setVisibility(aPinDirector != null ? View.VISIBLE : View.GONE);
		}

		if (!Helper.equals(aPinActors, item.actors) || item.actors == null)
		{
			aViewActors.setText((CharSequence) (aPinActors = item.actors));
			aViewActors.setCollapsed(true);
			aViewActors.setVisibility(aPinActors != null ? View.VISIBLE : View.GONE);
			aViewTableRowActors.setVisibility(aPinActors != null ? View.VISIBLE : View.GONE);
		}

		// Shows the languages when the item lists any and the codes differ from the pinned ones.
		// Each code is mapped to a name and codes without a name are skipped. For example, two
		// codes with one unknown give just the one name. The row is hidden when no code maps to a
		// name.
		if (item.availableLanguages != null && item.availableLanguages.size() > 0)
		{
			if (!Arrays.equals(aPinAvailableLanguages, item.availableLanguages.toArray()))
			{
				aPinAvailableLanguages = Arrays.copyOf(item.availableLanguages.toArray(), item.availableLanguages.size(), String[].class);

				StringBuilder builder = new StringBuilder();
				for (String availableLanguageCode: aPinAvailableLanguages)
				{
					String languageName = OnDemandOverseer.getLanguageName(availableLanguageCode);
					if (languageName != null)
					{
						if (builder.length() > 0)
						{
							builder.append(", ");
						}
						builder.append(languageName);
					}
				}
				if (builder.length() > 0)
				{
					aViewAvailableLanguages.setText(builder.toString());
					aViewTableRowAvailableLanguages.setVisibility(View.VISIBLE);
				}
				else
				{
					aViewAvailableLanguages.setText(null);
					aViewTableRowAvailableLanguages.setVisibility(View.GONE);
				}
			}
		}
		else
		{
			aPinAvailableLanguages = null;
			aViewAvailableLanguages.setText(null);
			aViewTableRowAvailableLanguages.setVisibility(View.GONE);
		}

		// An age rating of -1 means none, and the row is hidden.
		if (item.ageRating != -1)
		{
			aViewAgeRating.setText(String.valueOf(item.ageRating));
			aViewTableRowAgeRating.setVisibility(View.VISIBLE);
		}
		else
		{
			aViewTableRowAgeRating.setVisibility(View.GONE);
		}

		// Offer-type views are reused by position in the fixed order stream, rent, buy. pin starts
		// at -1 and is pre-incremented for each type present. The final increment turns it into
		// the count in use. For example, three existing children with only rent offered: rent
		// reuses child 0, pin becomes 1, and the two children from index 1 are removed.
		if (item.hasAnyOffers())
		{
			final int pinCount = aViewContainerOfferTypes.getChildCount();

			int pin = -1;
			if (item.hasOffersForType("stream"))
			{
				OnDemandDetailOfferTypeView v;
				if (pinCount > ++pin)
				{
					v = (OnDemandDetailOfferTypeView) aViewContainerOfferTypes.getChildAt(pin);
				}
				else
				{
					aViewContainerOfferTypes.addView((v = new OnDemandDetailOfferTypeView(getContext())), pin, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				}
				v.setOnOfferItemClickListener(aOfferItemClickListener);
				v.setData(item.stream, "stream");
			}
			if (item.hasOffersForType("rent"))
			{
				OnDemandDetailOfferTypeView v;
				if (pinCount > ++pin)
				{
					v = (OnDemandDetailOfferTypeView) aViewContainerOfferTypes.getChildAt(pin);
				}
				else
				{
					aViewContainerOfferTypes.addView((v = new OnDemandDetailOfferTypeView(getContext())), pin, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				}
				v.setOnOfferItemClickListener(aOfferItemClickListener);
				v.setData(item.rent, "rent");
			}
			if (item.hasOffersForType("buy"))
			{
				OnDemandDetailOfferTypeView v;
				if (pinCount > ++pin)
				{
					v = (OnDemandDetailOfferTypeView) aViewContainerOfferTypes.getChildAt(pin);
				}
				else
				{
					aViewContainerOfferTypes.addView((v = new OnDemandDetailOfferTypeView(getContext())), pin, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				}
				v.setOnOfferItemClickListener(aOfferItemClickListener);
				v.setData(item.buy, "buy");
			}
			if (pinCount > ++pin)
			{
				aViewContainerOfferTypes.removeViewsInLayout(pin, pinCount - pin);
			}
			// pin is now the number of offer type views in use
			if (pin > 0)
			{
				aViewContainerOfferTypes.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			aViewContainerOfferTypes.removeAllViewsInLayout();
			aViewContainerOfferTypes.setVisibility(View.GONE);
		}

		// A changed id list replaces the broadcast section. The old rows are removed and the frame
		// is hidden until updateBroadcasts adds rows. The data object is obtained for the ids, and
		// a different one replaces the current one with its listener moved over.
		if (item.hasBroadcasts())
		{
			if (!Arrays.equals(aPinBroadcasts, item.broadcasts.toArray()))
			{
				aPinBroadcasts = item.broadcasts.toArray(new Long[item.broadcasts.size()]);
				if (aViewContainerBroadcasts.getChildCount() > 0)
				{
					aViewContainerBroadcasts.removeAllViewsInLayout();
				}
				aViewFrameBroadcasts.setVisibility(View.GONE);
				BroadcastDataNG broadcastData = BroadcastDataNG.obtainBroadcastList(aPinBroadcasts);
				if (aBroadcastData != broadcastData)
				{
					final BroadcastDataNG oldBroadcastData = aBroadcastData;
					aBroadcastData = broadcastData;
					if (oldBroadcastData != null)
					{
						oldBroadcastData.removeListener(this);
						BroadcastFactoryNG.getInstance(getContext()).remove(oldBroadcastData);
						onBroadcastDataDone(oldBroadcastData);
						oldBroadcastData.recycle();
					}
					if (broadcastData != null)
					{
						broadcastData.addListener(this);
					}
				}
				// The data is queued with the factory every time the id list changes. When it
				// already reports all rows done and holds none, the done callback is called
				// directly, which leaves the frame hidden.
				if (broadcastData != null)
				{
					BroadcastFactoryNG.getInstance(getContext()).enqueue(broadcastData);
					if (broadcastData.done == broadcastData.rowCount && broadcastData.rows.length == 0)
					{
						onBroadcastDataDone(broadcastData);
					}
				}
			}
		}
		else
		{
			aViewContainerBroadcasts.removeAllViewsInLayout();
			aViewFrameBroadcasts.setVisibility(View.GONE);
		}
		// Runs on every refresh, not only on change, so watchlist, flags and share target always
		// follow the current item.
		aViewBtnRemember.setSelected(OnDemandOverseer.hasOnDemandWatchItemById(item.id));
		aViewIsTip.setVisibility(item.isTip ? View.VISIBLE : View.GONE);
		aViewIsNew.setVisibility(item.isNew ? View.VISIBLE : View.GONE);
		aViewIsHDTV.setVisibility(item.isHdTv ? View.VISIBLE : View.GONE);
		aViewBtnShare.setTag(item);

		if (aJWPlayerHandler != null)
		{
			aJWPlayerHandler.refreshVideo(item.apaId, item.title);
		}
		pokeOnDemandDetailHolder();
	}

	/**
	 * Starts an image load for the current item unless its image was already reported or it has no
	 * image URL. The item itself is the key, which lets ImageAdapter.put reject results for other
	 * items.
	 */
	private void triggerImage()
	{
		if (!aImagePassed && aData != null && aData.getImageUrl() != null)
		{
			aImageLoading = true;
			aImageAdapter.getImage(aData.getImageUrl(), aData, !aWindowAttached);
		}
	}

	/**
	 * Forwards a tap on an offer view whose tag is an offer item.
	 */
	private View.OnClickListener aOfferItemClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (v != null && v.getTag() instanceof OnDemandItem.OfferItem)
			{
				onOfferItemClicked((OnDemandItem.OfferItem)v.getTag());
			}
		}
	};

	/**
	 * Forwards a tap on a broadcast row. updateBroadcasts tags each row with its BroadcastNG.
	 */
	private View.OnClickListener aOnBroadcastElementClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			if (view != null && view.getTag() instanceof BroadcastNG)
			{
				onBroadcastElementClicked((BroadcastNG) view.getTag());
			}
		}
	};

	/**
	 * Reaches the host only for an offer with a non-empty link, and only when the context
	 * implements IElementClickListener.
	 */
	private void onOfferItemClicked(OnDemandItem.OfferItem offerItem)
	{
		if (offerItem != null && offerItem.link != null && offerItem.link.length() > 0 && (getContext() instanceof IElementClickListener))
		{
			(((IElementClickListener)getContext())).onOfferItemClicked(offerItem);
		}
	}

	private void onBroadcastElementClicked(BroadcastNG broadcast)
	{
		if (broadcast != null && (getContext() instanceof IElementClickListener))
		{
			(((IElementClickListener)getContext())).onBroadcastElementClicked(broadcast);
		}
	}

	/**
	 * Re-renders any held item, which also restarts the image load that the last detach cancelled.
	 * It then registers the watchlist observer, which is created once and reused across attaches,
	 * so watchlist changes re-render the page.
	 */
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		if (aJWPlayerHandler != null)
		{
			aJWPlayerHandler.onAttach();
		}
		aWindowAttached = true;
		if (aData != null)
		{
			refresh(aData);
		}
		if (aOnDemandWatchlistObserver == null)
		{
			aOnDemandWatchlistObserver = new DataSetObserver()
			{
				@Override
				public void onChanged()
				{
					refresh(aData);
				}

				@Override
				public void onInvalidated()
				{
					refresh(aData);
				}
			};
		}
		OnDemandOverseer.addWatchItemsObserver(aOnDemandWatchlistObserver);

		bumpProgress();
	}

	private DataSetObserver aOnDemandWatchlistObserver;

	private BroadcastDataNG aBroadcastData;

	/**
	 * Cancels the image and clears its state so the next attach loads it again. It also
	 * unregisters the watchlist observer and releases the broadcast data before the player handler
	 * detaches.
	 */
	@Override
	protected void onDetachedFromWindow()
	{
		aWindowAttached = false;
		aImageAdapter.flush();
		aImagePassed = false;
		aImage = null;
		aImageLoading = false;
		if (aOnDemandWatchlistObserver != null)
		{
			OnDemandOverseer.removeWatchItemObserver(aOnDemandWatchlistObserver);
		}
        if (aBroadcastData != null)
        {
            aBroadcastData.removeListener(this);
            BroadcastFactoryNG.getInstance(getContext()).remove(aBroadcastData);
            aBroadcastData.recycle();
            aBroadcastData = null;
        }
		if (aJWPlayerHandler != null)
		{
			aJWPlayerHandler.onDetach();
		}
		super.onDetachedFromWindow();
	}

	/**
	 * All four broadcast callbacks only re-render, and only for the data object this view
	 * currently holds. Callbacks for released data are ignored.
	 */
	@Override
	public void onBroadcastDataStart(BroadcastDataNG data)
	{
		if (data == aBroadcastData)
		{
			updateBroadcasts(data);
		}
	}

	@Override
	public void onBroadcastDataUpdate(BroadcastDataNG data)
	{
		if (data == aBroadcastData)
		{
			updateBroadcasts(data);
		}
	}

	@Override
	public void onBroadcastDataFailed(BroadcastDataNG data, String description)
	{
		if (data == aBroadcastData)
		{
			updateBroadcasts(data);
		}
	}

	@Override
	public void onBroadcastDataDone(BroadcastDataNG data)
	{
		if (data == aBroadcastData)
		{
			updateBroadcasts(data);
		}
	}

	/**
	 * Fills the broadcast container with one row per channel, showing that channel's first
	 * broadcast. Existing rows are reused in order and dividers are skipped. A row is rewritten
	 * only when its tagged broadcast id differs. The frame is shown as soon as the container has
	 * any child.
	 */
	private void updateBroadcasts(@NonNull BroadcastDataNG data)
	{

		if (data != aBroadcastData)
		{
			return;
		}
		final BroadcastChannelNG[] rows = data.rows;

		if (rows != null && rows.length > 0)
		{
			final int pinCount = aViewContainerBroadcasts.getChildCount();
			View v;
			int pin = -1;
			final LayoutInflater inflater = LayoutInflater.from(getContext());
			final int rowCount = rows.length;
			for (int rowIndex = 0; rowIndex < rowCount; ++rowIndex)
			{
				final BroadcastChannelNG channelBroadcastData = rows[rowIndex];
				if (channelBroadcastData != null && channelBroadcastData.broadcasts != null && channelBroadcastData.broadcasts.length > 0)
				{
					final BroadcastNG broadcast = channelBroadcastData.broadcasts[0];
					if (broadcast != null)
					{
						// get current view for element
						v = null;
						while (++pin < pinCount && ((v = aViewContainerBroadcasts.getChildAt(pin)) != null && R.id.follower_broadcast != v.getId()))
						{
                            ;
                        }
						if (v == null || R.id.follower_broadcast != v.getId())
						{
							v = inflater.inflate(R.layout.follower_broadcast, aViewContainerBroadcasts, false);
						}
						if (!(v.getTag() instanceof BroadcastNG) || (broadcast.id != ((BroadcastNG) v.getTag()).id))
						{
							final TextView dayTimeText = (TextView) v.findViewById(R.id.text_day_time);
							dayTimeText.setText(CalendarUtil.formatDayDateTimeSelection(getContext(), broadcast.time, null));

							final TextView subTitleView = (TextView) v.findViewById(R.id.text_subTitle);
							if (subTitleView != null)
							{
								if (TextUtils.isEmpty(broadcast.subTitle))
								{
									subTitleView.setVisibility(View.GONE);
								}
								else
								{
									subTitleView.setText(broadcast.subTitle);
									subTitleView.setVisibility(View.VISIBLE);
								}
							}


							final Channel channel = AbstractSession.getChannelById(broadcast.channelId);
							if (channel != null)
							{
								final TextView channelNameText = (TextView) v.findViewById(R.id.text_channel_name);
								if (channelNameText != null)
								{
									channelNameText.setText(channel.getName());
								}
								final ScaleFitImageView channelImageView = (ScaleFitImageView) v.findViewById(R.id.image_channel);
								if (channelImageView != null)
								{
									channelImageView.setImageDrawable(channel.getDrawable(getContext()));
								}
							}

							v.setTag(broadcast);
							v.setOnClickListener(aOnBroadcastElementClickListener);

							// Only a freshly inflated row has no parent. It is inserted at pin,
							// and a 3 dp divider follows it at the next position unless it is the
							// last row.
							if (v.getParent() == null)
							{
								aViewContainerBroadcasts.addView(v, pin);
								if (rowIndex < rowCount - 1)
								{
									v = inflater.inflate(R.layout.divider_view_vertical_transparent, aViewContainerBroadcasts, false);
									LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, MetricUtil.dpToPx(3, getContext()));
									aViewContainerBroadcasts.addView(v, ++pin, layoutParams);
								}
							}
						}
					}
				}
			}
		}

		if (aViewContainerBroadcasts.getChildCount() > 0 && aViewFrameBroadcasts.getVisibility() != View.VISIBLE)
		{
			aViewFrameBroadcasts.setVisibility(View.VISIBLE);
		}
	}
}

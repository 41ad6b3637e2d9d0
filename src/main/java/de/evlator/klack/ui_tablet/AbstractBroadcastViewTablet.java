/*
 * Shared base for a scrollable tablet grid of broadcasts. It holds a BroadcastDataNG and a
 * matching array of per-row BroadcastElement arrays. Hit testing, invalidation, scrolling to an
 * element or time and row building are left to subclasses through abstract methods and the empty
 * data listener callbacks. The constructor reads sizes and colours from XML attributes; on tablets
 * it then builds text paints, spans, fact icons and state-list tile backgrounds, scaled by
 * setGlobalParams. Touch goes through onPressedAt and clearPressed, which post delayed callbacks
 * that set or clear the pressed marker, and through onClickAt, which calls onBroadcastClicked on
 * the hosting context by reflection. Ad child views are created on demand, tracked by position in
 * aAdViews, paused or resumed in computeScroll as they leave or enter the visible band, and
 * removed by clearAds.
 */
package de.evlator.klack.ui_tablet;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.BoringLayout;
import android.text.Layout;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.MetricAffectingSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewDebug;
import android.view.ViewGroup;

import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.model.Genre;
import de.evlator.gong.model.ImageHandler;
import de.evlator.gong.model.broadcast.BroadcastChannelNG;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.IBroadcastDataNGListener;
import de.evlator.gong.model.session.ListingAdsNG;
import de.evlator.gong.ui.ScrollBuddyLayout;
import de.evlator.graphics.NinePatchBitmapFactory;
import de.evlator.graphics.NoInstrinctSizeDrawable;
import de.evlator.klack.app.AbstractBroadcastActivityTablet;
import de.evlator.klack.model.BroadcastImageHandlerTablet;
import de.evlator.klack.model.session.Session;
import de.evlator.text.style.TextPaintSpan;
import de.evlator.tele.ui.text.style.TextSizeSpan;
import de.evlator.ui.GlobalTextScaleService;
import de.evlator.ui.util.AttributeSetHelper;
import de.evlator.ui.util.MetricUtil;
import de.evlator.ui.util.TypefaceCache;
import de.evlator.tele.util.IntSet;
import de.evlator.util.Log;
import de.jalvevia.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class AbstractBroadcastViewTablet
	extends
		ScrollBuddyLayout
	implements
		ImageHandler.ImageLoadCallback,
		IBroadcastDataNGListener
{
	/**
	 * One laid-out tile, stored as aBroadcastChannels[row][index]. Its position fields are not
	 * assigned in this class. flags carries FLAG_TEMPORARY_DRAWABLE while drawable is a generic
	 * placeholder.
	 */
	class BroadcastElement
	{
		Drawable	drawable;
		Layout		layout;
		int			top;
		int			bottom;
		int			in, out;
		int			flags;

		// location of the text layout
		int			layoutX, layoutY;

		// text layout is cut
		boolean		cuttedLayout;
	}

	/**
	 * storage class for a marker, that points to a specific broadcast in this broadcastchannelview. also used for click event listeners.
	 * use {@link #set(BroadcastMarker)} to change values.
	 */
	public static class BroadcastMarker
	{
		/**
		 * Row index into aData.rows, where -1 means unset. broadcast is relative to
		 * aData.rowPositions[channel], so getBroadcast adds that offset back.
		 */
		int							channel		=	-1;
		int							broadcast	=	-1;
		long						broadcastId	=	-1;
		boolean						cutted;

		/**
		 * source of this marker
		 */
		public final AbstractBroadcastViewTablet	source;

		BroadcastMarker(AbstractBroadcastViewTablet source)
		{
			this.source = source;
		}

		void clear()
		{
			channel = -1;
			broadcast = -1;
			broadcastId = -1;
			cutted = false;
		}

		void set(BroadcastMarker marker)
		{
			// Copies only when both markers belong to the same view; a marker from another view
			// leaves this one unchanged.
			if(marker.source == source)
			{
				channel = marker.channel;
				broadcast = marker.broadcast;
				broadcastId = marker.broadcastId;
				cutted = marker.cutted;
			}
		}

		/**
		 * check, if this marker fits to the models layout
		 */
		boolean fits(AbstractBroadcastViewTablet source, BroadcastElement[][] channels)
		{
			// Every bound is checked so that aBroadcastChannels[channel][broadcast] can be indexed
			// afterwards; the element at that slot is not checked and may still be null.
			return source == this.source && channels != null && channel >= 0 && broadcast >= 0 && broadcastId != -1 && channels.length > channel && channels[channel] != null && channels[channel].length > broadcast;
		}

		/**
		 * create a copy of this instance
		 */
		@Override
		protected BroadcastMarker clone()
		{
			// Copies source as well, so the clone still passes set and fits for the same view.
			BroadcastMarker marker = new BroadcastMarker(source);
			marker.channel = channel;
			marker.broadcast = broadcast;
			marker.broadcastId = broadcastId;
			marker.cutted = cutted;
			return marker;
		}

		/**
		 * tests if this is an empty marker, without reference to a broadcast
		 * @return <code>true</code>, if this marker is empty
		 */
		boolean isEmpty()
		{
			// A marker counts as empty as soon as any one of its three references is unset, even
			// if the other two are valid.
			return channel < 0 || broadcast < 0 || broadcastId == -1;
		}
	}

	private class ClearPressedCallback
		implements
			Runnable
	{
		public ClearPressedCallback()
		{
		}

		public void run()
		{
			// Invalidated before clear, so the call still receives the old channel and broadcast.
			invalidate(aPressed);
			aPressed.clear();
		}
	}

	private class DelayedPressedCallback
		implements
			Runnable
	{
		private BroadcastMarker	aMarker;

		/**
		 * new instance. the given marker is cloned internal.
		 * @param marker marker to set to pressed state. the instance is cloned internally.
		 */
		public DelayedPressedCallback(BroadcastMarker marker)
		{
			aMarker = marker.clone();
		}

		public void run()
		{
			// Reset first, so onPressedAt and clearPressed see no pending callback once this one
			// has run.
			aDelayedPressedCallback = null;
			// The data may have changed during the 30 ms delay, so the pressed state is set only
			// when the marker still indexes into the current rows.
			if(aMarker.fits(aMarker.source, aBroadcastChannels))
			{
				aPressed.set(aMarker);
				invalidate(aMarker);
			}
		}
	}

	/**
	 * Changes only the text colour and leaves text metrics alone, unlike TypefaceSpan below.
	 */
	static class ColorSpan
		extends
			CharacterStyle
	{

		private int	aColor;

		public ColorSpan(int color)
		{
			aColor = color;
		}

		@Override
		public void updateDrawState(TextPaint ds)
		{
			ds.setColor(aColor);
		}
	}

	/**
	 * Copies every attribute of the held paint (size, typeface, colour) into both the measuring
	 * and the drawing paint, so measured width and drawn text match that paint.
	 */
	static class TypefaceSpan
		extends
			MetricAffectingSpan
	{
		private TextPaint	aTextPaint;

		public TypefaceSpan(TextPaint paint)
		{
			aTextPaint = paint;
		}

		@Override
		public void updateMeasureState(TextPaint paintTextPaint)
		{
			paintTextPaint.set(aTextPaint);
		}

		@Override
		public void updateDrawState(TextPaint paintTextPaint)
		{
			paintTextPaint.set(aTextPaint);
		}
	}

	/**
	 * Default sizes in dp. The tablet constructor branch converts them to pixels and stores them
	 * in the *Cached fields.
	 */
	private static final float	DEFAULT_TITLE_SIZE		=	14f;

	private static float		DEFAULT_EXTRA_SIZE		=	12f;

	private static float		DEFAULT_TEXT_SIZE		=	15f;

	/**
	 * Set in BroadcastElement.flags while the element's drawable is a generic placeholder; see
	 * updateBroadcastDrawable.
	 */
	protected static final int	FLAG_TEMPORARY_DRAWABLE	=	0x0001;

	/**
	 * Time to scroll to once the view has a size; -1 means nothing is pending.
	 */
	private int					aLocalScrollToTime		=	-1;

	protected boolean			aRelayoutIsRunning;

	Shader						aShaderHor;

	Shader						aShaderVer;

	/**
	 * Read once in the constructor. Most paint, span and fact setup runs only when it is true.
	 */
	final protected boolean		TABLET;

	final static int			LINE_WIDTH				=	3;

	Rect						aHorizontalLine;

	Rect						aVerticalLine;

	Paint						aPaintVer;

	Paint						aPaintHor;

	/**
	 * Two-stop gradient. Index 0 gets the genre colour in setGenreColorIndicator, and index 1 is
	 * set to transparent in the constructor; aGradiantFlow places them at 0 and 1.
	 */
	int[]						aGradiantColors;

	float[]						aGradiantFlow			=	new float[] { 0, 1 };

	protected int				aBottom;

	int							aColorMarkerWidth		=	1;

	/**
	 * Scratch list filled by mapFacts. Its 14 slots match the 14 fact drawables mapFacts can add,
	 * so it cannot overflow.
	 */
	Drawable[]					aDrawables				=	new Drawable[14];

	protected Drawable			aDragSliderEven;

	int							aTileBorder				=	0;

	/**
	 * Cached result of getHoursOfDay; -1 means recompute. setData resets it whenever it does not
	 * carry the old rows over.
	 */
	private int					aHoursOfDay				=	-1;

	protected int				aGenreMask;

	protected Rect				aRect					=	new Rect();

	/**
	 * Focus and press point at elements by row and relative index, not by object, which is why
	 * setFocused and the delayed press check them with fits.
	 */
	protected final BroadcastMarker		aFocused			=	new BroadcastMarker(this);

	protected final BroadcastMarker		aPressed			=	new BroadcastMarker(this);

	/**
	 * Scratch result of lookupElement, overwritten on every click, press and point lookup.
	 */
	protected final BroadcastMarker				aTempMarker			=	new BroadcastMarker(this);

	/**
	 * Pending press callback, or null. At most one is kept, and onPressedAt and clearPressed
	 * cancel it.
	 */
	private DelayedPressedCallback aDelayedPressedCallback;

	private ClearPressedCallback aClearPressedCallback		=	new ClearPressedCallback();

	protected int[]				aBroadcastBottomPos;

	/**
	 * Compared by identity in setData and recover, so an empty state must be assigned this exact
	 * instance, not a new empty array.
	 */
	final protected static BroadcastElement[]	EMPTY_CHANNEL	=	new BroadcastElement[0];

	final protected static BroadcastElement[][]	EMPTY_CHANNELS	=	new BroadcastElement[0][];

	/**
	 * The outer array has one slot per data row. Inner arrays start null and can be carried over
	 * by setData when date and type match.
	 */
	protected BroadcastElement[][]		aBroadcastChannels		=	EMPTY_CHANNELS;

	/**
	 * Set by markKeepState and consumed by the next setData, which skips clearAds once and then
	 * resets it.
	 */
	protected boolean			aKeepState;

	/**
	 * Positions of ad children already requested; the footer ad uses key -1.
	 */
	protected IntSet				aAdViews				=	new IntSet(0, 4);

	protected ListingAdsNG			aListingAds;

	protected int				aColumnWidth;

	protected int				aRowHeight;

	/**
	 * Defaults to 1 dp. The tablet constructor branch replaces it with minus half the tile's left
	 * padding.
	 */
	protected int				aShifting;

	protected int				aSpacingHorizontal;

	protected int				aSpacingVertical;

	protected int				aShiftLeft;

	protected int				aShiftTop;

	protected int				aShiftRight;

	protected int				aShiftBottom;

	protected int				aColorTextPrime;

	protected int				aColorTextUnselected;

	protected int				aColorTileEmpty;

	protected int				aColorTilePressed;

	protected int				aColorTileSelected;

	protected int				aColorTileFocused;

	protected int				aColorOverlayEnd;

	protected Paint				mPaintOverlayEnd;

	protected Drawable			aTileMain;

	protected Drawable			aTileOverlay;

	protected Rect				aTextPad;

	protected Rect				aTilePad;

	protected TextPaint			mTextPaint;

	protected TextPaint			mPaintExtra;

	protected TextPaint			mPaintExtraUnselected;

	protected Object			aSpanTitleSize;

	protected Object			aSpanBold1;

	protected Object			aSpanBold2;

	protected CharacterStyle	mSpanTime;

	protected CharacterStyle	mSpanTitle;

	protected CharacterStyle	mSpanExtra;

	protected CharacterStyle	mSpanExtraUnselected;

	protected TextPaint			mPaintTime;

	protected Drawable			aEmptyImage;

	/**
	 * Unscaled pixel sizes, which setGlobalParams multiplies by the current scale.
	 */
	protected float				aTextSizeCached;

	protected float				aExtraTextSizeCached;

	protected float				aTitleSizeCached;

	/**
	 * Cached reflective handle for the context's onBroadcastClicked, guarded by synchronized(this)
	 * in onClickAt.
	 */
	protected Method			aMethod;

	// cached without GlobalSizeRatio.

	protected int				aDefaultColumnWidth;

	protected int				aDefaultRowHeight;

	final protected BoringLayout aDummyLayout;

	/**
	 * Applied to intrinsic icon sizes: a 40 px wide icon is drawn 28 px wide at scale 1.
	 */
	public static final float FACTS_SCALE = 0.7f;

	// inserted icons in text

	protected ImageSpan			aFacts169Span;

	protected ImageSpan			aFactsAudioCommentSpan;

	protected ImageSpan			aFactsBlackAndWhiteSpan;

	protected ImageSpan			aFactsDolbySpan;

	protected ImageSpan			aFactsDualChannelSpan;

	protected ImageSpan			aFactsHDSpan;

	protected ImageSpan			aFactsLiveSpan;

	protected ImageSpan			aFactsNewSpan;

	protected ImageSpan			aFactsOmUSpan;

	protected ImageSpan			aFactsStereoSpan;

	protected ImageSpan			aFactsSubtitleSpan;

	protected ImageSpan			aFactsTipSpan;

	protected ImageSpan			aFactsVPSSpan;

	protected ImageSpan[]		aFactsRatingSpan;

	// as drawable

	protected Drawable			aFacts169;

	protected Drawable			aFactsAudioComment;

	protected Drawable			aFactsBlackAndWhite;

	protected Drawable			aFactsDolby;

	protected Drawable			aFactsDualChannel;

	protected Drawable			aFactsHD;

	protected Drawable			aFactsLive;

	protected Drawable			aFactsNew;

	protected Drawable			aFactsOmu;

	protected Drawable			aFactsVPS;

	protected Drawable			aFactsRating;

	protected Drawable			aFactsStereo;

	protected Drawable			aFactsSubtitle;

	protected Drawable			aFactsTip;

	/**
	 * Gap in pixels between fact icons and above the icon row. It is 2 dp rounded, so 3 px at
	 * density 1.5.
	 */
	protected int				aFactsPadding;

	protected BroadcastDataNG	aData;

	public AbstractBroadcastViewTablet(Context context)
	{
		this(context, null);
	}

	public AbstractBroadcastViewTablet(Context context, AttributeSet attrs)
	{
		this(context, attrs, android.R.attr.scrollViewStyle);
	}

	@TargetApi(11)
	public AbstractBroadcastViewTablet(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		Resources r = context.getResources();
		TABLET = AbstractApplication.isTabletApp(getContext());
		// A ViewGroup skips onDraw by default; this view paints its own tiles, so drawing is
		// turned on.
		setWillNotDraw(false);

		// Fallback sizes, used when attrs is null or an attribute is unset.
		aColumnWidth = MetricUtil.dpToPx(100, getContext());
		aRowHeight = MetricUtil.dpToPx(178, getContext());
		aShifting = MetricUtil.dpToPx(1, getContext());

		if(attrs != null)
		{
			AttributeSetHelper ah = new AttributeSetHelper();
			ah.add(android.R.attr.columnWidth);
			ah.add(android.R.attr.rowHeight);
			ah.add(android.R.attr.horizontalSpacing);
			ah.add(android.R.attr.verticalSpacing);
			ah.add(R.attr.shiftLeft);
			ah.add(R.attr.shiftTop);
			ah.add(R.attr.shiftRight);
			ah.add(R.attr.shiftBottom);
			ah.add(R.attr.overlayEndColor);

			ah.add(R.attr.textColorPrime);
			ah.add(R.attr.textColorUnselected);

			ah.add(R.attr.tileStateColorEmpty);
			ah.add(R.attr.tileStateColorPressed);
			ah.add(R.attr.tileStateColorSelected);
			ah.add(R.attr.tileStateColorFocused);

			// Values are looked up through ah.indexOf rather than fixed positions, so the order of
			// the add calls above can change freely.
			TypedArray a = ah.obtainStyledAttributes(getContext(), attrs);

			aColumnWidth = a.getDimensionPixelSize(ah.indexOf(android.R.attr.columnWidth), aColumnWidth);
			aRowHeight = a.getDimensionPixelSize(ah.indexOf(android.R.attr.rowHeight), aRowHeight);
			aSpacingHorizontal = a.getDimensionPixelSize(ah.indexOf(android.R.attr.horizontalSpacing), 0);
			aSpacingVertical = a.getDimensionPixelSize(ah.indexOf(android.R.attr.verticalSpacing), 0);
			aShiftLeft = a.getDimensionPixelSize(ah.indexOf(R.attr.shiftLeft), 0);
			aShiftTop = a.getDimensionPixelSize(ah.indexOf(R.attr.shiftTop), 0);
			aShiftRight = a.getDimensionPixelSize(ah.indexOf(R.attr.shiftRight), 0);
			aShiftBottom = a.getDimensionPixelSize(ah.indexOf(R.attr.shiftBottom), 0);

			// Colour defaults come from resources. If attrs is null, the colour fields stay 0,
			// which is fully transparent.
			aColorTextPrime = a.getColor(ah.indexOf(R.attr.textColorPrime), r.getColor(R.color.white));
			aColorTextUnselected = a.getColor(ah.indexOf(R.attr.textColorUnselected), r.getColor(R.color.semi_white));

			aColorTileEmpty = a.getColor(ah.indexOf(R.attr.tileStateColorEmpty), r.getColor(R.color.black));
			aColorTilePressed = a.getColor(ah.indexOf(R.attr.tileStateColorPressed), r.getColor(R.color.mediumgray));
			aColorTileSelected = a.getColor(ah.indexOf(R.attr.tileStateColorSelected), r.getColor(R.color.broadcastView_element_select_red));
			aColorTileFocused = a.getColor(ah.indexOf(R.attr.tileStateColorFocused), r.getColor(R.color.tele_red_01));
			aColorOverlayEnd = a.getColor(ah.indexOf(R.attr.overlayEndColor), r.getColor(R.color.tele_red_01));
			a.recycle();
		}

		mPaintOverlayEnd = new Paint();
		mPaintOverlayEnd.setColor(aColorOverlayEnd);

		// Needs the tile colours read above. aTileMain is set only on tablets with SDK above 11
		// and otherwise stays null.
		createDrawables();

		aTextPad = new Rect();
		aTilePad = new Rect();
		// Both pads start from the tile drawable's padding. On tablets, aTextPad then gets an
		// extra 5 dp on each side.
		if(aTileMain != null)
		{
			aTileMain.getPadding(aTextPad);
			aTileMain.getPadding(aTilePad);
		}

		String font = r.getString(R.string.themeFont);

		if(TABLET)
		{
			mTextPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.SUBPIXEL_TEXT_FLAG);
			mPaintExtra = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.SUBPIXEL_TEXT_FLAG);
			Typeface typef1;
			if(font != null && font.length() > 0)
			{
				mTextPaint.setTypeface(TypefaceCache.getAssetTypeface(getContext(), font, Typeface.NORMAL));
				mPaintExtra.setTypeface(TypefaceCache.getAssetTypeface(getContext(), font, Typeface.NORMAL));
				typef1 = TypefaceCache.getAssetTypeface(getContext(), font, Typeface.BOLD);
			}
			else
			{
				mTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
				mPaintExtra.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
				typef1 = Typeface.defaultFromStyle(Typeface.BOLD);
			}

			int size5 = MetricUtil.dpToPx(5, getContext());
			aTextPad.left += size5;
			aTextPad.top += size5;
			aTextPad.right += size5;
			aTextPad.bottom += size5;

			aSpanBold1 = new de.evlator.text.style.TypefaceSpan(typef1);
			aSpanBold2 = new de.evlator.text.style.TypefaceSpan(typef1);

			mSpanTime = new ColorSpan(aColorTextPrime);

			createFactsSpan();

			// Uses the tile padding, so it must follow the getPadding calls. A left pad of 6 px
			// gives -3.
			aShifting = -aTilePad.left / 2;

			aEmptyImage = context.getResources().getDrawable(R.drawable.broadcast_details_empty_cover);

			aTextSizeCached = MetricUtil.dpToPx(DEFAULT_TEXT_SIZE, context);
			aExtraTextSizeCached = MetricUtil.dpToPx(DEFAULT_EXTRA_SIZE, context);
			aTitleSizeCached = MetricUtil.dpToPx(DEFAULT_TITLE_SIZE, context);

			// Saved before setGlobalParams, which always derives aColumnWidth and aRowHeight from
			// these defaults times the scale.
			aDefaultColumnWidth = aColumnWidth;
			aDefaultRowHeight = aRowHeight;
			// force false means scale 1, so the sizes stay as read from the attributes.
			setGlobalParams(context, false);
		}
		else
		{
			mTextPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.SUBPIXEL_TEXT_FLAG);
			if(font != null && font.length() > 0)
				mTextPaint.setTypeface(TypefaceCache.getAssetTypeface(getContext(), font, Typeface.NORMAL));
			else
				mTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));

			// The phone path sets up only mTextPaint at 10 dp; mPaintExtra, the spans and the fact
			// icons are not created.
			mTextPaint.setTextSize(MetricUtil.dpToPx(10f, getContext()));

		}
		aDummyLayout = BoringLayout.make("", mTextPaint, 0, Layout.Alignment.ALIGN_NORMAL, 1, 0, new BoringLayout.Metrics(), false);

		aHorizontalLine = new Rect();
		aVerticalLine = new Rect();
		aPaintVer = new Paint();
		aPaintHor = new Paint();

		// LINE_WIDTH in dp, converted to pixels.
		aColorMarkerWidth = MetricUtil.dpToPx(LINE_WIDTH, getContext());
		aTileBorder = MetricUtil.dpToPx(1, getContext());
		aGradiantColors = new int[2];
		// aGradiantColors[0] stays 0 until setGenreColorIndicator sets it.
		aGradiantColors[1] = context.getResources().getColor(R.color.transparent);

		aDragSliderEven = context.getResources().getDrawable(R.drawable.drag_slider_even);
	}

	/**
	 * Rebuilds icon bounds, text paints, spans and cell sizes for one scale. With force false the
	 * scale is 1. With force true, aGlobalScale is fetched from GlobalTextScaleService only while
	 * it is below 1, and then that value is used. Example: a default row of 178 px at scale 1.2
	 * gives aRowHeight 213.
	 */
	protected void setGlobalParams(Context context, boolean force)
	{
		createFacts(context, force);

		// indicate if we use scale.
		float currentScale = 1.f;
		if(force)
		{
			// get Scale just ones.
			if(aGlobalScale < 1.f)
			{
				aGlobalScale = GlobalTextScaleService.getTextScale(context);
			}
			// depending on flag use scale.
			currentScale = aGlobalScale;
		}

		// The title span is recreated because TextSizeSpan is built with a fixed size.
		aSpanTitleSize = new TextSizeSpan(aTitleSizeCached * currentScale);
		mTextPaint.setTextSize(aTextSizeCached * currentScale);
		mTextPaint.setColor(aColorTextPrime);

		mPaintExtra.setTextSize(aExtraTextSizeCached * currentScale);
		mPaintExtra.setColor(aColorTextPrime);

		// The copies are taken after mPaintExtra's size is set, so the unselected and time paints
		// share its scaled size and typeface and differ only in colour and stroke.
		mPaintExtraUnselected = new TextPaint(mPaintExtra);
		mPaintExtraUnselected.setColor(aColorTextUnselected);

		mPaintTime = new TextPaint(mPaintExtra);
		mPaintTime.setStyle(Paint.Style.STROKE);
		mPaintTime.setStrokeWidth(MetricUtil.dpToPx(1, context));
		mPaintTime.setColor(aColorTextPrime);

		mSpanExtra = new TypefaceSpan(mPaintExtra);
		mSpanExtraUnselected = new TextPaintSpan(mPaintExtraUnselected);

		// Derived from the unscaled defaults each time, so repeated calls do not compound the
		// scale.
		aRowHeight = (int)(aDefaultRowHeight * currentScale);
		aColumnWidth = (int)(aDefaultColumnWidth * currentScale);
	}

	/**
	 * Loads each fact icon and sets its bounds to intrinsic size × FACTS_SCALE × scale, using the
	 * same scale rule as setGlobalParams. Example: a 40×20 icon at scale 1 gets bounds 28×14.
	 */
	private void createFacts(Context context, boolean force)
	{
		float currentScale = 1.f;
		if(force)
		{
			if(aGlobalScale < 1.f)
			{
				aGlobalScale = GlobalTextScaleService.getTextScale(context);
			}
			currentScale = aGlobalScale;
		}

		Resources r = getResources();

		aFactsRating = r.getDrawable(R.drawable.ic_broadcast_detail_rating);
		// The rating drawable is level based; mapFacts later sets the level to the broadcast's
		// rating.
		aFactsRating.setLevel(1);
		aFactsRating.setBounds(0, 0, Math.round(aFactsRating.getIntrinsicWidth() * FACTS_SCALE * currentScale), Math.round(aFactsRating.getIntrinsicHeight() * FACTS_SCALE * currentScale));

		aFactsStereo = r.getDrawable(R.drawable.ic_broadcast_detail_stereo_bg);
		aFactsStereo.setBounds(0, 0, Math.round(aFactsStereo.getIntrinsicWidth() * FACTS_SCALE * currentScale), Math.round(aFactsStereo.getIntrinsicHeight() * FACTS_SCALE * currentScale));

		aFactsDolby = r.getDrawable(R.drawable.ic_broadcast_detail_dolby_bg);
		aFactsDolby.setBounds(0, 0, Math.round(aFactsDolby.getIntrinsicWidth() * FACTS_SCALE * currentScale), Math.round(aFactsDolby.getIntrinsicHeight() * FACTS_SCALE * currentScale));

		aFactsSubtitle = r.getDrawable(R.drawable.ic_broadcast_detail_subtitle_bg);
		aFactsSubtitle.setBounds(0, 0, Math.round(aFactsSubtitle.getIntrinsicWidth() * FACTS_SCALE * currentScale), Math.round(aFactsSubtitle.getIntrinsicHeight() * FACTS_SCALE * currentScale));

		aFactsLive = r.getDrawable(R.drawable.ic_broadcast_detail_live);
		aFactsLive.setBounds(0, 0, Math.round(aFactsLive.getIntrinsicWidth() * FACTS_SCALE * currentScale), Math.round(aFactsLive.getIntrinsicHeight() * FACTS_SCALE * currentScale));

		aFacts169 = r.getDrawable(R.drawable.ic_broadcast_detail_16_9_bg);
		aFacts169.setBounds(0, 0, Math.round(aFacts169.getIntrinsicWidth() * FACTS_SCALE * currentScale), Math.round(aFacts169.getIntrinsicHeight() * FACTS_SCALE * currentScale));

		aFactsBlackAndWhite = r.getDrawable(R.drawable.ic_broadcast_detail_black_and_white_bg);
		aFactsBlackAndWhite.setBounds(0, 0, Math.round(aFactsBlackAndWhite.getIntrinsicWidth() * FACTS_SCALE * currentScale), Math.round(aFactsBlackAndWhite.getIntrinsicHeight() * FACTS_SCALE * currentScale));

		aFactsDualChannel = r.getDrawable(R.drawable.ic_broadcast_detail_dual_channel_bg);
		aFactsDualChannel.setBounds(0, 0, Math.round(aFactsDualChannel.getIntrinsicWidth() * FACTS_SCALE * currentScale), Math.round(aFactsDualChannel.getIntrinsicHeight() * FACTS_SCALE * currentScale));

		aFactsAudioComment = r.getDrawable(R.drawable.ic_broadcast_detail_audio_comment_bg);
		aFactsAudioComment.setBounds(0, 0, Math.round(aFactsAudioComment.getIntrinsicWidth() * FACTS_SCALE * currentScale), Math.round(aFactsAudioComment.getIntrinsicHeight() * FACTS_SCALE * currentScale));

		aFactsHD = r.getDrawable(R.drawable.ic_broadcast_detail_hd_bg);
		aFactsHD.setBounds(0, 0, Math.round(aFactsHD.getIntrinsicWidth() * FACTS_SCALE * currentScale), Math.round(aFactsHD.getIntrinsicHeight() * FACTS_SCALE * currentScale));

		aFactsNew = r.getDrawable(R.drawable.ic_broadcast_detail_new);
		aFactsNew.setBounds(0, 0, Math.round(aFactsNew.getIntrinsicWidth() * FACTS_SCALE * currentScale), Math.round(aFactsNew.getIntrinsicHeight() * FACTS_SCALE * currentScale));

		aFactsOmu = r.getDrawable(R.drawable.ic_broadcast_detail_omu_bg);
		aFactsOmu.setBounds(0, 0, Math.round(aFactsOmu.getIntrinsicWidth() * FACTS_SCALE * currentScale), Math.round(aFactsOmu.getIntrinsicHeight() * FACTS_SCALE * currentScale));

		aFactsTip = r.getDrawable(R.drawable.ic_broadcast_detail_tip);
		aFactsTip.setBounds(0, 0, Math.round(aFactsTip.getIntrinsicWidth() * FACTS_SCALE * currentScale), Math.round(aFactsTip.getIntrinsicHeight() * FACTS_SCALE * currentScale));

		aFactsVPS = r.getDrawable(R.drawable.ic_broadcast_detail_vps_bg);
		aFactsVPS.setBounds(0, 0, Math.round(aFactsVPS.getIntrinsicWidth() * FACTS_SCALE * currentScale), Math.round(aFactsVPS.getIntrinsicHeight() * FACTS_SCALE * currentScale));
	}

	private void createFactsSpan()
	{
		// Inline-text versions of the same icons. Only indices 1 to 4 of the rating array are
		// filled, and index 0 stays null.
		aFactsRatingSpan = new ImageSpan[5];
		aFactsRatingSpan[1] = new ImageSpan(getContext(), R.drawable.ic_broadcast_detail_rating_1);
		aFactsRatingSpan[2] = new ImageSpan(getContext(), R.drawable.ic_broadcast_detail_rating_2);
		aFactsRatingSpan[3] = new ImageSpan(getContext(), R.drawable.ic_broadcast_detail_rating_3);
		aFactsRatingSpan[4] = new ImageSpan(getContext(), R.drawable.ic_broadcast_detail_rating_4);

		aFactsStereoSpan = new ImageSpan(getContext(), R.drawable.ic_broadcast_detail_stereo_bg);
		aFactsDolbySpan = new ImageSpan(getContext(), R.drawable.ic_broadcast_detail_dolby_bg);
		aFactsSubtitleSpan = new ImageSpan(getContext(), R.drawable.ic_broadcast_detail_subtitle_bg);
		aFactsLiveSpan = new ImageSpan(getContext(), R.drawable.ic_broadcast_detail_live);
		aFacts169Span = new ImageSpan(getContext(), R.drawable.ic_broadcast_detail_16_9_bg);
		aFactsBlackAndWhiteSpan = new ImageSpan(getContext(), R.drawable.ic_broadcast_detail_black_and_white_bg);
		aFactsDualChannelSpan = new ImageSpan(getContext(), R.drawable.ic_broadcast_detail_dual_channel_bg);
		aFactsAudioCommentSpan = new ImageSpan(getContext(), R.drawable.ic_broadcast_detail_audio_comment_bg);
		aFactsHDSpan = new ImageSpan(getContext(), R.drawable.ic_broadcast_detail_hd_bg);
		aFactsNewSpan = new ImageSpan(getContext(), R.drawable.ic_broadcast_detail_new);
		aFactsTipSpan = new ImageSpan(getContext(), R.drawable.ic_broadcast_detail_tip);
		aFactsVPSSpan = new ImageSpan(getContext(), R.drawable.ic_broadcast_detail_vps_bg);
		aFactsOmUSpan = new ImageSpan(getContext(), R.drawable.ic_broadcast_detail_omu_bg);

		// Padding is 2 dp rounded to whole pixels, computed from display density rather than
		// MetricUtil.
		aFactsPadding = Math.round(2 * getResources().getDisplayMetrics().density);
	}

	/**
	 * Gives the horizontal and vertical marker paints a gradient from the genre colour to
	 * transparent over aRowHeight minus aTileBorder pixels. CLAMP keeps the end colour,
	 * transparent, beyond that length.
	 */
	protected void setGenreColorIndicator(int color)
	{
		aGradiantColors[0] = color;
		aShaderHor = new LinearGradient(0, 0, aRowHeight - aTileBorder, 0, aGradiantColors, aGradiantFlow, Shader.TileMode.CLAMP);
		aShaderVer = new LinearGradient(0, 0, 0, aRowHeight - aTileBorder, aGradiantColors, aGradiantFlow, Shader.TileMode.CLAMP);
		aPaintHor.setShader(aShaderHor);
		aPaintVer.setShader(aShaderVer);
	}

	/**
	 * On tablets with SDK above 11, builds state-list tile backgrounds and returns true; otherwise
	 * it leaves aTileMain and aTileOverlay untouched and returns false. aTileMain chooses a
	 * pressed, selected or empty fill by state. aTileOverlay layers an empty StateListDrawable
	 * under a focused-border state list.
	 */
	protected boolean createDrawables()
	{
		if(TABLET && Build.VERSION.SDK_INT > 11)
		{
			Resources r = getResources();
			StateListDrawable sdOverlay = new StateListDrawable();
			StateListDrawable sdMain = new StateListDrawable();
			StateListDrawable sdBack = new StateListDrawable();

			Drawable aSelectFocus = createTileDrawable(aColorTilePressed, aColorTilePressed);
			Drawable aTileBorderDrawableOverlay = createBorderDrawable(aColorTileFocused, aColorTileFocused);
			sdOverlay.addState(FOCUSED_SELECTED_STATE_SET, aTileBorderDrawableOverlay);
			sdOverlay.addState(FOCUSED_STATE_SET, aTileBorderDrawableOverlay);

			sdMain.addState(PRESSED_ENABLED_FOCUSED_SELECTED_STATE_SET, aSelectFocus);
			sdMain.addState(PRESSED_SELECTED_STATE_SET, aSelectFocus);
			sdMain.addState(PRESSED_ENABLED_STATE_SET, aSelectFocus);

			Drawable aSelect = createTileDrawable(aColorTileSelected, aColorTileSelected);
			sdMain.addState(SELECTED_STATE_SET, aSelect);

			Drawable aTileEmptyDrawable = createTileDrawable(aColorTileEmpty, aColorTileEmpty);
			sdMain.addState(EMPTY_STATE_SET, aTileEmptyDrawable);
			sdMain.setState(SELECTED_STATE_SET);
			sdMain.setState(EMPTY_STATE_SET);
			aTileMain = sdMain;

			aTileOverlay = new LayerDrawable(new Drawable[] { sdBack, sdOverlay });
			return true;
		}
		return false;
	}

	/**
	 * Renders a vertical gradient into a one-pixel column inside a bitmap that is 1 + 2 × size1
	 * pixels wide and aRowHeight tall, leaving a transparent size1 margin. The bitmap is then
	 * wrapped as a nine-patch built from that inner column. At 1 dp = 2 px, the bitmap is 5 px
	 * wide.
	 */
	final Drawable createTileDrawable(int colorTop, int colorBot)
	{
		int size1 = MetricUtil.dpToPx(1, getContext());
		GradientDrawable tilebg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { colorTop, colorBot });
		tilebg.setDither(true);
		tilebg.setBounds(size1, size1, size1 + 1, aRowHeight - size1);
		Bitmap bm = Bitmap.createBitmap(1 + size1 * 2, aRowHeight, Bitmap.Config.ARGB_8888);
		bm.setDensity(getResources().getDisplayMetrics().densityDpi);
		Canvas c = new Canvas(bm);
		tilebg.draw(c);
		NinePatchDrawable s = NinePatchBitmapFactory.createNinePatchDrawable(getResources(), bm, size1, size1, size1 + 1, aRowHeight - size1, size1, size1, size1, size1);
		s.setTargetDensity(getResources().getDisplayMetrics().densityDpi);
		return s;
	}

	/**
	 * Fills a bitmap 1 + 2 × size2 pixels wide with the gradient, then clears the one-pixel column
	 * inside a size2 margin with PorterDuff CLEAR. What remains is a size2 frame, wrapped as a
	 * nine-patch with zero padding. At 2 dp = 4 px, the bitmap is 9 px wide.
	 */
	final Drawable createBorderDrawable(int colorTop, int colorBot)
	{
		final int size2 = MetricUtil.dpToPx(2, getContext());
		final GradientDrawable aTileBorderDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { colorTop, colorBot });
		aTileBorderDrawable.setDither(true);
		aTileBorderDrawable.setBounds(0, 0, 1 + size2 * 2, aRowHeight);
		final Bitmap bitmap = Bitmap.createBitmap(1 + size2 * 2, aRowHeight, Bitmap.Config.ARGB_8888);
		bitmap.setDensity(getResources().getDisplayMetrics().densityDpi);
		final Canvas bitmapCanvas = new Canvas(bitmap);
		aTileBorderDrawable.draw(bitmapCanvas);
		// clipRect limits the CLEAR paint to the inner rectangle; without it, drawPaint would
		// erase the whole bitmap.
		bitmapCanvas.clipRect(size2, size2, size2 + 1, aRowHeight - size2);
		Paint clear = new Paint();
		clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		bitmapCanvas.drawPaint(clear);
		final NinePatchDrawable s = NinePatchBitmapFactory.createNinePatchDrawable(getResources(), bitmap, size2, size2, size2 + 1, aRowHeight - size2, 0, 0, 0, 0);
		s.setTargetDensity(getResources().getDisplayMetrics().densityDpi);
		s.setDither(true);
		return s;
	}

	/**
	 * Works like createBorderDrawable, but with a transparent size1 margin outside a 3 dp gradient
	 * frame; the bitmap is 1 + 2 × size1 + 2 × size2 pixels wide.
	 */
	final Drawable createInnerBorderDrawable(int colorTop, int colorBot)
	{
		final int size1 = MetricUtil.dpToPx(1, getContext());
		final int size2 = MetricUtil.dpToPx(3, getContext());
		final GradientDrawable aTileBorderDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { colorTop, colorBot });
		aTileBorderDrawable.setDither(true);
		aTileBorderDrawable.setBounds(size1, size1, size2 * 2 + size1 + 1, aRowHeight - size1);
		final Bitmap bitmap = Bitmap.createBitmap(1 + size1 * 2 + size2 * 2, aRowHeight, Bitmap.Config.ARGB_8888);
		bitmap.setDensity(getResources().getDisplayMetrics().densityDpi);
		final Canvas bitmapCanvas = new Canvas(bitmap);
		aTileBorderDrawable.draw(bitmapCanvas);
		bitmapCanvas.clipRect(size1 + size2, size1 + size2, size1 + size2 + 1, aRowHeight - size1 - size2);
		Paint clear = new Paint();
		clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		bitmapCanvas.drawPaint(clear);
		final NinePatchDrawable s = NinePatchBitmapFactory.createNinePatchDrawable(getResources(), bitmap, size1 + size2, size1, size1 + size2 + 1, aRowHeight - size1
			- size2, 0, 0, 0, 0);
		s.setTargetDensity(getResources().getDisplayMetrics().densityDpi);
		return s;
	}

	protected int getChannelCount()
	{
		return (aData != null) ? aData.rows.length : 0;
	}

	/**
	 * Marker indices are relative to the row position, so the offset is added back:
	 * rowPositions[2] = 5 and marker.broadcast = 3 read broadcasts[8]. The caller needs a filled
	 * marker and non-null aData.
	 */
	protected BroadcastNG getBroadcast(BroadcastMarker marker)
	{
		return aData.rows[marker.channel].broadcasts[marker.broadcast + aData.rowPositions[marker.channel]];
	}

	@Override
	protected void onClickAt(PointF pos)
	{
		// Forwards a click on an element to a public onBroadcastClicked(BroadcastNG,
		// BroadcastMarker) on the context's class, which is found by reflection.
		if(lookupElement(pos, aTempMarker))
		{
			BroadcastNG broadcast = getBroadcast(aTempMarker);

			final Method method;

			synchronized(this)
			{
				// The cached handle is kept only while its declaring class equals the context's
				// class; otherwise it is looked up again.
				if(aMethod != null && aMethod.getDeclaringClass() != getContext().getClass())
					aMethod = null;

				// getMethod finds only public methods. If the lookup fails, the error is logged,
				// aMethod stays null, and the next click tries again.
				if(aMethod == null)
				{
					try
					{
						aMethod = getContext().getClass().getMethod("onBroadcastClicked", new Class[] {
							BroadcastNG.class, BroadcastMarker.class
						});
					}
					catch(SecurityException e)
					{
						Log.e(this, e);
					}
					catch(NoSuchMethodException e)
					{
						Log.e(this, e);
					}
				}

				// Copied to a local, so invoke runs outside the lock.
				method = aMethod;
			}

			if(method != null)
			{
				try
				{
					// aTempMarker is passed as it is, so the callee's marker values hold only
					// until the next lookup overwrites them.
					method.invoke(getContext(), broadcast, aTempMarker);
				}
				catch(IllegalArgumentException e)
				{
					Log.e(this, e);
				}
				catch(IllegalAccessException e)
				{
					Log.e(this, e);
				}
				catch(InvocationTargetException e)
				{
					Log.e(this, e);
				}
			}
		}
	}

	@Override
	protected int getScrollMaxX()
	{
		int hours = getHoursOfDay();
		// Content width is one column per hour of the day, plus aShiftLeft. Example: 24 hours ×
		// 100 px − 800 px view width = 1600.
		return hours * aColumnWidth - getWidth() + aShiftLeft;
	}

	@Override
	protected int getScrollMaxY()
	{
		// One row height per channel. The result is negative when all rows fit: 3 × 178 − 800 =
		// −266.
		return getChannelCount() * aRowHeight - getHeight();
	}

	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh)
	{
		super.onSizeChanged(w, h, ow, oh);
		// Replays a scrollToTime that arrived before the view had a size, then clears the pending
		// value.
		if(aLocalScrollToTime != -1)
		{
			scrollToTime(aLocalScrollToTime, false);
			aLocalScrollToTime = -1;
		}
	}

	protected abstract void doScrollToTime(int time, boolean smooth);

	public void scrollToTime(int time, boolean smooth)
	{
		// Stops any running scroll first. Before the first layout, width or height is 0, so the
		// time is stored for onSizeChanged; a second early call replaces the first.
		stopScroll();
		if(getWidth() == 0 || getHeight() == 0)
		{
			aLocalScrollToTime = time;
		}
		else
		{
			doScrollToTime(time, smooth);
		}
	}

	@Override
	protected void onPressedAt(PointF pos)
	{
		// Cancels a pending press and a pending clear, then schedules the pressed state 30 ms
		// later for the element under the point. No element means nothing is scheduled.
		if(aDelayedPressedCallback != null)
		{
			removeCallbacks(aDelayedPressedCallback);
			aDelayedPressedCallback = null;
		}
		removeCallbacks(aClearPressedCallback);
		if(lookupElement(pos, aTempMarker))
		{
			// The callback clones aTempMarker, so later lookups do not change what gets pressed.
			postDelayed(aDelayedPressedCallback = new DelayedPressedCallback(aTempMarker), 30);
		}
	}

	@Override
	protected void clearPressed()
	{
		// Drops a press that has not been shown yet. A press that is shown is cleared only after
		// the platform's pressed-state duration, so even a short tap shows the pressed tile.
		if(aDelayedPressedCallback != null)
		{
			removeCallbacks(aDelayedPressedCallback);
			aDelayedPressedCallback = null;
		}

		if(aPressed != null)
		{
			removeCallbacks(aClearPressedCallback);
			postDelayed(aClearPressedCallback, ViewConfiguration.getPressedStateDuration());
		}
	}

	protected BroadcastElement lookupElement(PointF pos)
	{
		// aTempMarker holds the found position afterwards, overwriting its previous content.
		if(lookupElement(pos, aTempMarker))
			return aBroadcastChannels[aTempMarker.channel][aTempMarker.broadcast];
		return null;
	}

	/**
	 * lookup element at given point and write result to given marker.
	 * @param pos point to lookup element
	 * @param result marker to write ref
	 * @return <code>true</code> if an element was found.
	 */
	protected abstract boolean lookupElement(PointF pos, BroadcastMarker result);

	public void clearFocused()
	{
		// Invalidated before clear, so the old focus area is repainted with the old position.
		if(!aFocused.isEmpty())
		{
			invalidate(aFocused);
			aFocused.clear();
		}
	}

	public void setFocused(BroadcastMarker marker)
	{
		// Ignores markers from another view or outside the current rows. Otherwise it repaints the
		// old focus area, copies the marker and repaints the new one.
		if(marker.fits(this, aBroadcastChannels))
		{
			if(!aFocused.isEmpty())
			{
				invalidate(aFocused);
			}
			aFocused.set(marker);
			invalidate(aFocused);
		}
	}

	/**
	 * tries to lookup element specified by id and write result to given marker.
	 * @param id id to lookup
	 * @param result marker to write ref
	 * @return <code>true</code> if an element was found.
	 */
	protected boolean lookupElement(long id, BroadcastMarker result)
	{
		// Linear search through every row, from its row position to the end. A negative row
		// position makes end −1, so that row is skipped. The stored index is relative: a match at
		// j = 7 with rowPositions 5 gives broadcast 2. cutted is left unchanged.
		if(aData != null)
		{
			for(int i = 0; i < aData.rows.length; i++)
			{
				BroadcastChannelNG channel = aData.rows[i];
				int start = aData.rowPositions[i], end = start < 0 ? -1 : channel.broadcasts.length;

				for(int j = start; j < end; j++)
				{
					if(channel.broadcasts[j].id == id)
					{
						result.channel = i;
						result.broadcast = j - aData.rowPositions[i];
						result.broadcastId = id;
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * invalidate (i.e. repaint) the specified element, if not null.
	 * @param element element to invalidate
	 */
	protected abstract void invalidate(BroadcastMarker element);

	protected abstract void scrollToElement(BroadcastMarker marker);

	public void scrollToFocused()
	{
		scrollToElement(aFocused);
	}

	public void scrollToBegin()
	{
		buddyScrollTo(0, 0);
	}

	protected int _duration_width(int duration)
	{
		// Whole multiples of 60 give exact columns and only the remainder is rounded: 90 with a
		// 100 px column gives 100 + 50 = 150.
		return duration / 60 * aColumnWidth + Math.round((duration % 60) / 60f * aColumnWidth);
	}

	protected int _duration_height(int duration)
	{
		// The same split applies to rows: 30 with 178 px rows gives 0 + 89 = 89.
		return duration / 60 * aRowHeight + Math.round((duration % 60) / 60f * aRowHeight);
	}

	public BroadcastDataNG getData()
	{
		return aData;
	}

	public void setData(BroadcastDataNG data)
	{
		// Swaps the data and moves the listener from the old object to the new one. When both
		// share date and type and rows existed, inner element arrays move to the new rows that
		// match by broadcast id (list type) or by channel id (other types except genre). Unmatched
		// rows, and all rows of the genre type, start null. Otherwise a fresh null-filled array or
		// EMPTY_CHANNELS is used and the hours cache is reset.
		if(aData != data)
		{
			if(aData != null)
			{
				aData.removeListener(this);

				if(data != null)
				{
					// aHoursOfDay is kept on this path because the date is unchanged.
					if(aBroadcastChannels != EMPTY_CHANNELS && aData.date == data.date && aData.type == data.type)
					{
						BroadcastElement[][] elements = new BroadcastElement[data.rows.length][];

						if(aData.type == BroadcastDataNG.TYPE_BROADCAST_LIST)
						{
							for(int i = 0; i < aData.rows.length; i++)
							{
								// Each old row's array is given to every new row with the same id,
								// so duplicate ids share one array.
								long broadcastId = aData.broadcastIds[i];

								for(int j = 0; j < data.rows.length; j++)
									if(data.broadcastIds[j] == broadcastId)
										elements[j] = aBroadcastChannels[i];
							}
						}
						else if(aData.type != BroadcastDataNG.TYPE_BROADCAST_GENRE)
						{
							for(int i = 0; i < aData.rows.length; i++)
							{
								short channelId = aData.rowChannelIds[i];

								for(int j = 0; j < data.rows.length; j++)
									if(data.rowChannelIds[j] == channelId)
										elements[j] = aBroadcastChannels[i];
							}
						}

						aBroadcastChannels = elements;
					}
					else
					{
						if(data.rows.length > 0)
						{
							aBroadcastChannels = new BroadcastElement[data.rows.length][];
							aHoursOfDay = -1;
						}
						else
						{
							aBroadcastChannels = EMPTY_CHANNELS;
							aHoursOfDay = -1;
						}
					}
				}
				else
				{
					aBroadcastChannels = EMPTY_CHANNELS;
					aHoursOfDay = -1;
				}
			}
			else if(data.rows.length > 0)
			{
				aBroadcastChannels = new BroadcastElement[data.rows.length][];
				aHoursOfDay = -1;
			}
			else
			{
				aBroadcastChannels = EMPTY_CHANNELS;
				aHoursOfDay = -1;
			}

			// Ads survive exactly one setData after markKeepState.
			if(!aKeepState)
				clearAds();

			aData = data;

			if(aData != null)
			{
				aData.addListener(this);
				// Data that already holds results (done > 0) is pushed to the update callback at
				// once, since those results came before the listener was added.
				if(aData.done > 0)
					onBroadcastDataUpdate(aData);
			}
			aKeepState = false;
			requestLayout();
		}
	}

	@Override
	public void onBroadcastDataStart(BroadcastDataNG broadcastData)
	{
	}

	@Override
	public void onBroadcastDataUpdate(BroadcastDataNG broadcastData)
	{
	}

	@Override
	public void onBroadcastDataFailed(BroadcastDataNG broadcastData, String message)
	{
	}

	@Override
	public void onBroadcastDataDone(BroadcastDataNG broadcastData)
	{
	}

	protected int getHoursOfDay()
	{
		// Computed lazily and cached: from the data's date when data is set, otherwise from the
		// current time in seconds since the epoch.
		if(aHoursOfDay == -1)
		{
			if(aData != null)
				aHoursOfDay = BroadcastFactoryNG.getRemoteHoursOfDay(aData.date);
			else
				aHoursOfDay = BroadcastFactoryNG.getLocalHoursOfDay((int)(System.currentTimeMillis() / 1000));
		}
		return aHoursOfDay;
	}

	/**
	 * stops the elements current work...
	 */
	public void pause()
	{

	}

	@Override
	protected void onWindowVisibilityChanged(int visibility)
	{
		super.onWindowVisibilityChanged(visibility);
		// GONE releases the element arrays and VISIBLE rebuilds them; INVISIBLE keeps them.
		if(visibility == GONE)
			discard();
		else if(visibility == VISIBLE)
			recover();
	}

	@Override
	protected void onDetachedFromWindow()
	{
		// Ad children are destroyed and removed before the view leaves the window.
		clearAds();
		super.onDetachedFromWindow();
		discard(); // remove drawables if not in view hierarchy
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		recover(); // recreate temporary drawables again
	}

	/**
	 * release references to temporary drawables
	 */
	void discard()
	{
		// Only the outer reference is replaced; recover sees EMPTY_CHANNELS and rebuilds.
		aBroadcastChannels = EMPTY_CHANNELS;
	}

	/**
	 * recreate any temporary drawables
	 */
	void recover()
	{
		// Runs only after discard, or when no rows exist. It then calls onBroadcastDataUpdate
		// again so that any row building done there runs on the fresh null rows.
		if(aData != null && aBroadcastChannels == EMPTY_CHANNELS)
		{
			aBroadcastChannels = new BroadcastElement[aData.rows.length][];
			onBroadcastDataUpdate(aData);
		}
	}

	@Override
	@ViewDebug.ExportedProperty(category = "drawing")
	public boolean isOpaque()
	{
		// Reports the view as opaque, so the platform does not draw what lies behind it; the
		// view's own drawing must cover every pixel.
		return true;
	}

	public void resume()
	{
		invalidate();
	}

	public int getGenreMask()
	{
		return aGenreMask;
	}

	public void setGenreMask(int genreMask)
	{
		// Only an actual change triggers a repaint.
		if(aGenreMask != genreMask)
		{
			aGenreMask = genreMask;
			invalidate();
		}
	}

	// sets a generic image as temporary drawable of the element if requested,
	// otherwise replaces a temporary drawable by the real image

	protected boolean updateBroadcastDrawable(BroadcastElement element, BroadcastNG broadcast, boolean flinging)
	{
		// Returns true when element.drawable was replaced. A request while flinging gets a generic
		// placeholder marked temporary, and a later call without flinging swaps in the real image once.
		if(element.drawable == null)
		{
			if(flinging)
			{
				element.drawable = BroadcastImageHandlerTablet.getInstance(this).getGenericDrawable(broadcast);
				element.flags |= FLAG_TEMPORARY_DRAWABLE;
			}
			else
			{
				// When not flinging, the real drawable is requested directly and not marked
				// temporary, so later calls leave it alone.
				element.drawable = BroadcastImageHandlerTablet.getInstance(this).getDrawable(broadcast, false, false);
			}
			return true;
		}
		else if(!flinging && (element.flags & FLAG_TEMPORARY_DRAWABLE) == FLAG_TEMPORARY_DRAWABLE)
		{
			element.flags &= ~FLAG_TEMPORARY_DRAWABLE;
			element.drawable = BroadcastImageHandlerTablet.getInstance(this).getDrawable(broadcast, false, false);
			return true;
		}
		return false;
	}

	protected void drawFacts(BroadcastNG broadcast, Canvas canvas, int w, int h, int alpha)
	{
		// Lays fact icons out left to right from the canvas origin, shifted down by aFactsPadding.
		// Does nothing on phones or for empty sizes. An alpha below 0 keeps each drawable's
		// current alpha.
		if(w <= 0 || h <= 0 || !TABLET)
			return;
		int count = mapFacts(broadcast);
		float currentScale;
		if(aGlobalScaleAware)
			currentScale = aGlobalScale;
		else
			currentScale = 1.f;

		if(count > 0)
		{
			canvas.save();
			canvas.translate(0, aFactsPadding);
			Drawable[] drawables = aDrawables;
			// Every icon is assumed to be as tall as the first one for the height check.
			int iconHeight = Math.round(drawables[0].getIntrinsicHeight() * FACTS_SCALE * currentScale);

			int width = 0;
			int height = aFactsPadding;

			for(int i = 0; i < count; i++)
			{
				// height stays at aFactsPadding. With h = 20, padding 3 and icon height 14, every
				// icon passes; with icon height 17, no icon is drawn.
				if(height + iconHeight >= h)
					break;

				Drawable d = drawables[i];
				int dWidth = Math.round(d.getIntrinsicWidth() * FACTS_SCALE * currentScale);
				// Example: w = 100, 28 px icons and padding 3. The widths 0, 31 and 62 pass; the
				// fourth icon needs 93 + 28 > 100, so drawing stops after three.
				if(width + dWidth > w)
					break;
				if(alpha >= 0)
				{
					// setAlpha changes the shared drawable, so the value stays for later draws
					// that pass a negative alpha.
					d.setAlpha(alpha);
				}
				d.draw(canvas);
				canvas.translate(aFactsPadding + dWidth, 0);

				width += dWidth + aFactsPadding;
			}

			canvas.restore();
		}
	}

	protected int mapFacts(BroadcastNG broadcast)
	{
		// Fills aDrawables from index 0 in a fixed order and returns the count: rating, live, tip,
		// new, HD, stereo, Dolby, subtitle, 16:9, black-and-white, dual channel, audio comment,
		// OmU, VPS. drawFacts draws them in this order and stops at the first that does not fit. A
		// null broadcast gives 0, and entries past the count keep older drawables.
		int count = 0;

		if(broadcast != null)
		{
			if(broadcast.rating > 0)
			{
				// The single rating drawable is shared, so its level reflects the last broadcast
				// mapped.
				aFactsRating.setLevel(broadcast.rating);
				aDrawables[count++] = aFactsRating;
			}
			if((broadcast.flags & BroadcastNG.FLAG_IS_LIVE) != 0)
				aDrawables[count++] = aFactsLive;
			if((broadcast.flags & BroadcastNG.FLAG_IS_TIP) != 0)
				aDrawables[count++] = aFactsTip;
			if((broadcast.flags & BroadcastNG.FLAG_IS_NEW) != 0)
				aDrawables[count++] = aFactsNew;
			if((broadcast.flags & BroadcastNG.FLAG_IS_HDTV) != 0)
				aDrawables[count++] = aFactsHD;
			if((broadcast.flags & BroadcastNG.FLAG_IS_STEREO) != 0)
				aDrawables[count++] = aFactsStereo;
			if((broadcast.flags & BroadcastNG.FLAG_IS_DOLBY) != 0)
				aDrawables[count++] = aFactsDolby;
			if((broadcast.flags & BroadcastNG.FLAG_IS_SUBTITLE) != 0)
				aDrawables[count++] = aFactsSubtitle;

			if((broadcast.flags & BroadcastNG.FLAG_IS_WIDESCREEN) != 0)
				aDrawables[count++] = aFacts169;
			if((broadcast.flags & BroadcastNG.FLAG_IS_BLACK_WHITE) != 0)
				aDrawables[count++] = aFactsBlackAndWhite;
			if((broadcast.flags & BroadcastNG.FLAG_IS_DUAL_CHANNEL) != 0)
				aDrawables[count++] = aFactsDualChannel;
			if((broadcast.flags & BroadcastNG.FLAG_IS_AUDIO_COMMENT) != 0)
				aDrawables[count++] = aFactsAudioComment;
			if((broadcast.flags & BroadcastNG.FLAG_IS_OMU) != 0)
				aDrawables[count++] = aFactsOmu;

			if((broadcast.flags & BroadcastNG.FLAG_IS_VPS) != 0)
				aDrawables[count++] = aFactsVPS;
		}
		return count;
	}

	@Override
	public void computeScroll()
	{
		// Runs on every scroll step. Ad visibility is updated each time; when idle, a delayed
		// invalidate is scheduled if calculateNextRefresh returns a positive delay.
		super.computeScroll();
		updateAds();
		if(!isScrolling())
		{
			long when = calculateNextRefresh();
			if(when > 0)
			{
				// wake up after given time for refresh
				postInvalidateDelayed(when);
			}
		}
	}

	/**
	 * called to wake up the surface view after the given time in millis. returns <code>-1</code> per default, so no wake up rescheduling is done. in your view look <code> if(isScrolling())return -1;else
	 * return some rescheduling time</code> if isScrolling() is false.
	 * @return wake up time in ms after the time of this method call, if the surface view is currently not scrolled.
	 */
	protected long calculateNextRefresh()
	{
		return -1;
	}

	@Override
	public void onImageLoadSuccessful(long id, Bitmap image)
	{
	}

	@Override
	public void onImageLoadFailed(long id)
	{
	}

	/**
	 * stops any image loading process, if any.
	 */
	protected void clearImages()
	{

	}

	boolean isLoading()
	{
		// No data counts as not loading.
		return aData != null ? aData.isLoading() : false;
	}

	public boolean hasSurfaceLoadingElements()
	{
		return true;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	protected View getAdView(int position, boolean inBounds, boolean footer)
	{
		// Returns the child already tagged with this position (−1 for the footer), or null if the
		// position is tracked but no such child exists. Untracked ads are created only when
		// inBounds is true.
		if(aListingAds == null)
			return null;

		View child;
		// The footer ad is stored under the key -1, and other ads under their position. An existing
		// child is returned by its tag.
		if(aAdViews.has(footer ? -1 : position))
		{
			for(int i = 0, n = getChildCount(); i < n; i++)
			{
				Object tag = (child = getChildAt(i)).getTag();
				if(tag instanceof Number && ((Number)tag).intValue() == (footer ? -1 : position))
					return getChildAt(i);
			}
			return null;
		}
		else if(!inBounds)
			return null;

		// Default page type, used when no genre extra or matching genre is found.
		String pageType	= "Programm";
		String genre = null;

		// The context must be an AbstractBroadcastActivityTablet, or this cast throws
		// ClassCastException.
		AbstractBroadcastActivityTablet activity = (AbstractBroadcastActivityTablet)getContext();
		Intent intent = activity.getIntent();

		if(intent.hasExtra("genre"))
		{
			short id = intent.getShortExtra("genre", (short) -1);
			if(id != -1)
			{
				Genre genreObject = Session.getInstance().getGenre(id);
				if(genreObject != null)
					genre = genreObject.getName().toLowerCase();
				// An id that is not in the session falls back to the default page type and a null
				// genre.
				pageType = genreObject != null ? genreObject.getName().toLowerCase() : "Programm";
			}
		}

		child = aListingAds.getViewNG(getContext(), position, footer, ListingAdsNG.Placeholder.NONE, pageType, genre);
		// Registers the position even when getViewNG returned null, so later calls for that
		// position return null without trying again.
		addAdViewToLayout(child, footer ? -1 : position, true);

		return child;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void addAdViewToLayout(View view, int position, boolean apply_border)
	{
		// Gives the ad its own copy of the tile background, taken from aTileMain's constant state
		// and wrapped in NoInstrinctSizeDrawable. It then tags the ad with its position and adds
		// it only if it has no parent yet.
		if(view != null)
		{
			if(apply_border)
			{
				Drawable drawable = new NoInstrinctSizeDrawable(aTileMain.getConstantState().newDrawable(getResources()));
				// setBackground exists from API 16; older versions use the deprecated setter.
				if(Build.VERSION.SDK_INT >= 16)
					view.setBackground(drawable);
				else
					view.setBackgroundDrawable(drawable);
			}
			view.setTag(position);
			if(view.getParent() == null)
				addView(view, -1);
		}
		aAdViews.add(position);
	}

	public void setListingAds(ListingAdsNG listingAds)
	{
		// Switching to a different ads source removes all current ad children first.
		if(aListingAds != listingAds)
			clearAds();
		aListingAds = listingAds;
	}

	private void updateAds()
	{
		// Compares each child with the visible band [scrollY, scrollY + height). Visible children
		// entirely outside it are paused and hidden; invisible children that overlap it again are
		// shown and resumed. GONE children are ignored.
		if(aListingAds != null)
		{
			View child;
			for(int i = 0, n = getChildCount(), y = getScrollY(), b = y + getHeight(); i < n; i++)
			{
				switch((child = getChildAt(i)).getVisibility())
				{
					case VISIBLE:
						if(child.getTop() >= b || child.getBottom() < y)
						{
							ListingAdsNG.pause(child);
							child.setVisibility(INVISIBLE);
						}
						break;

					case INVISIBLE:
						if(child.getBottom() >= y && child.getTop() < b)
						{
							child.setVisibility(VISIBLE);
							ListingAdsNG.resume(child);
						}
						break;
				}
			}
		}
	}

	protected void clearAds()
	{
		View child;
		// Sums the heights of children whose top is at or above the scroll offset, then destroys
		// and removes every child and scrolls up by that sum, clamped at 0. Example: scrollY 900
		// with one ad at top 300 and height 250 scrolls to 650.
		int y = getScrollY(), scroll = 0;
		for(int i = 0, n = getChildCount(); i < n; i++)
			if((child = getChildAt(i)).getTop() <= y)
				scroll += child.getHeight();
		for(int i = getChildCount() - 1; i >= 0; i--)
		{
			// Always takes index 0, since each removal shifts the rest down; the counter only sets
			// how many removals run.
			ListingAdsNG.destroy(getChildAt(0));
			removeViewInLayout(getChildAt(0));
		}
		aAdViews.clear();
		if(scroll > 0)
			buddyScrollTo(0, Math.max(0, y - scroll));
	}

	protected View getFooterAd()
	{
		View child;

		// The footer is found by the ListingAdsNG.Container stored under R.id.ads, not by the
		// position tag.
		for(int i = 0, n = getChildCount(); i < n; i++)
			if((child = getChildAt(i)).getTag(R.id.ads) instanceof ListingAdsNG.Container && ((ListingAdsNG.Container)child.getTag(R.id.ads)).isFooter)
				return child;
		return null;
	}

	protected int removeAdFromTrack(View child)
	{
		// Untracks the ad's position and returns it, or returns −1 for null or untagged children;
		// a footer tagged −1 also returns −1. The view itself stays attached.
		if(child != null)
		{
			Object tag = child.getTag();
			if(tag != null && tag instanceof Integer)
			{
				int position = ((Integer)tag).intValue();
				aAdViews.remove(position);
				return position;
			}
		}
		return -1;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams()
	{
		return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * keeps the ads on the next call to {@link #setData(BroadcastDataNG)}.
	 */
	public void markKeepState()
	{
		aKeepState = true;
	}

	/**
	 * Caches the scaled drawable on the first getDrawable call, so later scale changes do not
	 * resize it.
	 */
	protected static class ImageSpan
		extends
			android.text.style.ImageSpan
	{
		private Drawable	aDrawable;

		public ImageSpan(Context context, int resourceId)
		{
			super(context, resourceId);
		}

		public ImageSpan(Drawable b, int verticalAlignment)
		{
			super(b, verticalAlignment);
		}

		@Override
		public Drawable getDrawable()
		{
			if(aDrawable != null)
				return aDrawable;

			Drawable drawable = super.getDrawable();

			if(drawable != null)
			{
				// Bounds are intrinsic size × FACTS_SCALE × aGlobalScale, rounded: 40 px at scale
				// 1 gives 28.
				drawable.setBounds(0, 0, Math.round(drawable.getIntrinsicWidth() * FACTS_SCALE * aGlobalScale), Math.round(drawable.getIntrinsicHeight() * FACTS_SCALE * aGlobalScale));
			}

			aDrawable = drawable;

			return drawable;
		}

		public int getScaledWidth()
		{
			// This truncates where getDrawable rounds: an intrinsic width of 41 gives 41 × 0.7 =
			// 28.7, so 28 here but 29 in the bounds.
			return (int)(getDrawable().getIntrinsicWidth() * FACTS_SCALE * aGlobalScale);
		}

		public int getScaledHeight()
		{
			return (int)(getDrawable().getIntrinsicHeight() * FACTS_SCALE * aGlobalScale);
		}

		@Override
		public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint)
		{
			// Uses the cached drawable directly, so getDrawable must have run before draw.
			Drawable b = aDrawable;
			canvas.save();
			// Aligns the drawable's bottom with the baseline y: a 14 px tall icon at y = 40 starts
			// at 26.
			int transY = y - b.getBounds().bottom;
			canvas.translate(x, transY);
			b.draw(canvas);
			canvas.restore();
		}

	}
}

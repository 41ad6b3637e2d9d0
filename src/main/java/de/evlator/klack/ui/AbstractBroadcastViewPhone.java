/*
 * Lays out broadcasts as a scrollable grid of channel rows and time columns on top of
 * ScrollBuddyLayout, and listens to a BroadcastDataNG for its content. Subclasses supply the
 * element arrays, hit testing, invalidation and scrolling to a time or an element. This class
 * holds the shared metrics, tile drawables, text paints and the small fact icons drawn for each
 * broadcast. Touch input goes from onPressedAt and onClickAt through lookupElement into a reusable
 * temporary BroadcastMarker, which is then copied into the pressed or focused marker or passed to
 * an onBroadcastClicked method found on the context by reflection. setData swaps the data source
 * and tries to keep per-channel element arrays, while attaching and detaching strengthen or weaken
 * that data.
 */
package de.evlator.klack.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.res.ResourcesCompat;
import android.text.BoringLayout;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.util.AttributeSet;
import android.view.ViewConfiguration;
import android.view.ViewDebug;

import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.IBroadcastDataNGListener;
import de.evlator.gong.model.session.ListingAdsNG;
import de.evlator.gong.ui.ScrollBuddyLayout;
import de.evlator.graphics.NinePatchBitmapFactory;
import de.evlator.tele.ui.text.EmptyLayout;
import de.evlator.text.style.ColorSpan;
import de.evlator.text.style.TextPaintSpan;
import de.evlator.ui.GlobalTextScaleService;
import de.evlator.ui.util.AttributeSetHelper;
import de.evlator.ui.util.MetricUtil;
import de.evlator.ui.util.TypefaceCache;
import de.evlator.util.Log;
import de.jalvevia.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * T is the per-broadcast element type stored in aBroadcastChannels, indexed as
 * [channel][broadcast]; subclasses create the arrays because Java cannot instantiate generic
 * arrays.
 */
public abstract class AbstractBroadcastViewPhone<T extends AbstractBroadcastViewPhone.AbstractBroadcastElement> extends ScrollBuddyLayout implements IBroadcastDataNGListener {
    protected static final int FLAG_TEMPORARY_DRAWABLE = 1;
    /**
     * Given in dp; the constructor converts it to pixels into aDefaultTextSize, which the text
     * paints then scale.
     */
    private static float DEFAULT_TEXT_SIZE = 11;
    /**
     * Halves every fact icon's intrinsic size before the global scale is applied; it is read by
     * createFactsDrawable, calculateFactsHeight, drawFacts and ImageSpan, so a change only reaches
     * drawables whose bounds are set afterwards.
     */
    public static float FACTS_SCALE = 0.5f;

    /**
     * Identifies one cell of a given view's grid by channel row and broadcast index, with -1
     * meaning unset; set ignores markers from another view and fits rejects them.
     */
    public static class BroadcastMarker {
        public final AbstractBroadcastViewPhone<?> source;
        int channel = -1;

        int broadcast = -1;

        long broadcastId = -1;

        boolean cutted = false;

        BroadcastMarker(AbstractBroadcastViewPhone<?> source) {
            this.source = source;
        }

        void clear() {
            this.channel = -1;
            this.broadcast = -1;
            this.broadcastId = -1;
            this.cutted = false;
        }

        /**
         * Copies only when both markers belong to the same view; otherwise this marker stays
         * unchanged.
         */
        void set(BroadcastMarker aOther) {
            if (aOther.source == this.source) {
                this.channel = aOther.channel;
                this.broadcast = aOther.broadcast;
                this.broadcastId = aOther.broadcastId;
                this.cutted = aOther.cutted;
            }
        }

        /**
         * True only for a marker of aSource whose channel and broadcast indices address an
         * existing row and slot of aChannels and whose broadcastId is set; the slot itself may
         * still hold null.
         */
        boolean fits(AbstractBroadcastViewPhone<?> aSource, AbstractBroadcastElement[][] aChannels) {
            return aSource == this.source && aChannels != null && this.channel >= 0 && this.broadcast >= 0 && this.broadcastId != -1 && this.channel < aChannels.length && aChannels[this.channel] != null && this.broadcast < aChannels[this.channel].length;
        }

        /**
         * Snapshot used so that a later overwrite of the shared temporary marker does not change a
         * press that is already queued.
         */
        @Override
        protected BroadcastMarker clone() {
            BroadcastMarker aBroadcastMarker = new BroadcastMarker(source);
            aBroadcastMarker.channel = channel;
            aBroadcastMarker.broadcast = broadcast;
            aBroadcastMarker.broadcastId = broadcastId;
            aBroadcastMarker.cutted = cutted;
            return aBroadcastMarker;
        }

        /**
         * Empty as soon as any one of the three fields is unset, so a marker that has only a
         * channel counts as empty.
         */
        boolean isEmpty() {
            return channel < 0 || broadcast < 0 || broadcastId == -1;
        }

    }

    /**
     * Static, so the most recently constructed instance sets it for every instance; it holds the
     * top text padding in pixels.
     */
    protected static int IMAGE_VERTICAL_BORDER_PX;

    protected BroadcastDataNG aData;
    
    protected int aRowHeight;
    protected int aColumnWidth;
    protected int aSpacingHorizontal;
    protected int aSpacingVertical;
    protected int aShifting;

    /**
     * Read from the shiftLeft/Top/Right/Bottom attributes, 0 without them; aShiftLeft also widens
     * the horizontal scroll range in getScrollMaxX.
     */
    protected int aShiftLeft;
    protected int aShiftTop;
    protected int aShiftRight;
    protected int aShiftBottom;

    protected int aColorTextPrime;
    protected int aColorTextUnselected;

    protected int aColorTileEmpty;
    protected int aColorTilePressed;
    protected int aColorTileSelected;
    protected int aColorTileFocused;

    protected int aColorOverlayEnd;
    protected Paint mPaintOverlayEnd;

    protected int aDefaultColumnWidth;
    protected int aDefaultRowHeight;
    protected float aDefaultTextSize;

    /**
     * All three are owned by this view: aFocused and aPressed hold lasting highlight state, while
     * every lookupElement call from touch handling overwrites aTempMarker.
     */
    protected final BroadcastMarker aFocused;
    protected final BroadcastMarker aPressed;
    protected final BroadcastMarker aTempMarker;

    /**
     * Indexed [channel][broadcast]; a row can be null, for example when setData found no matching
     * old row for it.
     */
    protected T[][] aBroadcastChannels;

    public boolean hasSurfaceLoadingElements() {
        return true;
    }

    protected int aFactsPadding;
    protected Drawable aFactsRating;
    protected Drawable aFactsStereo;
    protected Drawable aFactsDolby;
    protected Drawable aFactsSubtitle;
    protected Drawable aFactsLive;
    protected Drawable aFacts169;
    protected Drawable aFactsBlackAndWhite;
    protected Drawable aFactsDualChannel;
    protected Drawable aFactsAudioComment;
    protected Drawable aFactsOmu;
    protected Drawable aFactsHD;
    protected Drawable aFactsNew;
    protected Drawable aFactsTip;
    protected Drawable aFactsVPS;

    /**
     * Five slots with indices 1 to 4 filled, so a rating from 1 to 4 can index the array directly;
     * slot 0 stays null.
     */
    protected ImageSpan[] aFactsRatingSpan;
    protected ImageSpan aFactsStereoSpan;
    protected ImageSpan aFactsDolbySpan;
    protected ImageSpan aFactsSubtitleSpan;
    protected ImageSpan aFactsLiveSpan;
    protected ImageSpan aFacts169Span;
    protected ImageSpan aFactsBlackAndWhiteSpan;
    protected ImageSpan aFactsDualChannelSpan;
    protected ImageSpan aFactsAudioCommentSpan;
    protected ImageSpan aFactsOmUSpan;
    protected ImageSpan aFactsHDSpan;
    protected ImageSpan aFactsNewSpan;
    protected ImageSpan aFactsTipSpan;
    protected ImageSpan aFactsVPSSpan;

    protected int aGenreMask;

    protected final BoringLayout aDummyLayout;
    /**
     * -1 means no pending request; otherwise it holds a time that scrollToTime received before the
     * view had a size.
     */
    private int aLocalScrollToTime = -1;
    protected final boolean TABLET = false;
    /**
     * Scratch list filled by mapFacts; its 14 slots match the rating icon plus the 13 flags that
     * mapFacts can add.
     */
    Drawable[] aDrawables = new Drawable[14];

    public AbstractBroadcastViewPhone(Context aContext) {
        this(aContext, null);
    }

    public AbstractBroadcastViewPhone(Context aContext, AttributeSet anAttrs) {
        this(aContext, anAttrs, android.R.attr.scrollViewStyle);
    }

    public AbstractBroadcastViewPhone(Context aContext, AttributeSet anAttrs, int aStyle) {
        super(aContext, anAttrs, aStyle);

        this.aFocused = new BroadcastMarker(this);
        this.aPressed = new BroadcastMarker(this);
        this.aTempMarker = new BroadcastMarker(this);

        this.aClearPressedCallback = new ClearPressedCallback();

        this.aDummyLayout = EmptyLayout.INSTANCE;

        // Starts with an empty grid so that the length checks in setData and recover work before
        // any data arrives.
        this.aBroadcastChannels = emptyMulti();
        this.aWatchItemHighlightEnabled = true;

        final Resources aRes = aContext.getResources();
        // Defaults of 100 dp by 178 dp, replaced by the columnWidth and rowHeight attributes when
        // an AttributeSet is given.
        this.aColumnWidth = MetricUtil.dpToPx(100, getContext());
        this.aRowHeight = MetricUtil.dpToPx(178, getContext());

        this.aColorTextPrime = ResourcesCompat.getColor(aRes, R.color.white, null);
        this.aColorTextUnselected = ResourcesCompat.getColor(aRes, R.color.semi_white, null);
        this.aColorTileEmpty = ResourcesCompat.getColor(aRes, R.color.black, null);
        this.aColorTilePressed = ResourcesCompat.getColor(aRes, R.color.mediumgray, null);
        this.aColorTileSelected = ResourcesCompat.getColor(aRes, R.color.broadcastView_element_select_red, null);
        this.aColorTileFocused = ResourcesCompat.getColor(aRes, R.color.tele_red_01, null);
        this.aColorOverlayEnd = ResourcesCompat.getColor(aRes, R.color.tele_red_01, null);

        // The one-argument constructor passes null here, so a view created in code keeps every
        // default.
        if(anAttrs != null) {
            final AttributeSetHelper aHelper = new AttributeSetHelper();
            aHelper.add(android.R.attr.columnWidth);
            aHelper.add(android.R.attr.rowHeight);
            aHelper.add(android.R.attr.horizontalSpacing);
            aHelper.add(android.R.attr.verticalSpacing);

            aHelper.add(R.attr.shiftLeft);
            aHelper.add(R.attr.shiftTop);
            aHelper.add(R.attr.shiftRight);
            aHelper.add(R.attr.shiftBottom);

            aHelper.add(R.attr.overlayEndColor);

            aHelper.add(R.attr.textColorPrime);
            aHelper.add(R.attr.textColorUnselected);

            aHelper.add(R.attr.tileStateColorEmpty);
            aHelper.add(R.attr.tileStateColorPressed);
            aHelper.add(R.attr.tileStateColorSelected);
            aHelper.add(R.attr.tileStateColorFocused);

            final TypedArray aArray = aHelper.obtainStyledAttributes(getContext(), anAttrs);

            this.aColumnWidth = aArray.getDimensionPixelSize(aHelper.indexOf(android.R.attr.columnWidth), this.aColumnWidth);
            this.aRowHeight = aArray.getDimensionPixelSize(aHelper.indexOf(android.R.attr.rowHeight), this.aRowHeight);

            this.aSpacingHorizontal = aArray.getDimensionPixelSize(aHelper.indexOf(android.R.attr.horizontalSpacing), 0);
            this.aSpacingVertical = aArray.getDimensionPixelSize(aHelper.indexOf(android.R.attr.verticalSpacing), 0);

            this.aShiftLeft = aArray.getDimensionPixelSize(aHelper.indexOf(R.attr.shiftLeft), 0);
            this.aShiftTop = aArray.getDimensionPixelSize(aHelper.indexOf(R.attr.shiftTop), 0);
            this.aShiftRight = aArray.getDimensionPixelSize(aHelper.indexOf(R.attr.shiftRight), 0);
            this.aShiftBottom = aArray.getDimensionPixelSize(aHelper.indexOf(R.attr.shiftBottom), 0);

            // The getColor fallbacks apply only when attributes are given. Without them, colors
            // keep the defaults set above and spacings and shifts stay 0.
            this.aColorTextPrime = aArray.getColor(aHelper.indexOf(R.attr.textColorPrime), ResourcesCompat.getColor(aRes, R.color.white, null));
            this.aColorTextUnselected = aArray.getColor(aHelper.indexOf(R.attr.textColorUnselected), ResourcesCompat.getColor(aRes, R.color.semi_white, null));

            this.aColorTileEmpty = aArray.getColor(aHelper.indexOf(R.attr.tileStateColorEmpty), ResourcesCompat.getColor(aRes, R.color.black, null));
            this.aColorTilePressed = aArray.getColor(aHelper.indexOf(R.attr.tileStateColorPressed), ResourcesCompat.getColor(aRes, R.color.mediumgray, null));
            this.aColorTileSelected = aArray.getColor(aHelper.indexOf(R.attr.tileStateColorSelected), ResourcesCompat.getColor(aRes, R.color.broadcastView_element_select_red, null));
            this.aColorTileFocused = aArray.getColor(aHelper.indexOf(R.attr.tileStateColorFocused), ResourcesCompat.getColor(aRes, R.color.tele_red_01, null));

            this.aColorOverlayEnd = aArray.getColor(aHelper.indexOf(R.attr.overlayEndColor), ResourcesCompat.getColor(aRes, R.color.tele_red_01, null));

            // A TypedArray must be recycled once read; nothing is read from it after this.
            aArray.recycle();
        }

        // Must follow the attribute block so the paint uses the resolved overlay color.
        this.mPaintOverlayEnd = new Paint();
        this.mPaintOverlayEnd.setColor(this.aColorOverlayEnd);

        this.aShifting = MetricUtil.dpToPx(0, getContext());

        // Tile bitmaps are as tall as aRowHeight and use the tile colors, so this runs after both
        // are final; it also sets aTileMain, which is read just below.
        this.createDrawables();

        this.aTextPad = new Rect();
        this.aTilePad = new Rect();
        // Both rects start from the main tile's padding; without a tile they stay at zero.
        if(this.aTileMain != null) {
            this.aTileMain.getPadding(this.aTextPad);
            this.aTileMain.getPadding(this.aTilePad);
        }

        // Text gets 4 dp more inset than the tile on each side, since dxy is 2 dp and is added
        // twice; at 2 px per dp that is 8 px per side.
        final int dxy = MetricUtil.dpToPx(2, getContext());
        this.aTextPad.left += dxy * 2;
        this.aTextPad.top += dxy * 2;
        this.aTextPad.right += dxy * 2;
        this.aTextPad.bottom += dxy * 2;

        this.createFactsSpan();

        // Icon spacing of 2 dp, rounded: a density of 2.625 gives 5.25, so 5 px.
        this.aFactsPadding = Math.round(getResources().getDisplayMetrics().density * 2.0f);

        // Minus half the tile's left padding; integer division truncates toward zero, so a padding
        // of 7 gives -3.
        this.aShifting = -this.aTilePad.left/2;

        IMAGE_VERTICAL_BORDER_PX = this.aTextPad.top;

        // Kept unscaled so that setGlobalParams always scales from these values and repeated calls
        // do not compound.
        this.aDefaultColumnWidth = this.aColumnWidth;
        this.aDefaultRowHeight = this.aRowHeight;
        this.aDefaultTextSize = MetricUtil.dpToPx(DEFAULT_TEXT_SIZE, aContext);

        // With aScaling false the scale is 1, so the sizes equal the defaults; icons, paints and
        // spans are still created here.
        this.setGlobalParams(aContext, false);
    }


    /**
     * Loads one icon and sets its bounds to intrinsic size × FACTS_SCALE × aScale, for example 48
     * × 0.5 × 1.25 = 30 px. Any failure is printed and whatever was loaded, possibly null, is
     * returned.
     */
    private @Nullable Drawable createFactsDrawable(@NonNull Resources aRes, @DrawableRes int aResId, float aScale) {
        Drawable aDrawable = null;
        try {
            aDrawable = ResourcesCompat.getDrawable(aRes, aResId, null);

            // The rating icon starts at level 1; mapFacts later sets the level to each broadcast's
            // rating.
            if(aResId == R.drawable.ic_broadcast_detail_rating) {
                aDrawable.setLevel(1);
            }

            aDrawable.setBounds(0, 0, Math.round(aDrawable.getIntrinsicWidth() * FACTS_SCALE * aScale), Math.round(aDrawable.getIntrinsicHeight() * FACTS_SCALE * aScale));

        } catch(final Throwable tr) {
            tr.printStackTrace();
        }
        return aDrawable;
    }

    /**
     * Rebuilds all 14 icon drawables so their bounds match the current scale; mapFacts and
     * drawFacts use these instances.
     */
    private void createFacts(final Context aContext, boolean aScaling) {
        float aScale = 1.0f;
        if(aScaling) {
            // The cached global scale is fetched from GlobalTextScaleService only while it is
            // below 1; once a value of 1 or more is stored, it is reused.
            if(aGlobalScale < 1) {
                aGlobalScale = GlobalTextScaleService.getTextScale(aContext);
            }
            aScale = aGlobalScale;
        }

        final Resources aRes = getResources();
        aFactsRating = createFactsDrawable(aRes, R.drawable.ic_broadcast_detail_rating, aScale);
        aFactsStereo = createFactsDrawable(aRes, R.drawable.ic_broadcast_detail_stereo_bg, aScale);
        aFactsDolby = createFactsDrawable(aRes, R.drawable.ic_broadcast_detail_dolby_bg, aScale);
        aFactsSubtitle = createFactsDrawable(aRes, R.drawable.ic_broadcast_detail_subtitle_bg, aScale);
        aFactsLive = createFactsDrawable(aRes, R.drawable.ic_broadcast_detail_live, aScale);
        aFacts169 = createFactsDrawable(aRes, R.drawable.ic_broadcast_detail_16_9_bg, aScale);
        aFactsBlackAndWhite = createFactsDrawable(aRes, R.drawable.ic_broadcast_detail_black_and_white_bg, aScale);
        aFactsDualChannel = createFactsDrawable(aRes, R.drawable.ic_broadcast_detail_dual_channel_bg, aScale);
        aFactsAudioComment = createFactsDrawable(aRes, R.drawable.ic_broadcast_detail_audio_comment_bg, aScale);
        aFactsHD = createFactsDrawable(aRes, R.drawable.ic_broadcast_detail_hd_bg, aScale);
        aFactsNew = createFactsDrawable(aRes, R.drawable.ic_broadcast_detail_new, aScale);
        aFactsOmu = createFactsDrawable(aRes, R.drawable.ic_broadcast_detail_omu_bg, aScale);
        aFactsTip = createFactsDrawable(aRes, R.drawable.ic_broadcast_detail_tip, aScale);
        aFactsVPS = createFactsDrawable(aRes, R.drawable.ic_broadcast_detail_vps_bg, aScale);
    }


    /**
     * Spans for text layouts; each loads its drawable lazily and sizes it in
     * ImageSpan.getDrawable.
     */
    private void createFactsSpan() {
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
    }


    /**
     * Recreates fact icons, text paints and spans, and recomputes row height and column width from
     * the saved defaults. With aScaling true the sizes follow the global text scale, for example a
     * default row of 534 px at scale 1.2 becomes 640 after truncation; with false they return to
     * the defaults.
     */
    protected void setGlobalParams(final Context aContext, boolean aScaling) {
        this.createFacts(aContext, aScaling);

        float aScale = 1.0f;
        if(aScaling) {
            if(aGlobalScale < 1) {
                aGlobalScale = GlobalTextScaleService.getTextScale(aContext);
            }
            aScale = aGlobalScale;
        }

        // The base paint: the unselected and time paints are copied from it, so typeface, size and
        // flags set here carry over to them.
        this.mPaintExtra = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.SUBPIXEL_TEXT_FLAG);
        this.mPaintExtra.setTypeface(TypefaceCache.getAssetTypeface(getContext(), getResources().getString(R.string.themeFont), Typeface.NORMAL));
        this.mPaintExtra.setTextSize(aDefaultTextSize * aScale);
        this.mPaintExtra.setColor(aColorTextPrime);

        this.mPaintExtraUnselected = new TextPaint(this.mPaintExtra);
        this.mPaintExtraUnselected.setColor(aColorTextUnselected);

        // Stroke variant of the extra paint with a 1 dp line, in the prime text color.
        this.mPaintTime = new TextPaint(this.mPaintExtra);
        this.mPaintTime.setStyle(Paint.Style.STROKE);
        this.mPaintTime.setStrokeWidth(MetricUtil.dpToPx(1, aContext));
        this.mPaintTime.setColor(aColorTextPrime);

        this.mSpanTime = new ColorSpan(aColorTextPrime);
        this.mSpanExtra = new TextPaintSpan(this.mPaintExtra);
        this.mSpanExtraUnselected = new TextPaintSpan(this.mPaintExtraUnselected);

        // A separate paint with the same font and size as mPaintExtra, so changes to one do not
        // affect the other.
        this.mTextPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.SUBPIXEL_TEXT_FLAG);
        this.mTextPaint.setTypeface(TypefaceCache.getAssetTypeface(getContext(), getResources().getString(R.string.themeFont), Typeface.NORMAL));
        this.mTextPaint.setTextSize(aDefaultTextSize * aScale);
        this.mTextPaint.setColor(aColorTextPrime);

        // The int cast truncates, so scaled sizes can be up to one pixel smaller than the exact
        // product.
        this.aRowHeight = (int) (aDefaultRowHeight * aScale);
        this.aColumnWidth = (int) (aDefaultColumnWidth * aScale);
    }


    protected CharacterStyle mSpanExtra;
    protected CharacterStyle mSpanExtraUnselected;
    protected CharacterStyle mSpanTime;
    protected CharacterStyle mSpanTitle;

    protected TextPaint mTextPaint;
    protected TextPaint mPaintExtra;
    protected TextPaint mPaintExtraUnselected;
    protected TextPaint mPaintTime;

    protected boolean aWatchItemHighlightEnabled;

    /**
     * aTileMain is the state-dependent tile background; aTileOverlay layers an empty state list
     * under the focus border.
     */
    protected Drawable aTileMain;
    protected Drawable aTileOverlay;

    protected Rect aTextPad;
    protected Rect aTilePad;

    /**
     * A StateListDrawable picks the first entry whose state set matches, so the background lists
     * pressed states first, then selected, and EMPTY_STATE_SET last because it matches any state.
     * The overlay shows the border only in the two focused states. Always returns true.
     */
    protected boolean createDrawables() {
        final StateListDrawable aMainDraw = new StateListDrawable();
        final StateListDrawable aOverDraw = new StateListDrawable();
        final StateListDrawable aFocDraw = new StateListDrawable();

        final Drawable aPressedDrawable = this.createTileDrawable(this.aColorTilePressed, this.aColorTilePressed);
        final Drawable aFocusedDrawable = this.createBorderDrawable(this.aColorTileFocused, this.aColorTileFocused);

        aOverDraw.addState(FOCUSED_SELECTED_STATE_SET, aFocusedDrawable);
        aOverDraw.addState(FOCUSED_STATE_SET, aFocusedDrawable);

        aFocDraw.addState(PRESSED_ENABLED_FOCUSED_SELECTED_STATE_SET, aPressedDrawable);
        aFocDraw.addState(PRESSED_SELECTED_STATE_SET, aPressedDrawable);
        aFocDraw.addState(PRESSED_ENABLED_STATE_SET, aPressedDrawable);
        aFocDraw.addState(SELECTED_STATE_SET, this.createTileDrawable(this.aColorTileSelected, this.aColorTileSelected));
        aFocDraw.addState(EMPTY_STATE_SET, this.createTileDrawable(this.aColorTileEmpty, this.aColorTileEmpty));
        // Ends in the empty state, so the plain tile shows until another state is applied.
        aFocDraw.setState(SELECTED_STATE_SET);
        aFocDraw.setState(EMPTY_STATE_SET);

        this.aTileMain = aFocDraw;
        this.aTileOverlay = new LayerDrawable(new Drawable[] {
            aMainDraw,
            aOverDraw
        });

        return true;
    }

    /**
     * Draws a vertical gradient into a transparent bitmap one row high and 1 + 2·dpw wide, leaving
     * a dpw margin, and wraps it as a nine-patch so it can stretch to any tile size. At 3 px per
     * dp and a 534 px row, the bitmap is 7 × 534 and the gradient covers x 3 to 4, y 3 to 531.
     */
    Drawable createTileDrawable(int aColorTop, int aColorBottom) {
        final int dpw = MetricUtil.dpToPx(1, getContext());

        int aColors[] = {aColorTop, aColorBottom};
        final GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                aColors);
        gradient.setDither(true);
        gradient.setBounds(dpw, dpw, 1 + dpw, this.aRowHeight - dpw);

        Bitmap temp = Bitmap.createBitmap(1 + 2 * dpw, this.aRowHeight, Bitmap.Config.ARGB_8888);

        // Giving the bitmap and the drawable the display density keeps the pixel sizes computed
        // here from being scaled again when drawn.
        temp.setDensity(getResources().getDisplayMetrics().densityDpi);

        gradient.draw(new Canvas(temp));

        final NinePatchDrawable d = NinePatchBitmapFactory.createNinePatchDrawable(getResources(), temp, dpw, this.aRowHeight - dpw - 1, 1 + dpw, this.aRowHeight - dpw, dpw, dpw, dpw, dpw);
        d.setTargetDensity(getResources().getDisplayMetrics().densityDpi);
        d.setDither(true);
        return d;
    }

    /**
     * Builds a frame: fills a (2·dpw + 1)-wide, row-high bitmap with the gradient, then clears the
     * inner column from dpw to dpw + 1 between y dpw and aRowHeight - dpw, so only a dpw-thick
     * border stays. With dpw = 4 the bitmap is 9 px wide and x 4 to 5 is cleared.
     */
    final Drawable createBorderDrawable(int aColorBegin, int aColorEnd) {
        final int dpw = MetricUtil.dpToPx(2, getContext());

        int aColors[] = {aColorBegin, aColorEnd};
        final GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, aColors);
        gradient.setDither(true);

        gradient.setBounds(0, 0, 2 * dpw + 1, this.aRowHeight);

        final Bitmap temp = Bitmap.createBitmap(2 * dpw + 1, this.aRowHeight, Bitmap.Config.ARGB_8888);
        temp.setDensity(getResources().getDisplayMetrics().densityDpi);

        Canvas c = new Canvas(temp);
        gradient.draw(c);

        // The clip limits the CLEAR paint below to the hole; drawPaint without it would erase the
        // whole bitmap.
        c.clipRect(dpw, dpw, dpw + 1, this.aRowHeight - dpw);

        final Paint p = new Paint();
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        c.drawPaint(p);

        final NinePatchDrawable d = NinePatchBitmapFactory.createNinePatchDrawable(getResources(), temp, dpw, dpw, 1 + dpw, this.aRowHeight - 1 * dpw, 0, 0, 0,
                0);
        d.setTargetDensity(getResources().getDisplayMetrics().densityDpi);
        d.setDither(true);

        return d;
    }

    /**
     * Like createBorderDrawable, but with a dpw outer margin and a frame diw thick. At 2 px per
     * dp, dpw is 2 and diw 6: the bitmap is 17 px wide, the gradient spans x 2 to 15 and x 8 to 9
     * is cleared.
     */
    final Drawable createInnerBorderDrawable(int aColorBegin, int aColorEnd) {
        final int dpw = MetricUtil.dpToPx(1, getContext());
        final int diw = MetricUtil.dpToPx(3, getContext());

        int aColors[] = {aColorBegin, aColorEnd };
        final GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                aColors);

        gradient.setDither(true);

        gradient.setBounds(dpw, dpw, dpw + 2 * diw + 1, this.aRowHeight - dpw);

        final Bitmap temp = Bitmap.createBitmap(2 * dpw + 2 * diw + 1, this.aRowHeight, Bitmap.Config.ARGB_8888);
        temp.setDensity(getResources().getDisplayMetrics().densityDpi);

        Canvas c = new Canvas(temp);
        gradient.draw(c);

        c.clipRect(dpw + diw, dpw + diw, dpw + diw + 1, this.aRowHeight - dpw - diw);

        final Paint p = new Paint();
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        c.drawPaint(p);

        final NinePatchDrawable d = NinePatchBitmapFactory.createNinePatchDrawable(getResources(), temp, dpw + diw, dpw, dpw + diw + 1, this.aRowHeight - dpw - diw, 0,
                0, 0, 0);
        d.setTargetDensity(getResources().getDisplayMetrics().densityDpi);
        d.setDither(true);

        return d;
    }

    /**
     * Number of data rows, 0 without data; getScrollMaxY multiplies it by the row height.
     */
    protected int getChannelCount() {
        return this.aData != null ? this.aData.rows.length : 0;
    }

    /**
     * Adds the row's rowPositions offset to the marker's broadcast index, so rowPositions[2] = 5
     * with broadcast 3 returns rows[2].broadcasts[8]. Returns null when the data is missing or any
     * index is out of range.
     */
    protected BroadcastNG getBroadcast(BroadcastMarker aMarker) {
        if(aMarker != null && aMarker.channel >= 0 && aMarker.broadcast >= 0 && this.aData != null && this.aData.rows != null && this.aData.rows.length > aMarker.channel && this.aData.rows[aMarker.channel] != null && this.aData.rows[aMarker.channel].broadcasts != null && this.aData.rows[aMarker.channel].broadcasts.length > aMarker.broadcast + this.aData.rowPositions[aMarker.channel]) {

            return this.aData.rows[aMarker.channel].broadcasts[aMarker.broadcast + this.aData.rowPositions[aMarker.channel]];
        }

        return null;
    }

    /**
     * Cached onBroadcastClicked handler, read and written only inside synchronized(this) in
     * onClickAt.
     */
    protected Method aMethod;

    /**
     * Callers here expect a true result to leave aMarker addressing the element under aPoint, and
     * they always pass aTempMarker.
     */
    protected abstract boolean lookupElement(PointF aPoint, BroadcastMarker aMarker);

    @Override
    protected void onClickAt(PointF aPoint) {
        final BroadcastNG aBroadcast;

        if(this.lookupElement(aPoint, this.aTempMarker)) {
            aBroadcast = this.getBroadcast(this.aTempMarker);
        } else {
            return;
        }

        // the click handler is looked up on the hosting context by reflection and cached
        final Method aMethod;

        synchronized(this) {
            // Keeps a handler found for another context class from being reused; an inherited
            // handler has a different declaring class and is therefore looked up again on each
            // click.
            if(this.aMethod != null && this.aMethod.getDeclaringClass() != getContext().getClass()) {
                this.aMethod = null;
            }

            if(this.aMethod == null) {
                try {
                    // getMethod finds only public methods, inherited ones included, with exactly
                    // these two parameter types.
                    this.aMethod = getContext().getClass().getMethod("onBroadcastClicked", new Class<?>[] {
                        BroadcastNG.class,
                        BroadcastMarker.class});

                } catch(final SecurityException ex) {
                    // When lookup fails, the error is logged and aMethod stays null, so the click
                    // has no effect.
                    Log.e(this, ex);

                } catch(final NoSuchMethodException ex) {
                    Log.e(this, ex);
                }
            }

            aMethod = this.aMethod;
        }

        // Invoked outside the synchronized block through the local copy, so the handler runs
        // without holding this view's lock.
        if(aMethod != null) {
            try {
                aMethod.invoke(getContext(), new Object[] {
                    aBroadcast,
                    this.aTempMarker});

            } catch(final IllegalArgumentException ex) {
                Log.e(this, ex);

            } catch(final IllegalAccessException ex) {
                Log.e(this, ex);

            } catch(final InvocationTargetException ex) {
                // Exceptions thrown inside the handler arrive wrapped in InvocationTargetException
                // and are only logged.
                Log.e(this, ex);
            }
        }
    }

    @Override
    protected int getScrollMaxX() {
        // Hours times column width, minus the view width, plus aShiftLeft: 24 hours of 300 px in a
        // 1080 px view gives 7200 - 1080 = 6120. The result is negative when the content is
        // narrower than the view.
        return this.getHoursOfDay() * this.aColumnWidth - this.getWidth() + this.aShiftLeft;
    }

    @Override
    protected int getScrollMaxY() {
        // Same for rows: 20 channels of 534 px in an 1800 px tall view gives 10680 - 1800 = 8880.
        return this.getChannelCount() * this.aRowHeight - this.getHeight();
    }

    @Override
    protected void onSizeChanged(int aWidth, int aHeight, int anOldWidth, int anOldHeight) {
        super.onSizeChanged(aWidth, aHeight, anOldWidth, anOldHeight);

        // Replays a time requested before layout once the view has a size, then clears the request
        // so it runs only once.
        if(this.aLocalScrollToTime != -1) {
            this.scrollToTime(this.aLocalScrollToTime, false);
            this.aLocalScrollToTime = -1;
        }
    }

    public void scrollToTime(int aTime, boolean aSmooth) {
        // Stops a running scroll first so that it does not move the view again after the jump.
        this.stopScroll();

        // not yet measured...
        if(getWidth() == 0 || getHeight() == 0) {
            // Only the latest request is kept; it runs from onSizeChanged.
            this.aLocalScrollToTime = aTime;
            return;
        }

        this.doScrollToTime(aTime, aSmooth);
    }

    protected abstract void doScrollToTime(int aTime, boolean aSmooth);

    private DelayedPressedCallback aDelayedPressedCallback;

    @Override
    protected void onPressedAt(PointF aPoint) {
        // A new press cancels an earlier press that has not been shown yet.
        if(this.aDelayedPressedCallback != null) {
            this.removeCallbacks(this.aDelayedPressedCallback);
            this.aDelayedPressedCallback = null;
        }

        // Also cancels a pending clear, so the old highlight stays until DelayedPressedCallback
        // repaints it and moves it to the new cell.
        this.removeCallbacks(this.aClearPressedCallback);

        if(this.lookupElement(aPoint, this.aTempMarker)) {
            // The highlight appears after 30 ms, using a snapshot of the marker, so clearPressed
            // or another press within that time can still cancel it.
            this.postDelayed(this.aDelayedPressedCallback = new DelayedPressedCallback(this.aTempMarker), 30L);
        }
    }

    /**
     * Cancels a press not yet shown and clears the current highlight only after the platform's
     * pressed-state duration, so short taps still show briefly.
     */
    @Override
    protected void clearPressed() {
        if(this.aDelayedPressedCallback != null) {
            this.removeCallbacks(this.aDelayedPressedCallback);
            this.aDelayedPressedCallback = null;
        }

        if(this.aPressed != null) {
            this.removeCallbacks(this.aClearPressedCallback);
            this.postDelayed(this.aClearPressedCallback, ViewConfiguration.getPressedStateDuration());
        }
    }

    /**
     * Returns null when nothing is hit; a hit on a row slot that is still empty also returns null.
     */
    protected AbstractBroadcastElement lookupElement(PointF aPoint) {
        if(this.lookupElement(aPoint, this.aTempMarker)) {
            return this.aBroadcastChannels[this.aTempMarker.channel][this.aTempMarker.broadcast];
        }

        return null;
    }

    public void clearFocused() {
        if(!this.aFocused.isEmpty()) {
            // Repaints before clearing, because invalidate needs the marker's position to know
            // which area to redraw.
            this.invalidate(this.aFocused);
            this.aFocused.clear();
        }
    }

    public void setFocused(BroadcastMarker aMarker) {
        // Ignores markers that do not fit the current channel arrays; otherwise it repaints the
        // old focus area, then the new one.
        if(aMarker.fits(this, this.aBroadcastChannels)) {
            if(!this.aFocused.isEmpty()) {
                this.invalidate(this.aFocused);
            }

            this.aFocused.set(aMarker);

            this.invalidate(this.aFocused);
        }
    }

    protected abstract void scrollToElement(BroadcastMarker aMarker);

    public void scrollToFocused() {
        this.scrollToElement(this.aFocused);
    }

    public void scrollToBegin() {
        this.buddyScrollTo(0, 0);
    }

    /**
     * Subclasses repaint the screen area of the cell that the marker addresses.
     */
    protected abstract void invalidate(BroadcastMarker aMarker);

    /**
     * Converts a duration to pixels at one column per 60 units: whole multiples times the column
     * width, plus the rounded fraction. At 100 px, 90 gives 100 + 50 = 150 and 61 gives 100 +
     * round(1.67) = 102.
     */
    protected int _duration_width(int aDuration) {
        return ((aDuration / 60) * this.aColumnWidth) + Math.round(((aDuration % 60) / (float) 60) * this.aColumnWidth);
    }
    
    /**
     * Same conversion using the row height, for example 30 at 534 px gives 0 + 267.
     */
    protected int _duration_height(int aDuration) {
        return ((aDuration / 60) * this.aRowHeight) + Math.round(((aDuration % 60) / (float) 60) * this.aRowHeight);
    }

    public BroadcastDataNG getData() {
        return this.aData;
    }

    //--------------------------------------------------------------------------
    // IBroadcastData
    // 

    @Override
    public void onBroadcastDataStart(BroadcastDataNG aData) {
        // ignore
    }

    /**
     * The four listener callbacks do nothing here; setData and recover call onBroadcastDataUpdate
     * directly, so subclasses override it to build their elements.
     */
    @Override
    public void onBroadcastDataUpdate(BroadcastDataNG aData) {
        // ignore
    }

    @Override
    public void onBroadcastDataFailed(BroadcastDataNG aData, String aReason) {
        // ignore
    }

    @Override
    public void onBroadcastDataDone(BroadcastDataNG aData) {
        // ignore
    }

    protected abstract T[] create(int aSize);

    protected abstract T[][] createMulti(int aSize);

    protected abstract T[] empty();

    protected abstract T[][] emptyMulti();

    /**
     * Hook called by discard on detach with the current channel arrays; the default does nothing.
     */
    protected void clear(T[][] aChannels) {
    }

    protected void clearImages() {
    }

    //--------------------------------------------------------------------------
    // Miscs
    // 

    private int aHoursOfDay = -1;

    public void setData(BroadcastDataNG aData) {
        if(this.aData != aData) {
            if(this.aData != null) {
                this.aData.removeListener(this);

                if(aData != null) {
                    // try to minimize channels in memory / cpu-cycles
                    if(this.aBroadcastChannels.length > 0 && this.aData.date == aData.date && this.aData.type == aData.type) {
                        // Reuse applies only when elements already exist and both date and type
                        // are unchanged. Each new row takes the old row with a matching id, and
                        // rows without a match stay null; for example, old ids [7, 9] and new ids
                        // [9, 4, 7] give new[0] = old[1], new[2] = old[0] and new[1] = null.
                        T aChannels[][] = this.createMulti(aData.rows.length);

                        // The list type matches rows by broadcastIds. For the genre type neither
                        // branch runs, so every row of the new array starts as null.
                        if(this.aData.type == BroadcastDataNG.TYPE_BROADCAST_LIST) {
                            for(int i = 0; i < this.aData.rows.length; i++) {
                                long aId = this.aData.broadcastIds[i];

                                for(int j = 0; j < aData.rows.length; j++) {
                                    if(aData.broadcastIds[j] == aId) {
                                        aChannels[j] = this.aBroadcastChannels[i];
                                    }
                                }
                            }
                        } else if(this.aData.type != BroadcastDataNG.TYPE_BROADCAST_GENRE) {
                            // Other types match by rowChannelIds. The inner loop stops at the
                            // smaller of the new row count and the old channel count, so new rows
                            // at or beyond the old count stay null.
                            for(int i = 0; i < this.aData.rows.length; i++) {
                                short aId = this.aData.rowChannelIds[i];

                                try {
                                    for(int j = 0, st = Math.min(aData.rows.length, this.aBroadcastChannels.length); j < st; j++) {
                                        if(aData.rowChannelIds[j] == aId) {
                                            aChannels[j] = this.aBroadcastChannels[i];
                                        }
                                    }
                                } catch(Throwable ex) {
                                    // Errors during matching are printed, and matching goes on
                                    // with the next old row.
                                    ex.printStackTrace();
                                }
                            }
                        } // else leave aChannels.

                        // install new channels...
                        this.aBroadcastChannels = aChannels;

                    } else if(aData.rows.length > 0) {
                        this.aBroadcastChannels = this.createMulti(aData.rows.length);
                        // Resetting to -1 makes getHoursOfDay compute again; the reuse branch
                        // keeps the value because the date is unchanged there.
                        this.aHoursOfDay = -1;

                    } else {
                        this.aBroadcastChannels = this.emptyMulti();
                        this.aHoursOfDay = -1;
                    }
                } else {
                    this.aBroadcastChannels = this.emptyMulti();
                    this.aHoursOfDay = -1;
                }

            } else if(aData.rows.length > 0) {
                this.aBroadcastChannels = this.createMulti(aData.rows.length);
                this.aHoursOfDay = -1;

            } else {
                this.aBroadcastChannels = this.emptyMulti();
                this.aHoursOfDay = -1;
            }

            // Assigned only now, because the comparisons above need the previous data.
            this.aData = aData;

            if(aData != null) {
                aData.addListener(this);

                // If parts of the data have already loaded, the view updates at once instead of
                // waiting for the next listener call.
                if(aData.done > 0) {
                    this.onBroadcastDataUpdate(aData);
                }
            }

            // The row count and the scroll ranges may have changed, so a new layout pass is
            // requested.
            this.requestLayout();
        }
    }

    /**
     * Computed lazily and cached until reset to -1. With data it uses the remote hours for the
     * data's date; without data it uses the local hours for the current time in epoch seconds.
     */
    protected int getHoursOfDay() {
        if(this.aHoursOfDay == -1) {
            if(this.aData != null) {
                this.aHoursOfDay = BroadcastFactoryNG.getRemoteHoursOfDay(this.aData.date);

            } else {
                this.aHoursOfDay = BroadcastFactoryNG.getLocalHoursOfDay((int)(System.currentTimeMillis() / 1000L));
            }
        }
        return this.aHoursOfDay;
    }

    @Override
    @ViewDebug.ExportedProperty(category = "drawing")
    public boolean isOpaque() {
        // Returning true lets the framework skip drawing whatever lies behind this view, so onDraw
        // must cover every pixel.
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // discard all my memory
        this.discard();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // if needed, recover memory
        this.recover();
    }

    /**
     * With data, lets the subclass release its elements through clear and calls weaken on the
     * data; the array reference is kept. Without data, the grid is reset to empty.
     */
    void discard() {
        if(this.aData != null) {
            this.clear(this.aBroadcastChannels);
            this.aData.weaken();

        } else {
            this.aBroadcastChannels = this.emptyMulti();
        }
    }

    /**
     * Does nothing without data. Otherwise it resizes an empty grid to the data's row count,
     * strengthens the data and runs a full update to rebuild the elements.
     */
    void recover() {
        if(this.aData != null) {
            if(this.aBroadcastChannels.length == 0) {
                this.aBroadcastChannels = this.createMulti(this.aData.rows.length);
            }

            this.aData.strengthen();

            this.onBroadcastDataUpdate(this.aData);
        }
    }

    private ClearPressedCallback aClearPressedCallback;

    public void pause() {
        // ignore
    }

    /**
     * pause keeps everything as it is; resume only forces a repaint.
     */
    public void resume() {
        this.invalidate();
    }

    public int getGenreMask() {
        return this.aGenreMask;
    }

    /**
     * Repaints only when the mask actually changes.
     */
    public void setGenreMask(int aMask) {
        if(this.aGenreMask != aMask) {
            this.aGenreMask = aMask;
            this.invalidate();
        }
    }

    protected Rect aRect = new Rect();

    /**
     * Fills aDrawables from index 0 in a fixed order (rating, live, tip, new, then the technical
     * flags) and returns how many icons apply. Entries past that count still hold drawables from
     * earlier calls, so only the first count entries are valid; a null broadcast gives 0.
     */
    protected int mapFacts(BroadcastNG aCurrent) {
        int aCount = 0;

        if(aCurrent != null) {
            if(aCurrent.rating > 0) {
                // The rating icon is one shared drawable, so the level set here holds until
                // mapFacts runs for another broadcast.
                aFactsRating.setLevel(aCurrent.rating);
                aDrawables[aCount] = aFactsRating;
                ++aCount;
            }

            if((aCurrent.flags & BroadcastNG.FLAG_IS_LIVE) != 0) {
                aDrawables[aCount] = aFactsLive;
                ++aCount;
            }

            if((aCurrent.flags & BroadcastNG.FLAG_IS_TIP) != 0) {
                aDrawables[aCount] = aFactsTip;
                ++aCount;
            }

            if((aCurrent.flags & BroadcastNG.FLAG_IS_NEW) != 0) {
                aDrawables[aCount] = aFactsNew;
                ++aCount;
            }

            if((aCurrent.flags & BroadcastNG.FLAG_IS_STEREO) != 0) {
                aDrawables[aCount] = aFactsStereo;
                ++aCount;
            }

            if((aCurrent.flags & BroadcastNG.FLAG_IS_DOLBY) != 0) {
                aDrawables[aCount] = aFactsDolby;
                ++aCount;
            }

            if((aCurrent.flags & BroadcastNG.FLAG_IS_SUBTITLE) != 0) {
                aDrawables[aCount] = aFactsSubtitle;
                ++aCount;
            }

            if((aCurrent.flags & BroadcastNG.FLAG_IS_HDTV) != 0) {
                aDrawables[aCount] = aFactsHD;
                ++aCount;
            }

            if((aCurrent.flags & BroadcastNG.FLAG_IS_WIDESCREEN) != 0) {
                aDrawables[aCount] = aFacts169;
                ++aCount;
            }

            if((aCurrent.flags & BroadcastNG.FLAG_IS_BLACK_WHITE) != 0) {
                aDrawables[aCount] = aFactsBlackAndWhite;
                ++aCount;
            }

            if((aCurrent.flags & BroadcastNG.FLAG_IS_DUAL_CHANNEL) != 0) {
                aDrawables[aCount] = aFactsDualChannel;
                ++aCount;
            }

            if((aCurrent.flags & BroadcastNG.FLAG_IS_AUDIO_COMMENT) != 0) {
                aDrawables[aCount] = aFactsAudioComment;
                ++aCount;
            }

            if((aCurrent.flags & BroadcastNG.FLAG_IS_OMU) != 0) {
                aDrawables[aCount] = aFactsOmu;
                ++aCount;
            }

            if((aCurrent.flags & BroadcastNG.FLAG_IS_VPS) != 0) {
                aDrawables[aCount] = aFactsVPS;
                ++aCount;
            }
        }
        return aCount;
    }

    /**
     * The line height is the first icon's scaled height plus padding. Lines are added while
     * they fit in aMaxHeight, and the result is 0 if not even one fits. Example: 20 + 4 = 24 per
     * line with max 50 allows two lines, giving 48.
     */
    protected int calculateFactsHeight(BroadcastNG aCurrent, int aWidth, int aMaxHeight) {
        int aResult;

        // A non-positive width, or a broadcast with no icons, needs no space.
        if(aWidth <= 0) {
            aResult = 0;
        } else {

            final int aCount = this.mapFacts(aCurrent);
            if(aCount > 0) {
                // Icons are sized by the global scale only when aGlobalScaleAware is set, the same
                // rule drawFacts uses.
                final float s = aGlobalScaleAware ? aGlobalScale : 1.0f;
                // The first icon's scaled height plus padding serves as the height of every line.
                int aHeight = Math.round(this.aDrawables[0].getIntrinsicHeight() * FACTS_SCALE * s) + this.aFactsPadding;
                if(aMaxHeight < aHeight) {
                    return 0;
                }

                aResult = aHeight;

                int d = 0;
                for(int i = 0; i < aCount; i++) {
                    final Drawable aDraw = this.aDrawables[i];
                    final int w = Math.round(aDraw.getIntrinsicWidth() * FACTS_SCALE * s);
                    // The next icon starts a new line when it would pass aWidth; counting stops
                    // when another line would go past aMaxHeight, and the remaining icons are not
                    // measured.
                    if(d + w > aWidth) {
                        if(aResult + aHeight > aMaxHeight) {
                            break;
                        }
                        aResult += aHeight;

                        d = 0;
                    }

                    // Each icon takes its width plus padding, the last one on a line included.
                    d += w + this.aFactsPadding;
                }
            } else {
                aResult = 0;
            }
        }

        return aResult;
    }

    /**
     * Draws the icons from mapFacts left to right and wraps rows by translating the canvas, so
     * each drawable draws at the origin of its own bounds; the caller's canvas state is restored
     * at the end.
     */
    protected void drawFacts(BroadcastNG aCurrent, Canvas aCanvas, int aWidth, int aHeight) {
        if(aWidth > 0 && aHeight > 0) {
            int i, w;
            Drawable aDraw;

            float s = aGlobalScaleAware ? aGlobalScale : 1.0f;

            final int aCount = this.mapFacts(aCurrent);
            if(aCount > 0) {
                aCanvas.save();
                // The first row is pushed down by one padding, and y starts at the same padding so
                // the height checks include it.
                aCanvas.translate(0, this.aFactsPadding);

                i = 0;

                Drawable aRef = this.aDrawables[i];
                // The first icon's height is used as the height of every row.
                int h = Math.round(aRef.getIntrinsicHeight() * FACTS_SCALE * s);

                int y = this.aFactsPadding;
                int x = 0;

                // Icons wrap onto further rows while those rows fit within aHeight.
                for(i = 0; i < aCount && (y + h) < aHeight; i++) {
                    aDraw = this.aDrawables[i];

                    w = Math.round(aDraw.getIntrinsicWidth() * FACTS_SCALE * s);
                    // An icon that does not fit the remaining width starts a new row.
                    if(x + w > aWidth) {
                        // Moves back to the left edge by the x reached so far and down by one row.
                        aCanvas.translate(-x, h + this.aFactsPadding);
                        y += h + this.aFactsPadding;
                        x = 0;
                        // With h 24, padding 5 and aHeight 60, rows start at y 5 and 34 (34 + 24 =
                        // 58 < 60); a third row at 63 stops the loop.
                        if((y + h) >= aHeight) {
                            break;
                        }
                    }

                    // Drawn at the current translation; the drawable's own bounds give its size.
                    aDraw.draw(aCanvas);

                    aCanvas.translate(w + this.aFactsPadding, 0);
                    x += w + this.aFactsPadding;
                }

                aCanvas.restore();
            }
        }
    }

    @Override
    public void computeScroll() {
        super.computeScroll();

        if(!this.isScrolling()) {
            final long aRefresh = this.calculateNextRefresh();
            if(aRefresh > 0) {
                this.postInvalidateDelayed(aRefresh);
            }
        }
    }

    protected long calculateNextRefresh() {
        return -1;
    }

    protected ListingAdsNG aListingAds;

    public void setListingAds(final ListingAdsNG aListingAds) {
        this.aListingAds = aListingAds;
    }

    public void setWatchItemHighlightEnabled(boolean aFlag) {
        if(this.aWatchItemHighlightEnabled != aFlag) {
            this.aWatchItemHighlightEnabled = aFlag;
            this.invalidate();
        }
    }

    protected boolean aKeepState;

    public void markKeepState() {
        this.aKeepState = true;
    }

    /**
     * Empty base type for grid elements; it serves as the bound of T.
     */
    static abstract class AbstractBroadcastElement {
    }

    /**
     * Posted by onPressedAt; it holds a clone of the temporary marker, so later touches cannot
     * change it.
     */
    private class DelayedPressedCallback implements Runnable {
        private BroadcastMarker aMarker;

        public DelayedPressedCallback(final BroadcastMarker aMarker) {
            super();
            this.aMarker = aMarker.clone();
        }

        @Override
        public void run() {
            // Drops the view's reference first, so a later onPressedAt or clearPressed does not
            // try to remove a callback that has already run.
            AbstractBroadcastViewPhone.this.aDelayedPressedCallback = null;
            // Applies only if the marker still fits the current channel arrays, since setData may
            // have replaced them during the delay.
            if(this.aMarker.fits(this.aMarker.source, AbstractBroadcastViewPhone.this.aBroadcastChannels)) {
                if(!AbstractBroadcastViewPhone.this.aPressed.isEmpty()) {
                    AbstractBroadcastViewPhone.this.invalidate(AbstractBroadcastViewPhone.this.aPressed);
                }
                AbstractBroadcastViewPhone.this.aPressed.set(this.aMarker);
                AbstractBroadcastViewPhone.this.invalidate(this.aMarker);
            }
        }
    }

    /**
     * A single instance, removed and reposted by onPressedAt and clearPressed; it repaints before
     * clearing so the old cell's position is still known.
     */
    private class ClearPressedCallback implements Runnable {
        @Override
        public void run() {
            AbstractBroadcastViewPhone.this.invalidate(AbstractBroadcastViewPhone.this.aPressed);
            AbstractBroadcastViewPhone.this.aPressed.clear();
        }
    }

    /**
     * Caches the first drawable returned by getDrawable, with bounds scaled by FACTS_SCALE and the
     * global scale; later scale changes do not resize it.
     */
    protected static class ImageSpan extends android.text.style.ImageSpan {

        public ImageSpan(Context context, @DrawableRes int resourceId) {
            super(context, resourceId);
        }

        public ImageSpan(Drawable d, int verticalAlignment) {
            super(d, verticalAlignment);
        }

        private Drawable aDrawable;

        @Override
        public Drawable getDrawable() {
            if(aDrawable != null) {
                return aDrawable;
            } else {
                // This local shadows the field; it is stored into the field below.
                Drawable aDrawable = super.getDrawable();

                if(aDrawable != null) {
                    // For example, an intrinsic width of 40 × 0.5 × 1.3 gives bounds 26 px wide.
                    aDrawable.setBounds(0, 0, Math.round(aDrawable.getIntrinsicWidth() * FACTS_SCALE * AbstractBroadcastViewPhone.aGlobalScale), Math.round(aDrawable.getIntrinsicHeight() * FACTS_SCALE * AbstractBroadcastViewPhone.aGlobalScale));
                }

                this.aDrawable = aDrawable;
                return aDrawable;
            }
        }

        /**
         * The cast truncates: 45 × 0.5 × 1.1 = 24.75 gives 24.
         */
        public int getScaledWidth() {
            return (int) (this.getDrawable().getIntrinsicWidth() * FACTS_SCALE * aGlobalScale);
        }

        public int getScaledHeight() {
            return (int) (this.getDrawable().getIntrinsicHeight() * FACTS_SCALE * aGlobalScale);
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            // Reads the cached field directly, so getDrawable must have run first; the platform's
            // DynamicDrawableSpan.getSize calls it while the text is measured, which happens
            // before drawing.
            Drawable b = this.aDrawable;

            canvas.save();
            // aligns the drawable's bottom with the baseline
            int transY = y - b.getBounds().bottom;

            canvas.translate(x, transY);
            b.draw(canvas);
            canvas.restore();

        }
    }
}

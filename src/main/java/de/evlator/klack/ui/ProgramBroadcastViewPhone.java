/*
 * Draws a vertically scrolling list of broadcast tiles: each has an image or channel-logo column
 * on the left and, on the right, a wrapped text block, a genre marker and a live progress bar.
 * Incoming data builds BroadcastElement frames in aBroadcastChannels. relayout then stacks them at
 * a fixed row height, builds text lazily near the viewport, queues images and places ad child
 * views between tiles. onDraw paints only the tiles that meet the clip. A requested scroll time is
 * parked in aLocalScrollToTime and retried on data updates, layout passes and computeScroll. For
 * current/next data, a row can be dragged sideways to reveal neighbouring broadcasts and pick a
 * new time.
 */
package de.evlator.klack.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.v7.content.res.AppCompatResources;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.OverScroller;

import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.app.AbstractKlackActivity;
import de.evlator.gong.model.Channel;
import de.evlator.gong.model.Genre;
import de.evlator.gong.model.broadcast.BroadcastChannelNG;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.IBroadcastLoadDirectionAdapter;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.gong.model.session.ListingAdsNG;
import de.evlator.graphics.NinePatchBitmapFactory;
import de.evlator.graphics.NoInstrinctSizeDrawable;
import de.evlator.klack.app.AbstractBroadcastActivityPhone;
import de.evlator.klack.app.AbstractKlackActivityPhone;
import de.evlator.klack.model.ImageHandlerNG;
import de.evlator.klack.model.session.Session;
import de.evlator.text.style.ColorSpan;
import de.evlator.text.style.ParagraphLineHeightSpan;
import de.evlator.tele.ui.text.style.TextSizeSpan;
import de.evlator.text.style.TypefaceSpan;
import de.evlator.ui.util.AttributeSetHelper;
import de.evlator.ui.util.GraphicUtils;
import de.evlator.ui.util.MetricUtil;
import de.evlator.ui.util.TextLayoutHelper;
import de.evlator.ui.util.TypefaceCache;
import de.evlator.util.Helper;
import de.evlator.tele.util.IntSet;
import de.evlator.util.Log;
import de.evlator.util.ShortSparseArray;
import de.jalvevia.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

public class ProgramBroadcastViewPhone extends AbstractBroadcastViewPhone<ProgramBroadcastViewPhone.BroadcastElement> implements IBroadcastLoadDirectionAdapter, ListingAdsNG.IOnAdStateChangeListener {

    /**
     * Paints a top-to-bottom gradient between the two colors into a bitmap one pixel wide and
     * aRowHeight pixels tall, then wraps that bitmap as a nine-patch. Because the gradient is
     * rendered at its final height, it is never resampled vertically and only the width is
     * stretched. The result depends on aRowHeight being set when this runs.
     */
    @Override
    final Drawable createTileDrawable(int aColorTileGradientUpper, int aColorTileGradientLower) {
        // Dithering is requested so the gradient is drawn with less banding.
        final GradientDrawable lTileMain = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { aColorTileGradientUpper, aColorTileGradientLower });
        lTileMain.setDither(true);
        // top and bottom offset decrease the gradient size. use our pre calculated middle height to
        // have a bitmap of a corresponding size
        lTileMain.setBounds(0, 0, 1, aRowHeight - 0);
        // create a bitmap of corresponding size to prevent scaling/stretching of the gradient
        final Bitmap lDrawableAsBitmap = Bitmap.createBitmap(1, aRowHeight, Bitmap.Config.ARGB_8888);
        // Tagging the bitmap with the display density keeps the framework from rescaling it when
        // it is drawn on this screen.
        lDrawableAsBitmap.setDensity(getResources().getDisplayMetrics().densityDpi);
        final Canvas lBitmapCanvas = new Canvas(lDrawableAsBitmap);
        lTileMain.draw(lBitmapCanvas);
        // create the stretchable bitmap drawable
        final NinePatchDrawable lRetval = NinePatchBitmapFactory.createNinePatchDrawable(getResources(), lDrawableAsBitmap, 0, aRowHeight - 0 - 1, 1, aRowHeight + 0, 0, 0, 0, 0);
        // The target density matches the bitmap density set above, so the nine-patch is drawn at
        // one bitmap pixel per screen pixel.
        lRetval.setTargetDensity(getResources().getDisplayMetrics().densityDpi);
        // done 
        return lRetval;
    }

    /**
     * Marker thickness in dp; the constructor converts it into aColorMarkerWidth pixels.
     */
    static final int LINE_WIDTH = 2;

    /**
     * Shared zero-length arrays returned by create, createMulti, empty and emptyMulti. relayout
     * compares aBroadcastChannels with EMPTY_CHANNELS by identity, so an empty channel array must
     * be this instance for that check to match.
     */
    private static final BroadcastElement[] EMPTY          = new BroadcastElement[0];
    private static final BroadcastElement[][] EMPTY_CHANNELS = new BroadcastElement[0][];

    /**
     * Sizes in dp, converted to pixels with MetricUtil.dpToPx in the constructor. ELEMENT_SPACING
     * is the extra line height placed before the title, the subtitle and the extra text.
     */
    private static final float DEFAULT_TEXT_SIZE   = 13.0f;
    private static final float DEFAULT_TITLE_SIZE  = 16.0f;
    private static final float ELEMENT_SPACING     = 2.0f;

    /**
     * Total content height in pixels, computed by relayout. It includes ads and the gaps between
     * items but not a trailing gap. getScrollMaxY subtracts the view height from it, and while
     * data is loading it is only allowed to grow.
     */
    private int aBottom = 0;

    /**
     * Fill colors for the left image column and the tile body. Both come from styled attributes
     * and stay 0 when the view is created without an AttributeSet.
     */
    private int aColorImageBackground;
    private int aColorTileBackground;

    /**
     * Pending scroll target as a broadcast start time, in the same seconds scale as
     * BroadcastNG.time, or -1 when nothing is pending. It is retried from onBroadcastDataUpdate,
     * onLayout and computeScroll. setData drops it, and so does a scroll change reported while
     * scrolling is still active.
     */
    private int aLocalScrollToTime = -1;

    /**
     * Drag state for sliding a current/next row sideways. After release, aDragScroller animates
     * aDragX; computeScroll reads it and, once the animation is finished, resets the drag and
     * reports aDragTarget.
     */
    private OverScroller aDragScroller;
    private Drawable aDragSliderEven;
    /**
     * Horizontal offset of the dragged row in pixels, clamped to [aDragMin, aDragMax]. A positive
     * value moves the row right and reveals the previous broadcast; a negative value reveals the
     * next one.
     */
    private int aDragX;
    /**
     * Index into aBroadcastChannels of the row under the finger, or -1 when the touch did not
     * start on a row or the drag has ended.
     */
    private int aDragRow;
    /**
     * Index 0 holds the previous broadcast of the dragged row and index 1 the next one, both built
     * when a drag starts. A slot stays null when that neighbour does not exist, and onDraw then
     * does not shift the row in that direction.
     */
    private BroadcastElement[] aDragElements = new BroadcastElement[2];
    private BroadcastNG[] aDragBroadcasts  = new BroadcastNG[2];
    private boolean aDragging;
    private VelocityTracker aDragVelocityTracker;
    /**
     * Broadcast to select when the settle animation ends; null when the row should only animate to
     * its resting offset.
     */
    private BroadcastNG aDragTarget;
    /**
     * Drag bounds computed at drag start from the width and the orientation: aDragMin is the
     * negative bound and aDragMax the positive one.
     */
    private int aDragMin;
    private int aDragMax;

    /**
     * Ad slot indices that already have a child view or were requested once; -1 stands for the
     * footer ad. getAdView checks this set before creating a view, and clearAds empties it.
     */
    private IntSet aAdViews = new IntSet(0, 4);

    /**
     * Queues image loads for tiles. It must be registered with ImageHandlerNG, which
     * onAttachedToWindow does, before addImage queues anything.
     */
    private ImageAdapter aImageAdapter = new ImageAdapter();

    /**
     * Posted from threads other than the main thread, so that relayout, which moves ad child views
     * and changes the scroll bounds, runs on the main thread. It invalidates only when relayout
     * reports a change.
     */
    private Runnable aRelayoutRunnable = new Runnable() {
        @Override
        public void run() {
            if(relayout())
                invalidate();
        }
    };

    /**
     * Last touch position. ACTION_MOVE measures the drag against it and then moves it to the new
     * event point, so each move adds only its own delta.
     */
    private PointF aTouchPoint = new PointF();

    /**
     * Play badge drawn over the image or logo of broadcasts that report a valid trailer.
     */
    private final Drawable aVideoIcon;

    /**
     * Scratch rects and paints for the genre marker strips, reused for every tile so drawing does
     * not allocate them.
     */
    Rect aHorizontalLine = new Rect();
    Rect aVerticalLine = new Rect();
    Paint aPaintVer = new Paint();
    Paint aPaintHor = new Paint();
    /**
     * Two-stop gradient colors: slot 0 is set per tile to the genre color, and slot 1 is fixed to
     * transparent in the constructor.
     */
    int[] aGradiantColors; 
    Shader aShaderHor;
    Shader aShaderVer;
    float[] aGradiantFlow = new float[] {0f, 1f};
    /**
     * Marker thickness and tile border in pixels, both overwritten in the constructor from dp
     * values. Each marker strip is drawn aColorMarkerWidth + aTileBorder thick.
     */
    int aColorMarkerWidth = 1;
    int aTileBorder = 0;

    /**
     * Color of the unfilled track of the progress bar and color of its elapsed part.
     */
    private int aColorTimeLine;
    private int aColorTimeLineProgress;
    /**
     * aTimeProgressBorder also serves as the vertical gap between stacked tiles and ads, and as
     * the horizontal gap between a dragged row and its neighbour.
     */
    private int aTimeProgressBorder;
    private int aTimeProgressHeight;
    /**
     * Progress bar rectangle at the origin, aImageColumn wide and 4dp tall; drawElement translates
     * it into the text column.
     */
    private Rect aTimeProgress;

    /**
     * Channel logos keyed by channel id, filled lazily by getChannelDrawable. A null logo is
     * cached too, so a channel without a drawable is not asked again.
     */
    protected ShortSparseArray<Drawable> aChannelDrawables;

    /**
     * Used only to test whether a broadcast is on the user's watch list when the tile state is
     * chosen.
     */
    private AbstractSession aSession;
    private Object aSpanBold1;
    private Object aSpanBold2;
    private Object aSpanTitleSize;
    private Object aSpanNewLineBeforeTitle;
    private Object aSpanNewLineBeforeSubTitle;
    private Object aSpanNewLineBeforeGenreCountryYear;
    private int aColorTimeLineText;
    private int aColorTitle;
    private Object aSpanTimeLineTextColor;
    private Object aSpanTitleColor;
    /**
     * Width in pixels of the left image column (104dp). Taps left and right of it are handled
     * differently, and the text width is the view width minus this column and the horizontal text
     * padding.
     */
    private int aImageColumn;
    private float aDefaultTitleSize;
    /**
     * Orientation seen by the last relayout. A difference makes relayout drop every text layout so
     * that it is rebuilt for the new width.
     */
    private int aUsedOrientation;//landscape or portrait

    public ProgramBroadcastViewPhone(final Context pContext) {
        this(pContext, null);
    }

    public ProgramBroadcastViewPhone(final Context pContext, final AttributeSet pAttrs) {
        this(pContext, pAttrs, 0);
    }

    /**
     * Reads the theme colors, then sets up the scroller, icons, paints and reusable spans, and
     * reads the row height. aDefaultTextSize and aDefaultTitleSize must be assigned before the
     * final global-scale step, because setGlobalParams builds the title span from
     * aDefaultTitleSize.
     */
    public ProgramBroadcastViewPhone(final Context pContext, final AttributeSet pAttrs, final int pDefStyle) {
		super(pContext, pAttrs, pDefStyle);

        // Colors are read only when attributes are given; with a null AttributeSet the color
        // fields keep their default of 0.
        if (pAttrs != null) {
            final AttributeSetHelper ash1 = new AttributeSetHelper();
            ash1.add(R.attr.timeLineTextColor);
            ash1.add(R.attr.tileBackgroundColor);
            ash1.add(R.attr.imageBackgroundColor);
            ash1.add(R.attr.timeLineColor);
            ash1.add(R.attr.timeLineColorProgress);
            ash1.add(R.attr.textColorTitle);

            // The helper gathers the attribute ids for a single styled lookup, and indexOf gives
            // the slot each id occupies in the returned TypedArray.
            final TypedArray a1 = ash1.obtainStyledAttributes(getContext(), pAttrs);
            aColorTimeLineText        = a1.getColor(ash1.indexOf(R.attr.timeLineTextColor), getResources().getColor(R.color.white));
            aColorTileBackground      = a1.getColor(ash1.indexOf(R.attr.tileBackgroundColor), getResources().getColor(R.color.tele_darkgray));
            aColorImageBackground     = a1.getColor(ash1.indexOf(R.attr.imageBackgroundColor), getResources().getColor(R.color.black));
            aColorTimeLine            = a1.getColor(ash1.indexOf(R.attr.timeLineColor), getResources().getColor(R.color.tele_medium_gray));
            aColorTimeLineProgress    = a1.getColor(ash1.indexOf(R.attr.timeLineColorProgress), getResources().getColor(R.color.time_line_progress));
            aColorTitle               = a1.getColor(ash1.indexOf(R.attr.textColorTitle), getResources().getColor(R.color.white));

            // A TypedArray must be recycled after reading so the framework can reuse it.
            a1.recycle();
        }

        aDragScroller = new OverScroller(pContext);
        // init drag drawables
        aDragSliderEven = pContext.getResources().getDrawable(R.drawable.drag_slider_even);

        // Edge glow and overscroll are disabled for this list.
        setOverScrollMode(OVER_SCROLL_NEVER);
        setDontLimitChildren(true);

        aVideoIcon = AppCompatResources.getDrawable(pContext, R.drawable.ic_play_small);

        // 6dp of padding around the text block on all four sides. relayout adds top and bottom to
        // the layout height, and left and right narrow the text width.
        aTextPad.set(MetricUtil.dpToPx(6.0f, pContext), MetricUtil.dpToPx(6.0f, pContext), MetricUtil.dpToPx(6.0f, pContext), MetricUtil.dpToPx(6.0f, pContext));
        aImageColumn = Math.round(getResources().getDisplayMetrics().density * 104.0f);

        // init paints
        final Typeface robotoLight = TypefaceCache.getAssetTypeface(pContext, "roboto", Typeface.NORMAL);
        mTextPaint.setTypeface(robotoLight);
        mTextPaint.setTextSize(MetricUtil.dpToPx(DEFAULT_TEXT_SIZE, pContext));
        mPaintExtra.setTypeface(robotoLight);

        aTimeProgress = new Rect();
        aTimeProgress.set(0, 0, aImageColumn, MetricUtil.dpToPx(4, pContext));
        aTimeProgressBorder = MetricUtil.dpToPx(2.0f, pContext);
        aTimeProgressHeight = aTimeProgress.height();

        final Typeface robotoBold   = TypefaceCache.getAssetTypeface(pContext, "roboto", Typeface.BOLD);
        // Two separate bold span objects are needed because calling setSpan with an object already
        // attached to the same text moves that span instead of adding a second range. buildLayout
        // uses aSpanBold1 for the time range and aSpanBold2 for the title.
        aSpanBold1 = new TypefaceSpan(robotoBold);
        aSpanBold2 = new TypefaceSpan(robotoBold);
        aSpanTitleSize = new TextSizeSpan(MetricUtil.dpToPx(DEFAULT_TITLE_SIZE, pContext));
        // Three spacing spans, for the same reason; buildLayout attaches each one to its own line
        // break, before the title, the subtitle and the extra text.
        aSpanNewLineBeforeTitle = new ParagraphLineHeightSpan(MetricUtil.dpToPx(ELEMENT_SPACING, pContext));
        aSpanNewLineBeforeSubTitle = new ParagraphLineHeightSpan(MetricUtil.dpToPx(ELEMENT_SPACING, pContext));
        aSpanNewLineBeforeGenreCountryYear = new ParagraphLineHeightSpan(MetricUtil.dpToPx(ELEMENT_SPACING, pContext));
        // The color spans are created after the colors are read, so they carry the themed values.
        aSpanTimeLineTextColor = new ColorSpan(aColorTimeLineText);
        aSpanTitleColor = new ColorSpan(aColorTitle);

        aSession = AbstractSession.getInstance();

        // Fixed height of every tile in pixels. relayout, drawing, scroll estimates and image
        // fitting all rely on it.
        aRowHeight = (int) pContext.getResources().getDimension(R.dimen.rasterVerticalRowSizeProgramWithSubTitle);

        aColorMarkerWidth = MetricUtil.dpToPx(LINE_WIDTH,getContext()); 
        aTileBorder = MetricUtil.dpToPx(1, getContext());
        aGradiantColors = new int[2];
        aGradiantColors[1] = pContext.getResources().getColor(R.color.transparent);

        aDefaultRowHeight = aRowHeight;

        // calc default text sizes from dp
        aDefaultTextSize  = MetricUtil.dpToPx(DEFAULT_TEXT_SIZE, pContext);
        // Unscaled title size in pixels; setGlobalParams multiplies it by the global scale.
        aDefaultTitleSize = MetricUtil.dpToPx(DEFAULT_TITLE_SIZE, pContext);

        // apply global scale if aware
        if(aGlobalScaleAware)
            updateGlobalScaledValues();
        else
            setGlobalParams(pContext, false);
	}

    /**
     * Rebuilds the title size span after the superclass updates the shared parameters. With
     * pUpdate false the scale is 1; otherwise aGlobalScale applies. For example, a 16dp title at
     * density 2 is 32px, and with a scale of 1.25 the span becomes 40px. Existing layouts keep the
     * old span object, so the new size appears only in layouts built afterwards.
     */
    @Override
    protected void setGlobalParams(final Context pContext, final boolean pUpdate) {
        super.setGlobalParams(pContext, pUpdate);

        final float lGlobalScale = pUpdate ? aGlobalScale : 1.0f;
        aSpanTitleSize          = new TextSizeSpan  (aDefaultTitleSize  * lGlobalScale);
    }
    /**
     * Points both marker paints at new gradients that start in pColor and fade to transparent over
     * aRowHeight - aTileBorder pixels, one horizontally and one vertically. CLAMP keeps everything
     * past that length transparent; for a 120px row with a 2px border the fade ends at 118px. Each
     * call allocates two shaders, and drawElement calls it once per drawn tile.
     */
    private void setGenreColorIndicator(int pColor)
    {
    	aGradiantColors[0] = pColor;
    	aShaderHor = new LinearGradient(0, 0, aRowHeight-  aTileBorder, 0,  aGradiantColors,  aGradiantFlow, Shader.TileMode.CLAMP);
    	aShaderVer = new LinearGradient(0, 0, 0, aRowHeight - aTileBorder, aGradiantColors, aGradiantFlow, Shader.TileMode.CLAMP);
    	aPaintHor.setShader( aShaderHor);
    	aPaintVer.setShader( aShaderVer);
    }

    /**
     * Builds the tile background as a state list. StateListDrawable picks the first entry whose
     * states are all present, so the pressed entries come first and EMPTY_STATE_SET comes last as
     * the catch-all. For example, FOCUSED_STATE_SET from drawElement falls through to the empty
     * color, and ENABLED_SELECTED_STATE_SET matches the SELECTED entry. The overlay is an empty
     * state list.
     */
    @Override
    protected boolean createDrawables() {
        // create new drawables
        final StateListDrawable lOverlay = new StateListDrawable();
        final StateListDrawable lCenter = new StateListDrawable();
        final ColorDrawable lPressed = new ColorDrawable(aColorTilePressed);

        // state list for vertical list
        lCenter.addState(PRESSED_ENABLED_FOCUSED_SELECTED_STATE_SET, lPressed);
        lCenter.addState(PRESSED_SELECTED_STATE_SET, lPressed);
        lCenter.addState(PRESSED_ENABLED_STATE_SET, lPressed);
        lCenter.addState(SELECTED_STATE_SET, new ColorDrawable(aColorTileSelected));

        // add empty / default
        lCenter.addState(EMPTY_STATE_SET, new ColorDrawable(aColorTileEmpty));

        // reset state
        lCenter.setState(SELECTED_STATE_SET);
        lCenter.setState(EMPTY_STATE_SET);

        // assign to corresponding image
        aTileMain = lCenter;
        aTileOverlay = lOverlay;

        return true;
    }

    /**
     * Centres pDrawable in a pWidth × aRowHeight box after scaling it with
     * GraphicUtils.measureScale against half that box. For example, if the scale for a 64×64 icon
     * comes out as 0.5, the icon is drawn at 32×32 and, in a 208×120 box, placed at (88, 44).
     */
    private void updateBounds(final Drawable pDrawable, final int pWidth) {
        final int lIconWidth = pDrawable.getIntrinsicWidth();
        final int lIconHeight = pDrawable.getIntrinsicHeight();
        final float lMinHeight = aRowHeight * 0.5f;
        final float lMinWidth = pWidth * 0.5f;
        final float lScale = GraphicUtils.measureScale(lMinWidth, lMinHeight, lIconWidth, lIconHeight);

        final int lDrawWidth = Math.round(lIconWidth * lScale);
        final int lDrawHeight = Math.round(lIconHeight * lScale);

        final int lOffsetX = (int) ((pWidth - lDrawWidth) / 2.0f);
        final int lOffsetY = (int) ((aRowHeight - lDrawHeight) / 2.0f);

        pDrawable.setBounds(lOffsetX, lOffsetY, lDrawWidth + lOffsetX, lDrawHeight + lOffsetY);
    }

    /**
     * Places the channel logo, the optional video badge and the logo background in a pWidth-wide
     * tile. The logo is scaled against 70% of the width and 70% of the row height after a 3dp
     * margin is removed at top and bottom. It is then centred horizontally and centred vertically
     * between those margins.
     */
    private void updateBounds(final Drawable pChannelDrawable, final Drawable pBackgroundDrawable, final Drawable pVideoIcon, final int pWidth) {
        final int lMargin = MetricUtil.dpToPx(3, getContext());
        final int lIconWidth = pChannelDrawable.getIntrinsicWidth();
        final int lIconHeight = pChannelDrawable.getIntrinsicHeight();
        final float lMinHeight = (aRowHeight - lMargin * 2) * 0.7f;
        final float lMinWidth = pWidth * 0.7f;
        final float lLogoScale = GraphicUtils.measureScale(lMinWidth, lMinHeight, lIconWidth, lIconHeight);

        final int lLogoDrawWidth = Math.round(lIconWidth * lLogoScale);
        final int lLogoDrawHeight = Math.round(lIconHeight * lLogoScale);

        final int lLogoOffsetX = (int) ((pWidth - lLogoDrawWidth) / 2.0f);
        final int lLogoOffsetY = (int) ((aRowHeight - lMargin * 2 - lLogoDrawHeight) / 2.0f + lMargin);

        pChannelDrawable.setBounds(lLogoOffsetX, lLogoOffsetY, lLogoOffsetX + lLogoDrawWidth, lLogoOffsetY + lLogoDrawHeight);

        if (pVideoIcon != null) {
            // The badge is scaled against half the logo width and the full logo height, then
            // centred on the logo; with a null badge only the logo and the background are placed.
            final float lVideoIconScale = GraphicUtils.measureScale(lLogoDrawWidth / 2, lLogoDrawHeight, pVideoIcon.getIntrinsicWidth(), pVideoIcon.getIntrinsicHeight());

            final int lVideoIconDrawWidth = Math.round(pVideoIcon.getIntrinsicWidth() * lVideoIconScale);
            final int lVideoIconDrawHeight = Math.round(pVideoIcon.getIntrinsicHeight() * lVideoIconScale);

            final int lIconOffsetX = (int) (lLogoOffsetX + (lLogoDrawWidth - lVideoIconDrawWidth) / 2.0f);
            final int lIconOffsetY = (int) (lLogoOffsetY + (lLogoDrawHeight - lVideoIconDrawHeight) / 2.0f);

            pVideoIcon.setBounds(lIconOffsetX, lIconOffsetY, lIconOffsetX + lVideoIconDrawWidth, lIconOffsetY + lVideoIconDrawHeight);
        }

        // The background takes 85% of the width, and the smaller of 85% of the inner height and
        // 1.2 times the drawn logo height; it is centred on the full row, not on the inner
        // margins.
        final int lBackgroundMinWidth = Math.round(pWidth * 0.85f);
        final int lBackgroundMinHeight = Math.round(Math.min((aRowHeight - lMargin * 2) * 0.85f, lLogoDrawHeight * 1.2f));

        final int lBackgroundOffsetX = (int) ((pWidth - lBackgroundMinWidth) / 2.0f);
        final int lBackgroundOffsetY = (int) ((aRowHeight - lBackgroundMinHeight) / 2.0f);

        pBackgroundDrawable.setBounds(lBackgroundOffsetX, lBackgroundOffsetY, lBackgroundOffsetX + lBackgroundMinWidth, lBackgroundOffsetY + lBackgroundMinHeight);
    }

    /**
     * The vertical scroll range comes from the content height set by relayout. With aBottom 3000
     * and a view 800 tall the maximum is 2200, and content shorter than the view gives 0.
     */
    @Override
    protected int getScrollMaxY() {
        return Math.max(aBottom - getHeight(), 0);
    }

    /**
     * The list never scrolls horizontally; row dragging is handled separately in onTouchEvent.
     */
    @Override
    protected int getScrollMaxX() {
        return 0;
    }

    @Override
    protected int getChannelCount() {
        // a single channel list shows one row per broadcast
        if(aData != null && aData.type == BroadcastDataNG.TYPE_PROGRAM_BY_STATION && aData.rows.length == 1 && aData.rows[0] != null)
            return aData.rows[0].broadcasts.length;
        return super.getChannelCount();
    }

    /**
     * Any running fling is stopped first, so the jump to the top is not overridden by the ongoing
     * scroll; the horizontal position is kept.
     */
    @Override
    public void scrollToBegin() {
        stopScroll();
        buddyScrollTo(getScrollX(), 0);
    }

    /**
     * Only records the target; scrollToTime does the seek once data and layout allow it. With
     * pForce the list also jumps to the top.
     */
    @Override
    protected void doScrollToTime(final int pScrollToTime, final boolean pForce) {
        aLocalScrollToTime = pScrollToTime;
        if(pForce)
            scrollToBegin();
    }

    /**
     * Seeks to a broadcast start time according to the data type. With no data or current/next
     * data there is nothing to search, so only a forced call resets the list to the top. Station
     * programs search their single row for the broadcast running at that time. Genre, search and
     * topic lists hold one broadcast per row and are searched for the row that matches or precedes
     * the time. When the seek cannot finish yet, the time stays in aLocalScrollToTime for a later
     * retry.
     */
    @Override
    public void scrollToTime(final int pScrollToTime, final boolean pForce) {
        if(aData == null || aData.type == BroadcastDataNG.TYPE_CURRENT_NEXT) {
            if(pForce)
                scrollToBegin();
        }
        else if(aData.type == BroadcastDataNG.TYPE_PROGRAM_BY_STATION) {
            // The row is searched only when done equals 1; otherwise the target is kept for a
            // later call.
            if(aData.done == 1) {
                final BroadcastChannelNG lChannel = aData.rows[0];
                if(lChannel == null) {
                    // we have no data to find out what to
                    // do, try again next time
                    aLocalScrollToTime = pScrollToTime;
                    return;
                }
                for(int i = 0; i < lChannel.broadcasts.length; i++) {
                    final BroadcastNG lBroadcast = lChannel.broadcasts[i];
                    // Matches the broadcast whose half-open range [time, timeEnd) contains the
                    // target.
                    if(lBroadcast.time <= pScrollToTime && lBroadcast.timeEnd > pScrollToTime){
                        stopScroll();
                        // Broadcast index i counts from the start of the channel, while elements
                        // start at rowPositions[0]. For example, with rowPositions[0] = 5 and a
                        // match at i = 8, element 3 is used. If that element is missing,
                        // aRowHeight * i is used as an estimated offset.
                        final int lElement = i - aData.rowPositions[0];
                        final BroadcastElement[] lElements = aBroadcastChannels.length > 0 ? aBroadcastChannels[0] : null;
                        buddyScrollTo(getScrollX(), lElements != null && lElement >= 0 && lElement < lElements.length && lElements[lElement] != null ? lElements[lElement].top : aRowHeight * i);
                        // we can now forget about it
                        aLocalScrollToTime = -1;
                        return;
                    }
                }
                // broadcast could not be found, forget
                aLocalScrollToTime = -1;
            }
            else {
                // we do not have the data yet, keep it until we get it
                aLocalScrollToTime = pScrollToTime;
            }
        } else if (aData.type == BroadcastDataNG.TYPE_BROADCAST_GENRE || aData.type == BroadcastDataNG.TYPE_BROADCAST_SEARCH || aData.type == BroadcastDataNG.TYPE_BROADCAST_TVTOPIC) {
            // we cannot scroll to the time before we receive data, so
            // try it again whenever we receive data
            aLocalScrollToTime = pScrollToTime;
            // now scroll to it if we already can
            for(int i = 0; i < aData.rows.length; i++) {
                // Each row shows the broadcast at rowPositions[i], and the walk treats the rows as
                // ordered by start time, stopping at the first row that is not earlier than the
                // target. A row whose broadcast is not available yet ends the attempt, and the
                // target stays parked in aLocalScrollToTime.
                if(aData.rows[i] == null || aData.rowPositions[i] < 0 || aData.rowPositions[i] >= aData.rows[i].broadcasts.length)
                    // this row is not ready yet, try again with the next data
                    return;
                final BroadcastNG lCurrentBroadcast = aData.rows[i].broadcasts[aData.rowPositions[i]];
                if(lCurrentBroadcast.time == pScrollToTime) {
                    stopScroll();
                    buddyScrollTo(getScrollX(), aRowHeight * i);
                    // we are done
                    return;
                } else if (lCurrentBroadcast.time > pScrollToTime) {
                    // found first greater, scroll to previous
                    // or to the first one of broadcasts with the same time
                    int lGreaterIndex = i > 0 ? --i : i;
                    // Example: row times 20:00, 20:15, 20:15, 21:00 and target 20:30. Row 3 is the
                    // first later row, so lGreaterIndex becomes 2 with time 20:15. Row 1 has the
                    // same time, so the loop moves to row 1 and the list scrolls to aRowHeight *
                    // 1. If row 0 is already later than the target, row 0 is used. The target
                    // stays parked, so the seek repeats on later calls.
                    final int lGreaterTime = aData.rows[lGreaterIndex].broadcasts[aData.rowPositions[lGreaterIndex]].time;
                    while (lGreaterIndex > 0 && aData.rows[lGreaterIndex - 1].broadcasts[aData.rowPositions[lGreaterIndex - 1]].time == lGreaterTime) {
                        lGreaterIndex--;
                    }
                    stopScroll();
                    buddyScrollTo(getScrollX(), aRowHeight * lGreaterIndex);
                    return;
                }
            }
        }
     }

    /**
     * Taps in the text column go to the default handling, and so does any tap when the activity
     * intent carries a channel extra. Other taps on the image column resolve the broadcast and
     * pass its channel to the activity's public onChannelSelected(Channel), found by reflection.
     * If the activity has no such method, the lookup exception is logged and nothing else happens.
     * The cast requires the context to be an Activity.
     */
    @Override
    protected void onClickAt(final PointF pTapPoint) {
        if(((Activity) getContext()).getIntent().hasExtra("channel") || pTapPoint.x >= aImageColumn)
            super.onClickAt(pTapPoint);
        else if(lookupElement(pTapPoint, aTempMarker)) {
            // get the current broadcast
            final BroadcastNG lBroadcast = getBroadcast(aTempMarker);
            // get method to call in the browser activity
            Method lOnChannelSelected = null;
            synchronized(this) {
                try {
                    final Class<?> lActivityClass = getContext().getClass();
                    // getMethod finds only public methods, inherited ones included, so the handler
                    // must be public on the activity class or one of its superclasses.
                    lOnChannelSelected = lActivityClass.getMethod("onChannelSelected", new Class[] { Channel.class });
                }
                catch (final SecurityException lException) {
                    Log.e(this, lException);
                }
                catch (final NoSuchMethodException lException) {
                    Log.e(this, lException);
                }
            }
            // check if call established
            if(lOnChannelSelected != null) {
                // get the description of the current channel
                final Channel lChannel = AbstractSession.getChannelById(lBroadcast.channelId);
                // execute select channel in browser activity
                try {lOnChannelSelected.invoke(getContext(), new Object[] { lChannel });}
                catch (final IllegalArgumentException lException) {Log.e(this, lException);}
                catch (final IllegalAccessException lException) {Log.e(this, lException);}
                catch (final InvocationTargetException lException) {Log.e(this, lException);}
            }
        }
    }

    /**
     * Maps a tap to a row and an element, and fills pBroadcast with the row index, the element
     * index and the broadcast id. The tap is converted to content coordinates with the scroll
     * offset. Station programs check every tile of a row, other types only the first. Tiles are in
     * ascending order of top, so the inner scan stops at the first tile that starts at or below
     * the tap.
     */
    @Override
    protected boolean lookupElement(final PointF pPoint, final BroadcastMarker pBroadcast) {
        if(aData != null) {
            final int lY = (int)(getScrollY() + pPoint.y);
            final int lMaxTileCount = aData.type == BroadcastDataNG.TYPE_PROGRAM_BY_STATION ? Integer.MAX_VALUE : 1;

            for(int i = 0; i < aBroadcastChannels.length; i++) {
                final BroadcastElement[] lChannel = aBroadcastChannels[i];
                if(lChannel != null && lChannel.length > 0) {
                    for (int j = 0; j < lMaxTileCount && j < lChannel.length; j++) {
                        final BroadcastElement lBroadcast = lChannel[j];
                        if(lBroadcast != null) {
                            if(lBroadcast.top >= lY)
                                break;
                            if(lBroadcast.top <= lY && lBroadcast.bottom > lY) {
                                if(aData.rowPositions[i] == -1)
                                    // we want this to fail as long not all data was created
                                    return false;

                                // a tap below the follow position on its line selects the next broadcast
                                int lFollow = 0;
                                // Example: followCharPos falls in the second text line. A tap in
                                // the text column at or below that line's top plus the top
                                // padding, and no further right than the line's text width plus
                                // the horizontal padding, selects element j + 1. A followCharPos
                                // of 0 turns this off.
                                if (pPoint.x >= aImageColumn && lBroadcast.followCharPos > 0)  {
                                    final int lLine = lBroadcast.layout.getLineForOffset(lBroadcast.followCharPos);
                                    final int lLineStart = lBroadcast.layout.getLineTop(lLine);
                                    final int lPos = lY - lBroadcast.top;

                                    if ((lPos >= lLineStart + aTextPad.top) && (lBroadcast.layout.getLineWidth(lLine) + aTextPad.left + aTextPad.right) >= (pPoint.x - aImageColumn)) {
                                        lFollow = 1;
                                    }
                                }

                                final int lSubElement = j + lFollow;

                                // Each step from row to broadcast is checked. A tap on a row whose
                                // data is missing, or shorter than the chosen element, therefore
                                // reports no hit instead of indexing past the end.
                                if(aData.rows == null || aData.rows.length <= i || aData.rows[i] == null || aData.rows[i].broadcasts == null || aData.rows[i].broadcasts.length <= (aData.rowPositions[i] + lSubElement) || aData.rows[i].broadcasts[aData.rowPositions[i] + lSubElement] == null)
                                    return false;

                                pBroadcast.channel   = i;
                                pBroadcast.broadcast = lSubElement;
                                pBroadcast.broadcastId = aData.rows[i].broadcasts[aData.rowPositions[i] + lSubElement].id;
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    @Override
    protected void invalidate(final BroadcastMarker pBroadcast) {
        // Redraws only the tile's horizontal band, and only if it meets aRect. aRect holds the
        // clip of the last onDraw, or the viewport written by scrollToElement or
        // hasSurfaceLoadingElements.
        if(pBroadcast.fits(this, aBroadcastChannels)) {
            final BroadcastElement lBroadcastElement = aBroadcastChannels[pBroadcast.channel][pBroadcast.broadcast];
            if(lBroadcastElement != null && aRect.intersects(0, lBroadcastElement.top, getWidth(), lBroadcastElement.bottom))
                invalidate(0, lBroadcastElement.top, getWidth(), lBroadcastElement.bottom);
        }
    }

    /**
     * When the marker fits, fills aRect with the current viewport shifted right by aShiftLeft; the
     * scroll position itself is left unchanged.
     */
    @Override
    protected void scrollToElement(final BroadcastMarker pBroadcast) {
        if(pBroadcast.fits(this, aBroadcastChannels)) {
            aRect.left = this.getScrollX() + aShiftLeft;
            aRect.top = this.getScrollY();
            aRect.right = this.getWidth() + aRect.left - aShiftLeft;
            aRect.bottom = this.getHeight() + aRect.top;
        }
    }

    /**
     * Schedules the next refresh on the next full minute of the wall clock, so the progress bars
     * advance. If 42,000 ms of the current minute have passed, the result is 18,000 ms. -1 means
     * no refresh while there is no data.
     */
    @Override
    protected long calculateNextRefresh() {
        if(aData != null)
            return DateUtils.MINUTE_IN_MILLIS - System.currentTimeMillis() % DateUtils.MINUTE_IN_MILLIS;
        return -1;
    }

    /**
     * Rebuilds the element frames after the superclass stores the new data, and ignores updates
     * for data that is no longer current. A station program gets one element per broadcast from
     * rowPositions[0] on, and a parked seek is retried there. Other types get at most one element
     * per row, and frames are created only for rows that have none. Layout and redraw then run
     * directly on the main thread, or are posted from other threads.
     */
    @Override
    public void onBroadcastDataUpdate(final BroadcastDataNG pData) {
        super.onBroadcastDataUpdate(pData);

        // check if still same
        if(aData == pData) {
            boolean lInvalidate = false;
            if(pData.type == BroadcastDataNG.TYPE_PROGRAM_BY_STATION) {
                if(pData.rows.length > 0) {
                    final BroadcastChannelNG lChannel = pData.rows[0];
                    if(lChannel != null) {
                        // Broadcasts before rowPositions[0] get no element: 20 broadcasts with
                        // rowPositions[0] = 3 give 17 elements, and a negative size skips the
                        // rebuild.
                        final int lChainSize = lChannel.broadcasts.length - pData.rowPositions[0];
                        if (lChainSize >= 0) {
                            final BroadcastElement[] lFrame = new BroadcastElement[lChainSize];
                            // create buddies
                            for(int i = 0; i < lFrame.length; i++) {
                                lFrame[i] = new BroadcastElement();
                                // New elements start at top 0 with bottom aRowHeight until
                                // relayout assigns their real offsets.
                                lFrame[i].bottom = aRowHeight;
                            }
                            aBroadcastChannels[0] = lFrame;
                            lInvalidate = true;
                        }
                    }
                    // check if we have a scroll seek to handle
                    if(aLocalScrollToTime != -1 && getContext().getMainLooper().getThread() == Thread.currentThread()) {
                        scrollToTime(aLocalScrollToTime, false);
                        lInvalidate = true;
                    }
                }
            } else {
                // look up the max elements on a line
                final int lMaxTileCount = aData.type == BroadcastDataNG.TYPE_PROGRAM_BY_STATION ? Integer.MAX_VALUE : 1;
                // update elements
                if(pData.type != BroadcastDataNG.TYPE_BROADCAST_GENRE && pData.type != BroadcastDataNG.TYPE_BROADCAST_SEARCH) {
                    // For these types the array is resized when the row count changes, and images
                    // are cleared first when rows were added. Genre and search results are
                    // recreated from scratch whenever their row count changes.
                    if(aBroadcastChannels.length < pData.rows.length)
                        clearImages();
                    aBroadcastChannels = Helper.resize(aBroadcastChannels, pData.rows.length);
                } else if(pData.rows.length != aBroadcastChannels.length) {
                    clearImages();
                    aBroadcastChannels = createMulti(pData.rows.length);
                }
                // update visible objects
                for(int i = 0; i < pData.rows.length; i++)
                    if(aBroadcastChannels[i] == null) {
                        final BroadcastChannelNG lChannel = pData.rows[i];
                        if(lChannel != null) {
                            final BroadcastElement[] lFrame;
                            // A row whose position lies past its broadcasts gets the shared EMPTY
                            // frame; being non-null, it is not rebuilt on the next update.
                            if(lChannel.broadcasts.length > pData.rowPositions[i]) {
                                lFrame = new BroadcastElement[Math.min(lMaxTileCount, lChannel.broadcasts.length - pData.rowPositions[i])];
                                // create buddies
                                for(int j = 0; j < lFrame.length; j++)
                                    lFrame[j] = new BroadcastElement();
                            } else
                                lFrame = EMPTY;
                            aBroadcastChannels[i] = lFrame;
                            // multiple rows of the same channel can share the same data
                            if(aData.type != BroadcastDataNG.TYPE_BROADCAST_GENRE && aData.type != BroadcastDataNG.TYPE_BROADCAST_SEARCH && aData.type != BroadcastDataNG.TYPE_BROADCAST_LIST && aData.type != BroadcastDataNG.TYPE_BROADCAST_TVTOPIC)
                                for(int j = i + 1; j < pData.rows.length; j++)
                                    if(pData.rowChannelIds[j] == lChannel.channelId)
                                        aBroadcastChannels[j] = aBroadcastChannels[i];
                            lInvalidate = true;
                        }
                    }
            }
            // validate
            if(getContext().getMainLooper().getThread() != Thread.currentThread()) {
                // relayout changes view state, so off the main thread it is posted instead of run
                post(aRelayoutRunnable);
                if(lInvalidate)
                    postInvalidate();
            } else if(relayout() || lInvalidate)
                invalidate();
        }
    }

    @Override
    public void onBroadcastDataDone(final BroadcastDataNG pData) {
        super.onBroadcastDataDone(pData);
        // The shared bitmap cache is purged once loading has ended, here and on failure below.
        AbstractApplication.getBitmapCache(getContext()).purge();
    }

    @Override
    public void onBroadcastDataFailed(final BroadcastDataNG pData, final String pError) {
        super.onBroadcastDataFailed(pData, pError);
        AbstractApplication.getBitmapCache(getContext()).purge();
    }

    /**
     * Guards against re-entry on the same thread. relayout adds ad child views and lays them out,
     * and the synchronized lock is reentrant, so a nested call would otherwise start a second pass
     * over the same state. A nested call returns false.
     */
    private boolean aRelayoutIsRunning;

    /**
     * Stacks tiles and ads from the top down and returns whether any position or the content
     * height changed. Each tile is aRowHeight tall, with aTimeProgressBorder between items. An ad
     * slot is requested before each tile that has text, so ad slot k sits just above the (k+1)-th
     * text tile and pushes it down. Text layouts, logos and ads are made only near the viewport,
     * and weak data is skipped.
     */
    private synchronized boolean relayout() {
        if(aData != null && (aData == null || !aData.isWeak())) {
            if(aRelayoutIsRunning)
                return false;

            aRelayoutIsRunning = true;

            // check if we should update our offsets
            final int lOrientationChanged;
            if(aUsedOrientation != getResources().getConfiguration().orientation) {
                aUsedOrientation = getResources().getConfiguration().orientation;
                lOrientationChanged = 1;
            } else
                lOrientationChanged = 0;

            final boolean lLoading = aData.isLoading();
            // The footer ad is taken out of aAdViews first, so index lookups during this pass
            // cannot return it. It is registered again as -1 further down if it is still a child.
            View lFooterAd = getFooterAd();

            if (lFooterAd != null) {
                removeAdFromTrack(lFooterAd);
            }

            // With no rows or no width yet, nothing is laid out. While loading, the previous
            // content height is kept; otherwise it drops to 0. True is returned whenever aBottom
            // was non-zero, so a redraw follows.
            if(aBroadcastChannels == EMPTY_CHANNELS || getWidth() <= 0) {
                if(aBottom == 0) {
                    aRelayoutIsRunning = false;
                    return false;
                } else {
                    aBottom = lLoading ? aBottom : 0;
                    aRelayoutIsRunning = false;
                    return true;
                }
            } else {
                boolean lInvalidate = false;
                // cache for performance reason
                final int lImageColumn = aImageColumn;
                final int lMaxTileCount = aData.type == BroadcastDataNG.TYPE_PROGRAM_BY_STATION ? Integer.MAX_VALUE : 1;
                // Width for the text: for example, a 720px view with a 208px image column and 12px
                // of horizontal padding leaves 500px.
                final int lTextWidth  = getWidth() - lImageColumn - aTextPad.left - aTextPad.right;
                // update max widths for async image adapter
                aImageAdapter.adjust();
                int lY = 0;
                int lAdIndex = 0;
                int lLastAdIndex = -1;

                // Windows for scrollY 1000 and a height of 800: ads may be created for tiles
                // starting in [200, 2600), and layouts and logos are built for tiles starting
                // above 2600. With a final scroll position of 1000, images of tiles in [600, 2200)
                // are queued for loading and the others are suspended.
                final int lPreLoadTop = Math.max(0, getScrollY() - getHeight()); 
                final int lPreLoadCut = getScrollY() + getHeight() * 2;
                final int lImageLoadTop = getFinalScrollY() - getHeight() / 2;
                final int lImageLoadCut = lImageLoadTop + (getHeight() * 2);

                int lWalkX;
                int lWalkY;

                int i;

                BroadcastNG lCurrentBroadcast;
                BroadcastNG lNextBroadcast = null;

                // iterate over channels cells
                for(i = 0; i < aBroadcastChannels.length; i++) {
                    final BroadcastElement[] lChannel = aBroadcastChannels[i];

                    // iterate over elements cells
                    if(lChannel != null && lChannel.length > 0) {
                        // iterate over broadcast
                        for(lWalkX = 0; lWalkX < lChannel.length && lWalkX < lMaxTileCount; lWalkX++) {
                            final BroadcastElement lBroadcast = lChannel[lWalkX];
                            // Rows without data or position collapse to zero height once loading
                            // is over. While loading they still take a full row as a placeholder.
                            if(aData.rowPositions[i] != -1 && aData.rows[i] != null){
                                if(aData.rows != null && aData.rows.length > i && aData.rows[i] != null && aData.rows[i].broadcasts != null && aData.rows[i].broadcasts.length > (aData.rowPositions[i] + lWalkX))
                                    lCurrentBroadcast = aData.rows[i].broadcasts[aData.rowPositions[i] + lWalkX];
                                else
                                	lCurrentBroadcast = null;

                                if(lCurrentBroadcast == null)
                                    continue;

                                if(aData.type != BroadcastDataNG.TYPE_PROGRAM_BY_STATION && aData.type != BroadcastDataNG.TYPE_BROADCAST_SEARCH && aData.type != BroadcastDataNG.TYPE_BROADCAST_LIST && aData.type != BroadcastDataNG.TYPE_BROADCAST_TVTOPIC)
                                    if((lWalkY = aData.rowPositions[i] + lWalkX + 1) < aData.rows[i].broadcasts.length)
                                        lNextBroadcast = aData.rows[i].broadcasts[lWalkY];
                                    else
                                        lNextBroadcast = null;
                                    
                                // invalidate layout
                                if(lOrientationChanged == 1)
                                    lBroadcast.layout = null;

                                // Text is built only for tiles starting above the preload cut.
                                // Tiles further down keep a null layout, and so zero text height,
                                // until a later pass reaches them.
                                if(lBroadcast.layout == null && lY < lPreLoadCut)
                                	buildLayout(lBroadcast, lCurrentBroadcast, lNextBroadcast, null, lTextWidth);

                                // add image
                                if(lBroadcast.image == null && !lBroadcast.imageFailed && lCurrentBroadcast.image != null)
                                    if(lY >= lImageLoadTop && lY < lImageLoadCut)
                                        aImageAdapter.addImage(lCurrentBroadcast.image, lBroadcast, false);
                                    else
                                        aImageAdapter.addImage(lCurrentBroadcast.image, lBroadcast, true);

                                // add channel
                                if(lBroadcast.channel == null && lY < lPreLoadCut)
                                    // add channel drawable
                                    lBroadcast.channel = getChannelDrawable(lCurrentBroadcast.channelId);

                                // get own height
                                final int lHeight = lBroadcast.layout != null && lBroadcast.layout != aDummyLayout ? lBroadcast.layout.getHeight() + aTextPad.top + aTextPad.bottom : 0;

                                // lHeight only decides whether an ad slot is considered; the
                                // tile's own height is aRowHeight in any case. A tile with no
                                // layout yet, or with the empty dummy layout, has lHeight 0 and
                                // gets no ad before it.
                                if(lHeight > 0) {
                                    // add an ad if we can
                                    final View lAdView = getAdView(lAdIndex++, lPreLoadTop <= lY && lPreLoadCut > lY, false);
                                    if(lAdView != null) {
                                        // save the index, we use it later to check if
                                        // we need a footer ad
                                        lLastAdIndex = lAdIndex - 1;

                                        // get the max height
                                        final int lAdHeight = Math.max(lAdView.getMeasuredHeight(), lAdView instanceof ListingAdsNG.Container ? ((ListingAdsNG.Container)lAdView).getMinHeight() : 0);
                                        // The height is the larger of the measured height and the
                                        // container's minimum, so a container not yet measured
                                        // still reserves space. An ad that is GONE is laid out but
                                        // takes no space.
                                        if(lAdHeight > 0) {
                                            if(lY != lAdView.getTop())
                                                lAdView.layout(lAdView.getLeft(), lY, getRight(), lY + lAdHeight);
                                            // add the height with a gap, if there is an ad
                                            if(lAdView.getVisibility() != View.GONE)
                                                lY += lAdHeight + aTimeProgressBorder;
                                        }
                                    }
                                }
                            } else if(!lLoading) {
                                if(lBroadcast.bottom != lBroadcast.top) {
                                    lBroadcast.bottom = lBroadcast.top;
                                    lInvalidate = true;
                                }
                                continue;
                            }

                            // store childs coordinates
                            if (lBroadcast.top != lY || lBroadcast.bottom != lY + aRowHeight) {
                                lBroadcast.bottom = lY + aRowHeight;
                                lBroadcast.top = lY;
                                lInvalidate = true;
                            }

                            // next element starts below this one with a gap
                            lY = lBroadcast.bottom + aTimeProgressBorder;
                        }
                    }
                }
                // add footer ad
                if(lY > 0 && i == aBroadcastChannels.length && lLastAdIndex < lAdIndex) {
                    // if we have no footer ad on our layout try to create one
                    if(lFooterAd != null)
                        aAdViews.add(-1);
                    else
                        lFooterAd = getAdView(lAdIndex, lPreLoadTop <= lY && lPreLoadCut > lY, true);
                    // if there is an ad
                    if(lFooterAd != null) {
                        // get the max height
                        final int lFooterHeight = Math.max(lFooterAd.getMeasuredHeight(), lFooterAd instanceof ListingAdsNG.Container ? ((ListingAdsNG.Container)lFooterAd).getMinHeight() : 0);
                        // finally layout footer ad
                        if(lFooterHeight > 0) {
                            if(lY != lFooterAd.getTop())
                                lFooterAd.layout(lFooterAd.getLeft(), lY, getRight(), lY + lFooterHeight);
                            // add gap only if ad is visible
                            if(lFooterAd.getVisibility() != View.GONE)
                                lY += lFooterHeight + aTimeProgressBorder;
                        }
                    }
                }

                // The gap after the last item is dropped: two 120px tiles with a 4px gap end at lY
                // 248, which gives a content height of 244.
                lY = lY > 0 ? lY - aTimeProgressBorder : lY;

                // while loading the height may only grow
                if(aBottom != lY)
                    if(!lLoading || aBottom < lY) {
                        lInvalidate = true;
                        aBottom = lY;
                    }

                aRelayoutIsRunning = false;
                return lInvalidate;
            }
        }
        else
            return false;
    }

    /**
     * Work done on every frame: retries a parked seek once scrolling stops, prunes the image
     * queue, pauses or resumes ads by visibility and advances the row drag animation. When that
     * animation finishes, the drag is reset and a remembered target is reported to the activity in
     * milliseconds. This requires the context to be an AbstractKlackActivity.
     */
    @Override
    public void computeScroll() {
        super.computeScroll();

        if(aLocalScrollToTime != -1 && !isScrolling())
            scrollToTime(aLocalScrollToTime, false);

        // update max widths for async image adapter
        aImageAdapter.adjust();

        updateAds();

        // check drag scroller
        if(aDragging && !aDragScroller.isFinished()) {
            if(aDragScroller.computeScrollOffset()) {
                aDragX = aDragScroller.getCurrX();
                // invalidate offsets
                if(aDragRow >= 0)
                    invalidate(0, aBroadcastChannels[aDragRow][0].top, getWidth(), aBroadcastChannels[aDragRow][0].bottom);
            }
            // handle finished scroll
            if(aDragScroller.isFinished()) {
                aDragRow      = -1;
                aDragging     = false;
                aDragX        = 0;
                setNoTouchEnabled(false);
                // get next
                if(aDragTarget != null)
                    ((AbstractKlackActivity)getContext()).onTimeSelected(aDragTarget.time * 1000L, true);
                // delete
                aDragTarget = null;
            }
        }
    }

    /**
     * Paints the tiles that meet the clip. A first loop finds the first intersecting tile,
     * flipping the even flag for each tile passed. A second loop draws from there and stops at the
     * first tile outside the clip, which relies on the tiles being stacked in order. aRect keeps
     * the clip bounds, and invalidate(marker) and the image queue pruning read them afterwards.
     */
    @Override
    protected void onDraw(final Canvas pCanvas) {
        super.onDraw(pCanvas);

        if (aData == null) return;

        int lDrawOffset = 0;
    	final boolean lNoProgress = isFlinging();

    	// Current time in whole seconds, converted by BroadcastFactoryNG before it is compared
    	// with broadcast start and end times.
    	final long lNow = BroadcastFactoryNG.mapTimeByFieldsFromLocalToRemote((int) (System.currentTimeMillis() / 1000));
    	// find range
    	pCanvas.getClipBounds(aRect);

        // adjust drawable bounds
        final int lIntersectionRight = getWidth();
        // The drag slider is shown only for current/next data, at the right edge and centred
        // vertically in the row.
        final boolean lVis = aData != null && aData.type == BroadcastDataNG.TYPE_CURRENT_NEXT;
        if(lVis) {
            int lPosOY = (aRowHeight - aDragSliderEven.getIntrinsicHeight()) / 2;
            aDragSliderEven.setBounds(lIntersectionRight - aDragSliderEven.getIntrinsicWidth(), lPosOY, lIntersectionRight, lPosOY + aDragSliderEven.getIntrinsicHeight());
        }

        // Gives the tile drawable a zero-height bound in the text column; drawElement sets the
        // real height for each tile.
        aTileMain.setBounds(aImageColumn, 0, getWidth(), 0);
        int i = 0, j = 0;
        boolean even = true;
        int lMaxCount = aData.type == BroadcastDataNG.TYPE_PROGRAM_BY_STATION ? Integer.MAX_VALUE : 1;
        // find top element
        for(; i < aBroadcastChannels.length; i++) {
            final BroadcastElement[] lChanel = aBroadcastChannels[i];
            if(lChanel != null) {
                for(j = 0; j < lChanel.length && j < lMaxCount; j++) {
                    even = !even;
                    if(aRect.intersects(0, lChanel[j].top, Integer.MAX_VALUE, lChanel[j].bottom)) {
                        lDrawOffset = 1;
                        break;
                    }
                }
                if(lDrawOffset > 0) 
                    break;
            }
        }
        // draw rows, starting with the found element
        for(; i < aBroadcastChannels.length && lDrawOffset > 0; i++, j = 0) {
            final BroadcastElement[] lChanel = aBroadcastChannels[i];
            if(lChanel == null || aData.rows == null || aData.rows.length <= i)
                continue;
            // fast channel for program data
            final BroadcastChannelNG lBroadcast = aData.rows[i];
            // Only the dragged row is shifted; every other row gets an offset of 0.
            final int aDragXFade = aDragging && aDragRow  == i ? aDragX : 0;
            // draw row
            for(; j < lChanel.length && lDrawOffset > 0 && j < lMaxCount; j++) {
                final BroadcastElement lBroadElement = lChanel[j];
                // intersection
                if(aRect.intersects(0, lBroadElement.top, lIntersectionRight, lBroadElement.bottom))
                {
                    // The broadcast for element j sits at rowPositions[i] + j in the row; it is
                    // null while the row or its position is not available.
                    final BroadcastNG lCurrentBroadcast = lBroadcast != null && aData.rowPositions[i] >= 0 && lBroadcast.broadcasts != null && lBroadcast.broadcasts.length > aData.rowPositions[i] ? lBroadcast.broadcasts[aData.rowPositions[i] + j] : null;

                    // clip step
                    pCanvas.save();

                    // clip area
                    pCanvas.translate(0, lBroadElement.top);
                    pCanvas.save();
                    // The tile background is clipped to the element's own height before filling,
                    // so a collapsed tile paints nothing.
                    pCanvas.clipRect(0, 0, lIntersectionRight, lBroadElement.bottom - lBroadElement.top);

                    pCanvas.drawColor(aColorTileBackground);
                    pCanvas.restore();
                    // The row moves only when a neighbour exists in the drag direction: a drag to
                    // the right needs the previous broadcast, a drag to the left the next one.
                    if(aDragXFade > 0 && aDragElements[0] != null || aDragXFade < 0 && aDragElements[1] != null)
                        pCanvas.translate(aDragXFade, 0);
                    drawElement(pCanvas, lBroadElement, lCurrentBroadcast, i, even, lIntersectionRight, lNoProgress, lNow, lVis);

                    // draw fade in element
                    if(aDragXFade > 0 && aDragElements[0] != null) {
                        // The previous tile is drawn one view width plus the gap to the left of
                        // the shifted tile. For a 720px view, a 4px gap and aDragX 200, it starts
                        // at x = -524, so its rightmost 196px are visible.
                        pCanvas.translate(-lIntersectionRight - aTimeProgressBorder, 0); 
                        drawElement(pCanvas, aDragElements[0], aDragBroadcasts[0], i, even, lIntersectionRight, lNoProgress, lNow, lVis);
                    } else if(aDragXFade < 0 && aDragElements[1] != null) {
                        // The next tile mirrors this on the right side of the shifted tile.
                        pCanvas.translate(lIntersectionRight + aTimeProgressBorder, 0);
                        drawElement(pCanvas, aDragElements[1], aDragBroadcasts[1], i, even, lIntersectionRight, lNoProgress, lNow, lVis);
                    }
                    // reset clip
                    pCanvas.restore();
                }
                else
                    lDrawOffset = 0;
                even = !even;
            }
        }
    }
    
    /**
     * Draws one tile in coordinates where y 0 is the tile's top. The text column is painted only
     * when the clip reaches past the image column, and the image column only when the clip reaches
     * left of it. A press requires a matching broadcast id and row. In the pressed watch-list case
     * the focus check compares only the id; the other cases also compare the row.
     */
    private void drawElement(final Canvas pCanvas, final BroadcastElement pBroadcast, final BroadcastNG pData, final int pChannel, final boolean pEven, final int pWidth, final boolean pNoProgress, final long pNow, final boolean pDrawDrag) {
        if(aRect.right > aImageColumn) {
            final int[] lState;
            if(pData != null)
                // if pressed do the sync state               
                if( aPressed.broadcastId == pData.id && aPressed.channel == pChannel) {                    
                    // Example: a pressed, focused tile on the watch list gets
                    // PRESSED_ENABLED_FOCUSED_SELECTED_STATE_SET, which matches the first pressed
                    // entry of the state list. An unpressed watch-list tile resolves to the
                    // selected color.
                    if( aWatchItemHighlightEnabled && aSession != null && aSession.getUserWatchItemById(pData.id) != null)                        
                        lState = aFocused.broadcastId == pData.id ? PRESSED_ENABLED_FOCUSED_SELECTED_STATE_SET : PRESSED_SELECTED_STATE_SET;
                    else
                        lState = aFocused.broadcastId == pData.id && aFocused.channel == pChannel ? PRESSED_ENABLED_FOCUSED_STATE_SET : PRESSED_ENABLED_STATE_SET;
                } else
                    if( aWatchItemHighlightEnabled && aSession != null && aSession.getUserWatchItemById(pData.id) != null)
                        lState = aFocused.broadcastId == pData.id && aFocused.channel == pChannel ? FOCUSED_SELECTED_STATE_SET : ENABLED_SELECTED_STATE_SET;
                    else
                        lState = aFocused.broadcastId == pData.id && aFocused.channel == pChannel ? FOCUSED_STATE_SET : EMPTY_STATE_SET;
                        
            else
                lState = EMPTY_STATE_SET;

            final Drawable lTileMain = aTileMain;

            lTileMain.setBounds(aImageColumn, 0, pWidth, pBroadcast.bottom - pBroadcast.top);
            lTileMain.setState(lState);
            lTileMain.draw(pCanvas);

            if(pBroadcast.layout != null) {
                // draw the description
                pCanvas.save();

                // clip area
                pCanvas.translate(aTextPad.left + aImageColumn, aTextPad.top);
                pBroadcast.layout.draw(pCanvas);

                pCanvas.translate(0, pBroadcast.layout.getHeight());
                // Facts are drawn right below the text layout, with the same width and no height
                // limit.
                drawFacts(pData, pCanvas, pBroadcast.layout.getWidth(), Integer.MAX_VALUE);

                // reset clip
                pCanvas.restore();
            }

            // The genre marker forms an L at the top left of the text column. It is made of a
            // horizontal strip half the view width long and a vertical strip the full row height
            // long, each fading from the genre color.
            if (pData != null) {
                // Try setting the genre as color indicator
                setGenreColorIndicator(GenreColorHelper.getGenreColor(pData));
                pCanvas.save();
                pCanvas.translate(aImageColumn,0);
                aHorizontalLine.set(0, 0, pWidth/2, aColorMarkerWidth + aTileBorder);
                pCanvas.save();
                pCanvas.clipRect(aHorizontalLine);
                pCanvas.drawPaint(aPaintHor);
                pCanvas.restore();
                aVerticalLine.set(0, 0, aColorMarkerWidth + aTileBorder, aRowHeight);
                pCanvas.save();
                pCanvas.clipRect(aVerticalLine);
                pCanvas.drawPaint(aPaintVer);
                pCanvas.restore();
                pCanvas.restore();

                // Progress is shown only while the broadcast runs, that is while time <= now <
                // timeEnd.
                if (pData.timeEnd > pNow && pData.time <= pNow) {
                    pCanvas.save();
                    pCanvas.translate(aTextPad.left + aImageColumn, aRowHeight - aTextPad.bottom - aTimeProgressHeight);

                    pCanvas.save();
                    // The unfilled track covers only the lower half of the bar, while the elapsed
                    // part drawn next uses its full height.
                    pCanvas.clipRect(aTimeProgress.left, aTimeProgress.top + aTimeProgressHeight / 2, aTimeProgress.right, aTimeProgress.bottom);
                    pCanvas.drawColor(aColorTimeLine);
                    pCanvas.restore();

                    pCanvas.save();
                    // The filled width is the elapsed fraction times the bar width: 30 minutes
                    // into a 60-minute broadcast fills half of aTimeProgress.
                    pCanvas.clipRect(aTimeProgress.left, aTimeProgress.top, aTimeProgress.left + ((pNow - pData.time) / (float)(pData.timeEnd - pData.time)) * aTimeProgress.width(), aTimeProgress.bottom);
                    pCanvas.drawColor(aColorTimeLineProgress);
                    pCanvas.restore();

                    pCanvas.restore();

                    if (pBroadcast.layoutAfter != null) {
                        pCanvas.save();

                        // The elapsed-time label sits 10dp right of the bar. Subtracting its
                        // height less the first line's descent puts its baseline on the bottom
                        // text padding, level with the bottom of the bar.
                        pCanvas.translate(aTextPad.left + aImageColumn + aTimeProgress.width() + MetricUtil.dpToPx(10, getContext()), aRowHeight - aTextPad.bottom - (pBroadcast.layoutAfter.getHeight() - pBroadcast.layoutAfter.getLineDescent(0)));
                        pBroadcast.layoutAfter.draw(pCanvas);

                        pCanvas.restore();
                    }
                }
            }

            if (pDrawDrag) {
                // draw drag slider
                aDragSliderEven.draw(pCanvas);
            }
        }

        // Image column: it is filled with aColorImageBackground, then an image or a logo is drawn
        // on top.
        if(aRect.left < aImageColumn) {
            final Rect lRectTemp = new Rect();
            lRectTemp.set(0, 0, aImageColumn, aRowHeight);

            // draw the image
            pCanvas.save();
            pCanvas.clipRect(lRectTemp.left, lRectTemp.top, lRectTemp.right, lRectTemp.bottom);
            pCanvas.drawColor(aColorImageBackground);
            pCanvas.restore();
            // clip program cell
            pCanvas.save();

            final boolean lHasVideo = pData != null && pData.hasValidTrailer();

            // With a channel extra, the broadcast image is shown, with the channel logo as a
            // fallback until the image arrives. Its load is requested from here and is not queued
            // while the list is flinging. Without the extra, the channel logo is drawn over its
            // background.
            if(((AbstractKlackActivityPhone) getContext()).getIntent().hasExtra("channel")) {
                if(pBroadcast.image != null) {
                    pBroadcast.image.draw(pCanvas);
                    if (lHasVideo && aVideoIcon != null) {
                        updateBounds(aVideoIcon, aImageColumn);
                        aVideoIcon.draw(pCanvas);
                    }
                }

                if (pData != null) {
                    if(pBroadcast.image == null && !pBroadcast.imageFailed && pData.image != null)
                        aImageAdapter.addImage(pData.image, pBroadcast, pNoProgress);
                    if(pBroadcast.channel != null && pBroadcast.image == null) {
                        pBroadcast.channel.draw(pCanvas);
                        if (lHasVideo && aVideoIcon != null) {
                            updateBounds(aVideoIcon, aImageColumn);
                            aVideoIcon.draw(pCanvas);
                        }
                    }
                }
            }
            else if(pBroadcast.channel != null) {
                // The background drawable is fetched, and it and the logo and badge are positioned
                // again, on every draw.
                final Drawable lBackgroundDrawable = getResources().getDrawable(R.drawable.item_channel_bg);

                updateBounds(pBroadcast.channel, lBackgroundDrawable, lHasVideo ? aVideoIcon : null, aImageColumn);
                lBackgroundDrawable.draw(pCanvas);
                pBroadcast.channel.draw(pCanvas);
                if (lHasVideo && aVideoIcon != null) {
                    aVideoIcon.draw(pCanvas);
                }
            }

            // reset clip
            pCanvas.restore();
        }
    }

    /**
     * Builds the tile text in a SpannableStringBuilder watched by a DynamicLayout, so getLineCount
     * reflects each edit at once and the text can be trimmed until it fits. With a title and a
     * subtitle, the line limits are three after the title (header, spacer, title), four after the
     * subtitle and five after the extra text. The elapsed-minutes label goes into layoutAfter,
     * computed from the current time, so it changes only when the layout is rebuilt.
     */
    private void buildLayout(final BroadcastElement pBroadcast, final BroadcastNG lCurrentBroadcast, final BroadcastNG lNextBroadcast, final int[] pState, final int pTextWidth) {
        final SpannableStringBuilder lSB = new SpannableStringBuilder();
        final DynamicLayout lLayout = new DynamicLayout(lSB, mTextPaint, pTextWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, false);

        lSB.append(lCurrentBroadcast.getNormalizedDateString());
        int lIndex = lSB.length();
        lSB.append(" \u2022 ").append(lCurrentBroadcast.getNormalizedTimeString()).append('-').append(lCurrentBroadcast.getNormalizedTimeEndString()).append(" \u2022 ");
        // Bold covers the separators and the time range, but not the date.
        lSB.setSpan(aSpanBold1, lIndex, lSB.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        lIndex = lSB.length();
        int lPos0 = -1;
        if (lCurrentBroadcast.channelId != 0) {
            final Channel lChannel = AbstractSession.getChannelById(lCurrentBroadcast.channelId);
            if (lChannel != null && lChannel.getName() != null) {
                lSB.append(lChannel.getName());
                lSB.setSpan(mSpanTime, lIndex, lSB.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                lPos0 = lSB.length();
            }
        }

        // A channel name that pushes the header onto a second line is cut from its end one
        // character at a time. Then the last two characters are dropped and the two before them
        // are replaced by the ellipsis sequence.
        if (lPos0 != -1) {
            if (lLayout.getLineCount() > 1) {
                int lPos1 = lPos0;
                while (lLayout.getLineCount() > 1) {
            	    lSB.delete(lPos1 - 1, lPos1);
            	    lPos1--;
                }
                lSB.delete(lSB.length() - 2, lSB.length());
                lSB.replace(lSB.length() - 2, lSB.length(), TextLayoutHelper.ELLIPSIS_SEQ);
            }
        }

        if (lCurrentBroadcast.title != null) {// insert new line with spacing before title
            lIndex = lSB.length();
            // The non-breaking space gives the spacer line a character for the
            // ParagraphLineHeightSpan to cover; bold, color and size apply to the title after the
            // second line break.
            lSB.append("\n\u00A0\n").append(lCurrentBroadcast.title);
            lSB.setSpan(aSpanNewLineBeforeTitle, lIndex + 1, lIndex + 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            lSB.setSpan(aSpanBold2, lIndex + 2, lSB.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            lSB.setSpan(aSpanTitleColor, lIndex + 2, lSB.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            lSB.setSpan(aSpanTitleSize, lIndex + 2, lSB.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            // More than three lines means the title wrapped. The text is cut back from the end of
            // line index 3, one more character per pass, until three lines remain: header, spacer
            // and one title line. The tail is then replaced by the ellipsis sequence.
            if (lLayout.getLineCount() > 3) {
                int lPos = lLayout.getLineEnd(3);

                while(lLayout.getLineCount() > 3) {
                    lSB.delete(lPos, lSB.length());
                    lPos--;
                }
                lSB.delete(lSB.length() - 2, lSB.length());
                lSB.replace(lSB.length() - 2, lSB.length(), TextLayoutHelper.ELLIPSIS_SEQ);
            }

        }

        if (lCurrentBroadcast.subTitle != null) {
            lIndex = lSB.length();
            lSB.append('\n').append(lCurrentBroadcast.subTitle);
            // The spacing span covers the line break before the subtitle. After it, more than four
            // lines means the subtitle wrapped, and it is trimmed the same way.
            lSB.setSpan(aSpanNewLineBeforeSubTitle, lIndex, lIndex + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            if (lLayout.getLineCount() > 4) {
                int lPos = lLayout.getLineEnd(4);

                while(lLayout.getLineCount() > 4) {
                    lSB.delete(lPos, lSB.length());
                    lPos--;
                }
                lSB.delete(lSB.length() - 2, lSB.length());
                lSB.replace(lSB.length() - 2, lSB.length(), TextLayoutHelper.ELLIPSIS_SEQ);
            }
        }

        if (lCurrentBroadcast.hasExtra()) {
            lIndex = lSB.length();
            lSB.append('\n').append(lCurrentBroadcast.getExtra());
            lSB.setSpan(aSpanNewLineBeforeGenreCountryYear, lIndex, lIndex + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            // The line cap is 5 with a subtitle and 4 without. When a title is present, that
            // leaves a single line for the extra text.
            if(lLayout.getLineCount() > (lCurrentBroadcast.subTitle != null ? 5 : 4))  {
                lSB.delete(lLayout.getLineEnd(lCurrentBroadcast.subTitle != null ? 5 : 4), lSB.length());
                while(lLayout.getLineCount() > (lCurrentBroadcast.subTitle != null ? 5 : 4)) {
                    lSB.delete(lSB.length() - 1, lSB.length());
                }
                lSB.delete(lSB.length() - 2, lSB.length());
                lSB.replace(lSB.length() - 2, lSB.length(), TextLayoutHelper.ELLIPSIS_SEQ);
            }
        }

        // Empty text gets aDummyLayout, which relayout treats as a text height of 0.
        if(lSB.length() == 0)
            pBroadcast.layout= aDummyLayout;
        else
            pBroadcast.layout = lLayout;

        // running time text shown beside the progress bar
        final SpannableStringBuilder lSBAfter = new SpannableStringBuilder();
        // Label width is the text width minus the bar width and the 10dp gap after the bar.
        final DynamicLayout lLayoutAfter = new DynamicLayout(lSBAfter, mTextPaint, pTextWidth - aTimeProgress.width() - MetricUtil.dpToPx(10, getContext()), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, false);

        final int lNow = BroadcastFactoryNG.mapTimeByFieldsFromLocalToRemote((int) (System.currentTimeMillis() / 1000));
        // Whole minutes since the start: a broadcast that began 1,850 seconds ago shows 30.
        lSBAfter.append("seit ").append(String.valueOf((lNow - lCurrentBroadcast.time) / 60)).append(" Min.");

        // A label that wraps is cut back to one line and ended with the ellipsis sequence; the
        // length checks keep the trimming from going past the start of the text.
        if (lLayoutAfter.getLineCount() > 1) {
            int pos0 = lLayoutAfter.getLineEnd(1);
            lSBAfter.delete(pos0, lSBAfter.length());
            while (lLayoutAfter.getLineCount() > 1) {
                lSBAfter.delete(lSBAfter.length() - 1, lSBAfter.length());
            }
            if (lSBAfter.length() > 0) lSBAfter.delete(lSBAfter.length() - 1, lSBAfter.length());
            if (lSBAfter.length() > 0) lSBAfter.replace(lSBAfter.length() - 1, lSBAfter.length(), TextLayoutHelper.ELLIPSIS_SEQ);
        }
        lSBAfter.setSpan(aSpanTimeLineTextColor, 0, lSBAfter.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        pBroadcast.layoutAfter = lLayoutAfter;
    }

    /**
     * Handles sideways row dragging for current/next data while isDragging() is false; all other
     * cases go straight to the superclass. Down picks the row under the finger, move starts and
     * tracks the drag once past the touch slop, and up or cancel decides where the row settles.
     * When no drag is active the event is also passed to the superclass, yet every path of this
     * branch returns true.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent pEvent) {
        if(aData != null && aData.type == BroadcastDataNG.TYPE_CURRENT_NEXT && !isDragging()) {
            if(aDragVelocityTracker == null)
                aDragVelocityTracker = VelocityTracker.obtain();

            boolean lIntercept = false;

            aDragVelocityTracker.addMovement(pEvent);

            switch (pEvent.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                aTouchPoint.set(pEvent.getX(), pEvent.getY());
                aDragRow = -1;
                // Only the first element of each row is hit-tested; for current/next data,
                // onBroadcastDataUpdate gives each row at most one element.
                final int lY = (int)(getScrollY() + aTouchPoint.y);
                lIntercept = false;
                for(int i = 0; i < aBroadcastChannels.length; i++) {
                    final BroadcastElement[] lChannel = aBroadcastChannels[i];
                    if(lChannel != null) {
                        for(int j = 0; j < lChannel.length && j < 1; j++) {
                            if(lY >= lChannel[j].top && lY < lChannel[j].bottom) {
                                aDragRow = i;
                                lIntercept = true;
                                break;
                            }
                        }
                        if(lIntercept)
                            break;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // get velocity
                final float lDensity = getResources().getDisplayMetrics().density * 500;
                aDragVelocityTracker.computeCurrentVelocity((int)lDensity, ViewConfiguration.get(getContext()).getScaledMaximumFlingVelocity());
                final int lVelocityX = (int) aDragVelocityTracker.getXVelocity();
                // release resources
                aDragVelocityTracker.recycle();
                aDragVelocityTracker = null;
                // check 
                if(aDragging && aDragRow != -1) {
                    // get fast reference
                    final BroadcastChannelNG lChannel = aData.rows[aDragRow];
                    // target for finish
                    BroadcastNG lNext = null;
                    int lDelta = aDragX;

                    Log.d(this, "" + lVelocityX);
                    // check fling
                    if(Math.abs(lVelocityX) >= aVelocityMin) {
                        aDragScroller.fling(aDragX, 0, lVelocityX, 0, aDragMin, aDragMax, 0, 0);
                        int lFinalX = aDragScroller.getFinalX();
                        // reset drag scroller
                        aDragScroller.abortAnimation();
                        // reverse movement direction
                        if(lFinalX > aDragX) {
                            // check move direction
                            if(aDragX > 0) {
                                Log.d(this, "fling to left");
                                // go left
                                lDelta = aDragMax;
                            } else {
                                Log.d(this, "fling to center");
                                // center
                                lDelta = 0;
                            }
                        } else {
                            // check move direction
                            if(aDragX < 0) {
                                Log.d(this, "fling to right");
                                // go right
                                lDelta = aDragMin;
                            } else {
                                Log.d(this, "fling to center");
                                // center
                                lDelta = 0;
                            }
                        }
                    }

                    // find next item target; a cancelled gesture only snaps back and selects nothing
                    if((pEvent.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_CANCEL)
                        lDelta = 0;
                    else if(lDelta <= aDragMin / 2) {
                        // we can only do right scroll if more data is available
                        if(aData.rowPositions[aDragRow] + 1 < lChannel.broadcasts.length) {
                            // Past half of the left bound, the next broadcast becomes the target.
                            // In portrait on a 720px view with a 4px gap, aDragMin is -724, so the
                            // row must end at -362 or further left.
                            lNext = lChannel.broadcasts[aData.rowPositions[aDragRow] + 1];
                            lDelta = aDragMin;
                        }
                    } else if(lDelta >= aDragMax / 2) {
                        // we can only do left scroll if more objects are available
                        if(lChannel.broadcasts.length > 0 && aData.rowPositions[aDragRow] - 1 >= 0) {
                            // Past half of the right bound, the previous broadcast becomes the
                            // target, mirroring the case above.
                            lNext = lChannel.broadcasts[aData.rowPositions[aDragRow] - 1];
                            lDelta = aDragMax;
                        }
                    } else
                        lDelta = 0;

                    // check target
                    if(lNext == null) {
                        // Without a target, the row animates to lDelta, or the drag ends at once
                        // if the row is already there.
                        if(lDelta != aDragX) {
                            aDragScroller.startScroll(aDragX, 0, lDelta - aDragX, 0);
                            invalidate();
                        } else {
                            aDragRow  = -1;
                            aDragging = false;
                            aDragX    = 0;
                        }
                    } else if(lDelta != aDragX) {
                        // With a target, the row animates to the edge, and computeScroll reports
                        // aDragTarget when the animation finishes. If the row already sits at that
                        // edge, the time is reported right away.
                        aDragScroller.startScroll(aDragX, 0, lDelta - aDragX, 0);
                        aDragTarget = lNext;
                        invalidate();
                    }
                    else {
                        aDragRow  = -1;
                        aDragging = false;
                        aDragX    = 0;
                        invalidate();
                        if(getContext() instanceof AbstractKlackActivity)
                            ((AbstractKlackActivity)getContext()).onTimeSelected(lNext.time * 1000L, true);
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // A drag starts only on a row, and only once the horizontal distance reaches the
                // touch slop. The pressed state is cleared so the tile does not stay highlighted
                // while it moves.
                if(!aDragging && aDragRow != -1 && GraphicUtils.distanceX(aTouchPoint, pEvent) >= aTouchSlop) {
                    Log.d(this, "DRAGGING");
                    // remember x
                    aTouchPoint.set(pEvent.getX(), pEvent.getY());
                    // apply dragging
                    aDragging = true;
                    // clear pressing
                    clearPressed();
                    // calculate drag area
                    if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        // Landscape allows half the usable width in each direction (1200px with no
                        // shift gives ±600). Portrait allows a full width plus the gap in each
                        // direction (720px gives ±724).
                        aDragMax    = (getWidth()  -aShiftLeft) / 2;
                        aDragMin    = aDragMax - (getWidth() - aShiftLeft);
                    } else {
                        aDragMax    = getWidth() + aTimeProgressBorder;
                        aDragMin    = -aDragMax;
                    }

                    // build our neighbors
                    // fast reference to currently dragged channel
                    final BroadcastChannelNG lChannel = aData.rows[aDragRow];
                    // fast reference to dummy element
                    final BroadcastElement lBuddy = aBroadcastChannels[aDragRow][0];
                    // layout width
                    final int lTextWidth  = getWidth() - aImageColumn - aTextPad.left - aTextPad.right;

                    // The previous neighbour gets its own element with text, an image request and,
                    // when it has no image, a channel logo; it is placed at the dragged row's top
                    // and bottom.
                    if(aData.rowPositions[aDragRow] - 1 >= 0) {
                        aDragBroadcasts[0] = lChannel.broadcasts[aData.rowPositions[aDragRow] - 1];
                        aDragElements[0]   = new BroadcastElement();
                        buildLayout(aDragElements[0], aDragBroadcasts[0], lChannel.broadcasts[aData.rowPositions[aDragRow]], null, lTextWidth);
                        // copy layout positions
                        aDragElements[0].top    = lBuddy.top;
                        aDragElements[0].bottom = lBuddy.bottom;
                        // add image
                        if(aDragElements[0].image == null && !aDragElements[0].imageFailed && aDragBroadcasts[0].image != null)
                            aImageAdapter.addImage(aDragBroadcasts[0].image, aDragElements[0], false);

                        // add channel if there is no image
                        if((aDragBroadcasts[0].image == null || aDragElements[0].imageFailed) && aDragElements[0].channel == null)
                            aDragElements[0].channel = getChannelDrawable(aDragBroadcasts[0].channelId);
                    } else {
                        aDragBroadcasts[0] = null;
                        aDragElements[0]   = null;
                    }
                    // upper
                    if(lChannel != null && lChannel.broadcasts != null && aData.rowPositions[aDragRow] + 1 < lChannel.broadcasts.length) {
                        // The next neighbour is built the same way, and the broadcast after it, if
                        // any, is passed to buildLayout.
                        final BroadcastNG lNextBroadcast = aData.rowPositions[aDragRow] + 2 < lChannel.broadcasts.length ? lChannel.broadcasts[aData.rowPositions[aDragRow] + 2] : null;
                        aDragBroadcasts[1] = lChannel.broadcasts[aData.rowPositions[aDragRow] + 1];
                        aDragElements[1]   = new BroadcastElement();
                        buildLayout(aDragElements[1], aDragBroadcasts[1], lNextBroadcast, null, lTextWidth);
                        // copy layout positions
                        aDragElements[1].top    = lBuddy.top;
                        aDragElements[1].bottom = lBuddy.bottom;
                        // add image
                        if(aDragElements[1].image == null && !aDragElements[1].imageFailed && aDragBroadcasts[1].image != null)
                                aImageAdapter.addImage(aDragBroadcasts[1].image, aDragElements[1], false);

                        // add channel if there is no image
                        if((aDragBroadcasts[1].image == null || aDragElements[1].imageFailed) && aDragElements[1].channel == null)
                            aDragElements[1].channel = getChannelDrawable(aDragBroadcasts[1].channelId);
                    } else {
                        aDragBroadcasts[1] = null;
                        aDragElements[1]   = null;
                    }
                    // init drag x
                    aDragX      = 0;
                }

                if(aDragging && aDragRow != -1) {
                    // The finger's movement since the last event is added and the result is
                    // clamped to [aDragMin, aDragMax]; only the row's band is redrawn, and only
                    // when the offset changes.
                    final int aDragXWant = Math.min(aDragMax, (int)(aDragX + pEvent.getX() - aTouchPoint.x));
                    final int aDragXReal = Math.max(aDragMin, aDragXWant);

                    if(aDragXReal != aDragX) {
                        aDragX = aDragXReal;
                        invalidate(0, aBroadcastChannels[aDragRow][0].top, getWidth(), aBroadcastChannels[aDragRow][0].bottom);
                    }
                    aTouchPoint.set(pEvent.getX(), pEvent.getY());
                }
                break;
            }
            if(aDragging)
                return true;
            super.onTouchEvent(pEvent);
            return true;
        } 
        return super.onTouchEvent(pEvent);
    }

    /**
     * Switching data detaches the old data's load direction adapter, clears its images and drops
     * any parked seek. Unless aKeepState is set, it also removes all ads. Paging touch slop is
     * used only for current/next data. aKeepState is reset on every call, so it affects only the
     * next data switch.
     */
    @Override
    public void setData(final BroadcastDataNG pData) {
        if(aData != pData) {
            if(aData != null) {
                aData.setLoadDirectionAdapter(null);
                clearImages();
            }
            aLocalScrollToTime = -1;
            if(!aKeepState)
                clearAds();
            super.setData(pData);
            if(pData != null) {
                pData.setLoadDirectionAdapter(this);
                // we want to handle pages in horizontal list differently
                setUsePagingTouchSlop(pData.type == BroadcastDataNG.TYPE_CURRENT_NEXT);
            } else {
                setUsePagingTouchSlop(false);
                AbstractApplication.getBitmapCache(getContext()).purge();
            }
        }
        aKeepState = false;
    }

    /**
     * For current/next data, reports the row index at the top of the viewport as the load
     * direction hint: scrollY 1300 with 120px rows gives 10, and the mask clears the sign bit. Any
     * other data, or data not shown here, gets 0.
     */
    @Override
    public int calulateLoadDirection(final BroadcastDataNG pData) {
        if(aData == pData) {
            if(pData.type == BroadcastDataNG.TYPE_CURRENT_NEXT) {
                final int lOffset = getScrollY();
                return (lOffset / aRowHeight) & 0x7FFFFFFF;
            }
        }
        return 0;
    }

    /**
     * Reports whether rows in view still lack an element frame. Station programs depend only on
     * the first frame. Other types compute the visible rows from the fixed row height: scrollY
     * 250, a height of 800 and 120px rows check rows 2 to 8, with the upper bound capped at the
     * row count. This also overwrites aRect with the viewport.
     */
    @Override
    public boolean hasSurfaceLoadingElements() {
        if(aData == null)
            return false;
        if(aData.type == BroadcastDataNG.TYPE_PROGRAM_BY_STATION) {
            if(aData.rows.length > 0)
                return aBroadcastChannels[0] == null;
            else
                return false;
        } else {
            aRect.left   = getScrollX();
            aRect.top    = getScrollY();
            aRect.right  = aRect.left + getWidth();
            aRect.bottom = aRect.top  + getHeight();

            int lTop = Math.max(0, aRect.top / aRowHeight);
            int lCut = Math.min(aRect.bottom / aRowHeight + (aRect.bottom % aRowHeight != 0 ? 1 : 0), aBroadcastChannels.length);

            for(int i = lTop; i < lCut; i++)
                if(aBroadcastChannels[i] == null)
                    return true;
        }
        return false;
    }

    /**
     * Zero or negative sizes return the shared empty instances, so identity checks against EMPTY
     * and EMPTY_CHANNELS keep working.
     */
    @Override
    protected BroadcastElement[] create(final int pSize) {
        return pSize <= 0 ? EMPTY : new BroadcastElement[pSize]; 
    }

    @Override
    protected BroadcastElement[][] createMulti(final int pSize) {
        return pSize <= 0 ? EMPTY_CHANNELS : new BroadcastElement[pSize][]; 
    }

    @Override
    protected BroadcastElement[] empty() {
        return EMPTY;
    }

    @Override
    protected BroadcastElement[][] emptyMulti() {
        return EMPTY_CHANNELS;
    }

    /**
     * Returns the channel's logo from the cache, or creates it with Channel.getDrawable and
     * registers this view as its callback. While its bounds are empty and its intrinsic size is
     * known, it is scaled into the image column and row height less 5dp on each side, then
     * centred. At density 2 a 208×120 cell gives a 188×100 box. An unknown channel id gives null.
     */
    protected Drawable getChannelDrawable(final short pChannelId) {
        final Channel lChannel = AbstractSession.getChannelById(pChannelId);
        if (lChannel != null) {

            if(aChannelDrawables == null)
                aChannelDrawables = new ShortSparseArray<Drawable>();
            final int lIndex = aChannelDrawables.indexOfKey(pChannelId);
            Drawable lRetval = null;
            if(lIndex >= 0)
                lRetval = aChannelDrawables.valueAt(lIndex);
            if(lIndex < 0) {
                aChannelDrawables.put(lChannel.getId(), lRetval = lChannel.getDrawable(getContext()));
                if(lRetval != null)
                    lRetval.setCallback(this);
            }

            if (lRetval != null && lRetval.getBounds().isEmpty() && lRetval.getIntrinsicWidth() != -1 && lRetval.getIntrinsicHeight() != -1) {
                final int lWidth = lRetval.getIntrinsicWidth();
                final int lHeight = lRetval.getIntrinsicHeight();

                final int lBorder = MetricUtil.dpToPx(5.0f, getContext());

                final int lLogoWidth = aImageColumn - 2 * lBorder;
                final int lLogoHeight = aRowHeight - 2 * lBorder;

                final float lLogoScale = GraphicUtils.measureScale(lLogoWidth, lLogoHeight, lWidth, lHeight);

                final int lLogoDrawWidth = Math.round(lWidth * lLogoScale);
                final int lLogoDrawHeight = Math.round(lHeight * lLogoScale);

                final int lLogoOffsetX = (aImageColumn - lLogoDrawWidth) / 2;
                final int lLogoOffsetY = (aRowHeight - lLogoDrawHeight) / 2;

                lRetval.setBounds(lLogoOffsetX, lLogoOffsetY, lLogoDrawWidth + lLogoOffsetX, lLogoDrawHeight + lLogoOffsetY);
            }
            return lRetval;
        }
        else
            return null;
    }

    /**
     * Children are measured with a height spec of 0, which is UNSPECIFIED, so ads report their
     * natural height for relayout.
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureChildren(widthMeasureSpec,0);
    }

    /**
     * Children keep the positions relayout gave them and are only resized to their measured size.
     * relayout then runs for the new size, and a parked seek is retried.
     */
    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        super.onLayout(changed, l, t, r, b);

        for(int i = 0, childCount = getChildCount(); i < childCount; i++) {
            final View view = getChildAt(i);
            view.layout(view.getLeft(), view.getTop(), view.getLeft() + view.getMeasuredWidth(), view.getTop() + view.getMeasuredHeight());
        }
        relayout();

        if(aLocalScrollToTime != -1) 
            scrollToTime(aLocalScrollToTime, false);
    }

    /**
     * A scroll change that arrives while scrolling is active cancels a parked seek. relayout then
     * moves the lazy layout, ad and image windows to the new position.
     */
    @Override
    protected void onScrollChanged(final int l, final int t, final int oldl, final int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // stop if scroll was caught
        if(isScrolling())
            aLocalScrollToTime = -1;
        relayout();
    }

    /**
     * Returns the ad view for a slot, with -1 standing for the footer. A known slot is looked up
     * among the children by its Integer tag and may give null. An unknown slot gets a new view
     * from aListingAds only when pInBounds is set. The slot label is a fixed default, or the
     * lowercased genre name when the activity intent names a known genre. The context must be an
     * AbstractBroadcastActivityPhone.
     */
    @TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN)
    private View getAdView(final int pIndex, final boolean pInBounds, final boolean pFooter) {
        if(aListingAds == null)
            return null;

        if(aAdViews.has(pFooter ? -1 : pIndex)) {
            for(int i = 0, c = getChildCount(); i < c; i++) {
                final Object lTag = getChildAt(i).getTag();
                if(lTag instanceof Number && ((Number)lTag).intValue() == (pFooter ? -1 : pIndex))
                    return getChildAt(i);
            }
            return null;
        }
        else if(pInBounds) {
            String programName = "Programm";
            String genreName = null;
            final Intent intent = ((AbstractBroadcastActivityPhone) getContext()).getIntent();
            if (intent.hasExtra("genre")) {
                final short genreId = intent.getShortExtra("genre", (short) -1);
                if (genreId != -1) {
                    final Genre genre =Session.getInstance().getGenre(genreId);
                    genreName = genre!=null ? genre.getName().toLowerCase() : null;
                    programName =genre!=null ? genre.getName().toLowerCase() : "Programm";
                }
            }
            final View lRetval = aListingAds.getViewNG(getContext(), pIndex, pFooter, ListingAdsNG.Placeholder.NONE, programName, genreName);
            addAdViewToLayout(lRetval, pFooter ? -1 : pIndex, true);
            return lRetval;
        }
        else
            return null;
    }

    /**
     * Gives the ad a copy of the tile background, wrapped so it reports no intrinsic size, tags
     * the ad with its slot index and adds it as a child if it has no parent. The slot is recorded
     * even when pView is null, so getAdView does not request that slot again until clearAds.
     */
    @TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN)
    private void addAdViewToLayout(final View pView, final int pIndex, final boolean pSetBackground) {
        if(pView != null) {
            if(pSetBackground) {
                final NoInstrinctSizeDrawable lBackground = new NoInstrinctSizeDrawable(aTileMain.getConstantState().newDrawable(getResources()));
                // setBackground exists from API 16 on; older versions use setBackgroundDrawable.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    pView.setBackground(lBackground);
                else{
                    pView.setBackgroundDrawable(lBackground);
                }
            }
            pView.setTag(Integer.valueOf(pIndex));
            if(pView.getParent() == null)
                addView(pView, -1);
        }
        aAdViews.add(pIndex);
    }

    /**
     * Replacing the ad source removes all current ad views first.
     */
    @Override
    public void setListingAds(final ListingAdsNG pListingAds) {
        if(aListingAds != pListingAds)
            clearAds();
        super.setListingAds(pListingAds);
    }

    /**
     * Hides and pauses ads that lie entirely outside the viewport, and shows and resumes them when
     * they overlap it again; GONE views are left alone.
     */
    private void updateAds() {
        if(aListingAds != null){
            // get used values
            final int c = getChildCount();
            final int lTop    = getScrollY();
            final int lBottom = lTop + getHeight();

            for(int i = 0; i < c; i++) {
                final View lView = getChildAt(i);
                // handle layouted views
                switch(lView.getVisibility()) {
                // inspect for hiding
                case View.VISIBLE:
                    if(lView.getTop() >= lBottom || lView.getBottom() < lTop) {
                        ListingAdsNG.pause(lView);
                        lView.setVisibility(View.INVISIBLE);
                    }
                    break;
                // inspect for showing
                case View.INVISIBLE:
                    if(lView.getBottom() >= lTop && lView.getTop() < lBottom) {
                        lView.setVisibility(View.VISIBLE);
                        ListingAdsNG.resume(lView);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Removes and destroys all child ad views. Their combined height at or above the scroll
     * position is subtracted from the scroll offset, so the visible tiles stay in place: two 250px
     * ads above scrollY 2000 lead to scrollY 1500.
     */
    private void clearAds() {
        final int lTop    = getScrollY();

        // sum up the height of ads above the current scroll position
        int lHeight = 0;
        for(int i = 0, c = getChildCount(); i < c; i++) {
            final View lView = getChildAt(i);
            if(lView.getTop() <= lTop)
                lHeight += lView.getHeight();
        }
        // Removing child 0 once per original child empties the list without index shifts.
        for(int i = getChildCount(); i > 0; i--) {
            ListingAdsNG.destroy(getChildAt(0));
            removeViewInLayout(getChildAt(0));
        }
        aAdViews.clear();

        if(lHeight > 0)
            buddyScrollTo(0, Math.max(0, lTop - lHeight));
    }

    /**
     * The footer is found through a Container stored under the R.id.ads tag with isFooter set, not
     * through the plain index tag.
     */
    private View getFooterAd() {
        for(int i = 0, c = getChildCount(); i < c; i++) {
            final View lView = getChildAt(i);
            final Object lTag = lView.getTag(R.id.ads);
            if(lTag instanceof ListingAdsNG.Container && ((ListingAdsNG.Container)lTag).isFooter)
                return lView;

        }
        return null;
    }

    /**
     * Drops the view's Integer tag from aAdViews and returns it, or returns -1 when the view is
     * null or has no such tag.
     */
    private int removeAdFromTrack(final View pView) {
        if(pView != null) {
            final Object lIndex = pView.getTag();
            if(lIndex != null && lIndex instanceof Integer) {
                final int lRetval = ((Number)lIndex).intValue();
                aAdViews.remove(lRetval);
                return lRetval;
            }
        }
        return -1;
    }

    /**
     * Also frees the text layouts and images of the given frames; detaching image callbacks stops
     * old drawables from invalidating this view.
     */
    @Override
    protected void clear(final BroadcastElement[][] pChannels) {
        super.clear(pChannels);
        for(final BroadcastElement[] lChannel : pChannels)
            if(lChannel != null)
                for(final BroadcastElement lElement : lChannel) {
                    lElement.layout = null;
                    lElement.layoutAfter = null;
                    lElement.followCharPos = 0;

                    if(lElement.image != null) {
                        lElement.image.setCallback(null);
                        lElement.image = null;
                    }
                }
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * The image adapter is registered before relayout so that images queued during that pass are
     * accepted; addImage does not queue while the adapter is unregistered.
     */
    @Override
    protected void onAttachedToWindow() {
        ImageHandlerNG.getInstance(getContext()).registerAdapter(aImageAdapter);
        relayout();
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregistering stops image delivery to a detached view, and the ads are destroyed along
        // with it.
        ImageHandlerNG.getInstance(getContext()).unregisterAdapter(aImageAdapter);
        clearAds();
        super.onDetachedFromWindow();
    }

    /**
     * Besides dropping images, this resets imageFailed, so the next relayout requests failed
     * images again.
     */
    @Override
    protected void clearImages() {
        super.clearImages();
        for(final BroadcastElement[] lChannel : aBroadcastChannels)
            if(lChannel != null)
                for(final BroadcastElement lElement : lChannel) {
                    if(lElement.image != null) {
                        lElement.image.setCallback(null);
                        lElement.image = null;
                    }
                    lElement.imageFailed = false;
                }
    }
    @Override
    protected void onConfigurationChanged(Configuration newConfig){

        super.onConfigurationChanged(newConfig);

    }


    @Override
    protected void updateGlobalScaledValues() {
        super.updateGlobalScaledValues();
        // update global scale value
        setGlobalParams(getContext(), true);        
    }

    /**
     * A ready ad triggers a new layout pass so that relayout picks up its measured height.
     */
    @Override
    public void onAdStateChanged(ListingAdsNG.Container pView, ListingAdsNG.State pState) {
        // if a View is ready for the first time we need to request a 
        // layout operation to ensure the view does always have width & height
        if (pState == ListingAdsNG.State.READY) {
            requestLayout();
        }
    }
    /**
     * One tile. top and bottom are content offsets set by relayout and are equal when the tile is
     * collapsed. image and channel are the picture and the logo for the left column, layout is the
     * text block and layoutAfter the elapsed-time label.
     */
    static class BroadcastElement extends AbstractBroadcastViewPhone.AbstractBroadcastElement {
        int bottom;
        int top;

        // program
        Drawable image;
        Drawable channel;

        // description
        Layout layout;
        Layout layoutAfter;

        // we use this to mark follow as potential breakpoint for description
        int followCharPos;

        // image failed
        boolean imageFailed;
    }

    /**
     * Runs background image loads one request at a time. Queued requests sit in map in insertion
     * order, keyed by tile with the URL as value, and aRunning marks the tile whose load is in
     * progress. All methods are synchronized because results may arrive off the main thread.
     */
    private class ImageAdapter extends ImageHandlerNG.ImageAdapter {
        private LinkedHashMap<BroadcastElement, String> map = new LinkedHashMap<BroadcastElement, String>();

        private BroadcastElement aRunning;

        /**
         * Removes queued tiles that no longer overlap aRect. They are collected first, because
         * removing entries while iterating the key set would break the iterator.
         */
        synchronized void adjust() {
            // remove images out of region
            LinkedList<BroadcastElement> lSurfaceDataToRemove = null;
            // if the view is out of screen request no more images
            for(final BroadcastElement lElement : map.keySet())
                // find map elements out of scope
                if(!(lElement.top < aRect.bottom && lElement.bottom >= aRect.top)) {
                    if(lSurfaceDataToRemove == null)
                        lSurfaceDataToRemove = new LinkedList<BroadcastElement>();
                    lSurfaceDataToRemove.push(lElement);
                }

            if(lSurfaceDataToRemove != null)
                for(final BroadcastElement lBroadcast : lSurfaceDataToRemove) {
                    map.remove(lBroadcast);
                }
        }

        /**
         * After the base clear, resets the queue and the in-flight marker and drops the images of
         * all tiles.
         */
        @Override
        public synchronized void clear() {
            super.clear();
            ProgramBroadcastViewPhone.this.clearImages();
            aRunning = null;
            map.clear();
        }

        /**
         * Calls getImage with true first; if that sets the image, or pSuspend is set, nothing is
         * queued. Otherwise, while the adapter is registered, the tile is queued under its URL and
         * the next load starts if none is running. Queuing a tile again replaces its URL but keeps
         * its place in the order.
         */
        synchronized void addImage(final String pUrl, final BroadcastElement pBroadcast, final boolean pSuspend) {
            // check if we already have an image
            if(pBroadcast.image != null)
                return;
            // try to load image now
            getImage(pUrl, pBroadcast, true);
            // if we are successful we are done
            if(pSuspend || pBroadcast.image != null)
                return;
            // if we weren´t we need to add this to the waiting queue
            if(isRegistered()) {
                map.put(pBroadcast, pUrl);
                triggerNext();
            }
        }

        /**
         * Starts the oldest queued request when none is in progress; its entry stays in map until
         * the load finishes or fails.
         */
        private void triggerNext() {
            if(aRunning == null && !map.isEmpty()) {
                final Map.Entry<BroadcastElement, String> pRequest = map.entrySet().iterator().next();
                aRunning = pRequest.getKey();
                getImage(pRequest.getValue(), pRequest.getKey(), false);
            }
        }

        /**
         * Fits the image into the image column and row height, centres it and stores it on the
         * tagged tile. For the running request, every queued tile with the same URL gets the same
         * drawable and leaves the queue. Relayout and redraw then run directly on the main thread,
         * or are posted otherwise, and the next request starts. A result for any other tag only
         * updates that tile.
         */
        @Override
        protected synchronized void onImageDone(final String url, final Object tag, final Drawable pDrawable) {
            // fit the image into the image column
            final float scale = GraphicUtils.measureScale(aImageColumn, aRowHeight, pDrawable.getIntrinsicWidth(), pDrawable.getIntrinsicHeight());

            final int lWidth = Math.round(pDrawable.getIntrinsicWidth() * scale);
            final int lHeight = Math.round(pDrawable.getIntrinsicHeight() * scale);

            final int lOffsetX = (aImageColumn - lWidth) / 2;
            final int lOffsetY = (aRowHeight - lHeight) / 2;

            pDrawable.setBounds(lOffsetX, lOffsetY, lWidth + lOffsetX, lHeight + lOffsetY);

            final BroadcastElement lElement0 = (BroadcastElement) tag;

            pDrawable.setCallback(ProgramBroadcastViewPhone.this);
            lElement0.image = pDrawable;

            // share the image with all waiting elements of the same url
            if(tag == aRunning) {

                final LinkedList<BroadcastElement> lList = new LinkedList<BroadcastElement>();
                for(final Map.Entry<BroadcastElement, String> lAdapter : map.entrySet())
                    if(TextUtils.equals(lAdapter.getValue(), url))
                        lList.add(lAdapter.getKey());

                for(final BroadcastElement lBroadcastElement : lList) {
                    if(lBroadcastElement != lElement0) {
                        lBroadcastElement.image = pDrawable;
                    }
                    map.remove(lBroadcastElement);
                }

                if(Thread.currentThread() != ProgramBroadcastViewPhone.this.getContext().getMainLooper().getThread()) {
                    ProgramBroadcastViewPhone.this.post(aRelayoutRunnable);
                    ProgramBroadcastViewPhone.this.postInvalidate();
                } else {
                    ProgramBroadcastViewPhone.this.relayout();
                    ProgramBroadcastViewPhone.this.invalidate();
                }
                aRunning = null;
                triggerNext();
            }
        }

        /**
         * Only the running request is handled here. Queued tiles with the same URL are marked
         * failed and dequeued, so they are not requested again until clearImages. A relayout and a
         * redraw are posted when off the main thread, and the next request starts. Removing
         * pending relayout posts first leaves a single one queued.
         */
        @Override
        protected synchronized void onImageFailed(final String pUrl, final Object pTag, final String pError) {
            // only finish if no other or cancellation has happened, else do nothing
            if(aRunning == pTag) {

                if(map.containsValue(pUrl)) {

                    final LinkedList<BroadcastElement> lList = new LinkedList<BroadcastElement>();
                    for(final Map.Entry<BroadcastElement, String> lAdapter : map.entrySet())
                        if(TextUtils.equals(lAdapter.getValue(), pUrl))
                            lList.add(lAdapter.getKey());

                    for(final BroadcastElement lBroadcastElement : lList) {
                        lBroadcastElement.imageFailed = true;
                        map.remove(lBroadcastElement);
                    }
                }
                // send image update
                if(Thread.currentThread() != ProgramBroadcastViewPhone.this.getContext().getMainLooper().getThread()) {
                    ProgramBroadcastViewPhone.this.removeCallbacks(aRelayoutRunnable);
                    ProgramBroadcastViewPhone.this.post(aRelayoutRunnable);
                    ProgramBroadcastViewPhone.this.postInvalidate();
                }
                aRunning = null;
                triggerNext();
            }
        }
    }


}

/*
 * Draws broadcasts as tiles in a grid that scrolls both ways, with time on the x-axis at
 * aColumnWidth pixels per hour and one row per channel or, for TYPE_PROGRAM_BY_DAY data, per day.
 * onBroadcastDataUpdate turns each broadcast's start and end into pixel in/out offsets held in
 * BroadcastElement rows. onDraw paints only the rows and tiles inside the clip: the tile drawable,
 * genre strips, an overlay, a lazily built title layout and a now-marker. lookupElement maps touch
 * points back to markers, which drive clicks, partial invalidation and scrolling a tile into view.
 * A scroll to a time in by-day data is stored and replayed once the data reports done.
 */
package de.evlator.klack.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Shader;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.AttributeSet;

import de.evlator.gong.model.broadcast.BroadcastChannelNG;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.IBroadcastLoadDirectionAdapter;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.klack.app.AbstractKlackActivityPhone;
import de.evlator.klack.app.ProgramActivityPhone;
import de.evlator.klack.app.ProgramDetailActivityPhone;
import de.evlator.klack.model.session.Session;
import de.evlator.ui.DynamicLayout;
import de.evlator.ui.util.MetricUtil;
import de.evlator.ui.util.TextLayoutHelper;
import de.evlator.util.Helper;
import de.evlator.util.Log;
import de.jalvevia.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * View, um die Sendungen in einem (frei - nach oben/unten - scrollbaren) Raster anzuzeigen. <br>
 * <i>x-achse = zeit</i> <br>
 * <i>y-achse = channel</i>
 * 
 * <br><br>
 * <b>Die folgenden Methoden muessen auf auf den UI-Thread stattfinden!!</b>
 * <ul>
 * <li>{@link #setGlobalParams(Context, boolean)}</li>
 * <li>{@link #setData(BroadcastDataNG)}</li>
 * </ul>
 */
public class OverviewBroadcastViewPhone extends AbstractBroadcastViewPhone<OverviewBroadcastViewPhone.BroadcastElement> implements IBroadcastLoadDirectionAdapter {

    /**
     * Broadcast shown in the info dialog; set in onClickAt before the dialog opens and cleared
     * when the dialog is clicked or canceled.
     */
    private BroadcastNG aDetailBroadcast = null;
    /**
     * Dialog opened for a tile whose title was cut or not shown; dropped again by its own
     * callbacks.
     */
    private BroadcastInfoDialog aBcInfoDialog	= null;

    /**
     * Content-x limits for placing titles, used by buildLayout; aLeft is one density unit right of
     * aShiftLeft, aRight one unit past the scrollable content width.
     */
    private int aLeft;
    private int aRight;

    /**
     * Gradient shaders for the genre strips, rebuilt for every tile by setGenreColorIndicator.
     */
    Shader aShaderHor;
    Shader aShaderVer;
    
    /**
     * Index 0 holds the current genre color, index 1 the transparent color set in the constructor,
     * so each strip fades from genre color to nothing.
     */
    int[] aGradiantColors;
    /**
     * Scratch rectangle reused by buildLayout for text measurements, to avoid allocating during
     * drawing.
     */
    Rect aTextBounds = new Rect();
    Rect aHorizontalLine = new Rect();
    Rect aVerticalLine = new Rect();
    Paint aPaintVer = new Paint();
    Paint aPaintHor = new Paint();
    /**
     * Gradient stops: the genre color sits at the start and full transparency at the end.
     */
    float[] aGradiantFlow = new float[] {0,1};
    /**
     * Thickness of both genre strips in pixels, 2dp after the constructor runs.
     */
    int aColorMarkerWidth = 1;
    /**
     * Inset of the genre strips from the tile edge, 1dp after the constructor runs.
     */
    int aTileBorder = 0;

    static final int LINE_WIDTH = 2;
    /**
     * Shared zero-length row for channels without broadcasts; onBroadcastDataUpdate treats
     * EMPTY_CHANNELS as having no rows to fill and skips its work.
     */
    private static final BroadcastElement[] EMPTY = new BroadcastElement[0];
    private static final BroadcastElement[][] EMPTY_CHANNELS = new BroadcastElement[0][];
    /**
     * Text size in dp; the constructor converts it to pixels into aDefaultTextSize.
     */
    private static float DEFAULT_TEXT_SIZE = 11f;
    
    /**
     * Pending scroll request for by-day data, kept until the target day exists in the loaded data.
     */
    private ScrollToDay aScrollToDay = new ScrollToDay();
    /**
     * @see #doScrollToTime(int, boolean)
     * @see #doScrollToDay()
     */
    private static class ScrollToDay {
        /**
         * -1 means nothing pending. The value is local time, mapped to remote time again each time
         * doScrollToDay runs.
         */
        int scrollToTime = -1;
        /**
         * When true, the vertical target is the first row instead of the row before the target
         * day.
         */
        boolean scrolltoBegin = false;
        void clear() {
        	scrolltoBegin = false;
            scrollToTime = -1;
        }
    }
    
    /**
     * One tile: in/out are content x-coordinates, already shifted by aShiftLeft and inset by
     * aShifting. layout caches the title layout drawn at layoutX/layoutY inside the tile.
     * cuttedLayout marks a title that was shortened or not drawn, which makes a click open the
     * info dialog.
     */
    static class BroadcastElement extends AbstractBroadcastViewPhone.AbstractBroadcastElement {
        int in;
        int out;
        boolean cuttedLayout;
        int layoutX;
        int layoutY;
        Layout layout;
    }

    /**
     * default Constructor ...
     */
    public OverviewBroadcastViewPhone (final Context context) {
        // Without attributes the view falls back to the platform scroll view style.
        this (context, null);
    }
    public OverviewBroadcastViewPhone (final Context context, final AttributeSet attrs) {
        this (context, attrs, android.R.attr.scrollViewStyle);
    }
    public OverviewBroadcastViewPhone (final Context context, final AttributeSet attrs, final int defStyle) {
        super (context, attrs, defStyle);
        // Both strip sizes are density dependent, so they keep the same physical size on every
        // screen.
        this.aColorMarkerWidth = MetricUtil.dpToPx(2, getContext());
        this.aTileBorder = MetricUtil.dpToPx(1, getContext());
        this.aGradiantColors = new int[2];
        this.aGradiantColors[1] = context.getResources().getColor(R.color.transparent);
        aDefaultTextSize = MetricUtil.dpToPx(DEFAULT_TEXT_SIZE, context);
        // With global scaling, updateGlobalScaledValues applies the params and also rebuilds the
        // channel array and aRight; otherwise the params are applied once with the unscaled flag.
        if (aGlobalScaleAware) {
            updateGlobalScaledValues();
        } else {
            setGlobalParams(context, false);
        }
    }

    /**
     * Scrollt nach oben zur ersten Zeile (die horizontale Position bleibt erhalten)
     */
    public void scrollToBegin () {
        // Keeps the current x offset and only resets y.
        buddyScrollTo(getScrollX(), 0);
    }

    @Override
    protected int getScrollMaxX () {
        // Content width is hours times column width plus the left label strip; e.g. with 24 hours,
        // 100 px columns, aShiftLeft 50 and width 1080 the limit is 2400 + 50 - 1080 = 1370; it is
        // never below 0.
        return Math.max(0, getHoursOfDay() * aColumnWidth - getWidth() + aShiftLeft);
    }

    @Override
    protected int getScrollMaxY () {
        // Same rule vertically: rows times row height plus aShiftTop, less the view height, never
        // below 0.
        return Math.max(0, (getChannelCount() * aRowHeight) - getHeight() + aShiftTop);
    }

    @Override
    protected void doScrollToTime (final int time, boolean scrolltoBegin) {
        /* time im remote system darstellen (basierend auf lokales mapping) */
        final int mappedTime = BroadcastFactoryNG.mapTimeByFieldsFromLocalToRemote(time);
        /* darzustellen daten ein einzelnes (also nicht multi, typ 9) */
        if (aData.type != BroadcastDataNG.TYPE_PROGRAM_BY_DAY) {
            aScrollToDay.clear();
            // Seconds since the data's day divided by seconds per pixel give the time's x, then
            // half the visible grid width is taken off so the time lands mid-screen. E.g.
            // aColumnWidth 120 gives 30 s per pixel; 12:00 is 43200 s, so 1440 px; with width 1080
            // and aShiftLeft 80 the scroll x is 1440 - 500 + 40 = 980.
            buddyScrollTo((int)((mappedTime - aData.day) / (3600.0f / aColumnWidth) - (getWidth()-aShiftLeft) / 2 + (aShiftLeft/2)), scrolltoBegin ? 0 : getScrollY());
            invalidate();
        }
        /* darzustellen daten ein multi (also eine liste von daten an tagen) */
        else {
            // By-day data may not hold the target day yet, so the request is stored; doScrollToDay
            // runs now and again from onBroadcastDataDone.
            aScrollToDay.scrolltoBegin = scrolltoBegin;
            aScrollToDay.scrollToTime = time;
            doScrollToDay();
        }
    }
    /**
     * @see #doScrollToTime(int, boolean)
     */
    private void doScrollToDay () {
        /* gibt es was zum ausfuehren? (kommt vor, weil diese methode nicht nur zum ausfuehren nach dem scroll genutzt wird */
        if (aScrollToDay.scrollToTime == -1) {
            // Called after every completed by-day load, so an empty request is normal here.
            return;
        }
        /* gespeicherte zeit noch einmal in remote-zeit mappen */
        long time = BroadcastFactoryNG.mapTimeByFieldsFromLocalToRemote(aScrollToDay.scrollToTime);
        /* darzustellende daten gibt es? ... ein multi gibt es? (sonst koennte dieser method nicht aufgerufen werden) */
        if (aData == null || aData.type != BroadcastDataNG.TYPE_PROGRAM_BY_DAY || aData.days == null || (aData.days.length > 0) == false) {
            // Returning here keeps the request pending, so a later load can still perform it.
            return;
        }
        /* das 24h fenster */
        final int ndays = BroadcastFactoryNG.alignRemoteDay((int)time);
        // ndays is the start of the remote day that holds the target time; the loop finds the row
        // whose day starts there.
        int day = 0;
        boolean found = false;
        for (int i=0; i < aData.days.length; ++i) {
            if (aData.days[i] == ndays) {
                found = true;
                day = i;
                break;
            }
        }
        if (found) {
            /* der tag vor dem gesuchten tag */
            if (day > 0) {
                // The row before the target day becomes the top row, so the target day appears
                // second; e.g. a match at index 3 scrolls to row 2. Index 0 stays 0.
                day--;
            }
        }
        /* wenn der scroll-tag nicht gefunden wurde, abbruch */
        else {
            // The request is not cleared here, so onBroadcastDataDone retries it once the day has
            // been loaded.
            return;
        }
        /* default scroll positions */
        int scrollToX = 0;
        // Row offset is clamped to the vertical scroll limit. The x value uses the same centering
        // formula as doScrollToTime, measured from the matching day's start, and is clamped to 0
        // before scrolling.
        int scrollToY = aScrollToDay.scrolltoBegin? 0 : Math.min(day * aRowHeight, getScrollMaxY());
        /* breite im channel-breite */
        scrollToX = (int)((time - ndays) / (3600.0f / aColumnWidth) - (getWidth()-aShiftLeft) / 2 + (aShiftLeft/2));
        /* scrolle immer nach links, und waehle die position auf den gesuchten tag */
        if (isScrolling()) {
            // A running fling would otherwise keep moving the view away from the jump target.
            stopScroll();
        }
        /* scrolle zu der bestimmten punkte in der X/Y-achse */
        buddyScrollTo(Math.max(scrollToX, 0), scrollToY);
        /* ausfuehrzeit zurueck setzen */
        aScrollToDay.clear();
        invalidate();
    }

    @Override
    protected void onDraw (final Canvas c) {
        super.onDraw(c);
        if (aData == null) {
            return;
        }
        // aRect is shared scratch state; after this it holds the clip bounds, which
        // invalidate(BroadcastMarker) later tests against.
        final Rect clipBounds = aRect;
        // Rows are drawn from top/aRowHeight up to bottom/aRowHeight rounded up and capped at the
        // row count; e.g. clip 250..730 with 100 px rows draws rows 2 to 7. Each tile spans the
        // row height less aShifting on both sides.
        c.getClipBounds(clipBounds);
        /* wird gerade gefloged (also fuer die nachrichenanzeige optimieren)? */
        boolean flinging = isFlinging();
        /* aktuelle session (hier vorher auslesen, damit das nicht in der rendering schleife stattfinden muss, tut nicht weh) */
        AbstractSession session = AbstractSession.getInstance();
        /* start channel ermittlen */
        int channelStart = Math.max(0, clipBounds.top/aRowHeight);
        /* ende channel ermittlen */
        int channelEnd = Math.min(
                clipBounds.bottom/aRowHeight + (clipBounds.bottom%aRowHeight != 0? 1 : 0),
                aBroadcastChannels.length
                );
        /* position der ersten zeile */
        int top = channelStart * aRowHeight + aShifting;
        /* position der letzen hinterher (aber wirkliche breite) */
        int bottom = top + aRowHeight - aShifting*2;
        /** anzahl der zeichnungen */
        int layouts = 0;
        /* zwischen den channels ... (also per channel zeile) */
        for (int channel=channelStart; channel < channelEnd; ++channel, top += aRowHeight, bottom += aRowHeight) {
            final BroadcastElement row[] = aBroadcastChannels[channel];
            // A null row has no elements built yet; onBroadcastDataUpdate fills it later and
            // hasSurfaceLoadingElements reports it as loading.
            if (row == null) {
                continue;
            }
            final BroadcastChannelNG broadcasts = aData.rows[channel];
            if (broadcasts == null) {
                continue;
            }
            /* ziehe soviele wie wir an channels haben (zur sicherheit) */
            final int cols = Math.min(broadcasts.broadcasts.length, row.length);
            // The column count is the smaller of the data row and the element row, so neither
            // array is read past its end.
            for (int col=0; col < cols; ++col) {
            	final BroadcastElement elem = row[col];
                // Tiles outside the clip are skipped before any save, so no restore is needed for
                // them.
                if (clipBounds.intersects(elem.in, top, elem.out, bottom) == false) {
                    continue;
                }
                c.save();
                // From here everything for the tile is drawn in tile-local coordinates starting at
                // 0,0.
                c.translate(elem.in, top);
                final BroadcastNG broadcast = broadcasts.broadcasts[col];
                /* status fuer click und selektion */
                final int[] state;
                // Pressed, focused and selected are combined into one drawable state set; selected
                // means the session holds a watch item for the broadcast, checked only when a
                // session exists.
                if (aPressed.broadcastId == broadcast.id && aPressed.channel == channel) {
                	if (session != null && session.getUserWatchItemById(broadcast.id) != null) {
                		if (aFocused.broadcastId == broadcast.id && aFocused.channel == channel) {
                			state = PRESSED_ENABLED_FOCUSED_SELECTED_STATE_SET;
                		}
                		else {
                			state = PRESSED_SELECTED_STATE_SET;
                		}
                	}
                	else {
                		if (aFocused.broadcastId == broadcast.id && aFocused.channel == channel) {
                			state = PRESSED_ENABLED_FOCUSED_STATE_SET;
                		}
                		else {
                			state = PRESSED_ENABLED_STATE_SET;
                		}
                	}
                }
                else if (session != null && session.getUserWatchItemById(broadcast.id) != null) {
                    if (aFocused.broadcastId == broadcast.id && aFocused.channel == channel) {
                        state = FOCUSED_SELECTED_STATE_SET;
                    } else {
                        state = ENABLED_SELECTED_STATE_SET;
                    }
                }
                else {
                    if (aFocused.broadcastId == broadcast.id && aFocused.channel == channel) {
                        state = FOCUSED_STATE_SET;
                    } else {
                        state = EMPTY_STATE_SET;
                    }
                }
                boolean enabled = true;
                if (aGenreMask != 0) {
                    // With a genre mask active, tiles of unselected genres draw their strips and
                    // overlay at half alpha (0x7F) and their text with the unselected paint.
                    enabled = Session.getInstance().getGenreMultiSelectableAdapter().isGenreSelected(broadcast);
                }
                final int alpha = enabled ? 0xFF : 0x7F;

                // The tile drawable fills the whole tile, which is already inset by aShifting.
                aTileMain.setBounds(0, 0, elem.out - elem.in, bottom - top);
                aTileMain.setState(state);
                aTileMain.draw(c);
                
                /* Gradient Uebernehmen */
                if (session != null) {
                	setGenreColorIndicator(GenreColorHelper.getGenreColor(broadcast));
                }
                // Horizontal genre strip along the tile top, as long as the tile is wide. It starts
                // after the vertical strip so the corner is not painted twice.
                aHorizontalLine.set(aTileBorder + aColorMarkerWidth,
                		aTileBorder, 
                		elem.out - elem.in - aTileBorder,
                		aTileBorder + aColorMarkerWidth);
                // Clipping to the strip and filling with drawPaint lets the shader paint the
                // strip; the horizontal gradient fades over aRowHeight - aTileBorder pixels, e.g.
                // 99 px for 100 px rows and a 1 px border.
                c.save();
                c.clipRect(aHorizontalLine);
                aPaintHor.setAlpha(alpha);
                c.drawPaint(aPaintHor);
                c.restore();
                
                // The vertical strip runs down the left edge between the top and bottom borders
                // and fades over the same length downward.
                aVerticalLine.set(aTileBorder,
                		aTileBorder,
                		aTileBorder + aColorMarkerWidth,
                		bottom - top - aTileBorder);
                c.save();
                c.clipRect(aVerticalLine);
                aPaintVer.setAlpha(alpha);
                c.drawPaint(aPaintVer);
                c.restore();                         
                

                /* overlay ueber das tile zeichnen */
                if (aTileOverlay != null) {
                    // The overlay gets the same bounds, state and alpha as the tile.
                    aTileOverlay.setAlpha(alpha);
                    aTileOverlay.setBounds(0, 0, elem.out - elem.in, bottom - top);
                    aTileOverlay.setState(state);
                    aTileOverlay.draw(c);
                }
                /* dynamisches layout, aber anderen status erstellen */
                if (elem.layout == null || elem.layout instanceof DynamicLayout && ((DynamicLayout)elem.layout).getState() != enabled) {
                    /* waehrend des floegens die anzahl der layouts zaehlen und max "2" erlauben (reliefanzeige mit mindestens 1 zeichnen, sonst kein refresh auf null!) */
                    if (flinging && ++layouts > 2) {
                        // The layout counter only rises while flinging, so at most two layouts are
                        // built per frame then; later tiles skip their text this frame, and this
                        // restore balances the save made for the tile.
                        c.restore();
                        continue;
                    } else {
                        // A layout is built when none is cached, or rebuilt when the cached
                        // DynamicLayout was made for the other enabled state.
                        elem.layout = buildLayout(elem, broadcast, state, enabled);
                    }
                }
                /**
                 * wird ueberhaupt was gezeichnet? "aDummyLayout" ist dauer-relief anzeige fuer "ueber den rand hinaus"
                 */
                if (elem.layout != aDummyLayout) {
                    // Text is clipped to the tile so a layout can never spill into neighbouring
                    // tiles.
                    c.clipRect(0, 0, elem.out-elem.in, bottom-top);
                    c.translate(elem.layoutX, elem.layoutY);
                    elem.layout.draw(c);
                }
                // Balances the save made before the tile translation.
                c.restore();
            }
        }
        /**
         * Paint Overlay bis jetzt
         */
        if (aData.type != BroadcastDataNG.TYPE_PROGRAM_BY_DAY) {
            /* aktuelle zeit des Gerätes (Gerätezeit) -- in gmt/utc umwandeln -- um milli sekunden */
            long time = BroadcastFactoryNG.mapTimeByFieldsFromLocalToRemote((int)(System.currentTimeMillis() / 1000)) - aData.day;
            // Seconds since the start of the shown day, turned into milliseconds; no marker is
            // drawn when now lies before the day starts or when no overlay paint exists.
            time *= 1000;
            if (time > 0 && mPaintOverlayEnd != null) {
                // Milliseconds per pixel are 3600000 / aColumnWidth; e.g. 120 px columns give
                // 30000, so 14:30 (52200000 ms) lies 1740 px right of aShiftLeft.
                float posmax = time / (3600000L / aColumnWidth) + aShiftLeft;
                c.save();
                // The marker is one density unit wide, ends at posmax and spans the clip height.
                c.clipRect(posmax - getResources().getDisplayMetrics().density, clipBounds.top, posmax, clipBounds.bottom);
                c.drawPaint(mPaintOverlayEnd);
                c.restore();
            }
        }
    }
	/**
	 * Setted den Farbwert für den Genre Indikator
	 * 
	 * @param color
	 */
	private void setGenreColorIndicator(int color) {
		// Called for each drawn tile, so two new gradients are made per tile per frame.
		this.aGradiantColors[0] = color;
		aShaderHor = new LinearGradient(0, 0, aRowHeight - aTileBorder, 0,
				this.aGradiantColors, aGradiantFlow, Shader.TileMode.CLAMP);
		aShaderVer = new LinearGradient(0, 0, 0, aRowHeight - aTileBorder,
				this.aGradiantColors, aGradiantFlow, Shader.TileMode.CLAMP);
		aPaintHor.setShader(aShaderHor);
		aPaintVer.setShader(aShaderVer);
	}    
    private Layout buildLayout (final BroadcastElement elem, BroadcastNG broadcast, final int[] state, boolean enabled) {
        // The result is either a layout for the title with its time line above it, or aDummyLayout
        // when nothing fits.
        String text = broadcast.title;
        elem.cuttedLayout = false;
        // A missing or empty title draws nothing but counts as cut, so a click still shows the
        // details dialog.
        if (text == null || text.length() <= 0) {
            elem.cuttedLayout = true;
            return aDummyLayout;
        }
        // Text starts at the left pad but never left of aLeft; a tile that starts before the
        // grid's left edge, such as one beginning before aData.day, gets its text pushed right to
        // aLeft. layoutX is relative to the tile.
        elem.layoutX = Math.max(elem.in + aTextPad.left, aLeft) - elem.in;
        elem.layoutY = aTextPad.top;
        /* maximale breite in die aktuelle "x-position" innerhalb des tiles */
        int len = text.length();
        /* breite der darstellung festlegen (darf nicht per "tile" ueber den rand hinaus scrollen) */
        int width = Math.min(elem.out - aTextPad.right, aRight) - (elem.in + elem.layoutX);
        // Width runs from the text start to the right pad, capped at aRight; e.g. tile 200..500
        // with 4 px pads gives 496 - 204 = 292 px. Zero or less leaves no room.
        if (width > 0) {
            final char[] chars = text.toCharArray();
            mTextPaint.getTextBounds(chars, 0, len, aTextBounds);
            /* auf diese art ist bei moeglichkeit wenigstens ein buchstabe sichtbar und nicht alles mit corrigiert */
            if (aTextBounds.width() > width) {
                elem.cuttedLayout = true;
                // breakText gives how many characters fit; the last of them becomes an ellipsis,
                // and the loop moves the ellipsis one place left and drops a character until the
                // measured text fits, e.g. six characters ending in the ellipsis become five.
                int ncut = mTextPaint.breakText(chars, 0, len, width, null);
                /* nur im fall von mehr als 0 buchstaben */
                if (ncut > 0) {
                    chars[ncut-1] = '\u2026';
                    mTextPaint.getTextBounds(chars, 0, ncut, aTextBounds);
                    /* solangen buchstaben durch "..." ersetzten, bis es auf das tile passt */
                    while (ncut > 1) {
                        if (aTextBounds.width() > width) {
                            chars[ncut-2] = '\u2026';
                            mTextPaint.getTextBounds(chars, 0, --ncut, aTextBounds);
                        } else {
                            break;
                        }
                    }
                    // A lone ellipsis counts as nothing to show, so len becomes 0 and the dummy
                    // layout is used.
                    ncut = ncut == 1 ? 0 : ncut;
                }
                len = ncut;
            }
            /* alles wurde durch '...' ersetzt (ueberhaupt text kleiner als "..."), nichts mit darstellen */
            if (len == 0) {
                elem.cuttedLayout = true;
                return aDummyLayout;
            }
            // The string is built from chars, which may already hold the ellipsis replacements.
            final SpannableStringBuilder stringbuilder = new SpannableStringBuilder(new String(chars, 0, len));
            /* optimiertes dynamic-layout */ 
            final DynamicLayout layout = new DynamicLayout(
                     /* darzustellender text */
                     stringbuilder
                    /* paint je nach status */
                    ,enabled ? mPaintExtra : mPaintExtraUnselected
                    /* breite der darstellung */
                    ,width
                    /* wie ausrichten? */
                    ,Layout.Alignment.ALIGN_NORMAL
                    /* zeilenabstand vom text */
                    ,1.0f
                    /* zusaetzlicher abstand in jeder zeile */
                    ,1.0f
                    ,true
                    /* status (aktiv/inaktiv) des layouts */
                    , enabled
                    );
            /* tags setzen (fallback, wenn die tags im string selbst nicht erkannt werden sollten */
            stringbuilder.setSpan(enabled? mSpanExtra : mSpanExtraUnselected, 0, len, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            /* auf mehr als eine zeile zurechtschneiden */
            while (layout.getLineCount() > 1) {
                // The loops here depend on the layout's line count following edits to
                // stringbuilder; each pass shortens the title end and places
                // TextLayoutHelper.ELLIPSIS_SEQ until the title takes one line.
                elem.cuttedLayout = true;
                stringbuilder.replace(len-2, len, TextLayoutHelper.ELLIPSIS_SEQ);
                --len;
            }
            /* "...", also nichts zum darstellen */
            if (stringbuilder.length() == 1 && stringbuilder.charAt(0) == '\u2026') {
                // A title shortened down to only the ellipsis is not drawn.
                elem.cuttedLayout = true;
                return aDummyLayout;
            }
            // After the time string and a newline are put in front, pos is the newline's index;
            // e.g. a five-character time gives pos 5.
            final int orig = stringbuilder.length();
            /* die sendezeit als eigene zeile an den anfang schreiben */
            stringbuilder.insert(0, broadcast.getNormalizedTimeString() + "\n");
            /* ende der zeile */
            int pos = stringbuilder.length() - orig - 1;
            /* wenn es mehr als eine zeile geworden ist, anzahl davon entfernen und '...' durch trimmen zeigen */
            if (pos != -1 && layout.getLineCount() > 2) {
                // If the time line itself wraps, characters before the newline are removed one by
                // one until two lines remain, then the end of the text is shortened and ended with
                // ELLIPSIS_SEQ.
                elem.cuttedLayout = true;
                while (layout.getLineCount()>2){
                	pos--;
                	stringbuilder.delete(pos, pos +1);
                }
                stringbuilder.delete(stringbuilder.length()-2, stringbuilder.length());
                pos = stringbuilder.length() -2;
                stringbuilder.replace(pos, stringbuilder.length(), TextLayoutHelper.ELLIPSIS_SEQ);
            }
            return layout;
        }
        // No horizontal room for text, so the tile shows no title and counts as cut.
        elem.cuttedLayout = true;
        return aDummyLayout;
    }

    /**
     * Factories for the element array types the generic base class needs; the empty ones return
     * shared instances.
     */
    protected BroadcastElement[] empty () {
        return EMPTY;
    }
    protected BroadcastElement[][] emptyMulti () {
        return EMPTY_CHANNELS;
    }
    protected BroadcastElement[] create (int size) {
        return new BroadcastElement[size];
    }
    protected BroadcastElement[][] createMulti (int size) {
        return new BroadcastElement[size][];
    }
    protected boolean lookupElement (PointF point, BroadcastMarker marker) {
        // Touch coordinates plus scroll offsets give content coordinates; the row is y /
        // aRowHeight, e.g. y 130 with scrollY 400 and 100 px rows hits row 5.
        int xpos = (int)point.x + getScrollX();
        int ypos = ((int)point.y + getScrollY()) / aRowHeight;
        if (ypos < 0 || aBroadcastChannels.length <= ypos) {
            return false;
        }
        final BroadcastElement[] row = aBroadcastChannels[ypos];
        int ncnt = row != null? row.length : 0;
        for (int i=0; i < ncnt; ++i) {
            final BroadcastElement elem = row[i];
            // The first tile with in <= x < out wins; the gaps left by aShifting between tiles hit
            // nothing.
            if (elem.in <= xpos && elem.out > xpos) {
                if (aData.rowCount > ypos && aData.rows != null) {
                    final BroadcastChannelNG channel = aData.rows[ypos];
                    if (channel != null && channel.broadcasts.length > i) {
                        // The marker gets the row, tile index, broadcast id and cut flag; the loop
                        // stops at the first tile hit even when the data row cannot confirm it.
                        marker.channel = ypos;
                        marker.broadcast = i;
                        marker.broadcastId = channel.broadcasts[i].id;
                        marker.cutted = elem.cuttedLayout;
                        return true;
                    }
                }
                break;
            }
        }
        return false;
    }

    protected void onClickAt (PointF p) {
        // aTempMarker is reused for every click, so its values only hold until the next lookup.
        if (lookupElement(p, aTempMarker)) {
            final BroadcastNG broadcast = getBroadcast(aTempMarker);
            /* gekuerzte texte */
            if (aTempMarker.cutted) {
                final Context ctx = getContext();
                // Activities of the app supply their own dialog theme; any other context gets the
                // default dialog theme.
                final int theme = ctx instanceof AbstractKlackActivityPhone ? ((AbstractKlackActivityPhone)ctx).getThemeDialogResId() : R.style.Theme_Dialog;
                // The dialog's callbacks read aDetailBroadcast; a click opens the detail activity
                // for that broadcast and both fields are cleared after a click or cancel.
                aBcInfoDialog = new BroadcastInfoDialog(getContext(), theme) {
                    @Override public void onDialogClicked () {
                        if (aDetailBroadcast != null) {
                            ProgramDetailActivityPhone.startActivity(getContext(), aDetailBroadcast.id, aDetailBroadcast.time);
                            aDetailBroadcast = null;
                            aBcInfoDialog = null;
                        }
                    }
                    @Override public void onCanceled () {
                    	aDetailBroadcast = null;
                    	aBcInfoDialog = null;
                    }
                };
                StringBuilder timestr = new StringBuilder().append(broadcast.getNormalizedTimeString()).append(" bis ")
                        .append(broadcast.getNormalizedTimeEndString()).append(" Uhr");
                // Must be set before show, so a click on the dialog finds the broadcast.
                aDetailBroadcast = broadcast;
                aBcInfoDialog.setBcData(Helper.selectNotEmpty(broadcast.title),
                		    			Helper.selectNotEmpty(broadcast.subTitle),
                		    			Helper.selectNotEmpty(broadcast.getExtra()),
                                        broadcast.getNormalizedDateYearString(),
                		    			timestr);
                aBcInfoDialog.show();
            }
            /* callback implementation in der activity */
            else {
                Method method;
                // Lookup and cache update of aMethod happen under the lock; the call itself runs
                // outside it with a local copy.
                synchronized (this) {
                    // The cached method is dropped when the context's class is not the class
                    // declaring it, and looked up again by name through getMethod, which finds
                    // public methods only.
                    if (aMethod != null && aMethod.getDeclaringClass() != getContext().getClass()) {
                        aMethod = null;
                    }
                    if (aMethod == null) {
                        try {
                            aMethod = getContext().getClass().getMethod("onBroadcastClicked", BroadcastNG.class, BroadcastMarker.class);
                        } catch (SecurityException e) {
                            Log.e(this, e);
                        } catch (NoSuchMethodException e) {
                            Log.e(this, e);
                        }
                    }
                    method = aMethod;
                }
                if (method != null) {
                    try {
                        // Failures in lookup or call are only logged; the click then has no
                        // further effect.
                        method.invoke(getContext(), broadcast, aTempMarker);
                    } catch (IllegalArgumentException e) {
                        Log.e(this, e);
                    } catch (IllegalAccessException e) {
                        Log.e(this, e);
                    } catch (InvocationTargetException e) {
                        Log.e(this, e);
                    }
                }
            }
        }
    }

    @Override protected void invalidate (final BroadcastMarker marker) {
        // Only tiles overlapping aRect, which holds whatever rectangle was last stored there, are
        // redrawn; the area is the tile's x-range across its whole row, e.g. row 3 with 100 px
        // rows spans y 300 to 400.
        if (marker.fits(this, aBroadcastChannels)) {
            BroadcastElement elem = aBroadcastChannels[marker.channel][marker.broadcast];
            if (elem != null && aRect.left < elem.out && aRect.right > elem.in && aRect.bottom > aRowHeight * marker.channel && aRect.top < aRowHeight * (marker.channel+1)) {
                invalidate(elem.in, aRowHeight * marker.channel, elem.out, aRowHeight * (marker.channel+1));
            }
        }
    }

    @Override protected void scrollToElement (final BroadcastMarker marker) {
        if (marker.fits(this, aBroadcastChannels)) {
            // aRect becomes the visible content area right of the label strip.
            aRect.left = getScrollX() + aShiftLeft;
            aRect.top = getScrollY();
            aRect.right = getWidth() + aRect.left - aShiftLeft;
            aRect.bottom = getHeight() + aRect.top;
            BroadcastElement elem = aBroadcastChannels[marker.channel][marker.broadcast];
            int top = aRowHeight * marker.channel;
            int bottom = top + aRowHeight;
            /* innerhalb des aktuell sichtbaren Bereich? */
            if (aRect.contains(elem.in, top, elem.out, bottom) == false) {
                if (aRect.width() < elem.out - elem.in) {
                    aRect.offsetTo(elem.in, aRect.top);
                } else {
                    if (aRect.right < elem.out) {
                        aRect.offsetTo(elem.out - aRect.width(), aRect.top);
                    } else if (aRect.left > elem.in) {
                        aRect.offsetTo(elem.in, aRect.top);
                    }
                }
                if (aRect.top > top) {
                    aRect.offsetTo(aRect.left, top);
                } else if (aRect.bottom < bottom) {
                    aRect.offsetTo(aRect.left, bottom - aRect.height());
                }
                // The left edge is clamped between aShiftLeft and the horizontal limit plus
                // aShiftLeft before the strip width is taken off again.
                aRect.left = Math.min(getScrollMaxX() + aShiftLeft, Math.max(aRect.left, aShiftLeft));
                buddyJumpScrollTo(aRect.left - aShiftLeft, aRect.top);
            }
        }
    }

    @Override protected long calculateNextRefresh () {
        if (aData == null)
            return -1;
        final int sx = getScrollX();
        // begin is the time at the left scroll edge in milliseconds: aData.day in seconds times
        // 1000, plus one hour per whole column and the fraction of the partial column.
        long begin = aData.day * 1000L
                // xlocal
                + ((sx / aColumnWidth) * 3600000)
                + (long)(((float)(sx % aColumnWidth)/aColumnWidth)* 3600000);
        final int sw = getWidth();
        // x2local
        long end = begin + (sw / aColumnWidth * 3600000 
                + (long)(((float)(sw % aColumnWidth)/aColumnWidth) * 3600000));
        long nowtime = System.currentTimeMillis();
        // zeit mappen
        nowtime = BroadcastFactoryNG.mapTimeByFieldsFromLocalToRemote((int)(nowtime/1000))*1000L;
        // While now is on screen, the refresh interval is one pixel of time, e.g. 30000 ms for 120
        // px columns; before the visible span it is the time until the span begins.
        if (begin <= nowtime && nowtime < end) {
            return 3600000 / aColumnWidth;
        }
        else if (nowtime < begin) {
            return begin - nowtime;
        }
        // -1 when there is no data or now lies after the view end.
        return -1;
    }

    @Override public void onBroadcastDataDone (BroadcastDataNG data) {
        super.onBroadcastDataDone(data);
        if (data.type == BroadcastDataNG.TYPE_PROGRAM_BY_DAY) {
            // A completed by-day load is the point where a stored scroll request can find its day.
            doScrollToDay();
        }
    }
    @Override public void onBroadcastDataUpdate (BroadcastDataNG bcData) {
        super.onBroadcastDataUpdate(bcData);
        // Only updates for the current data count, and only while real rows exist; by-day updates
        // start from a fresh array of null rows, so every row is rebuilt.
        if (aData == bcData && aBroadcastChannels != EMPTY_CHANNELS) {
            if (bcData.type == BroadcastDataNG.TYPE_PROGRAM_BY_DAY) {
                aBroadcastChannels = createMulti(bcData.rowCount);
            }
            for (int j=0; j < Math.min(bcData.rowCount, aBroadcastChannels.length); ++j) {
                final BroadcastChannelNG channelBroadcasts;
                final BroadcastElement row[];
                // Rows that already have elements are kept; only null rows are filled.
                if (aBroadcastChannels[j] == null) {
                    if (bcData.rows != null && bcData.rows.length > j) {
                        channelBroadcasts = bcData.rows[j];
                    } else {
                        channelBroadcasts = null;
                    }
                    if (channelBroadcasts != null) {
                        if (channelBroadcasts.broadcasts.length > 0) {
                            BroadcastNG m;
                            BroadcastElement data;
                            row = new BroadcastElement[channelBroadcasts.broadcasts.length];
                            for (int i=0; i < row.length; ++i) {
                                m = channelBroadcasts.broadcasts[i];
                                data = new BroadcastElement();
                                if (bcData.type == BroadcastDataNG.TYPE_PROGRAM_BY_DAY) {
                                    // Start and end seconds, relative to the row's own day in
                                    // by-day mode, are turned into minutes and then into widths;
                                    // aShifting narrows each tile on both sides.
                                    data.in =  _duration_width((m.time - aData.days[j])/60) + aShiftLeft + aShifting;
                                    data.out = _duration_width((m.timeEnd - aData.days[j])/60) + aShiftLeft - aShifting;
                                } else {
                                    data.in = _duration_width((m.time - aData.day)/60) + aShiftLeft + aShifting;
                                    data.out = _duration_width((m.timeEnd - aData.day)/60) + aShiftLeft - aShifting;
                                }
                                row[i] = data;
                            }
                        } else {
                            // A channel without broadcasts shares the immutable empty row.
                            row = EMPTY;
                        }
                        aBroadcastChannels[j] = row;
                        /* nur im nicht multi modus weiterverfahren (multi loest das channels mapping aus */
                        if (bcData.type != BroadcastDataNG.TYPE_PROGRAM_BY_DAY && bcData.rowChannelIds != null) {
                            for (int k=j+1; k < Math.min(bcData.rowChannelIds.length, aBroadcastChannels.length); ++k) {
                                if (bcData.rowChannelIds[k] == channelBroadcasts.channelId) {
                                    aBroadcastChannels[k] = row;
                                }
                            }
                        }
                    }
                }
            }
            // postInvalidate schedules the redraw on the UI thread.
            postInvalidate();
        }
    }

    @Override protected void onSizeChanged (int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Both text limits depend on the view width and content width, so they are refreshed on
        // each size change.
        aRight = getScrollMaxX() + getWidth() + Math.round(getResources().getDisplayMetrics().density);
        aLeft = Math.round(getResources().getDisplayMetrics().density)+aShiftLeft;
    }
    
    /**
     * Only a new data object changes the load-direction registration, so the old data stops asking
     * this view.
     */
    @Override public void setData (BroadcastDataNG data) {
        if (aData != data) {
            if (aData != null) {
                aData.setLoadDirectionAdapter(null);
            }
            super.setData(data);
            if (data != null) {
                data.setLoadDirectionAdapter(this);
            }
        }
    }
    
    public int calulateLoadDirection (BroadcastDataNG data) {
        if (aData == data) {
            // Reports the first visible row as the load hint, e.g. scrollY 450 with 100 px rows
            // gives 4; the mask clears the sign bit. Other data gets 0.
            return getScrollY() / aRowHeight & 0x7FFFFFFF;
        }
        return 0;
    }

    /**
     * True while a visible row still has no element array, using aRect as scratch for the visible
     * area.
     */
    public boolean hasSurfaceLoadingElements () {
        if (aData != null) {
            aRect.left = getScrollX();
            aRect.top = getScrollY();
            aRect.right = aRect.left + getWidth();
            aRect.bottom = aRect.top + getHeight();
            /* start channel ermittlen */
            int channelStart = Math.max(0, aRect.top/aRowHeight);
            /* ende channel ermittlen */
            int channelEnd = Math.min(
                    aRect.bottom/aRowHeight + (aRect.bottom%aRowHeight != 0? 1 : 0),
                    aBroadcastChannels.length
                    );
            for (; channelStart < channelEnd; ++channelStart) {
                if (aBroadcastChannels[channelStart] == null) {
                    return true;
                }
            }
        }
        return false;
    }
    @Override
    protected boolean overScrollBy (int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // Every scroll gesture first switches the activity to full screen.
        checkSwitchToFullScreen();
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
    };
    @Override
    public void scrollBy (int x, int y) {
        checkSwitchToFullScreen();
        super.scrollBy(x, y);
    }
    /**
     * Prueft, ob der Vollbildmodus nicht aktiviert ist und wechselt zu diesem.
     */
    private void checkSwitchToFullScreen() {
    	// The context is cast to ProgramActivityPhone, so this view only works inside that
    	// activity; any other context throws ClassCastException on the first scroll.
    	if (!((ProgramActivityPhone) getContext()).isFullScreen()) {
        	((ProgramActivityPhone) getContext()).doFullScreen();
    	}
    }
    
    /**
     * After a scale change the params are reapplied and all rows are dropped to null, so onDraw
     * skips them until onBroadcastDataUpdate rebuilds them at the new size.
     */
    @Override protected void updateGlobalScaledValues () {
        super.updateGlobalScaledValues();
        setGlobalParams(getContext(), true);
        if (aData != null) {
            aBroadcastChannels = createMulti(aData.rowCount);
        }
        aRight = getScrollMaxX() + getWidth() + Math.round(getResources().getDisplayMetrics().density);
    }
}

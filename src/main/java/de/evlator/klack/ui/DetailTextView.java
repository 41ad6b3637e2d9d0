/*
 * A text view that cuts its text to the lines that fit its height, draws an expand or collapse
 * label in the bottom right corner and passes clicks on to its listener only when the touch landed
 * near that label. When an ellipsis sequence is set, onLayout finds the last line that fits and
 * asks trimText for a shortened copy. That copy is swapped in with setText and is swapped back out
 * for the original on the next requestLayout. Text size can follow a global scale factor while the
 * view is attached to a window. Visibility can be passed on to another view, and mailto links are
 * routed to a callback on the context.
 */
package de.evlator.klack.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.AppCompatTextView;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.TextView;

import de.evlator.gong.app.AbstractApplication;
import de.evlator.graphics.TintColorStateDrawable;
import de.evlator.text.style.HorizontalFadeOutSpan;
import de.evlator.ui.GlobalTextScaleService;
import de.evlator.ui.util.IViewOrientationVisibility;
import de.evlator.ui.util.TypefaceCache;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.Log;
import de.jalvevia.R;

/**
 * TextView which detects if the text was cropped vertically, shows an ellipsis and when clicked
 * passes the on click event to an attached listener.
 */
public class DetailTextView extends AppCompatTextView implements IViewOrientationVisibility,
		GlobalTextScaleService.IGlobalTextScaleObserver {
	// information
	/** set to true to adjust the view bounds to wrap the content (horizontally) */
	private boolean aAdjustViewBounds = false;
	/**
	 * When true, the text size is the cached base size multiplied by aGlobalTextScale, and the
	 * view listens for scale changes while it is attached.
	 */
	private boolean aGlobalTextScaleAware;
	/**
	 * Id of a view that receives this view's visibility; -1 means no relay.
	 */
	private int aRelayVisibilityTarget = -1;
	/**
	 * Receives the new expanded state from setCollapsed.
	 */
	private IOnExpandListener aOnExpandListener;

	/**
	 * Tint applied to copies of the compound drawables; null leaves them untouched.
	 */
	private ColorStateList aCompoundTint;

	// view related informations
	private int aDarkColor;
	/**
	 * When true, maxLines is 1, the fade line is drawn and the expand label is shown instead of
	 * the collapse label.
	 */
	private boolean aCollapsed;

	/**
	 * Height in pixels of the fade gradient, set to 20dp times the global scale by
	 * updateGlobalScaledTextSize.
	 */
	private int aFadeStrength;
	/**
	 * Gradient colors from transparent at the top to the theme background at the bottom.
	 */
	int[] aShaderColors;
	/**
	 * Gradient stop positions for aShaderColors.
	 */
	float[] aShaderFlow = { 0, 1f };
	/**
	 * Reused rectangle for the fade area drawn in dispatchDraw.
	 */
	Rect aHorizontalLine = new Rect();
	private Paint aPaintHorizontal;

	// measure text and layout
	private CharSequence aOrigText;
	/**
	 * Trimmed copy of aOrigText, compared by identity so an unchanged trim is not applied again.
	 */
	private CharSequence aTrimmedText;
	/**
	 * Cache key for trimText: the fitting line count and layout width the trim was made for; -1
	 * forces a new trim.
	 */
	private int aTrimmedTextLines;
	private int aTrimmedTextWidth;
	/**
	 * True while aTrimmedText is the text shown; requestLayout restores the original when this is
	 * set.
	 */
	private boolean aTrimmedTextSet;
	/**
	 * Pixel width of the ellipsis label, kept clear of the fade line in dispatchDraw.
	 */
	private float aCurrentEllipseStringWidth;

	private float aGlobalTextScale;

	/**
	 * Unscaled text size in pixels that the global scale is applied to.
	 */
	private float aTextSizeCached;

	/**
	 * Label widths in pixels, NaN until first measured.
	 */
	private float aMoreWidth = Float.NaN;
	private float aLessWidth = Float.NaN;
	/**
	 * Touch target around the label in view coordinates; the click listener fires only inside it.
	 */
	private RectF aTmpRect = new RectF();

	// constants
	private static final String sStrMore = "... weiterlesen";
	private static final String sStrLess = "Zuklappen";

	/**
	 * Paint for the expand and collapse labels, sized like the text by updateGlobalScaledTextSize.
	 */
	private TextPaint aTextPaintMore;
	private boolean aWindowAttached;
	/**
	 * Position of the last ACTION_DOWN, checked against aTmpRect when the click arrives.
	 */
	private float aOnClickAtX;
	private float aOnClickAtY;
	private View.OnClickListener aOnClickListener;
	/**
	 * Extra touch margin added left of and above the label rectangle.
	 */
	private Point aTouchIncrease = new Point();
	/**
	 * Sequence that turns on trimming; null disables the fit check in onLayout.
	 */
	private CharSequence aTrimEllipsis;
	/** visibility in portrait / landscape mode */
	private int aOrientationVisibility = 0;

	public DetailTextView(Context context) {
		this(context, null);
	}

	public DetailTextView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.textViewStyle);
	}

	public DetailTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		aPaintHorizontal = new Paint();

		// Load attributes
		final TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TextView, defStyle, 0);
		// Only attributes actually set are iterated, and each index is matched against fixed
		// values; any other index is ignored.
		final int N = typedArray.getIndexCount();
		String fontName = null;
		int typefaceIndex = 0;
		boolean textUnderline = false;
		ColorStateList compoundTint = null;
		for (int i = 0; i < N; i++) {
			int attr = typedArray.getIndex(i);
			if (4 == attr) {
				// adjustViewBounds
				aAdjustViewBounds = typedArray.getBoolean(attr, false);
			} else if (1 == attr) {
				// typeface
				typefaceIndex = typedArray.getInt(attr, 0);
			} else if (9 == attr) {
				// font name
				fontName = typedArray.getString(attr);
			} else if (8 == attr) {
				// compound drawable tint
				compoundTint = typedArray.getColorStateList(attr);
			} else if (17 == attr) {
				// text underline
				textUnderline = typedArray.getBoolean(attr, false);
			} else if (12 == attr) {
				// global text scale aware
				aGlobalTextScaleAware = typedArray.getBoolean(attr, false);
			} else if (14 == attr) {
				// relay visibility target
				aRelayVisibilityTarget = typedArray.getResourceId(attr, -1);
			}
		}
		typedArray.recycle();

		// A typeface is loaded only for a non-empty font name; if the cache returns null, the
		// inherited typeface stays.
		if ((null != fontName) && (0 < fontName.length())) {
			final Typeface typeface = TypefaceCache.getAssetTypeface(context, fontName, typefaceIndex);
			if (null != typeface) {
				setTypeface(typeface, typefaceIndex);
			}
		}
		if (textUnderline) {
			getPaint().setFlags(getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
		}
		if (null != compoundTint) {
			aCompoundTint = compoundTint;

			// The super constructor set any XML drawables before aCompoundTint existed, so setting
			// them again here routes them through the tinting override.
			final Drawable[] cd = getCompoundDrawables();

			setCompoundDrawables(cd[0], cd[1], cd[2], cd[3]);
		}

		ViewUtil.parseAttributes(this, attrs, defStyle);

		aTextPaintMore = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
		aTextPaintMore.setColor(ResourcesCompat.getColor(getResources(), R.color.tele_red_01, null));

		// The text color at construction becomes the color given to the fade span in trimText.
		aDarkColor = getCurrentTextColor();

		int aDefaultBackground = 0;
		// A failed theme lookup leaves the resource id 0, which selects the transparent fallback
		// below.
		try {
			TypedArray styleable = context.getTheme().obtainStyledAttributes(AbstractApplication.getCurrentTheme(),
					new int[] { R.attr.teleSettingsChannelViewBackground });
			aDefaultBackground = styleable.getResourceId(0, 0);
			styleable.recycle();
		} catch (Throwable t) {
			t.printStackTrace();
		}

		aShaderColors = new int[2];
		aShaderColors[1] = ResourcesCompat.getColor(getResources(), aDefaultBackground != 0 ? aDefaultBackground
				: R.color.transparent, null);
		aShaderColors[0] = ResourcesCompat.getColor(getResources(), R.color.transparent, null);

		if (aGlobalTextScaleAware) {
			// cache initial text size
			aTextSizeCached = getTextSize();
			aGlobalTextScale = GlobalTextScaleService.getTextScale(context);
			updateGlobalScaledTextSize();
		}

		// Clicks pass through only when a trimmed text exists and the press began inside the label
		// touch rectangle; the public setOnClickListener only stores the listener gated here.
		super.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (aTrimmedText != null && aTmpRect.contains(aOnClickAtX, aOnClickAtY)
						&& aOnClickListener != null) {
					aOnClickListener.onClick(v);
				}
			}
		});

		// 20dp of touch margin; at density 2 this is 40 pixels on each axis.
		int increase = (int) (getResources().getDisplayMetrics().density * 20);
		aTouchIncrease.set(increase, increase);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only the press position is stored, in view coordinates, for the click gate in the
		// constructor.
		if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
			aOnClickAtX = event.getX();
			aOnClickAtY = event.getY();
		}

		return super.onTouchEvent(event);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
		// Each non-null drawable is replaced by a tinted drawable built from a new instance of its
		// constant state, keeping the original bounds. If any step throws, the drawables replaced
		// so far stay tinted and the rest are passed on unchanged.
		if (aCompoundTint != null) {
			try {
				if (left != null) {
					Drawable tinted = TintColorStateDrawable.createFromColorStateList(aCompoundTint, left.getConstantState()
							.newDrawable(getResources()));
					tinted.setBounds(left.getBounds());
					left = tinted;
				}
				if (top != null) {
					Drawable tinted = TintColorStateDrawable.createFromColorStateList(aCompoundTint, top.getConstantState()
							.newDrawable(getResources()));
					tinted.setBounds(top.getBounds());
					top = tinted;
				}
				if (right != null) {
					Drawable tinted = TintColorStateDrawable.createFromColorStateList(aCompoundTint, right.getConstantState()
							.newDrawable(getResources()));
					tinted.setBounds(right.getBounds());
					right = tinted;
				}
				if (bottom != null) {
					Drawable tinted = TintColorStateDrawable.createFromColorStateList(aCompoundTint, bottom.getConstantState()
							.newDrawable(getResources()));
					tinted.setBounds(bottom.getBounds());
					bottom = tinted;
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		super.setCompoundDrawables(left, top, right, bottom);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	@Override
	public void setCompoundDrawablesRelative(Drawable start, Drawable top, Drawable end, Drawable bottom) {
		// Same tinting as setCompoundDrawables, applied to the start and end relative drawables.
		if (aCompoundTint != null) {
			try {
				if (start != null) {
					Drawable tinted = TintColorStateDrawable.createFromColorStateList(aCompoundTint, start.getConstantState()
							.newDrawable(getResources()));
					tinted.setBounds(start.getBounds());
					start = tinted;
				}
				if (top != null) {
					Drawable tinted = TintColorStateDrawable.createFromColorStateList(aCompoundTint, top.getConstantState()
							.newDrawable(getResources()));
					tinted.setBounds(top.getBounds());
					top = tinted;
				}
				if (end != null) {
					Drawable tinted = TintColorStateDrawable.createFromColorStateList(aCompoundTint, end.getConstantState()
							.newDrawable(getResources()));
					tinted.setBounds(end.getBounds());
					end = tinted;
				}
				if (bottom != null) {
					Drawable tinted = TintColorStateDrawable.createFromColorStateList(aCompoundTint, bottom.getConstantState()
							.newDrawable(getResources()));
					tinted.setBounds(bottom.getBounds());
					bottom = tinted;
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		super.setCompoundDrawablesRelative(start, top, end, bottom);
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		// forward event
		super.onConfigurationChanged(newConfig);

		// Orientation 0 means no orientation rule; otherwise the view is shown only when the new
		// orientation matches the stored one.
		if (aOrientationVisibility != 0) {
			if (aOrientationVisibility == newConfig.orientation) {
				setVisibility(View.VISIBLE);
			} else {
				setVisibility(View.GONE);
			}
		}

		// reset trimmed text if trimmed layout
		if (null != aTrimEllipsis) {
			// Clearing the cached trim lets onLayout run the fit check again for the new
			// configuration.
			aTrimmedText = null;

			// request (new but same) layout
			requestLayout();
		}
	}

	@Override
	public int getOrientationVisibility() {
		return aOrientationVisibility;
	}

	@Override
	public void setOrientationVisibility(int orientation) {
		if (aOrientationVisibility != orientation) {
			// Values other than 0, portrait and landscape return before storing, so the previous
			// setting stays.
			switch (orientation) {
				case 0: {
					// visible
					setVisibility(View.VISIBLE);
				}
				break;
				case Configuration.ORIENTATION_PORTRAIT:
				case Configuration.ORIENTATION_LANDSCAPE: {
					// toggle base on initial orientation
					if (getResources().getConfiguration().orientation == orientation) {
						// visible
						setVisibility(View.VISIBLE);
					} else {
						// hide
						setVisibility(View.GONE);
					}
				}
				break;
				default: {
					return;
				}
			}

			// change registered orientation
			aOrientationVisibility = orientation;
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// draw underlying view

		super.dispatchDraw(canvas);

		if (aCollapsed) {
			// The fade spans the bottom aFadeStrength pixels, from the left edge up to the
			// ellipsis label width short of the right edge.
			aHorizontalLine.set(0, getHeight() - aFadeStrength, (int) (getWidth() - aCurrentEllipseStringWidth),
					getHeight());

			// Fade
			canvas.save();
			canvas.clipRect(aHorizontalLine);
			// Translating to the rectangle top lines up the gradient, which runs from y 0 to
			// aFadeStrength, with the clipped area.
			canvas.translate(0, aHorizontalLine.top);
			canvas.drawPaint(aPaintHorizontal);
			canvas.restore();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (aAdjustViewBounds) {
			final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
			// Only an AT_MOST width can shrink to wrap the widest laid out line.
			if (widthMode == MeasureSpec.AT_MOST) {
				final Layout layout = getLayout();
				if (null != layout) {
					final int lines = layout.getLineCount();
					int textWidth = 0;
					for (int i = 0; i < lines; ++i) {
						textWidth = (int) Math.max(textWidth, Math.ceil(layout.getLineWidth(i)));
					}
					final int padding = getCompoundPaddingLeft() + getCompoundPaddingRight();
					// set to maximum of TextView width and compound drawables width
					final Drawable[] compoundDrawables = getCompoundDrawables();
					// Top and bottom drawables are indexes 1 and 3; the view keeps at least the
					// wider of their intrinsic widths.
					final int compoundDrawablesWidth = Math.max(
							(compoundDrawables[1] != null ? compoundDrawables[1].getIntrinsicWidth() : 0),
							(compoundDrawables[3] != null ? compoundDrawables[3].getIntrinsicWidth() : 0)
					);
					final int newWidth = Math.max(textWidth + padding, compoundDrawablesWidth);
					// adjust bounds
					if (newWidth != getMeasuredWidth()) {
						// Measuring again with the new width as an AT_MOST limit makes the layout
						// wrap that width.
						measure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.AT_MOST), heightMeasureSpec);
					}
				}
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// check if a trim'd text should be displayed
		Layout layout;
		if (null != aTrimEllipsis && null != (layout = getLayout())) {
			// Height available to text inside the vertical padding.
			final int height = bottom - top - getPaddingTop() - getPaddingBottom();
			if (layout.getHeight() > height) {
				// text dos not fit vertically
				// determine the last line that fits
				int linesFit = layout.getLineCount() - 1;
				final int topPadding = layout.getTopPadding();
				final int bottomPadding = layout.getBottomPadding();
				while (linesFit >= 0) {
					final int lineHeight = layout.getLineBottom(linesFit);
					if (lineHeight + topPadding - bottomPadding <= height) {
						// found a fitting line
						final int lines = linesFit + 1;

						// check if a new trimmed text is necessary
						CharSequence trimmed = trimText(layout, lines);
						// trimText returns the cached instance when line count and width are
						// unchanged, so the text is only replaced when the trim differs.
						if (trimmed != aTrimmedText) {
							aTrimmedText = trimmed;
							aTrimmedTextLines = lines;
							aTrimmedTextWidth = layout.getWidth();
							aTrimmedTextSet = false;
						}

						// apply text
						if (!aTrimmedTextSet) {
							// TODO: fix as this calls layout for the second time in a row (ugly)
							setText(aTrimmedText);
							// aTrimmedTextSet is still false during this requestLayout, so the
							// original text is not restored here. Setting the flag afterwards
							// makes the next outside layout request restore the original and fit
							// it again.
							requestLayout();
							aTrimmedTextSet = true;
						}

						// nothing more to do here
						break;
					}

					--linesFit;
				}
			}
		}

		// forward event
		super.onLayout(changed, left, top, right, bottom);

		// update target rect
		if (changed || aTmpRect.isEmpty()) {
			// NaN marks label widths that have not been measured yet. A text scale change measures them again.
			if (Float.isNaN(aMoreWidth)) {
				aMoreWidth = aTextPaintMore.measureText(sStrMore);
				aLessWidth = aTextPaintMore.measureText(sStrLess);
			}

			if (!Float.isNaN(aMoreWidth) && !Float.isNaN(aLessWidth)) {
				Paint.FontMetrics metrics = aTextPaintMore.getFontMetrics();

				// Spans from the label's left edge to the right edge, and from one font height
				// above the bottom padding to the bottom; metrics.top minus metrics.bottom is the
				// negative font height.
				aTmpRect.set(
						getWidth() - (aCollapsed ? aMoreWidth : aLessWidth) - getPaddingRight(),
						getHeight() - getPaddingBottom() + metrics.top - metrics.bottom,
						getWidth(),
						getHeight());

				// Grows the rectangle left and up by the touch margin, clamped to 0. With width
				// 600, right padding 16 and a label width 100, the left edge 484 becomes 444 at 40
				// pixels margin.
				aTmpRect.set(
						Math.max(aTmpRect.left - aTouchIncrease.x, 0),
						Math.max(aTmpRect.top - aTouchIncrease.y, 0),
						aTmpRect.right,
						aTmpRect.bottom);
			}
		}
	}

	private CharSequence trimText(Layout layout, int linesFit) {
		CharSequence trimmedText = aTrimmedText;

			if (aTrimmedTextLines == linesFit && aTrimmedTextWidth == layout.getWidth()) {
				// no new trim necessary
				trimmedText = aTrimmedText;
			} else {
				// new trim is necessary
				CharSequence origText = aOrigText;

				// Starts at the first line that does not fit and moves forward to the next space,
				// tab, comma or hyphen on that line, so the cut tends to fall between words.
				int end = layout.getLineStart(linesFit);
				final int last = layout.getLineEnd(linesFit);
				while (end < last) {
					final char c = origText.charAt(end);
					if (' ' == c || '\t' == c || ',' == c || '-' == c) {
						// possible spot to split text
						break;
					}

					end++;
				}

				// check if use: String strMore or String strLess
				final String strMoreLess =
						(aTrimEllipsis == null || aTrimEllipsis.length() <= 0)
								? (sStrLess.length() > sStrMore.length() ? sStrLess : sStrMore)
								: aTrimEllipsis
								+ "";

				// initialize the text that will be trimmed if set span color
				boolean hadColorSpan = false;
				SpannableStringBuilder line = new SpannableStringBuilder(origText, 0, end);
				// A dynamic layout with the same width, alignment, spacing and padding follows the
				// edits to line, so its line count and positions stay current.
				DynamicLayout tmpLayout = new DynamicLayout(line, getPaint(), layout.getWidth(), layout.getAlignment(), layout.getSpacingMultiplier(), layout.getSpacingAdd(), layout.getTopPadding() != 0 || layout.getBottomPadding() != 0);
				// Drops characters from the end until the text takes no more than linesFit lines.
				while (end > 0 && tmpLayout.getLineCount() > linesFit) {
					end--;
					line.replace(end, end + 1, "", 0, 0);
				}
				// index of the last remaining character
				end--;

				// trim class
				if (end > 0) {
					// Reserves the width of the ellipsis string on the last line.
					aCurrentEllipseStringWidth = aTextPaintMore.measureText(strMoreLess + "");

					float primary = tmpLayout.getPrimaryHorizontal(line.length());
					// remove chars until enough space exists
					while (primary >= layout.getWidth() - aCurrentEllipseStringWidth) {
						line.replace(end, end + 1, "");
						end--;
						hadColorSpan = true;
						primary = tmpLayout.getPrimaryHorizontal(line.length());
					}

					if (hadColorSpan) {
						// add a color span where the text and "more/less" differ in color
						try {
							// With the end at x 400 and a fade strength of 40, the span gets a
							// length of 40 and an offset of 360, so narrow text never gets a
							// negative offset.
							final HorizontalFadeOutSpan cs = new HorizontalFadeOutSpan(aDarkColor
									, Math.min(primary, aFadeStrength), primary - Math.min(primary, aFadeStrength));
							final int start = tmpLayout.getLineStart(tmpLayout.getLineCount() - 1);
							// Turns the index of the last character into the exclusive span end,
							// so the span covers the whole last line.
							end++;
							line.setSpan(cs, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
						} catch (Throwable t) {
							t.printStackTrace();
						}
					}
				}

				trimmedText = line;
			}

		return trimmedText;
	}

	@Override
	public void requestLayout() {
		// forward event
		super.requestLayout();

		// Once a trimmed text has been applied, any new layout request first brings back the
		// original text so the fit check runs on the full text.
		if (aTrimmedTextSet) {
			// request for a new layout, reset the replaced text
			aTrimmedTextSet = false;
			setText(aOrigText);
		}
	}

	@Override
	public void setText(CharSequence text, TextView.BufferType type) {
		// Any text that is not the current trimmed instance becomes the new original, and the
		// cache keys are set to -1 so the next trim is made fresh.
		if (text != aTrimmedText) {
			aOrigText = text;
			aTrimmedTextLines = -1;
			aTrimmedTextWidth = -1;
			aTrimmedTextSet = false;
		}

		// forward event
		super.setText(text, type);

		// handle MailTo links
		CharSequence current = getText();
		// With auto linking on, mailto spans are swapped for MailToURLSpan at the same range and
		// with the same flags.
		if (getAutoLinkMask() != 0 && current instanceof Spannable) {
			Spannable sp = (Spannable) current;
			URLSpan[] spans = sp.getSpans(0, current.length(), URLSpan.class);
			for (int i = 0; i < spans.length; i++) {
				if (spans[i].getURL().startsWith("mailto:")) {
					MailToURLSpan replacement = new MailToURLSpan(spans[i].getURL());
					int start = sp.getSpanStart(spans[i]);
					int end = sp.getSpanEnd(spans[i]);
					int flags = sp.getSpanFlags(spans[i]);
					sp.removeSpan(spans[i]);
					sp.setSpan(replacement, start, end, flags);
					spans[i] = replacement;
				}
			}

			// If the shown text ended up with no URL spans but the given text had some, those
			// spans are copied over at their original offsets and made clickable.
			if (spans.length == 0 && text instanceof Spanned) {
				spans = ((Spanned) text).getSpans(0, text.length(), URLSpan.class);
				if (spans.length > 0) {
					Spanned s = (Spanned) text;
					for (URLSpan span : spans) {
						sp.setSpan(span, s.getSpanStart(span), s.getSpanEnd(span), s.getSpanFlags(span));
					}

					setMovementMethod(LinkMovementMethod.getInstance());
				}
			}
		}
	}

	public boolean isGlobalTextScaleAware() {
		return aGlobalTextScaleAware;
	}

	public void setGlobalTextScaleAware(boolean shouldScale) {
		// Observer registration is tied to window attachment, so while detached only the state and
		// cached size change.
		if (aGlobalTextScaleAware != shouldScale) {
			aGlobalTextScaleAware = shouldScale;
			if (aGlobalTextScaleAware) {
				// cache text size
				aTextSizeCached = getTextSize();

				if (aWindowAttached) {
					// register receiver and inform about size change if any
					GlobalTextScaleService.registerObserver(this);

					// update scale factor
					aGlobalTextScale = GlobalTextScaleService.getTextScale(getContext());

					// request for new text size
					updateGlobalScaledTextSize();
				}
			} else {
				// Turning scaling off resets the factor to 1, so the cached base size is restored
				// unscaled.
				aGlobalTextScale = 1;

				if (aWindowAttached) {
					GlobalTextScaleService.unregisterObserver(this);
				}

				// request for new text size
				updateGlobalScaledTextSize();
			}
		}
	}

	@Override
	protected void onAttachedToWindow() {
		// forward event
		super.onAttachedToWindow();

		// remember
		aWindowAttached = true;

		// The scale may have changed while detached, so it is read again before the size is
		// applied.
		if (aGlobalTextScaleAware) {
			// register receiver and inform about size change if any
			GlobalTextScaleService.registerObserver(this);

			// update scale factor
			aGlobalTextScale = GlobalTextScaleService.getTextScale(getContext());

			// request for new text size
			updateGlobalScaledTextSize();
		}

		// Before attachment there is no parent to search, so the relay runs again here.
		relayVisibility();
	}

	@Override
	protected void onDetachedFromWindow() {
		// forward event
		super.onDetachedFromWindow();

		// remember
		aWindowAttached = false;

		// The observer is only unregistered when scaling is on, matching where it was registered.
		if (aGlobalTextScaleAware) {
			// unregister receiver
			GlobalTextScaleService.unregisterObserver(this);
		}
	}

	/*
	 * IGlobalTextScaleObserver
	 */
	@Override
	public void onGlobalTextScaleChanged(float scale) {
		// cache new global scale factor
		aGlobalTextScale = scale;

		if (aGlobalTextScaleAware) {
			// request for new text size
			updateGlobalScaledTextSize();
		}
	}


	@Override
	public void setTextSize(int unit, float size) {
		if (aGlobalTextScaleAware) {
			// cache text size
			Context context = getContext();
			// Converts the requested size to pixels as the new base. At 14sp with a scaled density
			// of 2 this is 28 pixels, shown as 33.6 at a scale of 1.2.
			aTextSizeCached = TypedValue.applyDimension(unit, size,
					(null == context ? Resources.getSystem() : context.getResources()).getDisplayMetrics());

			// scale cached size in pixels
			size = aGlobalTextScale * aTextSizeCached;
			unit = TypedValue.COMPLEX_UNIT_PX;
		}

		// forward event
		super.setTextSize(unit, size);
	}

	/**
	 * Calculates text size and requests for layout.
	 */
	private void updateGlobalScaledTextSize() {
		// 20dp scaled by the global factor; a scale of 1.5 at density 2 gives 60 pixels.
		aFadeStrength = (int) (aGlobalTextScale * 20 * getResources().getDisplayMetrics().density);

		// forward event
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, aTextSizeCached * aGlobalTextScale);

		aTextPaintMore.setTextSize(getTextSize());
		aMoreWidth = aTextPaintMore.measureText(sStrMore);
		aLessWidth = aTextPaintMore.measureText(sStrLess);
		// An empty rectangle makes the next onLayout rebuild the touch target with the new label
		// widths.
		aTmpRect.setEmpty();
		// A new gradient is needed because its length follows aFadeStrength.
		LinearGradient shaderCurrent = new LinearGradient(0, 0, 0, aFadeStrength, aShaderColors, aShaderFlow,
				Shader.TileMode.CLAMP);
		aPaintHorizontal.setShader(shaderCurrent);
	}

	@Override
	public void setVisibility(int visibility) {
		// set visibility
		super.setVisibility(visibility);

		// try to access view to set visibility also
		relayVisibility();
	}

	private void relayVisibility() {
		if (-1 != aRelayVisibilityTarget) {
			View view;
			ViewParent parent = getParent();
			// Each ancestor searches its own subtree for the target id, moving outward; the first
			// match gets this view's visibility.
			while (null != parent) {
				if (parent instanceof View && null != (view = ((View) parent).findViewById(aRelayVisibilityTarget))) {
					view.setVisibility(getVisibility());
					break;
				}

				parent = parent.getParent();
			}
		}
	}

	public void setEllipsisSequence(CharSequence trimEllipsis) {
		if (trimEllipsis != aTrimEllipsis) {
			aTrimEllipsis = trimEllipsis;
			requestLayout();
		}
	}

	public boolean isCollapsed() {
		return aCollapsed;
	}

	public void setCollapsed(boolean collapsed) {
		if (aCollapsed != collapsed) {
			aCollapsed = collapsed;
			if (aCollapsed) {
				// Collapsing limits the view to one line; expanding lifts the limit.
				setMaxLines(1);
			} else {
				setMaxLines(Integer.MAX_VALUE);
			}

			requestLayout();

			// fire new event, if set
			if (null != aOnExpandListener) {
				// The listener receives the expanded state, the opposite of aCollapsed.
				aOnExpandListener.onExpandChanged(this, !aCollapsed);
			}
		}
	}

	@Override
	public void setOnClickListener(View.OnClickListener l) {
		// Stores the listener only; the click listener set in the constructor decides whether it
		// is called.
		aOnClickListener = l;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// forward event
		super.onDraw(canvas);

		if (aCollapsed) {
			// Draws the label right-aligned inside the padding, with its baseline raised by the
			// paint's descent so it sits above the bottom padding.
			canvas.drawText(sStrMore, getWidth() - getPaddingRight() - aMoreWidth, getHeight() - getPaddingBottom()
					- aTextPaintMore.descent(), aTextPaintMore);
		} else {
			canvas.drawText(sStrLess, getWidth() - getPaddingRight() - aLessWidth, getHeight() - getPaddingBottom()
					- aTextPaintMore.descent(), aTextPaintMore);
		}
	}

	public void setOnExpandListener(IOnExpandListener listener) {
		aOnExpandListener = listener;
	}

	private static class MailToURLSpan extends URLSpan {

		MailToURLSpan(String url) {
			super(url);
		}

		@Override
		public void onClick(View widget) {
			Context context = widget.getContext();
			// The context class is searched by reflection for a public onMailToClicked(View,
			// String); if there is none or the call fails, the error is logged and the default URL
			// handling opens the link.
			if (!context.isRestricted()) {
				// try to call callback "onMailToClicked()" if exists
				try {
					context.getClass()
							.getMethod("onMailToClicked", View.class, String.class)
							.invoke(context, widget, getURL());
					return;
				} catch (Throwable t) {
					Log.e(this, t);
					// fall through
				}
			}

			super.onClick(widget);
		}
	}
}

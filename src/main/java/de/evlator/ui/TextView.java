/*
 * Extends the AppCompat text view with several features. It loads asset fonts for the normal,
 * pressed and selected states and swaps them as the drawable state changes. It tints compound
 * drawables, emulates alpha before API 11, and can shrink an at-most width to the widest line. It
 * can trim overflowing text to the lines that fit, ending with an ellipsis. It makes mailto links
 * call the context, and can scale text by a global factor while attached. setText, onLayout and
 * requestLayout share the original and trimmed text, telling them apart by identity.
 */
package de.evlator.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.AppCompatTextView;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import de.evlator.graphics.TintColorStateDrawable;
import de.evlator.teleepg.base.R;
import de.evlator.ui.util.IViewAlphaBackport;
import de.evlator.ui.util.IViewOrientationVisibility;
import de.evlator.ui.util.TypefaceCache;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.Log;

public class TextView extends AppCompatTextView implements IViewAlphaBackport, IViewOrientationVisibility, GlobalTextScaleService.IGlobalTextScaleObserver {

	/**
	 * Used only before API 11; from API 11 on, the platform's own alpha is used instead.
	 */
	private float aBackportAlpha = 1f;
	/**
	 * Zero means shown in any orientation; otherwise a Configuration orientation value in which
	 * the view is visible and outside which it is GONE.
	 */
	private int aOrientationVisibility = 0;
	private boolean aAdjustViewBounds = false;
	private boolean aGlobalTextScaleAware;
	/**
	 * Trimming state: the last trimmed text, the line count and layout width it was built for, and
	 * whether it is currently the displayed text.
	 */
	private CharSequence aTrimmedText;
	private CharSequence aTrimEllipsis;
	private int aTrimmedTextLines;
	private int aTrimmedTextWidth;
	private boolean aWindowAttached;
	private boolean aTrimmedTextSet;
	/**
	 * The full text last given to setText, which trimming cuts from and restores to.
	 */
	private CharSequence aOrigText;
	private Typeface aTypefaceNormal;
	private Typeface aTypefacePressed;
	private Typeface aTypefaceSelected;
	private float aGlobalTextScale = 1f;
	private ColorStateList aCompoundTint;
	/**
	 * Unscaled text size in pixels; the displayed size is this times aGlobalTextScale.
	 */
	private float aTextSizeCached;

	public TextView(Context context) {
		this(context, null);
	}

	public TextView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.textViewStyle);
	}

	@SuppressWarnings("deprecation")
	public TextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Smoother text rendering.
		int flags = getPaintFlags();
		getPaint().setFlags(flags | Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG | Paint.DITHER_FLAG | Paint.LINEAR_TEXT_FLAG);

		TypedArray types = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TextView, defStyle, 0);
		String fontPath = null;
		String pressedFontPath = null;
		String selectedFontPath = null;
		// -1 marks an unset style, so pressed and selected styles fall back to the base style
		// below.
		int style = -1;
		int pressedStyle = -1;
		int selectedStyle = -1;
		boolean underlined = false;
		String clickHandler = null;
		int numTypes = types.getIndexCount();
		for (int t = 0; t < numTypes; t++) {
			int attr = types.getIndex(t);
			if (attr == R.styleable.TextView_android_adjustViewBounds) {
				aAdjustViewBounds = types.getBoolean(attr, false);
			} else if (attr == R.styleable.TextView_android_textStyle) {
				style = types.getInt(attr, 0);
			} else if (attr == R.styleable.TextView_customFont) {
				fontPath = types.getString(attr);
			} else if (attr == R.styleable.TextView_compoundTint) {
				aCompoundTint = types.getColorStateList(attr);
			} else if (attr == R.styleable.TextView_underlined) {
				underlined = types.getBoolean(attr, false);
			} else if (attr == R.styleable.TextView_globalTextScaleAware) {
				aGlobalTextScaleAware = types.getBoolean(attr, false);
			} else if (attr == R.styleable.TextView_android_onClick) {
				clickHandler = types.getString(attr);
			} else if (attr == R.styleable.TextView_customFontPressed) {
				pressedFontPath = types.getString(attr);
			} else if (attr == R.styleable.TextView_customFontSelected) {
				selectedFontPath = types.getString(attr);
			} else if (attr == R.styleable.TextView_textStylePressed) {
				pressedStyle = types.getInt(attr, -1);
			} else if (attr == R.styleable.TextView_textStyleSelected) {
				selectedStyle = types.getInt(attr, -1);
			}
		}
		types.recycle();
		if (style == -1) {
			style = Typeface.NORMAL;
		}
		if (pressedStyle == -1) {
			pressedStyle = style;
		}
		if (selectedStyle == -1) {
			selectedStyle = style;
		}
		// An empty font path counts as unset, and the inherited typeface becomes the normal one
		// that state changes return to.
		if (fontPath != null && fontPath.length() > 0) {
			Typeface typeface = TypefaceCache.getAssetTypeface(context, fontPath, style);
			if (typeface != null) {
				setTypeface(aTypefaceNormal = typeface);
			}
		} else {
			aTypefaceNormal = getTypeface();
		}
		// Pressed and selected typefaces stay null unless a font path is given for them, and then
		// drawableStateChanged never switches to them.
		if (pressedFontPath != null && pressedFontPath.length() > 0) {
			Typeface typeface = TypefaceCache.getAssetTypeface(context, pressedFontPath, pressedStyle);
			if (typeface != null) {
				aTypefacePressed = typeface;
			} else {
				aTypefacePressed = TypefaceCache.getAssetTypeface(context, aTypefaceNormal, pressedStyle);
			}
		}
		if (selectedFontPath != null && selectedFontPath.length() > 0) {
			Typeface typeface = TypefaceCache.getAssetTypeface(context, selectedFontPath, selectedStyle);
			if (typeface != null) {
				aTypefaceSelected = typeface;
			} else {
				aTypefaceSelected = TypefaceCache.getAssetTypeface(context, aTypefaceNormal, selectedStyle);
			}
		}
		if (underlined) {
			getPaint().setFlags(getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
		}
		// The superclass constructor applies XML drawables while this field is still null, so they
		// are passed through the override again to get tinted.
		if (aCompoundTint != null) {
			Drawable[] drawables = getCompoundDrawables();
			setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
		}

		if (clickHandler != null) setOnClickListener(new DeclaredOnClickListener(this, clickHandler));

		// Extended attributes.
		ViewUtil.parseAttributes(this, attrs, defStyle);

		// Cache current text size if global text scale aware.
		if (aGlobalTextScaleAware) {
			// The scale is still 1 here, so this only records the size; the real scale is applied
			// on attach.
			aTextSizeCached = getTextSize();
			updateGlobalScaledTextSize();
		}
	}

	/**
	 * On click, looks up a public onMailToClicked(View, String) on the context's class by
	 * reflection and calls it with the link. If the context is restricted, or the method is
	 * missing or throws, it falls back to the standard URL span behaviour.
	 */
	private static class MailToURLSpan extends URLSpan {

		public MailToURLSpan(String url) {
			super(url);
		}

		@Override
		public void onClick(View widget) {
			Context context = widget.getContext();
			if (!context.isRestricted()) {
				try {
					context.getClass().getMethod("onMailToClicked", View.class, String.class).invoke(context, widget, getURL());
					return;
				} catch (Throwable err) {
					Log.e(this, err);
				}
			}
			super.onClick(widget);
		}
	}

	@Override
	public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
		if (aCompoundTint != null) {
			if (left != null) {
				// Each non-null side is rebuilt from its constant state, wrapped with the tint
				// list and given the original bounds, so it keeps its position.
				Drawable tinted = TintColorStateDrawable.createFromColorStateList(aCompoundTint, left.getConstantState().newDrawable(getResources()));
				tinted.setBounds(left.getBounds());
				left = tinted;
			}
			if (top != null) {
				Drawable tinted = TintColorStateDrawable.createFromColorStateList(aCompoundTint, top.getConstantState().newDrawable(getResources()));
				tinted.setBounds(top.getBounds());
				top = tinted;
			}
			if (right != null) {
				Drawable tinted = TintColorStateDrawable.createFromColorStateList(aCompoundTint, right.getConstantState().newDrawable(getResources()));
				tinted.setBounds(right.getBounds());
				right = tinted;
			}
			if (bottom != null) {
				Drawable tinted = TintColorStateDrawable.createFromColorStateList(aCompoundTint, bottom.getConstantState().newDrawable(getResources()));
				tinted.setBounds(bottom.getBounds());
				bottom = tinted;
			}
		}
		super.setCompoundDrawables(left, top, right, bottom);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	@Override
	public void setCompoundDrawablesRelative(Drawable start, Drawable top, Drawable end, Drawable bottom) {
		if (aCompoundTint != null) {
			if (start != null) {
				Drawable tinted = TintColorStateDrawable.createFromColorStateList(aCompoundTint, start.getConstantState().newDrawable(getResources()));
				tinted.setBounds(start.getBounds());
				start = tinted;
			}
			if (top != null) {
				Drawable tinted = TintColorStateDrawable.createFromColorStateList(aCompoundTint, top.getConstantState().newDrawable(getResources()));
				tinted.setBounds(top.getBounds());
				top = tinted;
			}
			if (end != null) {
				Drawable tinted = TintColorStateDrawable.createFromColorStateList(aCompoundTint, end.getConstantState().newDrawable(getResources()));
				tinted.setBounds(end.getBounds());
				end = tinted;
			}
			if (bottom != null) {
				Drawable tinted = TintColorStateDrawable.createFromColorStateList(aCompoundTint, bottom.getConstantState().newDrawable(getResources()));
				tinted.setBounds(bottom.getBounds());
				bottom = tinted;
			}
		}
		super.setCompoundDrawablesRelative(start, top, end, bottom);
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reapplies orientation visibility for the new orientation; a trimmed text is re-laid out
		// because the available size may have changed.
		if (aOrientationVisibility != 0) {
			if (aOrientationVisibility == newConfig.orientation)
				setVisibility(View.VISIBLE);
			else
				setVisibility(View.GONE);
		}
		if (aTrimEllipsis != null) {
			requestLayout();
		}
	}

	@Override
	public int getOrientationVisibility() {
		return aOrientationVisibility;
	}

	@Override
	public void setOrientationVisibility(int mode) {
		if (aOrientationVisibility != mode) {
			// Unknown modes return without storing, so the previous mode stays in effect.
			switch (mode) {
				case 0:
					setVisibility(View.VISIBLE);
					break;
				case Configuration.ORIENTATION_LANDSCAPE:
				case Configuration.ORIENTATION_PORTRAIT:
					if (getResources().getConfiguration().orientation == mode)
						setVisibility(View.VISIBLE);
					else
						setVisibility(View.GONE);
					break;
				default:
					return;
			}
			aOrientationVisibility = mode;
		}
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public float getAlpha() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			return super.getAlpha();
		else
			return aBackportAlpha;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void setAlpha(float alpha) {
		// Before API 11, alpha is kept here and drawn through an alpha layer in draw. For
		// example, 0.5 gives 127 of 255.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			super.setAlpha(alpha);
		else if (aBackportAlpha != alpha) {
			aBackportAlpha = alpha;
			onSetAlpha((int) (alpha * 255f));
			invalidate();
		}
	}

	@Override
	public void draw(Canvas canvas) {
		// Fully opaque views skip the layer; otherwise the whole draw goes through an offscreen
		// layer composited at the backported alpha.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB || aBackportAlpha >= 1f)
			super.draw(canvas);
		else {
			int layer = canvas.saveLayerAlpha(0, 0, canvas.getWidth(), canvas.getHeight(), (int) (aBackportAlpha * 255f), Canvas.HAS_ALPHA_LAYER_SAVE_FLAG);
			super.draw(canvas);
			canvas.restoreToCount(layer);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Under AT_MOST the layout wraps at the maximum width and can leave slack, so the width is
		// shrunk to the widest line. For example, lines of 80.3 and 120.6 px give 121 plus
		// compound padding.
		if (aAdjustViewBounds && MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
			Layout layout = getLayout();
			if (layout != null) {
				int width = 0, lines = layout.getLineCount();
				for (int l = 0; l < lines; l++) {
					width = (int) Math.max(width, Math.ceil(layout.getLineWidth(l)));
				}
				// Compound padding.
				width += getCompoundPaddingLeft() + getCompoundPaddingRight();
				// Compound drawables widths.
				Drawable[] drawables = getCompoundDrawables();
				if (drawables != null) {
					// The top and bottom drawables are centred over the text and may be wider than
					// it.
					if (drawables[1] != null) width = Math.max(width, drawables[1].getIntrinsicWidth());
					if (drawables[3] != null) width = Math.max(width, drawables[3].getIntrinsicWidth());
				}
				// Final check.
				if (width != getMeasuredWidth()) {
					// The second pass has an EXACTLY width spec, so this block is skipped and no
					// further remeasure happens.
					measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
				}
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// When the text is taller than the content height, the last line whose bottom fits is
		// found. For example, with a height of 100 and line bottoms of 40, 80 and 120, it keeps
		// two lines.
		if (aTrimEllipsis != null) {
			Layout layout = getLayout();
			if (layout != null) {
				int height = bottom - top - getPaddingTop() - getPaddingBottom();
				if (layout.getHeight() > height) {
					for (int l = layout.getLineCount() - 1; l >= 0; l--) {
						if (layout.getLineBottom(l) <= height) {
							CharSequence text = trimText(layout, l + 1);
							// trimText returns the cached object when lines and width are
							// unchanged, so identity shows whether a new trim was built.
							if (text != aTrimmedText) {
								aTrimmedText = text;
								aTrimmedTextLines = l + 1;
								aTrimmedTextWidth = layout.getWidth();
								aTrimmedTextSet = false;
							}
							if (!aTrimmedTextSet) {
								// setText recognises the trimmed object and keeps aOrigText.
								// forceLayout asks for another pass with the shorter text, and the
								// flag stops it being set again.
								setText(aTrimmedText);
								forceLayout();
								aTrimmedTextSet = true;
							}
							break;
						}
					}
				}
			}
		}
		super.onLayout(changed, left, top, right, bottom);
	}

	private CharSequence trimText(Layout layout, int nlines) {
		// Recomputes only when the line count or width differs from the cached trim. Positions
		// from the layout index into aOrigText, because the layout was built from the untrimmed
		// text.
		if (aTrimmedTextLines != nlines || aTrimmedTextWidth != layout.getWidth()) {
			CharSequence orgtext = aOrigText;
			// This is the first hidden line; the scan moves to its first space, tab, comma or
			// hyphen, or to the line's end if none is found.
			int start = layout.getLineStart(nlines), end = layout.getLineEnd(nlines);
			// Loop until we found the first good position to break the string.
			while (start < end) {
				char ch = orgtext.charAt(start);
				if (ch == ' ' || ch == '\t' || ch == ',' || ch == '-')
					break;
				else
					start++;
			}
			// Create a layout and, while the ellipsis does not fit, delete the character before it.
			int cut = start - aTrimEllipsis.length();
			SpannableStringBuilder text = new SpannableStringBuilder(orgtext, 0, cut).append(aTrimEllipsis);
			// The dynamic layout follows the edits of the builder.
			Layout trimmedlayout = new DynamicLayout(text, getPaint(), layout.getWidth(), layout.getAlignment(), layout.getSpacingMultiplier(), layout.getSpacingAdd(), layout.getTopPadding() != 0 || layout.getBottomPadding() != 0);
			// Removes one char before the ellipsis at a time until the text fits in nlines or
			// nothing is left before it.
			while (cut > 0 && trimmedlayout.getLineCount() > nlines) {
				cut--;
				text.replace(cut, cut + 1, "", 0, 0);
			}
			return text;
		}
		return aTrimmedText;
	}

	@Override
	public void requestLayout() {
		super.requestLayout();
		// Restores the full text so the next layout measures and trims it afresh. aOrigText is
		// passed unchanged, so the cached line count survives and trimText can reuse its result.
		if (aTrimmedTextSet) {
			aTrimmedTextSet = false;
			setText(aOrigText);
		}
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		// Any text other than the trimmed object becomes the new original; a different one resets
		// aTrimmedTextLines so trimText rebuilds.
		if (text != aTrimmedText) {
			if (text != aOrigText) aTrimmedTextLines = 0;
			aOrigText = text;
			aTrimmedTextSet = false;
		}
		URLSpan[] urls = null;
		// The caller's URL spans are recorded before super.setText, because autolinking may
		// replace or drop them.
		if (type == BufferType.SPANNABLE && text != null && text instanceof Spanned && getAutoLinkMask() != 0) {
			Spanned spanned = (Spanned) text;
			urls = spanned.getSpans(0, text.length(), URLSpan.class);
		}
		super.setText(text, type);
		CharSequence newtext = getText();
		if (getAutoLinkMask() != 0 && newtext instanceof Spannable && urls != null && urls.length > 0) {
			Spannable spannable = (Spannable) newtext;
			URLSpan[] newurls = spannable.getSpans(0, newtext.length(), URLSpan.class);
			for (int u = 0; u < newurls.length; u++) {
				// mailto links get a span that routes clicks to the context, keeping the old
				// span's range and flags.
				if (newurls[u].getURL().startsWith("mailto:")) {
					MailToURLSpan span = new MailToURLSpan(newurls[u].getURL());
					int newurlstart = spannable.getSpanStart(newurls[u]);
					int newurlend = spannable.getSpanEnd(newurls[u]);
					int newurlflags = spannable.getSpanFlags(newurls[u]);
					spannable.removeSpan(newurls[u]);
					spannable.setSpan(span, newurlstart, newurlend, newurlflags);
					newurls[u] = span;
				}
			}
			// Autolinking removed all URL spans, so restore those of the given text.
			if (newurls.length == 0 && text instanceof Spanned) {
				Spanned spanned2 = (Spanned) text;
				URLSpan[] newurls2 = spanned2.getSpans(0, text.length(), URLSpan.class);
				if (newurls2.length > 0) {
					for (int u = 0; u < newurls2.length; u++) {
						int newurlstart = spanned2.getSpanStart(newurls2[u]);
						int newurlend = spanned2.getSpanEnd(newurls2[u]);
						int newurlflags = spanned2.getSpanFlags(newurls2[u]);
						spannable.setSpan(newurls2[u], newurlstart, newurlend, newurlflags);
					}
					// Restored spans only respond to taps with a link movement method.
					setMovementMethod(LinkMovementMethod.getInstance());
				}
			}
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		aWindowAttached = true;
		if (aGlobalTextScaleAware) {
			// The observer is registered only while attached; the current scale is read at once so
			// changes made while detached are not missed.
			GlobalTextScaleService.registerObserver(this);
			aGlobalTextScale = GlobalTextScaleService.getTextScale(getContext());
			updateGlobalScaledTextSize();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		aWindowAttached = false;
		if (aGlobalTextScaleAware) {
			GlobalTextScaleService.unregisterObserver(this);
		}
	}

	@Override
	public void onGlobalTextScaleChanged(float scale) {
		// The scale is stored even when not aware, but is applied only when aware.
		aGlobalTextScale = scale;
		if (aGlobalTextScaleAware) updateGlobalScaledTextSize();
	}

	@Override
	public void setTextSize(int unit, float size) {
		// When aware, the size is converted to pixels, cached unscaled and shown scaled. For
		// example, 14 sp at a scaled density of 2 caches 28 px and shows 42 px at scale 1.5.
		if (!aGlobalTextScaleAware)
			super.setTextSize(unit, size);
		else {
			Context context = getContext();
			if (context == null) {
				size = aTextSizeCached = TypedValue.applyDimension(unit, size, Resources.getSystem().getDisplayMetrics());
			} else {
				size = aTextSizeCached = TypedValue.applyDimension(unit, size, context.getResources().getDisplayMetrics());
			}
			super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * aGlobalTextScale);
		}
	}

	private void updateGlobalScaledTextSize() {
		// Calls the superclass so the overridden setTextSize does not re-cache the scaled value.
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, aTextSizeCached * aGlobalTextScale);
	}

	public boolean isGlobalTextScaleAware() {
		return aGlobalTextScaleAware;
	}

	public void setGlobalTextScaleAware(boolean enabled) {
		if (aGlobalTextScaleAware != enabled) {
			aGlobalTextScaleAware = enabled;
			if (aGlobalTextScaleAware) {
				// Not yet aware, so the current size is unscaled and becomes the base.
				aTextSizeCached = getTextSize();
				if (aWindowAttached) {
					GlobalTextScaleService.registerObserver(this);
					aGlobalTextScale = GlobalTextScaleService.getTextScale(getContext());
					updateGlobalScaledTextSize();
				}
			} else {
				// Resetting the scale to 1 before reapplying restores the unscaled size. If
				// detached, registration waits for onAttachedToWindow.
				aGlobalTextScale = 1f;
				if (aWindowAttached) GlobalTextScaleService.unregisterObserver(this);
				updateGlobalScaledTextSize();
			}
		}
	}

	public float getCachedTextSize() {
		return aTextSizeCached;
	}

	public void setEllipsisSequence(CharSequence sequence) {
		// A null sequence turns trimming off; any change triggers a new layout, which also
		// restores trimmed text.
		if (sequence != aTrimEllipsis) {
			aTrimEllipsis = sequence;
			requestLayout();
		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();

		// Pressed wins over selected, which wins over normal. The superclass setter is used so the
		// override does not replace the normal typeface.
		if (aTypefacePressed != null && isPressed()) {
			if (getTypeface() != aTypefacePressed) {
				super.setTypeface(aTypefacePressed);
			}
		} else if (aTypefaceSelected != null && isSelected()) {
			if (getTypeface() != aTypefaceSelected) {
				super.setTypeface(aTypefaceSelected);
			}
		} else if (getTypeface() != aTypefaceNormal) {
			super.setTypeface(aTypefaceNormal);
		}
	}

	@Override
	public void setTypeface(Typeface tf) {
		super.setTypeface(tf);
		// A typeface set from outside becomes the normal one that state changes return to.
		if (tf != aTypefaceNormal) aTypefaceNormal = tf;
	}

	public void setAdjustViewBounds(boolean adjust) {
		if (aAdjustViewBounds != adjust) {
			aAdjustViewBounds = adjust;
			// Remeasures so the width shrink is applied or removed.
			requestLayout();
		}
	}
}

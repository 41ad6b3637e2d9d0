/*
 * Extends the platform check box with a font file loaded through TypefaceCache and a check-change
 * handler named by the onCheckedChange attribute, which is called by reflection on the context. It
 * also adds the same pre-API-11 alpha emulation as the button: setAlpha stores the value, and
 * onDraw composites the content through a translucent layer. The constructor reads its attributes,
 * recycles the array, applies the font and then passes the attributes to ViewUtil.parseAttributes.
 */
package de.evlator.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import de.evlator.teleepg.base.R;
import de.evlator.ui.util.IViewAlphaBackport;
import de.evlator.ui.util.TypefaceCache;
import de.evlator.ui.util.ViewUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Platform check box element
 *
 */
public class CheckBox extends android.widget.CheckBox implements IViewAlphaBackport {

	/**
	 * Emulated alpha used only below API 11; at 1.0 onDraw draws directly.
	 */
	private float aBackportAlpha = 1.0f;

	public CheckBox(Context context) {
		this(context, null);
	}

	public CheckBox(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.checkboxStyle);
	}

	@SuppressWarnings("deprecation")
	public CheckBox(final Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CheckBox, defStyle, 0);
		final int N = a.getIndexCount();

		String fontFile = null;
		int style = 0;

		for (int i = 0; i < N; i++) {
			int attr = a.getIndex(i);

			if (attr == R.styleable.CheckBox_android_textStyle) {
				style = a.getInt(attr, 0);
			}
			else if (attr == R.styleable.CheckBox_customFont) {
				fontFile = a.getString(attr);
			}
			else if (attr == R.styleable.CheckBox_onCheckedChange) {
				// A restricted context cannot be used for the reflective handler, so inflation
				// fails here rather than when the box is first toggled.
				if (context.isRestricted()) {
					throw new IllegalStateException("The onCheckedChanged attribute cannot " +
							"be used within a restricted context");
				}

				final String handlerName = a.getString(attr);

				if (handlerName != null) {
					// The handler is resolved on the context's class, which must have a public
					// method taking (CompoundButton, boolean). The lookup happens on the first
					// check change and is then cached in aMethod.
					setOnCheckedChangeListener(new OnCheckedChangeListener() {
						private Method		aMethod;
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							if (aMethod == null) {
								try {
									aMethod = getContext().getClass().getMethod(handlerName,
											new Class[] { CompoundButton.class, Boolean.TYPE });
								}
								catch (NoSuchMethodException e) {
									int id = getId();
									// When the view has an id, its resource entry name is added to
									// the message; otherwise that part stays empty.
									String idText = id == NO_ID ? "" : " with id '"
											+ getContext().getResources().getResourceEntryName(id) + "'";

									throw new IllegalStateException("Could not find a method " +
											handlerName + "(View) in the activity " + getContext().getClass() +
											" for onCheckedChanged handler" + " on view " + CheckBox.this.getClass() + idText, e);
								}
							}

							try {
								// isChecked is boxed to Boolean for invoke, and an exception
								// thrown inside the handler becomes the cause of an
								// IllegalStateException.
								aMethod.invoke(getContext(), buttonView, isChecked);
							}
							catch (IllegalAccessException e) {
								throw new IllegalStateException("Could not execute non "
										+ "public method of the activity", e);
							}
							catch (InvocationTargetException e) {
								throw new IllegalStateException("Could not execute "
										+ " method of the activity", e);
							}
						}
					});
				}
			}
		}

		a.recycle();

		// Passing the style along lets setTypeface synthesise bold or italic when the loaded font
		// lacks it.
		if (fontFile != null) {
			Typeface typeface = TypefaceCache.getAssetTypeface(context, fontFile, style);

			if (typeface != null) {
				setTypeface(typeface, style);
			}
		}

		ViewUtil.parseAttributes(this, attrs, defStyle);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public float getAlpha() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return super.getAlpha();
		}
		else {
			return aBackportAlpha;
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void setAlpha(float alpha) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			super.setAlpha(alpha);
		}
		else {
			if (aBackportAlpha != alpha) {
				aBackportAlpha = alpha;
				// The fraction is passed on in the 0–255 range with truncation, so 0.25 maps to
				// 63; invalidate then redraws with the new layer alpha.
				onSetAlpha((int) (alpha * 255.0f));
				invalidate();
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// On API 11 and later, or at full opacity, the box is drawn normally; otherwise the layer
		// alpha is the stored fraction times 255.
		if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) && (aBackportAlpha < 1.0f)) {
			int layer = canvas.saveLayerAlpha(0, 0, canvas.getWidth(), canvas.getHeight(),
					(int) (aBackportAlpha * 255.0f), Canvas.HAS_ALPHA_LAYER_SAVE_FLAG);
			super.onDraw(canvas);
			canvas.restoreToCount(layer);
		}
		else {
			super.onDraw(canvas);
		}
	}
}

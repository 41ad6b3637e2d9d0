/*
 * Extends the platform text field with behaviour driven by XML attributes: a typeface loaded from
 * assets, and onChanged and onSubmit attributes that name public methods on the hosting Context,
 * which are found by reflection on first use. It can also scale its text by an app-wide factor.
 * When scale-aware, the unscaled pixel size is kept in aTextSizeCached and every applied size is
 * that value times aGlobalTextScale. The factor is read in the constructor, read again on attach,
 * and pushed through onGlobalTextScaleChanged while the view is registered between attach and
 * detach. Below Honeycomb, alpha is emulated by storing it and drawing through a translucent layer
 * in onDraw.
 */
package de.evlator.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;

import de.evlator.teleepg.base.R;
import de.evlator.ui.util.IViewAlphaBackport;
import de.evlator.ui.util.TypefaceCache;
import de.evlator.ui.util.ViewUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Extends the {@link android.widget.EditText EditText} to support alpha backport to lower than
 * honeycomb
 */
public class EditText extends android.widget.EditText implements IViewAlphaBackport,
        GlobalTextScaleService.IGlobalTextScaleObserver {
    /**
     * Set only from the globalTextScaleAware attribute in the constructor; when false, setTextSize
     * passes sizes through unchanged and no observer is registered.
     */
    private boolean aGlobalTextScaleAware;
    /**
     * Unscaled text size in pixels; the size actually shown is this times aGlobalTextScale.
     */
    private float aTextSizeCached;
    /**
     * Stays 0 until it is read from GlobalTextScaleService or pushed through
     * onGlobalTextScaleChanged, and is only applied while aGlobalTextScaleAware is true.
     */
    private float aGlobalTextScale;
    /**
     * Used only below Honeycomb, where views have no alpha; 1 means opaque and lets onDraw skip
     * the layer.
     */
    private float aBackportAlpha = 1.0f;
    
    /**
     * @param context The Context the view is running in, through which it can
     *        access the current theme, resources, etc.
     */
    public EditText(Context context) {
        this(context, null);
    }
    
    /**
     * @param context The Context the view is running in, through which it can
     *        access the current theme, resources, etc.
     * @param attrs The attributes of the XML tag that is inflating the view.
     */
    public EditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }
    
    /**
     * @param context The Context the view is running in, through which it can
     *        access the current theme, resources, etc.
     * @param attrs The attributes of the XML tag that is inflating the view.
     * @param defStyle The default style to apply to this view. If 0, no style
     *        will be applied (beyond what is included in the theme). This may
     *        either be an attribute resource, whose value will be retrieved
     *        from the current theme, or an explicit style resource.
     */
    public EditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        // getIndexCount visits only attributes actually set in the XML or style, so unset ones
        // keep the defaults of 0, null and false below.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.EditText, defStyle, 0);
        int textStyle = 0;
        String customFont = null;
        
        int indexCount = a.getIndexCount();
        // textStyle and customFont are gathered across the loop and applied after it, so their
        // order in the XML does not matter.
        for (int i = 0; i < indexCount; ++i) {
            int attr = a.getIndex(i);
            if (attr == R.styleable.EditText_android_textStyle) {
                textStyle = a.getInt(attr, 0);
            }
            else if (attr == R.styleable.EditText_customFont) {
                customFont = a.getString(attr);
            }
            else if (attr == R.styleable.EditText_onChanged) {
                // A restricted context cannot be used to load and call its code, so the attribute
                // is refused at inflation rather than failing on the first edit.
                if (context.isRestricted()) {
                    throw new IllegalStateException("The onChanged attribute cannot be " +
                            "used within a restricted context");
                }
                final String handlerName = a.getString(attr);
                if (handlerName != null) {
                    addTextChangedListener(new TextWatcher(){
                        
                        private Method aMethod;
                        
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after)
                        {
                        }
                        
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count)
                        {
                        }
                        
                        @Override
                        public void afterTextChanged(Editable s)
                        {
                            // The handler is looked up on the first text change and cached in
                            // aMethod, so later edits invoke it directly; a missing method only
                            // shows up when the text first changes, not at inflation.
                            if (aMethod == null) {
                                try {
                                    // getMethod finds only public methods, inherited ones
                                    // included, that take exactly one CharSequence parameter.
                                    aMethod = getContext().getClass().getMethod(handlerName, CharSequence.class);
                                }
                                catch (NoSuchMethodException e) {
                                    int id = getId();
                                    // The view id's resource entry name is added to the message
                                    // only when the view has an id.
                                    String idText = id == NO_ID ? ""
                                            :
                                            " with id '"
                                                    + getContext().getResources()
                                                            .getResourceEntryName(id) + "'";
                                    throw new IllegalStateException("Could not find a method " +
                                            handlerName + "(View) in the activity " +
                                            getContext().getClass() +
                                            " for onChanged handler" +
                                            " on view " + EditText.this.getClass() + idText, e);
                                }
                            }
                            try {
                                // The edited Editable is passed as the CharSequence argument; an
                                // exception thrown by the handler arrives wrapped in
                                // InvocationTargetException and is rethrown below as
                                // IllegalStateException.
                                aMethod.invoke(getContext(), s);
                            }
                            catch (IllegalAccessException e) {
                                throw new IllegalStateException(
                                        "Could not execute non public method of the activity", e);
                            }
                            catch (InvocationTargetException e) {
                                throw new IllegalStateException(
                                        "Could not execute  method of the activity", e);
                            }
                        }
                    });
                }
            }
            else if (attr == R.styleable.EditText_onSubmit) {
                if (context.isRestricted()) {
                    throw new IllegalStateException("The onSubmit attribute cannot be " +
                            "used within a restricted context");
                }
                final String handlerName = a.getString(attr);
                if (handlerName != null) {
                    // This replaces any editor action listener set earlier, and a listener set
                    // later replaces this one.
                    setOnEditorActionListener(new OnEditorActionListener(){
                        
                        private Method aMethod;
                        
                        @Override
                        public boolean onEditorAction(android.widget.TextView v, int actionId, KeyEvent event)
                        {
                            // As with onChanged, the method is resolved on the first editor action
                            // and cached for later ones.
                            if (aMethod == null) {
                                try {
                                    // Here the handler must take a single View parameter, and it
                                    // receives the TextView that fired the action.
                                    aMethod = getContext().getClass().getMethod(handlerName, android.view.View.class);
                                }
                                catch (NoSuchMethodException e) {
                                    int id = getId();
                                    String idText = id == NO_ID ? ""
                                            :
                                            " with id '"
                                                    + getContext().getResources()
                                                            .getResourceEntryName(id) + "'";
                                    throw new IllegalStateException("Could not find a method " +
                                            handlerName + "(View) in the activity " +
                                            getContext().getClass() +
                                            " for onSubmit handler" +
                                            " on view " + EditText.this.getClass() + idText, e);
                                }
                            }
                            try {
                                aMethod.invoke(getContext(), v);
                                // Returning true marks the action as consumed, whatever the action
                                // id or key event.
                                return true;
                            }
                            catch (IllegalAccessException e) {
                                throw new IllegalStateException(
                                        "Could not execute non public method of the activity", e);
                            }
                            catch (InvocationTargetException e) {
                                throw new IllegalStateException(
                                        "Could not execute  method of the activity", e);
                            }
                        }
                    });
                }
            }
            else if (attr == R.styleable.EditText_globalTextScaleAware) {
                aGlobalTextScaleAware = a.getBoolean(attr, false);
            }
        }
        a.recycle();
        
        // If the asset typeface cannot be loaded, tf is null and the typeface from the theme stays
        // in place.
        if (customFont != null) {
            final Typeface tf = TypefaceCache.getAssetTypeface(context, customFont, textStyle);
            if (tf != null) {
                // Passing textStyle lets the platform fake bold or italic when the loaded typeface
                // lacks that style.
                setTypeface(tf, textStyle);
            }
        }
        
        ViewUtil.parseAttributes(this, attrs, defStyle);
        
        if (aGlobalTextScaleAware) {
            // While the super constructor ran, aGlobalTextScaleAware was still false, so any size
            // from XML was applied unscaled; it is captured here as the base and then scaled once.
            aTextSizeCached = getTextSize();
            aGlobalTextScale = GlobalTextScaleService.getTextScale(context);
            updateGlobalScaledTextSize();
        }
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public float getAlpha() {
        // From Honeycomb on, the framework's own alpha is used; below it, the stored value is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return super.getAlpha();
        }
        return aBackportAlpha;
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void setAlpha(float alpha) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            super.setAlpha(alpha);
        }
        else if (aBackportAlpha != alpha) {
            aBackportAlpha = alpha;
            // The alpha is passed as 0 to 255, so 0.5 becomes 127. The view is redrawn in any
            // case, since onDraw applies the stored alpha.
            onSetAlpha((int) (aBackportAlpha * 255.0f));
            invalidate();
        }
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        // Below Honeycomb with alpha under 1, the text is drawn into an offscreen layer composited
        // at the stored alpha; for example, 0.25 gives (int)(255 * 0.25) = 63. Restoring to the
        // saved layer id pops the layer even if super left extra saves.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB || aBackportAlpha >= 1.0f) {
            super.onDraw(canvas);
        }
        else {
            int alpha = (int) (255 * aBackportAlpha);
            int layerId = canvas.saveLayerAlpha(0.0f, 0.0f, canvas.getWidth(), canvas.getHeight(), alpha, Canvas.HAS_ALPHA_LAYER_SAVE_FLAG);
            super.onDraw(canvas);
            canvas.restoreToCount(layerId);
        }
    }
    
    @Override
    public void setTextSize(int unit, float size) {
        // A size in any unit is converted to pixels with the display metrics, cached as the new
        // base and then applied in pixels times the scale; for example, 14sp at a scaled density
        // of 2 is 28 px, which is shown at 42 px under a scale of 1.5.
        if (aGlobalTextScaleAware) {
            Context c = getContext();
            // With no context, the system resources supply the display metrics.
            Resources r = c == null ? Resources.getSystem() : c.getResources();
            aTextSizeCached = TypedValue.applyDimension(unit, size, r.getDisplayMetrics());
            unit = TypedValue.COMPLEX_UNIT_PX;
            size = aTextSizeCached * aGlobalTextScale;
        }
        super.setTextSize(unit, size);
    }
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        
        if (aGlobalTextScaleAware) {
            // The view is registered only while attached, and the scale is read again here so that
            // a change made while it was unregistered still takes effect.
            GlobalTextScaleService.registerObserver(this);
            aGlobalTextScale = GlobalTextScaleService.getTextScale(getContext());
            updateGlobalScaledTextSize();
        }
    }
    
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        
        if (aGlobalTextScaleAware) {
            GlobalTextScaleService.unregisterObserver(this);
        }
    }
    
    @Override
    public void onGlobalTextScaleChanged(float pScale) {
        // The scale is stored even when the view is not scale-aware, but it is only applied when
        // it is.
        aGlobalTextScale = pScale;
        if (aGlobalTextScaleAware) {
            updateGlobalScaledTextSize();
        }
    }
    
    private void updateGlobalScaledTextSize() {
        // Calls super directly to bypass the override above, which would take the already scaled
        // size as the new base and apply the scale twice.
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, aTextSizeCached * aGlobalTextScale);
    }
}

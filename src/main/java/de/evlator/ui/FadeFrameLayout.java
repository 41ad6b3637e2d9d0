package de.evlator.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;

import de.evlator.teleepg.base.R;

/**
 * The subclass of {@link android.widget.FrameLayout FrameLayout} which
 * adds the ability to show or hide all its child views with fade animation
 */
public class FadeFrameLayout extends android.widget.FrameLayout {
    public static final int DEFAULT_ANIMATION_DURATION = 250;
    
    private boolean aShown;
    private boolean aWindowAttached;
    /**
     * -1 means the fade has not drawn its first frame yet. The first frame records its start time
     * here.
     */
    private long aOffsetTime = -1;
    private boolean aAnimate;
    
    /**
     * @param context The Context the view is running in, through which it can
     *        access the current theme, resources, etc.
     */
    public FadeFrameLayout(Context context) {
        this(context, null);
    }
    
    /**
     * @param context The Context the view is running in, through which it can
     *        access the current theme, resources, etc.
     * @param attrs The attributes of the XML tag that is inflating the view.
     */
    public FadeFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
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
    public FadeFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.FadeFrameLayout, defStyle, 0);

        int indexCount = a.getIndexCount();
        for (int i = 0; i < indexCount; ++i) {
            int attr = a.getIndex(i);
            if (attr == R.styleable.FadeFrameLayout_shown) {
                aShown = a.getBoolean(attr, false);
            }
        }
        a.recycle();
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        
        // Children exist only after inflation, so a layout hidden by default hides them here.
        if (!aShown) {
            makeHidden();
        }
    }
    
    @Override
    public void computeScroll() {
        super.computeScroll();
        
        if (aAnimate && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            long now = SystemClock.uptimeMillis();
            if (aOffsetTime == -1) {
                aOffsetTime = now;
            }
            
            // For example, 125 ms after the start of the 250 ms fade, progress is 0.5.
            float progress = Math.max(0, Math.min(1, ((float) (now - aOffsetTime)) / (float) DEFAULT_ANIMATION_DURATION));
            
            // At the end, children are set to GONE only when fading out. Drawing is disabled
            // again.
            if (progress == 1.f) {
                if (!aShown) {
                    makeHidden();
                }
                
                aAnimate = false;
                setWillNotDraw(true);
            }
            
            // A fade-out runs the alpha backwards, from 1 to 0.
            setAlphaHoneyComb(!aShown ? 1.f - progress : progress);
            
            if (aAnimate) {
                ViewCompat.postInvalidateOnAnimation(this);
            }
        }
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setAlphaHoneyComb(float progress) {
        setAlpha(progress);
    }
    
    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (!aAnimate || Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            super.dispatchDraw(canvas);
        }
        else {
            long now = SystemClock.uptimeMillis();
            if (aOffsetTime == -1) {
                aOffsetTime = now;
            }
            
            float progress = Math.max(0, Math.min(1, ((float) (now - aOffsetTime)) / (float) DEFAULT_ANIMATION_DURATION));
            
            if (progress == 1.f) {
                if (!aShown) {
                    makeHidden();
                }
                
                aAnimate = false;
                setWillNotDraw(true);
                
                super.dispatchDraw(canvas);
            }
            else {
                // Below Honeycomb the fade is drawn through an alpha layer around the children.
                canvas.saveLayerAlpha(0, 0, canvas.getWidth(), canvas.getHeight(), (int) (255 * (!aShown ? 1.f - progress : progress)), Canvas.HAS_ALPHA_LAYER_SAVE_FLAG);
                
                super.dispatchDraw(canvas);
                
                canvas.restore();
            }
        }
        
        if (aAnimate) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }
    
    /**
     * Show this layout
     */
    public void show() {
        show(false);
    }
    
    /**
     * Show this layout
     */
    public void show(boolean pNoAnimation) {
        if (aShown) {
            if (pNoAnimation && aAnimate) {
                aAnimate = false;
                aOffsetTime = -1;
                
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    setAlphaHoneyComb(1.f);
                }
            }
            return;
        }
        
        aShown = true;
        makeShown();
        
        // While detached, or when asked, there is no fade and the children simply become visible.
        if (!aWindowAttached || pNoAnimation) {
            aAnimate = false;
            aOffsetTime = -1;
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                setAlphaHoneyComb(1.f);
            }
        }
        else if (aAnimate) {
            // Reverses a running fade from its current alpha. The new elapsed time becomes 250
            // minus the old one. For example, 100 ms into a fade-out (alpha 0.6), the start moves
            // 50 ms earlier, giving 150 ms elapsed and a fade-in that continues from 0.6.
            if (aOffsetTime != -1) {
                long now = SystemClock.uptimeMillis();
                long diff = now - aOffsetTime;
                long diffInversed = DEFAULT_ANIMATION_DURATION - diff;

                aOffsetTime = aOffsetTime + (diff - diffInversed);
            }
            else {
                // No frame of the queued fade has been drawn, so it is dropped. makeShown already
                // made the children visible.
                aAnimate = false;
            }
        }
        else {
            aAnimate = true;
            aOffsetTime = -1;
            
            setWillNotDraw(false);
            // Drawing is enabled only for the duration of a fade.
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }
    
    /**
     * Hide this layout
     */
    public void hide() {
        hide(false);
    }
    
    /**
     * Hide this layout
     */
    public void hide(boolean pNoAnimation) {
        if (!aShown) {
            if (pNoAnimation && aAnimate) {
                aAnimate = false;
                aOffsetTime = -1;
                
                makeHidden();
            }
            return;
        }
        
        aShown = false;
        
        // While detached, hiding is immediate because no frames would run.
        if (!aWindowAttached) {
            aAnimate = false;
            aOffsetTime = -1;
            
            makeHidden();
        }
        else if (pNoAnimation) {
            if (aAnimate) {
                aAnimate = false;
                aOffsetTime = -1;
            }
            
            makeHidden();
        }
        else if (aAnimate) {
            if (aOffsetTime != -1) {
                long now = SystemClock.uptimeMillis();
                long diff = now - aOffsetTime;
                long diffInversed = DEFAULT_ANIMATION_DURATION - diff;

                aOffsetTime = aOffsetTime + (diff - diffInversed);
            }
            else {
                // No frame of the queued fade-in has been drawn, so the layout hides at once.
                makeHidden();
                
                aAnimate = false;
                setWillNotDraw(true);
            }
        }
        else {
            aAnimate = true;
            aOffsetTime = -1;
            
            setWillNotDraw(false);
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }
    
    private void makeShown() {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            getChildAt(i).setVisibility(android.view.View.VISIBLE);
        }
    }
    
    private void makeHidden() {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            getChildAt(i).setVisibility(android.view.View.GONE);
        }
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Once hidden (even while fading out), touches are refused, so they go to views
        // underneath.
        return aShown ? super.dispatchTouchEvent(event) : false;
    }
    
    /**
     * @return true if the layout is hidden and no fade animation is running
     */
    public boolean isCompletelyHidden() {
        return !aShown && !aAnimate;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        
        aWindowAttached = true;
    }
    
    @Override
    protected void onDetachedFromWindow() {
        // Detaching cancels any fade and settles into the final state, so children of a hidden
        // layout end up GONE.
        aWindowAttached = false;
        
        if (aAnimate) {
            aAnimate = false;
            aOffsetTime = -1;
            
            if (!aShown) {
                makeHidden();
            }
            
            setWillNotDraw(true);
        }
        
        super.onDetachedFromWindow();
    }
}

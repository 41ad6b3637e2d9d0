/*
 * A two-state toggle drawn as a sliding thumb over a pair of backgrounds and captions, one for the
 * checked state and one for the unchecked state, all read from styled attributes in the
 * constructor. onMeasure sizes the control from both captions, both backgrounds, the widest
 * padding and the thumb, and stretches both backgrounds to that size, so drawing relies on a
 * measure pass first. While a finger is down, onTouchEvent keeps a clamped touch x in
 * mTouchPosition, and onDraw reads it to place the thumb and to clip how much of the checked layer
 * shows. On release, the side of the view or a quick tap decides the new checked state, and alpha
 * falls back to a stored field before Honeycomb.
 */
package de.evlator.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.CompoundButton;

import de.evlator.teleepg.base.R;
import de.evlator.ui.util.AttributeSetHelper;
import de.evlator.ui.util.IViewAlphaBackport;
import de.evlator.ui.util.TypefaceCache;
import de.evlator.ui.util.ViewUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SlideButton extends CompoundButton implements IViewAlphaBackport {
	
	/**
	 * Alpha held by the view itself, read and written only on the pre-Honeycomb path of getAlpha
	 * and setAlpha.
	 */
	private float backportAlpha = 1;
	/**
	 * Created on the first draw while disabled, then reused.
	 */
	private ColorFilter grayscaleFilter;
	/**
	 * Colour for both captions: white unless the layout sets android:textColor.
	 */
	private int textColor;
	
	
	/**
	 * Clamped x of the active touch in view pixels, or Integer.MIN_VALUE when no touch is being
	 * tracked; onDraw uses this sentinel to choose between the resting and the dragged thumb
	 * position.
	 */
	private int mTouchPosition = Integer.MIN_VALUE;
	/**
	 * Size of the whole control, set by onMeasure; left and top can drop below zero once padding
	 * is subtracted, so only width() and height() are read.
	 */
	private Rect mBounds = new Rect();
	/**
	 * Scratch rectangle reused for every text measurement.
	 */
	private Rect mTextBounds = new Rect();
	private Rect mPaddingChecked = new Rect();
	private Rect mPaddingUnchecked = new Rect();
	
	private Drawable mSlider;
	private Drawable mBackgroundChecked;
	private Drawable mBackgroundUnchecked;
	private String mTextChecked;
	private String mTextUnchecked;

	public SlideButton(Context context) {
		this(context, null);
	}

	public SlideButton(final Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlideButton(final Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// Only attributes actually present are visited by the index loop, so every field not set
		// in XML or the style stays null.
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SlideButton, defStyle, 0);
        final int N = a.getIndexCount();
        int style = Typeface.NORMAL;
        String familyName = null;
        for (int i = 0; i < N; ++i) {
            final int attr = a.getIndex(i);
            if (attr == R.styleable.SlideButton_android_textStyle) {
            	style = a.getInt(attr, 0);
            } else if (attr == R.styleable.SlideButton_customFont) {
                familyName = a.getString(attr);
            } else if (attr == R.styleable.SlideButton_onCheckedChange) {
				// The handler is later looked up by reflection on the context's class.
				if (context.isRestricted())
					throw new IllegalStateException("The onCheckedChanged attribute cannot be used within a restricted context");

				// get handler name
				final String handlerName = a.getString(attr);
				if (handlerName != null) {
					// The handler is resolved on the first checked change and cached; it must be a
					// public method of the context class taking (CompoundButton, boolean).
					setOnCheckedChangeListener(new OnCheckedChangeListener() {
						private Method aMethod;

						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							if (aMethod == null) {
			                    try {
									// getMethod finds only public methods, inherited ones
									// included.
									aMethod = getContext().getClass().getMethod(handlerName, CompoundButton.class, boolean.class);
			                    } catch (NoSuchMethodException e) {
			                        // Failed to resolve method, throw exception
			                        int id = getId();
			                        String idText = id == NO_ID ? "" : " with id '" + getContext().getResources().getResourceEntryName(id) + "'";
			                        throw new IllegalStateException("Could not find a method " + handlerName + "(View) in the activity " + getContext().getClass() + " for onCheckedChanged handler" + " on view " + SlideButton.this.getClass() + idText, e);
			                    }
							}
			
			                // Reflection failures are rethrown as IllegalStateException with the
			                // cause attached.
			                try {
			                	aMethod.invoke(getContext(), buttonView, isChecked);
			                } catch (IllegalAccessException e) {
			                    // Method specifies non public access
			                    throw new IllegalStateException("Could not execute non public method of the activity", e);
			                } catch (InvocationTargetException e) {
			                    // Method throws exception
			                    throw new IllegalStateException("Could not execute  method of the activity", e);
			                }
						}
					});
				}
            } else if (attr == R.styleable.SlideButton_slider) {
            	mSlider = a.getDrawable(attr);
            } else if (attr == R.styleable.SlideButton_backgroundChecked) {
            	mBackgroundChecked = a.getDrawable(attr);
            } else if (attr == R.styleable.SlideButton_backgroundUnchecked) {
            	mBackgroundUnchecked = a.getDrawable(attr);
            } else if (attr == R.styleable.SlideButton_textChecked) {
            	mTextChecked = a.getString(attr);
            } else if (attr == R.styleable.SlideButton_textUnchecked) {
            	mTextUnchecked = a.getString(attr);
            }
        }
        a.recycle();
        
        // android:textColor is read in a separate pass because it is not part of the SlideButton
        // styleable loop above.
        textColor = getResources().getColor(R.color.white);
        if (attrs != null) {
        	AttributeSetHelper ld = new AttributeSetHelper();
        	ld.add(android.R.attr.textColor);
        	
        	TypedArray b = ld.obtainStyledAttributes(getContext(), attrs);
			textColor = b.getColor(ld.indexOf(android.R.attr.textColor), getResources().getColor(R.color.white));
			b.recycle();
        }
        
        // The asset font is applied only when both a family name is given and TypefaceCache
        // returns a typeface; style comes from android:textStyle.
        if (familyName != null) {
        	final Typeface typeface = TypefaceCache.getAssetTypeface(context, familyName, style);
        	if (typeface != null) {
        		setTypeface(typeface, style);
        	}
		}
		
		if (mSlider != null) {
			// The thumb keeps these intrinsic bounds for measuring and drawing; the backgrounds
			// get them only until onMeasure stretches them.
			mSlider.setBounds(0, 0, mSlider.getIntrinsicWidth(), mSlider.getIntrinsicHeight());
		}

		if (mBackgroundChecked != null) {
			mBackgroundChecked.setBounds(0, 0, mBackgroundChecked.getIntrinsicWidth(), mBackgroundChecked.getIntrinsicHeight());
		}

		if (mBackgroundUnchecked != null) {
			mBackgroundUnchecked.setBounds(0, 0, mBackgroundUnchecked.getIntrinsicWidth(), mBackgroundUnchecked.getIntrinsicHeight());
		}
		
		ViewUtil.parseAttributes(this, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Cleared so that every measure pass starts from nothing rather than growing from the
		// previous result.
		mBounds.setEmpty();
		mPaddingChecked.setEmpty();
		mPaddingUnchecked.setEmpty();
		
		// Unioning both captions makes the control wide enough for either label.
		if (mTextChecked != null) {
			getPaint().getTextBounds(mTextChecked, 0, mTextChecked.length(), mTextBounds);
			mBounds.union(mTextBounds);
		}

		if (mTextUnchecked != null) {
			getPaint().getTextBounds(mTextUnchecked, 0, mTextUnchecked.length(), mTextBounds);
			mBounds.union(mTextBounds);
		}
		
		// Text bounds are relative to the baseline, so top is usually negative; moving the box to
		// the origin keeps only its size.
		mBounds.offset(-mBounds.left, -mBounds.top);
		
		if (mBackgroundChecked != null) {
			mBackgroundChecked.getPadding(mPaddingChecked);
			mBounds.union(mBackgroundChecked.getIntrinsicWidth(), mBackgroundChecked.getIntrinsicHeight());
		}
		
		if (mBackgroundUnchecked != null) {
			mBackgroundUnchecked.getPadding(mPaddingUnchecked);
			mBounds.union(mBackgroundUnchecked.getIntrinsicWidth(), mBackgroundUnchecked.getIntrinsicHeight());
		}
		
		// The largest padding of the two backgrounds is added on each side. Example: text 40x14,
		// backgrounds 60x30, left and right padding 5 give -5..65, a width of 70.
		mBounds.left -= Math.max(mPaddingChecked.left, mPaddingUnchecked.left);
		mBounds.top -= Math.max(mPaddingChecked.top, mPaddingUnchecked.top);
		mBounds.right += Math.max(mPaddingChecked.right, mPaddingUnchecked.right);
		mBounds.bottom += Math.max(mPaddingChecked.bottom, mPaddingUnchecked.bottom);
		
		// The thumb width is appended so the caption area stays clear of the thumb at either end;
		// continuing the example, a 30 px thumb makes the width 100, and the height becomes the
		// larger of the content and the thumb.
		if (mSlider != null) {
			mBounds.right += mSlider.getBounds().width();
			mBounds.bottom = mBounds.top + Math.max(mBounds.height(), mSlider.getBounds().height());
		}
		
		// Both backgrounds are stretched to the full content size, which onDraw and its clip
		// depend on.
		if (mBackgroundUnchecked != null) {
			mBackgroundUnchecked.setBounds(0, 0, mBounds.width(), mBounds.height());
		}
		
		if (mBackgroundChecked != null) {
			mBackgroundChecked.setBounds(0, 0, mBounds.width(), mBounds.height());
		}
		
		// The width is always the content width, whatever the width spec; the height honours
		// EXACTLY, and onDraw then centres the content vertically.
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if (heightMode == MeasureSpec.EXACTLY) {
            setMeasuredDimension(mBounds.width(), MeasureSpec.getSize(heightMeasureSpec));
        } else {
            setMeasuredDimension(mBounds.width(), mBounds.height());
        }
	}
	
	@Override
	public void setChecked(boolean checked) {
		// Redraws only when the state actually changes.
		if (isChecked() != checked) {
			super.setChecked(checked);
			invalidate();
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// When disabled, every event is declined.
		if (isEnabled()) {
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                	// Stops a scrolling parent from taking over the drag.
                	getParent().requestDisallowInterceptTouchEvent(true);
                	
                	// The touch x is clamped to [0, getWidth()].
                	mTouchPosition = (int) Math.min(getWidth(), Math.max(0, event.getX()));
                	invalidate();
                	return true;

                case MotionEvent.ACTION_MOVE:
                	// Moves are ignored unless a down was captured first.
                	if (mTouchPosition != Integer.MIN_VALUE) {
                		// Scroll to follow the motion event
                    	mTouchPosition = (int) Math.min(getWidth(), Math.max(0, event.getX()));
                    	invalidate();
                    	return true;
                	}
                	break;

                case MotionEvent.ACTION_UP:
                	if (mTouchPosition != Integer.MIN_VALUE) {
	            		mTouchPosition = Integer.MIN_VALUE;

                		// Because the thumb width cancels out, this test is simply x < getWidth()
                		// / 2; for width 100 and thumb 30, x - 15 < 35 means x < 50. A release on
                		// the side matching the current state changes nothing unless it was a
                		// quick tap, which toggles.
                		if (event.getX() - mSlider.getBounds().width() / 2f < (getWidth() - mSlider.getBounds().width()) / 2f) {
                    		if (isChecked()) {
                    			setChecked(false);
                    		} else if (event.getEventTime() - event.getDownTime() <= ViewConfiguration.getTapTimeout()) {
                    			setChecked(!isChecked());
                    		}
                    	} else if (!isChecked()) {
                			setChecked(true);
                    	} else if (event.getEventTime() - event.getDownTime() <= ViewConfiguration.getTapTimeout()) {
                			setChecked(!isChecked());
                    	}
                    	
	            		invalidate();
						// Lets the parent intercept again once the gesture ends.
						getParent().requestDisallowInterceptTouchEvent(false);
                		return true;
                	}
                	break;

                case MotionEvent.ACTION_CANCEL:
                	// A cancelled gesture resets tracking without changing the checked state.
                	if (mTouchPosition != Integer.MIN_VALUE) {
	            		mTouchPosition = Integer.MIN_VALUE;
						getParent().requestDisallowInterceptTouchEvent(false);
	            		invalidate();
                		return true;
                	}
                	break;
			}
		}
		return false;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Enabled drawing passes a null filter, which clears a filter left by an earlier disabled
		// draw.
		ColorFilter colorFilter = null;
		if (!isEnabled()) {
			if (grayscaleFilter == null) {
				grayscaleFilter = new PorterDuffColorFilter(0x7f7f7f7f, PorterDuff.Mode.SRC_OVER);
			}
			colorFilter = grayscaleFilter;
		}
		
		TextPaint paint = getPaint();
		paint.setColorFilter(colorFilter);
		
		canvas.save(Canvas.MATRIX_SAVE_FLAG);
		// Centres the content when an EXACTLY height exceeds it.
		canvas.translate(0, (getHeight() - mBounds.height()) / 2);
		
		float sliderWidth;
		
		// sliderWidth is the thumb's x offset. At rest it is 0 when unchecked and the full travel
		// when checked; while dragging it is the touch x minus half the thumb, clamped to [0,
		// travel]. Example: width 100, thumb 30, touch 70 gives 55.
		if (mTouchPosition == Integer.MIN_VALUE) {
			if (isChecked()) {
				sliderWidth = mBounds.width() - mSlider.getBounds().width();
			} else {
				sliderWidth = 0;
			}
		} else {
			sliderWidth = Math.min(mBounds.width() - mSlider.getBounds().width(), Math.max(0, mTouchPosition - mSlider.getBounds().width() / 2));
		}
		
		// The unchecked layer covers the whole control; the checked layer is then painted over it,
		// clipped.
		if (mBackgroundUnchecked != null) {
			mBackgroundUnchecked.setColorFilter(colorFilter);
			mBackgroundUnchecked.draw(canvas);
		}

		if (mTextUnchecked != null) {
			paint.getTextBounds(mTextUnchecked, 0, mTextUnchecked.length(), mTextBounds);

			paint.setColor(textColor);
			// Centred in the space right of the thumb's left resting place, shifted left by the
			// background's right padding; subtracting mTextBounds.top turns a vertically centred
			// box into a baseline.
			canvas.drawText(mTextUnchecked, mSlider.getBounds().width() + (mBounds.width() - mSlider.getBounds().width() - mTextBounds.width() + mTextBounds.left) / 2 - mPaddingUnchecked.right, (mBounds.height() - mTextBounds.height()) / 2f - mTextBounds.top, paint);
		}

		// With the thumb at the far left, no part of the checked layer shows.
		if (sliderWidth > 0) {
			canvas.save(Canvas.CLIP_SAVE_FLAG);
			// The clip ends at the thumb's centre, so the checked layer is revealed as the thumb
			// moves right.
			canvas.clipRect(0, 0, mSlider.getBounds().width() / 2 + sliderWidth, mBounds.height());
			
			if (mBackgroundChecked != null) {
				mBackgroundChecked.setColorFilter(colorFilter);
				mBackgroundChecked.draw(canvas);
			}

			
			if (mTextChecked != null) {
				paint.getTextBounds(mTextChecked, 0, mTextChecked.length(), mTextBounds);

				paint.setColor(textColor);
				// Centred in the space left of the thumb's right resting place, nudged by the
				// checked background's left padding.
				canvas.drawText(mTextChecked, (mBounds.width() - mTextBounds.width() - mSlider.getBounds().width() + mPaddingChecked.left) / 2 + mTextBounds.left, (mBounds.height() - mTextBounds.height()) / 2f - mTextBounds.top, paint);
			}
			
			canvas.restore();
		}

		if (mSlider != null) {
			canvas.save(Canvas.MATRIX_SAVE_FLAG);
			// The thumb's bounds stay at the origin; only the canvas moves.
			canvas.translate(sliderWidth, 0);
			mSlider.setColorFilter(colorFilter);
			mSlider.draw(canvas);
			canvas.restore();
		}
		
		// Undoes the vertical centring translation.
		canvas.restore();
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public float getAlpha() {
		// The platform alpha is used from Honeycomb on, the stored field before it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			return super.getAlpha();

		return backportAlpha;
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void setAlpha(float alpha) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			super.setAlpha(alpha);
			
		} else if (backportAlpha != alpha) {
			backportAlpha = alpha;

			// onSetAlpha returning true means the view applies the alpha itself, so it must
			// redraw; the value is stored either way.
			if (onSetAlpha((int) (255 * alpha))) {
				invalidate();
			}
		}
	}

}

/*
 * Converts dp to pixels and measures the display's short and long sides in pixels, caching both
 * per Context in weak maps. Each measuring method fills both caches in one pass, so a call to one
 * makes a later call to the other a cache hit. The sizes come from getRealSize where the API level
 * allows it; otherwise from getRawWidth and getRawHeight found by reflection; otherwise from the
 * display's plain size.
 */
package de.evlator.ui.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.lang.reflect.Method;
import java.util.WeakHashMap;

public class MetricUtil {
	/**
	 * Weak keys let a Context be collected while it is still cached; values are pixel sizes.
	 */
	private static WeakHashMap<Context, Integer> aLargestScreenSize;
	private static WeakHashMap<Context, Integer> aSmallestScreenSize;
	
	private MetricUtil() {
		
	}
	
	public static int dpToPx(int pDp, Context pContext) {
		return dpToPx(pDp, pContext.getResources().getDisplayMetrics());
	}
	
	public static int dpToPx(int pDp, DisplayMetrics pDisplay) {
		// Rounded to the nearest pixel, e.g. 3dp at density 1.5 is 4.5, which rounds to 5.
		return Math.round(pDp * pDisplay.density);
	}
	
	public static int dpToPx(float pDp, Context pContext) {
		return dpToPx(pDp, pContext.getResources().getDisplayMetrics());
	}
	
	public static int dpToPx(float pDp, DisplayMetrics pDisplay) {
		return Math.round(pDp * pDisplay.density);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public static int measureSmallestScreenSize(Context pContext) {
		WindowManager	aWindowManager;
		DisplayMetrics	aDisplayMetrics;
		Display			aDisplay;
		Point			aRealSize;
		Method aGetWidth,aGetHeight;
		Integer			aSize;
		
		// The lock is the class, shared by all contexts, and it also guards the lazy creation of
		// the static maps.
		synchronized(MetricUtil.class) {
			if (aSmallestScreenSize == null) {
				aSmallestScreenSize = new WeakHashMap<Context, Integer>();
			}
			if (aLargestScreenSize == null) {
				aLargestScreenSize = new WeakHashMap<Context, Integer>();
			}
			
			// cached?
			aSize = aSmallestScreenSize.get(pContext);
			// A cached -1 is treated as a miss.
			if (aSize != null) {
				// yes
				if (aSize != -1) {
					return aSize;
				}
			}
			
			// no
			aWindowManager = (WindowManager) pContext.getSystemService(Context.WINDOW_SERVICE);
			if (aWindowManager != null) {
				// measure
				aDisplayMetrics = pContext.getResources().getDisplayMetrics();
				aDisplay = aWindowManager.getDefaultDisplay();
				aRealSize = new Point();
				
				// getRealSize reports the full display with decoration areas included; getSize in
				// the fallback does not include them.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					// API 17 or higher
					aDisplay.getRealSize(aRealSize);
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
					// API 13 - 16
					try {
						// Any reflection failure falls back to getSize.
						aGetWidth  = Display.class.getMethod("getRawWidth");
						aGetHeight = Display.class.getMethod("getRawHeight");
						
						aRealSize.x = (Integer) aGetWidth.invoke(aDisplay);
						aRealSize.y = (Integer) aGetHeight.invoke(aDisplay);
					} catch(Throwable th) {
						// use system size
						aDisplay.getSize(aRealSize);
					}
				} else {
					// older APIs
					aRealSize.x = aDisplay.getWidth();
					aRealSize.y = aDisplay.getHeight();
				}
				
				// which side is smallest and largest?
				if (aDisplayMetrics.widthPixels > aDisplayMetrics.heightPixels) {
					// landscape
					aSmallestScreenSize.put(pContext, aRealSize.y);
					// Orientation is taken from the app's DisplayMetrics: in landscape the shorter
					// side is y. Example: metrics 1794x1080 with a real size of 1920x1080 store
					// 1080 as the smallest and 1920 as the largest.
					aLargestScreenSize.put(pContext, aRealSize.x);
					return aRealSize.y;
				} else {
					// portrait
					aSmallestScreenSize.put(pContext, aRealSize.x);
					aLargestScreenSize.put(pContext, aRealSize.y);
					return aRealSize.x;
				}
			}
			
			// unknown
			return -1;
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public static int measureLargestScreenSize(Context pContext) {
		WindowManager	aWindowManager;
		DisplayMetrics	aDisplayMetrics;
		Display			aDisplay;
		Point			aRealSize;
		Method aGetWidth,aGetHeight;
		Integer			aSize;
		
		// Same class-wide lock as measureSmallestScreenSize, so the two never fill the maps at the
		// same time.
		synchronized(MetricUtil.class) {
			if (aSmallestScreenSize == null) {
				aSmallestScreenSize = new WeakHashMap<Context, Integer>();
			}
			if (aLargestScreenSize == null) {
				aLargestScreenSize = new WeakHashMap<Context, Integer>();
			}
			
			// cached?
			aSize = aLargestScreenSize.get(pContext);
			if (aSize != null) {
				// yes
				if (aSize != -1) {
					return aSize;
				}
			}
			
			// no
			aWindowManager = (WindowManager) pContext.getSystemService(Context.WINDOW_SERVICE);
			if (aWindowManager != null) {
				// measure
				aDisplayMetrics = pContext.getResources().getDisplayMetrics();
				aDisplay = aWindowManager.getDefaultDisplay();
				aRealSize = new Point();
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					// API 17 or higher
					aDisplay.getRealSize(aRealSize);
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
					// API 13 - 16
					try {
						aGetWidth  = Display.class.getMethod("getRawWidth");
						aGetHeight = Display.class.getMethod("getRawHeight");
						
						aRealSize.x = (Integer) aGetWidth.invoke(aDisplay);
						aRealSize.y = (Integer) aGetHeight.invoke(aDisplay);
					} catch(Throwable th) {
						// use system size
						aDisplay.getSize(aRealSize);
					}
				} else {
					// older APIs
					aRealSize.x = aDisplay.getWidth();
					aRealSize.y = aDisplay.getHeight();
				}
				
				// which side is smallest and largest?
				if (aDisplayMetrics.widthPixels > aDisplayMetrics.heightPixels) {
					// landscape
					aSmallestScreenSize.put(pContext, aRealSize.y);
					aLargestScreenSize.put(pContext, aRealSize.x);
					return aRealSize.x;
				} else {
					// portrait
					aSmallestScreenSize.put(pContext, aRealSize.x);
					aLargestScreenSize.put(pContext, aRealSize.y);
					return aRealSize.y;
				}
			}
			
			// unknown
			return -1;
		}
	}
}

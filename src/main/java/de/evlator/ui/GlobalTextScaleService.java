/*
 * Holds one text scale factor for the whole process. It is loaded on first use from the "settings"
 * preferences under "textScale", with 1 as the default. A change is broadcast to registered
 * observers and then stored. All state is static: the class lock guards the observer list and
 * writes, and reads use double-checked loading on volatile fields.
 */
package de.evlator.ui;

import android.content.Context;

import java.util.ArrayList;

public class GlobalTextScaleService {

	private static final IGlobalTextScaleObserver[] EMPTY = new IGlobalTextScaleObserver[0];
	/**
	 * Duplicates are allowed: an observer registered twice is notified twice, and each unregister
	 * call removes one entry.
	 */
	private static ArrayList<IGlobalTextScaleObserver> observers = new ArrayList<IGlobalTextScaleObserver>();

	private static volatile float textScale;
	private static volatile boolean textScaleLoaded;

	private GlobalTextScaleService() {
	}

	public static synchronized boolean registerObserver(final IGlobalTextScaleObserver observer) {
		return observers.add(observer);
	}

	public static synchronized boolean unregisterObserver(final IGlobalTextScaleObserver observer) {
		return observers.remove(observer);
	}

	public static float getTextScale(final Context context) {
		if (!textScaleLoaded) {
			synchronized (GlobalTextScaleService.class) {
				if (!textScaleLoaded) {
					textScale = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
							.getFloat("textScale", 1f);
					textScaleLoaded = true;
				}
			}
		}
		return textScale;
	}

	public static synchronized void setTextScale(final Context context, final float textScale) {
		// Holds the same class lock that getTextScale takes, so the first call may load the stored
		// value. An equal value skips both notification and storage.
		if (getTextScale(context) != textScale) {
			GlobalTextScaleService.textScale = textScale;
			// Observers get a snapshot, so one may unregister while being notified; commit then
			// writes the value synchronously.
			final IGlobalTextScaleObserver[] copy = observers.toArray(EMPTY);
			for (IGlobalTextScaleObserver v : copy) {
				v.onGlobalTextScaleChanged(textScale);
			}

			context.getSharedPreferences("settings", Context.MODE_PRIVATE)
					.edit().putFloat("textScale", GlobalTextScaleService.textScale).commit();
		}
	}

	public interface IGlobalTextScaleObserver {
		void onGlobalTextScaleChanged(float textScale);
	}
}

/*
 * Channel is the image item for TV channels, built from JSON through fromObject. It gives
 * AbstractImageItem the prefix 'c' for local image file names and the size bounds used when images
 * are scaled into drawables.
 */
package de.evlator.gong.model;

import android.content.Context;

import de.evlator.teleepg.base.R;
import de.evlator.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Channel extends AbstractImageItem<Channel> {

	/**
	 * Leeres Array ohne Element
	 */
	public static final Channel[] EMPTY = {};

	private static final char PREFIX = 'c';

	/**
	 * -1 marks a bound not yet read; once resolved, the value is kept for all channels.
	 */
	private static int MAX_WIDTH = -1;
	private static int MAX_HEIGHT = -1;

	protected Channel(final JSONObject pJson) throws JSONException {
		super(pJson);
	}

	public static Channel fromObject(final JSONObject pJSONObject) throws JSONException {
		return new Channel(pJSONObject);
	}

	/**
	 * Logs a malformed object and returns null instead of throwing.
	 */
	public static Channel fromObjectNoThrow(final JSONObject pJSObject) {
		try {
			return fromObject(pJSObject);
		} catch (JSONException pJSON) {
			Log.e(Channel.class, pJSON);
		}

		return null;
	}

	@Override
	char getFilenamePrefix() {
		return PREFIX;
	}

	/**
	 * @return die maximale Breite eines Channel-Bildes
	 */
	@Override
	protected int getMaxWidth(final Context pContext) {
		if (MAX_WIDTH == -1) {
			MAX_WIDTH = pContext.getResources().getDimensionPixelSize(R.dimen.iconChannelMaxWidth);
			// A zero or negative dimension means no limit, so the bound becomes Integer.MAX_VALUE.
			if (MAX_WIDTH <= 0) {
				MAX_WIDTH = Integer.MAX_VALUE;
			}
		}

		return MAX_WIDTH;
	}

	/**
	 * @return die maximale Höhe eines Channel-Bildes
	 */
	@Override
	protected int getMaxHeight(final Context pContext) {
		if (MAX_HEIGHT == -1) {
			MAX_HEIGHT = pContext.getResources().getDimensionPixelSize(R.dimen.iconChannelMaxHeight);
			if (MAX_HEIGHT <= 0) {
				MAX_HEIGHT = Integer.MAX_VALUE;
			}
		}

		return MAX_HEIGHT;
	}
}

/*
 * Models a genre that has a downloadable icon, parsed from JSON. A single shared ALL entry with ID
 * 0 stands for every genre. The maximum icon dimensions come from the app's resources once and are
 * then cached in static fields for all genres.
 */
package de.evlator.gong.model;

import android.content.Context;

import de.evlator.teleepg.base.R;
import de.evlator.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Genre extends AbstractImageItem<Genre> {
    public static final Genre[] EMPTY = new Genre[0];

    private static int MAX_WIDTH = -1;
    private static int MAX_HEIGHT = -1;
    private static final char PREFIX = 'g';

    public static Genre ALL = new Genre((short) 0, "Alle Genres");

    private Genre(short id, String name) {
        super(id);

        // The same pattern as ALL in ChannelGroup: only the initializer of ALL may use ID 0.
        if (id == 0 && ALL != null) {
            throw new IllegalArgumentException();
        }

        mName = name;
    }

    protected Genre(JSONObject obj) throws JSONException {
        super(obj);
    }

    public static Genre fromObject(JSONObject obj) throws JSONException {
        return new Genre(obj);
    }

    public static Genre fromObjectNoThrow(JSONObject obj) {
        try {
            return fromObject(obj);
        } catch (JSONException e) {
            Log.e(Genre.class, e);
        }

        return null;
    }

    @Override
    protected int getMaxWidth(Context context) {
        // -1 marks "not read yet". A non-positive resource value is turned into Integer.MAX_VALUE,
        // meaning no width limit.
        if (MAX_WIDTH == -1) {
            MAX_WIDTH = context.getResources().getDimensionPixelSize(R.dimen.iconGenreMaxWidth);

            if (MAX_WIDTH <= 0) {
                MAX_WIDTH = Integer.MAX_VALUE;
            }
        }

        return MAX_WIDTH;
    }

    @Override
    protected int getMaxHeight(Context context) {
        // As with the width, -1 means unread and a non-positive value removes the height limit.
        if (MAX_HEIGHT == -1) {
            MAX_HEIGHT = context.getResources().getDimensionPixelSize(R.dimen.iconGenreMaxHeight);

            if (MAX_HEIGHT <= 0) {
                MAX_HEIGHT = Integer.MAX_VALUE;
            }
        }

        return MAX_HEIGHT;
    }

    @Override
    char getFilenamePrefix() {
        return PREFIX;
    }
}

/*
 * Represents a watch item with an id, title, start time, duration and channel, built from a JSON
 * object, a JSON string or a six-element positional JSON array and written back to either form.
 * toJSONArray and the private array constructor share a fixed index order, and toJSONObject uses
 * the keys the object constructor reads. update merges newer data for the same id and reports
 * through AbstractItemUpdate whether anything changed. compareTo orders items by start time, then
 * duration. Static helpers find an item by id in an array.
 */
package de.evlator.gong.model;

import android.content.Context;
import android.support.annotation.NonNull;

import de.evlator.gong.model.session.WatchItemManager;
import de.evlator.tele.model.AbstractItemUpdate;
import de.evlator.util.JSONUtils;
import de.evlator.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WatchItemNG extends AbstractItem<WatchItemNG> {

    private static final String PROP_TITLE = "title";
    private static final String PROP_STARTTIME = "startTime";
    private static final String PROP_CHANNEL_ID = "channelId";
    private static final String PROP_CHANNEL_NAME = "channelName";
    private static final String PROP_DURATION = "duration";

    /**
     * Shared zero-length array; being empty, it can be handed out from many places without
     * copying.
     */
    public static final WatchItemNG[] EMPTY = {};

    private long mId;
    private int mStartTime;
    private int mDuration;
    private short mChannelId;

    private String mChannelName;

    /**
     * Each key read with get must be present, or a JSONException is thrown. When fullId is true
     * the duration is not read and stays 0; fromObject(o) passes false, so it does read it.
     */
    WatchItemNG(JSONObject object, boolean fullId) throws JSONException {
        super(object, PROP_TITLE);

        mId = JSONUtils.toLong(object.get("id"));
        mStartTime = JSONUtils.toInt(object.get(PROP_STARTTIME));

        mChannelId = JSONUtils.toShort(object.get(PROP_CHANNEL_ID));
        mChannelName = JSONUtils.toNotNullString(object.get(PROP_CHANNEL_NAME));

        if (!fullId) {
            mDuration = JSONUtils.toInt(object.get(PROP_DURATION));
        }
    }

    /**
     * Stores title in the inherited mName field, which toJSONObject writes under PROP_TITLE.
     */
    public WatchItemNG(long id, int startTime, int duration, String title, short channelId, String channelName) {
        mId = id;
        mName = title;

        mStartTime = startTime;
        mDuration = duration;

        mChannelId = channelId;
        mChannelName = channelName;
    }

    @Override
    public boolean equals(Object o) {
        // Falls back to comparing ids, so two items with the same id are equal even if title, time
        // or channel differ.
        if (super.equals(o)) {
            return true;

        } else if (o instanceof WatchItemNG) {
            WatchItemNG item = (WatchItemNG)o;
            return  item.getId() == getId();

        } else {
            return false;
        }
    }

    public long getId() {
        return mId;
    }

    public int getStartTime() {
        return mStartTime;
    }

    public short getChannelId() {
        return mChannelId;
    }

    public String getChannelName() {
        return mChannelName;
    }

    /**
     * Passes RememberWithoutNotificaton to WatchItemManager; the static overload passes
     * DontRemember for the same lookup by id.
     */
    public RememberType getRememberType(Context context) {
        return WatchItemManager.getRememberType(context, mId, RememberType.RememberWithoutNotificaton);
    }

    public static RememberType getRememberType(Context context, long id) {
        return WatchItemManager.getRememberType(context, id, RememberType.DontRemember);
    }

    @Override
    public AbstractItemUpdate update(WatchItemNG data) {
        // Returns FAILED for data of an unrelated class or a different id before any field is
        // touched. Otherwise the superclass result is kept unless a field below changed, which
        // turns it into UPDATE.
        if (getClass().isAssignableFrom(data.getClass()) && mId == data.mId) {
            AbstractItemUpdate u = super.update(data);

            if (u != AbstractItemUpdate.FAILED) {
                if (mStartTime != data.mStartTime) {
                    mStartTime = data.mStartTime;
                    u = AbstractItemUpdate.UPDATE;
                }

                if (mDuration != data.mDuration) {
                    mDuration = data.mDuration;
                    u = AbstractItemUpdate.UPDATE;
                }

                if (mChannelId != data.mChannelId) {
                    mChannelId = data.mChannelId;
                    u = AbstractItemUpdate.UPDATE;
                }

                // The reference check skips identical or both-null names, and equals then catches
                // equal text in another instance: "abc" replaced by a new "abc" leaves u
                // unchanged. A null new name over a non-null one counts as a change.
                if (mChannelName != data.mChannelName && (mChannelName == null || !mChannelName.equals(data.mChannelName))) {
                    mChannelName = data.mChannelName;
                    u = AbstractItemUpdate.UPDATE;
                }
            }

            return u;

        } else {
            return AbstractItemUpdate.FAILED;
        }
    }

    public static WatchItemNG fromObject(JSONObject o) throws JSONException {
        return new WatchItemNG(o, false);
    }

    public static WatchItemNG fromObject(JSONObject o, boolean fullId) throws JSONException {
        return new WatchItemNG(o, fullId);
    }

    public static WatchItemNG fromObjectNoThrow(JSONObject o) {
        return fromObjectNoThrow(o, false);
    }

    public static WatchItemNG fromObjectNoThrow(JSONObject o, boolean fullId) {
        try {
            return fromObject(o, fullId);

        } catch (JSONException e) {
            Log.e(WatchItemNG.class, e);
            return null;
        }
    }

    public static WatchItemNG fromJSON(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        return fromObject(o);
    }

    public static WatchItemNG fromJSONNoThrow(String json) {
        try {
            return fromJSON(json);

        } catch (JSONException e) {
            Log.e(WatchItemNG.class, e);
            return null;
        }
    }

    /**
     * Removes "name" after the title is added under PROP_TITLE, so the title appears only under
     * that key. Duration is always written, matching what fromObject(o) reads.
     */
    @Override void toJSONObject(JSONObject o) throws JSONException {
        super.toJSONObject(o);

        o.put("id", mId)
                .put(PROP_TITLE, mName)
                .put(PROP_STARTTIME, mStartTime)
                .put(PROP_DURATION, mDuration)
                .put(PROP_CHANNEL_ID, mChannelId)
                .put(PROP_CHANNEL_NAME, mChannelName)
                .remove("name");
    }

    /**
     * Linear scan that returns the first matching index and skips null entries; a null array or no
     * match gives -1.
     */
    public static int findItemPosition(long id, WatchItemNG[] items) {
        if (items != null) {
            for (int i=0; i<items.length; i++) {
                WatchItemNG item = items[i];

                if (item != null && item.mId == id) {
                    return i;
                }
            }
        }

        return -1;
    }

    public static int findItemPosition(WatchItemNG data, WatchItemNG[] items) {
        return data != null ? findItemPosition(data.mId, items) : -1;
    }

    public static WatchItemNG findItem(long id, WatchItemNG[] items) {
        int idx = findItemPosition(id, items);
        // An index other than -1 means items was non-null, so indexing it is valid.
        return idx != -1 ? items[idx] : null;
    }

    /**
     * Another WatchItemNG sorts by start time, with ties broken by duration: start 100 with
     * duration 30 sorts before start 100 with duration 45. Items with different ids can therefore
     * compare as 0. Any other AbstractItem goes to the superclass.
     */
    @Override
    public int compareTo(@NonNull AbstractItem<?> o) {
        if (o instanceof WatchItemNG) {
            WatchItemNG that = (WatchItemNG)o;
            if (mStartTime < that.mStartTime) { return -1; }
            if (mStartTime > that.mStartTime) { return 1; }

            if (mDuration < that.mDuration) { return -1; }
            if (mDuration > that.mDuration) { return 1; }

            return 0;

        } else {
            return super.compareTo(o);
        }
    }

    /**
     * Duration is multiplied by 60 before it is added: start 1000 with duration 30 ends at 2800.
     */
    public int getEndTime() {
        return mStartTime + mDuration * 60;
    }

    /**
     * The index order 0 to 5 must stay in step with the private JSONArray constructor.
     */
    public JSONArray toJSONArray() {
        return new JSONArray()
                .put(mId)
                .put(mName)

                .put(mStartTime)
                .put(mDuration)

                .put(mChannelId)
                .put(mChannelName);
    }

    /**
     * Accepts only exactly six elements; any other length returns null without logging.
     */
    public static WatchItemNG fromJSONArrayNoThrow(JSONArray o) {
        if (o != null && o.length() == 6) {
            try {
                return new WatchItemNG(o);

            } catch (JSONException e) {
                Log.e(WatchItemNG.class, e);
                return null;
            }

        } else {
            return null;
        }
    }

    /**
     * Unlike the JSONArray overload, this makes no length check. A shorter array fails on a
     * missing index with a logged JSONException, and extra elements are ignored.
     */
    public static WatchItemNG fromJSONArrayNoThrow(String s) {
        if (s != null && s.length() > 0) {
            try {
                return new WatchItemNG(new JSONArray(s));

            } catch (JSONException e) {
                Log.e(WatchItemNG.class, e);
                return null;
            }

        } else {
            return null;
        }
    }

    /**
     * Reads the positions toJSONArray writes; each get throws JSONException if its index is
     * missing.
     */
    private WatchItemNG(JSONArray o) throws JSONException {
        mId = JSONUtils.toLong(o.get(0));
        mName = JSONUtils.toNotNullString(o.get(1));

        mStartTime = JSONUtils.toInt(o.get(2));
        mDuration = JSONUtils.toInt(o.get(3));

        mChannelId = JSONUtils.toShort(o.get(4));
        mChannelName = JSONUtils.toNotNullString(o.get(5));
    }
}

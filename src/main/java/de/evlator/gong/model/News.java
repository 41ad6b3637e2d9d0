/*
 * Turns one JSON news object into a News with an id, title, start and end time, image, content and
 * a known flag, and lets an existing instance absorb a newer copy of itself. Parsing goes through
 * fromObject or fromObjectNoThrow, and the static findItem and findItemPosition helpers look
 * entries up by id in plain arrays. update compares a same-id copy field by field. The known flag
 * is the only field that can be set after construction, through setIsKnown or update.
 */
package de.evlator.gong.model;

import de.evlator.tele.model.AbstractItemUpdate;
import de.evlator.util.Helper;
import de.evlator.util.JSONUtils;
import de.evlator.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class News extends AbstractItem<News> {

    public static final News[] EMPTY = new News[0];

    private static final String PROP_S_ID = "id".intern();
    private static final String PROP_S_TITLE = "title".intern();
    private static final String PROP_S_STARTTIME = "start".intern();
    private static final String PROP_S_ENDTIME = "end".intern();
    private static final String PROP_S_IMAGE = "image".intern();
    private static final String PROP_S_CONTENT = "content".intern();
    private static final String PROP_S_IS_KNOWN = "isKnown".intern();

    private int aId;
    private String aTitle;
    private int aNewsStartTime;
    private int aNewsEndTime;
    private String aImage;
    private String aContent;
    private boolean aIsKnown;

    protected News(JSONObject json) throws JSONException {
        super(json, PROP_S_TITLE);
        // org.json's get throws JSONException when the key is absent, so a missing id, start or
        // end key aborts the whole parse, while image, content and the known flag are read with
        // opt-style calls.
        aId = JSONUtils.toInt(json.get(PROP_S_ID), -1);
        aTitle = Helper.selectNotEmpty(JSONUtils.optString(json, PROP_S_TITLE));
        aNewsStartTime = JSONUtils.toInt(json.get(PROP_S_STARTTIME), 0);
        aNewsEndTime = JSONUtils.toInt(json.get(PROP_S_ENDTIME), 0);
        aImage = Helper.selectNotEmpty(JSONUtils.optString(json, PROP_S_IMAGE));
        aContent = Helper.selectNotEmpty(JSONUtils.optString(json, PROP_S_CONTENT));
        aIsKnown = JSONUtils.optBoolean(json, PROP_S_IS_KNOWN);
    }

    public static News fromObject(JSONObject json) throws JSONException {
        return new News(json);
    }

    /**
     * Same as fromObject, but a JSONException is logged and turned into a null result, so callers
     * must check for null.
     */
    public static News fromObjectNoThrow(JSONObject json) {
        try {
            return fromObject(json);
        } catch (JSONException ex) {
            Log.e(News.class, ex);
        }

        return null;
    }

    public int getId() {
        return aId;
    }

    public String getTitle() {
        return aTitle;
    }

    public int getStartTime() {
        return aNewsStartTime;
    }

    public int getEndTime() {
        return aNewsEndTime;
    }

    public String getContent() {
        return aContent;
    }

    public String getImage() {
        return aImage;
    }

    public boolean IsKnown() {
        return aIsKnown;
    }

    public void setIsKnown(boolean isKnown) {
        aIsKnown = isKnown;
    }

    /**
     * Matches by id rather than by reference; a null item yields null without any lookup.
     */
    public static final News findItem(News item, News[] items) {
        if (item != null) {
            return findItem(item.getId(), items);
        }
        return null;
    }

    public static final News findItem(int itemId, News[] items) {
        int position = findItemPosition(itemId, items);
        if (position != -1) {
            return items[position];
        }
        return null;
    }

    /**
     * Linear scan returning the index of the first non-null entry with the given id, or -1 when
     * the array is null or holds no match. Example: ids [3, null, 7] and itemId 7 skip the null
     * slot and return 2; with duplicate ids the lowest index wins.
     */
    public static final int findItemPosition(int itemId, News[] items) {
        if (items != null) {
            for (int i = 0; i < items.length; ++i) {
                News item = items[i];
                if (item != null) {
                    if (item.aId == itemId) {
                        return i;
                    }
                }
            }
        }

        return -1;
    }

    @Override
    public AbstractItemUpdate update(News item) {
        AbstractItemUpdate result = AbstractItemUpdate.FAILED; // Items sind nicht identisch
        // item must not be null, as its class is read first. The check passes when item is of this
        // object's runtime class or a subclass of it and carries the same id; otherwise FAILED
        // comes back and nothing is copied.
        if (getClass().isAssignableFrom(item.getClass()) && aId == item.getId()) {
            // Klassentyp und Id passen überein
            result = super.update(item); // Sind die Daten in AbstractItem alle identisch?
            // Each differing field below is copied from item and lifts the result to UPDATE; when
            // none differ, the base class result stands. Image and content are compared
            // null-aware, so null against a string counts as a change.
            if (result != AbstractItemUpdate.FAILED) {
                // Nein, nun sind alle Datenfelder von News abzugleichen.
                if (aNewsStartTime != item.getStartTime()) {
                    aNewsStartTime = item.getStartTime();
                    result = AbstractItemUpdate.UPDATE;
                }
                if (aNewsEndTime != item.getEndTime()) {
                    aNewsEndTime = item.getEndTime();
                    result = AbstractItemUpdate.UPDATE;
                }
                if (aImage == null ? item.getImage() != null : !aImage.equals(item.getImage())) {
                    aImage = item.getImage();
                    result = AbstractItemUpdate.UPDATE;
                }
                if (aContent == null ? item.getContent() != null : !aContent.equals(item.getContent())) {
                    aContent = item.getContent();
                    result = AbstractItemUpdate.UPDATE;
                }
                if (aIsKnown != item.aIsKnown) {
                    aIsKnown = item.aIsKnown;
                    result = AbstractItemUpdate.UPDATE;
                }
            }
        }

        return result;
    }
}

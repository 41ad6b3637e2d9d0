/*
 * Models a named group of channel IDs that is read from JSON, compared, cloned and serialized
 * back. A few groups are special: ALL_MAIN and TOGGLE are single shared instances, and an instance
 * cannot be built again with their IDs while the constants exist. ALL_MAIN stores no list of its
 * own. It lazily merges the channels of the session's main groups, and it drops that cached result
 * whenever the session reports a change. Changes to a group go through edit(), which returns an
 * EditChannelGroup copy; commit() on that copy calls update() here.
 */
package de.evlator.gong.model;

import android.database.DataSetObservable;
import android.database.DataSetObserver;

import de.evlator.gong.model.session.AbstractSession;
import de.evlator.tele.model.AbstractItemUpdate;
import de.evlator.util.Helper;
import de.evlator.util.JSONUtils;
import de.evlator.util.Log;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelGroup extends AbstractItem<ChannelGroup> {
    /**
     * The user ID range is derived from the limit: with limit 1 and min 1, max is 1 + 1 - 1 = 1,
     * so exactly one user ID exists.
     */
    public static final int USER_CHANNELGROUP_LIMIT = 1;
    public static final short USER_CHANNELGROUP_ID_MIN = 1;
    public static final short USER_CHANNELGROUP_ID_MAX = (short) (ChannelGroup.USER_CHANNELGROUP_ID_MIN + ChannelGroup.USER_CHANNELGROUP_LIMIT - 1);

    public static final short ALL_ID = 0;
    /**
     * Spezielle Senderliste, die vom Benutzer selbst erzeugt werden kann.
     */
    public static final short USER_CHANNELGROUP_ID = -3;
    /**
     * ID der umschaltbaren {@link ChannelGroup} ({@link #TOGGLE}).
     */
    public static final short TOGGLE_ID = -1;

    /**
     * While this initializer runs, ALL_MAIN is still null, so the duplicate check in the
     * constructor lets this one instance through.
     */
    public static final ChannelGroup ALL_MAIN = new ChannelGroup(ALL_ID, "Alle Sender");
    public static final ChannelGroup TOGGLE = new ChannelGroup(TOGGLE_ID, "Meine Sender");
    public static final ChannelGroup[] EMPTY = new ChannelGroup[0];
    public static final ChannelGroup[] EMPTY_ALL_MAIN = new ChannelGroup[]{ALL_MAIN};

    private static final String PROP_CHANNELS = "channels";

    private AbstractSession aSession;

    short aId;
    /**
     * A null value means "not computed yet"; getChannels() resolves it to a real array on first
     * use.
     */
    short[] aChannels;

    ChannelGroup(short id) {
        this(id, null);
    }

    ChannelGroup(short id, String name) {
        if (id == TOGGLE_ID || id == ALL_ID) {
            // Once the constants are assigned, any later construction with TOGGLE_ID or ALL_ID
            // throws. That includes clone() and edit() on those two groups.
            if ((id == TOGGLE_ID && TOGGLE != null) || (id == ALL_ID && ALL_MAIN != null)) {
                throw new IllegalArgumentException();
            }
        }

        aId = id;
        mName = name;
    }

    /**
     * This path skips the duplicate-ID check, so a parsed group may carry ALL_ID. A missing or
     * JSON-null "channels" becomes an empty array, and any non-array value is rejected.
     */
    ChannelGroup(JSONObject obj) throws JSONException {
        super(obj);

        aId = JSONUtils.toShort(obj.get("id"));

        if (obj.has(PROP_CHANNELS)) {
            Object channelsObj = obj.get(PROP_CHANNELS);

            if (channelsObj instanceof JSONArray) {
                JSONArray channelsArray = (JSONArray) channelsObj;

                aChannels = new short[channelsArray.length()];

                for (int i = 0; i < aChannels.length; i++) {
                    aChannels[i] = JSONUtils.toShort(channelsArray.get(i));
                }
            } else if (channelsObj == null || JSONObject.NULL.equals(channelsObj)) {
                aChannels = Helper.EMPTY_SHORT_ARRAY;
            } else {
                throw new JSONException("searchtype parse error");
            }
        } else {
            aChannels = Helper.EMPTY_SHORT_ARRAY;
        }
    }

    public static ChannelGroup createUserChannelGroup() {
        return new ChannelGroup(ChannelGroup.USER_CHANNELGROUP_ID, "Meine Sender");
    }

    public short getId() {
        return aId;
    }

    /**
     * For ALL_MAIN the list is built from the direct aChannels fields of the session's main
     * groups, in group order. Without a session the result is cached as empty. Every other group
     * with an unset list gets the shared empty array.
     */
    public short[] getChannels() {
        if (aChannels == null) {
            if (this == ALL_MAIN) {
                if (aSession == null) {
                    return aChannels = Helper.EMPTY_SHORT_ARRAY;
                }

                ChannelGroup[] channelGroups = aSession.getMainChannelGroups();
                int l = channelGroups.length;
                int n = 0;

                for (int i = 0; i < l; i++) {
                    n += channelGroups[i].aChannels.length;
                }

                aChannels = new short[n];
                n = 0;

                for (int i = 0; i < l; i++) {
                    short[] channels = channelGroups[i].aChannels;
                    System.arraycopy(channels, 0, aChannels, n, channels.length);
                    n += channels.length;
                }

                n = aChannels.length;

                // Doppelte Sender entfernen, die Reihenfolge bleibt erhalten.
                for (int i = 0; i < n; i++) {
                    short m = aChannels[i++];

                    for (int j = i; j < n; j++) {
                        if (aChannels[j] == m) {
                            if (++j < n) {
                                System.arraycopy(aChannels, j, aChannels, j - 1, n - j);
                            }

                            n--;
                            // After removing the entry, j must point back at the element that
                            // shifted into this slot. The extra ++j plus the loop increment need
                            // -2 to land there.
                            j -= 2;

                            continue;
                        }
                    }

                    i--;
                }

                aChannels = Helper.resize(aChannels, n);
            } else {
                aChannels = Helper.EMPTY_SHORT_ARRAY;
            }
        }

        return aChannels;
    }

    public boolean hasChannel(short channelId) {
        short[] channels = getChannels();

        for (int i = 0; i < channels.length; i++) {
            if (channels[i] == channelId) {
                return true;
            }
        }

        return false;
    }

    @Override
    protected ChannelGroup clone() {
        // The copy does not carry over the session link. The shared empty array is reused rather
        // than copied.
        ChannelGroup result = new ChannelGroup(aId, mName);

        if (aChannels != null) {
            if (aChannels.length == 0) {
                result.aChannels = Helper.EMPTY_SHORT_ARRAY;
            } else {
                result.aChannels = aChannels.clone();
            }
        }

        return result;
    }

    public static ChannelGroup fromObject(JSONObject obj) throws JSONException {
        return new ChannelGroup(obj);
    }

    public static ChannelGroup fromObjectNoThrow(JSONObject obj) {
        try {
            return fromObject(obj);
        } catch (JSONException e) {
            Log.e(ChannelGroup.class, e);
            return null;
        }
    }

    @Override
    public AbstractItemUpdate update(ChannelGroup other) {
        // The two shared special groups refuse updates, so their cached or fixed state stays as it
        // is.
        if (aId == ALL_ID || aId == TOGGLE_ID) {
            return AbstractItemUpdate.FAILED;
        }

        AbstractItemUpdate updated = super.update(other);

        if (updated != AbstractItemUpdate.FAILED) {
            // A channel difference forces UPDATE even if super.update() reported no change to the
            // name. The stored array is a copy, so later edits to other do not leak in.
            if (!Arrays.equals(aChannels, other.aChannels)) {
                aChannels = other.aChannels.clone();
                updated = AbstractItemUpdate.UPDATE;
            }
        }

        return updated;
    }

    public EditChannelGroup edit() {
        return new EditChannelGroup(this);
    }

    @Override
    void toJSONObject(JSONObject obj) throws JSONException {
        super.toJSONObject(obj);
        obj.put("id", aId);

        // getChannels() is used so that ALL_MAIN serializes its merged list. Other groups with an
        // unset list serialize as an empty array.
        short[] channels = getChannels();

        if (channels == null || channels.length <= 0) {
            obj.put(PROP_CHANNELS, new JSONArray());
        } else {
            JSONArray channelsArray = new JSONArray();

            for (short channel : getChannels()) {
                channelsArray.put(channel);
            }

            obj.put(PROP_CHANNELS, channelsArray);
        }
    }

    /**
     * May be called once, only on ALL_MAIN, and only with a non-null session; every other case
     * throws.
     */
    public void setSession(final AbstractSession session) {
        // Nur fuer ALL_MAIN.
        if (ALL_MAIN != this || this.aSession != null || session == null) {
            throw new IllegalArgumentException();
        }

        aSession = session;

        final DataSetObservable channelGroupObservable = session.getMainChannelGroupObservable(ChannelGroup.ALL_ID);
        DataSetObserver dataSetObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                // Clearing the cache makes the next getChannels() merge again. The notification
                // then tells ALL_MAIN's own observers that its content changed.
                aChannels = null;
                channelGroupObservable.notifyChanged();
            }
        };

        session.aMainChannelGroupsObservable.registerObserver(dataSetObserver);

        // Discards any list cached before the session was known, for example the empty one built
        // while aSession was null.
        aChannels = null;
    }

    public static final int findItemPosition(short id, ChannelGroup[] array) {
        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                ChannelGroup item = array[i];

                if (item != null && item.aId == id) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Findet das gegebene Item auch wirklich in einem Array.
     * Bei Items mit {@link #ALL_ID} wird dann nicht nur gecheckt, ob das Array einen Eintrag mit
     * gleicher ID hat, sondern wirklich das gleiche Item.
     */
    public static final int findItemPosition(ChannelGroup item, ChannelGroup[] array) {
        if (item != null) {
            int result = findItemPosition(item.aId, array);

            if (result >= 0) {
                // Parsed groups may share ALL_ID with ALL_MAIN, so for ID 0 only the identical
                // instance counts. An ID match on a different object gives -1.
                if (item.aId == ALL_ID) {
                    if (array[result] != item) {
                        result = -1;
                    }
                }
            }

            return result;
        }

        return -1;
    }

    public static final <T extends ChannelGroup> T findItem(short id, T[] array) {
        int i = findItemPosition(id, array);

        if (i != -1) {
            return array[i];
        }

        return null;
    }

    public static ChannelGroup[] clone(ChannelGroup[] array) {
        ChannelGroup[] clonedArray = array.clone();

        for (int i = 0; i < clonedArray.length; i++) {
            clonedArray[i] = clonedArray[i].clone();
        }

        return clonedArray;
    }

    /**
     * Null arrays never compare equal, not even two nulls. Fields are compared directly, so an
     * unresolved null list differs from an empty one.
     */
    public static boolean equals(ChannelGroup[] array1, ChannelGroup[] array2) {
        if (array1 == null || array2 == null || array1.length != array2.length) {
            return false;
        }

        if (array1 != array2) {
            for (int i = 0; i < array1.length; i++) {
                ChannelGroup obj1 = array1[i];
                ChannelGroup obj2 = array2[i];

                if (obj1 == obj2) {
                    continue;
                }

                if (obj1 == null || obj2 == null || obj1.aId != obj2.aId || !Arrays.equals(obj1.aChannels, obj2.aChannels) || !Helper.equals(obj1.mName, obj2.mName)) {
                    return false;
                }
            }
        }

        return true;
    }

    public static JSONArray toJSONArray(ChannelGroup[] array) throws JSONException {
        JSONArray result = new JSONArray();

        for (ChannelGroup obj : array) {
            result.put(obj.toJSONObject());
        }

        return result;
    }

    public boolean retain(final Channel[] channels) {
        return retain(Channel.unmapItems(channels));
    }

    /**
     * Filters the list in place, keeping order. Example: [1,2,3] retained against [3,1] becomes
     * [1,3] and returns true. A null argument leaves the list unchanged and returns false.
     */
    public boolean retain(short[] channels) {
        final short[] channels2 = channels;

        if (channels2 != null) {
            // getChannels() runs first so that aChannels is resolved before it is indexed.
            int n = getChannels().length;

            for (int i = 0; i < n; i++) {
                short channel = aChannels[i];
                int j = 0;

                for (; j < channels2.length; j++) {
                    if (channels2[j] == channel) {
                        break;
                    }
                }

                if (j == channels2.length) {
                    System.arraycopy(aChannels, i + 1, aChannels, i, n - i - 1);
                    i--;
                    n--;
                }
            }

            if (n != aChannels.length) {
                aChannels = Helper.resize(aChannels, n);
                return true;
            }
        }

        return false;
    }
}

/*
 * Provides a mutable working copy of a channel group that the UI can rename, fill, reorder and
 * finally commit back to its source group. Each instance keeps a reference to its source group.
 * isDirty() compares against that source, and commit() hands this copy to the source's update(). A
 * shared PLACEHOLDER instance has no source and ignores every edit.
 */
package de.evlator.gong.model;

import de.evlator.tele.model.AbstractItemUpdate;
import de.evlator.util.Helper;

import java.util.Arrays;

public class EditChannelGroup extends ChannelGroup {
    public static final short PLACEHOLDER_ID = -2;
    public static final EditChannelGroup[] EMPTY = new EditChannelGroup[0];
    /**
     * Platzhalter ohne Quell-Sendergruppe, der nicht bearbeitet werden kann.
     */
    public static final EditChannelGroup PLACEHOLDER = new EditChannelGroup(PLACEHOLDER_ID);

    private ChannelGroup mSource;

    /**
     * For non-placeholder IDs a fresh source group is created to receive the commit. Its channel
     * list is still null, so isDirty() reports true right away (null vs. empty).
     */
    EditChannelGroup(short id) {
        super(id);

        mName = "Neue Sendergruppe";
        aChannels = Helper.EMPTY_SHORT_ARRAY;
        mSource = (id == PLACEHOLDER_ID) ? null : new ChannelGroup(id, mName);
    }

    EditChannelGroup(ChannelGroup source) {
        // super(id) runs the duplicate-ID check, so editing ALL_MAIN or TOGGLE throws. The
        // channels are copied, so edits never touch the source before commit().
        super(source.getId());

        mSource = source;
        mName = source.getName();
        aChannels = source.getChannels().clone();
    }

    public EditChannelGroup setName(String name) {
        if (aId != PLACEHOLDER_ID) {
            mName = name;
        }

        return this;
    }

    /**
     * Appends to the end and rejects duplicates. The placeholder always gets false.
     */
    public boolean addChannel(short channel) {
        if (aId == PLACEHOLDER_ID) {
            return false;
        }

        for (int i = 0; i < aChannels.length; i++) {
            if (aChannels[i] == channel) {
                return false;
            }
        }

        aChannels = Helper.resize(aChannels, aChannels.length + 1);
        aChannels[aChannels.length - 1] = channel;

        return true;
    }

    public boolean addChannel(Channel channel) {
        return addChannel(channel.getId());
    }

    /**
     * There is no placeholder check, but the placeholder's list is empty, so nothing matches and
     * the result is false.
     */
    public boolean removeChannel(short channel) {
        for (int i = 0; i < aChannels.length; i++) {
            if (aChannels[i] == channel) {
                System.arraycopy(aChannels, i + 1, aChannels, i, aChannels.length - i - 1);
                aChannels = Helper.resize(aChannels, aChannels.length - 1);

                return true;
            }
        }

        return false;
    }

    public boolean removeChannel(Channel channel) {
        return removeChannel(channel.getId());
    }

    /**
     * Moves channelId to index and shifts the entries in between. Example: [a,b,c,d] moving d to 1
     * copies b,c one slot right, giving [a,b,b,c], then sets slot 1 to get [a,d,b,c]. index must
     * be within the array. The result is false if the channel is already there or absent.
     */
    public boolean sortChannel(short channelId, int index) {
        if (aChannels[index] != channelId) {
            for (int i = 0; i < aChannels.length; i++) {
                if (aChannels[i] == channelId) {
                    if (i > index) {
                        System.arraycopy(aChannels, index, aChannels, index + 1, i - index);
                    } else {
                        System.arraycopy(aChannels, i + 1, aChannels, i, index - i);
                    }

                    aChannels[index] = channelId;

                    return true;
                }
            }
        }

        return false;
    }

    public boolean sortChannel(Channel channel, int index) {
        return sortChannel(channel.getId(), index);
    }

    /**
     * Returns false for the placeholder or when the contents are identical in the same order.
     * Otherwise it stores a copy of the argument.
     */
    public boolean setChannels(short[] channels) {
        if (aId == PLACEHOLDER_ID) {
            return false;
        } else if (channels.length == aChannels.length) {
            // Schauen, ob die beiden Senderlisten das gleiche beschreiben.
            int i = 0;

            for (; i < channels.length; i++) {
                if (aChannels[i] != channels[i]) {
                    break;
                }

            }

            if (i == channels.length) {
                return false;
            }
        }

        aChannels = channels.clone();

        return true;
    }

    public boolean setChannels(Channel[] channels) {
        return setChannels(Channel.unmapItems(channels));
    }

    /**
     * Delegates to the source's update(), which returns FAILED for ALL_ID and TOGGLE_ID sources.
     */
    public AbstractItemUpdate commit() {
        return mSource.update(this);
    }

    public ChannelGroup getSource() {
        return mSource;
    }

    public boolean isDirty() {
        // Names are equal if they are the same reference or equal strings. The placeholder is
        // never dirty.
        return aId != PLACEHOLDER_ID && (mSource == null || (mSource.mName != mName && (mName == null || !mName.equals(mSource.mName))) || !Arrays
                .equals(mSource.aChannels, getChannels()));
    }

    public EditChannelGroup clearChannels() {
        aChannels = Helper.EMPTY_SHORT_ARRAY;

        return this;
    }

    @Override
    protected EditChannelGroup clone() {
        if (aId == PLACEHOLDER_ID) {
            return this;
        }

        EditChannelGroup result = new EditChannelGroup(this);
        // The copy constructor makes this edit copy the source, so the real source has to be
        // restored here.
        result.mSource = mSource;

        return result;
    }

    public static EditChannelGroup[] clone(EditChannelGroup[] array) {
        EditChannelGroup[] clonedArray = array.clone();

        for (int i = 0; i < clonedArray.length; i++) {
            clonedArray[i] = clonedArray[i].clone();
        }

        return clonedArray;
    }

    public static EditChannelGroup newInstance(short id) {
        return new EditChannelGroup(id);
    }

    @Override
    public EditChannelGroup edit() {
        return this;
    }
}

/*
 * Lists the channels of the session's edited user channel group, each with its name, a cropped
 * image, a drag handle and a delete button. Row count and items are read from the group's channel
 * id array on every call, and ids are mapped to Channel objects through the session. Tapping
 * delete removes the channel from the session and submits through the hosting settings activity.
 * Pressing the handle starts a drag with the channel id. The id-based add, remove, has and sort
 * methods act on the same user group. The adapter observes the main channel groups through its
 * base class and, while observing, the edited user channel groups as well.
 */
package de.evlator.klack.model.session;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.evlator.gong.model.Channel;
import de.evlator.gong.model.ChannelGroup;
import de.evlator.tele.ui.dnd.DragDataType;
import de.evlator.gong.model.EditChannelGroup;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.klack.app.SettingsActivityPhone;
import de.evlator.klack.app.SettingsActivityTablet;
import de.evlator.ui.BaseAdapter;
import de.evlator.tele.ui.dnd.IModifyAdapter;
import de.evlator.ui.ScaleFitImageView;
import de.evlator.ui.dnd.DragAdapter;
import de.evlator.ui.dnd.DragDrawableBuilder;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.Helper;
import de.jalvevia.R;

public class SettingsEditChannelGroupTeleAdapter extends BaseAdapter implements IModifyAdapter<Object> {
    private AbstractSession aSession;
    /**
     * Set only when the context is one of the two settings activities, so a delete submits only in
     * those hosts.
     */
    private Activity aActivity;           // may be null

    /**
     * Moving channel id held as an int, with -1 meaning none; ids passed in are narrowed before
     * being stored and compared.
     */
    private int aMovingId = -1;
    private boolean aMainChannelsVisible;

    /**
     * Public drag payload carrying a channel id as an int under type 1; every other type yields
     * null or false.
     */
    public static class DragData implements de.evlator.tele.ui.dnd.IDragData, DragDataType {
        private int aData;

        DragData(int pData) {
            aData = pData;
        }

        @Override
        public Object getData(int pType) {
            switch (pType) {
                case 1:
                    return aData;

                default:
                    return null;
            }
        }

        @Override
        public boolean hasType(int pType) {
            switch (pType) {
                case 1:
                    return true;

                default:
                    return false;
            }
        }
    }

    /**
     * Styles each row by drag state. When no drag is in progress, the row and its buttons are
     * opaque. While a drag is running, the moving row is drawn at 0.5 alpha with its handle
     * hidden, and the other rows show their handle and delete button at 0.2 alpha. In every state
     * the delete button is visible only while aShowChildDelete is set, and is GONE otherwise.
     */
    @Override
    public View getView(int position, View pView, ViewGroup parent) {
        Channel myChannel = (Channel) getItem(position);
        View myDeleteButton;
        View myDragButton = null;
        // Reuses the passed view only when its id matches; otherwise a new row is inflated and
        // gets its listeners once.
        if (pView != null && pView.getId() == R.id.settings_editchannel) {
            myDeleteButton = pView.findViewById(R.id.item_delete);
            myDragButton = pView.findViewById(R.id.item_dragsource);
        } else {
            pView = View.inflate(parent.getContext(), R.layout.settings_editchannel, null);
            myDragButton = pView.findViewById(R.id.item_dragsource);
            myDeleteButton = pView.findViewById(R.id.item_delete);
            if (myDragButton != null) {
                myDragButton.setOnTouchListener(aOnTouchDragListener);
            }
            if (myDeleteButton != null) {
                myDeleteButton.setOnClickListener(aOnClickDeleteListener);
            }
        }

        if (aMovingId != -1) {
            // Only the row whose id equals the moving id gets the dimmed, handle-less style.
            if (myChannel.getId() == aMovingId) {
                ViewUtil.setAlpha(pView, 0.5f);
                if (aShowChildDelete) {
                    myDeleteButton.setVisibility(View.VISIBLE);
                    ViewUtil.setAlpha(myDeleteButton, 0.2f);
                }
                else {
                    myDeleteButton.setVisibility(View.GONE);
                }

                if (myDragButton != null) {
                    myDragButton.setVisibility(View.INVISIBLE);
                }
            } else {
                // Rows other than the moving one stay fully opaque but fade their controls while
                // the drag runs.
                ViewUtil.setAlpha(pView, 1.0f);
                if (myDeleteButton != null) {
                    if (aShowChildDelete) {
                        myDeleteButton.setVisibility(View.VISIBLE);
                        ViewUtil.setAlpha(myDeleteButton, 0.2f);
                    }
                    else {
                        myDeleteButton.setVisibility(View.GONE);
                    }
                }
                if (myDragButton != null) {
                    myDragButton.setVisibility(View.VISIBLE);
                    ViewUtil.setAlpha(myDragButton, 0.2f);
                }
            }
        } else {
            // The idle state with no moving item restores full opacity on the row and its
            // controls.
            ViewUtil.setAlpha(pView, 1.0f);
            if (myDeleteButton != null) {
                if (aShowChildDelete) {
                    myDeleteButton.setVisibility(View.VISIBLE);
                    ViewUtil.setAlpha(myDeleteButton, 1.0f);
                }
                else {
                    myDeleteButton.setVisibility(View.GONE);
                }
            }
            if (myDragButton != null) {
                myDragButton.setVisibility(View.VISIBLE);
                ViewUtil.setAlpha(myDragButton, 1.0f);
            }
        }

        // set texts
        TextView myTitle = ((TextView) pView.findViewById(R.id.item_title));
        // A null channel name shows as empty text.
        String myTitleString = Helper.selectNotNull(myChannel.getName(), "");
        myTitle.setText(myTitleString);

        // set images
        ScaleFitImageView myImage = (ScaleFitImageView) pView.findViewById(R.id.item_image);
        // The image view is optional in this layout, and the drawable is replaced only when
        // cropping yields a different object.
        if (myImage != null) {
            Drawable myBackground = myImage.getDrawable();
            Drawable myDrawable = myChannel.getCroppedDrawable(parent.getContext(), myBackground);
            if (myBackground != myDrawable) {
                myImage.setImageDrawable(myDrawable);
            }
        }

        if (myDragButton != null) {
            // Both buttons carry the channel id as a Short, which their listeners check for before
            // acting.
            myDragButton.setTag(myChannel.getId());
        }
        if (myDeleteButton != null) {
            myDeleteButton.setTag(myChannel.getId());
        }

        // bind channel object to this view
        pView.setTag(myChannel);

        return pView;
    }

    /**
     * Ignores taps whose tag is not a Short. With no qualifying activity, the channel is removed
     * from the session but nothing is submitted.
     */
    private View.OnClickListener aOnClickDeleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View pView) {
            if (pView.getTag() instanceof Short) {

                // remove the channel, then submit
                short myChannel = ((Short) pView.getTag()).shortValue();
                aSession.removeEditUserChannelGroupsChannel(myChannel);
                if (aActivity instanceof SettingsActivityPhone)
                    ((SettingsActivityPhone) aActivity).onChannelsSubmit();
                else if (aActivity instanceof SettingsActivityTablet)
                    ((SettingsActivityTablet) aActivity).onChannelsSubmit();
            }
        }
    };

    private View.OnTouchListener aOnTouchDragListener = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View pView, MotionEvent pEvent) {
            // Acts only on the first touch-down, with the mask stripping the pointer index bits.
            if ((pEvent.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
                if (pView.getTag() instanceof Short) {
                    short myId = ((Short) pView.getTag()).shortValue();
                    View myItemView = (View) pView.getParent();
                    while ((myItemView != null) && (myItemView.getTag() == null)) {
                        myItemView = (View) myItemView.getParent();
                    }
                    if (myItemView != null) {
                        // A drag is possible only when the row's parent list carries a DragAdapter
                        // as its tag. The image offsets are minus the row width plus half the
                        // handle width, and minus half the row height.
                        View myListView = (View) myItemView.getParent();
                        Object myTag = myListView.getTag();
                        if (myTag instanceof DragAdapter) {
                            // create a drawable from the view as it has to be without the delete button
                            myItemView = ((ViewGroup) myItemView).getChildAt(0);
                            // make sure that no delete buttons are visible
                            View myDeleteButton = myItemView.findViewById(R.id.item_delete);
                            if (myDeleteButton != null) {
                                myDeleteButton.setVisibility(View.INVISIBLE);
                            }
                            // now start drag'n drop
                            ((DragAdapter) myTag).startDrag(new DragData(myId), pView,
                                    pEvent,
                                    DragDrawableBuilder.build(myItemView),
                                    -myItemView.getWidth() + pView.getWidth() / 2, -myItemView.getHeight() / 2);
                        }
                    }
                }
            }
            // Returns false on every path, so the touch event is never consumed here.
            return false;
        }
    };

    /**
     * The base class observes the main channel groups observable.
     */
    public SettingsEditChannelGroupTeleAdapter(@NonNull Context pContext,
                                               @NonNull AbstractSession pSession) {
        super(pSession.aMainChannelGroupsObservable);
        // remember data
        aSession = pSession;
        if (pContext instanceof SettingsActivityPhone || pContext instanceof SettingsActivityTablet) {
            aActivity = (Activity) pContext;
        }
    }

    /**
     * Also listens to the edited user channel groups. stopObserving unregisters that observer
     * first, then calls the base class, undoing the setup in reverse order.
     */
    @Override
    protected void startObserving() {
        super.startObserving();
        aSession.aEditUserChannelGroupsObservable.registerObserver(getSessionObserver());
    }

    @Override
    protected void stopObserving() {
        aSession.aEditUserChannelGroupsObservable.unregisterObserver(getSessionObserver());
        super.stopObserving();
    }

    @Override
    public int getCount() {
        // The count is re-read from the edited user group's id array on every call, so it follows
        // edits at once.
        return aSession.getEditUserChannelGroup(ChannelGroup.USER_CHANNELGROUP_ID).getChannels().length;
    }

    @Override
    public Object getItem(int position) {
        // Maps the position to a channel id through the group's array, then resolves the id to a
        // Channel through the session.
        return AbstractSession.getChannelById(aSession.getEditUserChannelGroup(ChannelGroup.USER_CHANNELGROUP_ID).getChannels()[position]);
    }

    @Override
    public long getItemId(int pPosition) {
        // The position doubles as the row id.
        return pPosition;
    }

    /**
     * Finds the user group among the edited groups and adds the id narrowed to a short, so 70000
     * becomes 4464. It returns false when no such group exists.
     */
    @Override
    public boolean addItem(long pItemId) {
        EditChannelGroup myGroup = EditChannelGroup.findItem(ChannelGroup.USER_CHANNELGROUP_ID, this.aSession.getEditUserChannelGroups());
        if (myGroup != null) {
            return myGroup.addChannel((short) pItemId);
        }
        return false;
    }

    @Override
    public boolean isModifiable() {
        return true;
    }

    @Override
    public long getMovingItemId() {
        return aMovingId;
    }

    @Override
    public boolean removeItem(long pItemId) {
        EditChannelGroup myGroup = EditChannelGroup.findItem(ChannelGroup.USER_CHANNELGROUP_ID, this.aSession.getEditUserChannelGroups());
        if (myGroup != null) {
            return myGroup.removeChannel((short) pItemId);
        }
        return false;
    }

    @Override
    public boolean hasItem(long pItemId) {
        EditChannelGroup myGroup = EditChannelGroup.findItem(ChannelGroup.USER_CHANNELGROUP_ID, this.aSession.getEditUserChannelGroups());
        if (myGroup != null) {
            return myGroup.hasChannel((short) pItemId);
        }
        return false;
    }

    @Override
    public boolean setMovingItem(long pItemId) {
        // Compares and stores the id narrowed to int and returns true only on a change. Unlike the
        // select adapter, it does not refresh the list itself.
        if (aMovingId != (int) pItemId) {
            aMovingId = (int) pItemId;
            return true;
        }
        return false;
    }

    @Override
    public boolean sortItem(long pItemId, long pNewPos) {
        // Looks the group up through the session instead of findItem, and narrows the id to short
        // and the new position to int.
        EditChannelGroup myGroup = this.aSession.getEditUserChannelGroup(ChannelGroup.USER_CHANNELGROUP_ID);
        if (myGroup != null) {
            return myGroup.sortChannel((short) pItemId, (int) pNewPos);
        }
        return false;
    }

    /**
     * Sets whether the channels of the main group are visible and refreshes the list on change.
     *
     * @param pVisible true, if the channels of the main group are visible
     */
    public void setMainChannelsVisibile(boolean pVisible) {
        // The list refreshes only when the visibility really changes.
        if (pVisible != aMainChannelsVisible) {
            aMainChannelsVisible = pVisible;
            notifyDataSetChanged();
        }
    }

    /**
     * Test if channel is still in one of the edit channel groups.
     *
     * @param pChannel channel to test.
     * @return true, if channel still available in one of the edit channel group; otherwise false.
     */
    public boolean hasChannel(Channel pChannel) {
        // Searches every edited channel group, not only the user group, and stops at the first
        // match.
        short myChannelId = pChannel.getId();
        for (EditChannelGroup myGroup : this.aSession.getEditUserChannelGroups()) {
            if (myGroup.hasChannel(myChannelId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts true, so delete buttons show until toggleDelete or clearDelete turns them off.
     */
    private boolean aShowChildDelete = true;
    public void toggleDelete() {
        aShowChildDelete = !aShowChildDelete;
        notifyDataSetChanged();
    }

    public void clearDelete() {
        // Refreshes only when the buttons were showing, so repeated calls do nothing more.
        if (aShowChildDelete) {
            aShowChildDelete = false;
            notifyDataSetChanged();
        }
    }

    /**
     * Adding, removing and sorting by object are refused; only the id-based variants change the
     * group.
     */
    @Override
    public boolean addItem(Object pItem) {
        return false;
    }

    @Override
    public boolean removeItem(Object pItem) {
        return false;
    }

    @Override
    public boolean sortItem(Object pItem, long pNewPos) {
        return false;
    }
}

/*
 * Shows channels in a tablet settings list, each row with its name, a cropped image, an add button
 * and a drag handle. Tapping add walks up from the button to the row bound to a Channel. It then
 * adds that channel's id to the session's edited user channel group and, if the add succeeds,
 * submits through the hosting SettingsActivityTablet. Pressing the drag handle starts a drag
 * through the DragAdapter stored as the list view's tag, carrying the channel id. A row is dimmed
 * and its controls hidden when the companion adapter already holds the channel or when it is the
 * item set through setMovingItem.
 */
package de.evlator.klack.model.session;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.evlator.gong.model.Channel;
import de.evlator.gong.model.ChannelGroup;
import de.evlator.tele.ui.dnd.DragDataType;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.klack.app.SettingsActivityTablet;
import de.evlator.tele.ui.dnd.IModifyAdapter;
import de.evlator.ui.ScaleFitImageView;
import de.evlator.ui.dnd.DragAdapter;
import de.evlator.ui.dnd.DragDrawableBuilder;
import de.evlator.util.Helper;
import de.jalvevia.R;

public class SettingsChannelSelectAdapterTablet extends FilteredChannelGroupChannelAdapter implements IModifyAdapter<Object> {
    /**
     * Session that receives the add from the add button's click handler.
     */
    AbstractSession aSession;
    /**
     * Companion adapter asked by getView whether a channel is already added; while null, no
     * channel counts as added.
     */
    IModifyAdapter<Object> aMyChannelAdapter;
    /**
     * Id of the channel being dragged; -1 means none, so no row is dimmed for moving.
     */
    private long aMovingId = -1;

    /**
     * No source adapter and no companion adapter, so rows are dimmed only for the moving item.
     */
    public SettingsChannelSelectAdapterTablet(AbstractSession pSession) {
        super();
        aSession = pSession;
        aMyChannelAdapter = null;
    }

    public SettingsChannelSelectAdapterTablet(ChannelGroupChannelAdapter pAdapter,
                                              AbstractSession pSession) {
        super(pAdapter);
        aSession = pSession;
        aMyChannelAdapter = null;
    }

    /**
     * Links the companion adapter so channels it already holds show as added and cannot be added
     * or dragged again.
     */
    public SettingsChannelSelectAdapterTablet(IModifyAdapter<Object> pMyChannelAdapter,
                                              ChannelGroupChannelAdapter pAdapter,
                                              AbstractSession pSession) {
        super(pAdapter);
        aSession = pSession;
        aMyChannelAdapter = pMyChannelAdapter;
    }

    /**
     * The layout resource id is stored as the row's view id and used as a recycle marker, which is
     * why the ResourceType lint check is suppressed. Listeners are attached only to freshly
     * inflated rows, and the tags are rewritten on every bind so the listeners act on the current
     * channel.
     */
    @Override
    @SuppressLint("ResourceType")
    public View getView(int pPosition, View pView, ViewGroup pParent) {
        Channel myChannel = getItem(pPosition);
        View myButton;
        View myDragButton;
        if ((pView != null) && (pView.getId() == R.layout.settings_channel)) {
            // recycle view?
            myButton = pView.findViewById(R.id.item_add);
            myDragButton = pView.findViewById(R.id.item_dragsource);
        } else {
            // create view from xml
            pView = View.inflate(pParent.getContext(), R.layout.settings_channel, null);
            // Marks the inflated row so the check above recognises it when the list hands it back
            // for reuse.
            pView.setId(R.layout.settings_channel);

            // add onClick button handler
            myButton = pView.findViewById(R.id.item_add);
            myDragButton = pView.findViewById(R.id.item_dragsource);
            if (myButton != null) {
                myButton.setOnClickListener(aOnClickAddListener);
            }
            if (myDragButton != null) {
                myDragButton.setOnTouchListener(aOnTouchDragListener);
            }
        }

        // set texts
        TextView myTitle = ((TextView) pView.findViewById(R.id.item_title));
        // A channel with a null name shows an empty title.
        String myTitleString = Helper.selectNotNull(myChannel.getName(), "");
        myTitle.setText(myTitleString);

        // set images
        ScaleFitImageView myImage = (ScaleFitImageView) pView.findViewById(R.id.item_image);
        Drawable myBackground = myImage.getDrawable();
        // The current drawable is handed in so the channel can return it unchanged, and the image
        // is only replaced when a different object comes back.
        Drawable myDrawable = myChannel.getCroppedDrawable(pParent.getContext(), myBackground);
        if (myBackground != myDrawable) {
            myImage.setImageDrawable(myDrawable);
        }

        // For example, if the companion adapter holds channel 7, the row for channel 7 is drawn at
        // 0.6 alpha and loses both of its buttons.
        boolean lIsAdded = aMyChannelAdapter != null && aMyChannelAdapter.hasItem(myChannel.getId());
        boolean lIsMoving = (aMovingId == myChannel.getId());

        // set enabled/disabled state
        if (lIsMoving || lIsAdded) {
            pView.setAlpha(0.6f);
            if (myDragButton != null) {
                myDragButton.setVisibility(View.INVISIBLE);
            }
            if (myButton != null) {
                myButton.setVisibility(View.INVISIBLE);
            }
        } else {
            pView.setAlpha(1.0f);
            if (myDragButton != null) {
                myDragButton.setVisibility(View.VISIBLE);
            }
            if (myButton != null) {
                myButton.setVisibility(View.VISIBLE);
            }
        }
        if (myDragButton != null) {
            // The id is boxed as a Short, which the touch listener unboxes when a drag starts.
            myDragButton.setTag(myChannel.getId());
        }

        // bind channel object to this view
        pView.setTag(myChannel);

        return pView;
    }

    /**
     * Every row shares this single listener, and it finds its channel through the row's tag rather
     * than through the list position.
     */
    private View.OnClickListener aOnClickAddListener = new View.OnClickListener() {
        @Override
        public void onClick(View pView) {

            // find parent with tag object
            while ((pView != null) && (pView.getTag() == null)) {
                // Climbs until it reaches the row root, the first view with a tag.
                pView = (View) pView.getParent();
            }
            if (pView != null) {
                // get channel
                Channel myChannel = ((Channel) pView.getTag());
                // next remember if add was successful, then submit
                if (aSession.addEditUserChannelGroupsChannel(ChannelGroup.USER_CHANNELGROUP_ID, myChannel.getId())) {
                    ((SettingsActivityTablet) pView.getContext()).onChannelsSubmit();
                }
                // Refreshes even when the add failed, so the rows' added states are redrawn either
                // way.
                notifyDataSetChanged();
            }
        }
    };

    /**
     * Drag payload holding a channel id under type 1; asking for any other type returns null or
     * false.
     */
    private static class DragData implements de.evlator.tele.ui.dnd.IDragData, DragDataType {
        private short aData;

        public DragData(short pId) {
            aData = pId;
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
     * Reacts only to the first touch-down, with the mask stripping the pointer index bits. It
     * returns false on every path, so the touch is never consumed.
     */
    private View.OnTouchListener aOnTouchDragListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View pView, MotionEvent pEvent) {
            if ((pEvent.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
                short myId = ((Short) pView.getTag()).shortValue();
                // Walks up from the handle to the row that carries the Channel tag.
                View myItemView = (View) pView.getParent();
                while ((myItemView != null) && (myItemView.getTag() == null)) {
                    myItemView = (View) myItemView.getParent();
                }
                if (myItemView != null) {
                    View myListView = (View) myItemView.getParent();
                    Object myTag = myListView.getTag();
                    // Drags start only when the row's parent list has a DragAdapter as its tag.
                    // The drag image is offset by minus the row width plus half the handle width,
                    // and by minus half the row height. For example, a 400×80 row with a 40-wide
                    // handle gives offsets of -380 and -40.
                    if (myTag instanceof DragAdapter) {
                        // create a drawable from the view as it has to be without the add button
                        myItemView = ((ViewGroup) myItemView).getChildAt(0);
                        // make sure that no add buttons are visible
                        View myAddButton = myItemView.findViewById(R.id.item_add);
                        if (myAddButton != null) {
                            myAddButton.setVisibility(View.INVISIBLE);
                        }
                        // now start drag'n drop
                        ((DragAdapter) myTag).startDrag(new SettingsChannelSelectAdapterTablet.DragData(myId), pView,
                                pEvent,
                                DragDrawableBuilder.build(myItemView),
                                -myItemView.getWidth() + pView.getWidth() / 2, -myItemView.getHeight() / 2);
                        return false;
                    }
                }
            }
            return false;
        }
    };

    /**
     * Adding by id is refused; adds happen only through the add button.
     */
    @Override
    public boolean addItem(long pItemId) {
        return false;
    }

    public void onNotifyDataSetChanged() {
        notifyDataSetChanged();
    }

    @Override
    public long getMovingItemId() {
        return aMovingId;
    }

    /**
     * The list refreshes only when the moving id really changes, and the return value reports that
     * change. Setting 12 twice in a row returns true and then false.
     */
    @Override
    public boolean setMovingItem(long pItemId) {
        if (aMovingId != pItemId) {
            aMovingId = pItemId;
            notifyDataSetChanged();
            return true;
        }
        return false;
    }

    @Override
    public boolean isModifiable() {
        return true;
    }

    @Override
    public boolean removeItem(long pItemId) {
        return false;
    }

    /**
     * Always answers false, so nothing counts as held by this list.
     */
    @Override
    public boolean hasItem(long pItemId) {
        return false;
    }

    @Override
    public boolean sortItem(long pItemId, long pNewPos) {
        return false;
    }

    @Override
    public boolean removeItem(Object pItem) {
        return false;
    }

    @Override
    public boolean addItem(Object pItem) {
        return false;
    }

    @Override
    public boolean sortItem(Object pItem, long pNewPos) {
        return false;
    }

    /**
     * Swaps the companion adapter without refreshing, so rows reflect it from the next getView on.
     */
    public void setMyChannelAdapter(IModifyAdapter<Object> pMyChannelAdapter) {
        aMyChannelAdapter = pMyChannelAdapter;
    }
}

/*
 * Adapter over the session's main channel groups, either the full set or the regular set depending
 * on isAll, serving both as a horizontal list and as a page adapter. The group array is fetched
 * lazily from the session and cached in aItems. observedChanged drops the cache so the next access
 * fetches again. Each page shows an AdapterView bound to the session's current channel adapter for
 * that page's group.
 */
package de.evlator.klack.model.session;

import android.database.DataSetObservable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import de.evlator.gong.model.ChannelGroup;
import de.evlator.ui.PageAdapter;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.Helper;
import de.jalvevia.R;

public class ChannelGroupAdapter extends AbstractItemAdapterImpl<ChannelGroup> implements PageAdapter {
	/**
	 * Chooses which session observable the adapter listens to; MAIN is its only constant.
	 */
	enum Type {
		MAIN() {
			DataSetObservable selectObservable(Session session) {
				// A null session gives a null observable.
				return (session == null) ? null : session.aMainChannelGroupsObservable;
			}
		};
		abstract DataSetObservable selectObservable(Session session);
	}
	private Type aType;
	private boolean aAll;
	private ChannelGroup[] aItems;
	public ChannelGroupAdapter(Session session, Type channelGroupType, boolean isAll) {
		super(session, channelGroupType.selectObservable(session));
		aType = channelGroupType;
		aAll = isAll;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// create new or use convert view
		if (convertView == null) {
			convertView = View.inflate(parent.getContext(), R.layout.item_list_hor, null);
		}
		// get views
		View view;
		// assign data to views
		final ChannelGroup item = getItem(position);
		// item title
		view = convertView.findViewById(R.id.item_title);
		if (view instanceof TextView)
			((TextView) view).setText(Helper.selectNotNull(new String[] { item.getName(), "" }));
		convertView.setTag(item);
		return convertView;
	}
	@Override
	protected ChannelGroup[] getItems() {
		// The array fetched on first access is reused until observedChanged clears it.
		if (aItems == null) {
			if (aAll)
				switch (aType) {
				case MAIN:
					return aItems = aSession.getMainAllChannelGroups();
				}
			else
				switch (aType) {
				case MAIN:
					return aItems = aSession.getMainChannelGroups();
				}
		}
		return aItems;
	}
	@Override
	public long getItemId(int position) {
		// Returns the group's own id, not the position; a position outside the array throws
		// ArrayIndexOutOfBoundsException.
		return getItems()[position].getId();
	}
	public int getItemPosition(ChannelGroup item) {
		return ChannelGroup.findItemPosition(item, getItems());
	}
    public int getItemPosition(long itemId) {
        // The id is narrowed to short before the lookup, matching the short ids used for groups.
        return ChannelGroup.findItemPosition((short)itemId, getItems());
    }
	@Override
	protected void observedChanged() {
		// The base handling runs first, then the cache is cleared so the next getItems call reads
		// the session again.
		super.observedChanged();
		// reset items
		aItems = null;
	}
	@Override
	public View getPageView(int position, View convertView, ViewGroup parent) {
		// create new or use convert view
		if (convertView == null) {
			convertView = View.inflate(parent.getContext(), R.layout.pageview_channels, null);
		}
		// get view
		AdapterView view;
		// The first AdapterView inside the page layout receives the group's channel adapter.
		view = ViewUtil.findViewByClass(convertView, AdapterView.class);
		// A page is scrolled back to the start and rebound only when its list shows another
		// adapter. A recycled page already showing this group's adapter keeps its scroll position.
		if (view != null) {
			// channel group
			ChannelGroup channelGroup = getItem(position);
			// adapter
			ChannelGroupChannelAdapter adapter = getSession().getCurrentChannelGroupChannelAdapter(channelGroup.getId());
			// assign data to adapter
			if (view.getAdapter() != adapter) {
				// reset scroll position
				ViewUtil.scrollToBegin(convertView);
				// assign adapter
				view.setAdapter(adapter);
			}
		}
		return convertView;
	}
}

/*
 * Adapter over the channels of one main channel group, identified by its short id. The group and
 * the channel array mapped from it are looked up lazily from the session and cached until
 * stopObserving clears both. Rows use the channel list layout but are bound through the base
 * drop-down path.
 */
package de.evlator.klack.model.session;

import android.view.View;
import android.view.ViewGroup;

import de.evlator.gong.model.Channel;
import de.evlator.gong.model.ChannelGroup;
import de.jalvevia.R;

public class ChannelGroupChannelAdapter extends AbstractImageItemAdapterImpl<Channel> {
	private short aChannelGroupId;
	private ChannelGroup aChannelGroup;
	private Channel[] aChannels;
	ChannelGroupChannelAdapter(Session session, short channelGroupId, boolean isAll) {
		super(session, session.getMainChannelGroupObservable(channelGroupId));
		aChannelGroupId = channelGroupId;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// create new or use convert view
		if (convertView == null) {
			convertView = View.inflate(parent.getContext(), R.layout.channel_list_imageitem_tele, null);
		}
		// Binding through getDropDownView means a recycled row already tagged with the same
		// channel is returned untouched.
		return super.getDropDownView(position, convertView, parent);
	}
	public ChannelGroup getChannelGroup() {
		if (aChannelGroup == null)
			aChannelGroup = aSession.getMainChannelGroup(aChannelGroupId);
		return aChannelGroup;
	}
	@Override
	protected Channel[] getItems() {
		if (aChannels == null) {
			// get channels ids
			ChannelGroup channelGroup = getChannelGroup();
			// If the session has no such group, the shared empty array is cached, so the adapter
			// reports no rows until the cache is cleared.
			if (channelGroup == null)
				return aChannels = Channel.EMPTY;
			// map channels
			aChannels = Channel.mapItems(channelGroup.getChannels(), aSession.getChannels());
		}
		return aChannels;
	}
	@Override
	protected void stopObserving() {
		super.stopObserving();
		// reset cache
		aChannelGroup = null;
		aChannels = null;
	}
}

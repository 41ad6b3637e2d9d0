/*
 * Adapter over all channels of the session, rebuilt when the session's channel observable fires,
 * with rows bound by the image-item base.
 */
package de.evlator.klack.model.session;

import de.evlator.gong.model.Channel;
import de.evlator.gong.model.session.AbstractSession;

public class ChannelAdapter extends AbstractImageItemAdapterImpl<Channel> {
	ChannelAdapter(AbstractSession session) {
		super(session, session.aChannelsObservable);
	}
	@Override
	protected Channel[] getItems() {
		return aSession.getChannels();
	}
}

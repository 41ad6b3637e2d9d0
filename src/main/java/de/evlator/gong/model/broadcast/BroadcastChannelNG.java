/*
 * Holds one broadcast channel's id, a sparse flag, a genres value and its broadcasts, which start
 * as the shared empty array.
 */
package de.evlator.gong.model.broadcast;

public class BroadcastChannelNG {

	public static final BroadcastChannelNG[] EMPTY = new BroadcastChannelNG[0];

	public final short channelId;
	public final boolean sparse;
	public BroadcastNG[] broadcasts = BroadcastNG.EMPTY;
	public int genres;

	BroadcastChannelNG(short channelId, boolean sparse) {
		this.channelId = channelId;
		this.sparse = sparse;
	}
}

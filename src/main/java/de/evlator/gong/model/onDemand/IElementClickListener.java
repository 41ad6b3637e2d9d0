package de.evlator.gong.model.onDemand;

import de.evlator.gong.model.broadcast.BroadcastNG;

/**
 * Receives click events on on-demand elements
 */
@SuppressWarnings("unused")
public interface IElementClickListener {

    /**
     * Called when an offer item was clicked or tapped by the user
     * @param item The item that was clicked
     */
    void onOfferItemClicked(OnDemandItem.OfferItem item);

    /**
     * Called when a broadcast element was clicked
     * @param broadcast The broadcast which was clicked
     */
    void onBroadcastElementClicked(BroadcastNG broadcast);

}

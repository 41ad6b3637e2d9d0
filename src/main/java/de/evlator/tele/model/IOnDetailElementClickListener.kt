package de.evlator.tele.model

import de.evlator.tele.broadcast.FollowerBroadcast
import de.evlator.tele.onDemand.OfferItem
import de.evlator.tele.ui.IViewableItem

/**
 * Every callback has an empty default, so implementers override only the clicks they react to.
 */
interface IOnDetailElementClickListener {

    /**
     * A click to the share button
     */
    fun onShareClicked(item: IViewableItem) {

    }

    /**
     * When the remember button was clicked
     */
    fun onRememberClicked(item: IViewableItem) {

    }

    /**
     * When a click to a followerbroadcast item occurred
     */
    fun onFollowerBroadcastItemClicked(item: FollowerBroadcast) {

    }

    /**
     * When a click to an offerItem occurred
     */
    fun onOfferItemClicked(item: OfferItem) {

    }
}

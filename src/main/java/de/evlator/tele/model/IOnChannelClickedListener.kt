package de.evlator.tele.model

/**
 * Single callback for a channel selection, identified by its Int id.
 */
interface IOnChannelClickedListener {
    /**
     * Notifies a listener of a selected channel
     *
     * @param channelId channel which was selected
     */
    fun onChannelClicked(channelId : Int)
}

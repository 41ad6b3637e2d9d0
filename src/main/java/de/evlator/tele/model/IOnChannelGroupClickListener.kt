package de.evlator.tele.model

/**
 * Single callback for a channel group selection, identified by its Int id.
 */
interface IOnChannelGroupClickListener {
    /**
     * Notifies a listener of a selected channelGroup
     *
     * @param channelGroupId group which was selected
     */
    fun onChannelGroupClicked(channelGroupId: Int)
}

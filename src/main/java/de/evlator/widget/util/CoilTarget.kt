/*
 * Common handle kept in the pit_image tag, letting either loadCoil dispose any previous target.
 */
package de.evlator.widget.util

import coil3.request.ImageRequest

import de.evlator.net.NetworkStatusTracker

interface CoilTarget : NetworkStatusTracker.OnNetworkConnectionStatusChangeListener
{
    var imageRequest: ImageRequest?

    fun dispose()
}

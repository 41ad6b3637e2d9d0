/*
 * Parcelable marker for a saved cursor position, produced by createAnchor and consumed by
 * moveViewPortTo.
 */
package de.evlator.tele.broadcast.matrix

import android.os.Parcelable

public interface ICursorAnchor: Parcelable {
}

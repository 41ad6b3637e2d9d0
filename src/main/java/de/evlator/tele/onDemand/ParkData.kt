/*
 * Holds on-demand items together with a saved view state and a position that starts at -1.
 */
package de.evlator.tele.onDemand

import android.os.Parcelable
import android.util.SparseArray

class ParkData {
    val data = mutableListOf<OnDemandItem>()
    var saveState: SparseArray<Parcelable>? = null
    var pos = -1
}

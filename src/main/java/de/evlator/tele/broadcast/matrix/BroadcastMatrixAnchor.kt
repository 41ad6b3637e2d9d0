/*
 * Carries four integers, hourSize, hourPos, channelSize and channelPos, as a Parcelable cursor
 * anchor. The parcel layout is these four ints in that order: writeToParcel writes them, and the
 * Parcel constructor, reached through CREATOR, reads them back in the same order.
 */
package de.evlator.tele.broadcast.matrix

import android.os.Parcel
import android.os.Parcelable
import kotlin.jvm.JvmField

class BroadcastMatrixAnchor:ICursorAnchor,Parcelable {
    var hourSize:Int = 0
    var hourPos:Int = 0
    var channelSize:Int = 0
    var channelPos:Int = 0

    /**
     * All four values start at 0.
     */
    constructor()

    constructor(hourSize:Int,hourPos:Int, channelSize:Int, channelPos:Int){
        this.hourSize=hourSize
        this.hourPos=hourPos
        this.channelSize=channelSize
        this.channelPos=channelPos
    }

    /**
     * Reads must follow writeToParcel's order, since the ints carry no labels.
     */
    constructor(source: Parcel) : this(){
        hourSize= source.readInt();
        hourPos= source.readInt();
        channelSize= source.readInt();
        channelPos= source.readInt();
    }


    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(hourSize)
        dest.writeInt(hourPos)
        dest.writeInt(channelSize)
        dest.writeInt(channelPos)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BroadcastMatrixAnchor> = object : Parcelable.Creator<BroadcastMatrixAnchor> {
            override fun createFromParcel(parcel: Parcel): BroadcastMatrixAnchor {
                return BroadcastMatrixAnchor(parcel)
            }

            override fun newArray(size: Int): Array<BroadcastMatrixAnchor?> {
                return arrayOfNulls(size)
            }
        }
    }

}

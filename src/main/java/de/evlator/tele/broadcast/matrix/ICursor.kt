/*
 * Declares the lifecycle shared by cursors: attach and detach around use, an emptiness check,
 * anchors that capture a position and a distance to them, plus registration of cursor and error
 * listeners; every cursor is Parcelable.
 */
package de.evlator.tele.broadcast.matrix

import android.content.Context
import android.os.Parcelable
import de.evlator.tele.broadcast.IOnErrorListener

public interface ICursor<T>: Parcelable {

    public fun attach(context: Context?)
    public fun detach()

    public fun isEmpty(): Boolean
    public fun createAnchor(): ICursorAnchor?
    public fun distance(anchor: ICursorAnchor?): Int

    public fun addCursorListener(listener: ICursorListener?)
    public fun removeCursorListener(listener: ICursorListener?)

    public fun addOnErrorListener(listener: IOnErrorListener?)
    public fun removeOnErrorListener(listener: IOnErrorListener?)
}

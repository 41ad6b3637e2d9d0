/*
 * Keeps the listeners and the current query shared by broadcast cursors. Cursor listeners and
 * error listeners live in copy-on-write lists that ignore null and duplicates, and the fire
 * methods call them from the last registered to the first. updateQuery stores a new query only
 * when it differs by BroadcastDataQuery.equals, and then fires a reset. Parceling writes nothing,
 * so neither listeners nor the query survive it.
 */
package de.evlator.tele.broadcast.matrix

import android.os.Parcel
import android.os.Parcelable
import de.evlator.tele.broadcast.Broadcast
import de.evlator.tele.broadcast.IOnErrorListener
import java.util.concurrent.CopyOnWriteArrayList

abstract class BroadcastCursor:Parcelable, ICursor<Broadcast> {
    val cursorListeners:CopyOnWriteArrayList<ICursorListener> = CopyOnWriteArrayList()
    private val errorListeners:CopyOnWriteArrayList<IOnErrorListener> = CopyOnWriteArrayList()
    var query: BroadcastDataQuery? = null

    override fun addCursorListener(pCursorListener: ICursorListener?) {
        if (null != pCursorListener) cursorListeners.addIfAbsent(pCursorListener)
    }

    override fun removeCursorListener(pCursorListener: ICursorListener?) {
        if (null != pCursorListener) cursorListeners.remove(pCursorListener)
    }

    override fun addOnErrorListener(pOnErrorListener: IOnErrorListener?) {
        if (null != pOnErrorListener) errorListeners.addIfAbsent(pOnErrorListener)
    }

    override fun removeOnErrorListener(pOnErrorListener: IOnErrorListener?) {
        if (null != pOnErrorListener) errorListeners.remove(pOnErrorListener)
    }

    open fun updateQuery(newQuery: BroadcastDataQuery) {
        val oldQuery = this.query
        // The first call always fires, since a non-null query never equals null.
        if (newQuery != oldQuery) {
            this.query = newQuery;
            fireOnCursorReset();
        }
    }


    fun fireError(errorMsg: String?) {
        // Walking the indices downward means a listener that removes itself in its callback does
        // not shift the ones still to be called.
        for (i in errorListeners.size - 1 downTo 0) {
            errorListeners[i].onError(errorMsg)
        }
    }

    fun fireOnCursorReset() {
        for (i in cursorListeners.size - 1 downTo 0) {
            cursorListeners[i].onCursorReset();
        }
    }

    fun fireOnCursorRefresh() {
        for (i in cursorListeners.size - 1 downTo 0) {
            cursorListeners[i].onCursorRefresh();
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
    }

    companion object

}

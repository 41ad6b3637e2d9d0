package de.evlator.tele.broadcast.matrix

import android.app.Application
import android.os.Bundle
import android.os.Parcel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// the main generation needs no Application subclass: AppProvider sets it up
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BroadcastDataQueryTest {

    /**
     * The overview keeps its query and anchor in the saved state: a one-channel query (days per
     * channel, no search) and a title search come back as they were written.
     */
    @Test
    fun overviewQueryComesBackFromTheSavedState() {
        val days = BroadcastDataQuery.Companion.Builder().setTime(1_700_000_000, true).setDaysPerChannelQuery(true).build()
        val search = BroadcastDataQuery.Companion.Builder().setSearch("Tatort", null, null).build()

        val outState = Bundle()
        outState.putParcelable("query", days)
        outState.putParcelable("anchor", BroadcastMatrixAnchor(120, 240, 80, 160))
        outState.putParcelable("search", search)
        val parcel = Parcel.obtain()
        outState.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        val restored = parcel.readBundle(BroadcastDataQuery::class.java.classLoader)!!
        parcel.recycle()

        val daysBack = restored.getParcelable<BroadcastDataQuery>("query")!!
        assertEquals(days, daysBack)
        assertTrue(daysBack.isDaysPerChannel)
        assertEquals(240, restored.getParcelable<BroadcastMatrixAnchor>("anchor")!!.hourPos)
        val searchBack = restored.getParcelable<BroadcastDataQuery>("search")!!
        assertEquals(search, searchBack)
        assertFalse(searchBack.isDaysPerChannel)
        assertEquals("Tatort", searchBack.searchTitle)
    }
}

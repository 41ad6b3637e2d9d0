package de.evlator.tele.broadcast

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// the main generation needs no Application subclass: AppProvider sets it up
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BroadcastTest {

    /** A listed broadcast whose detail comes in with another title shows the detail's titles. */
    @Test
    fun updateShowsTheNewTitles() {
        val listed = Broadcast.fromJsonString("""{"id":4711,"n":3,"startTime":1700000000,"duration":45,"title":"Tatort","afterTitle":"Tagesthemen"}""")!!
        assertEquals("Tatort", listed.titleClean)
        assertEquals("Tagesthemen", listed.afterTitleClean)

        val detail = Broadcast.fromJsonString("""{"id":4711,"n":3,"startTime":1700000000,"duration":45,"title":"Tatort: Der Fall","afterTitle":"Nachtmagazin"}""")!!
        listed.update(detail)

        assertEquals("Tatort: Der Fall", listed.titleClean)
        assertEquals("Nachtmagazin", listed.afterTitleClean)
    }
}

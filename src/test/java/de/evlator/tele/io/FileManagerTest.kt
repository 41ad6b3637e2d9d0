package de.evlator.tele.io

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

// the main generation needs no Application subclass: AppProvider sets it up
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FileManagerTest {

    @get:Rule
    val folder = TemporaryFolder()

    /** A file whose folders cannot be made leaves the files above them as they were. */
    @Test
    fun failedFoldersKeepExistingFiles() {
        val root = folder.newFolder("cache")
        val kept = File(root, "day.json")
        FileManager.putContent(kept, "{}")

        // a file stands where a folder of the path would go, so the folders cannot be made
        assertFalse(FileManager.putContent(File(kept, "sub/channels.json"), "[]"))

        assertEquals("{}", FileManager.getContent(kept).toString())
    }
}

/*
 * Hands Coil an image held in memory: each fetch copies the buffer's bytes into an okio Buffer and
 * returns it as an in-memory source with the mime type given at construction.
 */
package de.evlator.widget.util

import coil3.decode.DataSource
import coil3.decode.ImageSource
import coil3.fetch.FetchResult
import coil3.fetch.Fetcher
import coil3.fetch.SourceFetchResult

import java.nio.ByteBuffer

import okio.Buffer
import okio.FileSystem

internal class Base64DataFetcher (
    @JvmField val data: ByteBuffer,
    @JvmField val mimeType: String
) : Fetcher
{
    override suspend fun fetch(): FetchResult?
    {
        val buffer = Buffer()
        try {
            buffer.write(data)
        } finally {
            // Rewinding to position 0, even when the write fails, lets a later fetch of the same
            // buffer read all of it again.
            data.position(0)
        }
        return SourceFetchResult(
            source = ImageSource(
                source = buffer,
                fileSystem = FileSystem.SYSTEM
            ),
            mimeType = mimeType,
            dataSource = DataSource.MEMORY
        )
    }

}

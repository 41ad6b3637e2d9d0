/*
 * Lets Coil take base64 data URIs: one object acts as mapper, keyer and fetcher factory, turning a
 * matching string into Base64Data, keying it and decoding its payload into a Base64DataFetcher.
 */
package de.evlator.widget.util

import coil3.ComponentRegistry
import coil3.ImageLoader
import coil3.fetch.Fetcher
import coil3.key.Keyer
import coil3.map.Mapper
import coil3.request.Options

import okio.ByteString.Companion.decodeBase64

private class Base64DataSupport
: Mapper<String, Base64Data>
, Keyer<Base64Data>
, Fetcher.Factory<Base64Data>
{
    // Strings that do not match BASE64_DATA_REGEX at index 0 map to null, leaving them to other
    // mappers. For "data:image/png;base64,AAAA" the first comma is at 21, so dataStart is 22, and
    // create takes the mime type from 5 to 22 - 8 = 14, giving "image/png".
    override fun map (data: String, options: Options) = if (BASE64_DATA_REGEX.matchesAt(data, 0)) Base64Data(data, data.indexOf(',') + 1)
                                                        else null

    // the mime type lies between "data:" and ";base64,"
    override fun create (data: Base64Data, options: Options, imageLoader: ImageLoader): Fetcher? = data.data.substring(data.dataStart).decodeBase64()
                                                                                                                 ?.asByteBuffer()?.let { Base64DataFetcher(it, data.data.substring(5, data.dataStart - 8)) }

    // The key is built from the hash of the whole URI string, so the same URI maps to the same
    // cache key.
    override fun key (data: Base64Data, options: Options) = "base64data-${data.data.hashCode()}"
    
}

/**
 * Lets the loader take base64 data URIs ("data:image/png;base64,..."): they are mapped to
 * Base64Data, keyed and fetched from memory.
 */
internal fun ComponentRegistry.Builder.addBase64DataSupport()
{
    val support = Base64DataSupport()
    // Each cast selects the add overload that registers the object in that role.
    add(support as Mapper<String, Base64Data>)
    add(support as Keyer<Base64Data>)
    add(support as Fetcher.Factory<Base64Data>)
}

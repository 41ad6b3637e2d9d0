package de.evlator.widget.util

import coil3.ImageLoader
import coil3.fetch.Fetcher
import coil3.key.Keyer
import coil3.map.Mapper
import coil3.request.Options

import okio.ByteString

private class Base64DataSupport
: Mapper<String, Base64Data>
, Keyer<Base64Data>
, Fetcher.Factory<Base64Data>
{
    // A null result leaves non-matching strings to other mappers. For
    // "data:image/png;base64,AAAA", dataStart is 22 and the mime type is substring(5, 14) =
    // "image/png".
    override fun map (data: String, options: Options) = if (BASE64_DATA_REGEX.matchesAt(data, 0)) Base64Data(data, data.indexOf(',') + 1)
                                                        else null

    // the mime type lies between "data:" and ";base64,"
    override fun create (data: Base64Data, options: Options, imageLoader: ImageLoader): Fetcher? = ByteString.decodeBase64(data.data.substring(data.dataStart))
                                                                                                                 ?.asByteBuffer()?.let { Base64DataFetcher(it, data.data.substring(5, data.dataStart - 8)) }

    // The key comes from the whole data string, so identical data URIs share one cache key.
    override fun key (data: Base64Data, options: Options) = "base64data-${data.data.hashCode()}"
    
}

/*
 * Lets Picasso load base64 data URIs: a request with the data scheme whose string matches
 * BASE64_DATA_REGEX is decoded from after the first comma and served as a stream.
 */
package de.evlator.widget.util

import com.squareup.picasso.Picasso
import com.squareup.picasso.Request
import com.squareup.picasso.RequestHandler

import okio.Buffer
import okio.ByteString.Companion.decodeBase64

private class Base64DataSupportRequestHandler : RequestHandler()
{
    override fun canHandleRequest(data: Request): Boolean = data.uri.scheme == "data" && BASE64_DATA_REGEX.matchesAt(data.uri.toString(), 0)

    override fun load(request: Request, networkPolicy: Int): Result?
    {
        val data = request.uri.toString()
        // Invalid base64 makes decodeBase64 return null, so load returns null.
        return data.substring(data.indexOf(',') + 1).decodeBase64()
                         ?.asByteBuffer()?.let { Result(Buffer().apply { write(it) }.inputStream(), Picasso.LoadedFrom.DISK) }
    }
}

package de.evlator.widget.util

/**
 * Matches a whole base64 data URI such as "data:image/png;base64,AAAA": the mime type lies between
 * "data:" and ";base64,", the base64 text follows the comma.
 */
internal val BASE64_DATA_REGEX = Regex("data:[\\w.+-]+/[\\w.+-]+;base64,[A-Za-z0-9+/=_\\-\\s]*$")

/**
 * A base64 data URI; dataStart is the index of the first base64 character, after the comma.
 */
class Base64Data (
    @JvmField val data: String,
    @JvmField val dataStart: Int
)

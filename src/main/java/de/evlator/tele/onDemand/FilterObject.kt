/*
 * Holds the state of one on-demand query: each filter exists both as a string and as a list,
 * alongside paging offset, keyword, sort order, type, a listener and a completion flag.
 * getParamString builds the request JSON from the list forms only. equals and hashCode use only
 * the string forms, isDefault, searchInText and type, so list contents, limitStart, listener and
 * requestFinished never affect them. toString wraps the request JSON with a type label and the
 * completion flag.
 */
package de.evlator.tele.onDemand

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class FilterObject @JvmOverloads constructor(var isDefault: Boolean = false) {

    var offerTypes: String? = null

    var offerTypeArray: List<String>? = null

    var languages: String? = null

    var languageArray: List<String>? = null

    var categories: String? = null

    var categoryArray: List<Int>? = null

    var providers: String? = null

    var providerArray: List<Int>? = null

    var genres: String? = null

    var genreArray: List<Int>? = null

    var genreTypes: String? = null

    var genreTypeArray: List<Int>? = null

    var qualities: String? = null

    var qualityArray: List<String>? = null

    var keys: String? = null

    /**
     * Sent as orderBy, and only when not empty.
     */
    var sortOrder: String? = null

    var searchInText: Boolean = false

    /**
     * Offset into results; the page size is fixed at 50, so 100 asks for the third page.
     */
    var limitStart: Int = 0

    /**
     * Matched against the OnDemandOverseer type constants in toString; any other value is shown as
     * UNKNOWN.
     */
    var type: Int = 0

    /**
     * The listener and requestFinished are left out of equals and hashCode, so filters differing
     * only in these compare equal.
     */
    var listener: IOnDemandItemTaskListener? = null

    var requestFinished: Boolean = false

    /**
     * If the wrapper JSON cannot be built, the bare request string is returned instead.
     */
    override fun toString(): String {
        val paramString = getParamString()
        try {
            val jsonObject = JSONObject()
            jsonObject.put("onDemandType", when (type) {
                OnDemandOverseer.ON_DEMAND_TYPE_HIGHLIGHT -> "HIGHLIGHT"
                OnDemandOverseer.ON_DEMAND_TYPE_NEW -> "NEW"
                OnDemandOverseer.ON_DEMAND_TYPE_ALL -> "ALL"
                OnDemandOverseer.ON_DEMAND_TYPE_SEARCH -> "SEARCH"
                else -> "UNKNOWN"
            })
            jsonObject.put("requestFinished", requestFinished)
            jsonObject.put("dataString", paramString)
            return jsonObject.toString()
        } catch (e: JSONException) {
            e.printStackTrace()
            return paramString
        }
    }

    /**
     * Each list is written only when non-null and non-empty, so an empty list sends nothing for
     * that filter rather than an empty array.
     */
    fun getParamString(): String {
        try {
            val jsonObject = JSONObject()
            // Qualities go out under the key resolutions.
            val paramStringQualities = qualityArray?.takeIf { it.isNotEmpty() }
            if (paramStringQualities != null) {
                val jsonArr = JSONArray()
                for (paramString in paramStringQualities) {
                    jsonArr.put(paramString)
                }
                jsonObject.put("resolutions", jsonArr)
            }
            val paramStringOfferTypes = offerTypeArray?.takeIf { it.isNotEmpty() }
            if (paramStringOfferTypes != null) {
                val jsonArr = JSONArray()
                for (paramString in paramStringOfferTypes) {
                    jsonArr.put(paramString)
                }
                jsonObject.put("offerTypes", jsonArr)
            }
            val paramStringLanguages = languageArray?.takeIf { it.isNotEmpty() }
            if (paramStringLanguages != null) {
                val jsonArr = JSONArray()
                for (paramString in paramStringLanguages) {
                    jsonArr.put(paramString)
                }
                jsonObject.put("languages", jsonArr)
            }
            val intArrayProviders = providerArray?.takeIf { it.isNotEmpty() }
            if (intArrayProviders != null) {
                val jsonArr = JSONArray()
                for (i in intArrayProviders) {
                    jsonArr.put(i)
                }
                jsonObject.put("providers", jsonArr)
            }
            val intArrayGenresTypes = genreTypeArray?.takeIf { it.isNotEmpty() }
            if (intArrayGenresTypes != null) {
                // Genre types are expanded into genre ids. Nothing from the types is sent if the
                // expansion yields null.
                val jsonArr = OnDemandOverseer.getJsonArrayWithGenreIdsForGenreTypes(intArrayGenresTypes)
                if (jsonArr != null) {
                    jsonObject.put("genres", jsonArr)
                }
            }
            // Explicit genre ids are appended after those expanded from genre types, without
            // removing duplicates: types expanding to [3, 4] plus genreArray [7] send genres [3,
            // 4, 7].
            val intArrayGenres = genreArray?.takeIf { it.isNotEmpty() }
            if (intArrayGenres != null) {
                val jsonArr = JSONArray()
                // Reads back the genres written by the genre-type step, so this block must stay
                // after it or the expanded ids are overwritten.
                val typeGenres = jsonObject.optJSONArray("genres")
                if (typeGenres != null) {
                    for (j in 0 until typeGenres.length()) {
                        jsonArr.put(typeGenres.get(j))
                    }
                }
                for (i in intArrayGenres) {
                    jsonArr.put(i)
                }
                jsonObject.put("genres", jsonArr)
            }
            // Categories go out under the key filters.
            val intArrayCategories = categoryArray?.takeIf { it.isNotEmpty() }
            if (intArrayCategories != null) {
                val jsonArr = JSONArray()
                for (i in intArrayCategories) {
                    jsonArr.put(i)
                }
                jsonObject.put("filters", jsonArr)
            }
            // limit is always 50, matching the fallback below.
            jsonObject.put("limit", 50)
            jsonObject.put("limitStart", limitStart)
            // The keyword is omitted when null or empty, while searchInText is always sent.
            if (!keys.isNullOrEmpty())
                jsonObject.put("keyword", keys)

            if (!sortOrder.isNullOrEmpty())
                jsonObject.put("orderBy", sortOrder)

            jsonObject.put("searchInText", searchInText)
            return jsonObject.toString()
        } catch (e: JSONException) {
            e.printStackTrace()
            // The fallback keeps only the page size, dropping every filter, the keyword and
            // limitStart.
            return "{\"limit\":50}"
        }
    }

    /**
     * Empty strings hash like null, which stays consistent with equals because an empty string's
     * hash is 0 anyway.
     */
    override fun hashCode(): Int {
        var result = if (isDefault) 1 else 0
        result = 31 * result + (offerTypes?.takeIf { it.isNotEmpty() }?.hashCode() ?: 0)
        result = 31 * result + (languages?.takeIf { it.isNotEmpty() }?.hashCode() ?: 0)
        result = 31 * result + (categories?.takeIf { it.isNotEmpty() }?.hashCode() ?: 0)
        result = 31 * result + (providers?.takeIf { it.isNotEmpty() }?.hashCode() ?: 0)
        result = 31 * result + (genres?.takeIf { it.isNotEmpty() }?.hashCode() ?: 0)
        result = 31 * result + (genreTypes?.takeIf { it.isNotEmpty() }?.hashCode() ?: 0)
        result = 31 * result + (qualities?.takeIf { it.isNotEmpty() }?.hashCode() ?: 0)
        result = 31 * result + (keys?.takeIf { it.isNotEmpty() }?.hashCode() ?: 0)
        result = 31 * result + (sortOrder?.takeIf { it.isNotEmpty() }?.hashCode() ?: 0)
        result = 31 * result + (if (searchInText) 1 else 0)
        result = 31 * result + type
        return result
    }

    /**
     * Compares string forms only, so equality reflects the request that is sent only while those
     * strings mirror the list fields.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FilterObject) return false

        return isDefault == other.isDefault &&
                offerTypes == other.offerTypes &&
                languages == other.languages &&
                categories == other.categories &&
                providers == other.providers &&
                genres == other.genres &&
                genreTypes == other.genreTypes &&
                qualities == other.qualities &&
                keys == other.keys &&
                sortOrder == other.sortOrder &&
                searchInText == other.searchInText &&
                type == other.type
    }
}

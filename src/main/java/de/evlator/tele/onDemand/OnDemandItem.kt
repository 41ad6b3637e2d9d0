/*
 * Holds one on-demand title parsed from the server's JSON and hands it to the UI through
 * IViewableItem. The companion's fromJson walks a JsonReader object key by key into local
 * variables. It also reads the nested offers object and the language, resolution and broadcast
 * arrays, and returns null when no id was read. Only after parsing does it create the item, set
 * the privately settable properties, build the extra line from genre, country and year, and copy
 * the collected lists in. The getters then answer from that state, and imageUrl resolves relative
 * picture paths against OnDemandOverseer's image server.
 */
package de.evlator.tele.onDemand

import android.net.Uri
import de.evlator.jsonx.JsonException
import de.evlator.jsonx.JsonReader
import de.evlator.tele.broadcast.FollowerBroadcast
import de.evlator.tele.ui.IViewableItem
import de.evlator.tele.util.Log
import org.json.JSONObject
import java.io.IOException

/**
 * Identity for equals, hashCode and hasItem starts from id. All other state is set by fromJson
 * through the private setters, so an item made directly with the constructor keeps the 0 and null
 * defaults, while parsed items hold -1 for most missing numbers.
 */
class OnDemandItem constructor(val id: Long) : IViewableItem {

    var genreId: Int = 0
        private set

    var genreTypeId = 0
        private set

    var rating = 0
        private set

    /**
     * Holds -1 after fromJson when the key is absent; only values above 0 are added to extra.
     */
    var year = 0
        private set

    var title: String? = null
        private set

    var subTitle: String? = null
        private set

    /**
     * Raw picture path or URL from the pic key; private so callers go through imageUrl, while
     * equals and hashCode read it unchanged.
     */
    private var image: String? = null

    var apaId: String? = null
        private set

    var country: String? = null
        private set

    var description: String? = null
        private set

    var originalTitle: String? = null
        private set

    var directors: String? = null
        private set

    var actors: String? = null
        private set

    /**
     * Holds -1 when fromJson found no duration; get_duration returns it as is.
     */
    private var duration = 0

    /**
     * episode, season and episodeCount hold -1 when absent from the JSON; episodeString treats any
     * value at or below 0 as missing.
     */
    var episode = 0
        private set

    var season = 0
        private set

    var episodeCount = 0
        private set

    /**
     * Bit set built by fromJson from the isTip, isNew and isHdTv booleans; compared in equals and
     * mixed into hashCode.
     */
    var flags = 0
        private set

    /**
     * After fromJson this is a non-null string, possibly empty; get_hasExtras treats a blank value
     * as no extras.
     */
    var extra: String? = null
        private set

    var ratingLevel = 0
        private set

    var ratingFun = 0
        private set

    var ratingThrill = 0
        private set

    var ratingAction = 0
        private set

    /**
     * Kept as text: fromJson stores the number as a string when it is above 0 and null otherwise,
     * and get_uskRating returns it.
     */
    private var ageRating: String? = null

    var ratingErotic = 0
        private set

    /**
     * Count taken from the offers object itself, not derived from the sizes of streams, rents and
     * buys.
     */
    var availableTypeCount = 0
        private set

    /**
     * Filled once by fromJson through addAll; the getters hand out these same list objects, not
     * copies.
     */
    private val streams: MutableList<OfferItem> = ArrayList()
    private val rents: MutableList<OfferItem> = ArrayList()
    private val buys: MutableList<OfferItem> = ArrayList()
    private val availableLanguages: MutableList<String> = ArrayList()
    /**
     * Public, unlike the other lists, so callers can read it directly as well as through
     * get_resolutions, which returns the same object.
     */
    val availableResolutions: MutableList<String> = ArrayList()
    /**
     * Broadcast ids from the broadcasts array; entries read as -1 are dropped during parsing.
     */
    private val broadcasts: MutableList<Long> = ArrayList()

    override fun get_Id() = id

    override fun get_titleClean() = title

    override fun get_subTitle() = subTitle

    /**
     * No air time or channel applies to an on-demand item, so get_time and get_channelId both
     * return -1.
     */
    override fun get_time() = -1

    override fun get_imageDetail(): String? = null

    /**
     * Delegates to imageUrl, so the path is resolved again on each call.
     */
    override fun get_image() = imageUrl

    override fun get_flags() = flags

    override fun get_channelId() = -1

    /**
     * Episode and rebroadcast lookups are not offered here; the matching list getters below build
     * a new empty list on every call.
     */
    override fun get_hasMoreEpisodes() = false

    override fun get_hasRebroadcasts(): Boolean = false

    override fun get_apaId() = apaId

    override fun get_description() = description

    override fun get_originalTitle() = originalTitle

    override fun get_director() = directors

    override fun get_actors() = actors

    override fun get_duration() = duration

    override fun get_rating() = rating

    override fun get_ratingLevel() = ratingLevel

    override fun get_ratingFun() = ratingFun

    override fun get_ratingThrill() = ratingThrill

    override fun get_ratingAction() = ratingAction

    override fun get_uskRating() = ageRating

    override fun get_onDemandStreamList(): List<OfferItem>? = streams

    override fun get_onDemandRentList(): List<OfferItem>? = rents

    override fun get_onDemandBuyList() = buys

    override fun get_hasLanguages() = availableLanguages.isNotEmpty()

    override fun get_languages() = availableLanguages

    override fun get_hasResolutions() = availableResolutions.isNotEmpty()

    override fun get_resolutions() = availableResolutions

    override fun get_broadcastsList() = broadcasts

    override fun get_moreEpisodesList() = mutableListOf<FollowerBroadcast>()

    override fun get_reBroadcastList() = mutableListOf<FollowerBroadcast>()

    override fun get_hasBroadcasts() = broadcasts.size > 0

    /**
     * True if any of the three offer lists has an entry; availableTypeCount is not consulted.
     */
    override fun get_hasAnyVodOffers() = streams.size > 0 || buys.size > 0 || rents.size > 0

    override fun get_hasValidTrailer() = hasTrailer

    override fun get_hasExtras() = !extra.isNullOrBlank()

    override fun get_extra() = extra

    /**
     * Values starting with http or https are returned unchanged. Any other value is resolved
     * against OnDemandOverseer.imageServer, and the result is null when the image or the server is
     * missing. A leading slash is taken off the path, since appendEncodedPath puts one slash in
     * itself, so the joint is never doubled or missing. appendEncodedPath takes the path as already
     * encoded and does not escape it again. image itself stays as it is, since equals and hashCode
     * read it.
     */
    val imageUrl: String?
        get() = image?.let { imageUri ->
            when {
                imageUri.startsWith("http://") or imageUri.startsWith("https://") -> imageUri
                else -> OnDemandOverseer.getImageServer()?.let { server ->
                    val path = imageUri.removePrefix("/")

                    Uri.parse(server)
                            .buildUpon()
                            .appendEncodedPath(path)
                            .toString()
                }
            }
        }

    /**
     * A trailer counts as present when apaId is non-null and not blank; the id is not checked
     * further.
     */
    val hasTrailer: Boolean
        get() = !apaId.isNullOrBlank()

    /**
     * Example: episode 3, episodeCount 10 and season 2 give "Folge 3/10 | Staffel 2"; episode 3
     * alone gives "Folge 3". The result is null whenever episode is 0 or below, including the -1
     * that fromJson stores for a missing key, even if season is set.
     */
    val episodeString: String?
        get() = if (episode > 0) {
            StringBuilder()
                    .let { builder ->
                        builder.append("Folge ")
                        builder.append(episode)
                        // A count of 0 or -1 leaves out the slash and total.
                        if (episodeCount > 0) {
                            builder.append('/')
                            builder.append(episodeCount)
                        }
                        if (season > 0) {
                            if (builder.isNotEmpty()) {
                                builder.append(" | ")
                            }
                            builder.append("Staffel ")
                            builder.append(season)
                        }
                        builder.toString()
                    }
        } else {
            null
        }

    /**
     * Matching is case-insensitive, so "Stream" also works; a null or unknown type string gives
     * false.
     */
    override fun _hasVodOffersForType(id: String?): Boolean = when {
        "stream".equals(id, true) -> streams.size > 0
        "rent".equals(id, true) -> rents.size > 0
        "buy".equals(id, true) -> buys.size > 0
        else -> false
    }

    /**
     * Equal only when the ids match and the fields listed below match. Description, credits, the
     * finer ratings, duration, offers, languages, resolutions and broadcasts do not affect
     * equality.
     */
    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            else -> {
                val that = other as? OnDemandItem
                when {
                    null == that -> false
                    id == that.id -> genreId == that.genreId &&
                            genreTypeId == that.genreTypeId &&
                            rating == that.rating &&
                            year == that.year &&
                            true == title.equals(that.title) &&
                            true == subTitle.equals(that.subTitle) &&
                            true == image.equals(that.image) &&
                            true == country.equals(that.country) &&
                            episode == that.episode &&
                            season == that.season &&
                            flags == that.flags &&
                            extra == that.extra
                    else -> false
                }
            }
        }
    }

    /**
     * Mixes exactly the fields compared in equals, so equal items hash alike. id.toInt() keeps
     * only the low 32 bits of the id, and the repeated multiplication by 31 wraps silently on Int
     * overflow.
     */
    override fun hashCode(): Int {
        return (((((((((((id.toInt() * 31 + genreId) * 31
                + genreTypeId) * 31
                + rating) * 31
                + year) * 31
                + if (null != title) title.hashCode() else 0) * 31
                + if (null != subTitle) subTitle.hashCode() else 0) * 31
                + if (null != image) image.hashCode() else 0) * 31
                + if (null != country) country.hashCode() else 0) * 31
                + episode) * 31
                + season) * 31
                + flags) * 31
                + if (null != extra) extra.hashCode() else 0
    }

    companion object {
        /**
         * One shared zero-length array for callers that need an empty result.
         */
        val EMPTY = emptyArray<OnDemandItem>()
        /**
         * Same value fromJson uses for a missing id, in which case it returns null rather than an
         * item.
         */
        const val NO_ID = -1L

        const val TAG = "OnDemandItem"

        /**
         * JSON key names read by fromJson; the picture comes from pic and the description from
         * text.
         */
        private const val PROP_ID = "id"
        private const val PROP_GENRE_ID = "genreId"
        private const val PROP_GENRE_TYPE_ID = "genreTypeId"
        private const val PROP_RATING = "rating"
        private const val PROP_RATING_LEVEL = "ratingLevel"
        private const val PROP_RATING_FUN = "ratingFun"
        private const val PROP_RATING_THRILL = "ratingThrill"
        private const val PROP_RATING_ACTION = "ratingAction"
        private const val PROP_RATING_EROTIC = "ratingErotic"
        private const val PROP_YEAR = "year"
        private const val PROP_TITLE = "title"
        private const val PROP_SUB_TITLE = "subTitle"
        private const val PROP_IMAGE = "pic"
        private const val PROP_COUNTRY = "country"
        private const val PROP_EPISODE = "episode"
        private const val PROP_SEASON = "season"
        private const val PROP_EPISODE_COUNT = "episodeCnt"
        private const val PROP_AGE_RATING = "ageRating"

        private const val PROP_DURATION = "duration"

        private const val PROP_IS_NEW = "isNew"
        private const val PROP_IS_TIP = "isTip"
        private const val PROP_IS_HDTV = "isHdTv"
        private const val PROP_APA_ID = "apaId"

        private const val PROP_DESCRIPTION = "text"
        private const val PROP_ORIGINAL_TITLE = "originalTitle"
        private const val PROP_DIRECTORS = "directors"
        private const val PROP_ACTORS = "actors"

        private const val PROP_OFFERS = "offers"
        private const val PROP_AVAILABLE_TYPES_COUNT = "availableTypesCount"
        private const val PROP_LANGUAGES = "languages"
        private const val PROP_RESOLUTIONS = "resolutions"

        private const val PROP_BROADCASTS = "broadcasts"

        /**
         * Turns the JSONObject back into text with toString and parses that text with fromJson;
         * parse errors surface as the declared exceptions.
         */
        @Throws(JsonException::class, IOException::class)
        fun fromObject(jsonObject: JSONObject?): OnDemandItem? = fromJson(JsonReader(jsonObject.toString()))

        /**
         * Matches on id alone, unlike equals, so an entry with the same id but different content
         * still counts. A null list gives false, and the list is scanned linearly.
         */
        fun hasItem(item: OnDemandItem, list: List<OnDemandItem>?): Boolean {
            if (list != null) {
                list.forEach {
                    if (item.id == it.id) {
                        return true
                    }
                }
            }
            return false
        }

        @Throws(JsonException::class, IOException::class)
        fun fromJson(reader: JsonReader): OnDemandItem? {
            if (reader.optBeginObject()) {
                val streams = ArrayList<OfferItem>()
                val rents = ArrayList<OfferItem>()
                val buys = ArrayList<OfferItem>()
                val availableLanguages = ArrayList<String>()
                val resolutions = ArrayList<String>()
                val broadcasts = ArrayList<Long>()

                var apaId: String? = null

                // -1 marks a missing id and is tested after the loop.
                var id = -1L
                var title: String? = null
                var subTitle: String? = null
                var description: String? = null
                var originalTitle: String? = null
                var directors: String? = null
                var actors: String? = null
                var image: String? = null
                var country: String? = null
                var genreId = -1
                var genreTypeId = -1
                var rating = 0
                var ratingLevel = 0
                var ratingFun = 0
                var ratingThrill = 0
                var ratingAction = 0
                var ratingErotic = 0
                var year = -1
                var episode = -1
                var episodeCount = -1
                var season = -1
                var duration = -1
                var flags = 0
                // Read as an int here and turned into text when the item is built.
                var ageRating = -1
                var availableTypeCount = 0

                // Keys may arrive in any order; each branch consumes exactly one value, so the
                // next nextName lands on the following key.
                while (reader.hasNext()) {
                    when (val name = reader.nextName()) {
                        PROP_ID -> id = reader.optLong(-1L)
                        PROP_TITLE -> title = reader.optString(null)
                        PROP_SUB_TITLE -> subTitle = reader.optString(null)
                        PROP_DESCRIPTION -> description = reader.optString(null)
                        PROP_ORIGINAL_TITLE -> originalTitle = reader.optString(null)
                        PROP_DIRECTORS -> directors = reader.optString(null)
                        PROP_ACTORS -> actors = reader.optString(null)
                        PROP_IMAGE -> image = reader.optString(null)
                        PROP_GENRE_ID -> genreId = reader.optInt(-1)
                        // The local starts at -1 for an absent key, while a present key passes -2
                        // as optInt's fallback, so the two cases stay distinct.
                        PROP_GENRE_TYPE_ID -> genreTypeId = reader.optInt(-2)
                        PROP_EPISODE -> episode = reader.optInt(-1)
                        PROP_SEASON -> season = reader.optInt(-1)
                        PROP_EPISODE_COUNT -> episodeCount = reader.optInt(-1)
                        PROP_COUNTRY -> country = reader.optString(null)
                        PROP_YEAR -> year = reader.optInt(-1)
                        PROP_RATING -> rating = reader.optInt(0)
                        PROP_RATING_LEVEL -> ratingLevel = reader.optInt(0)
                        PROP_RATING_FUN -> ratingFun = reader.optInt(0)
                        PROP_RATING_THRILL -> ratingThrill = reader.optInt(0)
                        PROP_RATING_ACTION -> ratingAction = reader.optInt(0)
                        PROP_RATING_EROTIC -> ratingErotic = reader.optInt(0)
                        PROP_AGE_RATING -> ageRating = reader.optInt(-1)
                        PROP_DURATION -> duration = reader.optInt(-1)
                        PROP_APA_ID -> apaId = reader.optString(null)

                        // flag bits: tip = 0x1, new = 0x200, HDTV = 0x400
                        PROP_IS_TIP -> if (reader.optBoolean(false)) {
                            // Bits are or-ed in, so a false or repeated key never clears a bit
                            // already set; with tip and HDTV both true, flags becomes 0x401.
                            flags = flags or 0x1
                        }
                        PROP_IS_NEW -> if (reader.optBoolean(false)) {
                            flags = flags or 0x200
                        }
                        PROP_IS_HDTV -> if (reader.optBoolean(false)) {
                            flags = flags or 0x400
                        }

                        // offers is a nested object whose stream, buy and rent arrays hold offer
                        // entries. OfferItem.fromJson is told which type it reads, and null
                        // results are dropped.
                        PROP_OFFERS -> {
                            if (reader.optBeginObject()) {
                                while (reader.hasNext()) {
                                    when (val key = reader.nextName()) {
                                        PROP_AVAILABLE_TYPES_COUNT -> availableTypeCount = reader.optInt(0)
                                        "stream" -> {
                                            if (reader.optBeginArray()) {
                                                while (reader.hasNext()) {
                                                    val streamItem = OfferItem.fromJson(reader, "stream")
                                                    if (streamItem != null) {
                                                        streams.add(streamItem)
                                                    }
                                                }

                                                // Closes the array that optBeginArray opened;
                                                // without it the next nextName would read inside the
                                                // array.
                                                reader.endArray()
                                            }
                                        }
                                        "buy" -> {
                                            if (reader.optBeginArray()) {
                                                while (reader.hasNext()) {
                                                    val buyItem = OfferItem.fromJson(reader, "buy")
                                                    if (buyItem != null) {
                                                        buys.add(buyItem)
                                                    }
                                                }

                                                reader.endArray()
                                            }
                                        }
                                        "rent" -> {
                                            if (reader.optBeginArray()) {
                                                while (reader.hasNext()) {
                                                    val rentItem = OfferItem.fromJson(reader, "rent")
                                                    if (rentItem != null) {
                                                        rents.add(rentItem)
                                                    }
                                                }

                                                reader.endArray()
                                            }
                                        }
                                        else -> {
                                            // Unknown offer keys are logged, and their value is
                                            // skipped so the reader stays on the next key.
                                            Log.w(TAG, "unused key found in OnDemandItem, key = $key")
                                            reader.skipValue()
                                        }
                                    }
                                }

                                reader.endObject()
                            }
                        }

                        // Only non-null strings are kept, in array order.
                        PROP_LANGUAGES -> {
                            if (reader.optBeginArray()) {
                                while (reader.hasNext()) {
                                    val language = reader.optString(null)
                                    if (language != null) {
                                        availableLanguages.add(language)
                                    }
                                }

                                reader.endArray()
                            }
                        }

                        PROP_RESOLUTIONS -> {
                            if (reader.optBeginArray()) {
                                while (reader.hasNext()) {
                                    val resolution = reader.optString(null)
                                    if (resolution != null) {
                                        resolutions.add(resolution)
                                    }
                                }

                                reader.endArray()
                            }
                        }

                        PROP_BROADCASTS -> {
                            if (reader.optBeginArray()) {
                                while (reader.hasNext()) {
                                    // -1 is the fallback here, so entries read as -1 are dropped
                                    // and never stored as broadcast ids.
                                    val value = reader.optLong(-1L)

                                    when {
                                        -1L != value -> broadcasts.add(value)
                                        else -> continue
                                    }
                                }

                                reader.endArray()
                            }
                        }
                        else -> {
                            // Unknown top-level keys are logged as errors, and their whole value,
                            // nested objects included, is skipped.
                            Log.e(TAG, "Unused property in OnDemandItem found, name = $name")
                            reader.skipValue()
                        }
                    }
                }

                // Pairs with the optBeginObject at the top and runs before any return, so the
                // caller's reader always ends past this object.
                reader.endObject()

                // An id of -1, whether the key was absent or given as -1, yields null instead of
                // an item.
                when (-1L) {
                    id -> return null
                    else -> {
                        // extra line: genre name, country and year, comma separated
                        var extra = ""

                        // The genre name comes first; a genreId of -1, or a name that
                        // OnDemandOverseer cannot find, leaves extra empty.
                        when (-1) {
                            genreId -> {
                            }
                            else -> when (val genreName = OnDemandOverseer.getGenreName(genreId)) {
                                null -> {
                                }
                                else -> extra = genreName
                            }
                        }

                        when {
                            // A blank country is skipped. Otherwise the country is appended after
                            // a comma, or becomes extra when nothing is there yet.
                            null != country && country.isNotBlank() -> when {
                                extra.isBlank() -> extra = country
                                else -> extra += ", $country"
                            }
                        }

                        when {
                            // Example: genre Drama, a blank country and a positive year give
                            // "Drama, " followed by the year. With no genre and no country, extra
                            // is just the year, and a year of -1 or 0 is left out.
                            year > 0 -> when {
                                extra.isBlank() -> extra = year.toString()
                                else -> extra += ", $year"
                            }
                        }

                        // Created only now, with the final id; the private setters are reachable
                        // because the companion is inside the class.
                        return OnDemandItem(id).also { item ->
                            item.genreId = genreId
                            item.genreTypeId = genreTypeId
                            item.rating = rating
                            item.year = year
                            item.title = title
                            item.subTitle = subTitle
                            item.image = image
                            item.country = country
                            item.episode = episode
                            item.season = season
                            item.flags = flags
                            item.apaId = apaId

                            item.description = description
                            item.originalTitle = originalTitle
                            item.directors = directors
                            item.actors = actors

                            item.ratingLevel = ratingLevel
                            item.ratingAction = ratingAction
                            item.ratingFun = ratingFun
                            item.ratingThrill = ratingThrill
                            item.ratingErotic = ratingErotic
                            item.availableTypeCount = availableTypeCount
                            item.episodeCount = episodeCount
                            // Example: 12 becomes "12"; 0 or the -1 default becomes null.
                            item.ageRating = when {
                                ageRating > 0 -> ageRating.toString()
                                else -> null
                            }

                            item.extra = extra

                            // The locals are copied into the item's own lists, so the item shares
                            // no list with the parser.
                            item.streams.addAll(streams)
                            item.rents.addAll(rents)
                            item.buys.addAll(buys)
                            item.availableLanguages.addAll(availableLanguages)
                            item.availableResolutions.addAll(resolutions)
                            item.broadcasts.addAll(broadcasts)

                            item.duration = duration
                        }
                    }
                }
            }

            // Reached only when optBeginObject returned false.
            return null
        }
    }
}

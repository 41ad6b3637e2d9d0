/*
 * Holds one TV broadcast, built from a JSON object, passed between components as a Parcelable and
 * shown through the IViewableItem getters. fromJsonString and createPlaceHolderBroadcast both feed
 * JSON text through the private fromJson parser. The parser collects every key into local
 * variables, derives end time, flag bits, the genre bitmask and the extra text, then copies them
 * into a new instance. Every parsed broadcast starts with the partial bit 0x4000 set. update later
 * overwrites such a partial instance with a fuller one of the same id, and setFullData clears the
 * bit. The remaining members format the remote-calendar start and end times and place the
 * broadcast inside a daily display window.
 */
package de.evlator.tele.broadcast

import android.os.Parcel
import android.os.Parcelable
import de.evlator.jsonx.JsonReader
import de.evlator.tele.app.ContextProvider
import de.evlator.tele.database.Database
import de.evlator.tele.onDemand.OfferItem
import de.evlator.tele.ui.IViewableItem
import de.evlator.tele.util.Helper
import de.evlator.tele.util.Log
import de.evlator.tele.util.TextLayoutHelper
import de.evlator.tele.util.TimeUtil
import de.jalvevia.R
import org.json.JSONObject
import java.util.Calendar
import java.util.Locale

/**
 * Only id is fixed at construction; every other property has a private or internal setter and is
 * filled by fromJson, the Parcel constructor, update or setAfter.
 */
class Broadcast(val id: Long) : Parcelable, IViewableItem {
    companion object {
        /**
         * Marks a missing id. fromJson returns null when the parsed id is still this value, and
         * afterId keeps it when no following broadcast is known.
         */
        const val NO_ID: Long = -1

        /** leeres Array von Sendungen */
        val EMPTY: Array<Broadcast> = emptyArray()

        /**
         * Builds a filler entry for a channel gap between time and timeEnd (both in seconds) by
         * writing a JSON object and parsing it. The result therefore gets the same defaults as
         * real data: the partial bit 0x4000, the placeholder bit 0x8000 from isPlaceholder, and an
         * empty extra text.
         */
        @JvmStatic
        fun createPlaceHolderBroadcast(broadcastId: Long = -1, time: Int, timeEnd: Int, channelId: Int): Broadcast {
            val json = JSONObject()

            // The default -1 asks the database for a fresh id; any other value is reused as given.
            val placeHolderId = if (-1L == broadcastId) Database.getNextUnusedBroadcastId() else broadcastId
            // The JSON duration is in minutes and integer division drops leftover seconds. For
            // example, time 3600 and timeEnd 7230 give 60, and fromJson then rebuilds timeEnd as
            // 3600 + 3600 = 7200.
            val duration = (timeEnd - time) / 60

            json.put(PROP_S_ID, placeHolderId)
                .put(PROP_S_CHANNEL_ID, channelId)
                .put(PROP_S_TIME, time)
                .put(PROP_S_DURATION, duration)
                .put(PROP_S_TITLE, PLACEHOLDER_TITLE)
                .put(PROP_S_IS_PLACEHOLDER, true)

            // The parsed result keeps the JSON text in tmpJsonString, like fromJsonString does, so
            // that the Parcel and update code carry it along.
            val jsonStr = json.toString()
            return fromJson(JsonReader(jsonStr))!!.also { broadcast -> broadcast.tmpJsonString = json.toString() }
        }

        /**
         * Returns null for null input, and also when fromJson finds no object or no id. On success
         * the input text is stored in tmpJsonString.
         */
        @JvmStatic
        fun fromJsonString(json: String?): Broadcast? {
            return with(json) {
                if (this != null) {
                    val reader = JsonReader(this)
                    val broadcast = Broadcast.fromJson(reader)
                    broadcast?.apply { tmpJsonString = json }
                } else {
                    null
                }
            }
        }

        /**
         * Reads exactly one JSON object from the reader's current position and leaves the reader
         * after its closing brace. Keys may come in any order and are collected in local variables
         * first; derived values such as timeEnd and extra need several keys at once. Unknown keys
         * are logged and skipped, so new server fields do not break parsing.
         */
        @JvmStatic
        private fun fromJson(reader: JsonReader): Broadcast? {
            // return if no object begins
            if (!reader.optBeginObject()) {
                return null
            }

            // create temporary lists for rebroadcasts and VOD offers
            val reBroadcasts = ArrayList<FollowerBroadcast>()
            // Nested lists are collected here and copied into the new instance's own lists at the
            // end.
            val moreEpisodes = ArrayList<FollowerBroadcast>()
            val onDemandStreams = ArrayList<OfferItem>()
            val onDemandRents = ArrayList<OfferItem>()
            val onDemandBuys = ArrayList<OfferItem>()

            // temporary vars
            var id = NO_ID
            // Defaults used when a key is missing. time stays -1 only if the start key is absent
            // altogether; a present but unreadable value gives 0.
            var channelId = -1
            var flags = 0
            var genres = 0
            var rating = 0
            var time = -1
            var duration = 0
            var image: String? = null
            var imageDetail: String? = null
            var title: String? = null
            var genre: String? = null
            var country: String? = null
            var countryYear: String? = null
            var director: String? = null
            var actors: String? = null
            var description: String? = null
            var facts: String? = null
            var subTitle: String? = null
            var originalTitle: String? = null
            var movieId: String? = null
            var apaId: String? = null
            var extra: String? = null

            var ratingLevel = 0
            var ratingFun = 0
            var ratingThrill = 0
            var ratingAction = 0
            var ratingErotic = 0

            var afterId = NO_ID
            var afterTime = -1
            var afterTitle: String? = null

            // read all properties and values from JSON object and store them in temporary variables
            while (reader.hasNext()) {
                // A key that appears twice overwrites the earlier scalar value. Repeated list keys
                // append to the same list.
                val key = reader.nextName()
                when (key) {
                    // start
                    PROP_S_ID -> id = reader.optLong(NO_ID)
                    PROP_S_CHANNEL_ID -> channelId = reader.optInt(-1)
                    PROP_S_TIME -> time = reader.optInt(0).also { it % 60 }
                    // Minutes become seconds, and negative minutes are clamped to 0. For example,
                    // 45 becomes 2700, and -5 becomes 0.
                    PROP_S_DURATION -> duration = reader.optInt(0).coerceAtLeast(0).times(60)

                    // flags
                    PROP_S_IS_STEREO -> if (reader.optBoolean(false)) flags = flags or 0x4
                    // Each key whose value is true ORs its own bit into flags; false or missing
                    // leaves the bit clear. Bits 0x4000 (partial) and 0x8000 (placeholder) are
                    // read back by isPartial and isPlaceHolder, and bit 0x1 by isHighlight.
                    PROP_S_IS_DOLBY -> if (reader.optBoolean(false)) flags = flags or 0x8
                    PROP_S_IS_SUBTITLE -> if (reader.optBoolean(false)) flags = flags or 0x10
                    PROP_S_IS_LIVE -> if (reader.optBoolean(false)) flags = flags or 0x20
                    PROP_S_IS_WIDESCREEN -> if (reader.optBoolean(false)) flags = flags or 0x40
                    PROP_S_IS_BLACK_WHITE -> if (reader.optBoolean(false)) flags = flags or 0x80
                    PROP_S_IS_DUAL_CHANNEL -> if (reader.optBoolean(false)) flags = flags or 0x100
                    PROP_S_IS_HDTV -> if (reader.optBoolean(false)) flags = flags or 0x400
                    PROP_S_IS_NEW -> if (reader.optBoolean(false)) flags = flags or 0x200
                    PROP_S_IS_AUDIO_COMMENT -> if (reader.optBoolean(false)) flags = flags or 0x800
                    PROP_S_HAS_REBROADCAST -> if (reader.optBoolean(false)) flags = flags or 0x1000
                    PROP_S_HAS_GALLERY -> if (reader.optBoolean(false)) flags = flags or 0x2000
                    PROP_S_IS_VPS -> if (reader.optBoolean(false)) flags = flags or 0x10000
                    PROP_S_IS_PLACEHOLDER -> if (reader.optBoolean(false)) flags = flags or 0x8000
                    PROP_TMP_APA -> if (reader.optBoolean(false)) flags = flags or 0x20000
                    PROP_S_IS_OMU -> if (reader.optBoolean(false)) flags = flags or 0x2
                    PROP_S_IS_TIP -> if (reader.optBoolean(false)) flags = flags or 0x1

                    // ratings
                    PROP_S_RATING -> rating = reader.optInt(0)
                    // The sub-ratings are stored unchanged and exposed through the get_rating*
                    // methods.
                    PROP_RATING_LEVEL -> ratingLevel = reader.optInt(0)
                    PROP_RATING_FUN -> ratingFun = reader.optInt(0)
                    PROP_RATING_THRILL -> ratingThrill = reader.optInt(0)
                    PROP_RATING_ACTION -> ratingAction = reader.optInt(0)
                    PROP_RATING_EROTIC -> ratingErotic = reader.optInt(0)

                    // afterbroadcast
                    PROP_S_MORE_EPISODES -> if (!reader.optBeginArray()) continue else {
                        // Entries for which FollowerBroadcast.fromJson returns null are dropped.
                        // When the value is not an array, continue moves on to the next key
                        // without calling endArray.
                        while (reader.hasNext()) FollowerBroadcast.fromJson(reader)?.let { fb -> moreEpisodes.add(fb) }
                        reader.endArray()
                    }
                    // Same handling as moreEpisodes, but the entries go into reBroadcasts.
                    PROP_S_REBROADCASTS -> if (!reader.optBeginArray()) continue else {
                        while (reader.hasNext()) FollowerBroadcast.fromJson(reader)?.let { fb -> reBroadcasts.add(fb) }
                        reader.endArray()
                    }
                    PROP_AFTER_ID -> afterId = reader.optLong(NO_ID)
                    PROP_AFTER_TIME -> afterTime = reader.optInt(-1)
                    PROP_AFTER_TITLE -> afterTitle = reader.optString()


                    // info
                    PROP_S_TITLE -> title = reader.optString(null)
                    // Optional texts stay null when missing or given as null.
                    PROP_S_ORIGINAL_TITLE -> originalTitle = reader.optString(null)
                    PROP_S_IMAGE -> image = reader.optString(null)
                    PROP_S_IMAGE_DETAIL -> imageDetail = reader.optString(null)
                    PROP_S_SUBTITLE -> subTitle = reader.optString(null)
                    PROP_MOVIE_ID -> movieId = reader.optString(null)
                    PROP_APA_ID -> apaId = reader.optString(null)

                    // all about genres
                    PROP_S_GENRE ->  genre = reader.optString(null)
                    // Genre type numbers become a bitmask with bit (type - 1) per type. For
                    // example, [1, 3] gives 0b101 = 5; values outside 1..32 such as 0 or 33 are
                    // ignored, and duplicates set the same bit.
                    PROP_S_GENRE_TYPES -> if (!reader.optBeginArray()) continue else {
                        val imageTypes = mutableListOf<Int>()
                        while (reader.hasNext()) { imageTypes.add(reader.optInt(0)) }
                        reader.endArray()
                        // one bit per genre type 1..32
                        imageTypes.forEach { type -> if (type in 1..32) genres = genres or (1 shl (type - 1)) }
                    }

                    // country, year, director, actors
                    PROP_S_COUNTRY -> country = reader.optString(null)
                    PROP_S_YEAR -> countryYear = reader.optString(null)
                    PROP_S_DIRECTOR -> director = reader.optString(null)
                    PROP_S_ACTORS -> actors = reader.optString(null)

                    // texts
                    PROP_S_DESCRIPTION -> description = reader.optString(null)
                    // The claim text becomes extra. If it is null or blank, it is replaced further
                    // below by a text built from genre, country and year.
                    PROP_CLAIM -> extra = reader.optString()
                    PROP_S_FACTS -> facts = reader.optString(null)

                    // offers
                    PROP_VOD_OFFERS -> when {
                        // vodOffers is an object whose keys name the offer type; each type holds
                        // an array of offers parsed by OfferItem.fromJson with that type string.
                        !reader.optBeginObject() -> continue
                        else -> {
                            while (reader.hasNext()) when (val offerType = reader.nextName()) {
                                "stream" -> when {
                                    !reader.optBeginArray() -> continue
                                    else -> {
                                        while (reader.hasNext()) OfferItem.fromJson(reader, "stream")?.also { offer -> onDemandStreams.add(offer) }
                                        reader.endArray()
                                    }
                                }
                                "rent" -> when {
                                    !reader.optBeginArray() -> continue
                                    else -> {
                                        while (reader.hasNext()) OfferItem.fromJson(reader, "rent")?.also { offer -> onDemandRents.add(offer) }
                                        reader.endArray()
                                    }
                                }
                                "buy" -> when {
                                    !reader.optBeginArray() -> continue
                                    else -> {
                                        while (reader.hasNext()) OfferItem.fromJson(reader, "buy")?.also { offer -> onDemandBuys.add(offer) }
                                        reader.endArray()
                                    }
                                }
                                else -> {
                                    // Unknown offer types are logged and their value skipped, so
                                    // the remaining types in the object are still read.
                                    Log.w(TAG, "unused key found in Broadcast while reading offerTypes, key = $offerType")
                                    reader.skipValue()
                                }
                            }
                            reader.endObject()
                        }
                    }
                    else -> {
                        // skipValue consumes the value of the unknown key, so that the next
                        // nextName call lands on a name again.
                        Log.w(TAG, "unused key found in Broadcast, key = $key")
                        reader.skipValue()
                    }
                }
            }
            // Closes the object opened by optBeginObject; the reader then stands behind this
            // broadcast.
            reader.endObject()

            // invalid id
            if (NO_ID == id) {
                // Without an id the object is read completely but discarded, which keeps the
                // reader in step for the caller.
                return null
            }

            // remove line breaks from title
            val cleanTitle = title
                ?.replace("\r\n", " ")
                ?.replace("\n", " ")
                ?.replace("\r", " ")
            // End is exclusive. For example, time 72000 with duration 2700 gives timeEnd 74700,
            // the moment the next broadcast would start.
            val timeEnd = time + duration

            // might be updated
            flags = flags or 0x4000

            // without claim the extra text is built from genre, country and year
            if (extra.isNullOrBlank()) {
                // Joins the non-blank parts with ", ". For example, genre "Krimi", no country and
                // year "2001" give "Krimi, 2001"; if all three are blank, extra becomes "".
                extra = if (genre.isNullOrBlank()) "" else genre
                if (!country.isNullOrBlank()) extra = if (extra.isBlank()) country else "$extra, $country"
                if (!countryYear.isNullOrBlank()) extra = if (extra.isBlank()) countryYear else "$extra, $countryYear"
            }

            // create a new broadcast and assign the properties converted to expected format
            return Broadcast(id).also { broadcast ->

                broadcast.channelId = channelId
                // flags already contains the partial bit 0x4000 set above, so update() will accept
                // fuller data for this instance.
                broadcast.flags = flags
                broadcast.genres = genres
                broadcast.rating = rating

                broadcast.time = time
                broadcast.timeEnd = timeEnd

                broadcast.image = image
                broadcast.imageDetail = imageDetail
                broadcast.title = cleanTitle
                broadcast.genre = genre

                broadcast.countryYear = countryYear

                broadcast.director = director
                broadcast.actors = actors

                broadcast.description = description
                broadcast.facts = facts
                broadcast.subTitle = subTitle
                broadcast.originalTitle = originalTitle
                broadcast.movieId = movieId
                broadcast.apaId = apaId

                broadcast.ratingLevel = ratingLevel
                broadcast.ratingFun = ratingFun
                broadcast.ratingThrill = ratingThrill
                broadcast.ratingAction = ratingAction
                broadcast.ratingErotic = ratingErotic

                broadcast.afterId = afterId
                broadcast.afterTime = afterTime
                broadcast.afterTitle = afterTitle

                broadcast.extra = extra

                broadcast.reBroadcasts.addAll(reBroadcasts)
                broadcast.moreEpisodes.addAll(moreEpisodes)

                broadcast.onDemandStreams.addAll(onDemandStreams)
                broadcast.onDemandRents.addAll(onDemandRents)
                broadcast.onDemandBuys.addAll(onDemandBuys)
            }
        }

        /**
         * Formats a time in seconds as HH:mm in the remote calendar. For example, a time at 20:15
         * remote time gives "20:15". The result is interned, so equal strings share one instance.
         */
        @JvmStatic
        fun getNormalizedTimeString(timeInSec: Int) : String {
            val cal = TimeUtil.remoteCalendarInstance
            cal.timeInMillis = 1000L * timeInSec.toLong()
            return String.format(Locale.GERMAN, "%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE)).intern()
        }

        /**
         * Same as above, but as dd.MM.yyyy,HH:mm; Calendar.MONTH starts at 0, hence +1. toString
         * uses it for its debug output.
         */
        @JvmStatic
        fun getNormalizedDateTimeString(timeInSec: Int): String {
            val cal = TimeUtil.remoteCalendarInstance
            cal.timeInMillis = 1000L * timeInSec.toLong()
            return String.format(Locale.GERMAN, "%02d.%02d.%04d,%02d:%02d", cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH)+1, cal.get(Calendar.YEAR), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE)).intern()
        }

        /**
         * creator wird benötigt, damit „Broadcast“ als Parcelable genutzt werden kann
         */
        @JvmField
        val CREATOR: Parcelable.Creator<Broadcast> = object : Parcelable.Creator<Broadcast> {
            // Delegates to the Parcel constructor, which reads the fields in the order
            // writeToParcel writes them.
            override fun createFromParcel(parcel: Parcel): Broadcast {
                return Broadcast(parcel)
            }

            // Arrays made here start filled with null; the Parcelable framework fills them
            // afterwards.
            override fun newArray(size: Int): Array<Broadcast?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * JSON key names read by fromJson. Several are single letters, so changing one means
         * changing the server data as well.
         */
        private const val PROP_S_ID = "id"
        private const val PROP_S_TIME = "startTime"
        private const val PROP_S_DURATION = "duration"
        private const val PROP_S_CHANNEL_ID = "n"

        private const val PROP_S_IS_STEREO = "a"
        private const val PROP_S_IS_DOLBY = "b"
        private const val PROP_S_IS_SUBTITLE = "c"
        private const val PROP_S_IS_LIVE = "d"
        private const val PROP_S_IS_WIDESCREEN = "e"
        private const val PROP_S_IS_BLACK_WHITE = "f"
        private const val PROP_S_IS_DUAL_CHANNEL = "g"
        private const val PROP_S_IS_HDTV = "i"
        private const val PROP_S_IS_NEW = "j"
        private const val PROP_S_IS_AUDIO_COMMENT = "h"
        private const val PROP_S_HAS_REBROADCAST = "s"
        private const val PROP_S_HAS_GALLERY = "x"
        private const val PROP_S_IS_VPS = "isVPS"
        private const val PROP_S_IS_PLACEHOLDER = "isPlaceholder"
        private const val PROP_TMP_APA = "tmpApa"
        private const val PROP_S_IS_OMU = "isOmU"
        private const val PROP_S_IS_TIP = "isTip"

        private const val PROP_S_RATING = "k"
        private const val PROP_RATING_LEVEL = "ratingLevel"
        private const val PROP_RATING_FUN = "ratingFun"
        private const val PROP_RATING_THRILL = "ratingThrill"
        private const val PROP_RATING_ACTION = "ratingAction"
        private const val PROP_RATING_EROTIC = "ratingErotic"
        private const val PROP_S_MORE_EPISODES = "moreEpisodes"
        private const val PROP_AFTER_ID = "afterId"
        private const val PROP_AFTER_TIME = "afterTime"
        private const val PROP_AFTER_TITLE = "afterTitle"
        private const val PROP_S_REBROADCASTS = "rebroadcasts"

        private const val PROP_S_IMAGE = "l"
        private const val PROP_S_IMAGE_DETAIL = "w"
        private const val PROP_S_TITLE = "title"
        private const val PROP_S_ORIGINAL_TITLE = "origTitle"
        private const val PROP_S_GENRE = "t"
        private const val PROP_S_GENRE_TYPES = "m"

        private const val PROP_S_COUNTRY = "u"
        private const val PROP_S_YEAR = "v"
        private const val PROP_S_DIRECTOR = "q"
        private const val PROP_S_ACTORS = "r"

        private const val PROP_S_DESCRIPTION = "o"
        private const val PROP_CLAIM = "claim"
        private const val PROP_S_FACTS = "p"
        private const val PROP_S_SUBTITLE = "subTitle"

        private const val PROP_MOVIE_ID = "movieId"
        private const val PROP_APA_ID = "apaId"

        private const val PROP_VOD_OFFERS = "vodOffers"

        /**
         * Log tag for the warnings about unknown keys.
         */
        const val TAG = "Broadcast"

        /**
         * Titel einer Platzhaltersendung
         */
        const val PLACEHOLDER_TITLE = "Keine Sendungsinformationen"
    }

    // hier werden alle flags definiert, die einen boolschen Inhalt haben
    var flags = 0
        private set
    /**
     * Bitmask of genre types, bit (type - 1) for each type number 1..32 read from the genre-type
     * array.
     */
    var genres = 0
        private set
    var rating = 0
        private set

    /** start in seconds from 1970, basiert auf ‚Remote Time‘ */
    var time = -1
        private set
    /** end in seconds from 1970, basiert auf ‚Remote Time‘ (exklusiv, also nächste Sendung startet dann) */
    var timeEnd = -1
        private set

    /**
     * internal set lets code in the same module move the broadcast to another channel after
     * parsing.
     */
    var channelId = -1
        internal set

    /**
     * Filled from JSON or by setAfter; NO_ID means no following broadcast is known.
     */
    var afterId = NO_ID
        private set
    /**
     * These lists stay private and mutable. The get_* methods hand them out typed as List, and
     * update and the Parcel constructor refill them in place.
     */
    private val reBroadcasts = mutableListOf<FollowerBroadcast>()
    private val moreEpisodes = mutableListOf<FollowerBroadcast>()
    private val onDemandStreams = mutableListOf<OfferItem>()
    private val onDemandRents = mutableListOf<OfferItem>()
    private val onDemandBuys = mutableListOf<OfferItem>()

    /** Link zu einem Bild (url) **/
    var image: String? = null
        private set

    /** Link zum Detailbild (url) */
    var imageDetail: String? = null
        private set

    /* fakultative Infos */
    var title: String? = null
        private set

    /** Title bereinigt um SoftHyphens und Zeilenumbrüche */
    var titleClean: String? = null
        private set
        get() {
            // Computed lazily on first read and cached. update and setAfter reset or replace the
            // cached value, so it follows a changed title. A null title leaves the field null and
            // recomputes on every read.
            if (null == field)
                title?.let {
                    field = it.replace(TextLayoutHelper.SOFT_HYPHEN_SEQ, Helper.EMPTY_STRING)
                        .replace("\r\n", " ")
                        .replace('\r', ' ').replace('\n', ' ').intern()
                }
            return field
        }

    /**
     * Kept for display and for hasExtras; extra already contains it when no claim was given.
     */
    var genre: String? = null
        private set
    var countryYear: String? = null
        private set
    var director: String? = null
        private set
    var actors: String? = null
        private set
    var description: String? = null
        private set
    var facts: String? = null
        private set
    var subTitle: String? = null
        private set
    var originalTitle: String? = null
        private set
    var movieId: String? = null
        private set
    var apaId: String? = null
        private set
    /**
     * Either the claim text from JSON or the genre/country/year fallback built in fromJson.
     */
    var extra: String? = null
        private set

    /** Ratings */
    var ratingLevel = 0
        private set
    var ratingFun = 0
        private set
    var ratingThrill = 0
        private set
    var ratingAction = 0
        private set
    var ratingErotic = 0
        private set

    /**
     * Zeitstempel der nächsten Sendung
     */
    var afterTime = 0
        private set

    /** Titel der nächsten Sendung */
    var afterTitle: String? = null
        private set

    /** Titel der nächsten Sendung, bereinigt um SoftHyphens und Zeilenumbrüche */
    var afterTitleClean: String? = null
        private set
        get() {
            // Same lazy cache as titleClean, built from afterTitle. update resets it to null, and
            // setAfter copies the following broadcast's cached value.
            if (null == field)
                field = afterTitle
                    ?.replace(TextLayoutHelper.SOFT_HYPHEN_SEQ, Helper.EMPTY_STRING)
                    ?.replace("\r\n", " ")
                    ?.replace('\r', ' ')
                    ?.replace('\n', ' ')
                    ?.intern()
            return field
        }

    /**
     * Raw JSON the instance was parsed from. It is written to the Parcel and replaced by update,
     * so it follows the data currently held.
     */
    var tmpJsonString: String? = null

    /**
     * Reads in exactly the order writeToParcel writes. Any field added to one must be added at the
     * same position in the other, or every later value is misread.
     */
    constructor(parcel: Parcel) : this(parcel.readLong()) {
        channelId = parcel.readInt()
        flags = parcel.readInt()
        genres = parcel.readInt()
        rating = parcel.readInt()
        time = parcel.readInt()
        timeEnd = parcel.readInt()
        image = parcel.readString()
        imageDetail = parcel.readString()
        title = parcel.readString()
        genre = parcel.readString()
        countryYear = parcel.readString()
        director = parcel.readString()
        actors = parcel.readString()
        description = parcel.readString()
        facts = parcel.readString()
        subTitle = parcel.readString()
        originalTitle = parcel.readString()
        movieId = parcel.readString()
        apaId = parcel.readString()
        extra = parcel.readString()
        ratingLevel = parcel.readInt()
        ratingFun = parcel.readInt()
        ratingThrill = parcel.readInt()
        ratingAction = parcel.readInt()
        ratingErotic = parcel.readInt()
        afterId = parcel.readLong()
        afterTime = parcel.readInt()
        afterTitle = parcel.readString()
        tmpJsonString = parcel.readString()
        // One temporary list is reused for both follower lists. clear() runs after each copy, so
        // entries from reBroadcasts do not leak into moreEpisodes.
        val reflectBroadcasts = mutableListOf<FollowerBroadcast>()
        var classloader = FollowerBroadcast::class.java.classLoader
        var listLength = parcel.readInt()
        while (listLength-- > 0) {
            // Each list is written as a count followed by that many parcelables. The !! throws if
            // an entry cannot be read.
            reflectBroadcasts.add(parcel.readParcelable<FollowerBroadcast>(classloader)!!)
        }
        reBroadcasts.addAll(reflectBroadcasts)
        reflectBroadcasts.clear()
        listLength = parcel.readInt()
        while (listLength-- > 0) {
            reflectBroadcasts.add(parcel.readParcelable<FollowerBroadcast>(classloader)!!)
        }
        moreEpisodes.addAll(reflectBroadcasts)
        reflectBroadcasts.clear()

        // vod offers
        val reflectOffers = mutableListOf<OfferItem>()
        // The same count-then-items layout is used for the three offer lists: streams, rents and
        // buys.
        classloader = OfferItem::class.java.classLoader
        listLength = parcel.readInt()
        while (listLength-- > 0) {
            reflectOffers.add(parcel.readParcelable<OfferItem>(classloader)!!)
        }
        onDemandStreams.addAll(reflectOffers)
        reflectOffers.clear()
        listLength = parcel.readInt()
        while (listLength-- > 0) {
            reflectOffers.add(parcel.readParcelable<OfferItem>(classloader)!!)
        }
        onDemandRents.addAll(reflectOffers)
        reflectOffers.clear()
        listLength = parcel.readInt()
        while (listLength-- > 0) {
            reflectOffers.add(parcel.readParcelable<OfferItem>(classloader)!!)
        }
        onDemandBuys.addAll(reflectOffers)
        reflectOffers.clear()
    }

    /**
     * 0 means the Parcel contains no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The field order here defines the Parcel layout read back by the Parcel constructor; the five
     * lists follow the scalar fields, each as size plus items.
     */
    override fun writeToParcel(parcel: Parcel, parcelFlags: Int) {
        parcel.writeLong(id)
        parcel.writeInt(channelId)
        parcel.writeInt(flags)
        parcel.writeInt(genres)
        parcel.writeInt(rating)
        parcel.writeInt(time)
        parcel.writeInt(timeEnd)
        parcel.writeString(image)
        parcel.writeString(imageDetail)
        parcel.writeString(title)
        parcel.writeString(genre)
        parcel.writeString(countryYear)
        parcel.writeString(director)
        parcel.writeString(actors)
        parcel.writeString(description)
        parcel.writeString(facts)
        parcel.writeString(subTitle)
        parcel.writeString(originalTitle)
        parcel.writeString(movieId)
        parcel.writeString(apaId)
        parcel.writeString(extra)
        parcel.writeInt(ratingLevel)
        parcel.writeInt(ratingFun)
        parcel.writeInt(ratingThrill)
        parcel.writeInt(ratingAction)
        parcel.writeInt(ratingErotic)
        parcel.writeLong(afterId)
        parcel.writeInt(afterTime)
        parcel.writeString(afterTitle)
        parcel.writeString(tmpJsonString)

        // Follower and offer entries are written with the caller's flags, so they are nested
        // parcelables and not flattened.
        parcel.writeInt(reBroadcasts.size)
        for (broadcast in reBroadcasts)
            parcel.writeParcelable(broadcast, parcelFlags)

        parcel.writeInt(moreEpisodes.size)
        for (broadcast in moreEpisodes)
            parcel.writeParcelable(broadcast, parcelFlags)

        // vod offers
        parcel.writeInt(onDemandStreams.size)
        for (offer in onDemandStreams)
            parcel.writeParcelable(offer, parcelFlags)

        parcel.writeInt(onDemandRents.size)
        for (offer in onDemandRents)
            parcel.writeParcelable(offer, parcelFlags)

        parcel.writeInt(onDemandBuys.size)
        for (offer in onDemandBuys)
            parcel.writeParcelable(offer, parcelFlags)
    }

    /**
     * Copies all data from other only when both ids match and this instance is still partial;
     * otherwise nothing changes. flags is taken over from other as well, so the partial bit
     * afterwards equals the one of other. Returns this, so calls can be chained.
     */
    fun update(other: Broadcast): Broadcast {
        if (id == other.id && 0 != flags and 0x4000) {
            channelId = other.channelId
            flags = other.flags
            genres = other.genres
            rating = other.rating

            time = other.time
            // A zero-length source keeps the old end time. For example, if other has time ==
            // timeEnd == 72000, timeEnd keeps its previous value.
            if (other.time != other.timeEnd)
                timeEnd = other.timeEnd

            image = other.image
            imageDetail = other.imageDetail
            title = other.title
            // Resetting the cache makes the titleClean getter rebuild it from the new title on the
            // next read.
            titleClean = null
            genre = other.genre
            countryYear = other.countryYear
            director = other.director
            actors = other.actors
            description = other.description
            facts = other.facts
            subTitle = other.subTitle
            originalTitle = other.originalTitle
            movieId = other.movieId
            apaId = other.apaId
            extra = other.extra
            ratingLevel = other.ratingLevel
            ratingFun = other.ratingFun
            ratingThrill = other.ratingThrill
            ratingAction = other.ratingAction
            ratingErotic = other.ratingErotic
            afterId = other.afterId
            afterTime = other.afterTime
            afterTitle = other.afterTitle
            // Same for the following title's cache.
            afterTitleClean = null
            tmpJsonString = other.tmpJsonString
            // The lists are cleared and refilled, not replaced, so references already handed out
            // by the get_* methods see the new entries.
            reBroadcasts.clear()
            reBroadcasts.addAll(other.reBroadcasts)
            moreEpisodes.clear()
            moreEpisodes.addAll(other.moreEpisodes)
            onDemandStreams.clear()
            onDemandStreams.addAll(other.onDemandStreams)
            onDemandRents.clear()
            onDemandRents.addAll(other.onDemandRents)
            onDemandBuys.clear()
            onDemandBuys.addAll(other.onDemandBuys)
        }
        return this
    }

    // setzt das Partial-Flag auf false, merkt also mal, dass die Sendung
    // jetzt doch mit allen Daten gelesen wurde
    fun setFullData() {
        // Clears only bit 0x4000 and keeps all other flags. After this, update() ignores further
        // data for the instance.
        flags = flags and 0x4000.inv()
    }

    /**
     * Debug text showing id, title, start, end and partial state in the remote time zone.
     */
    override fun toString(): String {
        return "[id=$id, title=$title, time=${getNormalizedDateTimeString(time)}, end=${getNormalizedDateTimeString(timeEnd)}, isPartial=$isPartial]"
    }

    /**
     * normalisiertes Datum der Sendung als String ‚d.M‘
     */
    val normalizedDateString: String
        get() {
            // Day and month without leading zeros. For example, 5 March gives "5.3".
            val cal = TimeUtil.remoteCalendarInstance
            cal.timeInMillis = 1000L * time.toLong()
            return String.format(Locale.GERMAN, "%d.%d", cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH) + 1)
        }

    /**
     * normalisiertes Datum der Sendung als String ‚d.M. HH:mm‘
     */
    val normalizedDateTimeString: String
        get() {
            val cal = TimeUtil.remoteCalendarInstance
            cal.timeInMillis = 1000L * time.toLong()
            return String.format(Locale.GERMAN, "%d.%d. %02d:%02d", cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE))
        }

    /**
     * normalisiertes Datum der Sendung als String ‚d.M.yy‘
     */
    val normalizedDateYearString: String
        get() {
            val cal = TimeUtil.remoteCalendarInstance
            cal.timeInMillis = 1000L * time.toLong()
            // YEAR % 2000 gives a two-digit year only for 2000..2099. For example, 2023 becomes
            // 23, printed without padding, so 2005 prints as "5".
            return String.format(Locale.GERMAN, "%d.%d.%d", cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.YEAR) % 2000)
        }

    /**
     * normalisiertes Datum der Sendung als String ‚EEE, dd.MM.‘
     */
    val normalizedWeekdayMonthString: String
        get() {
            val cal = TimeUtil.remoteCalendarInstance
            cal.timeInMillis = 1000L * time.toLong()
            // The weekday name comes from the dateDayShort string array; TimeUtil.DAY_OF_WEEK
            // turns the Calendar weekday into the index for that array. Needs a context from
            // ContextProvider.
            return String.format(Locale.GERMAN, "%s, %02d.%02d.", ContextProvider.anyContext.resources.getStringArray(R.array.dateDayShort)[TimeUtil.DAY_OF_WEEK[cal.get(Calendar.DAY_OF_WEEK)]], cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH) + 1)
        }

    /**
     * Start as HH:mm, via the shared static formatter.
     */
    val normalizedTimeString: String
        get() = getNormalizedTimeString(time)

    /**
     * End as HH:mm. Since the end is exclusive, this is the start time of the next slot.
     */
    val normalizedTimeEndString: String
        get() = getNormalizedTimeString(timeEnd)

    /**
     * True if genre is set, or else if a year is set. Country does not count.
     */
    val hasExtras: Boolean
        get() = if (genre.isNullOrBlank()) !countryYear.isNullOrBlank() else true

    /**
     * Length in whole minutes, using integer division. For example, 72000 to 74700 gives 45.
     */
    val duration: Int
        get() = (timeEnd - time) / 60

    val hasValidTrailer: Boolean
        get() = if (apaId.isNullOrBlank()) {
            false
        } else {
            // A trailer counts as valid when apaId is set and either bit 0x20000 (from the tmpApa
            // key) is set, or the broadcast has not ended yet. The current time is in seconds,
            // compared with timeEnd.
            0 != flags and 0x20000 || (TimeUtil.remoteCalendarInstance.apply { timeInMillis = System.currentTimeMillis() }.timeInMillis / 1000L) < timeEnd
        }

    /**
     * flag „isPartial“
     */
    val isPartial: Boolean
        get() {
            // True while the broadcast was only read with partial data. Set by fromJson, cleared
            // by setFullData, taken from other by update.
            return flags and 0x4000 != 0
        }

    /**
     * getter für das Highlight-Flag
     */
    val isHighlight: Boolean
        get() = flags and 0x1 != 0

    /**
     * getter für das PlaceHolder-Flag
     */
    val isPlaceHolder: Boolean
        get() {
            // Bit 0x8000 is set from the isPlaceholder key, which createPlaceHolderBroadcast
            // always writes as true.
            return flags and 0x8000 != 0
        }

    /**
     * prüft, ob die Sendung im Zeitfenster des Zieltages läuft
     */
    fun runAtRelativeTimeHourMin(targetTimeInSec: Int, timeWindowStartInSec: Int, timeWindowEndInSec: Int): Boolean {
        // Decides whether the broadcast shows in a daily window of hours and minutes, moved onto
        // the day of targetTimeInSec. Empty or inverted times never match. Broadcasts of at least
        // 24 hours (1440 minutes) always match, whatever the window.
        if (time < timeEnd && duration > 0)
            if (duration >= 24*60) {
                return true
            } else {
                // Only the hour and minute of the window bounds are used; their dates are replaced
                // by the target day below.
                val startWindowCal = TimeUtil.remoteCalendarInstance
                startWindowCal.timeInMillis = timeWindowStartInSec * 1000L
                val endWindowCal = TimeUtil.remoteCalendarInstance
                endWindowCal.timeInMillis = timeWindowEndInSec * 1000L

                val paintWindowStartCal = TimeUtil.remoteCalendarInstance
                paintWindowStartCal.timeInMillis = targetTimeInSec * 1000L
                paintWindowStartCal.set(Calendar.HOUR_OF_DAY, startWindowCal.get(Calendar.HOUR_OF_DAY))
                paintWindowStartCal.set(Calendar.MINUTE, startWindowCal.get(Calendar.MINUTE))
                // Window times before 05:30 belong to the night after the target day, so they move
                // one day forward. For example, with target day the 10th, a window start of 02:00
                // becomes 02:00 on the 11th, while 20:00 stays on the 10th.
                if (startWindowCal.get(Calendar.HOUR_OF_DAY) < 5 || (startWindowCal.get(Calendar.HOUR_OF_DAY) == 5 && startWindowCal.get(Calendar.MINUTE) < 30)) {
                    // relative time is for current day, but should be next
                    paintWindowStartCal.add(Calendar.DAY_OF_MONTH, 1)
                }
                val paintWindowEndCal = TimeUtil.remoteCalendarInstance
                paintWindowEndCal.timeInMillis = targetTimeInSec * 1000L
                paintWindowEndCal.set(Calendar.HOUR_OF_DAY, endWindowCal.get(Calendar.HOUR_OF_DAY))
                paintWindowEndCal.set(Calendar.MINUTE, endWindowCal.get(Calendar.MINUTE))
                // The same 05:30 rule for the window end, so a window from 20:00 to 01:00 ends on
                // the following day.
                if (endWindowCal.get(Calendar.HOUR_OF_DAY) < 5 || (endWindowCal.get(Calendar.HOUR_OF_DAY) == 5 && endWindowCal.get(Calendar.MINUTE) < 30)) {
                    // relative time is for current day, but should be next
                    paintWindowEndCal.add(Calendar.DAY_OF_MONTH, 1)
                }

                // runs at window start
                if (time <= (paintWindowStartCal.timeInMillis / 1000) && timeEnd > paintWindowStartCal.timeInMillis / 1000) {
                    // Running at the window start: started at or before it and still running after
                    // it.
                    return true
                }
                // starts inside the window
                else if(time < (paintWindowEndCal.timeInMillis / 1000) && (time > (paintWindowStartCal.timeInMillis / 1000))) {
                    // Starting strictly after the window start and before its end. A broadcast
                    // starting exactly at the window end does not match.
                    return true
                }
            }
        return false
    }

    /**
     * liefert die Startposition relativ zur übergebenen Größe pro Stunde
     */
    fun getRelativeStartPositionInWindow(targetTimeInSec: Int, windowStart: Int, windowEnd: Int, hourSize: Int): Int {
        // Returns the pixel offset of the start from the window start, for hourSize pixels per
        // hour. Whole hours and the leftover seconds are scaled separately, which keeps the
        // product small. For example, a start 5400 s after the window with hourSize 100 gives
        // 1*100 + 1800*100/3600 = 150.
        val startWindowCal = TimeUtil.remoteCalendarInstance
        startWindowCal.timeInMillis = windowStart * 1000L

        val paintWindowStartCal = TimeUtil.remoteCalendarInstance
        paintWindowStartCal.timeInMillis = targetTimeInSec * 1000L
        paintWindowStartCal.set(Calendar.HOUR_OF_DAY, startWindowCal.get(Calendar.HOUR_OF_DAY))
        paintWindowStartCal.set(Calendar.MINUTE, startWindowCal.get(Calendar.MINUTE))
        // The same 05:30 next-day shift as in runAtRelativeTimeHourMin, so both methods place the
        // window on the same day.
        if (startWindowCal.get(Calendar.HOUR_OF_DAY) < 5 || (startWindowCal.get(Calendar.HOUR_OF_DAY) == 5 && startWindowCal.get(Calendar.MINUTE) < 30)) {
            // relative time is for current day, but should be next
            paintWindowStartCal.add(Calendar.DAY_OF_MONTH, 1)
        }

        // A start before the window gives a negative offset; div and rem both truncate toward
        // zero. For example, -5400 s gives -100 - 50 = -150.
        val windowTime = (paintWindowStartCal.timeInMillis / 1000).toInt()

        return (time - windowTime).div(3600).times(hourSize) + ((time - windowTime).rem(3600).times(hourSize))/3600
    }

    /**
     * Links this broadcast to the one that follows it. The cached clean title of after is copied,
     * so it is computed once on after.
     */
    fun setAfter(after: Broadcast) {
        afterId = after.id
        afterTime = after.time
        afterTitle = after.title
        afterTitleClean = after.titleClean
    }

    /**
     * ab hier nur Interface-Methoden von IViewableItem
     */
    override fun get_Id(): Long
        = this.id
    /**
     * The get_* methods below only hand out the fields and derived values above to IViewableItem
     * users.
     */
    override fun get_channelId(): Int
        = this.channelId
    override fun get_flags(): Int
        = this.flags
    override fun get_rating(): Int
        = this.rating
    override fun get_time(): Int
        = this.time
    override fun get_image(): String?
        = this.image
    override fun get_imageDetail(): String?
        = this.imageDetail
    override fun get_titleClean(): String?
        = this.titleClean
    override fun get_director(): String?
        = this.director
    override fun get_actors(): String?
        = this.actors
    override fun get_description(): String?
        = this.description
    override fun get_subTitle(): String?
        = this.subTitle
    override fun get_originalTitle(): String?
        = this.originalTitle
    override fun get_apaId(): String?
        = this.apaId
    override fun get_extra(): String?
        = this.extra
    override fun get_ratingLevel(): Int
        = this.ratingLevel
    override fun get_ratingFun(): Int
        = this.ratingFun
    override fun get_ratingThrill(): Int
        = this.ratingThrill
    override fun get_ratingAction(): Int
        = this.ratingAction

    /**
     * Broadcasts carry no USK rating, so this is always null.
     */
    override fun get_uskRating(): String?
        = null

    override fun get_hasExtras(): Boolean
        = hasExtras
    override fun get_duration(): Int
        = duration
    override fun get_hasValidTrailer(): Boolean
        = hasValidTrailer

    /**
     * The lists are returned as they are, not copied, and later update calls change them in place.
     */
    override fun get_hasRebroadcasts(): Boolean
        = reBroadcasts.isNotEmpty()
    override fun get_reBroadcastList(): List<FollowerBroadcast>
        = reBroadcasts

    /**
     * Broadcasts have no broadcast list of their own; a new empty list is returned on each call.
     */
    override fun get_hasBroadcasts(): Boolean
        = false
    override fun get_broadcastsList(): List<Long>
        = mutableListOf()
    override fun get_hasMoreEpisodes(): Boolean
        = moreEpisodes.isNotEmpty()
    override fun get_moreEpisodesList(): List<FollowerBroadcast>
        = moreEpisodes

    override fun get_onDemandStreamList(): List<OfferItem>
        = onDemandStreams
    override fun get_onDemandRentList(): List<OfferItem>
        = onDemandRents
    override fun get_onDemandBuyList(): List<OfferItem>
        = onDemandBuys

    /**
     * True if at least one of the three offer lists has an entry.
     */
    override fun get_hasAnyVodOffers(): Boolean
        = onDemandStreams.size > 0 || onDemandRents.size > 0 || onDemandBuys.size > 0

    /**
     * Accepts the same type names that fromJson reads from vodOffers; null or any other value
     * gives false.
     */
    override fun _hasVodOffersForType(id: String?): Boolean {
        return when(id) {
            "stream" -> onDemandStreams.size > 0
            "rent" -> onDemandRents.size > 0
            "buy" -> onDemandBuys.size > 0
            else -> false
        }
    }

    /**
     * Languages and resolutions are not carried by broadcasts: the lists are empty and the
     * has-flags are always false.
     */
    override fun get_languages(): List<String>
        = mutableListOf()

    override fun get_hasLanguages(): Boolean
        = false

    override fun get_resolutions(): List<String>
        = mutableListOf()

    override fun get_hasResolutions(): Boolean
        = false

}

/*
 * Holds one broadcast entry and moves it between three forms: channel, start and end in Unix
 * seconds, texts, genre bits, ratings, feature flags, follow-up airings and on-demand offers. A
 * streaming JsonReader constructor and a JSONObject constructor build entries from server JSON,
 * and both mark them with FLAG_IS_PARTIAL; update later copies a fuller entry with the same id
 * into a partial one. writeToParcel packs a subset of the fields into a size-prefixed binary
 * record whose times are minute offsets from a caller-given base. The Parcel constructor reads
 * that record back with the same base, and skip jumps over a record using only its header. The
 * remaining methods format times in BroadcastFactoryNG.REMOTE_TIME_ZONE and answer questions about
 * extras, offers and trailers.
 */
package de.evlator.gong.model.broadcast;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;

import de.evlator.gong.model.onDemand.OnDemandItem;
import de.evlator.util.Helper;
import de.evlator.util.JSONUtils;
import de.evlator.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All public fields are plain mutable state. Times are Unix seconds and always whole minutes after
 * either JSON constructor. timeEnd minus time is the duration in seconds.
 */
public class BroadcastNG {

    private static final String TAG = "BroadcastNG";

    /**
     * Shared zero-length arrays, so fields and getters can hand out an empty array instead of null
     * without allocating one per instance.
     */
    static final BroadcastNG EMPTY[] = {};
    static final FollowerBroadcast EMPTY_FOLLOWER[] = {};

    /**
     * Flag bits that survive a parcel round trip are bits 0 to 14, 16 and 17, which covers every
     * FLAG_* constant below including FLAG_IS_PARTIAL and FLAG_IS_TMP_APA; bit 15 is not used.
     * Because they stay below bit 18, they can share one int with the STORE_S_* bits at 20 and 24
     * to 31. For example, a stereo entry with a title writes 0x4 | 0x02000000.
     */
    private static final int FLAG_MASK = (1 << 0)
            | (1 << 1)
            | (1 << 2)
            | (1 << 3)
            | (1 << 4)
            | (1 << 5)
            | (1 << 6)
            | (1 << 7)
            | (1 << 8)
            | (1 << 9)
            | (1 << 10)
            | (1 << 11)
            | (1 << 12)
            | (1 << 13)
            | (1 << 14)
            | (1 << 16)
            | (1 << 17);

    public static final int FLAG_IS_TIP = 1 << 0;
    public static final int FLAG_IS_OMU = 1 << 1;
    public static final int FLAG_IS_STEREO = 1 << 2;
    public static final int FLAG_IS_DOLBY = 1 << 3;
    public static final int FLAG_IS_SUBTITLE = 1 << 4;
    public static final int FLAG_IS_LIVE = 1 << 5;
    public static final int FLAG_IS_WIDESCREEN = 1 << 6;
    public static final int FLAG_IS_BLACK_WHITE = 1 << 7;
    public static final int FLAG_IS_DUAL_CHANNEL = 1 << 8;
    public static final int FLAG_IS_NEW = 1 << 9;
    public static final int FLAG_IS_HDTV = 1 << 10;
    public static final int FLAG_IS_AUDIO_COMMENT = 1 << 11;
    public static final int FLAG_HAS_REBROADCAST = 1 << 12;
    public static final int FLAG_HAS_GALLERY = 1 << 13;

    /**
     * Set by both JSON constructors. update only merges into an entry that carries this bit, and
     * it copies the source's flags wholesale.
     */
    public static final int FLAG_IS_PARTIAL = 1 << 14;
    public static final int FLAG_IS_VPS = 1 << 16;
    /**
     * Bei Sendungen mit diesem Flag ist die ApaID nur bis zum Sendeende gültig.
     */
    public static final int FLAG_IS_TMP_APA = 1 << 17;

    /**
     * Presence bits for the optional strings in a parcel record: a set bit means that string
     * follows. The strings come in the order 0 to 8 below, and the Parcel constructor and
     * writeToParcel must both keep that order. STORE_S_7_FACTS is 1 << 31, the int sign bit.
     */
    private static final int STORE_S_0_IMAGE = 1 << 24;
    private static final int STORE_S_1_TITLE = 1 << 25;
    private static final int STORE_S_2_GENRE = 1 << 26;
    private static final int STORE_S_3_COUNTRY_YEAR = 1 << 27;
    private static final int STORE_S_4_DIRECTOR = 1 << 28;
    private static final int STORE_S_5_ACTORS = 1 << 29;
    private static final int STORE_S_6_DESCRIPTION = 1 << 30;
    private static final int STORE_S_7_FACTS = 1 << 31;
    private static final int STORE_S_8_APA_ID = 1 << 20;

    /**
     * Sentinel for a missing id in the JsonReader constructor, which throws if no id was read.
     */
    public static final long NO_ID = -1;

    private static final String PROP_S_ID = "id";
    private static final String PROP_S_DURATION = "duration";

    private static final String PROP_S_TIME = "startTime";
    private static final String PROP_S_MORE_EPISODES = "moreEpisodes";
    private static final String PROP_S_REBROADCASTS = "rebroadcasts";

    private static final String PROP_S_SUBTITLE = "subTitle";
    private static final String PROP_S_ORGTITLE = "origTitle";
    private static final String PROP_MOVIE_ID = "movieId";

    private static final String PROP_S_TITLE = "title";
    private static final String PROP_S_IS_TIP = "isTip";
    private static final String PROP_S_IS_OMU = "isOmU";
    private static final String PROP_S_IS_VPS = "isVPS";
    private static final String PROP_TMP_APA = "tmpApa";

    private static final String PROP_APA_ID = "apaId";

    private static final String PROP_RATING_ACTION = "ratingAction";
    private static final String PROP_RATING_LEVEL = "ratingLevel";
    private static final String PROP_RATING_FUN = "ratingFun";
    private static final String PROP_RATING_THRILL = "ratingThrill";
    private static final String PROP_RATING_EROTIC = "ratingErotic";

    private static final String PROP_VOD_OFFERS = "vodOffers";

    /**
     * Single-character JSON keys of the compact feed. The JsonReader constructor switches on the
     * char, while the JSONObject constructor looks them up through the interned one-letter String
     * forms.
     */
    private static final char PROP_C_IMAGE = 'l';
    private static final char PROP_C_IMAGE_DETAIL = 'w';
    private static final String PROP_S_IMAGE = String.valueOf(PROP_C_IMAGE).intern();
    private static final String PROP_S_IMAGE_DETAIL = String.valueOf(PROP_C_IMAGE_DETAIL).intern();
    private static final char PROP_C_RATING = 'k';
    private static final String PROP_S_RATING = String.valueOf(PROP_C_RATING).intern();
    private static final char PROP_C_CHANNEL_ID = 'n';
    private static final String PROP_S_CHANNEL_ID = String.valueOf(PROP_C_CHANNEL_ID).intern();

    private static final char PROP_C_DESCRIPTION = 'o';
    private static final char PROP_C_FACTS = 'p';
    private static final char PROP_C_DIRECTOR = 'q';
    private static final char PROP_C_ACTORS = 'r';
    private static final char PROP_C_GENRE_TYPES = 'm';
    private static final char PROP_C_GENRE = 't';
    private static final char PROP_C_COUNTRY = 'u';
    private static final char PROP_C_YEAR = 'v';

    private static final String PROP_S_DESCRIPTION = String.valueOf(PROP_C_DESCRIPTION).intern();
    private static final String PROP_S_FACTS = String.valueOf(PROP_C_FACTS).intern();
    private static final String PROP_S_DIRECTOR = String.valueOf(PROP_C_DIRECTOR).intern();
    private static final String PROP_S_ACTORS = String.valueOf(PROP_C_ACTORS).intern();
    private static final String PROP_S_GENRE_TYPES = String.valueOf(PROP_C_GENRE_TYPES).intern();
    private static final String PROP_S_GENRE = String.valueOf(PROP_C_GENRE).intern();
    private static final String PROP_S_COUNTRY = String.valueOf(PROP_C_COUNTRY).intern();
    private static final String PROP_S_YEAR = String.valueOf(PROP_C_YEAR).intern();

    private static final char PROP_C_IS_STEREO = 'a';
    private static final char PROP_C_IS_DOLBY = 'b';
    private static final char PROP_C_IS_SUBTITLE = 'c';
    private static final char PROP_C_IS_LIVE = 'd';
    private static final char PROP_C_IS_WIDESCREEN = 'e';
    private static final char PROP_C_IS_BLACK_WHITE = 'f';
    private static final char PROP_C_IS_DUAL_CHANNEL = 'g';
    private static final char PROP_C_IS_AUDIO_COMMENT = 'h';
    private static final char PROP_C_IS_HDTV = 'i';
    private static final char PROP_C_IS_NEW = 'j';
    private static final char PROP_C_HAS_REBROADCAST = 's';
    private static final char PROP_C_HAS_GALLERY = 'x';

    private static final String PROP_S_IS_STEREO = String.valueOf(PROP_C_IS_STEREO).intern();
    private static final String PROP_S_IS_DOLBY = String.valueOf(PROP_C_IS_DOLBY).intern();
    private static final String PROP_S_IS_SUBTITLE = String.valueOf(PROP_C_IS_SUBTITLE).intern();
    private static final String PROP_S_IS_LIVE = String.valueOf(PROP_C_IS_LIVE).intern();
    private static final String PROP_S_IS_WIDESCREEN = String.valueOf(PROP_C_IS_WIDESCREEN).intern();
    private static final String PROP_S_IS_BLACK_WHITE = String.valueOf(PROP_C_IS_BLACK_WHITE).intern();
    private static final String PROP_S_IS_DUAL_CHANNEL = String.valueOf(PROP_C_IS_DUAL_CHANNEL).intern();
    private static final String PROP_S_IS_AUDIO_COMMENT = String.valueOf(PROP_C_IS_AUDIO_COMMENT).intern();
    private static final String PROP_S_IS_HDTV = String.valueOf(PROP_C_IS_HDTV).intern();
    private static final String PROP_S_IS_NEW = String.valueOf(PROP_C_IS_NEW).intern();
    private static final String PROP_S_HAS_REBROADCAST = String.valueOf(PROP_C_HAS_REBROADCAST).intern();
    private static final String PROP_S_HAS_GALLERY = String.valueOf(PROP_C_HAS_GALLERY).intern();

    /**
     * Sender
     */
    public short channelId = (short) -1;

    /**
     * Sendung ID
     */
    public long id;

    /**
     * Sendebeginn in Sekunden seit 1970 (Unix-Zeit)
     */
    public int time;

    /**
     * Sendeende in Sekunden seit 1970 (Unix-Zeit)
     */
    public int timeEnd;

    /**
     * Sendebild
     */
    public String image;

    /**
     * Titel
     */
    public String title;

    /**
     * Subtitel
     */
    public String subTitle;

    /**
     * Originaltitel
     */
    public String origTitle;

    /**
     * Genre
     */
    public String genre;

    /**
     * Land, Jahr
     */
    public String countryYear;

    /**
     * Regisseur
     */
    public String director;

    /**
     * Schauspieler
     */
    public String actors;

    /**
     * Beschreibung
     */
    public String description;

    /**
     * Fakten
     */
    public String facts;

    /**
     * Genre-Typen (Bit-Flags)
     */
    public int genres;

    /**
     * Bewertung
     */
    public int rating;

    /**
     * Nachfolgende Ausstrahlungen der identischen Sendung
     */
    public FollowerBroadcast[] aRebroadcasts = EMPTY_FOLLOWER;

    /**
     * More related episodes
     */
    public FollowerBroadcast[] aMoreEpisodes = EMPTY_FOLLOWER;

    /**
     * Flags gemäß FLAG_IS_*
     */
    public int flags;

    /**
     * Zwischengespeicherter Wert von {@link #getExtra()}
     */
    private String extra;

    /**
     * Bewertung in Action
     */
    public int aRatingAction;

    /**
     * Bewertung in Niveau
     */
    public int aRatingLevel;

    /**
     * Bewertung in Unterhaltung
     */
    public int aRatingFun;

    /**
     * Bewertung in Spannung
     */
    public int aRatingThrill;

    /**
     * Bewertung in Erotik
     */
    public int aRatingErotic;

    /**
     * IDs der VOD Assets
     */
    public String movieId;
    /**
     * Trailer asset id. hasValidTrailer accepts it only when it is non-empty, and with
     * FLAG_IS_TMP_APA only until timeEnd.
     */
    public String apaId;
    /**
     * Set by both JSON constructors but not stored in the parcel record.
     */
    public String imageDetail;

    /**
     * On-demand offers by kind. Each stays null until the JSONObject constructor keeps at least
     * one offer of that kind, so readers must null-check, as hasAnyVodOffers and
     * hasVodOffersForType do.
     */
    public ArrayList<OnDemandItem.OfferItem> stream;
    public ArrayList<OnDemandItem.OfferItem> rent;
    public ArrayList<OnDemandItem.OfferItem> buy;

    /**
     * Reads one record laid out by writeToParcel. relTime must equal the base used when writing,
     * because times are stored as minute offsets from it. The header int holds channelId in its
     * upper 16 bits, where the arithmetic shift restores a negative id such as -1, and the body
     * size below, which is ignored here. id, subTitle, origTitle, imageDetail, movieId, ratings,
     * follow-ups and offers are not in the record and keep their defaults.
     */
    BroadcastNG(final Parcel parcel, final int relTime) {
        channelId = (short) (parcel.readInt() >> 16);
        final int time = parcel.readInt();
        // The low 15 bits are the offset in minutes and bit 15 is its sign. With relTime 1000000,
        // low half 0x8002 gives 2 * -60 + 1000000 = 999880, and 0x003C gives 3600 + 1000000. The
        // high half is the duration in minutes, so 90 adds 5400 seconds for timeEnd.
        this.time = (time & 0x7fff) * ((time & 0x8000) == 0? 60: -60) + relTime;
        this.timeEnd = this.time + (time >> 16) * 60;

        genres = parcel.readInt();
        rating = parcel.readInt();
        final int v = parcel.readInt();
        // Strips the STORE_S_* presence bits so only flag bits remain in flags; FLAG_IS_PARTIAL
        // already lies inside FLAG_MASK.
        flags = v & (FLAG_MASK | FLAG_IS_PARTIAL);
        // Strings are read in exactly the order writeToParcel writes them. Interning lets equal
        // texts across many entries share one String instance.
        if ((v & STORE_S_0_IMAGE) != 0) {
            image = parcel.readString().intern();
        }
        if ((v & STORE_S_1_TITLE) != 0) {
            title = parcel.readString().intern();
        }
        if ((v & STORE_S_2_GENRE) != 0) {
            genre = parcel.readString().intern();
        }
        if ((v & STORE_S_3_COUNTRY_YEAR) != 0) {
            countryYear = parcel.readString().intern();
        }
        if ((v & STORE_S_4_DIRECTOR) != 0) {
            director = parcel.readString().intern();
        }
        if ((v & STORE_S_5_ACTORS) != 0) {
            actors = parcel.readString().intern();
        }
        if ((v & STORE_S_6_DESCRIPTION) != 0) {
            description = parcel.readString().intern();
        }
        if ((v & STORE_S_7_FACTS) != 0) {
            facts = parcel.readString().intern();
        }
        if ((v & STORE_S_8_APA_ID) != 0) {
            apaId = parcel.readString().intern();
        }
    }

    /**
     * Parses one compact broadcast object from a stream. id, startTime and duration are required;
     * if any is missing, IllegalStateException is thrown after the object is consumed. All other
     * keys are optional, and unknown ones are skipped, including the one-letter genre-type key.
     * The result is always marked FLAG_IS_PARTIAL.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public BroadcastNG(final JsonReader reader) throws Exception {
        // Country and year arrive as separate keys in any order, so they are buffered here and
        // joined after the loop.
        String cn = null;
        String cy = null;
        long id = NO_ID;
        // -1 marks time and duration as not yet seen. Negative values from the input are also
        // rejected by the check below.
        int time = -1;
        int dur = -1;
        reader.beginObject();
        while (reader.hasNext()) {
            final String name = reader.nextName();
            // One-letter names go through the char switch; longer names fall through to the string
            // comparisons.
            if (name.length() == 1) {
                switch (name.charAt(0)) {
                    case PROP_C_IS_STEREO:
                        // A false value leaves the bit clear. Flags are only ORed in, so a later
                        // false for the same key does not clear an earlier true.
                        if (JSONUtils.getBoolean(reader, false)) {
                            flags |= FLAG_IS_STEREO;
                        }
                        break;
                    case PROP_C_IS_DOLBY:
                        if (JSONUtils.getBoolean(reader, false)) {
                            flags |= FLAG_IS_DOLBY;
                        }
                        break;
                    case PROP_C_IS_SUBTITLE:
                        if (JSONUtils.getBoolean(reader, false)) {
                            flags |= FLAG_IS_SUBTITLE;
                        }
                        break;
                    case PROP_C_IS_LIVE:
                        if (JSONUtils.getBoolean(reader, false)) {
                            flags |= FLAG_IS_LIVE;
                        }
                        break;
                    case PROP_C_IS_WIDESCREEN:
                        if (JSONUtils.getBoolean(reader, false)) {
                            flags |= FLAG_IS_WIDESCREEN;
                        }
                        break;
                    case PROP_C_IS_BLACK_WHITE:
                        if (JSONUtils.getBoolean(reader, false)) {
                            flags |= FLAG_IS_BLACK_WHITE;
                        }
                        break;
                    case PROP_C_IS_DUAL_CHANNEL:
                        if (JSONUtils.getBoolean(reader, false)) {
                            flags |= FLAG_IS_DUAL_CHANNEL;
                        }
                        break;
                    case PROP_C_IS_AUDIO_COMMENT:
                        if (JSONUtils.getBoolean(reader, false)) {
                            flags |= FLAG_IS_AUDIO_COMMENT;
                        }
                        break;
                    case PROP_C_IS_HDTV:
                        if (JSONUtils.getBoolean(reader, false)) {
                            flags |= FLAG_IS_HDTV;
                        }
                        break;
                    case PROP_C_IS_NEW:
                        if (JSONUtils.getBoolean(reader, false)) {
                            flags |= FLAG_IS_NEW;
                        }
                        break;
                    case PROP_C_HAS_REBROADCAST:
                        if (JSONUtils.getBoolean(reader, false)) {
                            flags |= FLAG_HAS_REBROADCAST;
                        }
                        break;
                    case PROP_C_HAS_GALLERY:
                        if (JSONUtils.getBoolean(reader, false)) {
                            flags |= FLAG_HAS_GALLERY;
                        }
                        break;
                    case PROP_C_IMAGE:
                        image = JSONUtils.getStringOrNull(reader);
                        break;
                    case PROP_C_RATING:
                        rating = JSONUtils.getInt(reader, 0);
                        break;
                    case PROP_C_CHANNEL_ID:
                        channelId = JSONUtils.getShort(reader, (short) -1);
                        break;
                    case PROP_C_DESCRIPTION:
                        description = JSONUtils.getStringOrNull(reader);
                        break;
                    case PROP_C_FACTS:
                        facts = JSONUtils.getStringOrNull(reader);
                        break;
                    case PROP_C_DIRECTOR:
                        director = JSONUtils.getStringOrNull(reader);
                        break;
                    case PROP_C_ACTORS:
                        actors = JSONUtils.getStringOrNull(reader);
                        break;
                    case PROP_C_GENRE:
                        genre = JSONUtils.getStringOrNull(reader);
                        break;
                    case PROP_C_COUNTRY:
                        cn = JSONUtils.getStringOrNull(reader);
                        break;
                    case PROP_C_YEAR:
                        cy = JSONUtils.getStringOrNull(reader);
                        break;
                    case PROP_C_IMAGE_DETAIL:
                        imageDetail = JSONUtils.getStringOrNull(reader);
                        break;
                    // Every unhandled key must still consume its value, or the reader would be out
                    // of step at the next name.
                    default:
                        reader.skipValue();
                }
            } else if (PROP_S_ID.contentEquals(name)) {
                // JsonReader's nextLong and nextInt throw on a non-numeric value such as null,
                // which aborts parsing of the whole entry.
                id = reader.nextLong();
            } else if (PROP_S_DURATION.contentEquals(name)) {
                dur = reader.nextInt();
            } else if (PROP_S_TIME.contentEquals(name)) {
                time = reader.nextInt();
            } else if (PROP_S_TITLE.contentEquals(name)) {
                // A JSON null leaves title null. Otherwise "&shy;" entities are stripped and the
                // result trimmed, and the null check covers a value that selectNotEmpty rejected.
                if (reader.peek() != JsonToken.NULL) {
                    title = Helper.selectNotEmpty(reader.nextString());
                    if (title != null) {
                        title = Helper.selectNotEmpty(title.replace("&shy;", "").trim());
                    }
                } else {
                    reader.nextNull();
                }
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        // The check runs after endObject, so the reader is already past this object when it is
        // rejected.
        if (id == NO_ID || time < 0 || dur < 0) {
            throw new IllegalStateException("broadcast data incomplete");
        }

        // Country "D" and year "2010" give "D 2010". Only one of them gives that value alone, and
        // neither leaves countryYear null.
        if (cn != null && cy != null) {
            countryYear = cn + " " + cy;
        } else if (cn != null) {
            countryYear = cn;
        } else if (cy != null) {
            countryYear = cy;
        }

        this.id = id;
        // Rounds the start down to a whole minute, matching the minute resolution of the parcel
        // record. startTime 3725 becomes 3720, and duration 45 then gives timeEnd 3720 + 2700 =
        // 6420.
        this.time = time - time % 60;
        this.timeEnd = this.time + dur * 60;

        flags |= FLAG_IS_PARTIAL;
    }

    /**
     * Builds a detailed entry from a JSONObject. Only id is required, because JSONObject.get
     * throws JSONException when it is missing; every other value falls back to 0, null or an empty
     * array. The result is also marked FLAG_IS_PARTIAL. Unlike the stream constructor, it reads
     * subtitle, original title, movie and trailer ids, the tip, OmU, VPS and temporary-trailer
     * flags, sub-ratings, genre types, follow-up airings and on-demand offers.
     */
    BroadcastNG(final JSONObject o) throws JSONException {
        id = JSONUtils.toLong(o.get(PROP_S_ID));

        channelId = JSONUtils.toShort(o.opt(PROP_S_CHANNEL_ID), (short) -1);
        time = JSONUtils.toInt(o.opt(PROP_S_TIME), 0);
        // Floors the start to a whole minute. For a negative value the remainder is negative too,
        // so -59 - (-59) = 0.
        time -= time % 60;

        // A negative duration is clamped to zero, so timeEnd is never before time. update treats
        // the end of such a zero-length entry as unknown.
        timeEnd = time + Math.max(0, JSONUtils.toInt(o.opt(PROP_S_DURATION), 0)) * 60;

        image = Helper.selectNotEmpty(JSONUtils.optString(o, PROP_S_IMAGE));
        imageDetail = Helper.selectNotEmpty(JSONUtils.optString(o, PROP_S_IMAGE_DETAIL));
        description = Helper.selectNotEmpty(JSONUtils.optString(o, PROP_S_DESCRIPTION));
        facts = Helper.selectNotEmpty(JSONUtils.optString(o, PROP_S_FACTS));
        actors = Helper.selectNotEmpty(JSONUtils.optString(o, PROP_S_ACTORS));
        director = Helper.selectNotEmpty(JSONUtils.optString(o, PROP_S_DIRECTOR));
        rating = JSONUtils.toInt(o.opt(PROP_S_RATING), 0);

        // Each boolean key maps to one FLAG_* bit, and FLAG_IS_PARTIAL is set unconditionally.
        flags = (JSONUtils.optBoolean(o, PROP_S_IS_STEREO)? FLAG_IS_STEREO: 0)
                | (JSONUtils.optBoolean(o, PROP_S_IS_DOLBY)? FLAG_IS_DOLBY: 0)
                | (JSONUtils.optBoolean(o, PROP_S_IS_SUBTITLE)? FLAG_IS_SUBTITLE: 0)
                | (JSONUtils.optBoolean(o, PROP_S_IS_LIVE)? FLAG_IS_LIVE: 0)
                | (JSONUtils.optBoolean(o, PROP_S_IS_WIDESCREEN)? FLAG_IS_WIDESCREEN: 0)
                | (JSONUtils.optBoolean(o, PROP_S_IS_BLACK_WHITE)? FLAG_IS_BLACK_WHITE: 0)
                | (JSONUtils.optBoolean(o, PROP_S_IS_DUAL_CHANNEL)? FLAG_IS_DUAL_CHANNEL: 0)
                | (JSONUtils.optBoolean(o, PROP_S_IS_NEW)? FLAG_IS_NEW: 0)
                | (JSONUtils.optBoolean(o, PROP_S_IS_HDTV)? FLAG_IS_HDTV: 0)
                | (JSONUtils.optBoolean(o, PROP_S_IS_AUDIO_COMMENT)? FLAG_IS_AUDIO_COMMENT: 0)
                | (JSONUtils.optBoolean(o, PROP_S_HAS_REBROADCAST)? FLAG_HAS_REBROADCAST: 0)
                | (JSONUtils.optBoolean(o, PROP_S_HAS_GALLERY)? FLAG_HAS_GALLERY: 0)
                | FLAG_IS_PARTIAL
                | (JSONUtils.optBoolean(o, PROP_S_IS_TIP)? FLAG_IS_TIP: 0)
                | (JSONUtils.optBoolean(o, PROP_S_IS_OMU)? FLAG_IS_OMU: 0)
                | (JSONUtils.optBoolean(o, PROP_S_IS_VPS)? FLAG_IS_VPS: 0)
                | (JSONUtils.optBoolean(o, PROP_TMP_APA)? FLAG_IS_TMP_APA: 0);

        genre = Helper.selectNotEmpty(JSONUtils.optString(o, PROP_S_GENRE));
        title = Helper.selectNotEmpty(JSONUtils.optString(o, PROP_S_TITLE));
        subTitle = Helper.selectNotEmpty(JSONUtils.optString(o, PROP_S_SUBTITLE));
        origTitle = Helper.selectNotEmpty(JSONUtils.optString(o, PROP_S_ORGTITLE));
        movieId = Helper.selectNotEmpty(JSONUtils.optString(o, PROP_MOVIE_ID));
        apaId = Helper.selectNotEmpty(JSONUtils.optString(o, PROP_APA_ID));

        // Same soft-hyphen stripping as the stream constructor: " Wetter&shy;bericht " becomes
        // "Wetterbericht".
        if (title != null) {
            title = Helper.selectNotEmpty(title.replace("&shy;", "").trim());
        }

        // Country and year are joined with a space when both exist; otherwise countryYear is
        // whichever one is present.
        countryYear = Helper.selectNotEmpty(JSONUtils.optString(o, PROP_S_COUNTRY));

        String year = Helper.selectNotEmpty(JSONUtils.optString(o, PROP_S_YEAR));
        if (year != null) {
            if (countryYear != null) {
                countryYear += " " + year;
            } else {
                countryYear = year;
            }
        }

        // Each genre type from 1 to 32 sets bit (type - 1) in genres, so [1, 3] gives 0b101 = 5
        // and 32 sets bit 31, the sign bit. Values outside that range are ignored. A non-numeric
        // entry makes getInt throw JSONException out of the constructor.
        JSONArray genresArray = o.optJSONArray(PROP_S_GENRE_TYPES);

        int genreType;
        if (genresArray != null && genresArray.length() > 0) {
            int length = genresArray.length();
            for (int i = 0; i < length; i++) {
                genreType = genresArray.getInt(i);
                if (genreType > 0 && genreType <= 32) {
                    this.genres |= (1 << (genreType - 1));
                }
            }
        }

        JSONArray rebroadcastsArray = o.optJSONArray(PROP_S_REBROADCASTS);
        JSONObject item;

        if (rebroadcastsArray != null && rebroadcastsArray.length() > 0) {
            // The array is sized to the input length, so entries line up with input positions. A
            // non-object item, or one lacking a required key, throws JSONException out of the
            // constructor.
            aRebroadcasts = new FollowerBroadcast[rebroadcastsArray.length()];
            for (int i = 0; i < rebroadcastsArray.length(); i++) {
                item = rebroadcastsArray.getJSONObject(i);
                if (item != null) {
                    aRebroadcasts[i] = new FollowerBroadcast(item);
                }
            }
        }

        JSONArray moreEpisodesArray = o.optJSONArray(PROP_S_MORE_EPISODES);
        if (moreEpisodesArray != null && moreEpisodesArray.length() > 0) {
            // Same handling as the rebroadcast array above.
            aMoreEpisodes = new FollowerBroadcast[moreEpisodesArray.length()];
            for (int i = 0; i < moreEpisodesArray.length(); i++) {
                item = moreEpisodesArray.getJSONObject(i);
                if (item != null) {
                    aMoreEpisodes[i] = new FollowerBroadcast(item);
                }
            }
        }

        aRatingAction = JSONUtils.toInt(o.opt(PROP_RATING_ACTION), 0);
        aRatingLevel = JSONUtils.toInt(o.opt(PROP_RATING_LEVEL), 0);
        aRatingFun = JSONUtils.toInt(o.opt(PROP_RATING_FUN), 0);
        aRatingThrill = JSONUtils.toInt(o.opt(PROP_RATING_THRILL), 0);
        aRatingErotic = JSONUtils.toInt(o.opt(PROP_RATING_EROTIC), 0);

        //parse vod offers
        if (o.has(PROP_VOD_OFFERS)) {
            try {
                JSONObject offers = o.getJSONObject(PROP_VOD_OFFERS);
                if (offers.has("stream")) {
                    try {
                        JSONArray streamArray = offers.getJSONArray("stream");
                        for (int i = 0, len = streamArray.length(); i < len; i++) {
                            // Offers for which fromObjectNoThrow returns null are dropped. The
                            // list is created lazily on the first kept offer, so an array with no
                            // usable offers leaves the field null.
                            OnDemandItem.OfferItem offer = OnDemandItem.OfferItem.fromObjectNoThrow(streamArray.getJSONObject(i), "stream");
                            if (offer != null) {
                                if (stream == null) {
                                    stream = new ArrayList<>();
                                }
                                stream.add(offer);
                            }
                        }
                    } catch (JSONException je) {
                        Log.e(TAG, "Error parsing stream data from object");
                    }
                }

                if (offers.has("rent")) {
                    try {
                        JSONArray rentArray = offers.getJSONArray("rent");
                        for (int i = 0, len = rentArray.length(); i < len; i++) {
                            OnDemandItem.OfferItem offer = OnDemandItem.OfferItem.fromObjectNoThrow(rentArray.getJSONObject(i), "rent");
                            if (offer != null) {
                                if (rent == null) {
                                    rent = new ArrayList<>();
                                }
                                rent.add(offer);
                            }
                        }
                    } catch (JSONException je) {
                        Log.e(TAG, "Error parsing rent data from object");
                    }
                }

                if (offers.has("buy")) {
                    try {
                        JSONArray buyArray = offers.getJSONArray("buy");
                        for (int i = 0, len = buyArray.length(); i < len; i++) {
                            OnDemandItem.OfferItem offer = OnDemandItem.OfferItem.fromObjectNoThrow(buyArray.getJSONObject(i), "buy");
                            if (offer != null) {
                                if (buy == null) {
                                    buy = new ArrayList<>();
                                }
                                buy.add(offer);
                            }
                        }
                    } catch (JSONException je) {
                        Log.e(TAG, "Error parsing buy data from object");
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "Error parsing detail info");
                e.printStackTrace();
            }
        }

        // Interning shares equal texts across entries; movieId and apaId are left as parsed.
        if (image != null) {
            image = image.intern();
        }
        if (imageDetail != null) {
            imageDetail = imageDetail.intern();
        }
        if (title != null) {
            title = title.intern();
        }
        if (genre != null) {
            genre = genre.intern();
        }
        if (countryYear != null) {
            countryYear = countryYear.intern();
        }
        if (director != null) {
            director = director.intern();
        }
        if (actors != null) {
            actors = actors.intern();
        }
        if (description != null) {
            description = description.intern();
        }
        if (facts != null) {
            facts = facts.intern();
        }
        if (subTitle != null) {
            subTitle = subTitle.intern();
        }
        if (origTitle != null) {
            origTitle = origTitle.intern();
        }
    }


    /**
     * Advances past one record without decoding it. Reading the header int moves 4 bytes, and its
     * lower 16 bits give the body length that writeToParcel stored. The instance's fields are not
     * touched.
     */
    void skip(final Parcel parcel) {
        final int n = parcel.readInt() & 0xffff;
        parcel.setDataPosition(parcel.dataPosition() + n);
    }

    /**
     * Writes the record the Parcel constructor reads, using relTime as the base. The body goes
     * after a 4-byte placeholder; once its length is known, the header overwrites the placeholder
     * and the position returns to the end, so the next record starts right after. The length is
     * kept in 16 bits, so skip steps correctly only over bodies shorter than 65536 bytes.
     */
    void writeToParcel(final Parcel parcel, final int relTime) {
        parcel.writeInt(0); // Platzhalter für die Größe, wird unten ausgefüllt
        final int start = parcel.dataPosition();

        // Zeit seit 1970 ist zu groß für den Datentyp, kürzen
        final int dur = (timeEnd - time) / 60;
        // The high half holds the duration in minutes and the low half the distance from relTime
        // in minutes, with 0x8000 marking a start before relTime. With relTime 1000000, time
        // 999880 and timeEnd 1005280, dur is 90 and the low half 2 | 0x8000, giving 0x005A8002.
        // The offset must stay below 32768 minutes to keep clear of the sign bit, and leftover
        // seconds are dropped.
        parcel.writeInt((dur << 16)
                | (time < relTime? (relTime - time) / 60 | 0x8000: (time - relTime) / 60));

        parcel.writeInt(genres);
        parcel.writeInt(rating);

        // Flag bits and string presence bits share this int. The STORE_S_* bits follow from which
        // strings are non-null, so the strings below must be written in this same order and only
        // when non-null.
        final int v = (flags & FLAG_MASK)
                | (image != null ? STORE_S_0_IMAGE : 0)
                | (title != null ? STORE_S_1_TITLE : 0)
                | (genre != null ? STORE_S_2_GENRE : 0)
                | (countryYear != null ? STORE_S_3_COUNTRY_YEAR : 0)
                | (director != null ? STORE_S_4_DIRECTOR : 0)
                | (actors != null ? STORE_S_5_ACTORS : 0)
                | (description != null ? STORE_S_6_DESCRIPTION : 0)
                | (facts != null ? STORE_S_7_FACTS : 0)
                | (apaId != null ? STORE_S_8_APA_ID : 0);

        parcel.writeInt(v);
        if (image != null) {
            parcel.writeString(image);
        }
        if (title != null) {
            parcel.writeString(title);
        }
        if (genre != null) {
            parcel.writeString(genre);
        }
        if (countryYear != null) {
            parcel.writeString(countryYear);
        }
        if (director != null) {
            parcel.writeString(director);
        }
        if (actors != null) {
            parcel.writeString(actors);
        }
        if (description != null) {
            parcel.writeString(description);
        }
        if (facts != null) {
            parcel.writeString(facts);
        }
        if (apaId != null) {
            parcel.writeString(apaId);
        }

        // n is the body length. Stepping back n + 4 lands on the placeholder; after the header is
        // written the position is at start, and adding n returns to the end of the body. channelId
        // goes into the upper half, so channel 7 with a 120-byte body gives 0x00070078.
        final int n = parcel.dataPosition() - start;
        parcel.setDataPosition(parcel.dataPosition() - n - 4);
        parcel.writeInt((n & 0xffff) | (channelId << 16));
        parcel.setDataPosition(parcel.dataPosition() + n);
    }

    /**
     * Formats day and month without padding in the remote time zone, so 5 March gives "5.3.". time
     * * 1000L multiplies in long, so the Unix seconds do not overflow int.
     */
    public String getNormalizedDateString() {
        final Calendar calendar = Calendar.getInstance(BroadcastFactoryNG.REMOTE_TIME_ZONE);
        calendar.setTimeInMillis(time * 1000L);
        return String.format(Locale.GERMAN, "%d.%d.",
                calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH) + 1);
    }

    /**
     * Adds a zero-padded 24-hour time, as in "5.3. 08:05".
     */
    public String getNormalizedDateTimeString() {
        final Calendar calendar = Calendar.getInstance(BroadcastFactoryNG.REMOTE_TIME_ZONE);
        calendar.setTimeInMillis(time * 1000L);
        return String.format(Locale.GERMAN,
                "%d.%d. %02d:%02d",
                calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
    }

    /**
     * The year is taken modulo 2000 without padding, so 2015 gives "5.3.15" and 2005 gives
     * "5.3.5".
     */
    public String getNormalizedDateYearString() {
        final Calendar calendar = Calendar.getInstance(BroadcastFactoryNG.REMOTE_TIME_ZONE);
        calendar.setTimeInMillis(time * 1000L);
        return String.format(Locale.GERMAN,
                "%d.%d.%d",
                calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.YEAR) % 2000);
    }

    public String getNormalizedTimeString() {
        return getNormalizedTimeString(time);
    }

    /**
     * Formats any Unix-seconds value as HH:mm in the remote time zone. The result is interned, so
     * repeated calls for the same minute return one shared String.
     */
    public static String getNormalizedTimeString(final int time) {
        final Calendar calendar = Calendar.getInstance(BroadcastFactoryNG.REMOTE_TIME_ZONE);
        calendar.setTimeInMillis(time * 1000L);
        return String.format(Locale.GERMAN,
                "%02d:%02d",
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)).intern();
    }

    /**
     * Same format as getNormalizedTimeString, applied to timeEnd and not interned.
     */
    public String getNormalizedTimeEndString() {
        final Calendar calendar = Calendar.getInstance(BroadcastFactoryNG.REMOTE_TIME_ZONE);
        calendar.setTimeInMillis(timeEnd * 1000L);
        return String.format(Locale.GERMAN,
                "%02d:%02d",
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
    }

    /**
     * Tests the same two fields that getExtra combines, without building or caching the text.
     */
    public boolean hasExtra() {
        return genre != null || countryYear != null;
    }

    /**
     * Joins genre and countryYear with ", " as in "Krimi, D 2010", returns the one that is
     * present, or returns Helper.EMPTY_STRING when neither is. The result is cached in extra on
     * the first call and not recomputed. A later change to genre or countryYear, for example
     * through update, therefore does not show up here.
     */
    public String getExtra() {
        if (extra == null) {
            if (genre != null && countryYear != null) {
                extra = (genre + ", " + countryYear).intern();
            } else if (genre != null) {
                extra = genre;
            } else if (countryYear != null) {
                extra = countryYear;
            } else {
                extra = Helper.EMPTY_STRING;
            }
        }
        return extra;
    }

    /**
     * Minutes, rounded down: an end 5430 seconds after the start gives 90.
     */
    public int getDuration() {
        return (timeEnd - time) / 60;
    }

    /**
     * Aktualisiere einen unvollständigen Datensatz mit dem gegebenen Datensatz
     */
    BroadcastNG update(final BroadcastNG broadcast) {
        // Merges only when the ids match and this entry is still partial; otherwise this is
        // returned unchanged. channelId, time, facts, flags, genre, title, genres, rating,
        // follow-up arrays, sub-ratings and the offer lists are replaced outright, even with null
        // or zero. image, imageDetail, description, actors, director, countryYear, subTitle and
        // origTitle are replaced only by non-null values. Because flags are copied, the result is
        // partial exactly when the source was.
        if (id == broadcast.id && (flags & FLAG_IS_PARTIAL) != 0) {
            channelId = broadcast.channelId;
            time = broadcast.time;
            // A zero-length source keeps this entry's end, since the JSONObject constructor yields
            // timeEnd == time when no duration is given.
            if (broadcast.timeEnd != broadcast.time) {
                timeEnd = broadcast.timeEnd;
            }
            if (broadcast.image != null) {
                image = broadcast.image;
            }
            if (broadcast.imageDetail != null) {
                imageDetail = broadcast.imageDetail;
            }
            if (broadcast.description != null) {
                description = broadcast.description;
            }
            facts = broadcast.facts;
            if (broadcast.actors != null) {
                actors = broadcast.actors;
            }
            if (broadcast.director != null) {
                director = broadcast.director;
            }
            flags = broadcast.flags;
            genre = broadcast.genre;
            title = broadcast.title;
            if (broadcast.countryYear != null) {
                countryYear = broadcast.countryYear;
            }
            genres = broadcast.genres;
            rating = broadcast.rating;
            aRebroadcasts = broadcast.aRebroadcasts;
            aMoreEpisodes = broadcast.aMoreEpisodes;
            if (broadcast.subTitle != null) {
                subTitle = broadcast.subTitle;
            }
            if (broadcast.origTitle != null) {
                origTitle = broadcast.origTitle;
            }
            aRatingErotic = broadcast.aRatingErotic;
            aRatingThrill = broadcast.aRatingThrill;
            aRatingFun = broadcast.aRatingFun;
            aRatingAction = broadcast.aRatingAction;
            aRatingLevel = broadcast.aRatingLevel;
            rent = broadcast.rent;
            buy = broadcast.buy;
            stream = broadcast.stream;
        }
        return this;
    }

    /**
     * Used for log output and formatted in the remote time zone, as in "[id=42, time=5.3. 20:15,
     * end=21:45]".
     */
    @Override
    public String toString() {
        return "[id=" + id + ", time=" + getNormalizedDateTimeString()
                +", end=" + getNormalizedTimeEndString() + "]";
    }

    /**
     * Returns the shared empty array for null or empty, so callers can iterate without a null
     * check.
     */
    public FollowerBroadcast[] getRebroadcasts() {
        return aRebroadcasts != null && aRebroadcasts.length > 0? aRebroadcasts: EMPTY_FOLLOWER;
    }

    public FollowerBroadcast[] getMoreEpisodes() {
        return aMoreEpisodes != null && aMoreEpisodes.length > 0? aMoreEpisodes: EMPTY_FOLLOWER;
    }

    /**
     * True when at least one of the three lists holds an offer.
     */
    public boolean hasAnyVodOffers() {
        return (stream != null && stream.size() > 0) || (buy != null && buy.size() > 0) || (rent != null && rent.size() > 0);
    }

    /**
     * Accepts only the keys used when parsing offers, "stream", "buy" and "rent". Null, empty or
     * any other type yields false.
     */
    public boolean hasVodOffersForType(final String type) {
        if (type == null || type.length() <= 0) {
            return false;
        }
        if ("stream".equals(type)) {
            return stream != null && stream.size() > 0;
        } else if ("buy".equals(type)) {
            return buy != null && buy.size() > 0;
        } else if ("rent".equals(type)) {
            return rent != null && rent.size() > 0;
        }
        return false;
    }

    /**
     * A non-empty apaId counts as valid at any time unless FLAG_IS_TMP_APA is set; in that case it
     * counts only while the broadcast has not ended. The Calendar's time zone does not affect
     * getTimeInMillis, so serverTime is the current Unix time in seconds. For example, timeEnd
     * 1005280 against now 1005000 returns true.
     */
    public boolean hasValidTrailer() {
        if (TextUtils.isEmpty(apaId)) {
            return false;
        }
        if ((flags & FLAG_IS_TMP_APA) == 0) {
            // ApaID unveränderbar
            return true;
        }
        final Calendar CALENDAR = Calendar.getInstance(BroadcastFactoryNG.REMOTE_TIME_ZONE);
        CALENDAR.setTimeInMillis(System.currentTimeMillis());
        final int serverTime = (int) (CALENDAR.getTimeInMillis() / 1000);
        return this.timeEnd > serverTime;
    }

    /**
     * Reference to another airing. As an inner, non-static class, each instance holds a reference
     * to the BroadcastNG that created it.
     */
    public class FollowerBroadcast {
        public long id;
        public short channelId;
        public int time;
        public String subTitle;

        /**
         * broadcastId, stationId and timestamp are required: JSONObject.get throws JSONException
         * when any is missing, which aborts the enclosing BroadcastNG constructor. subTitle is
         * optional.
         */
        FollowerBroadcast(final JSONObject o) throws JSONException {
            id = JSONUtils.toLong(o.get("broadcastId"));
            channelId = JSONUtils.toShort(o.get("stationId"));
            time = JSONUtils.toInt(o.get("timestamp"));
            subTitle = Helper.selectNotEmpty(JSONUtils.optString(o, "subTitle"));
        }
    }
}

/*
 * Parses one on-demand title from a backend JSON object into public fields, offers grouped by
 * type, language and resolution lists, and broadcast ids. Only the "id" key is required: every
 * other key falls back to a default, and a broken offers, languages, resolutions or broadcasts
 * section is logged and skipped without failing the item. The offer and list fields stay null
 * until a first entry is added, so the has... helpers test for both null and empty. getImageUrl
 * joins a relative image path onto the image server held by OnDemandOverseer, and equals compares
 * only identifying and header fields.
 */
package de.evlator.gong.model.onDemand;

import android.net.Uri;
import android.support.annotation.Nullable;

import de.evlator.util.Helper;
import de.evlator.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Encapsulates an ondemand item from the backend
public class OnDemandItem {

    private static final String TAG = "OnDemandItem";


    /**
     * Keys read from the item object, from its nested offers object and from each offer entry; the
     * offer arrays themselves are keyed by the OfferType constants instead.
     */
    private static final String PROP_ID = "id";
    private static final String PROP_GENRE_ID = "genreId";
    private static final String PROP_RATING = "rating";
    private static final String PROP_YEAR = "year";
    private static final String PROP_TITLE = "title";
    private static final String PROP_SUB_TITLE = "subTitle";
    private static final String PROP_IMAGE = "pic";
    private static final String PROP_AVAILABLE_TYPES_COUNT = "availableTypesCount";
    private static final String PROP_OFFERS = "offers";
    private static final String PROP_COUNTRY = "country";
    private static final String PROP_EPISODE = "episode";
    private static final String PROP_SEASON = "season";
    private static final String PROP_IS_TIP = "isTip";
    private static final String PROP_IS_NEW = "isNew";
    private static final String PROP_IS_HDTV = "isHdTv";
    private static final String PROP_DESCRIPTION = "text";
    private static final String PROP_ORIGINAL_TITLE = "originalTitle";
    private static final String PROP_DIRECTORS = "directors";
    private static final String PROP_ACTORS = "actors";
    private static final String PROP_RATING_LEVEL = "ratingLevel";
    private static final String PROP_RATING_FUN = "ratingFun";
    private static final String PROP_RATING_THRILL = "ratingThrill";
    private static final String PROP_RATING_ACTION = "ratingAction";
    private static final String PROP_RATING_EROTIC = "ratingErotic";
    private static final String PROP_EPISODE_COUNT = "episodeCnt";
    private static final String PROP_AGE_RATING = "ageRating";
    private static final String PROP_APA_ID = "apaId";
    private static final String PROP_LANGUAGES = "languages";
    private static final String PROP_RESOLUTIONS = "resolutions";
    private static final String PROP_BROADCASTS = "broadcasts";
    private static final String PROP_LINK = "link";
    private static final String PROP_PRICE = "price";
    private static final String PROP_PROVIDER_ID = "providerId";
    private static final String PROP_GENRE_TYPE_ID = "genreTypeId";


    /**
     * One viewing or purchase option for a title; OnDemandItem builds these while parsing its
     * offers section and passes the key of the array being read as the offer type.
     */
    public static class OfferItem {

        OfferItem(JSONObject object, String offerType) throws JSONException {
            // providerId is required: without it getInt throws, fromObjectNoThrow returns null and
            // the offer is left out.
            this.providerId = object.getInt(PROP_PROVIDER_ID);
            this.offerTypeId = offerType;
            // A missing link becomes null.
            this.link = object.optString(PROP_LINK, null);
            // A missing or unreadable price becomes 0, so it reads the same as a price of zero;
            // the double is narrowed to float.
            this.price = (float)object.optDouble(PROP_PRICE, 0.0);
        }


        /**
         * Returns null instead of throwing; the item constructor skips null results.
         */
        public static OfferItem fromObjectNoThrow(JSONObject object, String offerType) {

            OfferItem result = null;

            try {
                result = new OfferItem(object, offerType);

            } catch (JSONException e) {
                Log.e(TAG, "Error parsing OfferItem from Object");
            }
            return result;
        }


        /**
         * Set from the caller's argument; the item constructor passes TYPE_STREAM, TYPE_RENT or
         * TYPE_BUY to match the list the offer goes into.
         */
        public String offerTypeId;

        public int providerId;

        public String link;

        public float price;

    }


    /**
     * Required; also the only input to hashCode and the one key hasItem matches on.
     */
    public long id;

    /**
     * -1 when absent, the same default as genreTypeId, year, season, episode, episodeCount and
     * ageRating.
     */
    public int genreId;

    /**
     * 0 when absent, like the five ratingX sub-scores.
     */
    public int rating;

    public int year;

    public String title;

    public String subTitle;

    /**
     * Raw value, which may be a path relative to the image server; read through getImageUrl rather
     * than directly.
     */
    private String image;

    /**
     * Read from inside the offers object, not from the item; stays 0 when either the offers object
     * or the count is missing.
     */
    public int availableTypeCount;

    public String country;

    public int episode;

    public int season;

    public boolean isTip;

    public boolean isNew;

    public boolean isHdTv;

    public String description;

    public String originalTitle;

    public String directors;

    public String actors;

    public int ratingLevel;

    public int ratingFun;

    public int ratingThrill;

    public int ratingAction;

    public int ratingErotic;

    public int episodeCount;

    public int ageRating;

    public String apaId;

    public int genreTypeId;

    /**
     * The stream, rent and buy lists stay null until the first valid offer of that type is parsed,
     * so null means no offers of that type.
     */
    public ArrayList<OfferItem> stream;

    public ArrayList<OfferItem> rent;

    public ArrayList<OfferItem> buy;

    /**
     * Holds non-empty strings only; null when the array is missing or yields none.
     */
    public ArrayList<String> availableLanguages;

    /**
     * Same rules as availableLanguages.
     */
    public ArrayList<String> availableResolutions;

    /**
     * Broadcast ids; null when the array is missing or no entry could be read.
     */
    public ArrayList<Long> broadcasts;


    private OnDemandItem(JSONObject object) throws JSONException {

        // The only call here whose exception leaves the constructor: every later read uses an
        // opt... default or sits in its own catch, so a readable id is enough for an item.
        this.id = object.getLong(PROP_ID);
        this.genreId = object.optInt(PROP_GENRE_ID, -1);
        this.genreTypeId = object.optInt(PROP_GENRE_TYPE_ID, -1);
        this.rating = object.optInt(PROP_RATING, 0);
        this.year = object.optInt(PROP_YEAR, -1);
        // Text fields default to null before being passed through Helper.selectNotEmpty.
        this.title = Helper.selectNotEmpty(object.optString(PROP_TITLE, null));
        this.subTitle = Helper.selectNotEmpty(object.optString(PROP_SUB_TITLE, null));
        this.image = Helper.selectNotEmpty(object.optString(PROP_IMAGE, null));
        this.country = Helper.selectNotEmpty(object.optString(PROP_COUNTRY, null));
        this.season = object.optInt(PROP_SEASON, -1);
        this.episode = object.optInt(PROP_EPISODE, -1);
        // The three flags default to false.
        this.isTip = object.optBoolean(PROP_IS_TIP, false);
        this.isNew = object.optBoolean(PROP_IS_NEW, false);
        this.isHdTv = object.optBoolean(PROP_IS_HDTV, false);
        this.description = Helper.selectNotEmpty(object.optString(PROP_DESCRIPTION, null));
        this.originalTitle = Helper.selectNotEmpty(object.optString(PROP_ORIGINAL_TITLE, null));
        this.directors = Helper.selectNotEmpty(object.optString(PROP_DIRECTORS, null));
        this.actors = Helper.selectNotEmpty(object.optString(PROP_ACTORS, null));
        this.ratingLevel = object.optInt(PROP_RATING_LEVEL, 0);
        this.ratingFun = object.optInt(PROP_RATING_FUN, 0);
        this.ratingThrill = object.optInt(PROP_RATING_THRILL, 0);
        this.ratingAction = object.optInt(PROP_RATING_ACTION, 0);
        this.ratingErotic = object.optInt(PROP_RATING_EROTIC, 0);
        this.episodeCount = object.optInt(PROP_EPISODE_COUNT, -1);

        this.ageRating = object.optInt(PROP_AGE_RATING, -1);
        this.apaId = Helper.selectNotEmpty(object.optString(PROP_APA_ID, null));


        // A failure reading "offers" itself, for example when it isn't an object, skips all three
        // offer types; each type also has its own catch, so one malformed array doesn't cost the
        // others.
        if (object.has(PROP_OFFERS)) {

            try {

                JSONObject offerObject = object.getJSONObject(PROP_OFFERS);
                this.availableTypeCount = offerObject.optInt(PROP_AVAILABLE_TYPES_COUNT, 0);

                if (offerObject.has(OfferType.TYPE_STREAM)) {

                    try {

                        JSONArray offersArr = offerObject.getJSONArray(OfferType.TYPE_STREAM);
                        final int max = offersArr.length();
                        // If getJSONObject(i) throws, the catch below ends this loop; offers added
                        // before the bad entry are kept.
                        for (int i = 0; i < max; i++) {

                            // An entry lacking providerId yields null and is skipped, and the loop
                            // goes on.
                            OfferItem item = OfferItem.fromObjectNoThrow(offersArr.getJSONObject(i), OfferType.TYPE_STREAM);

                            if (item != null) {

                                // Created lazily so that an array with no valid offers leaves the
                                // field null.
                                if (this.stream == null) {
                                    this.stream = new ArrayList<OfferItem>();
                                }
                                this.stream.add(item);
                            }
                        }

                    } catch (JSONException e) {
                        Log.e(TAG, "Error parsing stream data from object");
                    }
                }


                if (offerObject.has(OfferType.TYPE_RENT)) {

                    try {

                        JSONArray offersArr = offerObject.getJSONArray(OfferType.TYPE_RENT);
                        final int max = offersArr.length();
                        // Same handling as streams: bad entries are skipped, and a throw ends the
                        // loop but keeps earlier offers.
                        for (int i = 0; i < max; i++) {
                            OfferItem item = OfferItem.fromObjectNoThrow(offersArr.getJSONObject(i), OfferType.TYPE_RENT);

                            if (item != null) {

                                if (this.rent == null) {
                                    this.rent = new ArrayList<OfferItem>();
                                }
                                this.rent.add(item);
                            }
                        }

                    } catch (JSONException e) {
                        Log.e(TAG, "Error parsing rent data from object");
                    }
                }


                if (offerObject.has(OfferType.TYPE_BUY)) {

                    try {

                        JSONArray offersArr = offerObject.getJSONArray(OfferType.TYPE_BUY);
                        final int max = offersArr.length();
                        // Same handling as streams and rents.
                        for (int i = 0; i < max; i++) {
                            OfferItem item = OfferItem.fromObjectNoThrow(offersArr.getJSONObject(i), OfferType.TYPE_BUY);
                            if (item != null) {

                                if (this.buy == null) {
                                    this.buy = new ArrayList<OfferItem>();
                                }
                                this.buy.add(item);
                            }
                        }

                    } catch (JSONException e) {
                        Log.e(TAG, "Error parsing buy data from object");
                    }
                }

            } catch (JSONException e) {
                Log.e(TAG, "Error parsing detail info");
                e.printStackTrace();
            }
        }


        if (object.has(PROP_LANGUAGES)) {

            try {
                JSONArray languageArr = object.getJSONArray(PROP_LANGUAGES);
                final int max = languageArr.length();
                for (int i = 0; i < max; i++) {
                    // The try sits inside the loop, so an element that can't be read as a string
                    // is logged and the loop moves on to the next one.
                    try {
                        String language = languageArr.getString(i);
                        // Empty strings are dropped, and the list is created only on the first
                        // kept entry.
                        if (language != null && language.length() > 0) {
                            if (this.availableLanguages == null) {
                                this.availableLanguages = new ArrayList<String>();
                            }
                            this.availableLanguages.add(language);
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "Error parsing available languages from array");
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "Error parsing available languages array from object");
            }
        }


        if (object.has(PROP_RESOLUTIONS)) {

            try {
                // Same per-element rules as languages: unreadable elements are skipped one by one,
                // and empty strings are dropped.
                JSONArray languageArr = object.getJSONArray(PROP_RESOLUTIONS);
                final int max = languageArr.length();
                for (int i = 0; i < max; i++) {
                    try {
                        String resolution = languageArr.getString(i);
                        if (resolution != null && resolution.length() > 0) {
                            if (this.availableResolutions == null) {
                                this.availableResolutions = new ArrayList<String>();
                            }
                            this.availableResolutions.add(resolution);
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "Error parsing available availableResolutions from array");
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "Error parsing available availableResolutions array from object");
            }
        }


        if (object.has(PROP_BROADCASTS)) {

            try {

                JSONArray jsonArray = object.getJSONArray(PROP_BROADCASTS);

                final int max = jsonArray.length();
                for (int i = 0; i < max; i++) {

                    // optLong returns -1 for an entry that can't be read as a number, and -1 also
                    // marks entries to skip, so a literal -1 id is dropped too.
                    long broadcastId = jsonArray.optLong(i, -1);

                    if (broadcastId != -1) {

                        if (this.broadcasts == null) {
                            this.broadcasts = new ArrayList<Long>();
                        }
                        this.broadcasts.add(broadcastId);
                    }
                }

            } catch (JSONException e) {

                e.printStackTrace();
                Log.e(TAG, "Error parsing broadcast array from object");
            }
        }
    }


    /**
     * Lets JSONException from a missing or unreadable id reach the caller.
     */
    public static OnDemandItem fromObject(@Nullable JSONObject object) throws JSONException {
        return new OnDemandItem(object);
    }


    /**
     * Returns null both for a null object and for a failed parse, so callers must test the result.
     */
    public static OnDemandItem fromObjectNoThrow(@Nullable JSONObject object) {

        OnDemandItem result = null;

        try {
            if (object != null) {
                result = new OnDemandItem(object);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error creating OnDemandItem");
        }

        return result;
    }

    /**
     * Matches on id only, not on full equals: an item with the same id but another title still
     * counts as present. Returns false for a null item, a null list or an empty list.
     */
    public static boolean hasItem(OnDemandItem item, ArrayList<OnDemandItem> items) {

        if (item != null && items != null && items.size() > 0) {

            for (OnDemandItem onDemandItem : items) {

                if (onDemandItem.id == item.id) {
                    return true;
                }
            }
        }

        return false;
    }




    /**
     * True when at least one of the three offer lists has an entry.
     */
    public boolean hasAnyOffers() {

        return (stream != null && stream.size() > 0)
                || (buy != null && buy.size() > 0)
                || (rent != null && rent.size() > 0);
    }


    /**
     * Only the three OfferType constants are recognised; an unknown, null or empty type gives
     * false.
     */
    public boolean hasOffersForType(String type) {

        boolean result = false;

        if (type != null && type.length() > 0) {

            if (OfferType.TYPE_STREAM.equals(type)) {

                result = (stream != null && stream.size() > 0);

            } else if (OfferType.TYPE_BUY.equals(type)) {

                result = (buy != null && buy.size() > 0);

            } else if (OfferType.TYPE_RENT.equals(type)) {

                result = (rent != null && rent.size() > 0);
            }
        }
        return result;
    }


    /**
     * Absolute http or https values are returned unchanged; anything else is treated as a path
     * under OnDemandOverseer.sImageServer. Returns null when Helper.ensureValidString rejects the
     * stored value or no image server is set. For example, "/posters/1.jpg" becomes the server URL
     * with posters/1.jpg appended.
     */
    public String getImageUrl() {

        String result = null;

        if (Helper.ensureValidString(image)) {

            if (image.startsWith("http://") || image.startsWith("https://")) {

                result = image;

            } else {

                // sImageServer is static state in OnDemandOverseer; until it is set, relative
                // images produce no URL.
                if (OnDemandOverseer.sImageServer != null) {

                    String path = image;

                    // appendEncodedPath adds the slash itself, so a leading one is taken off.
                    if (path.startsWith("/")) {

                        path = path.substring(1);
                    }

                    result = Uri.parse(OnDemandOverseer.sImageServer).buildUpon().appendEncodedPath(path).toString();
                }
            }
        }
        return result;
    }


    /**
     * Builds "Folge <episode>" with an optional "/<episodeCount>" and " | Staffel <season>", each
     * added only when positive; returns null unless episode is positive. For example, episode 3,
     * episodeCount 10 and season 2 give "Folge 3/10 | Staffel 2", while episode 3 with both others
     * at -1 gives "Folge 3".
     */
    @Nullable
    public String getEpisodeString() {

        String result = null;


        if (this.episode > 0) {

            StringBuilder builder = new StringBuilder("Folge ");
            builder.append(this.episode);

            if (this.episodeCount > 0) {
                builder.append('/');
                builder.append(this.episodeCount);
            }

            if (this.season > 0) {
                if (builder.length() > 0) {
                    builder.append(" | ");
                }
                builder.append("Staffel ");
                builder.append(this.season);
            }

            result = builder.toString();
        }

        return result;
    }


    /**
     * Compares id, genre ids, rating, year, title, subtitle, image and country; offers, lists,
     * flags and the other descriptive fields are ignored.
     */
    @Override
    public boolean equals(Object item) {

        boolean result = (item instanceof OnDemandItem);
        if (result) {
            OnDemandItem onDemandObject = (OnDemandItem)item;

            result = this.id == onDemandObject.id
                    && this.genreId == onDemandObject.genreId
                    && this.genreTypeId == onDemandObject.genreTypeId
                    && this.rating == onDemandObject.rating
                    && this.year == onDemandObject.year
                    && Helper.equals(this.title, onDemandObject.title)
                    && Helper.equals(this.subTitle, onDemandObject.subTitle)
                    && Helper.equals(this.image, onDemandObject.image)
                    && Helper.equals(this.country, onDemandObject.country);
        }

        return result;
    }


    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XOR-ing its high and low halves, the value
        // Long.hashCode gives; items equal under equals share an id, so they hash alike.
        return (int)(this.id ^ (this.id >>> 32));
    }


    /**
     * A null list and an empty list both mean no broadcasts.
     */
    public boolean hasBroadcasts() {
        return this.broadcasts != null && this.broadcasts.size() > 0;
    }


    /**
     * Zero-length array; since it can't hold anything, one instance can be shared.
     */
    static final OnDemandItem[] EMPTY = new OnDemandItem[0];

}

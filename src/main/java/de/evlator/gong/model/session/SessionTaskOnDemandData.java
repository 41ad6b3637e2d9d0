/*
 * Parses the on-demand configuration response: image server and provider base path strings plus
 * seven filter lists for offer types, languages, providers, genres, categories, sort fields and
 * resolutions. onProcess reads the lists in that order, and the package-visible getters hand them
 * out afterwards. Each entry goes through its type's fromObjectNoThrow factory and is dropped when
 * that returns null, so one rejected entry does not fail the task. A missing array or an element
 * that is not an object ends parsing, which is logged and sets FailureProcessing. Lists read
 * before that point keep what they got.
 */
package de.evlator.gong.model.session;

import android.support.annotation.NonNull;

import de.evlator.gong.model.onDemand.Category;
import de.evlator.gong.model.onDemand.FilterBase;
import de.evlator.gong.model.onDemand.Language;
import de.evlator.gong.model.onDemand.OfferType;
import de.evlator.gong.model.onDemand.OnDemandGenre;
import de.evlator.gong.model.onDemand.Provider;
import de.evlator.gong.model.onDemand.Quality;
import de.evlator.gong.model.onDemand.SortField;
import de.evlator.io.StreamUtil;
import de.evlator.net.http.HttpClientTask;
import de.evlator.net.http.HttpClientTaskState;
import de.evlator.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

class SessionTaskOnDemandData extends HttpClientTask {

    private static final String PROP_PROVIDERS = "providers";
    private static final String PROP_OFFER_TYPES = "offerTypes";
    private static final String PROP_LANGUAGES = "languages";
    private static final String PROP_GENRES = "genres";
    private static final String PROP_CATEGORIES = "filters";
    private static final String PROP_SORT_FIELDS = "sortFields";
    private static final String PROP_RESOLUTIONS = "resolutions";
    private static final String PROP_IMAGE_SERVER = "imageServer";
    private static final String PROP_PROVIDER_BASE_PATH = "providerBasePath";

    /**
     * Both strings are empty rather than null when their keys are absent, because optString
     * without a fallback returns an empty string. They stay null only if parsing fails before they
     * are read.
     */
    private String                     outImageServer;
    private String                     outProviderBasePath;
    /**
     * The lists start empty and are only appended to, so the getters never return null. After a
     * failure, a list may hold only the entries parsed before it.
     */
    @NonNull
    private ArrayList<FilterBase> outProviders   = new ArrayList<>();
    @NonNull
    private ArrayList<FilterBase> outOfferTypes  = new ArrayList<>();
    @NonNull
    private ArrayList<FilterBase> outLanguages   = new ArrayList<>();
    @NonNull
    private ArrayList<FilterBase> outCategories  = new ArrayList<>();
    @NonNull
    private ArrayList<FilterBase> outGenres      = new ArrayList<>();

    @NonNull
    private ArrayList<FilterBase> outSortFields  = new ArrayList<>();
    /**
     * Filled from the resolutions array and exposed through getQualities.
     */
    @NonNull
    private ArrayList<FilterBase> outResolutions = new ArrayList<>();


    private String aOutMessage;

    @Override
    public void onProcess(final InputStream pInputStream) throws IOException {
        try {
            final JSONObject jsonObject = new JSONObject(StreamUtil.getContent(pInputStream));

            outImageServer = jsonObject.optString(PROP_IMAGE_SERVER);
            outProviderBasePath = jsonObject.optString(PROP_PROVIDER_BASE_PATH);

            // getJSONArray throws when the key is missing, so each of the seven arrays is
            // required. getJSONObject(i) likewise throws for an element that is not an object.
            JSONArray jsonArray = jsonObject.getJSONArray(PROP_OFFER_TYPES);
            if (jsonArray.length() > 0) {
                for (int i = 0, n = jsonArray.length(); i < n; ++i) {
                    OfferType o = OfferType.fromObjectNoThrow(jsonArray.getJSONObject(i));
                    if (o != null)
                        outOfferTypes.add(o);
                }
            }

            jsonArray = jsonObject.getJSONArray(PROP_LANGUAGES);
            if (jsonArray.length() > 0) {
                for (int i = 0, n = jsonArray.length(); i < n; ++i) {
                    Language o = Language.fromObjectNoThrow(jsonArray.getJSONObject(i));
                    if (o != null)
                        outLanguages.add(o);
                }
            }

            // Read third although declared first. The order only decides which lists are already
            // filled when a later array is missing.
            jsonArray = jsonObject.getJSONArray(PROP_PROVIDERS);
            if (jsonArray.length() > 0) {
                for (int i = 0, n = jsonArray.length(); i < n; ++i) {
                    Provider o = Provider.fromObjectNoThrow(jsonArray.getJSONObject(i));
                    if (o != null)
                        outProviders.add(o);
                }
            }

            jsonArray = jsonObject.getJSONArray(PROP_GENRES);
            if (jsonArray.length() > 0) {
                for (int i = 0, n = jsonArray.length(); i < n; ++i) {
                    OnDemandGenre o = OnDemandGenre.fromObjectNoThrow(jsonArray.getJSONObject(i));
                    if (o != null)
                        outGenres.add(o);
                }
            }

            jsonArray = jsonObject.getJSONArray(PROP_CATEGORIES);
            if (jsonArray.length() > 0) {
                for (int i = 0, n = jsonArray.length(); i < n; ++i) {
                    Category o = Category.fromObjectNoThrow(jsonArray.getJSONObject(i));
                    if (o != null)
                        outCategories.add(o);
                }
            }

            jsonArray = jsonObject.getJSONArray(PROP_SORT_FIELDS);
            if (jsonArray.length() > 0) {
                for (int i = 0, n = jsonArray.length(); i < n; ++i) {
                    SortField o = SortField.fromObjectNoThrow(jsonArray.getJSONObject(i));
                    if (o != null)
                        outSortFields.add(o);
                }
            }

            jsonArray = jsonObject.getJSONArray(PROP_RESOLUTIONS);
            if (jsonArray.length() > 0) {
                for (int i = 0, n = jsonArray.length(); i < n; ++i) {
                    Quality o = Quality.fromObjectNoThrow(jsonArray.getJSONObject(i));
                    if (o != null)
                        outResolutions.add(o);
                }
            }


        } catch (Throwable pThrowable) {
            // Catching Throwable also covers runtime errors from the factories. onProcess still
            // returns normally, so callers learn of the failure only through the error state.
            Log.e(this, pThrowable);
            setErrorState(HttpClientTaskState.FailureProcessing);
        }
    }

    String getMessage() {
        return aOutMessage;
    }

    String getImageServer() {
        return outImageServer;
    }

    String getProviderBasePath() {
        return outProviderBasePath;
    }

    /**
     * Returns the task's own list, not a copy; the same holds for every list getter below.
     */
    @NonNull
    ArrayList<FilterBase> getOfferTypes() {
        return outOfferTypes;
    }

    @NonNull
    ArrayList<FilterBase> getLanguages() {
        return outLanguages;
    }

    @NonNull
    ArrayList<FilterBase> getProviders() {
        return outProviders;
    }

    @NonNull
    ArrayList<FilterBase> getGenres() {
        return outGenres;
    }

    @NonNull
    ArrayList<FilterBase> getCategories() {
        return outCategories;
    }

    @NonNull
    ArrayList<FilterBase> getSortFields() {
        return outSortFields;
    }

    /**
     * Returns the list filled from the resolutions array.
     */
    @NonNull
    ArrayList<FilterBase> getQualities() {
        return outResolutions;
    }


}

/*
 * Fetches the on-demand filter catalogue and hands it to a listener. buildURL names the endpoint.
 * onProcess streams the response object, taking the image server and provider base path as strings
 * and seven filter lists through readArray, which picks a fromObjectNoThrow factory by class
 * token. The results go into this task's out fields and, when given, into a shared OnDemandData.
 * onFinish reports them, or a failure, to a weakly held listener.
 */
package de.evlator.tele.onDemand

import android.content.Context
import android.util.Log
import de.evlator.jsonx.JsonReader
import de.evlator.jsonx.optJSONObject
import de.evlator.tele.app.ContextProvider
import de.evlator.tele.session.AbstractClientTask
import de.evlator.tele.session.SessionHandler
import de.jalvevia.R
import java.lang.ref.WeakReference
import java.net.URL

class OnDemandTaskData(
        data: SessionHandler.OnDemandData? = null,
        inListener: IOnDemandDataTaskListener? = null
) : AbstractClientTask() {
    /**
     * Optional shared holder; onProcess appends the parsed lists to its lists, so entries already
     * there are kept, and overwrites its two strings.
     */
    val data: SessionHandler.OnDemandData? = data
    private var outImageServer: String? = null
    private var outProviderBasePath: String? = null
    private val outProviders = ArrayList<FilterBase<*>>()
    private val outOfferTypes = ArrayList<FilterBase<*>>()
    private val outLanguages = ArrayList<FilterBase<*>>()
    private val outCategories = ArrayList<FilterBase<*>>()
    private val outGenres = ArrayList<FilterBase<*>>()
    private val outSortFields = ArrayList<FilterBase<*>>()
    private val outResolutions = ArrayList<FilterBase<*>>()
    /**
     * Held weakly so the task does not keep the listener alive; once it is collected, success and
     * failure callbacks are silently dropped.
     */
    private val listenerRef: WeakReference<IOnDemandDataTaskListener>? = inListener?.let { WeakReference(it) }

    override fun buildURL(): URL {
        val context: Context = ContextProvider.anyContext
        // The nullable result of formatUrl is asserted with !!, so a null URL throws a
        // NullPointerException here.
        return formatUrl(context.getString(R.string.user_agent_url_format), context.getString(R.string.user_agent_uri_onDemandData))!!
    }

    override fun onProcess(reader: JsonReader) {
        // A body that is not a JSON object sets processingError, so onFailure later reports
        // processingErrorMsg instead of errorMessage.
        if (!reader.optBeginObject()) {
            processingError = true
            processingErrorMsg = "Error processing data"
            logMe("Error Processing data in OnDemandTaskData")
            return
        }
        // Results are gathered in locals and copied out only after the whole object has been read,
        // so a read that throws part-way leaves the out fields and data untouched.
        val providers = ArrayList<FilterBase<*>>()
        val offerTypes = ArrayList<FilterBase<*>>()
        val languages = ArrayList<FilterBase<*>>()
        val categories = ArrayList<FilterBase<*>>()
        val genres = ArrayList<FilterBase<*>>()
        val sortFields = ArrayList<FilterBase<*>>()
        val resolutions = ArrayList<FilterBase<*>>()

        var imageServer: String? = null
        var providerBasePath: String? = null
        while (reader.hasNext()) {
            when (val key = reader.nextName()) {
                PROP_IMAGE_SERVER -> imageServer = reader.optString(null)
                PROP_PROVIDER_BASE_PATH -> providerBasePath = reader.optString(null)
                // Each list key is paired with a class token, and readArray uses that token to
                // choose the parser for every element.
                PROP_PROVIDERS -> readArray(reader, providers, Provider::class.java)
                PROP_OFFER_TYPES -> readArray(reader, offerTypes, OfferType::class.java)
                PROP_LANGUAGES -> readArray(reader, languages, Language::class.java)
                PROP_CATEGORIES -> readArray(reader, categories, Category::class.java)
                PROP_GENRES -> readArray(reader, genres, OnDemandGenre::class.java)
                PROP_SORT_FIELDS -> readArray(reader, sortFields, SortField::class.java)
                PROP_RESOLUTIONS -> readArray(reader, resolutions, Quality::class.java)
                else -> {
                    // Unknown keys are skipped, so new server fields do not break parsing.
                    logMe("unused key found in OnDemandTaskData, key = $key")
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // The scalar fields are replaced, while the lists are appended to.
        outImageServer = imageServer
        outProviderBasePath = providerBasePath
        outOfferTypes.addAll(offerTypes)
        outLanguages.addAll(languages)
        outCategories.addAll(categories)
        outGenres.addAll(genres)
        outProviders.addAll(providers)
        outSortFields.addAll(sortFields)
        outResolutions.addAll(resolutions)

        data?.let {
            it.outImageServer = imageServer
            it.outProviderBasePath = providerBasePath
            it.outOfferTypes.addAll(offerTypes)
            it.outLanguages.addAll(languages)
            it.outCategories.addAll(categories)
            it.outGenres.addAll(genres)
            it.outProviders.addAll(providers)
            it.outSortFields.addAll(sortFields)
            it.outResolutions.addAll(resolutions)
        }
    }

    /**
     * Reads one array into outList by comparing c with each supported class for every element.
     * Elements whose factory returns null are dropped, so outList can be shorter than the array.
     * If the value is not an array, it returns without adding anything.
     */
    private fun readArray(reader: JsonReader, outList: MutableList<FilterBase<*>>, c: Class<*>) {
        if (!reader.optBeginArray()) {
            return
        }
        while (reader.hasNext()) {
            when (c) {
                (OfferType::class.java) -> {
                    OfferType.fromObjectNoThrow(reader.optJSONObject())?.let {
                        outList.add(it)
                    }
                }
                (Category::class.java) -> {
                    Category.fromObjectNoThrow(reader.optJSONObject())?.let {
                        outList.add(it)
                    }
                }
                (Language::class.java) -> {
                    Language.fromObjectNoThrow(reader.optJSONObject())?.let {
                        outList.add(it)
                    }
                }
                (OnDemandGenre::class.java) -> {
                    OnDemandGenre.fromObjectNoThrow(reader.optJSONObject())?.let {
                        outList.add(it)
                    }
                }
                (Provider::class.java) -> {
                    Provider.fromObjectNoThrow(reader.optJSONObject())?.let {
                        outList.add(it)
                    }
                }
                (SortField::class.java) -> {
                    SortField.fromObjectNoThrow(reader.optJSONObject())?.let {
                        outList.add(it)
                    }
                }
                (Quality::class.java) -> {
                    Quality.fromObjectNoThrow(reader.optJSONObject())?.let {
                        outList.add(it)
                    }
                } else -> {
                    // For an unsupported class, each element is skipped so the loop still reaches
                    // the end of the array.
                    logMe("Missing impl of class = $c")
                    reader.skipValue()
                }
            }
        }
        reader.endArray()
    }

    /**
     * errorCode is passed through unchanged; it is -1 when the call comes from onFinish or
     * onCancelled.
     */
    override fun onFailure(errorCode: Int, suggestionCode: Int, exception: Throwable?) {
        listenerRef?.get()?.apply {
            onDemandDataTaskFailure(errorCode, if (processingError) processingErrorMsg else errorMessage)
        }
    }

    override fun onFinish() {
        if (isError) {
            // Any error is reported as a failure with -1 codes, and no partial results are passed
            // on.
            return onFailure(-1, -1, null)
        }
        listenerRef?.get()?.apply {
            // Argument order differs from the field order (providers after languages, genres
            // before categories); keep it matched to the listener signature.
            onDemandDataTaskSuccess(outImageServer, outProviderBasePath, outOfferTypes, outLanguages, outProviders, outGenres, outCategories, outSortFields, outResolutions)
        }
    }

    override fun onCancelled() = onFailure(-1, -1, null)

    companion object {
        private const val TAG = "OnDemandTaskData"
        // The categories list is read from the JSON key "filters", not "categories".
        private const val PROP_CATEGORIES = "filters"
        private const val PROP_GENRES = "genres"
        private const val PROP_IMAGE_SERVER = "imageServer"
        private const val PROP_LANGUAGES = "languages"
        private const val PROP_OFFER_TYPES = "offerTypes"
        private const val PROP_PROVIDERS = "providers"
        private const val PROP_PROVIDER_BASE_PATH = "providerBasePath"
        private const val PROP_RESOLUTIONS = "resolutions"
        private const val PROP_SORT_FIELDS = "sortFields"

        // Debug output, only when the on-demand log tag is enabled
        private fun logMe(msg: String) {
            if (Log.isLoggable("Pit_ON_DEMAND", Log.DEBUG)) {
                Log.println(Log.DEBUG, "Pit_ON_DEMAND", msg)
            }
        }
    }
}

package de.evlator.tele.onDemand

import android.net.Uri
import android.os.Parcelable
import android.text.TextUtils
import android.util.SparseArray
import de.evlator.jsonx.JsonStringer
import de.evlator.tele.app.ContextProvider
import de.evlator.tele.model.Genre
import de.evlator.tele.model.MutableListLiveData
import de.evlator.tele.model.PreferencesManager
import de.evlator.tele.model.ScreenType
import de.evlator.tele.organizer.ModificationResult
import de.evlator.tele.session.SessionHandler
import de.jalvevia.R
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.json.JSONArray
import org.json.JSONException

object OnDemandOverseer {

    /**
     * JSON object text carrying the same page size of 50 as REQUEST_LIMIT.
     */
    const val FALLBACK_PARAM_STRING : String = "{\"limit\":50}"
    /**
     * Page size for item requests: requestData moves lastRequestParams.limitStart forward by this
     * much for each further page, and a failed page moves it back by the same amount.
     */
    const val REQUEST_LIMIT = 50

    /**
     * Max number of items in the on demand watchlist
     */
    const val ON_DEMAND_WATCHLIST_LIMIT = 100

    private const val TAG = "OnDemandOverseer"

    /**
     * Written by load() into the preferences as the on-demand data version, whatever version was
     * stored before.
     */
    private const val CURRENT_VERSION = 1

    /**
     * Each flag is its own bit in flags, so several can be set at once; they are tested as FLAG ==
     * flags and FLAG, which works because the infix and binds tighter than ==.
     */
    private const val FLAG_INITIALIZED = 1
    private const val FLAG_REQUEST_DATA_RUNNING = 2
    private const val FLAG_DATA_UP_TO_DATE = 8
    private const val FLAG_REQUEST_ITEMS_RUNNING = 16
    private const val FLAG_REQUEST_WATCHLIST_RUNNING = 32

    /**
     * Bit field of the FLAG_ constants: initialize sets the initialized bit, checkForNewData and
     * the data listener handle the data bits, and requestData and requestOnDemandWatchlistItems
     * with their listeners set and clear the request bits.
     */
    private var flags = 0

    /**
     * Category lists as delivered by the data request, except genreTypes, which comes from
     * handoverGenreTypes; sortFields has no mask, and each of the others pairs with a selection
     * mask and an All list below.
     */
    private val qualities: MutableList<FilterBase<*>> = mutableListOf()
    private val sortFields: MutableList<FilterBase<*>> = mutableListOf()
    private val offerTypes: MutableList<FilterBase<*>> = mutableListOf()
    private val languages: MutableList<FilterBase<*>> = mutableListOf()
    private val providers: MutableList<FilterBase<*>> = mutableListOf()
    private val genres: MutableList<FilterBase<*>> = mutableListOf()
    private val genreTypes: MutableList<FilterBase<*>> = mutableListOf()
    private val categories: MutableList<FilterBase<*>> = mutableListOf()

    /**
     * Selected ids per category, toggled by the modify methods and kept in ascending order, so
     * that comparing a mask with its All list and turning it into a string in createFilterObject
     * give the same result for the same selection, whatever order it was clicked in.
     */
    private val filterMaskQualities: MutableList<String> = mutableListOf()
    private val filterMaskOfferTypes: MutableList<String> = mutableListOf()
    private val filterMaskLanguages: MutableList<String> = mutableListOf()
    private val filterMaskProviders: MutableList<Int> = mutableListOf()
    private val filterMaskGenres: MutableList<Int> = mutableListOf()
    private val filterMaskCategories: MutableList<Int> = mutableListOf()

    private val filterMaskGenreTypes: MutableList<Int> = mutableListOf()

    /**
     * Every id of the matching category list, sorted, rebuilt by createFilterMaskAllByType
     * whenever that list is replaced; setFilterAll copies from these and
     * areAllFilterSelectedByType compares against them.
     */
    private val filterMaskQualitiesAll: MutableList<String> = mutableListOf()
    private val filterMaskOfferTypesAll: MutableList<String> = mutableListOf()
    private val filterMaskLanguagesAll: MutableList<String> = mutableListOf()
    private val filterMaskProvidersAll: MutableList<Int> = mutableListOf()
    private val filterMaskGenresAll: MutableList<Int> = mutableListOf()
    private val filterMaskCategoriesAll: MutableList<Int> = mutableListOf()
    private val filterMaskGenreTypesAll: MutableList<Int> = mutableListOf()

    /**
     * Path segment placed between imageServer and a provider's icon name in getProviderIconUrl;
     * set from the data response.
     */
    private var providerBasePath: String? = null

    private var imageServer: String? = null
    /**
     * Keywords, sort order and search-in-text flag of the current search; null means no search, it
     * is dropped when the type leaves ON_DEMAND_TYPE_SEARCH and rebuilt by setSearchParams.
     */
    private var searchObject: SearchObject? = null

    /**
     * Current page type, one of the ON_DEMAND_TYPE_ constants; copied into every FilterObject and
     * changed only through setOnDemandType.
     */
    @OnDemandType
    var type: Int = ON_DEMAND_TYPE_HIGHLIGHT
        private set

    const val ON_DEMAND_TYPE_NONE = 0
    const val ON_DEMAND_TYPE_HIGHLIGHT = 1
    const val ON_DEMAND_TYPE_NEW = 2
    const val ON_DEMAND_TYPE_ALL = 3
    const val ON_DEMAND_TYPE_SEARCH = 4

    /**
     * Source retention only marks Int parameters and fields for tooling; nothing checks the value
     * at run time, so any Int reaches setOnDemandType.
     */
    @Retention(AnnotationRetention.SOURCE)
    annotation class OnDemandType

    /**
     * Reentrant, so a method holding it can call other locking methods such as
     * areAnyFilterSelectedByType or setFilterAll without blocking itself. It must stay declared
     * above lastRequestParams, whose initializer takes it.
     */
    private val lock = ReentrantLock()

    /**
     * Parameters of the last item request together with its paging state: limitStart,
     * requestFinished and the caller's listener live on this object. It starts as the default
     * object, and requestData swaps it for a new one when the filter differs.
     */
    private var lastRequestParams: FilterObject = createDefaultFilterObject()

    internal fun getImageServer(): String? = imageServer
    internal fun setImageServer(imageServer: String?) {
        this.imageServer = imageServer
    }

    /**
     * Ids of watchlisted items. The list inside is changed in place by modifyOnDemandWatchList and
     * setOnDemandWatchList, which cast it to MutableList, and is then passed to updateValue.
     */
    val onDemandWatchList = MutableListLiveData<Long>()
    private var requestedWatchList: List<Long> = ArrayList() // watch items sent with the last watchlist request

    /**
     * True once a data request has succeeded; a failed request leaves the bit unset.
     */
    val isOnDemandDataUpToDate: Boolean
        get() = FLAG_DATA_UP_TO_DATE == flags and FLAG_DATA_UP_TO_DATE

    /**
     * Builds a fresh FilterObject from the current masks, search object and type and compares it
     * with the stored one; applyFilter uses this to decide whether anything needs doing.
     */
    val hasFilterChangedSinceLastRequest: Boolean
        get() {
            val currentSelection = createFilterObject()
            return currentSelection != lastRequestParams
        }

    /**
     * Both read the stored request object: requestFinished is set by the item listener from the
     * server reply, and isDefault becomes true again after a failed first page.
     */
    val isDefaultFilter: Boolean
        get() {
            return lastRequestParams.isDefault
        }

    val isRequestFinished: Boolean
        get() {
            return lastRequestParams.requestFinished
        }

    /**
     * Extracts the single [OnDemandGenreType] items from the incoming list.
     * Currently if any change is detected, the whole list will be refreshed
     */
    fun handoverGenreTypes(genres: List<Genre>) {
        // An empty input keeps the previous genre types and sends no notification.
        if (genres.isEmpty()) {
            return
        }
        // fill 'genreTypes' from the genres to allow a filtering for them
        val newList: MutableList<OnDemandGenreType> = mutableListOf()
        genres.forEach { genre ->
            // don't add genres with the id -1 or the "Radio" one.
            // those are not available for filtering the onDemand items
            if ((-1 != genre.id) && ("Radio" != genre.name)) {
                OnDemandGenreType.fromObjectNoThrow(genre.toJSONObject())?.let { genreType ->
                    newList.add(genreType)
                }
            }
        }
        // Replacing only on a content difference avoids rebuilding the All list and waking
        // listeners when the same genres arrive again; genre-type ids already selected stay in the
        // mask even if their type is gone.
        if (newList != genreTypes) {
            genreTypes.clear()
            genreTypes.addAll(newList)
            createFilterMaskAllByType(FilterType.GENRE_TYPE)
            triggerOnDemandDataChanged()
        }
    }

    /**
     * Loads the saved on demand data, only once.
     */
    fun initialize() {
        logMe("initialize(), start")
        // The check and the load run under the lock, so two callers racing here load only once.
        lock.withLock {
            if (FLAG_INITIALIZED == flags and FLAG_INITIALIZED) {
                logMe("initialize(), already done, skip")
                return
            }
            load()
            flags = flags or FLAG_INITIALIZED
        }
    }

    private fun load() {
        logMe("load(), start")
        // A missing or zero version is only logged; the watchlist below is read either way.
        if (PreferencesManager.getOnDemandPreferenceVersion() <= 0) {
            logMe("load(), no old data found, conversion skipped")
        }

        PreferencesManager.setOnDemandPreferenceVersion(CURRENT_VERSION)

        // clear the livedata, then try to load the saved items
        onDemandWatchList.clear()
        // Example: a stored text of [5,9] becomes the list [5, 9]; an element that is not a number
        // throws JSONException, the stored value is removed, and the live data stays empty from
        // the clear above.
        val strSaved = PreferencesManager.getOnDemandWatchlist()
        if (strSaved != null) {
            try {
                val savedArray = JSONArray(strSaved)
                val idList: MutableList<Long> = mutableListOf()
                for (i in 0 until savedArray.length()) {
                    idList.add(savedArray.getLong(i))
                }
                onDemandWatchList.updateValue(idList)
                logMe("load(), succeeded, items found = $idList")
            } catch (je: JSONException) {
                je.printStackTrace()
                // even if the data failed to read for whatever reason, remove it
                PreferencesManager.setOnDemandWatchlist(null)
                logMe("load(), failed with exception = ${je.message}")
            }
        }
    }

    /**
     * Stores the ids as JSON array text, or null for an empty list, which load() then treats as
     * nothing saved.
     */
    private fun save(saveList: List<Long>) {
        PreferencesManager.setOnDemandWatchlist(if (saveList.isEmpty()) null else {
            val stringer = JsonStringer().beginArray()
            for (id in saveList ) {
                stringer.value(id)
            }
            stringer.endArray().toString()
        })
    }

    /**
     * Sent after category data or genre types change and after a failed data request.
     */
    private fun triggerOnDemandDataChanged() {
        // reversed loop here, so if someone removes himself from the list in the callback itself
        // we don't leave our boundaries
        for (i in onDemandDataListeners.indices.reversed()) {
            onDemandDataListeners[i].onDemandDataChanged()
        }
    }

    /**
     * Sent by setOnDemandType only when the page type really changes.
     */
    private fun triggerOnDemandTypeChanged() {
        // reversed loop here, so if someone removes himself from the list in the callback itself
        // we don't leave our boundaries
        for (i in onDemandDataListeners.indices.reversed()) {
            onDemandDataListeners[i].onDemandTypeChanged()
        }
    }

    /**
     * Sent by checkForNewData when the data is already current, or by applyFilter when the filter
     * changed but the type stays.
     */
    private fun triggerOnDemandApplyFilters() {
        // reversed loop here, so if someone removes himself from the list in the callback itself
        // we don't leave our boundaries
        for (i in onDemandDataListeners.indices.reversed()) {
            onDemandDataListeners[i].onDemandApplyFilters()
        }
    }

    /**
     * Sent after every mask toggle or bulk set, from outside the calling method's own lock block.
     */
    private fun triggerOnDemandFilterChanged() {
        // reversed loop here, so if someone removes himself from the list in the callback itself
        // we don't leave our boundaries
        for (i in onDemandDataListeners.indices.reversed()) {
            onDemandDataListeners[i].onDemandFilterChanged()
        }
    }

    /**
     * Requires initialize() to have run; otherwise it only logs and returns. Data already fetched
     * turns the call into an apply-filters notification, and a running request makes it a no-op;
     * otherwise the running bit is set before SessionHandler is asked, so a second call before the
     * reply sends nothing.
     */
    fun checkForNewData() {
        logMe("checkForNewData(), start")
        if (FLAG_INITIALIZED != flags and FLAG_INITIALIZED) {
            logMe("checkForNewData(), need to initialize first")
            return
        }
        if (FLAG_DATA_UP_TO_DATE == flags and FLAG_DATA_UP_TO_DATE) {
            logMe("checkForNewData(), Request already done, inform adapters")
            // the data is already there, so just let the listeners apply the filters
            triggerOnDemandApplyFilters()
            return
        }
        if (FLAG_REQUEST_DATA_RUNNING == flags and FLAG_REQUEST_DATA_RUNNING) {
            logMe("checkForNewData(), Request already running, skip")
            return
        }
        flags = flags or FLAG_REQUEST_DATA_RUNNING
        SessionHandler.getOnDemandData(internalOnDemandDataTaskListener)
    }

    /**
     * Null is ignored and a listener already present is not added twice, so each one gets a single
     * callback per event.
     */
    fun addOnDemandDataListener(l: IOnDemandDataChangedListener?) {
        l?.let {
            if (!onDemandDataListeners.contains(l)) {
                onDemandDataListeners.add(l)
            }
        }
    }

    fun removeOnDemandDataListener(l: IOnDemandDataChangedListener?) {
        l?.let {
            onDemandDataListeners.remove(l)
        }
    }

    /**
     * Watchlist listeners receive each start, success and failure of requestOnDemandWatchlistItems
     * through internalWatchlistListener; null and duplicates are ignored as for data listeners.
     */
    fun addWatchlistTaskListener(l: IOnDemandItemTaskListener?) {
        l?.let {
            if (!watchlistTaskListeners.contains(l)) {
                watchlistTaskListeners.add(l)
            }
        }
    }

    fun removeWatchlistTaskListener(l: IOnDemandItemTaskListener?) {
        l?.let {
            watchlistTaskListeners.remove(l)
        }
    }

    /**
     * Each of these getters returns a new list copied under the lock, so callers can keep or
     * change it without touching the mask or racing a toggle.
     */
    fun getFilterMaskQuality() : List<String> {
        lock.withLock {
            return cloneListString(filterMaskQualities)
        }
    }

    fun getFilterMaskOfferType() : List<String> {
        lock.withLock {
            return cloneListString(filterMaskOfferTypes)
        }
    }

    fun getFilterMaskLanguage() : List<String> {
        lock.withLock {
            return cloneListString(filterMaskLanguages)
        }
    }

    fun getFilterMaskProvider() : List<Int> {
        lock.withLock {
            return cloneListInteger(filterMaskProviders)
        }
    }

    fun getFilterMaskGenre() : List<Int> {
        lock.withLock {
            return cloneListInteger(filterMaskGenres)
        }
    }

    fun getFilterMaskGenreType() : List<Int> {
        lock.withLock {
            return cloneListInteger(filterMaskGenreTypes)
        }
    }

    fun getFilterMaskCategory() : List<Int> {
        lock.withLock {
            return cloneListInteger(filterMaskCategories)
        }
    }

    /**
     * Use this method when you want to modify the returned filter list for example inside an adapter
     */
    fun getModifiableListByType(type: FilterType): List<FilterBase<*>> {
        // Shallow copy: the list can be reordered or shortened, but its FilterBase elements are
        // the same objects as in the stored category list.
        return when(type) {
            FilterType.OFFER_TYPE -> cloneFilterList(offerTypes)
            FilterType.GENRE -> cloneFilterList(genres)
            FilterType.GENRE_TYPE -> cloneFilterList(genreTypes)
            FilterType.PROVIDER -> cloneFilterList(providers)
            FilterType.CATEGORY -> cloneFilterList(categories)
            FilterType.LANGUAGE -> cloneFilterList(languages)
            FilterType.QUALITY -> cloneFilterList(qualities)
            else -> throw java.lang.IllegalStateException("Missing impl of filterType = $type")
        }
    }

    /**
     * Returns the stored list itself, so later data updates, which clear and refill the same list,
     * show through to the caller.
     */
    fun getFilterListByType(type: FilterType): List<FilterBase<*>> {
        return when(type) {
            FilterType.OFFER_TYPE -> offerTypes
            FilterType.GENRE -> genres
            FilterType.GENRE_TYPE -> genreTypes
            FilterType.PROVIDER -> providers
            FilterType.CATEGORY -> categories
            FilterType.LANGUAGE -> languages
            FilterType.QUALITY -> qualities
            else -> throw java.lang.IllegalStateException("Missing impl of filterType = $type")
        }
    }

    /**
     * New list with the same elements, used so that no internal list is handed out.
     */
    private fun cloneListString(list: List<String>): MutableList<String> {
        val newList: MutableList<String> = mutableListOf()
        newList.addAll(list)
        return newList
    }

    private fun cloneListInteger(list: List<Int>): MutableList<Int> {
        val newList: MutableList<Int> = mutableListOf()
        newList.addAll(list)
        return newList
    }

    private fun cloneFilterList(list: List<FilterBase<*>>) : MutableList<FilterBase<*>> {
        val newList: MutableList<FilterBase<*>> = mutableListOf()
        newList.addAll(list)
        return newList
    }

    /**
     * Picks the String or Int toggler from the class of the first item, so every item must share
     * that class; an empty list changes nothing and notifies nobody, and any other element class
     * throws.
     */
    private fun modifyFilterMaskMultiForType(type: FilterType, items: List<Any>) {
        if (items.isNotEmpty()) {
            if (items[0] is String) {
                modifyFilterMaskMultiStringForType(type, items)
                return
            } else if (items[0] is Int) {
                modifyFilterMaskMultiIntegerForType(type, items)
                return
            }
            throw java.lang.IllegalStateException("Unknown filterType found")
        }
    }

    private fun modifyFilterMaskMultiStringForType(type: FilterType, items: List<Any>) {
        lock.withLock {
            val relatedMaskList = when(type) {
                FilterType.OFFER_TYPE -> filterMaskOfferTypes
                FilterType.LANGUAGE -> filterMaskLanguages
                FilterType.QUALITY -> filterMaskQualities
                else -> throw java.lang.IllegalStateException("Missing impl for string filter type with type = $type")
            }
            // Each item is toggled, so an item listed twice ends up unchanged. Example: mask [a]
            // and items [a, b] give [b].
            items.forEach {
                val element = it as String
                if (relatedMaskList.contains(element)) {
                    relatedMaskList.remove(element)
                } else {
                    relatedMaskList.add(element)
                }
            }
            // Sorting once after all toggles restores the ascending order that the All comparison
            // and the string building depend on.
            relatedMaskList.sort()
        }
        triggerOnDemandFilterChanged()
    }

    private fun modifyFilterMaskMultiIntegerForType(type: FilterType, items: List<Any>) {
        lock.withLock {
            val relatedMaskList = when(type) {
                FilterType.GENRE -> filterMaskGenres
                FilterType.GENRE_TYPE -> filterMaskGenreTypes
                FilterType.PROVIDER -> filterMaskProviders
                FilterType.CATEGORY -> filterMaskCategories
                else -> throw java.lang.IllegalStateException("Incompatible filter type for id class Integer")
            }
            // Same toggling as the String version; for example mask [3, 7] with items [7, 9]
            // becomes [3, 9].
            items.forEach {
                val element = it as Int
                if (relatedMaskList.contains(element)) {
                    relatedMaskList.remove(element)
                } else {
                    relatedMaskList.add(element)
                }
            }
            relatedMaskList.sort()
        }
        triggerOnDemandFilterChanged()
    }

    /**
     * Set all filters of the given [type] according to the [set] flag
     */
    fun setFilterAll(type: FilterType, set: Boolean) {
        // true copies the full sorted All list and false empties the mask; either way one
        // filter-changed notification follows. After set = true, areAllFilterSelectedByType
        // reports true for the type.
        lock.withLock {
            when (type) {
                FilterType.OFFER_TYPE -> {
                    filterMaskOfferTypes.run {
                        clear()
                        if (set) {
                            addAll(filterMaskOfferTypesAll)
                        }
                    }
                }
                FilterType.GENRE -> {
                    filterMaskGenres.run {
                        clear()
                        if (set) {
                            addAll(filterMaskGenresAll)
                        }
                    }
                }
                FilterType.GENRE_TYPE -> {
                    filterMaskGenreTypes.run {
                        clear()
                        if (set) {
                            addAll(filterMaskGenreTypesAll)
                        }
                    }
                }
                FilterType.PROVIDER -> {
                    filterMaskProviders.run {
                        clear()
                        if (set) {
                            addAll(filterMaskProvidersAll)
                        }
                    }
                }
                FilterType.CATEGORY -> {
                    filterMaskCategories.run {
                        clear()
                        if (set) {
                            addAll(filterMaskCategoriesAll)
                        }
                    }
                }
                FilterType.LANGUAGE -> {
                    filterMaskLanguages.run {
                        clear()
                        if (set) {
                            addAll(filterMaskLanguagesAll)
                        }
                    }
                }
                FilterType.QUALITY -> {
                    filterMaskQualities.run {
                        clear()
                        if (set) {
                            addAll(filterMaskQualitiesAll)
                        }
                    }
                }
                else -> throw java.lang.IllegalStateException("Missing impl of type = $type")
            }
        }
        triggerOnDemandFilterChanged()
    }

    /**
     * Rebuilds the All list from the ids of the category list, casting each id to String for offer
     * types, languages and qualities and to Int for the rest; an id of another class throws
     * ClassCastException.
     */
    private fun createFilterMaskAllByType(type: FilterType) {
        lock.withLock {
            when (type) {
                FilterType.OFFER_TYPE -> {
                    filterMaskOfferTypesAll.clear()
                    offerTypes.forEach {
                        filterMaskOfferTypesAll.add(it.id as String)
                    }
                    filterMaskOfferTypesAll.sort()
                }
                FilterType.GENRE -> {
                    filterMaskGenresAll.clear()
                    genres.forEach {
                        filterMaskGenresAll.add(it.id as Int)
                    }
                    filterMaskGenresAll.sort()
                }
                FilterType.GENRE_TYPE -> {
                    filterMaskGenreTypesAll.clear()
                    genreTypes.forEach {
                        filterMaskGenreTypesAll.add(it.id as Int)
                    }
                    filterMaskGenreTypesAll.sort()
                }
                FilterType.PROVIDER -> {
                    filterMaskProvidersAll.clear()
                    providers.forEach {
                        filterMaskProvidersAll.add(it.id as Int)
                    }
                    filterMaskProvidersAll.sort()
                }
                FilterType.CATEGORY -> {
                    filterMaskCategoriesAll.clear()
                    categories.forEach {
                        filterMaskCategoriesAll.add(it.id as Int)
                    }
                    filterMaskCategoriesAll.sort()
                }
                FilterType.LANGUAGE -> {
                    filterMaskLanguagesAll.clear()
                    languages.forEach {
                        filterMaskLanguagesAll.add(it.id as String)
                    }
                    filterMaskLanguagesAll.sort()
                }
                FilterType.QUALITY -> {
                    filterMaskQualitiesAll.clear()
                    qualities.forEach {
                        filterMaskQualitiesAll.add(it.id as String)
                    }
                    filterMaskQualitiesAll.sort()
                }
                else -> throw java.lang.IllegalStateException("Missing impl for type = $type")
            }
        }
    }

    /**
     * Dispatches on the runtime class of id; an id that is neither String nor Int is ignored
     * without a notification.
     */
    fun modifyFilterMask(type: FilterType, id: Any) {
        if (id is String) {
            modifyFilterMaskString(type, id)
        } else if (id is Int) {
            modifyFilterMaskInteger(type, id)
        }
    }

    private fun modifyFilterMaskString(type: FilterType, id: String) {
        lock.withLock {
            val relatedMaskList = when(type) {
                FilterType.OFFER_TYPE -> filterMaskOfferTypes
                FilterType.LANGUAGE -> filterMaskLanguages
                FilterType.QUALITY -> filterMaskQualities
                else -> throw java.lang.IllegalStateException("Incompatible filter type for id class String")
            }
            // Removing from a sorted list keeps it sorted, so only the add branch sorts. Example:
            // [de, en] toggling fr gives [de, en, fr], then toggling en gives [de, fr].
            if (relatedMaskList.contains(id)) {
                relatedMaskList.remove(id)
            } else {
                relatedMaskList.add(id)
                relatedMaskList.sort()
            }
        }
        triggerOnDemandFilterChanged()
    }

    private fun modifyFilterMaskInteger(type: FilterType, id: Int) {
        lock.withLock {
            // Ids of zero or below are never stored; for them nothing changes and the type is not
            // checked, yet the notification after the lock still goes out.
            if (id > 0) {
                when(type) {
                    FilterType.GENRE -> {
                        val relatedMaskList = filterMaskGenres
                        if (relatedMaskList.contains(id)) {
                            relatedMaskList.remove(id)
                        } else {
                            relatedMaskList.add(id)
                            relatedMaskList.sort()
                        }
                    }
                    FilterType.GENRE_TYPE -> {
                        val relatedMaskList = filterMaskGenreTypes
                        if (relatedMaskList.contains(id)) {
                            relatedMaskList.remove(id)
                        } else {
                            relatedMaskList.add(id)
                            relatedMaskList.sort()
                        }
                    }
                    FilterType.PROVIDER -> {
                        val relatedMaskList = filterMaskProviders
                        if (relatedMaskList.contains(id)) {
                            relatedMaskList.remove(id)
                        } else {
                            relatedMaskList.add(id)
                            relatedMaskList.sort()
                        }
                    }
                    FilterType.CATEGORY -> {
                        val relatedMaskList = filterMaskCategories
                        if (relatedMaskList.contains(id)) {
                            relatedMaskList.remove(id)
                        } else {
                            relatedMaskList.add(id)
                            relatedMaskList.sort()
                        }
                    }
                    else -> throw java.lang.IllegalStateException("Incompatible filter type for id class Integer")
                }
            }
        }
        triggerOnDemandFilterChanged()
    }

    /**
     * True only when every id in items is in the mask, and true for an empty items list; each
     * check takes the lock on its own.
     */
    fun areAllFilterSelectedFromListByType(type: FilterType,
                                           items: java.util.ArrayList<Any>): Boolean {
        items.forEach {
            if (!isFilterSelected(type, it)) {
                return false
            }
        }
        return true
    }

    fun areAllFilterSelectedByType(type: FilterType): Boolean {
        lock.withLock {
            // Plain list equality, so it relies on both lists being sorted. When a category has no
            // entries, both lists are empty and the result is true.
            return when(type) {
                FilterType.OFFER_TYPE -> filterMaskOfferTypes == filterMaskOfferTypesAll
                FilterType.GENRE -> filterMaskGenres == filterMaskGenresAll
                FilterType.GENRE_TYPE -> filterMaskGenreTypes == filterMaskGenreTypesAll
                FilterType.PROVIDER -> filterMaskProviders == filterMaskProvidersAll
                FilterType.CATEGORY -> filterMaskCategories == filterMaskCategoriesAll
                FilterType.LANGUAGE -> filterMaskLanguages == filterMaskLanguagesAll
                FilterType.QUALITY -> filterMaskQualities == filterMaskQualitiesAll
                else -> throw java.lang.IllegalStateException("Missing impl of type = $type")
            }
        }
    }

    fun areAnyFilterSelectedByType(type: FilterType): Boolean {
        lock.withLock {
            return when (type) {
                FilterType.OFFER_TYPE -> filterMaskOfferTypes.isNotEmpty()
                FilterType.GENRE -> filterMaskGenres.isNotEmpty()
                FilterType.GENRE_TYPE -> filterMaskGenreTypes.isNotEmpty()
                FilterType.PROVIDER -> filterMaskProviders.isNotEmpty()
                FilterType.CATEGORY -> filterMaskCategories.isNotEmpty()
                FilterType.LANGUAGE -> filterMaskLanguages.isNotEmpty()
                FilterType.QUALITY -> filterMaskQualities.isNotEmpty()
                else -> throw java.lang.IllegalStateException("Missing impl of type = $type")
            }
        }
    }

    /**
     * Ids other than String or Int count as not selected; a String id with an Int category, or the
     * reverse, throws from the helper.
     */
    fun isFilterSelected(type: FilterType, id: Any): Boolean {
        return if (id is String) {
            isFilterSelectedString(type, id)
        } else if (id is Int) {
            isFilterSelectedInteger(type, id)
        } else {
            false
        }
    }

    private fun isFilterSelectedInteger(type: FilterType, id: Int): Boolean {
        lock.withLock {
            // Checked before the type, so a non-positive id returns false even for a category that
            // would otherwise throw.
            if (id <= 0) {
                return false
            }
            return when (type) {
                FilterType.GENRE -> filterMaskGenres.contains(id)
                FilterType.GENRE_TYPE -> filterMaskGenreTypes.contains(id)
                FilterType.PROVIDER -> filterMaskProviders.contains(id)
                FilterType.CATEGORY -> filterMaskCategories.contains(id)
                else -> throw java.lang.IllegalStateException("Incompatible filter type for id class Integer")
            }
        }
    }

    private fun isFilterSelectedString(type: FilterType, id: String): Boolean {
        lock.withLock {
            return when(type) {
                FilterType.OFFER_TYPE -> filterMaskOfferTypes.contains(id)
                FilterType.LANGUAGE -> filterMaskLanguages.contains(id)
                FilterType.QUALITY -> filterMaskQualities.contains(id)
                else -> throw java.lang.IllegalStateException("Incompatible filter type for id class String")
            }
        }
    }

    /**
     * Creates the default filter object from the default search values and the current type
     */
    private fun createDefaultFilterObject(): FilterObject {
        // Takes keys, sort order and search flag from a fresh SearchObject instead of the stored
        // searchObject, so the default ignores any current search; this also runs from the field
        // initializer of lastRequestParams.
        val filterObject = FilterObject(true)
        lock.withLock {
            val searchObject = SearchObject()
            filterObject.keys = searchObject.keywords
            filterObject.sortOrder = searchObject.sortOrder
            filterObject.searchInText = searchObject.searchInText
            filterObject.type = type
        }
        return filterObject
    }

    /**
     * Searches for the applied filter for each category and creates a corresponding object,
     * which we can use to compare or query on demand data
     */
    private fun createFilterObject(): FilterObject {
        // A category contributes a bracketed string of its sorted ids, for example [2, 5], and a
        // copied list only when at least one id is selected; otherwise those fields keep the
        // FilterObject's own values. The copies keep later toggles from changing an object already
        // stored as lastRequestParams.
        val obj = FilterObject()
        lock.withLock {
            // areAnyFilterSelectedByType takes the same lock again, which the reentrant lock
            // allows.
            if (areAnyFilterSelectedByType(FilterType.QUALITY)) {
                obj.qualities = filterMaskQualities.toTypedArray().contentToString()
                obj.qualityArray = cloneListString(filterMaskQualities)
            }
            if (areAnyFilterSelectedByType(FilterType.OFFER_TYPE)) {
                obj.offerTypes = filterMaskOfferTypes.toTypedArray().contentToString()
                obj.offerTypeArray = cloneListString(filterMaskOfferTypes)
            }
            if (areAnyFilterSelectedByType(FilterType.LANGUAGE)) {
                obj.languages = filterMaskLanguages.toTypedArray().contentToString()
                obj.languageArray = cloneListString(filterMaskLanguages)
            }
            if (areAnyFilterSelectedByType(FilterType.PROVIDER)) {
                obj.providers = filterMaskProviders.toTypedArray().contentToString()
                obj.providerArray = cloneListInteger(filterMaskProviders)
            }
            if (areAnyFilterSelectedByType(FilterType.GENRE_TYPE)) {
                obj.genreTypes = filterMaskGenreTypes.toTypedArray().contentToString()
                obj.genreTypeArray = cloneListInteger(filterMaskGenreTypes)
            }
            if (areAnyFilterSelectedByType(FilterType.CATEGORY)) {
                obj.categories = filterMaskCategories.toTypedArray().contentToString()
                obj.categoryArray = cloneListInteger(filterMaskCategories)
            }
            searchObject?.let {
                obj.keys = it.keywords
                obj.sortOrder = it.sortOrder
                obj.searchInText = it.searchInText
            }
            obj.type = type
        }
        return obj
    }

    /**
     * Returns true when a request was sent, and false when one is running, when the page type has
     * no paging, or when all pages for this filter are in; the choice rests on comparing a newly
     * built filter object with lastRequestParams.
     */
    fun requestData(listener: IOnDemandItemTaskListener?): Boolean {
        logMe("requestData(), start")
        // prevent from firing twice
        if (FLAG_REQUEST_ITEMS_RUNNING == flags and FLAG_REQUEST_ITEMS_RUNNING) {
            logMe("requestData(), already running")
            return false
        }
        // check for params
        val newParamObject = createFilterObject()
        // A default stored object is always replaced, so it never pages. With an unchanged filter
        // on a paged type, a limitStart of 50 becomes 100 on the next call, and so on until the
        // reply sets requestFinished.
        if (!lastRequestParams.isDefault &&
            newParamObject == lastRequestParams) {
            // same params given from last call, increase limitStart for pagination
            // but only if this request is not in the category 'New' or 'HighLights'
            if (lastRequestParams.type == ON_DEMAND_TYPE_NEW ||
                lastRequestParams.type == ON_DEMAND_TYPE_HIGHLIGHT) {
                // going further than we can with this page type
                logMe("requestData(), request is for newItems or highlights which have no pagination, skip it")
                return false
            } else if (lastRequestParams.requestFinished) {
                // we already got all the stuff for this filter
                logMe("requestData(), we have already all items for this params, skip it")
                return false
            } else {
                // we just need the next page
                logMe("requestData(), same params -> increase limitStart")
                lastRequestParams.limitStart += REQUEST_LIMIT
            }
        } else {
            logMe("requestData(), new params set")
            lastRequestParams = newParamObject
        }
        // The bit is set before the session call, so a call made while it runs returns false; the
        // internal listener clears it on success or failure.
        flags = flags or FLAG_REQUEST_ITEMS_RUNNING
        // in this case we keep always just the last active listener
        listener?.onDemandItemTaskStarted()
        // Only one caller listener is kept: a later request replaces it, and replies go to
        // whichever listener is stored when they arrive.
        lastRequestParams.listener = listener
        // limitStart == 0 is passed as the first-page flag.
        SessionHandler.getOnDemandItems(
            lastRequestParams.type,
            lastRequestParams.getParamString(),
            lastRequestParams.limitStart == 0,
            internalOnDemandItemTaskListener)
        return true
    }

    /**
     * These two whens list every FilterType, so they need no else branch and a new FilterType
     * entry fails to compile here until handled; SEARCH has no list and throws.
     */
    private fun getInternalSelectedFilterListByFilterType(type: FilterType): List<Any> {
        return when(type) {
            FilterType.OFFER_TYPE -> filterMaskOfferTypes
            FilterType.GENRE -> filterMaskGenres
            FilterType.GENRE_TYPE -> filterMaskGenreTypes
            FilterType.PROVIDER -> filterMaskProviders
            FilterType.CATEGORY -> filterMaskCategories
            FilterType.LANGUAGE -> filterMaskLanguages
            FilterType.QUALITY -> filterMaskQualities
            FilterType.SEARCH -> throw java.lang.IllegalStateException("invalid filter type")
        }
    }

    private fun getInternalFilterCategoryListByType(type: FilterType): List<FilterBase<*>> {
        return when(type) {
            FilterType.OFFER_TYPE -> offerTypes
            FilterType.GENRE -> genres
            FilterType.GENRE_TYPE -> genreTypes
            FilterType.PROVIDER -> providers
            FilterType.CATEGORY -> categories
            FilterType.LANGUAGE -> languages
            FilterType.QUALITY -> qualities
            FilterType.SEARCH -> throw java.lang.IllegalStateException("invalid filter type")
        }
    }

    /**
     * Linear search comparing ids with equals; null when no entry of the category has that id.
     */
    private fun getFilterNameByIdAndType(id: Any?, type: FilterType) : String? {
        getInternalFilterCategoryListByType(type).forEach {
            if (id == it.id) {
                return it.name
            }
        }
        return null
    }

    /**
     * Returns a textual display of the selected filter for the given [type]
     */
    fun getSelectedFiltersStringByType(type: FilterType): String {
        val sb = StringBuilder()
        // Names follow the mask order, which is ascending by id; selected ids with no matching
        // category entry are skipped. Example: mask [3, 7] where only 3 has an entry named Drama
        // gives Drama.
        getInternalSelectedFilterListByFilterType(type).forEach { id ->
            val name = getFilterNameByIdAndType(id, type)
            name?.let {
                if (sb.isNotEmpty()) {
                    sb.append(", ")
                }
                sb.append(name)
            }
        }
        // nothing selected, show the 'all set' text for this type
        if (sb.isEmpty()) {
            // ContextProvider.anyContext supplies the resources for the fallback texts; GENRE and
            // GENRE_TYPE share one text.
            val ctx = ContextProvider.anyContext
            sb.append(when(type) {
                FilterType.OFFER_TYPE -> ctx.getString(R.string.drawer_on_demand_filter_item_all_set_offer)
                FilterType.GENRE, FilterType.GENRE_TYPE -> ctx.getString(R.string.drawer_on_demand_filter_item_all_set_genre)
                FilterType.PROVIDER -> ctx.getString(R.string.drawer_on_demand_filter_item_all_set_provider)
                FilterType.CATEGORY -> ctx.getString(R.string.drawer_on_demand_filter_item_all_set_category)
                FilterType.LANGUAGE -> ctx.getString(R.string.drawer_on_demand_filter_item_all_set_language)
                FilterType.QUALITY -> ctx.getString(R.string.drawer_on_demand_filter_item_all_set_quality)
                FilterType.SEARCH -> ""
            })
        }
        return sb.toString()
    }

    fun getGenreName(genreId: Int): String? {
        // Looks the name up in the stored genres list through a helper on OnDemandGenre;
        // getGenreTypeName does the same with genreTypes.
        return OnDemandGenre.getGenreName(genreId, genres)
    }

    fun getGenreTypeName(id: Int): String? {
        return OnDemandGenreType.getGenreTypeName(id, genreTypes)
    }

    /**
     * Returns an array of genre ids, which can be found in our [OnDemandOverseer.genres] array.
     * It takes all genres associated with the incoming genre type [list],
     * so we can filter on genre for a genre type group
     */
    fun getJsonArrayWithGenreIdsForGenreTypes(list: List<Int>): JSONArray? {
        // Example: types [2], where genres 9 and 4 have typeId 2, give [4,9]; an id reached
        // through several types appears once, and an empty list gives an empty array.
        var array: JSONArray? = null
        try {
            array = JSONArray()

            val newList: MutableList<Int> = mutableListOf()
            list.forEach { genreType ->
                getGenreIdsByGenreTypeId(genreType, newList)
            }
            newList.sort()
            // now put the ids into the array
            newList.forEach {
                array.put(it)
            }
            return array
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return array
    }

    private fun getGenreIdsByGenreTypeId(id: Int, outList: MutableList<Int>) {
        genres.forEach {
            // Every genre entry is cast to OnDemandGenre to read typeId, so the genres list must
            // hold only OnDemandGenre objects; ids already in outList are skipped.
            val genre = it as OnDemandGenre
            if ((id == genre.typeId) && (!outList.contains(genre.id))) {
                outList.add(genre.id)
            }
        }
    }

    fun getProviderIconUrl(providerId: Int): String? {
        // -1 stands for no provider and returns null without scanning.
        if (-1 == providerId) {
            return null
        }
        providers.forEach {

            val id = it.id as Int

            if (id == providerId) {
                val onDemandProvider = it as Provider
                val validIcon = !onDemandProvider.iconName.isNullOrBlank()
                val validPath = !providerBasePath.isNullOrBlank()
                val validServer = !imageServer.isNullOrBlank()
                // All three parts must be non-blank; otherwise the loop carries on and ends with
                // null unless a later entry has the same id and valid parts.
                if (validIcon &&
                    validPath &&
                    validServer) {
                    try {
                        // appendEncodedPath adds the segments without percent-encoding them,
                        // giving server, then base path, then icon name; any exception while
                        // parsing or building is printed and the loop continues.
                        val imgUri = Uri.parse(imageServer).buildUpon()
                        imgUri.appendEncodedPath(providerBasePath)
                        imgUri.appendEncodedPath(onDemandProvider.iconName)
                        return imgUri.build().toString()
                    } catch (t: Throwable) {
                        t.printStackTrace()
                    }
                }
            }
        }
        return null
    }

    fun getLanguageName(languageId: String?): String? {
        // Null or blank ids return null at once; the loop compares each entry's id with the String
        // and needs every id to be non-null.
        if (!languageId.isNullOrBlank()) {
            languages.forEach {
                val id = it.id!!
                if (id == languageId) {
                    return it.name
                }
            }
        }
        return null
    }

    fun hasOnDemandWatchItemById(id: Long): Boolean {
        // Linear scan of the live list under the lock; the live data must hold a list here.
        lock.withLock {
            onDemandWatchList.value!!.forEach {
                if (it == id) {
                    return true
                }
            }
        }
        return false
    }

    fun modifyOnDemandWatchList(id: Long,
                                add: Boolean): ModificationResult {
        logMe("modifyOnDemandWatchlist(), id = $id, add = $add")
        // INVALID means no decision yet: adding an id already present or removing a missing one
        // gives NOTHING, adding at 100 or more entries gives LIMIT_REACHED, and only a result
        // still INVALID reaches the list change. Example: with 100 ids, adding a new one returns
        // LIMIT_REACHED and saves nothing.
        var result: ModificationResult = ModificationResult.INVALID
        val liveData = onDemandWatchList
        // The live data must hold a mutable list for this cast and the in-place change below.
        val watchList = liveData.getValue() as MutableList<Long>
        lock.withLock {
            if ((add && watchList.contains(id)) ||
                (!add && !watchList.contains(id))) {
                result = ModificationResult.NOTHING

            } else if (add &&
                watchList.size >= ON_DEMAND_WATCHLIST_LIMIT) {
                result = ModificationResult.LIMIT_REACHED
            }
            if (ModificationResult.INVALID == result) {
                result = if (add) {
                    var worked = watchList.add(id)
                    if (worked) {
                        ModificationResult.ADDED
                    } else {
                        ModificationResult.FAILURE
                    }
                } else {
                    var worked = watchList.remove(id)
                    if (worked) {
                        ModificationResult.REMOVED
                    } else {
                        ModificationResult.FAILURE
                    }
                }
            }
            // Saving inside the lock keeps the stored text in step with the list as it is at this
            // moment.
            if (result == ModificationResult.ADDED || result == ModificationResult.REMOVED) {
                save(watchList)
            }
        }
        if (result == ModificationResult.ADDED || result == ModificationResult.REMOVED) {
            // the list was changed in place, so trigger the update of the livedata directly
            liveData.updateValue(watchList)
        }
        return result
    }

    /**
     * Replaces the contents only when they differ by list equality, which counts order; the same
     * ids in another order still cause a rewrite, a save and a live data update.
     */
    fun setOnDemandWatchList(itemIds: List<Long>) {
        logMe("setOnDemandWatchlist(), items = ${itemIds.toTypedArray().contentToString()}")
        val liveData = onDemandWatchList
        val watchList = liveData.value as MutableList<Long>
        lock.withLock {
            if (watchList != itemIds) {
                watchList.clear()
                watchList.addAll(itemIds)
                save(watchList)
                liveData.updateValue(watchList)
            }
        }
    }

    /**
     * Internal callback for the watchlist item requests, forwards the results to the [watchlistTaskListeners]
     */
    private val internalWatchlistListener: IOnDemandItemTaskListener =
        object: IOnDemandItemTaskListener {
            override fun onDemandItemTaskSuccess(
                items: List<OnDemandItem>,
                requestFinished: Boolean,
                requestWasFirstPage: Boolean
            ) {
                logMe("onDemandWatchlistItemTaskSuccess(), itemCount = ${items.size}")
                // forward the data to someone who cares
                for (i in watchlistTaskListeners.indices.reversed()) {
                    watchlistTaskListeners[i].onDemandItemTaskSuccess(
                        items,
                        requestFinished,
                        requestWasFirstPage)
                }
                // take over the ids of the received items as the watchlist
                val list = mutableListOf<Long>()
                items.forEach {
                    list.add(it.id)
                }
                // The watchlist becomes the ids the server returned, so requested ids without a
                // returned item drop out of the saved list; ids added while the request ran stay.
                // The listeners above get the items before this replacement happens.
                onDemandWatchList.value?.forEach {
                    // Example: requested [1, 2, 3], returned items 1 and 3, and 5 added meanwhile
                    // give [1, 3, 5]; id 2 is dropped.
                    if (!requestedWatchList.contains(it) && !list.contains(it)) list.add(it)
                }
                // Saves and updates the live data only when the result differs from the current
                // list.
                setOnDemandWatchList(list)
                // internal flags
                flags = flags and FLAG_REQUEST_WATCHLIST_RUNNING.inv()
            }

            // A failure leaves the saved watchlist as it is.
            override fun onDemandItemTaskFailure(errorCode: Int, error: String?) {
                logMe("onDemandWatchlistItemTaskFailure(), errorCode = $errorCode, errorMsg = $error")
                // forward the error to the listener
                for (i in watchlistTaskListeners.indices.reversed()) {
                    watchlistTaskListeners[i].onDemandItemTaskFailure(errorCode, error)
                }
                // internal flags
                flags = flags and FLAG_REQUEST_WATCHLIST_RUNNING.inv()
            }

            override fun onDemandItemTaskStarted() {
                logMe("onDemandWatchlistItemTaskStarted()")
                for (i in watchlistTaskListeners.indices.reversed()) {
                    watchlistTaskListeners[i].onDemandItemTaskStarted()
                }
            }
        }

    /**
     * For getting the internal callback informed when we downloaded/updated the state of the onDemand main data
     */
    private val internalOnDemandDataTaskListener: IOnDemandDataTaskListener =
        object: IOnDemandDataTaskListener {
            // Each category list is replaced only when its content differs, followed by a rebuild
            // of its All list; ids already selected in the masks stay. Listeners hear about it
            // once, at the end, and only if something changed.
            override fun onDemandDataTaskSuccess(
                inImageServer: String?,
                inProviderBasePath: String?,
                inOfferTypes: List<FilterBase<*>>,
                inLanguages: List<FilterBase<*>>,
                inProviders: List<FilterBase<*>>,
                inGenres: List<FilterBase<*>>,
                inCategories: List<FilterBase<*>>,
                inSortFields: List<FilterBase<*>>,
                inQualities: List<FilterBase<*>>
            ) {
                logMe("onDemandDataTaskSuccess()")
                var triggerChange = false

                inQualities.run {
                    if (qualities != this) {
                        qualities.clear()
                        qualities.addAll(this)
                        createFilterMaskAllByType(FilterType.QUALITY)
                        triggerChange = true
                    }
                }
                inOfferTypes.run {
                    if (offerTypes != this) {
                        offerTypes.clear()
                        offerTypes.addAll(this)
                        createFilterMaskAllByType(FilterType.OFFER_TYPE)
                        triggerChange = true
                    }
                }
                inLanguages.run {
                    if (languages != this) {
                        languages.clear()
                        languages.addAll(this)
                        createFilterMaskAllByType(FilterType.LANGUAGE)
                        triggerChange = true
                    }
                }
                inProviders.run {
                    if (providers != this) {
                        providers.clear()
                        providers.addAll(this)
                        createFilterMaskAllByType(FilterType.PROVIDER)
                        triggerChange = true
                    }
                }
                inGenres.run {
                    if (genres != this) {
                        genres.clear()
                        genres.addAll(this)
                        createFilterMaskAllByType(FilterType.GENRE)
                        triggerChange = true
                    }
                }
                inCategories.run {
                    if (categories != this) {
                        categories.clear()
                        categories.addAll(this)
                        createFilterMaskAllByType(FilterType.CATEGORY)
                        triggerChange = true
                    }
                }
                // Sort fields have no mask; when they change, a search object is created if none
                // exists.
                if (sortFields != inSortFields) {
                    sortFields.clear()
                    sortFields.addAll(inSortFields)
                    if (searchObject == null) {
                        searchObject = SearchObject("")
                    }
                    // in case the parameters were the defaults, since we didn't have the sortFields then
                    // re-create the default
                    if (lastRequestParams.isDefault) {
                        lastRequestParams = createDefaultFilterObject()
                    }
                    triggerChange = true
                }

                // Image server and base path count as changes too, since getProviderIconUrl builds
                // its URLs from them.
                if (imageServer != inImageServer) {
                    imageServer = inImageServer
                    triggerChange = true
                }
                if (providerBasePath != inProviderBasePath) {
                    providerBasePath = inProviderBasePath
                    triggerChange = true
                }

                // internal flags
                flags = flags or FLAG_DATA_UP_TO_DATE
                // The up-to-date bit makes later checkForNewData calls skip the network, and
                // clearing the running bit ends the guard that checkForNewData tests.
                flags = flags and FLAG_REQUEST_DATA_RUNNING.inv()

                if (triggerChange) {
                    triggerOnDemandDataChanged()
                }
            }

            // The up-to-date bit stays unset, so the next checkForNewData sends a new request.
            override fun onDemandDataTaskFailure(errorCode: Int, errorMsg: String?) {
                logMe("onDemandDataTaskFailure()")
                // internal flags
                flags = flags and FLAG_REQUEST_DATA_RUNNING.inv()
                // inform the listeners on failure as well
                triggerOnDemandDataChanged()
            }

            override fun onDemandDataTaskStarted() {
                logMe("onDemandDataTaskStarted()")
            }
        }

    /**
     * Our own internal listener
     */
    private val internalOnDemandItemTaskListener: IOnDemandItemTaskListener =
        object: IOnDemandItemTaskListener {
            override fun onDemandItemTaskSuccess(
                items: List<OnDemandItem>,
                requestFinished: Boolean,
                requestWasFirstPage: Boolean
            ) {
                // The running bit is cleared before the caller's listener runs, so that listener
                // can call requestData for the next page straight away.
                logMe("onDemandItemTaskSuccess()")
                // internal flags
                flags = flags and FLAG_REQUEST_ITEMS_RUNNING.inv()
                // set the finished state before informing the listener
                lastRequestParams.run {
                    this.requestFinished = requestFinished
                    listener?.onDemandItemTaskSuccess(
                        items,
                        requestFinished,
                        requestWasFirstPage)
                }
            }

            override fun onDemandItemTaskFailure(errorCode: Int, error: String?) {
                logMe("onDemandItemTaskFailure()")
                // internal flags
                flags = flags and FLAG_REQUEST_ITEMS_RUNNING.inv()
                // step back to the page that failed, so the same filter requests it again; a
                // failed first page makes the next request start the list anew
                if (lastRequestParams.limitStart >= REQUEST_LIMIT) {
                    // Example: a failure at limitStart 100 leaves 50, so the next call with the
                    // same filter asks for 100 again; a failure at 0 marks the object default
                    // instead.
                    lastRequestParams.limitStart -= REQUEST_LIMIT
                } else {
                    lastRequestParams.isDefault = true
                }
                lastRequestParams.listener?.onDemandItemTaskFailure(errorCode, error)
            }

            override fun onDemandItemTaskStarted() {
                logMe("onDemandItemTaskStarted()")
                // Forwards to whichever listener the current request stored.
                lastRequestParams.listener?.onDemandItemTaskStarted()
            }
        }

    /**
     * Both listener lists are walked backwards when notifying, so a listener may remove itself in
     * its callback.
     */
    private val watchlistTaskListeners: MutableList<IOnDemandItemTaskListener> = mutableListOf()
    private val onDemandDataListeners: MutableList<IOnDemandDataChangedListener> = mutableListOf()

    /**
     * Requests the items for the current [onDemandWatchList].
     */
    fun requestOnDemandWatchlistItems() {
        logMe("requestOnDemandWatchListItems()")
        // While a request runs, further calls are no-ops until its success or failure clears the
        // bit.
        if (FLAG_REQUEST_WATCHLIST_RUNNING == flags and FLAG_REQUEST_WATCHLIST_RUNNING) {
            logMe("requestOnDemandWatchListItems(), request already running")
            return
        }
        val watchList = onDemandWatchList.value as MutableList<Long>
        // Copy of the ids being asked for, kept so the success handler can tell requested ids from
        // ids added meanwhile; the empty path below never sets the running bit.
        requestedWatchList = ArrayList(watchList)
        if (watchList.isEmpty()) {
            // nothing to request, report an empty result
            internalWatchlistListener.onDemandItemTaskSuccess(ArrayList<OnDemandItem>(), true, true)
        } else {
            // Watchlist listeners are told of the start here, before the session call.
            flags = flags or FLAG_REQUEST_WATCHLIST_RUNNING
            internalWatchlistListener.onDemandItemTaskStarted()
            SessionHandler.getOnDemandWatchlistItems(watchList, internalWatchlistListener)
        }
    }

    /**
     * Returns the onDemandGenre type id for the given genre id
     */
    fun getGenreTypeFromOnDemandGenre(genreId: Int) : Int {
        // Returns -1 when no genre has that id; entries are cast as the lookup goes.
        genres.forEach {
            val id = it.id as Int
            if (id == genreId) {
                return (it as OnDemandGenre).typeId
            }
        }
        return -1
    }

    /**
     * For the position in the (now defined) sorting fields, which allow to sort the results.
     * Return the actual sorting field id which we use in the request afterwards
     */
    fun getSortFieldIdByPosition(pos: Int): String? {
        // Valid positions run from 0 to size - 1; -1 and any larger position give null, as does
        // any position while no sort fields are loaded.
        if (pos != -1) {
            if (sortFields.size > pos) {
                return sortFields[pos].id as String
            }
        }
        return null
    }

    /**
     * For the position in the (now defined) sorting fields, which allow to sort the results.
     * Return the human readable name of the provided position in the field
     */
    private fun getSortFieldNameByPosition(pos: Int): String? {
        if (pos != -1) {
            if (sortFields.size > pos) {
                return sortFields[pos].name
            }
        }
        return null
    }

    /**
     * Return the ordinal position for a given sorting field designator
     */
    private fun getSortFieldPositionById(id: String?): Int {
        // Blank ids and ids not found give -1, which getSortFieldNameByPosition turns into null.
        if (!id.isNullOrBlank()) {
            // current sort order in the possible list of available ones
            sortFields.forEachIndexed { index, filterBase ->
                if (TextUtils.equals(id, filterBase.id as String)) {
                    return index
                }
            }
        }
        return -1
    }

    fun setSearchParams(
        keywords: String?,
        sortOrder: String? = null,
        searchInText: Boolean = false
    ) {
        // clearAllTheFilters nulls searchObject and empties every mask first, each with its own
        // filter-changed notification while this lock is held, so the elvis below builds a new
        // SearchObject each time and a search never combines with category filters. A null sort
        // order falls back to the first sort field id, which is null while no sort fields are
        // loaded.
        lock.withLock {
            clearAllTheFilters()
            val localSearchObject = searchObject ?: SearchObject()
            localSearchObject?.apply {
                this.keywords = keywords ?: ""
                this.sortOrder = sortOrder ?: getSortFieldIdByPosition(0)
                this.searchInText = searchInText
            }
            searchObject = localSearchObject
        }
    }

    fun getSearchParamKeyword(): String? {
        return searchObject?.keywords
    }

    fun getSearchParamSortOrderName(): String? {
        return getSortFieldNameByPosition(getSearchParamSortOrderPosition())
    }

    fun getSearchParamSortOrderId(): String? {
        // Falls back to the first sort field's id when there is no search object or no sort order.
        return searchObject?.sortOrder?.let { it } ?: getSortFieldIdByPosition(0)
    }

    private fun getSearchParamSortOrderPosition(): Int {
        // 0 when no search object exists, -1 when its sort order is not among the sort fields.
        return searchObject?.let {
            return@let getSortFieldPositionById(it.sortOrder)
        } ?: 0
    }

    fun getSearchParamSearchInText(): Boolean {
        return searchObject?.searchInText?.let { it } ?: false
    }

    /**
     * Drops the search and empties all seven masks, with one notification per mask.
     */
    private fun clearAllTheFilters() {
        searchObject = null
        clearTypeFilter()
    }
    /**
     * Empties every mask; called when switching to the search type and from clearAllTheFilters.
     */
    private fun clearTypeFilter() {
        setFilterAll(FilterType.PROVIDER, false)
        setFilterAll(FilterType.GENRE, false)
        setFilterAll(FilterType.GENRE_TYPE, false)
        setFilterAll(FilterType.OFFER_TYPE, false)
        setFilterAll(FilterType.LANGUAGE, false)
        setFilterAll(FilterType.CATEGORY, false)
        setFilterAll(FilterType.QUALITY, false)
    }

    fun hasAnyFilterSet(): Boolean {
        return hasSearchFilterSet() || hasAnyTypeFilterSet()
    }

    fun hasSearchFilterSet(): Boolean {
        // The search object's isSet() decides; no search object means false.
        return searchObject?.isSet()?.let { it } ?: false
    }

    /**
     * Stops at the first category with a selection; genre selections count here as well.
     */
    fun hasAnyTypeFilterSet(): Boolean {
        return areAnyFilterSelectedByType(FilterType.PROVIDER) ||
                areAnyFilterSelectedByType(FilterType.CATEGORY) ||
                areAnyFilterSelectedByType(FilterType.GENRE) ||
                areAnyFilterSelectedByType(FilterType.GENRE_TYPE) ||
                areAnyFilterSelectedByType(FilterType.LANGUAGE) ||
                areAnyFilterSelectedByType(FilterType.OFFER_TYPE) ||
                areAnyFilterSelectedByType(FilterType.QUALITY)
    }

    /**
     * Search and category filters exclude each other: entering the search type empties every mask,
     * and any other type drops the search object. Nothing happens when the type is unchanged.
     */
    fun setOnDemandType(@OnDemandType inType: Int) {
        // compare and reset if necessary
        if (inType != type) {
            type = inType
            if (ON_DEMAND_TYPE_SEARCH == type) {
                clearTypeFilter()
            } else {
                searchObject = null
            }
            triggerOnDemandTypeChanged()
        }
    }

    /**
     * Does nothing unless the built filter differs from the last request. Category selections are
     * checked first, so with both kinds set the page goes to ALL; example: on HIGHLIGHT with a
     * provider selected, the type changes to ALL and listeners get onDemandTypeChanged rather than
     * onDemandApplyFilters.
     */
    fun applyFilter() {
        if (hasFilterChangedSinceLastRequest) {
            if ((ON_DEMAND_TYPE_ALL != type) &&
                hasAnyTypeFilterSet()) {
                this.setOnDemandType(ON_DEMAND_TYPE_ALL)
            } else if ((ON_DEMAND_TYPE_SEARCH != type) &&
                hasSearchFilterSet()) {
                this.setOnDemandType(ON_DEMAND_TYPE_SEARCH)
            } else {
                triggerOnDemandApplyFilters()
            }
        }
    }

    /**
     * Stores one ParkData per screen type, replacing any earlier entry; the items are copied into
     * it, and null or empty items leave its data empty.
     */
    fun parkData(view: ScreenType, items: List<OnDemandItem>?, position: Int, saveState: SparseArray<Parcelable>?) {
        val pd = ParkData()
        items?.run {
            if (!this.isEmpty()) {
                pd.data.addAll(items)
            }
        }
        pd.pos = position
        pd.saveState = saveState
        dataMap[view] = pd
    }

    /**
     * Held only in memory, so parked data does not outlive the process.
     */
    private val dataMap: MutableMap<ScreenType, ParkData> = mutableMapOf()

    /**
     * Null when nothing was parked for this screen type.
     */
    fun getDataForView(view: ScreenType): ParkData? {
        if (dataMap.containsKey(view)) {
            return dataMap[view]
        }
        return null
    }

    /**
     * Builds a new list of six types on each call; GENRE and SEARCH are not included.
     */
    fun getFilterableFilterTypes(): List<FilterType> {
        return mutableListOf(
            FilterType.CATEGORY,
            FilterType.PROVIDER,
            FilterType.GENRE_TYPE,
            FilterType.LANGUAGE,
            FilterType.OFFER_TYPE,
            FilterType.QUALITY
        )
    }

    /**
     * Writes only when DEBUG logging is enabled for the tag Pit_ON_DEMAND.
     */
    private fun logMe(msg: String) {
        if (android.util.Log.isLoggable("Pit_ON_DEMAND", android.util.Log.DEBUG)) {
            android.util.Log.println(android.util.Log.DEBUG, "Pit_ON_DEMAND", msg)
        }
    }
}

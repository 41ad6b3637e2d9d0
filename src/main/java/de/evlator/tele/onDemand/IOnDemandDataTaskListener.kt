/*
 * Callback contract for a task that loads filter data: it signals the start, then either failure
 * with a code and an optional message, or success.
 */
package de.evlator.tele.onDemand

interface IOnDemandDataTaskListener {

    /**
     * Called before either outcome callback.
     */
    fun onDemandDataTaskStarted()

    fun onDemandDataTaskFailure(errorCode: Int, errorMsg: String?)

    /**
     * All filter lists arrive in one call.
     */
    fun onDemandDataTaskSuccess(
            inImageServer: String?,
            inProviderBasePath: String?,
            inOfferTypes: List<FilterBase<*>>,
            inLanguages: List<FilterBase<*>>,
            inProviders: List<FilterBase<*>>,
            inGenres: List<FilterBase<*>>,
            inCategories: List<FilterBase<*>>,
            inSortFields: List<FilterBase<*>>,
            inQualities: List<FilterBase<*>>
    )
}

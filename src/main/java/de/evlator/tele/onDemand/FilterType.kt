/*
 * Lists the kinds of on-demand filter and maps each one to a localized label fetched through
 * ContextProvider.anyContext.
 */
package de.evlator.tele.onDemand

import de.evlator.tele.app.ContextProvider
import de.jalvevia.R

/**
 * Ordinals feed FilterBase.hashCode, so reordering constants changes hash values but not equality.
 */
enum class FilterType {
    PROVIDER,
    OFFER_TYPE,
    QUALITY,
    GENRE,
    GENRE_TYPE,
    LANGUAGE,
    CATEGORY,
    SEARCH;

    companion object {

        /**
         * GENRE and GENRE_TYPE share one label and display the same text; because the when is
         * exhaustive, a new constant without a label fails to compile.
         */
        fun toString(type: FilterType): String {
            return when (type) {
                PROVIDER -> ContextProvider.anyContext.getString(R.string.label_filter_type_provider)
                OFFER_TYPE -> ContextProvider.anyContext.getString(R.string.label_filter_type_offer)
                QUALITY -> ContextProvider.anyContext.getString(R.string.label_filter_type_quality)
                GENRE -> ContextProvider.anyContext.getString(R.string.label_filter_type_genre)
                GENRE_TYPE -> ContextProvider.anyContext.getString(R.string.label_filter_type_genre)
                LANGUAGE -> ContextProvider.anyContext.getString(R.string.label_filter_type_language)
                CATEGORY -> ContextProvider.anyContext.getString(R.string.label_filter_type_category)
                SEARCH -> ContextProvider.anyContext.getString(R.string.label_filter_type_search)
            }
        }
    }
}

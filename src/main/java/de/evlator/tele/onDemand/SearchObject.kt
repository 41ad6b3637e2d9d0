/*
 * Holds search keywords, a search-in-text flag and a sort order; isSet is true once any of them
 * differs from its default.
 */
package de.evlator.tele.onDemand

data class SearchObject(internal var keywords: String = "") {

    internal var searchInText = false

    internal var sortOrder: String? = OnDemandOverseer.getSortFieldIdByPosition(0)

    fun isSet() = searchInText
            || sortOrder != OnDemandOverseer.getSortFieldIdByPosition(0)
            || !keywords.isBlank()

}

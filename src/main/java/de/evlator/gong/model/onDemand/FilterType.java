/*
 * Kinds of filter; the ordinal of FILTER_TYPE_NUM equals the number of kinds before it.
 */
package de.evlator.gong.model.onDemand;

public enum FilterType {

    PROVIDER,
    OFFER_TYPE,
    QUALITY,
    GENRE,
    LANGUAGE,
    DATE,
    LOCATION,
    CINEMA,
    REGION,
    CATEGORY,
    SEARCH,

    FILTER_TYPE_NUM
}

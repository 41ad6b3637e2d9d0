/*
 * Enumerates three update results, UPDATE, SAME and FAILED, with no behaviour attached.
 */
package de.evlator.tele.model

enum class AbstractItemUpdate {
    UPDATE,
    SAME,
    FAILED
}

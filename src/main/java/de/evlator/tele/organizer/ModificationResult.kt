package de.evlator.tele.organizer

/**
 * Ergebnis eines Modifikationsversuchs
 */
enum class ModificationResult constructor() {
    /**
     * Das Modifizieren hat nicht funktioniert. Der Grund wird mit dem Fehler Code und der Fehler Nachricht angegeben,
     * der mit [IWatchItemModifyTaskListener.onWatchItemModifyTaskFailure] geliefert wird.
     */
    FAILURE,

    /**
     * Das Limit der Merkliste wurde bereits erreicht.
     */
    LIMIT_REACHED, NOTHING, CHANGED, REMOVED, ADDED,

    /**
     * Declaration order fixes each constant's ordinal; appending new constants keeps the existing
     * ordinals unchanged.
     */
    INVALID
}

package de.evlator.tele.organizer

/**
 * Listener, der benachrichtigt wird, wenn ein Eintrag erstellt oder entfernt wurde
 */
interface IWatchItemModifyTaskListener {
    /**
     * Wird aufgerufen, wenn es nicht geklappt hat
     * @param errorCode der Fehler-Code
     * @param errorMsg der Fehler-String
     */
    fun onWatchItemModifyTaskFailure(errorCode: Int, errorMsg: String?, result: ModificationResult, id: Long)

    /**
     * This has an empty default body, so implementers override it only when they need to react to
     * the start of a task for this id.
     */
    fun onWatchItemModifyTaskStarted(id: Long) {}

    /**
     * Wird aufgerufen, wenn der Eintrag hinzugefügt oder entfernt wurde
     * @param result [ModificationResult], welches beschreibt, was jetzt passiert ist
     * @param id die ID der Sendung, auf die sich die Modifikation bezogen hat
     */
    fun onWatchItemModifyTaskSuccess(result: ModificationResult, id: Long)
}

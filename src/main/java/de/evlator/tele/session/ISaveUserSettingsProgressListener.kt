/*
 * Callbacks for a user settings save; neither has a default body, so implementers must handle both
 * success and failure.
 */
package de.evlator.tele.session

interface ISaveUserSettingsProgressListener {

    fun onSaveSuccess()
    fun onSaveFailure(error: String?)
}

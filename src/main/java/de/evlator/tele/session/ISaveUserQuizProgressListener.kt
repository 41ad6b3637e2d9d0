/*
 * Callbacks around a user quiz save: start, success and failure, each defaulting to a no-op.
 */
package de.evlator.tele.session

interface ISaveUserQuizProgressListener {

    fun onSaveUserQuizStart() {}
    fun onSaveUserQuizSuccess() {}
    fun onSaveUserQuizFailure(error: String?) {}
}

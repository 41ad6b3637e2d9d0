/*
 * Callbacks following a user quiz load: start, success, failure with nullable error, or missing
 * login.
 */
package de.evlator.tele.session

interface ILoadUserQuizProgressListener {

    fun onLoadUserQuizStart()
    fun onLoadUserQuizSuccess()
    fun onLoadUserQuizFailure(error: String?)
    fun onLoadUserQuizMissingLogin(msg: String?)
}

/*
 * Registration result callbacks with empty defaults; unlike success, failure always receives a
 * non-null message.
 */
package de.evlator.tele.session

interface IRegisterProgressListener {

    fun onRegisterSuccess(message: String?) {}
    fun onRegisterFailure(message: String) {}
}

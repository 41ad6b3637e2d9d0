/*
 * Callbacks for app start success, failure and updates, each taking a nullable message.
 */
package de.evlator.tele.session

interface IAppStartListener {

    fun onAppStartSuccess(message: String?)
    fun onAppStartFailure(message: String?)
    fun onAppStartUpdate(message: String?)
}

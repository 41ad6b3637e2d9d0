/*
 * Login and logout result callbacks; each has an empty default body, so implementers override only
 * what they need, and failures always get a non-null message.
 */
package de.evlator.tele.session

interface ILoginLogoutProgressListener {

    fun onLoginSuccess(message: String?) {}
    fun onLoginFailure(message: String) {}
    fun onLoginDecision(data: Any) {}
    fun onLogoutSuccess(message: String?) {}
    fun onLogoutFailure(message: String) {}
}

// Stand-in for the Facebook SDK's com.facebook.login.LoginResult (facebook-common, see
// FacebookCallback): the result of a sign-in, which the LoginButton stand-in never delivers.
package com.facebook.login;

public final class LoginResult {
    private LoginResult() {
    }
}

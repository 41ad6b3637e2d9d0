// Stand-in for the Facebook SDK's com.facebook.FacebookCallback (facebook-common; the served
// facebook-common that fits facebook-core 17 also brings a ShareDialog and ShareLinkContent that do
// not take what the old share dialog passes): the result callback of sign-in and sharing.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}

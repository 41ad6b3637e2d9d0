// Stand-in for the Facebook SDK's com.facebook.login.widget.LoginButton (facebook-login): the
// served versions that fit facebook-core 17 take no support-library Fragment, which the old share
// dialog hands it. Facebook cannot be reached from here, so a click ends the sign-in at once with
// onError, posted to the main thread.
package com.facebook.login.widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

public class LoginButton extends Button {
    private FacebookCallback<LoginResult> aCallback;

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public LoginButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (aCallback != null) {
                            aCallback.onError(new FacebookException("Facebook login is not available"));
                        }
                    }
                });
            }
        });
    }

    public void setFragment(Fragment fragment) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        aCallback = callback;
    }
}

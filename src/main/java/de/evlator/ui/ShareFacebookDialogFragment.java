/*
 * Shows a dialog that shares a link built from a title, description and URL passed in through the
 * argument bundle, using the Facebook SDK. onCreate initialises the SDK and a CallbackManager that
 * every login and share callback is registered with, and onActivityResult forwards results to it
 * so those callbacks fire. onCreateView reads the arguments and titles the dialog. When an access
 * token already exists it opens the share dialog at once; otherwise it starts login by clicking
 * the login button in code and shares after a successful login. Outcomes end by dismissing the
 * fragment, with a toast on success or failure.
 */
package de.evlator.ui;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import de.evlator.teleepg.base.R;
import de.evlator.util.Helper;

public class ShareFacebookDialogFragment extends DialogFragment {
    public static final String TAG = "FACEBOOK_SHARE_DIALOG_FRAGMENT";

    private LoginButton aButtonLogin;
    CallbackManager aCallbackManager;
    ProfileTracker aProfileTracker;
    /**
     * Share fields, filled from the arguments in onCreateView and read by publishFeedDialog; any
     * may be null.
     */
    String aTitle;
    String aHeadline;
    String aDescription;
    String aUrl;

    /**
     * Packs the four strings into the arguments bundle under fixed keys that onCreateView reads
     * back, so they survive recreation of the fragment by the framework.
     */
    public static ShareFacebookDialogFragment getInstance(final String pHeadline, final String pTitle, final String pDescription, final String pUrl) {
        ShareFacebookDialogFragment lReturn = new ShareFacebookDialogFragment();

        Bundle lArguments = new Bundle();
        lArguments.putString("headline", pHeadline);
        lArguments.putString("title", pTitle);
        lArguments.putString("description", pDescription);
        lArguments.putString("url", pUrl);

        lReturn.setArguments(lArguments);

        return lReturn;
    }

    @Override
    public void onCreate(@Nullable final Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);

        // The SDK is initialised before CallbackManager.Factory.create, so the manager exists
        // before onCreateView registers callbacks with it.
        FacebookSdk.sdkInitialize(getActivity().getApplicationContext());
        aCallbackManager = CallbackManager.Factory.create();

        // Calls onRefresh whenever the current profile changes; tracking runs from here until
        // onDestroy.
        aProfileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(final Profile pOldProfile, final Profile pNewProfile) {
                onRefresh();
            }
        };

        // Profilaenderungen verfolgen
        aProfileTracker.startTracking();
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(final Bundle pSavedInstanceState) {
        // Title removal is requested here because Window.requestFeature only takes effect before
        // content is added to the window.
        final Dialog lReturn = super.onCreateDialog(pSavedInstanceState);

        // titel der standard dialog box deaktivieren
        lReturn.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return lReturn;
    }

    @Override
    public void onDestroy() {
        // Profilverfolgung beenden
        if (aProfileTracker != null) {
            // Stops the profile tracker so it no longer calls back into this fragment after it is
            // destroyed.
            aProfileTracker.stopTracking();
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(final int pRequestCode, final int pResultCode, final Intent pData) {
        super.onActivityResult(pRequestCode, pResultCode, pData);

        if (aCallbackManager != null) {
            // Hands activity results to the CallbackManager, which dispatches them to the login
            // and share callbacks registered with it.
            aCallbackManager.onActivityResult(pRequestCode, pResultCode, pData);
        }
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater pInflater, @Nullable final ViewGroup pContainer,
                             @Nullable final Bundle pSavedInstanceState) {
        final View lRoot = pInflater.inflate(R.layout.dialog_share_facebook, pContainer);

        // First login callback: success goes straight to sharing, cancel is ignored and errors are
        // only printed.
        aButtonLogin = (LoginButton) lRoot.findViewById(R.id.submit);
        if (aButtonLogin != null) {
            aButtonLogin.setFragment(this);
            aButtonLogin.registerCallback(aCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(final LoginResult pResult) {
                        publishFeedDialog();
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(final FacebookException pException) {
                        if (pException != null) {
                            pException.printStackTrace();
                        }
                    }
                }
            );
        }

        // passt den Titel an
        TextView lTitle = (TextView) lRoot.findViewById(R.id.popupdialog_title);
        // Missing keys yield null, which the title logic and publishFeedDialog both handle.
        Bundle lArguments = getArguments();
        if (lArguments != null) {
            aDescription = lArguments.getString("description", null);
            aTitle = lArguments.getString("title", null);
            aHeadline = lArguments.getString("headline", null);
            aUrl = lArguments.getString("url", null);
        }
        // A headline "News" gives "Share News"; without a headline the title is just "Share".
        if (lTitle != null) {
            if (aHeadline != null) {
                lTitle.setText("Share " + aHeadline);
            } else {
                lTitle.setText("Share");
            }
        }

        // initial keinen access token vorhanden?
        final AccessToken lAccessToken = AccessToken.getCurrentAccessToken();

        // Hinweistext auf laufenden Teilenvorgang setzen
        View lTxtInfo = lRoot.findViewById(R.id.text_login_hint);
        if (lTxtInfo instanceof TextView) {
            ((TextView) lTxtInfo).setText("Teilenvorgang läuft.");
        }

        // With a current token no login is needed, and sharing starts while the view is still
        // being created.
        if (lAccessToken != null) {
            // dann teilen dialog
            publishFeedDialog();
        } else {
            // Button fuer facebook login erstellen
            aButtonLogin = (LoginButton) lRoot.findViewById(R.id.submit);
            if (aButtonLogin != null) {
                aButtonLogin.setFragment(this);
                // This callback reports a null login result or an error through onShareFailed with
                // the login error text, and closes the dialog on cancel.
                aButtonLogin.registerCallback(aCallbackManager, new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(final LoginResult pResult) {
                        if (pResult != null) {
                            publishFeedDialog();
                        } else {
                            onShareFailed(getResources().getString(R.string.text_error_login));
                        }
                    }

                    @Override
                    public void onCancel() {
                        dismiss();
                    }

                    @Override
                    public void onError(final FacebookException pException) {
                        if (pException != null) {
                            pException.printStackTrace();
                        }

                        onShareFailed(getResources().getString(R.string.text_error_login));
                    }
                });

                // Clicks the login button in code so the login flow starts without user
                // interaction.
                aButtonLogin.callOnClick();
            }
        }

        return lRoot;
    }

    private void onShareFailed(@Nullable final String pMessage) {
        // Callers without specific text pass null, leaving Helper.selectNotNull to choose between
        // that and the generic share error string; a long toast is shown before the dialog closes.
        String lMessage = Helper.selectNotNull(new String[]{pMessage, getString(R.string.text_error_share)});
        Toast.makeText(getContext(), lMessage, Toast.LENGTH_LONG).show();

        dismiss();
    }

    private void onShareSuccess() {
        // Success and cancel both close the dialog; only success shows a toast.
        Toast.makeText(getContext(), "Erfolgreich geteilt", Toast.LENGTH_LONG).show();
        dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();

        onRefresh();
    }

    private void onRefresh() {
    }

    private void publishFeedDialog() {
        // Sharing is refused only when Helper.ensureValidString holds for none of description,
        // title and URL; the headline is not part of the shared content.
        if (!(Helper.ensureValidString(aDescription) || Helper.ensureValidString(aTitle) || Helper.ensureValidString(aUrl))) {
            // es sind keine parameter vorhanden zum teilen
            onShareFailed("Es wurden keine Inhalte zum Teilen gefunden.");
            return;
        }

        // The ShareDialog reports through the same CallbackManager, so onActivityResult must keep
        // forwarding for these callbacks to run.
        final ShareDialog lShareDialog = new ShareDialog(this);
        lShareDialog.registerCallback(aCallbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(final Sharer.Result pResult) {
                onShareSuccess();
            }

            @Override
            public void onCancel() {
                dismiss();
            }

            @Override
            public void onError(final FacebookException pException) {
                onShareFailed(null);
            }
        });

        // Builder fields are set only for non-null values; if link content cannot be shown at all,
        // the generic failure path runs.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent.Builder lLinkContent = new ShareLinkContent.Builder();
            if (aTitle != null) {
                lLinkContent.setContentTitle(aTitle);
            }
            if (aDescription != null) {
                lLinkContent.setContentDescription(aDescription);
            }
            if (aUrl != null) {
                lLinkContent.setContentUrl(Uri.parse(aUrl));
            }

            lShareDialog.show(lLinkContent.build());
        } else {
            // Teilen nicht moeglich
            onShareFailed(null);
        }
    }
}

package de.daltalix.android.qdslib;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;

/**
 * JS-Interface for the InApp-Web Browser showing the survey invitation.
 * It reacts to the user's answer in the javascript alert box and connects it with the native android code.
 */
public class QdsInappJsInterfaceClass {

    /**
     * The Activity to handle the callbacks to.
     */
    private Activity activity;

    private static final String TAG = QdsInappJsInterfaceClass.class.getCanonicalName();

    public QdsInappJsInterfaceClass (Activity activity){
        this.activity = activity;
    }

    /**
     * Method called by javascript alert
     * This Method is called when the user interacts with the invitation popup,
     *
     * @param alert The String passed from JS - is identified by keywords in it.
     */
    @JavascriptInterface
    public void showAlert(String alert) {
        // Keywords are matched as substrings in this order, so a string holding several is handled
        // by the first match. A string holding none leaves the WebView open.
        if (alert.contains("OPT_OUT")) {
            // Close WebView.
            removeFragment();
        } else if (alert.contains("LATER")) {
            // Close WebView without opening target URL.
            removeFragment();
        } else if (alert.contains("PARTICIPATE")) {
            // Open target URL from the alert data, then close WebView.
            String jsURL = createJsURLFromData(alert);
            Uri uri = Uri.parse(jsURL);
            // Only http and https targets are passed to another activity. Any other scheme is
            // logged and dropped, but the WebView is still closed below.
            if (isWebUri(uri)) {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                activity.startActivity(intent);
            } else {
                Log.w(TAG, "showAlert() - Ignoring target URL with unsupported scheme: " + uri.getScheme());
            }
            // Close WebView
            removeFragment();
        }
    }

    /**
     * Removes the Fragment containing the inapp-browser from actives fragment manager.
     */
    private void removeFragment() {
        // get Fragment
        FragmentTransaction fragmentTransaction = activity.getFragmentManager().beginTransaction();
        // The fragment is looked up by the id of the activity's content root, so whatever fragment
        // sits in that container is removed.
        int rootLayoutId = activity.findViewById(android.R.id.content).getId();
        fragmentTransaction.remove(activity.getFragmentManager().findFragmentById(rootLayoutId));
        // commit() can throw IllegalStateException, for example after the activity state has been
        // saved. The error is logged and the fragment stays shown.
        try {
            fragmentTransaction.commit();
        } catch (IllegalStateException exception) {
            Log.e(TAG, "removeFragment() - Could not commit fragmentTransaction for closing survey invitation: " + exception.getMessage());
        }
    }

    /**
     * Splits JS-param to get the specific URL to pass to an intent which leads the client to the point of action.
     *
     * @param alert the string passed from js.
     * @return the part of the string following the "---" separator.
     */
    private String createJsURLFromData(String alert) {
        int start = alert.indexOf("---") + "---".length();
        return alert.substring(start, alert.length());
    }

    /**
     * Scheme comparison ignores case. A URI without a scheme gives null and is rejected.
     */
    private static boolean isWebUri(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

}

// Stand-in for the IOL/INFOnline survey library's de.daltalix.android.qdslib.QdsInappWrapper (the
// library is not served by any registry here): the calls of the old ProgramActivityPhone/Tablet.
// The library asks a survey server whether to invite the user; there is none here, so a session
// is only noted and no invitation is ever shown.
package de.daltalix.android.qdslib;

import android.app.Activity;
import android.util.Log;

public class QdsInappWrapper {
    private static final String TAG = "QdsInappWrapper";

    private final Activity aActivity;

    public QdsInappWrapper(Activity pActivity) {
        aActivity = pActivity;
    }

    public void startSession(String pIdentifier, String pCountry) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "session " + pIdentifier + "/" + pCountry + " for " + aActivity.getClass().getSimpleName());
        }
    }
}

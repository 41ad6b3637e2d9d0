/*
 * Parses the login response object and stores the session name, the session value and the lifetime
 * in milliseconds, but only when the state is okay, both strings are non-empty and the lifetime is
 * positive. Otherwise onProcess sets FailureProcessing and makes sure getMessage returns
 * something: the server's msg if one was sent, else a fixed German fallback. The getters read the
 * stored results after processing.
 */
package de.evlator.gong.model.session;

import de.evlator.io.StreamUtil;
import de.evlator.net.http.HttpClientTask;
import de.evlator.net.http.HttpClientTaskState;
import de.evlator.util.Helper;
import de.evlator.util.JSONUtils;
import de.evlator.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

class SessionTaskLogin extends HttpClientTask {

    private static final String JSON_PROP_STATE = "state";
    private static final String JSON_PROP_MSG = "msg";
    private static final String JSON_PROP_SESSION_NAME = "sessionName";
    private static final String JSON_PROP_SESSION_VAL = "session";
    private static final String JSON_PROP_SESSION_DURATION = "lifetime";
    private static final String JSON_VAL_STATE_OKAY = "okay";

    private String aOutSessionName;
    private String aOutSessionValue;
    private String aOutMessage;
    private long aOutSessionDuration;

    @Override
    public void onProcess(final InputStream pInputStream) throws IOException {
        // Stays true unless every success condition holds, so both a JSONException and an
        // incomplete response reach the failure branch below.
        boolean failed = true;
        try {
            final JSONObject jsonObject = new JSONObject(StreamUtil.getContent(pInputStream));

            final String state = JSONUtils.optString(jsonObject, JSON_PROP_STATE);
            final String msg = JSONUtils.optString(jsonObject, JSON_PROP_MSG);
            // Trimming makes values that contain only whitespace count as empty in the success
            // check.
            final String sessionValue = Helper.selectNotNull(new String[]{JSONUtils.optString(jsonObject, JSON_PROP_SESSION_VAL), ""}).trim();
            final String sessionName = Helper.selectNotNull(new String[]{JSONUtils.optString(jsonObject, JSON_PROP_SESSION_NAME), ""}).trim();
            long sessionDuration = JSONUtils.getLong(jsonObject, JSON_PROP_SESSION_DURATION, 2700L /* 45 min default */);
            // A non-empty msg is kept on success as well as on failure.
            if (msg != null && msg.length() > 0) {
                aOutMessage = msg;
            }
            if (JSON_VAL_STATE_OKAY.equals(state) && sessionName.length() > 0 && sessionValue.length() > 0 && sessionDuration > 0) {
                aOutSessionName = sessionName;
                aOutSessionValue = sessionValue;
                // lifetime arrives in seconds and is stored in milliseconds, so 3600 becomes
                // 3600000.
                aOutSessionDuration = sessionDuration > 0 ? 1000L * sessionDuration : 45 * 1000L * 60;
                failed = false;
            }
        } catch (final JSONException pJSONException) {
            Log.e(this, pJSONException);
        }
        if (failed) {
            setErrorState(HttpClientTaskState.FailureProcessing);
            // The fallback applies only when the server sent no msg.
            if (aOutMessage == null) {
                aOutMessage = "Ein Fehler beim Login ist aufgetreten.";
            }
        }
    }

    public String getSessionName() {
        return aOutSessionName;
    }

    public String getSessionValue() {
        return aOutSessionValue;
    }
    
    public long getSessionDuration() {
        return aOutSessionDuration;
    }

    public String getMessage() {
        return aOutMessage;
    }
}

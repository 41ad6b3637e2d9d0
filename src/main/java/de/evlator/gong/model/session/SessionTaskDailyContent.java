/*
 * Reads the response body as a JSON array and exposes it unchanged in the public data field. A
 * body that is not a JSON array is logged and sets FailureProcessing, leaving data null.
 */
package de.evlator.gong.model.session;

import de.evlator.io.StreamUtil;
import de.evlator.net.http.HttpClientTask;
import de.evlator.net.http.HttpClientTaskState;
import de.evlator.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Task to get the daily content.
 *
 */
class SessionTaskDailyContent extends HttpClientTask {

    public JSONArray data;

    @Override
    public void onProcess(final InputStream pInputStream) throws IOException {
        try {
            data = new JSONArray(StreamUtil.getContent(pInputStream));

        } catch (final JSONException pJSONException) {
            Log.e(this, pJSONException);
            setErrorState(HttpClientTaskState.FailureProcessing);
        }
    }
}

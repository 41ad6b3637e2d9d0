/*
 * Parses a single on-demand item from the response object. It calls OnDemandItem.fromObject, not a
 * NoThrow variant, so any exception during parsing is logged and sets FailureProcessing. In that
 * case getItem keeps returning null.
 */
package de.evlator.gong.model.session;

import de.evlator.gong.model.onDemand.OnDemandItem;
import de.evlator.io.StreamUtil;
import de.evlator.net.http.HttpClientTask;
import de.evlator.net.http.HttpClientTaskState;
import de.evlator.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public class SessionTaskOnDemandDetail extends HttpClientTask {
    private OnDemandItem outItem;

    private String aOutMessage;

    @Override
    public void onProcess(final InputStream pInputStream) throws IOException {
        try {
            final JSONObject jsonObject = new JSONObject(StreamUtil.getContent(pInputStream));

            outItem = OnDemandItem.fromObject(jsonObject);

        } catch (Throwable pThrowable) {
            Log.e(this, pThrowable);
            setErrorState(HttpClientTaskState.FailureProcessing);
        }
    }

    public String getMessage() {
        return aOutMessage;
    }

    public OnDemandItem getItem() {
        return outItem;
    }
}

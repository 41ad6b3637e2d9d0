/*
 * Parses one page of on-demand items from the items array and records whether the page was full,
 * which signals that another page may be requested. Entries that fromObjectNoThrow rejects are
 * skipped. A missing items key, a non-object element or any other exception is logged and sets
 * FailureProcessing.
 */
package de.evlator.gong.model.session;

import de.evlator.gong.model.onDemand.OnDemandItem;
import de.evlator.gong.model.onDemand.OnDemandOverseer;
import de.evlator.io.StreamUtil;
import de.evlator.net.http.HttpClientTask;
import de.evlator.net.http.HttpClientTaskState;
import de.evlator.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SessionTaskOnDemandItems extends HttpClientTask {
    private static final String PROP_Items = "items";

    /**
     * Stays null, not empty, when the array is empty or parsing fails, so callers of getItems must
     * handle null.
     */
    private ArrayList<OnDemandItem> outItems;
    private boolean              outMoreItemsAvailable;

    private String aOutMessage;

    @Override
    public void onProcess(final InputStream pInputStream) throws IOException {
        try {
            final JSONObject jsonObject = new JSONObject(StreamUtil.getContent(pInputStream));

            JSONArray jsonArray = jsonObject.getJSONArray(PROP_Items);
            // An empty array leaves outItems null and outMoreItemsAvailable false.
            if (jsonArray != null && jsonArray.length() > 0) {
                // a full page of 50 items means more may follow
                outMoreItemsAvailable = jsonArray.length() == OnDemandOverseer.REQUEST_LIMIT;
                outItems = new ArrayList<>();
                // The flag above uses the raw array length, so entries dropped here still count
                // toward a full page.
                for (int i = 0, n = jsonArray.length(); i < n; ++i) {
                    JSONObject jsonArrayObject = jsonArray.getJSONObject(i);
                    if (jsonArrayObject != null) {
                        OnDemandItem o = OnDemandItem.fromObjectNoThrow(jsonArrayObject);
                        if (o != null)
                            outItems.add(o);
                    }
                }
            }
        } catch (Throwable pThrowable) {
            Log.e(this, pThrowable);
            setErrorState(HttpClientTaskState.FailureProcessing);
        }
    }

    public String getMessage() {
        return aOutMessage;
    }

    public ArrayList<OnDemandItem> getItems() {
        return outItems;
    }
    public boolean getMoreItemsAvailable() {
        return outMoreItemsAvailable;
    }
}

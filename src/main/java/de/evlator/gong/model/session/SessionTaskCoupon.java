/*
 * Parses a coupon check response. The response is a JSON array whose first element says whether
 * the coupon is valid and whose second holds either a day count or a server message. After
 * onProcess, getDays carries the result for a valid coupon and getMessage carries it otherwise,
 * while the other keeps its default of 0 or null.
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
 * Class to check the validation of a coupon.
 *
 */
class SessionTaskCoupon extends HttpClientTask {

    private int aOutDays;
    private String aOutMessage;

    @Override
    public void onProcess(final InputStream pInputStream) throws IOException {

        try {
            final JSONArray jsonArray = new JSONArray(StreamUtil.getContent(pInputStream));

            boolean valid = false;
            int days = -1;
            String message = null;
            // Failures reading the elements, such as a missing second element or a wrong type, are
            // only logged. The defaults then yield an invalid result with the fallback message,
            // and no error state is set.
            try {
                valid = jsonArray.getBoolean(0);

                if (valid) {
                    days = jsonArray.getInt(1);
                } else {
                    message = jsonArray.getString(1);
                }

            } catch (final Throwable pThrowable) {
                Log.e(this, pThrowable);
            }

            // A valid flag with zero or negative days counts as invalid. So [true, 0] ends with
            // the fallback message, while [true, 30] yields 30 days.
            if (valid && days <= 0) {
                valid = false;
            }

            if (!valid && message == null) {
                message = "Es ist ein Fehler bei der Überprüfung aufgetreten";
            }

            if (valid) {
                aOutDays = days;
            } else {
                aOutMessage = message;
            }

        } catch (final JSONException pJSONException) {
            // Only building the array can reach this catch, because the inner block catches
            // everything else.
            Log.e(this, pJSONException);
            setErrorState(HttpClientTaskState.FailureProcessing);

            if (aOutMessage == null) {
                aOutMessage = "Es ist ein Fehler bei der Überprüfung aufgetreten";
            }
        }
    }

    public int getDays() {
        return aOutDays;
    }

    public String getMessage() {
        return aOutMessage;
    }
}

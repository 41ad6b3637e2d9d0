package de.evlator.net.http;

import java.io.IOException;
import java.io.InputStream;

public abstract class HttpClientTask {

    String mUrl;
    HttpClientTaskState mState = HttpClientTaskState.None;

    protected final String getUrl () {
        return mUrl;
    }

    public final HttpClientTaskState getState () {
        return mState;
    }

    /**
     * Non-failure states are ignored, so this can only move the task into a failure state.
     */
    protected void setErrorState (final HttpClientTaskState state) {
        if (state.isFailure()) {
            mState = state;
        }
    }

    /**
     * Returns false once finished. Otherwise the task is marked cancelled, even if it never
     * started.
     */
    public boolean abort () {
        if (mState.isFinished()) return false;

        mState = HttpClientTaskState.Cancelled;
        return true;
    }

    /**
     * resets the task state so the task can be reused
     */
    public void resetState () {
        // Clears any failure or cancellation, so a finished task counts as unfinished again.
        mState = HttpClientTaskState.None;
    }

    boolean isAggressiveWanted () {
        return true;
    }

    /**
     * called if the task finished with failures.
     *
     * @param error   a string describing the immediate error precisely
     * @param message message to be displayed to the user
     */
    public void onFailure (final String error, final String message) {
    }

    /**
     * called to finalize the current request.
     */
    public void onFinish () {
    }

    /**
     * called to process the response stream of the issued http request.
     * <p/>
     * default implementation will do nothing
     */
    public void onProcess (final InputStream stream) throws IOException {
    }
}

// Stand-in for Google Play services (com.google.android.gms.common.api.PendingResult; not served by
// any registry here): a result that arrives later; here it is known at once and delivered on the
// main thread.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

public class PendingResult<R extends Result> {
    private final R aResult;

    public PendingResult(R result) {
        aResult = result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback, long time, TimeUnit unit) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(aResult);
            }
        });
    }
}

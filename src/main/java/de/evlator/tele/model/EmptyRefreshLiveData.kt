package de.evlator.tele.model

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData

class EmptyRefreshLiveData : LiveData<Int>(0) {
    fun triggerRefresh() {
        // A null value counts as 0, so the first refresh emits 1.
        var value = value ?: 0
        value = value.inc()

        // setValue may only be called on the main thread; other threads post the refresh there
        if (Thread.currentThread() == Looper.getMainLooper().thread) {
            super.setValue(value)
        } else {
            Handler(Looper.getMainLooper()).post { triggerRefresh() }
        }
    }
}

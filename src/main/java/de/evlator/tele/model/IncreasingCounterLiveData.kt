package de.evlator.tele.model

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData

/**
 * Starts at 0 and only ever holds non-null values, so value!! cannot fail here.
 */
class IncreasingCounterLiveData : LiveData<Int>(0) {
    /** Increases the counter */
    fun increase() {
        // Sets immediately on the main thread; other threads post the increment to the main
        // thread.
        if (Looper.getMainLooper().thread === Thread.currentThread()) super.setValue(value!! + 1)
        else Handler(Looper.getMainLooper()).post { setValue(value!! + 1) }
    }
}

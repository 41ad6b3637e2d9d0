/*
 * Lets any thread update the value: it is set at once on the main thread and posted otherwise.
 */
package de.evlator.tele.model

import android.os.Looper
import androidx.lifecycle.LiveData

class SimpleLiveData<T>(value: T) : LiveData<T>(value) {
    fun updateWith(value: T) {
        if (Looper.getMainLooper().thread === Thread.currentThread()) {
            super.setValue(value)
        } else {
            super.postValue(value)
        }
    }
}

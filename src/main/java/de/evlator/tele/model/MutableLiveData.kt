package de.evlator.tele.model

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData

/**
 * Read-only to outside callers. All writes go through updateValue, which sets the value directly on
 * the main thread or posts the write to it otherwise.
 */
open class MutableLiveData<T> : LiveData<T> {

    /**
     * Create a [MutableLiveData] without value. In this case we wait until we can set an initial value.
     * */
    constructor() : super()

    /**
     * Create a [MutableLiveData] with an initial value.
     * @param value initial value.
     * */
    constructor(value: T) : super(value)

    /**
     * Both public setters throw, so no caller can bypass the thread check in updateValue.
     */
    override fun postValue(value: T) {
        throw IllegalAccessException("Call not allowed")
    }

    override fun setValue(value: T) {
        throw IllegalAccessException("Call not allowed")
    }

    @Suppress("MemberVisibilityCanPrivate")
    fun updateValue(value: T?) {
        if (Looper.getMainLooper().thread === Thread.currentThread()) super.setValue(value)
        else Handler(Looper.getMainLooper()).post { super.setValue(value) }
    }

    @Suppress("UNCHECKED_CAST")
    fun triggerSelfUpdate() = updateValue(value as T)
}

package de.evlator.tele.model

import android.os.Looper
import androidx.lifecycle.LiveData

/**
 * Read-only to outside callers. All writes go through updateValue, which chooses setValue or
 * postValue by thread.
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
        else super.postValue(value)
    }

    @Suppress("UNCHECKED_CAST")
    fun triggerSelfUpdate() = updateValue(value as T)
}

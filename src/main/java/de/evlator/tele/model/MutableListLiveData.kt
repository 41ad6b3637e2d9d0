package de.evlator.tele.model

import android.os.Looper
import androidx.lifecycle.LiveData

/**
 * A wrapper for a List which implements appropriate methods
 */
@Suppress("UNUSED")
class MutableListLiveData<T> : LiveData<MutableList<T>>(ArrayList()) {

    /**
     * Adds an item to the data and triggers an info to all registered listeners
     *
     * @param item
     */

    fun add(item: T) {
        // The value starts as an empty ArrayList and updateValue only refills that instance, so
        // this check guards a state the class itself never creates.
        val list = value ?: throw IllegalStateException("Value is null")
        list.add(item)
        // add always notifies observers. remove and clear notify only when the list actually
        // changed.
        updateValue(list)
    }

    /**
     * Remove an item to the data and triggers an info to all registered listeners
     *
     * @param item
     */
    fun remove(item: T) {
        val list = value ?: throw IllegalStateException("Value is null")
        if (list.remove(item)) {
            updateValue(list)
        }
    }


    /**
     * clears all entries and triggers an info to all listeners
     */
    fun clear() {
        val list = value ?: throw IllegalStateException("Value is null")
        if (list.isNotEmpty()) {
            list.clear()
            updateValue(list)
        }
    }

    /**
     * Notifies all observers about the current value
     */
    fun triggerSelfUpdate() {
        updateValue(value ?: throw IllegalStateException("Value is null"))
    }


    /**
     * Update the current value directly
     *
     * @param list value to set
     */
    fun updateValue(list: List<T>) {
        val currentList = value ?: throw IllegalStateException("Value is null")
        // The held list keeps its identity, so observers always see the same instance. Passing
        // that instance skips the copy, which would otherwise clear it before copying.
        if (currentList !== list) {
            currentList.clear()
            currentList.addAll(list)
        }

        // Main thread delivers at once; other threads post, and delivery happens later on the main
        // thread.
        if (Looper.getMainLooper().thread === Thread.currentThread())
            super.setValue(value)
        else
            super.postValue(value)
    }
}

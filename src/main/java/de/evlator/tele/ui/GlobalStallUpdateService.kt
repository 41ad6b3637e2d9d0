package de.evlator.tele.ui

import de.evlator.tele.util.HashSet
import java.util.concurrent.CopyOnWriteArrayList

object GlobalStallUpdateService {
	private val observers = CopyOnWriteArrayList<IStallUpdateListener>()
	/**
	 * Listeners hear only transitions. The first source added fires true and removing the last
	 * fires false. A duplicate add or an unknown remove notifies no one.
	 */
	private val stallSources = HashSet<Any>()

	fun registerStallUpdateListener(listener: IStallUpdateListener?) {
		// register the observer
		if (listener != null) {
			this.observers.add(listener)
		}
	}

	fun unregisterStallUpdateListener(listener: IStallUpdateListener?) {
		// unregister the observer
		if (listener != null) {
			this.observers.remove(listener)
		}
	}

	val isStallSet: Boolean
		get() = stallSources.size > 0

	fun setStall(source: Any, stall: Boolean) {
		if (stall) {
			// add stall to the set of known stall sources
			if (this.stallSources.add(source) && this.stallSources.size == 1) {
				// first stall begun
				for (index in this.observers.indices.reversed()) {  // reverse to properly handle possible deletion within callback handler
					// The copy-on-write list lets a callback unregister itself without breaking
					// this loop.
					this.observers[index].onStallUpdateChanged(true)
				}
			}
		} else {
			// remove stall to the set of known stall sources
			if (this.stallSources.remove(source) && this.stallSources.size == 0) {
				// last stall ended
				for (index in this.observers.indices.reversed()) {  // reverse to properly handle possible deletion within callback handler
					this.observers[index].onStallUpdateChanged(false)
				}
			}
		}
	}
}

/*
 * Mutable drag event record recycled through a small shared free list. obtain pops a pooled event,
 * or allocates one, and sets its action and data; the caller fills the other fields, and recycle
 * pushes the event back. The pool is a singly linked list threaded through aNext, guarded by one
 * lock and capped at ten entries. toString prints the action by symbolic name plus only the fields
 * relevant to that action.
 */
package de.evlator.tele.ui.dnd

import android.util.SparseArray

@Deprecated("Use RecyclerItemDnD classes instead")
class DragEvent {
	// internal use only
	private var aNext: DragEvent? = null

	var action = 0
	var x = 0
	var y = 0
	var data: IDragData? = null
	var newState: IntArray? = null
	var result = false

	fun recycle() {
		// A non-null link means the event is already pooled, so recycling it again throws.
		if (aNext != null) {
			throw RuntimeException("recycled twice")
		}
		synchronized<Unit>(aPoolSync) {
			// Once ten events are pooled, further recycled events are simply not kept.
			if (aPoolSize < MAX_POOL_SIZE) {
				aNext = aPool
				aPool = this
				aPoolSize++
			}
		}
	}

	override fun toString(): String {
		val b = StringBuilder()

		b.append("DragEvent { action=")
		b.append(actionToString(action))

		when (action) {
			ACTION_DRAG_STARTED, ACTION_DRAG_LOCATION, ACTION_DROP -> {
				b.append(", x=")
				b.append(x)
				b.append(", y=")
				b.append(y)
			}

			ACTION_DRAG_ENDED -> {
				b.append(", result=")
				b.append(result)
			}

			else -> {}
		}

		b.append(" }")

		return b.toString()
	}

	companion object {
		const val ACTION_DRAG_STARTED: Int = 1

		const val ACTION_DRAG_ENTERED: Int = 2

		const val ACTION_DRAG_LOCATION: Int = 3

		const val ACTION_DRAG_EXITED: Int = 4

		const val ACTION_DROP: Int = 5

		const val ACTION_DRAG_ENDED: Int = 6

		private val ACTION_SYMBOLIC_NAMES: SparseArray<String> = SparseArray<String>()

		/**
		 * @return A symbolic string for the given drag action.
		 */
		fun actionToString(action: Int): String {
			// Unknown codes fall back to the plain number, e.g. 42 gives "42".
			return ACTION_SYMBOLIC_NAMES[action] ?: return action.toString()
		}

		/**
		 * Takes a DragEvent from the pool or creates a new one.
		 */
		fun obtain(action: Int, data: IDragData?): DragEvent {
			var ev: DragEvent?
			synchronized(aPoolSync) {
				if (aPool != null) {
					ev = aPool
					aPool = ev!!.aNext
					aPoolSize--
					ev!!.aNext = null
				} else {
					ev = DragEvent()
				}
			}

			// Only action and data are set here; x, y, newState and result keep the values from
			// the event's last use until the caller sets them.
			ev!!.action = action
			ev!!.data = data

			return ev!!
		}

		// recycle pool of dragevents
		private var aPool: DragEvent? = null
		private val aPoolSync = Any()
		private var aPoolSize = 0
		private const val MAX_POOL_SIZE = 10

		init {
			ACTION_SYMBOLIC_NAMES.append(ACTION_DRAG_STARTED, "ACTION_DRAG_STARTED")
			ACTION_SYMBOLIC_NAMES.append(ACTION_DRAG_ENTERED, "ACTION_DRAG_ENTERED")
			ACTION_SYMBOLIC_NAMES.append(ACTION_DRAG_ENTERED, "ACTION_DRAG_ENTERED")
			ACTION_SYMBOLIC_NAMES.append(ACTION_DRAG_LOCATION, "ACTION_DRAG_LOCATION")
			ACTION_SYMBOLIC_NAMES.append(ACTION_DRAG_EXITED, "ACTION_DRAG_EXITED")
			ACTION_SYMBOLIC_NAMES.append(ACTION_DROP, "ACTION_DROP")
			ACTION_SYMBOLIC_NAMES.append(ACTION_DRAG_ENDED, "ACTION_DRAG_ENDED")
		}
	}
}

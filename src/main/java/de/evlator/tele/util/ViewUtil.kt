/*
 * Searches view hierarchies depth-first for views of a given class. The single-result finders
 * check each root before its children and return the first match in that order. findViewsByClass
 * collects every match into a list. getTextFromTextInputLayout uses the single finder to read the
 * trimmed text of the first TextInputLayout.
 */
package de.evlator.tele.util

import android.view.View
import android.view.ViewGroup

import com.google.android.material.textfield.TextInputLayout

import java.util.LinkedList

object ViewUtil {
	const val RECYCLER_VIEW_CLEAR_ADAPTER_DELAY = 200L

	fun <T> findViewByClass(roots: kotlin.Array<View>?, cls: Class<T>): T? {
		// A null array, or no match anywhere, yields null.
		if (roots != null) {
			for (root in roots) {
				if (cls.isInstance(root)) {
					return root as T
				}
				if (root is ViewGroup) {
					var found: T?
					var result: T? = null
					val childCount = root.childCount
					for (i in 0 until childCount) {
						found = findViewByClass(root.getChildAt(i), cls)
						if (found != null) {
							result = found
						}
						if (result != null) {
							return result
						}
					}
				}
			}
		}
		return null
	}

	fun <T> findViewByClass(root: View, cls: Class<T>): T? {
		if (cls.isInstance(root)) {
			return root as T
		}
		if (root is ViewGroup) {
			var found: T?
			var result: T? = null
			val childCount = root.childCount
			for (i in 0 until childCount) {
				found = findViewByClass(root.getChildAt(i), cls)
				if (found != null) {
					result = found
				}
				if (result != null) {
					return result
				}
			}
		}
		return null
	}

	fun <T> findViewsByClass(root: View, cls: Class<T>): Collection<T> {
		val target = LinkedList<T>()
		findViewsByClass(root, cls, target)
		return target
	}

	private fun <T> findViewsByClass(root: View, cls: Class<T>, target: MutableCollection<T>) {
		// A matching view is added, but its children are not searched, so matches nested inside it
		// are skipped.
		if (cls.isInstance(root)) {
			target.add(root as T)
		} else if (root is ViewGroup) {
			val childCount = root.childCount
			for (i in 0 until childCount) {
				findViewsByClass(root.getChildAt(i), cls, target)
			}
		}
	}

	fun getTextFromTextInputLayout(root: View?): String? {
		if (root != null) {
			val layout = findViewByClass(root, TextInputLayout::class.java)
			if (layout != null) {
				// Null when the layout has no edit text; otherwise surrounding whitespace is
				// removed.
				return layout.editText?.text?.trim()?.toString()
			}
		}
		return null
	}
}

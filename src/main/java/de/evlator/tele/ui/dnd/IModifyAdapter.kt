/*
 * Contract for an adapter whose items can be added, removed, reordered and marked as moving,
 * addressed either by item id or by object, with each call reporting a Boolean result.
 */
package de.evlator.tele.ui.dnd

@Deprecated("Use RecyclerItemDnD classes instead")
interface IModifyAdapter<T> {
	val isModifiable: Boolean
	fun hasItem(itemId: Long): Boolean

	fun removeItem(itemId: Long): Boolean
	fun removeItem(`object`: T?): Boolean

	fun addItem(itemId: Long): Boolean
	fun addItem(`object`: T?): Boolean

	fun sortItem(itemId: Long, newItemId: Long): Boolean
	fun sortItem(`object`: T?, newItemId: Long): Boolean

	fun setMovingItem(itemId: Long): Boolean

	val movingItemId: Long
}

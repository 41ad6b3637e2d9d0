/*
 * Lets a drop target test for and fetch drag payload by an Int type code.
 */
package de.evlator.tele.ui.dnd

@Deprecated("Use RecyclerItemDnD classes instead")
interface IDragData {
	fun hasType(dragDataType: Int): Boolean
	fun getData(dragDataType: Int): Any?
}

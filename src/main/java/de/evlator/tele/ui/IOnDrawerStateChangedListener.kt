/*
 * Callback told when a drawer view opens or closes.
 */
package de.evlator.tele.ui

interface IOnDrawerStateChangedListener {
	fun onDrawerStateChanged(
		drawerView: DrawerView,
		isOpen: Boolean
	)
}

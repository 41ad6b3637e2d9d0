/*
 * Chooses the over-scrolling or plain scroller; a null context throws NullPointerException.
 */
package de.evlator.tele.ui

import android.content.Context

object ScrollerCompat
{
	fun createScroller(context: Context?, overScroller: Boolean): IScroller
		= if (overScroller) OverScroller(context!!) else Scroller(context!!)
}

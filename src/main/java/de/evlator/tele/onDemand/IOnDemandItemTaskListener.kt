/*
 * Callback for an on-demand item task; every hook has an empty default, so implementers override
 * only the ones they need.
 */
package de.evlator.tele.onDemand

interface IOnDemandItemTaskListener {
	fun onDemandItemTaskStarted() {}
	fun onDemandItemTaskSuccess(items: List<OnDemandItem>, requestFinished: Boolean, requestWasFirstPage: Boolean) {}
	fun onDemandItemTaskFailure(errorCode: Int, error: String?) {}
}

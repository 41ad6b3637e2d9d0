/*
 * Callback for a watchlist modification task, keyed by item id; only the start hook has an empty
 * default, so success and failure must be implemented.
 */
package de.evlator.tele.onDemand

import de.evlator.tele.organizer.ModificationResult

interface IOnDemandWatchlistModifyTaskListener {
	fun onDemandWatchlistModifyTaskStarted(id: Long) {}
	fun onDemandWatchlistModifyTaskSuccess(result: ModificationResult, id: Long)
	fun onDemandWatchlistModifyTaskFailure(errorCode: Int, errorMsg: String?, result: ModificationResult, id: Long)
}

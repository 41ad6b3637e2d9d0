/*
 * Callbacks for loading one item's details, each keyed by detailId; only the start callback has a
 * default empty body.
 */
package de.evlator.tele.onDemand

interface IOnDemandDetailTaskListener {

    fun onDemandDetailTaskStarted(detailId: Long) {
        // do nothing
    }

    fun onDemandDetailTaskSuccess(detailId: Long, item: OnDemandItem)

    /**
     * errorMsg may be null.
     */
    fun onDemandDetailTaskFailure(detailId: Long, errorCode: Int, errorMsg: String?)
}

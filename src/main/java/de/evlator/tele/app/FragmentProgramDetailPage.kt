/*
 * Shows the detail of one item in a recycler list, using an id and a detail type that come from
 * the fragment arguments or from saved state. onViewCreated builds a ProgramDetailRecyclerAdapter
 * for that type and wires internal listeners into it. onStart attaches the adapter and asks it to
 * load data for the id, and onStop detaches it again. Load start and end callbacks are moved to
 * the main thread before they show or hide the progress view. Loaded broadcast or on-demand data
 * is stored as the root view's tag and then passed to the public listeners the host sets.
 */
package de.evlator.tele.app

import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import de.evlator.tele.broadcast.FollowerBroadcast
import de.evlator.tele.broadcast.IBroadcastDataListener
import de.evlator.tele.broadcast.IOnDataLoadListener
import de.evlator.tele.broadcast.broadcastData.BroadcastData
import de.evlator.tele.model.IOnDetailElementClickListener
import de.evlator.tele.model.ProgramDetailRecyclerAdapter
import de.evlator.tele.onDemand.IOnDemandDetailTaskListener
import de.evlator.tele.onDemand.OfferItem
import de.evlator.tele.onDemand.OnDemandItem
import de.evlator.tele.ui.IViewableItem
import de.jalvevia.databinding.FragmentProgramDetailPageBinding

class FragmentProgramDetailPage : AbstractFragment()
{
    companion object {
        const val TAG = "FragmentDetailPage"

        /**
         * These keys serve both the newInstance arguments and the saved instance state, so
         * onCreate reads either source the same way.
         */
        private const val ARGS_ITEM_ID = "a"
        private const val ARGS_DETAIL_TYPE = "b"

        fun newInstance(itemId: Long, detailType: Int) = FragmentProgramDetailPage().apply {
            arguments = Bundle().apply {
                putLong(ARGS_ITEM_ID, itemId)
                putInt(ARGS_DETAIL_TYPE, detailType)
            }
        }

        /**
         * Combines the item id and detail type into one tag; for example, id 42 with type 1 gives
         * "FragmentDetailPage_42_1".
         */
        fun buildTag(itemId: Long, detailType: Int): String {
            return  TAG + "_" + itemId + "_" + detailType
        }
    }

    private var _binding: FragmentProgramDetailPageBinding? = null
    /**
     * -1 and 0 are the fallbacks when neither saved state nor arguments carry values.
     */
    private var itemId: Long = -1L
    private var detailType: Int = 0
    /**
     * Created in onViewCreated and kept across stop and start, while the recycler view holds it
     * only between onStart and onStop.
     */
    private var detailAdapter: ProgramDetailRecyclerAdapter? = null

    /**
     * These public listeners are called only after the internal listeners have stored the result
     * on the root view tag.
     */
    var broadcastDataListener: IBroadcastDataListener? = null
    var onDemandDetailListener: IOnDemandDetailTaskListener? = null


    /**
     * Turns adapter element clicks into navigation; a follower broadcast opens a new program-type
     * detail for its own id.
     */
    private val internalOnDetailItemClickListener = object : IOnDetailElementClickListener {
        override fun onOfferItemClicked(item: OfferItem) {
            onShowOfferItem(item)
        }

        override fun onFollowerBroadcastItemClicked(item: FollowerBroadcast) {
            onShowDetail(item.id, FragmentProgramDetail.TYPE_PROGRAM)
        }

        override fun onRememberClicked(item: IViewableItem) {
            onRememberViewable(item)
        }

        override fun onShareClicked(item: IViewableItem) {
            onShareViewable(item)
        }
    }

    private val onDataLoadListener = object : IOnDataLoadListener {
        override fun onDataLoadStarted() {
            // Off the main thread, the method re-posts itself on the view so the progress view is
            // only touched on the main thread; if the view is already gone, the call is dropped.
            if (Thread.currentThread() != Looper.getMainLooper().thread) {
                view?.post { onDataLoadStarted() } ?: return
            } else {
                _binding?.fragmentProgramDetailProgressView?.show()
            }
        }

        override fun onDataLoadEnded() {
            if (Thread.currentThread() != Looper.getMainLooper().thread) {
                view?.post { onDataLoadEnded() } ?: return
            } else {
                _binding?.fragmentProgramDetailProgressView?.hide()
            }
        }
    }

    private val internalBroadcastDataListener = object : IBroadcastDataListener {
        override fun onBroadcastDataDone(broadcastData: BroadcastData) {
            // The root tag holds the latest loaded object, either the outBroadcast of broadcast
            // data or an on-demand item, so it can be read from the view.
            _binding?.fragmentProgramDetailPageRoot?.tag = broadcastData.outBroadcast
            broadcastDataListener?.onBroadcastDataDone(broadcastData)
        }
    }

    private val internalOnDemandDetailListener = object : IOnDemandDetailTaskListener {
        override fun onDemandDetailTaskSuccess(detailId: Long, item: OnDemandItem) {
            _binding?.fragmentProgramDetailPageRoot?.tag = item
            onDemandDetailListener?.onDemandDetailTaskSuccess(detailId, item)
        }

        // A failure is passed on without touching the root tag, so any previously stored item
        // stays there.
        override fun onDemandDetailTaskFailure(detailId: Long, errorCode: Int, errorMsg: String?) {
            onDemandDetailListener?.onDemandDetailTaskFailure(detailId, errorCode, errorMsg)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Saved state wins over arguments, so a recreated fragment keeps the values it saved
        // instead of reading its arguments again.
        when {
            savedInstanceState != null -> {
                itemId = savedInstanceState.getLong(ARGS_ITEM_ID, -1L)
                detailType = savedInstanceState.getInt(ARGS_DETAIL_TYPE, 0)
            }
            arguments != null -> {
                itemId = arguments?.getLong(ARGS_ITEM_ID, -1L) ?: -1L
                detailType = arguments?.getInt(ARGS_DETAIL_TYPE, 0) ?: 0
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putLong(ARGS_ITEM_ID, itemId)
        outState.putInt(ARGS_DETAIL_TYPE, detailType)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        // After view restore, the saved id and type are read again under the same keys that
        // onSaveInstanceState wrote.
        if (savedInstanceState != null) {
            itemId = savedInstanceState.getLong(ARGS_ITEM_ID, -1L)
            detailType = savedInstanceState.getInt(ARGS_DETAIL_TYPE, 0)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        _binding = FragmentProgramDetailPageBinding.inflate(inflater, container, false)
        return _binding?.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        _binding?.apply {
            fragmentProgramDetailRecyclerView?.apply {
                detailAdapter = ProgramDetailRecyclerAdapter(detailType).apply {
                    onDetailItemClickListener = internalOnDetailItemClickListener
                    dataLoadListener = onDataLoadListener

                    // Only the listener for the current detail type is wired; any other type
                    // throws IllegalStateException through error, so only program and on-demand
                    // types can be shown.
                    when (detailType) {
                        FragmentProgramDetail.TYPE_PROGRAM -> {
                            broadcastDataListener = internalBroadcastDataListener
                        }
                        FragmentProgramDetail.TYPE_ON_DEMAND -> {
                            onDemandDetailListener = internalOnDemandDetailListener
                        }
                        else -> {
                            error("Missing detail type impl for type = $detailType")
                        }
                    }
                }

                setHasFixedSize(false)
                // A cache size of 0 sends offscreen rows straight to the recycled pool instead of
                // keeping them bound.
                setItemViewCacheSize(0)
                itemAnimator = null
            }
        }
    }

    override fun onResume() {
        super.onResume()
        onTop()
    }

    override fun onStart() {
        super.onStart()

        // Because the adapter is attached here and cleared in onStop, setData(itemId) reloads the
        // item each time the fragment starts.
        _binding?.fragmentProgramDetailRecyclerView?.apply {
            adapter = detailAdapter
            detailAdapter?.setData(itemId)
        }
    }

    override fun onStop() {
        _binding?.fragmentProgramDetailRecyclerView?.apply {
            adapter = null
        }
        // Resets onTopRequested on the adapter, which the fragment keeps, before the fragment
        // stops.
        detailAdapter?.onTopRequested = false
        super.onStop()
    }

    override fun onDestroyView() {
        // After this, late load callbacks see a null binding and skip their view updates.
        _binding = null
        super.onDestroyView()
    }

    /**
     * Finds the adapter through the recycler view, so this does nothing while it is detached
     * between onStop and onStart; onResume calls it after onStart has attached it.
     */
    fun onTop() {
        ((_binding?.fragmentProgramDetailRecyclerView?.adapter) as? ProgramDetailRecyclerAdapter)?.onTop()
    }
}

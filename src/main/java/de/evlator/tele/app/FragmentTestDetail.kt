/*
 * Shows the detail of one broadcast whose id comes from the fragment arguments or saved state,
 * with -1 meaning no broadcast. It gets the data through a BroadcastDataDetail request that it
 * enqueues on BroadcastFactory. The fragment listens as IBroadcastDataListener: start and end
 * callbacks toggle the progress view, and update or done callbacks redraw the text fields. The
 * retry button, the clear button and onRefresh all go through doRequestDetail or clearData, and
 * each path ends in updateUi. updateUi fills every field with "---" when no result exists.
 */
package de.evlator.tele.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import de.evlator.tele.broadcast.BroadcastFactory
import de.evlator.tele.broadcast.IBroadcastDataListener
import de.evlator.tele.broadcast.broadcastData.BroadcastData
import de.evlator.tele.broadcast.broadcastData.BroadcastDataDetail
import de.evlator.tele.util.Helper
import de.jalvevia.databinding.FragmentTestDetailBinding

class FragmentTestDetail :
    AbstractFragment(),
    IBroadcastDataListener
{
    companion object {
        const val TAG = "FragmentTestDetail"

        /**
         * The id travels in the arguments Bundle under ARGS_BROADCAST_ID, and onCreate reads it
         * back under the same key.
         */
        fun newInstance(broadcastId: Long)
            = FragmentTestDetail().apply {
                arguments = Bundle().apply {
                    putLong(ARGS_BROADCAST_ID, broadcastId)
                }
            }

        /**
         * Builds a per-broadcast tag, so id 42 gives "FragmentTestDetail_42".
         */
        fun buildTag(broadcastId: Long)
            = "${TAG}_${broadcastId}"

        /**
         * Bundle
         */
        private const val ARGS_BROADCAST_ID = "a"
    }

    private var _binding: FragmentTestDetailBinding? = null
    // Valid only between onCreateView and onDestroyView. A UI update outside that window does
    // nothing; other access outside it throws a NullPointerException.
    private val binding get() = _binding!!

    // -1 is the "no broadcast" value: doRequestDetail returns early on it, and onRefresh clears
    // the data instead of requesting.
    private var broadcastId: Long = -1

    // The request this fragment owns; it is released with remove() before it is replaced or
    // cleared.
    private var broadcastData: BroadcastDataDetail? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Saved state takes precedence over the arguments, so after recreation the saved id is
        // used and the arguments are not read.
        if (null != savedInstanceState) {
            broadcastId = savedInstanceState.getLong(ARGS_BROADCAST_ID, -1)
            return
        }
        arguments?.let {
            broadcastId = it.getLong(ARGS_BROADCAST_ID, -1)
        }
    }

    // Uses the same key as the arguments, so onCreate and onViewStateRestored can read this value
    // back.
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putLong(ARGS_BROADCAST_ID, broadcastId)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        if (null != savedInstanceState) {
            broadcastId = savedInstanceState.getLong(ARGS_BROADCAST_ID, -1)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToParent is false because the fragment framework attaches the returned root to the
        // container itself.
        _binding = FragmentTestDetailBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.btnRetryRequest.setOnClickListener {
            doRequestDetail()
        }

        binding.btnClearData.setOnClickListener {
            clearData()
        }
    }

    override fun onDestroyView() {
        _binding = null

        super.onDestroyView()
    }

    // Picks clear or request based on the id, then redraws at once; while a request is still
    // running this shows the placeholders or the previous result.
    override fun onRefresh() {
        if (-1L == broadcastId) {
            clearData()
        } else {
            doRequestDetail()
        }

        updateUi()
    }


    private fun doRequestDetail() {
        if (-1L == broadcastId) {
            return
        }

        // A request for the same id means nothing new is needed. A request for another id is
        // removed before a new one is obtained.
        broadcastData?.let {
            if (broadcastId == it.inBroadcastId) {
                return
            }

            it.remove()
            broadcastData = null
        }

        // type 3 requests the detail of a single broadcast
        broadcastData = BroadcastData.obtain(BroadcastData.TYPE_BROADCAST_DETAIL, broadcastId = broadcastId) as BroadcastDataDetail

        broadcastData?.apply {
            // obtain may return data that is already complete; it is drawn right away and is
            // neither listened to nor enqueued.
            if (isDone()) {
                updateUi()
                return
            }

            // The listener is registered before the request is handed to BroadcastFactory, so the
            // fragment is already listening when the queue takes it.
            addListener(this@FragmentTestDetail)
            BroadcastFactory.enqueue(this)
        }
    }

    private fun clearData() {
        broadcastData?.let {
            it.remove()
            broadcastData = null
        }

        updateUi()
    }

    private fun updateUi() {
        // Listener callbacks can arrive while no view exists, so the method checks the nullable
        // field rather than binding, which would throw.
        if (null == _binding) {
            return
        }

        val data = broadcastData?.outBroadcast

        if (null != data) {
            binding.id.text = data.id.toString()
            binding.image.text = Helper.selectNotEmpty(data.imageDetail, data.image, "---")
            binding.description.text = Helper.selectNotEmpty(data.description, "---")
            binding.title.text = Helper.selectNotEmpty(data.title, "---")
        } else {
            binding.id.text = "---"
            binding.image.text = "---"
            binding.description.text = "---"
            binding.title.text = "---"
        }
    }


    override fun onBroadcastDataStart(broadcastData: BroadcastData) {
        _binding?.progress?.show()
    }

    override fun onBroadcastDataUpdate(broadcastData: BroadcastData) {
        updateUi()
    }

    // A failure only hides the progress, so the fields keep whatever they showed before.
    override fun onBroadcastDataFailed(broadcastData: BroadcastData, msg: String?, state: Int) {
        _binding?.progress?.hide()
    }

    override fun onBroadcastDataDone(broadcastData: BroadcastData) {
        updateUi()

        _binding?.progress?.hide()
    }

    override fun onBroadcastDataCancelled(broadcastData: BroadcastData) {
        _binding?.progress?.hide()
    }

}

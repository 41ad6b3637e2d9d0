/*
 * Adds an item to a watch list or removes it behind a non-cancelable progress dialog. State comes
 * from saved state or arguments, and invalid input dismisses the dialog at once. Type 1 calls
 * SessionHandler.modifyWatchItem with a channel, and type 2 calls modifyOnDemandWatchlist with an
 * add or remove flag. The message text follows RememberType.remember. Each of the four result
 * callbacks posts the ModificationResult ordinal to the parent fragment manager under REQUEST_KEY
 * and then dismisses, so callers read the outcome through a fragment result listener.
 */
package de.evlator.tele.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import de.evlator.tele.model.IDialogListener
import de.evlator.tele.onDemand.IOnDemandWatchlistModifyTaskListener
import de.evlator.tele.organizer.IWatchItemModifyTaskListener
import de.evlator.tele.organizer.ModificationResult
import de.evlator.tele.organizer.RememberType
import de.evlator.tele.session.SessionHandler
import de.jalvevia.R
import de.jalvevia.databinding.DialogProgressTextOnlyBinding

class DialogRememberProgress : AbstractDialogFragment(),
    IOnDemandWatchlistModifyTaskListener,
    IWatchItemModifyTaskListener {

    private var binding: DialogProgressTextOnlyBinding? = null

    /**
     * Keeps onResume from starting the same modification twice.
     */
    private var requestRunning = false
    /**
     * The -1 values and type 0 mark missing input, and the check in onCreate tests for these
     * sentinels.
     */
    private var viewableId = -1L
    private var channelId = -1
    private var rememberTypeId = -1
    private var type = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // this dialog must not be cancelable
        setCancelable(false)

        // restore state
        (savedInstanceState ?: arguments)?.let {
            type = it.getInt(ARG_VIEWABLE_TYPE, 0)
            requestRunning = it.getBoolean(ARG_REQUEST_RUNNING, false)
            rememberTypeId = it.getInt(ARG_REMEMBER_TYPE_ID, -1)
            // getLong falls back to -1, so an absent id matches the sentinel and triggers a
            // dismiss.
            viewableId = it.getLong(ARG_VIEWABLE_ID, -1)
            channelId = it.getInt(ARG_CHANNEL_ID, -1)
        }

        // check required parameters; type 1 additionally needs a channel
        if (-1L==viewableId || 0 == type || (1 == type && -1 == channelId)) {
            // Example: type 2 with the default channelId of -1 passes, because only type 1 needs a
            // channel; type 1 with channelId -1 dismisses.
            doDismiss()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(ARG_VIEWABLE_TYPE, type)
        outState.putInt(ARG_REMEMBER_TYPE_ID, rememberTypeId)
        outState.putLong(ARG_VIEWABLE_ID, viewableId)
        outState.putInt(ARG_CHANNEL_ID, channelId)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = DialogProgressTextOnlyBinding.inflate(inflater, container, false)

        // Return the fragment view.
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // check remember type
        val rememberType = RememberType.valueById(rememberTypeId)

        // set message
        binding?.dialogMessage?.text =
            if (rememberType.remember)
                // A remember value of true selects the add text; otherwise the remove text is
                // shown.
                getString(R.string.dialog_remember_progress_add)
            else
                getString(R.string.dialog_remember_progress_remove)
    }

    override fun onResume() {
        super.onResume()

        // Returning to the dialog while the request is pending does not send it again.
        if (requestRunning) return
        requestRunning = true

        // process request of type
        when (type) {
            // The watch item path receives the full RememberType, so it can tell remember variants
            // apart.
            1 -> SessionHandler.modifyWatchItem(viewableId, channelId, RememberType.valueById(rememberTypeId), this)
            // The on-demand path receives only a flag, which is false for the DontRemember id and
            // true for every other id.
            2 -> SessionHandler.modifyOnDemandWatchlist(
                viewableId,
                (rememberTypeId != RememberType.DontRemember.id),
                this
            )
        }
    }

    // region IWatchItemModifyTaskListener

    override fun onWatchItemModifyTaskSuccess(result: ModificationResult, id: Long) {
        // parentFragmentManager throws when the fragment is not attached, and a task can finish
        // after the dialog has gone.
        if (!isAdded) return
        // notify listeners
        parentFragmentManager.setFragmentResult(
            REQUEST_KEY,
            Bundle().apply {
                // Receivers must turn the ordinal back into ModificationResult by position, so
                // reordering that enum changes the meaning of results already posted.
                putInt(ARG_MODIFICATION_RESULT, result.ordinal)
            } )

        doDismiss()
    }

    /**
     * A failure posts the same bundle shape as a success, and errorCode and errorMsg are not
     * forwarded, so receivers tell outcomes apart only by the result.
     */
    override fun onWatchItemModifyTaskFailure(errorCode: Int, errorMsg: String?, result: ModificationResult, id: Long) {
        if (!isAdded) return
        // notify listeners
        parentFragmentManager.setFragmentResult(
            REQUEST_KEY,
            Bundle().apply {
                putInt(ARG_MODIFICATION_RESULT, result.ordinal)
            } )

        doDismiss()
    }

    // endregion

    // region IOnDemandWatchlistModifyTaskListener

    override fun onDemandWatchlistModifyTaskSuccess(result: ModificationResult, id: Long) {
        // Handled the same way as the watch item success, under the same REQUEST_KEY, so a
        // receiver cannot tell which of the two paths sent the result.
        if (!isAdded) return
        // notify listeners
        parentFragmentManager.setFragmentResult(
            REQUEST_KEY,
            Bundle().apply {
                putInt(ARG_MODIFICATION_RESULT, result.ordinal)
            } )

        doDismiss()
    }

    override fun onDemandWatchlistModifyTaskFailure(errorCode: Int, errorMsg: String?, result: ModificationResult, id: Long) {
        // Same as the watch item failure: the error details are dropped and only the result
        // ordinal reaches receivers.
        if (!isAdded) return
        // notify listeners
        parentFragmentManager.setFragmentResult(
            REQUEST_KEY,
            Bundle().apply {
                putInt(ARG_MODIFICATION_RESULT, result.ordinal)
            } )

        doDismiss()
    }

    // endregion

    companion object {
        // bundle argument tags
        const val ARG_VIEWABLE_ID = "a"
        /**
         * Single-letter keys share one bundle and must stay unique; the letter f is not used.
         */
        private const val ARG_CHANNEL_ID = "b"
        private const val ARG_REMEMBER_TYPE_ID = "c"
        private const val ARG_REQUEST_RUNNING = "d"
        /**
         * Public so that receivers of REQUEST_KEY can read the result ordinal.
         */
        const val ARG_MODIFICATION_RESULT = "e"
        const val ARG_VIEWABLE_TYPE = "g"

        /**
         * Receivers register for this key on the same fragment manager the dialog was shown with,
         * since results are posted to parentFragmentManager.
         */
        const val REQUEST_KEY = "DialogRememberProgress_KEY"
        const val TAG = "DialogRememberProgress"

        fun newInstance(
            viewableId: Long,
            channelId: Int = -1,
            rememberTypeId: Int,
            type: Int
        ) = DialogRememberProgress().apply {
            // prepare arguments
            arguments = Bundle().apply {
                // requestRunning is not put into the arguments, so a new instance starts with no
                // request running.
                putLong(ARG_VIEWABLE_ID, viewableId)
                putInt(ARG_VIEWABLE_TYPE, type)
                putInt(ARG_CHANNEL_ID, channelId)
                putInt(ARG_REMEMBER_TYPE_ID, rememberTypeId)
            }
        }

        /**
         * A null manager gives false; any fragment under TAG counts, whatever its type.
         */
        fun hasInstance(manager: FragmentManager?): Boolean =
            manager?.findFragmentByTag(TAG)!=null

        fun closeInstance(manager: FragmentManager?) {
            manager?.apply {
                (findFragmentByTag(TAG) as? DialogRememberProgress)?.apply {
                    doDismiss()
                }
            }
        }

        /**
         * channelId has a default but comes before required parameters, so callers that leave it
         * out must name rememberTypeId and type.
         */
        fun show(
            fragmentManager: FragmentManager,
            viewableId: Long,
            channelId: Int = -1,
            rememberTypeId: Int,
            type: Int,
            listener: IDialogListener? = null
        ) {
            newInstance(viewableId, channelId, rememberTypeId, type).apply {
                // The listener is set before show so that it is in place before the fragment is
                // attached.
                dialogListener = listener

                show(fragmentManager, TAG)
            }
        }
    }
}

/*
 * Shows a dialog while the network is down and closes it when NetworkStatusTracker reports the
 * connection is back. Back presses and outside touches cannot cancel it. The fragment listens for
 * status changes only between onStart and onStop. The companion helpers find the dialog by TAG, so
 * callers can check for it, close it, or show it only when no copy exists yet.
 */
package de.evlator.tele.app

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.FragmentManager

import de.evlator.net.NetworkStatusTracker
import de.evlator.tele.model.IDialogListener
import de.jalvevia.R
import de.jalvevia.databinding.FragmentDialogNetworkDownBinding

class FragmentDialogNetworkDown : AbstractDialogFragment(),
    NetworkStatusTracker.OnNetworkConnectionStatusChangeListener {

    private var binding: FragmentDialogNetworkDownBinding? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // setStyle has to run before the dialog is built in onCreateDialog, which is why it is
        // called from onCreate.
        setStyle(STYLE_NO_FRAME, R.style.BaseTheme_Dialog)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)

        // Both the fragment flag and the dialog flags are set, so back presses and outside touches
        // cannot close it. Only the button or a reconnect does.
        setCancelable(false)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)

        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        binding = FragmentDialogNetworkDownBinding.inflate(inflater, container, false)

        // binding was assigned on the previous line, so it is non-null here.
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding?.dialogBtnNeutral?.setOnClickListener { doDismiss() }
    }

    override fun onStart() {
        super.onStart()

        // Registering in onStart and unregistering in onStop means reconnect callbacks only reach
        // a started fragment.
        NetworkStatusTracker.registerOnNetworkChangeListener(requireContext(), this)
    }

    override fun onStop() {
        // The listener is removed before super.onStop, so no callback can arrive while the
        // fragment is stopping.
        NetworkStatusTracker.unregisterOnNetworkChangeListener(this)

        super.onStop()
    }

    override fun onNetworkConnectionStatusChanged(connectionStatus: Int) {
        // 1 means the network is connected again
        if (1 == connectionStatus) {
            dismiss()
        }
    }

    companion object {

        const val TAG = "FragmentDialogNetworkDown"

        @JvmStatic
        fun show(fragmentManager: FragmentManager, listener: IDialogListener? = null) {
            val dialog = newInstance()
            dialog.dialogListener = listener
            dialog.show(fragmentManager, TAG)
        }

        @JvmStatic
        fun hasInstance(fragmentManager: FragmentManager): Boolean {
            // The as? cast means a fragment of another type under the same tag counts as no
            // instance.
            return fragmentManager.findFragmentByTag(TAG) as? FragmentDialogNetworkDown != null
        }

        @JvmStatic
        fun showDialogIfNetworkDown(
            fragmentManager: FragmentManager,
            listener: IDialogListener? = null
        ): Boolean {
            val connectionStatus =
                NetworkStatusTracker.connectionStatus(ContextProvider.anyContext)
            // Checks run in order. A connected status of 1 returns false first. If the state is
            // already saved, it returns false, because DialogFragment.show commits a transaction
            // and would throw after onSaveInstanceState. If a copy is already showing, it also
            // returns false.
            return when {
                1 == connectionStatus -> false
                fragmentManager.isStateSaved -> false
                hasInstance(fragmentManager) -> false
                else -> {
                    // Only this branch shows a dialog, so true means a new dialog was added.
                    show(fragmentManager, listener)

                    true
                }
            }
        }

        @JvmStatic
        fun closeInstance(fragmentManager: FragmentManager) {
            (fragmentManager.findFragmentByTag(TAG) as? FragmentDialogNetworkDown)?.dismiss()
        }

        @JvmStatic
        fun newInstance(): FragmentDialogNetworkDown {
            return FragmentDialogNetworkDown()
        }
    }
}

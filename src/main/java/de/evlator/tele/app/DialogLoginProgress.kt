/*
 * Runs a login with the given credentials while showing a progress text, and closes itself when
 * the login succeeds or fails. onResume starts SessionHandler.doLogin once, with this dialog as
 * the progress listener. If the session asks for a decision, onLoginDecision keeps the passed data
 * and opens DialogLoginDecision on the same FragmentManager. The choice comes back as a fragment
 * result to decisionResultListener, which is registered in onStart and cleared in onStop.
 * onDecision then hands the kept data and the choice to SessionHandler.doLoginDecision. Missing or
 * blank credentials dismiss the dialog before any request is made.
 */
package de.evlator.tele.app

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentResultListener
import de.evlator.tele.model.IDialogListener
import de.evlator.tele.session.ILoginLogoutProgressListener
import de.evlator.tele.session.Session
import de.evlator.tele.session.SessionHandler
import de.evlator.tele.util.Helper
import de.jalvevia.R
import de.jalvevia.databinding.DialogProgressTextOnlyBinding

class DialogLoginProgress : AbstractDialogFragment(), ILoginLogoutProgressListener {

    private var binding: DialogProgressTextOnlyBinding? = null

    /**
     * Guards against a second doLogin call when the dialog resumes again.
     */
    private var requestRunning = false
    /**
     * Data from onLoginDecision that is passed back unchanged to SessionHandler.doLoginDecision.
     * It stays null until the session asks for a decision.
     */
    private var decisionObject: Any? = null

    private var username: String? = null
    private var password: String? = null

    private val decisionResultListener: FragmentResultListener = object : FragmentResultListener {
        override fun onFragmentResult(requestKey: String, result: Bundle) {
            if(DialogLoginDecision.REQUEST_KEY == requestKey) {
                // A result without the key yields -1, which onDecision handles in its fallback
                // branch.
                onDecision(result.getInt(DialogLoginDecision.ARG_DECISION, -1))
            }
        }
    }


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply {
            isCancelable = false
            setCancelable(false)
            setCanceledOnTouchOutside(false)

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.BaseTheme_Dialog)

        (savedInstanceState ?: arguments)?.apply {
            // requestRunning comes from the saved state when there is one and from the arguments
            // otherwise, while the credentials are always read from the arguments.
            requestRunning = getBoolean(ARG_REQUEST_RUNNING, false)

            username = arguments?.getString(ARG_USERNAME, null)
            password = arguments?.getString(ARG_PASSWORD, null)
        }

        // Blank or missing credentials end the dialog at once; onResume checks them again before
        // it starts the login.
        if(username.isNullOrBlank() || password.isNullOrBlank()) {
            doDismiss()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = DialogProgressTextOnlyBinding.inflate(inflater, container, false)

        return binding?.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding?.apply {
            dialogMessage?.apply {
                text = getString(R.string.dialog_login_progress_text_login)
            }
        }
    }

    override fun onStart() {
        super.onStart()

        if(!isAdded) {
            return
        }

        activity?.apply {
            // The listener is tied to the activity's lifecycle and registered on the parent
            // manager. DialogLoginDecision is shown on that same manager in onLoginDecision, so
            // the results it sets there reach this dialog.
            parentFragmentManager.setFragmentResultListener(DialogLoginDecision.REQUEST_KEY, this, decisionResultListener)
        } ?: run {
            // Without an activity there is no lifecycle owner to register with, so the dialog
            // closes.
            doDismiss()
        }
    }

    override fun onStop() {
        super.onStop()

        if(!isAdded) {
            return
        }

        // A result set while no listener is registered is kept by the FragmentManager and
        // delivered once onStart registers the listener again.
        parentFragmentManager.clearFragmentResultListener(DialogLoginDecision.REQUEST_KEY);
    }

    override fun onResume() {
        super.onResume()

        if(!username.isNullOrBlank() && !password.isNullOrBlank()) {
            // Started once per instance, so a dialog that resumes again keeps the running login.
            // The !! are backed by the blank checks above.
            if(!requestRunning) {
                requestRunning = true
                SessionHandler.doLogin(username!!, password!!, this)
            }
        } else {
            doDismiss()
        }
    }

    private fun onDecision(decision: Int) {
        when(decision) {
            // Only upload and download continue the login, and the message switches to the saving
            // text while SessionHandler applies the choice.
            DialogLoginDecision.DECISION_DOWNLOAD, DialogLoginDecision.DECISION_UPLOAD -> {
                decisionObject?.apply {
                    SessionHandler.doLoginDecision(this, decision)

                    binding?.apply {
                        dialogMessage?.apply {
                            text = getString(R.string.dialog_login_progress_text_saving)
                        }
                    }
                } ?: run {
                    // Without decision data from the session the choice cannot be applied, so the
                    // dialog closes.
                    Helper.buildErrorMsg(getString(R.string.error_login_user_failed), 4097)
                    doDismiss()
                }
            }
            // Closing DialogLoginDecision without a choice ends this dialog as well.
            DialogLoginDecision.DECISION_NONE -> {
                doDismiss()
            }
            else -> {
                Helper.buildErrorMsg(getString(R.string.error_login_user_failed), 4098)
                doDismiss()
            }
        }
    }

    override fun onLoginSuccess(message: String?) {
        ContextProvider.context?.apply {
            // The toast uses the context from ContextProvider and names the user taken from
            // Session.
            Helper.showToast(getString(R.string.dialog_login_progress_login_success_name, Session.getUserNameForSession()))
        }

        doDismiss()
    }

    override fun onLoginFailure(message: String) {
        Helper.showToast(message)

        doDismiss()
    }

    /**
     * A logout success leaves the dialog open; only a logout failure shows its message and closes
     * the dialog.
     */
    override fun onLogoutSuccess(message: String?) {
    }

    override fun onLogoutFailure(message: String) {
        Helper.showToast(message)

        doDismiss()
    }

    override fun onLoginDecision(data: Any) {
        // Reading parentFragmentManager on a detached fragment throws, so a decision request that
        // arrives after detaching is dropped.
        if(!isAdded) {
            return
        }

        decisionObject = data

        DialogLoginDecision.show(parentFragmentManager, null)
    }


    companion object {

        private const val ARG_REQUEST_RUNNING = "c"

        /**
         * Credentials travel in the fragment arguments under these short keys.
         */
        const val ARG_PASSWORD = "b"
        const val ARG_USERNAME = "a"

        const val TAG = "DialogLoginProgress"

        fun newInstance(username: String, password: String) = DialogLoginProgress().apply {
            arguments = Bundle().apply {
                putString(ARG_USERNAME, username)
                putString(ARG_PASSWORD, password)
            }
        }

        fun hasInstance(fm: FragmentManager?): Boolean = (null != fm?.findFragmentByTag(TAG))

        fun closeInstance(fm: FragmentManager?) {
            (fm?.findFragmentByTag(TAG) as? DialogLoginProgress)?.doDismiss()
        }

        fun show(fragmentManager: FragmentManager, username: String, password: String, listener: IDialogListener? = null) {
            newInstance(username, password).apply {
                dialogListener = listener

                show(fragmentManager, TAG)
            }
        }
    }
}

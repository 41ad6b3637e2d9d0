/*
 * Runs a user registration behind a non-cancelable progress dialog. Username, password and email
 * arrive as fragment arguments, and onCreate reads them back from saved state or those arguments.
 * If any of them is blank, the dialog dismisses itself. onResume starts SessionHandler.doRegister
 * at most once per instance and passes this fragment as the IRegisterProgressListener. Both
 * callbacks dismiss the dialog, and a failure first shows its message as a toast.
 */
package de.evlator.tele.app

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import de.evlator.tele.model.IDialogListener
import de.evlator.tele.session.IRegisterProgressListener
import de.evlator.tele.session.SessionHandler
import de.evlator.tele.util.Helper
import de.jalvevia.R
import de.jalvevia.databinding.DialogProgressTextOnlyBinding

class DialogRegisterProgress : AbstractDialogFragment(), IRegisterProgressListener {

    /**
     * Inflated in onCreateView and read only through safe calls.
     */
    private var binding: DialogProgressTextOnlyBinding? = null

    /**
     * Guards onResume so that resuming again does not send a second registration.
     */
    private var requestRunning = false
    private var username: String? = null
    private var password: String? = null
    private var email: String? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)

        // Cancelation is turned off on the fragment and on the dialog, and outside touches are
        // turned off as well, so the request cannot be left from the UI.
        setCancelable(false)
        dialog.apply {
            setCancelable(false)
            setCanceledOnTouchOutside(false)
        }

        return dialog
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // No frame is drawn, so the dialog window takes only the look of the given theme.
        setStyle(STYLE_NO_FRAME, R.style.BaseTheme_Dialog)

        // restore state
        (savedInstanceState ?: arguments)?.let {
            // The saved bundle wins over the arguments, so recreated fragments keep the values
            // they had; a missing key falls back to false or null.
            requestRunning = it.getBoolean(ARG_REQUEST_RUNNING, false)
            username = it.getString(ARG_USERNAME, null)
            password = it.getString(ARG_PASSWORD, null)
            email = it.getString(ARG_EMAIL, null)
        }

        // check required parameters
        if (username.isNullOrBlank() || password.isNullOrBlank() || email.isNullOrBlank()) {
            // Blank input never reaches SessionHandler; onResume repeats this check before it
            // starts a request.
            doDismiss()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(ARG_USERNAME, username)
        outState.putString(ARG_PASSWORD, password)
        outState.putString(ARG_EMAIL, email)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        return DialogProgressTextOnlyBinding.inflate(inflater, container, false).also { binding = it }.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // set message
        binding?.dialogMessage?.text = getString(R.string.dialog_register_progress_text_register)
    }

    override fun onResume() {
        super.onResume()

        // check required parameters
        if (username.isNullOrBlank() || password.isNullOrBlank() || email.isNullOrBlank()) {
            // The same check repeats here because onResume can still run after the dismiss started
            // in onCreate.
            doDismiss()
        }
        else if (!requestRunning) {
            // request registration
            requestRunning = true
            // The flag is set before the call, so a resume while the request is pending skips this
            // branch. The !! casts hold because the isNullOrBlank checks above ruled out null
            // values.
            SessionHandler.doRegister(
                username!!,
                password!!,
                email!!,
                this
            )
        }
    }

    /**
     * The success message is ignored; the dialog only closes.
     */
    override fun onRegisterSuccess(message: String?) {
        doDismiss()
    }

    override fun onRegisterFailure(message: String) {
        // Shows the failure text before dismissing, because the dialog itself gives no other
        // feedback.
        Helper.showToast(message)

        doDismiss()
    }

    companion object {

        // bundle argument tags
        const val ARG_USERNAME = "a"
        /**
         * The keys must stay distinct from one another and from ARG_REQUEST_RUNNING, because all
         * of them share one bundle.
         */
        const val ARG_PASSWORD = "b"
        const val ARG_EMAIL = "c"

        private const val ARG_REQUEST_RUNNING = "d"

        const val TAG = "DialogRegisterProgress"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment DialogRegisterProgress.
         */
        fun newInstance(
            username: String,
            password: String,
            email: String
        ) = DialogRegisterProgress().apply {
            // prepare arguments
            arguments = Bundle().apply {
                putString(ARG_USERNAME, username)
                putString(ARG_PASSWORD, password)
                putString(ARG_EMAIL, email)
            }
        }

        /**
         * A null manager gives false; any fragment under TAG counts, whatever its type.
         */
        fun hasInstance(manager: FragmentManager?): Boolean =
            manager?.findFragmentByTag(TAG)!=null

        fun closeInstance(manager: FragmentManager?) {
            manager?.apply {
                (findFragmentByTag(TAG) as? DialogRegisterProgress)?.apply {
                    doDismiss()
                }
            }
        }

        fun show(
            fragmentManager: FragmentManager,
            username: String,
            password: String,
            email: String,
            listener: IDialogListener? = null
        ) {
            newInstance(username, password, email).apply {
                // The listener is set before show so that it is in place before the fragment is
                // attached.
                dialogListener = listener

                show(fragmentManager, TAG)
            }
        }
    }
}

/*
 * Asks the user to choose between download and upload, or to close without choosing, in a dialog
 * that back press and outside touches do not close. Each button posts an integer decision under
 * REQUEST_KEY through the fragment result API and then dismisses the dialog, so the choice reaches
 * whichever listener is registered for that key on the same FragmentManager. DialogLoginProgress
 * is one such listener: it shows this dialog on its own parentFragmentManager and turns the
 * decision into the next step of the login.
 */
package de.evlator.tele.app

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.setFragmentResult
import de.evlator.tele.model.IDialogListener
import de.jalvevia.R
import de.jalvevia.databinding.DialogWithCenteredTextAndTwoBtnsVerticalBinding

class DialogLoginDecision : AbstractDialogFragment() {

    private var binding: DialogWithCenteredTextAndTwoBtnsVerticalBinding? = null


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply {
            // Both the fragment flag and the Dialog itself are made non-cancelable, and outside
            // touches are switched off, so only the buttons end the dialog.
            isCancelable = false
            setCancelable(false)
            setCanceledOnTouchOutside(false)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.BaseTheme_Dialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = DialogWithCenteredTextAndTwoBtnsVerticalBinding.inflate(inflater, container, false)

        return binding?.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding?.apply {
            // The helper views and the close button use safe calls because the binding types them
            // as nullable, which means some layout configurations lack them. dialogBtnNegative and
            // dialogBtnPositive are non-null in the binding.
            dialogMessage?.apply {
                text = getString(R.string.dialog_login_decision_text)
            }

            dialogBtnPositiveHelper?.apply {
                text = getString(R.string.dialog_login_decision_btn_download)
            }
            dialogBtnNegativeHelper?.apply {
                text = getString(R.string.dialog_login_decision_btn_upload)
            }

            // The negative button means upload and the positive button means download, matching
            // the texts set above.
            dialogBtnNegative.apply {
                setOnClickListener { onUploadClicked() }
            }
            dialogBtnPositive.apply {
                setOnClickListener { onDownloadClicked() }
            }

            dialogBtnClose?.apply {
                setOnClickListener { onCloseClicked() }
            }
        }
    }

    private fun onCloseClicked() {
        // The result is set before dismissing, so it is already handed to the parent
        // FragmentManager while this fragment goes away.
        setFragmentResult(REQUEST_KEY, Bundle().apply {
            putInt(ARG_DECISION, DECISION_NONE)
        })
        doDismiss()
    }

    private fun onDownloadClicked() {
        setFragmentResult(REQUEST_KEY, Bundle().apply {
            putInt(ARG_DECISION, DECISION_DOWNLOAD)
        })
        doDismiss()
    }

    private fun onUploadClicked() {
        setFragmentResult(REQUEST_KEY, Bundle().apply {
            putInt(ARG_DECISION, DECISION_UPLOAD)
        })
        doDismiss()
    }


    companion object {

        /**
         * Bundle key for the decision code. Readers pick their own default when the key is
         * missing, as DialogLoginProgress does with -1.
         */
        const val ARG_DECISION = "a"

        /**
         * Decision codes are 0 for closing without a choice, 1 for upload and 2 for download.
         */
        const val DECISION_NONE = 0
        const val DECISION_UPLOAD = 1
        const val DECISION_DOWNLOAD = 2

        const val REQUEST_KEY = "DialogLoginDecision_KEY"

        const val TAG = "DialogLoginDecision"

        fun newInstance() = DialogLoginDecision()

        fun hasInstance(fm: FragmentManager?): Boolean = (null != fm?.findFragmentByTag(TAG))

        fun closeInstance(fm: FragmentManager?) {
            (fm?.findFragmentByTag(TAG) as? DialogLoginDecision)?.doDismiss()
        }

        fun show(fragmentManager: FragmentManager, listener: IDialogListener? = null) {
            newInstance().apply {
                dialogListener = listener

                show(fragmentManager, TAG)
            }
        }
    }
}

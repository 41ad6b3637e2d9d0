/*
 * Shows a progress dialog that the user cannot cancel while a quiz's progress is saved through
 * SessionHandler, then reports the outcome and closes itself. The quiz id comes in as an argument
 * from newInstance or show. onCreate reads it again from the saved state or those arguments, and
 * onSaveInstanceState writes it back so a recreated dialog keeps it. onResume starts the save
 * once, guarded by requestRunning, and passes this fragment as the listener. Either callback shows
 * a toast, posts a fragment result under REQUEST_KEY and dismisses the dialog.
 */
package de.evlator.tele.app

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.setFragmentResult
import de.evlator.tele.model.IDialogListener
import de.evlator.tele.session.ISaveUserQuizProgressListener
import de.evlator.tele.session.SessionHandler
import de.evlator.tele.util.Helper
import de.jalvevia.R
import de.jalvevia.databinding.DialogProgressTextOnlyBinding

class DialogSaveUserQuizProgress : AbstractDialogFragment(), ISaveUserQuizProgressListener {
    private var binding: DialogProgressTextOnlyBinding? = null

    private var requestRunning = false

    /**
     * -1 means no quiz, and with it the dialog dismisses itself in onCreate and again in onResume
     * instead of saving.
     */
    private var quizId = -1

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The fragment flag and the dialog's own flags are both cleared, so neither the back key
        // nor a tap outside closes it; only the callbacks or closeInstance end it.
        isCancelable = false
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        return dialog;
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.BaseTheme_Dialog)
        // On first creation savedInstanceState is null, so the arguments from newInstance are
        // read; for example, newInstance(7) gives quizId 7.
        val _savedInstanceState = savedInstanceState ?: arguments
        if (_savedInstanceState != null) {
            requestRunning = _savedInstanceState.getBoolean(ARG_REQUEST_RUNNING, false)
            quizId = _savedInstanceState.getInt(ARG_QUIZ_ID, -1)
        }
        if (-1 == quizId) {
            doDismiss()
            return
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = DialogProgressTextOnlyBinding.inflate(inflater, container, false)
        return binding?.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding?.dialogMessage?.text = getString(R.string.dialog_save_quiz_progress_text_saving)
    }

    override fun onResume() {
        super.onResume()
        // The save starts on the first resume, and this dialog is the listener whose callbacks
        // dismiss it.
        if (-1 == quizId) {
            doDismiss()
        }
        else if (!requestRunning) {
            requestRunning = true
            SessionHandler.saveUserQuizData(quizId, this);
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(ARG_QUIZ_ID, quizId)
    }

    override fun onSaveUserQuizSuccess() {
        ContextProvider.context?.let { context ->
            Helper.showToast(context.getString(R.string.dialog_save_quiz_success))
        }
        setFragmentResult(REQUEST_KEY, Bundle().apply {
            // Callers listening on REQUEST_KEY read ARG_RESULT, which is 1 here for success and -1
            // on failure.
            putInt(ARG_RESULT, 1)
        })
        doDismiss()
    }

    override fun onSaveUserQuizFailure(error: String?) {
        // Helper.selectNotEmpty picks the toast text from the reported error and the localized
        // failure message; without a context only the toast is skipped.
        ContextProvider.context?.let { context ->
            Helper.showToast(Helper.selectNotEmpty(error, context.getString(R.string.dialog_save_quiz_failure)))
        }
        setFragmentResult(REQUEST_KEY, Bundle().apply {
            putInt(ARG_RESULT, -1)
        })
        doDismiss()
    }

    companion object {
        const val TAG = "DialogSaveQuizProgress"
        const val REQUEST_KEY = "${TAG}_KEY"
        const val ARG_RESULT = "c"

        private const val ARG_REQUEST_RUNNING = "b"
        private const val ARG_QUIZ_ID = "a"

        fun newInstance(quizId: Int): DialogSaveUserQuizProgress {
            return DialogSaveUserQuizProgress().apply {
                arguments = Bundle().apply {
                    putInt(ARG_QUIZ_ID, quizId)
                }
            }
        }

        fun hasInstance(manager: FragmentManager?): Boolean {
            // Any fragment under TAG counts, whatever its type, while closeInstance below
            // dismisses only one that casts to this class.
            return manager?.findFragmentByTag(TAG) != null
        }

        fun closeInstance(manager: FragmentManager?) {
            (manager?.findFragmentByTag(TAG) as? DialogSaveUserQuizProgress)?.apply {
                doDismiss()
            }
        }

        fun show(fragmentManager: FragmentManager, quizId: Int, listener: IDialogListener? = null) {
            newInstance(quizId).apply {
                dialogListener = listener
                show(fragmentManager, TAG)
            }
        }
    }
}

/*
 * Shows a progress dialog that the user cannot cancel while the user's profile, channel groups or
 * both are saved through SessionHandler, then reports the outcome and closes itself. The two flags
 * come in as arguments from newInstance or show. onCreate reads them again from the saved state or
 * those arguments, and onSaveInstanceState writes them back. If both flags are false there is
 * nothing to save, and the dialog dismisses itself. Otherwise onResume calls saveUserSettings
 * once, guarded by requestRunning, with this fragment as the listener. onSaveSuccess or
 * onSaveFailure then shows a toast, posts a result under REQUEST_KEY and dismisses the dialog.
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
import de.evlator.tele.session.ISaveUserSettingsProgressListener
import de.evlator.tele.session.SessionHandler
import de.evlator.tele.util.Helper
import de.jalvevia.R
import de.jalvevia.databinding.DialogProgressTextOnlyBinding

class DialogSaveUserSettingsProgress : AbstractDialogFragment(), ISaveUserSettingsProgressListener {
    private var binding: DialogProgressTextOnlyBinding? = null

    private var requestRunning = false

    /**
     * These flags choose which parts to save, and at least one must be true or the dialog closes
     * without saving.
     */
    private var saveProfile = false
    private var saveChannelGroups = false

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The back key and outside taps are both blocked, so only the save callbacks or
        // closeInstance can close the dialog.
        isCancelable = false
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        return dialog;
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.BaseTheme_Dialog)
        // First creation reads the arguments, since savedInstanceState is null; for example,
        // newInstance(saveProfile = true) gives saveProfile true and saveChannelGroups false, so
        // only the profile is saved.
        val _savedInstanceState = savedInstanceState ?: arguments
        if (_savedInstanceState != null) {
            requestRunning = _savedInstanceState.getBoolean(ARG_REQUEST_RUNNING, false)
            saveProfile = _savedInstanceState.getBoolean(ARG_SAVE_PROFILE, false)
            saveChannelGroups = _savedInstanceState.getBoolean(ARG_SAVE_CHANNEL_GROUPS, false)
        }
        // Both flags false, as with newInstance() on its defaults, leaves nothing to do.
        if (!saveChannelGroups && !saveProfile) {
            doDismiss()
            return
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(ARG_SAVE_PROFILE, saveProfile)
        outState.putBoolean(ARG_SAVE_CHANNEL_GROUPS, saveChannelGroups)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = DialogProgressTextOnlyBinding.inflate(inflater, container, false)
        return binding?.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding?.dialogMessage?.text = getString(R.string.dialog_save_user_settings_progress_text_saving)
    }

    override fun onResume() {
        super.onResume()
        // The save starts on the first resume with both flags passed, and this dialog is the
        // listener whose callbacks dismiss it.
        if (!saveProfile && !saveChannelGroups) {
            doDismiss()
        }
        else if (!requestRunning) {
            requestRunning = true
            SessionHandler.saveUserSettings(saveProfile, saveChannelGroups, this);
        }
    }

    override fun onSaveSuccess() {
        ContextProvider.context?.let { context ->
            Helper.showToast(context.getString(R.string.dialog_save_user_settings_save_success))
        }
        setFragmentResult(REQUEST_KEY, Bundle().apply {
            // The value 1 marks success for listeners on REQUEST_KEY, while the failure path sends
            // -1.
            putInt(ARG_RESULT, 1)
        })
        doDismiss()
    }

    override fun onSaveFailure(error: String?) {
        // The toast text is whatever Helper.selectNotNull returns for the reported error and the
        // localized failure message.
        ContextProvider.context?.let { context ->
            Helper.showToast(Helper.selectNotNull(
                error,
                context.getString(R.string.dialog_save_user_settings_save_failure)
            ))
        }
        setFragmentResult(REQUEST_KEY, Bundle().apply {
            putInt(ARG_RESULT, -1)
        })
        doDismiss()
    }

    companion object {
        const val TAG = "DialogSaveUserSettingsProgress"
        const val REQUEST_KEY = "${TAG}_KEY"
        const val ARG_RESULT = "d"

        private const val ARG_REQUEST_RUNNING = "c"
        const val ARG_SAVE_PROFILE = "a"
        const val ARG_SAVE_CHANNEL_GROUPS = "b"

        /**
         * Both flags default to false, and an instance with neither flag set dismisses itself in
         * onCreate.
         */
        fun newInstance(saveProfile: Boolean = false, saveChannelGroups: Boolean = false): DialogSaveUserSettingsProgress {
            return DialogSaveUserSettingsProgress().apply {
                arguments = Bundle().apply {
                    putBoolean(ARG_SAVE_PROFILE, saveProfile)
                    putBoolean(ARG_SAVE_CHANNEL_GROUPS, saveChannelGroups)
                }
            }
        }

        fun hasInstance(manager: FragmentManager?): Boolean {
            return manager?.findFragmentByTag(TAG) != null
        }

        fun closeInstance(manager: FragmentManager?) {
            (manager?.findFragmentByTag(TAG) as? DialogSaveUserSettingsProgress)?.apply {
                doDismiss()
            }
        }

        fun show(fragmentManager: FragmentManager,
                 saveProfile: Boolean = false, saveChannelGroups: Boolean = false,
                 listener: IDialogListener? = null) {
            newInstance(saveProfile, saveChannelGroups).apply {
                dialogListener = listener
                show(fragmentManager, TAG)
            }
        }
    }
}

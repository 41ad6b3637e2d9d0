/*
 * Shows a non-cancelable invitation to rate the app, with a yes and a no button. Either button
 * records through PreferencesManager that the invitation was shown, sends a click event to
 * TrackingManager and dismisses the dialog. The yes button also opens the store link from the
 * string resources. A page view is tracked each time the dialog resumes. Companion functions
 * create, find, show and close the dialog under the single TAG.
 */
package de.evlator.tele.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import de.evlator.tele.model.IDialogListener
import de.evlator.tele.model.PreferencesManager
import de.evlator.tele.model.TrackingManager
import de.evlator.tele.util.Helper
import de.jalvevia.R
import de.jalvevia.databinding.FragmentDialogRatingInvitationBinding

/**
 * @see PreferencesManager.setRatingInfoShown()
 */
class DialogRatingInvitation : AbstractDialogFragment() {

    /**
     * Set in onCreateView and read afterwards only through safe calls.
     */
    private var binding: FragmentDialogRatingInvitationBinding? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Back press and touches outside do not close the dialog, so the user leaves through one
        // of the two buttons.
        setCancelable(false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentDialogRatingInvitationBinding.inflate(inflater, container, false)

        // Return the fragment view.
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding?.fragmentRatingInvitationBtnYes?.setOnClickListener { onShowClicked() }
        binding?.fragmentRatingInvitationBtnNo?.setOnClickListener { onCloseClicked() }
    }

    /**
     * Left empty, so this dialog applies no window layout changes of its own.
     */
    override fun adjustWindowLayout() {
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, so returning to the dialog from the background counts as another
        // page view.
        TrackingManager.trackPageView(requireActivity(), "/RatingInfoView", null)
    }

    private fun onCloseClicked() {
        // Both buttons record the flag first, so the invitation counts as shown whichever answer
        // is given.
        PreferencesManager.setRatingInfoShown()

        TrackingManager.trackEvent(
            TRACK_EVENT_NAME_CLICK,
            TRACK_EVENT_ACTION, TRACK_EVENT_ACTION_CLOSE)

        doDismiss()
    }

    private fun onShowClicked() {
        PreferencesManager.setRatingInfoShown()

        TrackingManager.trackEvent(
            TRACK_EVENT_NAME_CLICK,
            TRACK_EVENT_ACTION, TRACK_EVENT_ACTION_SHOW)

        // The link opens outside the app before the dialog closes.
        Helper.openLinkExternal(resources.getString(R.string.play_store_link))

        doDismiss()
    }

    companion object {

        private const val TRACK_EVENT_NAME_CLICK = "ratingClick"
        private const val TRACK_EVENT_ACTION = "userChoice"
        private const val TRACK_EVENT_ACTION_CLOSE = "No_Thanks"
        private const val TRACK_EVENT_ACTION_SHOW = "Yes_Rate_App"

        const val TAG = "DialogRatingInvitation"

        fun newInstance() = DialogRatingInvitation()

        /**
         * True for any fragment under TAG, whatever its type; a null manager gives false.
         */
        fun hasInstance(manager: FragmentManager?): Boolean =
            manager?.findFragmentByTag(TAG)!=null

        /**
         * The safe cast skips a fragment of another type that uses the same tag, and a null
         * manager does nothing.
         */
        fun closeInstance(manager: FragmentManager?) {
            manager?.apply {
                (findFragmentByTag(TAG) as? DialogRatingInvitation)?.apply {
                    doDismiss()
                }
            }
        }

        fun show(fragmentManager: FragmentManager, listener: IDialogListener? = null) {
            newInstance().apply {
                dialogListener = listener

                show(fragmentManager, TAG)
            }
        }
    }
}

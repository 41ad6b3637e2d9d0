/*
 * Shows a hint that notifications are disabled, reusing a generic two-button layout. The layout's
 * close cross is hidden, and the message and button texts are filled from string resources. The
 * positive button dismisses the dialog and, when the host is ActivityCore, opens the settings
 * screen. The negative button only dismisses it. Companion helpers show the dialog under TAG,
 * check whether it exists and close it.
 */
package de.evlator.tele.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.view.isVisible
import androidx.fragment.app.FragmentManager

import de.evlator.tele.model.IDialogListener
import de.evlator.tele.model.ScreenType
import de.jalvevia.R
import de.jalvevia.databinding.DialogWithTextAndTwoBtnsVerticalBinding

class FragmentDialogHintNotificationsDisabled : AbstractDialogFragment() {

    private var binding: DialogWithTextAndTwoBtnsVerticalBinding? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setCancelable(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return DialogWithTextAndTwoBtnsVerticalBinding.inflate(inflater, container, false).also { this.binding = it }.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // hide close (via cross)
        binding?.dialogBtnClose?.isVisible = false
        // All views are reached through the nullable binding, so these calls do nothing if it is
        // null.
        binding?.dialogMessage?.text = getString(R.string.fragment_notifications_disabled_text)
        binding?.dialogBtnPositiveHelper?.text = getString(R.string.fragment_notifications_disabled_btn_positive_text)
        binding?.dialogBtnNegativeHelper?.text = getString(R.string.fragment_notifications_disabled_btn_negative_text)

        binding?.dialogBtnPositive?.setOnClickListener {
            onPositiveClicked()
        }

        binding?.dialogBtnNegative?.setOnClickListener {
            onNegativeClicked()
        }
    }

    /**
     * also returns the non-null activity, so the elvis branch runs only when the cast fails. In
     * both branches the dialog is dismissed, and in the first this happens before the navigation
     * call.
     */
    private fun onPositiveClicked() {
        (activity as? ActivityCore)?.also {
            doDismiss()
            it.onNavigationItemClicked(ScreenType.SETTINGS)
        } ?: doDismiss()
    }

    private fun onNegativeClicked() {
        doDismiss()
    }

    companion object {

        const val TAG  = "FragmentDialogHintNotificationsDisabled"

        fun newInstance() = FragmentDialogHintNotificationsDisabled()

        fun show(fragmentManager: FragmentManager, listener: IDialogListener? = null) {
            newInstance().apply {
                dialogListener = listener
            }.show(fragmentManager, TAG)
        }

        /**
         * Any fragment under TAG counts here, whatever its type. A null manager gives false.
         */
        fun hasInstance(fragmentManager: FragmentManager?): Boolean {
            return fragmentManager?.findFragmentByTag(TAG) != null
        }

        /**
         * Nothing happens if the manager is null or the tagged fragment is of another type.
         */
        fun closeInstance(fragmentManager: FragmentManager?) {
            (fragmentManager?.findFragmentByTag(TAG) as? FragmentDialogHintNotificationsDisabled)?.doDismiss()
        }

    }

}

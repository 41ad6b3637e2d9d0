/*
 * Hosts one child fragment in a container and swaps it between the channel list and the channel
 * editor, based on an integer state. Setting a new state runs checkState. It replaces the child
 * with a fade transition after emptying the child back stack. The swap is skipped if the right
 * child is already shown or the child manager has saved its state. Between onStart and onStop the
 * fragment watches the session's edit channel group. A dirty group is saved through a progress
 * dialog when a user session exists, or committed at once when it does not. The dialog's result
 * comes back through a fragment result listener keyed to the same string. Top bar and navigation
 * callbacks go to the current child, except close and add, which change the state.
 */
package de.evlator.tele.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentResultListener
import androidx.lifecycle.Observer
import de.evlator.tele.model.EditChannelGroup
import de.evlator.tele.model.ScreenType
import de.evlator.tele.model.TrackingManager
import de.evlator.tele.session.Session
import de.jalvevia.R
import de.jalvevia.databinding.FragmentUserChannelHandlerBinding
import kotlin.jvm.JvmStatic

class FragmentUserChannelHandler : AbstractFragment() {

    // ------------------------------------------------------------------------------------------ //

    private var binding: FragmentUserChannelHandlerBinding? = null
    /**
     * Backing value for state; it stays 0 (STATE_NONE) until the first onResume.
     */
    private var _state = 0

    // ------------------------------------------------------------------------------------------ //

    var state: Int
        get() = _state
        set(value) {
            // Assigning the value already held does nothing, so repeated clicks never re-run the
            // replace; onResume calls checkState directly to cover that case.
            if (value != _state) {
                _state = value
                checkState()
            }
        }

    // ------------------------------------------------------------------------------------------ //

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentUserChannelHandlerBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    // ------------------------------------------------------------------------------------------ //

    override fun onStart() {
        super.onStart()
        val lifecycleOwner = this@FragmentUserChannelHandler
        Session.editUserChannelGroup.observe(lifecycleOwner, observerEditChannelGroup)
        // The key here must match the key compared inside saveUserSettingsListener and the one
        // cleared in onStop.
        childFragmentManager.setFragmentResultListener("DialogSaveUserSettingsProgress_KEY", lifecycleOwner, saveUserSettingsListener)
    }

    override fun onStop() {
        // Removed here, paired with the registration in onStart, so the next onStart can attach
        // the same observer again.
        Session.editUserChannelGroup.removeObserver(observerEditChannelGroup)
        childFragmentManager.clearFragmentResultListener("DialogSaveUserSettingsProgress_KEY")
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        // The first resume moves from STATE_NONE to the list. Later resumes re-run checkState,
        // which installs a child that an earlier attempt skipped because the state was saved.
        if (state == STATE_NONE) state = STATE_CURRENT_CHANNELS
        else checkState()
        TrackingManager.trackPageView(requireActivity(), "/Einstellungen/MeineSender", null)
        TrackingManager.oewaContentPage("Service/ProgrammeUndLokalfuehrer/TVProgramme/tele.at", "Einstellungen/MeineSender")
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    // ------------------------------------------------------------------------------------------ //
    // region State

    private fun checkState() {
        // When detached or after state is saved, nothing is committed, but _state keeps the new
        // value, so the next onResume applies it.
        if (isAdded) {
            val fm = childFragmentManager
            if (!fm.isStateSaved) {
                val cf = fm.findFragmentById(R.id.fragment_user_channel_handler_child_fragment_container)
                val nf: AbstractFragment?
                val tag: String?
                when (_state) {
                    STATE_CURRENT_CHANNELS -> {
                        if (cf is FragmentUserChannels) {
                            nf = null
                            tag = null
                        } else {
                            nf = FragmentUserChannels.newInstance()
                            tag = FragmentUserChannels.TAG
                        }
                    }

                    STATE_EDIT_CHANNELS -> {
                        if (cf is FragmentEditChannels) {
                            nf = null
                            tag = null
                        } else {
                            nf = FragmentEditChannels.newInstance()
                            tag = "FragmentEditChannels"
                        }
                    }

                    else -> {
                        nf = null
                        tag = null
                    }
                }
                if (nf != null) {
                    // The child back stack is emptied first, so entries left by the previous child
                    // cannot be popped back after the swap.
                    FragmentHelper.popAllBackStackEntries(fm)
                    fm.beginTransaction()
                        .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
                        .replace(R.id.fragment_user_channel_handler_child_fragment_container, nf, tag)
                        .commit()
                }
            }
        }
    }

    // endregion

    // ------------------------------------------------------------------------------------------ //
    // region Current fragment

    private val currentFragment: AbstractFragment
        get() = (childFragmentManager.findFragmentById(R.id.fragment_user_channel_handler_child_fragment_container) as? AbstractFragment)!!

    // endregion

    // ------------------------------------------------------------------------------------------ //
    // region Base

    override fun interceptOnBackPressed(): Boolean {
        // currentFragment fails with a null assertion if the container is empty or holds a
        // fragment that is not an AbstractFragment, so these forwards need a child to be committed
        // already.
        return currentFragment.interceptOnBackPressed()
    }

    override fun interceptOnNavTopMainBtnCloseClicked(): Boolean {
        // In edit mode, close returns to the list instead of leaving the screen; both paths report
        // the click as handled.
        if (STATE_EDIT_CHANNELS == _state) {
            state = STATE_CURRENT_CHANNELS
            return true
        }
        onBackPressed()
        return true
    }

    override fun interceptOnNavTopMainBtnMoreClicked(): Boolean {
        return currentFragment.interceptOnNavTopMainBtnMoreClicked()
    }

    override fun interceptOnNavTopMainBtnAddClicked(): Boolean {
        // Add always asks for the editor; if the editor is already shown, the state setter ignores
        // it.
        state = STATE_EDIT_CHANNELS
        return true
    }

    override fun interceptOnNavigationItemClicked(screenType: ScreenType): Boolean {
        return currentFragment.interceptOnNavigationItemClicked(screenType)
    }

    override fun onHideFloating(exception: View?) {
        currentFragment.onHideFloating(exception)
    }

    override fun onNavigationItemSelected(screenType: ScreenType, selection: Boolean, clearAll: Boolean) {
        currentFragment.onNavigationItemSelected(screenType, selection, clearAll)
    }

    // endregion

    // ------------------------------------------------------------------------------------------ //
    // region Edit group

    private val observerEditChannelGroup: Observer<EditChannelGroup> = Observer {
        onEditChannelGroupChanged()
    }

    private fun onEditChannelGroupChanged() {
        // Only a dirty group triggers a save. Without a user session, result code 1 is passed in
        // directly, so the group is committed with no dialog.
        if (Session.isEditUserChannelGroupDirty) {
            if (Session.hasUserSession()) {
                val fm = childFragmentManager
                // The dialog is not shown after state is saved, and nothing retries it later.
                if (!fm.isStateSaved) {
                    DialogSaveUserSettingsProgress.show(fm, false, true)
                }
            } else {
                onSaveUserSettingsProgress(1)
            }
        }
    }

    private val saveUserSettingsListener = FragmentResultListener { requestKey, result ->
        if ("DialogSaveUserSettingsProgress_KEY" == requestKey) {
            // A result without the "d" entry yields -1, which counts as unsuccessful.
            onSaveUserSettingsProgress(result.getInt("d", -1))
        }
    }

    private fun onSaveUserSettingsProgress(resultCode: Int) {
        // Only positive codes commit the edited group; zero or negative codes leave it
        // uncommitted.
        if (resultCode > 0) {
            Session.commitEditUserChannelGroup()
        }
    }

    // endregion

    // ------------------------------------------------------------------------------------------ //

    companion object {

        const val TAG = "FragmentUserChannelHandler"

        /**
         * STATE_NONE is only the initial value; the handler itself only ever assigns the other
         * two.
         */
        private const val STATE_NONE = 0
        private const val STATE_CURRENT_CHANNELS = 1
        private const val STATE_EDIT_CHANNELS = 2

        @JvmStatic
        fun newInstance(): FragmentUserChannelHandler =
            FragmentUserChannelHandler()

    }

}

/*
 * Shows the signed-in user's profile as a form and saves edits through a working copy of the
 * profile held by Session. onRefresh fills the fields from that copy, and a submit writes the
 * fields back into it and opens a save-progress dialog. The dialog reports its outcome as a
 * fragment result, and only a positive outcome commits the copy. A session observer and the result
 * listener are registered in onStart and removed in onStop, so refreshes and results reach the
 * screen only while it is started.
 */
package de.evlator.tele.app

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.RadioButton
import android.widget.TextView
import android.widget.TextView.OnEditorActionListener
import androidx.core.view.children
import androidx.fragment.app.FragmentResultListener
import androidx.lifecycle.Observer
import com.google.android.material.textfield.TextInputLayout
import de.evlator.tele.model.PreferencesManager
import de.evlator.tele.model.Salutation
import de.evlator.tele.model.ScreenType
import de.evlator.tele.model.TrackingManager
import de.evlator.tele.session.Session
import de.evlator.tele.util.Helper
import de.evlator.tele.util.ViewUtil
import de.jalvevia.R
import de.jalvevia.databinding.FragmentProfileBinding

class FragmentProfile : AbstractFragment() {
    /**
     * Set in onCreateView and nulled in onDestroyView; every access uses safe calls, so work done
     * without a view silently does nothing.
     */
    private var binding: FragmentProfileBinding? = null

    /**
     * The emitted Int is ignored; any change to the user session triggers doRefresh.
     */
    private val sessionObserver: Observer<Int> = Observer { doRefresh() }

    private val saveUserSettingsListener: FragmentResultListener = object : FragmentResultListener {
        override fun onFragmentResult(requestKey: String, result: Bundle) {
            // The key must match the one used in onStart and onStop. A missing "d" value falls
            // back to -1, which onSaveUserSettingsProgress treats as not saved.
            if ("DialogSaveUserSettingsProgress_KEY".equals(requestKey)) {
                onSaveUserSettingsProgress(result.getInt("d", -1))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = FragmentProfileBinding.inflate(inflater, container, false)
        return binding?.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without a user session the screen is left at once, and the return keeps the inputs and
        // submit button unwired.
        if (!Session.hasUserSession()) {
            onBackPressed()
            return
        }

        // Tapping empty space in the root view closes the keyboard and drops focus from the
        // inputs.
        binding?.fragmentProfileRoot?.setOnClickListener { clearKeyboardAndFocus() }

        setupInputField(binding?.fragmentProfileInputPassword)
        setupInputField(binding?.fragmentProfileInputPasswordRepeat)
        setupInputField(binding?.fragmentProfileInputFirstname)
        setupInputField(binding?.fragmentProfileInputSurname)
        setupInputField(binding?.fragmentProfileInputStreet)
        setupInputField(binding?.fragmentProfileInputZip)
        setupInputField(binding?.fragmentProfileInputCity)
        setupInputField(binding?.fragmentProfileInputPhone)
        setupInputField(binding?.fragmentProfileInputBirthdate)

        binding?.fragmentProfileBtnSubmit?.setOnClickListener { onProfileSubmitClicked() }
    }

    override fun onStart() {
        super.onStart()
        setNavigationItemSelected(ScreenType.PROFILE)
        // Observation is tied to this fragment's lifecycle and is undone in onStop.
        PreferencesManager.userSessionObserver.observe(this, sessionObserver)
        // The listener goes on the parent manager because onProfileSubmitClicked shows the dialog
        // on that same manager.
        parentFragmentManager.setFragmentResultListener("DialogSaveUserSettingsProgress_KEY", this, saveUserSettingsListener)
    }

    override fun onStop() {
        PreferencesManager.userSessionObserver.removeObserver(sessionObserver)
        parentFragmentManager.clearFragmentResultListener("DialogSaveUserSettingsProgress_KEY")
        super.onStop()
    }

    override fun onDestroyView() {
        // Drops the view references, because the fragment can outlive its view.
        binding = null
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        showNavTopMainMoreBtn(false)
        showNavTopMainCloseBtn(true)
        setPrimaryTitle(getString(R.string.fragment_profile_title))
        setSecondaryTitle(null)
    }

    override fun onRefresh() {
        super.onRefresh()

        if (isAdded) {
            // If the session ended and this fragment is on top of the back stack, it pops itself
            // and skips filling the form.
            if (!Session.hasUserSession() && FragmentHelper.isTopBackStackEntry(parentFragmentManager, TAG)) {
                FragmentHelper.popBackStackEntry(parentFragmentManager, TAG, true)
                return
            }

            TrackingManager.trackPageView(requireActivity(), "/Einstellungen/Profil", null)
            TrackingManager.oewaContentPage("Service/ProgrammeUndLokalfuehrer/TVProgramme/tele.at", "Einstellungen/Profil")

            // This object is the editable copy that updateEditUserProfile later writes into.
            val userProfile = Session.getGetEditUserProfile()

            binding?.fragmentProfileTextUsername?.setText(userProfile.username)
            binding?.fragmentProfileTextEmail?.setText(userProfile.email)
            // Password fields are cleared on every refresh, so a previously typed password never
            // reappears.
            binding?.fragmentProfileInputPassword?.editText?.setText(Helper.EMPTY_STRING)
            binding?.fragmentProfileInputPasswordRepeat?.editText?.setText(Helper.EMPTY_STRING)
            binding?.fragmentProfileInputFirstname?.editText?.setText(userProfile.firstName)
            binding?.fragmentProfileInputSurname?.editText?.setText(userProfile.lastName)
            binding?.fragmentProfileInputStreet?.editText?.setText(userProfile.address)
            binding?.fragmentProfileInputZip?.editText?.setText(userProfile.zip)
            binding?.fragmentProfileInputCity?.editText?.setText(userProfile.city)
            binding?.fragmentProfileInputPhone?.editText?.setText(userProfile.phone)
            binding?.fragmentProfileInputBirthdate?.editText?.setText(userProfile.birthday)

            binding?.fragmentProfileRadioGroupSalutation?.let {
                // An empty or unknown salutation leaves the radio group as it is. Otherwise, for
                // example, if the match has the second button's id, the second button is checked
                // and every other RadioButton is unchecked.
                if (userProfile.salutation.isNotEmpty()) {
                    Salutation.getSalutationByString(userProfile.salutation)?.let { salutation ->
                        for (child in it.children) {
                            if (child is RadioButton) {
                                child.isChecked = child.id == salutation.id
                            }
                        }
                    }
                }
            }
        }
    }

    override fun interceptOnNavTopMainBtnCloseClicked(): Boolean {
        onBackPressed()
        // Returning true marks the close click as handled here.
        return true
    }

    // Shows the cursor only while focused, moves it to the end on focus and closes the keyboard on "done".
    private fun setupInputField(view: TextInputLayout?) {
        view?.let {
            view.editText?.setOnFocusChangeListener { _, hasFocus ->
                view.editText?.isCursorVisible = hasFocus
                if (hasFocus) {
                    view.editText?.let {
                        // An empty or null text puts the cursor at position 0.
                        it.setSelection(it.text?.length ?: 0)
                    }
                }
            }
            it.editText?.setOnEditorActionListener(object : OnEditorActionListener {
                override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        clearKeyboardAndFocus()
                        return true
                    }
                    // Other editor actions return false, so the default handling still runs.
                    return false
                }
            })
        }
    }

    private fun onProfileSubmitClicked() {
        if (isAdded) {
            if (updateEditUserProfile()) {
                clearKeyboardAndFocus()
                val manager = parentFragmentManager
                // When the manager has already saved its state, no dialog is shown. The profile
                // copy has then been updated, but nothing commits it.
                if (!manager.isStateSaved) {
                    DialogSaveUserSettingsProgress.show(manager, true)
                }
            }
        }
    }

    private fun updateEditUserProfile(): Boolean {
        val userProfile = Session.getGetEditUserProfile()

        val passwordTest = ViewUtil.getTextFromTextInputLayout(binding?.fragmentProfileInputPassword)
        // Blank or whitespace-only input counts as no password and is passed to setPassword as
        // null.
        val password = if (passwordTest.isNullOrBlank()) null else passwordTest

        val passwordRepeatTest = ViewUtil.getTextFromTextInputLayout(binding?.fragmentProfileInputPasswordRepeat)
        val passwordRepeat = if (passwordRepeatTest.isNullOrBlank()) null else passwordRepeatTest

        // When setPassword returns false, the method stops before any other field is copied, so
        // names, address and the other fields keep their previous values in the copy.
        if (!userProfile.setPassword(password, passwordRepeat)) {
            Helper.showToast(getString(R.string.error_profile_password_mismatch))
            return false
        }

        binding?.fragmentProfileRadioGroupSalutation?.let {
            // -1 means no button is checked. In that case, or when the id matches no salutation,
            // the stored salutation is kept.
            if (-1 != it.checkedRadioButtonId) {
                Salutation.getSalutationById(it.checkedRadioButtonId)?.let { salutation ->
                    userProfile.salutation = salutation.getText()
                }
            }
        }

        // A null field text becomes an empty string, so an emptied input clears the stored value
        // instead of keeping the old one.
        userProfile.firstName = Helper.selectNotNull(ViewUtil.getTextFromTextInputLayout(binding?.fragmentProfileInputFirstname), Helper.EMPTY_STRING)
        userProfile.lastName = Helper.selectNotNull(ViewUtil.getTextFromTextInputLayout(binding?.fragmentProfileInputSurname), Helper.EMPTY_STRING)
        userProfile.address = Helper.selectNotNull(ViewUtil.getTextFromTextInputLayout(binding?.fragmentProfileInputStreet), Helper.EMPTY_STRING)
        userProfile.zip = Helper.selectNotNull(ViewUtil.getTextFromTextInputLayout(binding?.fragmentProfileInputZip), Helper.EMPTY_STRING)
        userProfile.city = Helper.selectNotNull(ViewUtil.getTextFromTextInputLayout(binding?.fragmentProfileInputCity), Helper.EMPTY_STRING)
        userProfile.phone = Helper.selectNotNull(ViewUtil.getTextFromTextInputLayout(binding?.fragmentProfileInputPhone), Helper.EMPTY_STRING)
        userProfile.birthday = Helper.selectNotNull(ViewUtil.getTextFromTextInputLayout(binding?.fragmentProfileInputBirthdate), Helper.EMPTY_STRING)

        // Only publishes the edited copy; persisting it waits for the dialog's result.
        Session.editUserProfile.updateValue(userProfile)

        return true
    }

    private fun onSaveUserSettingsProgress(result: Int) {
        // Only a positive result commits. A result of 0, a negative result or the -1 default
        // leaves the copy uncommitted.
        if (result > 0) {
            Session.commitEditUserProfile()
        }
    }

    companion object {
        /**
         * onRefresh uses this tag to find and pop this fragment's back stack entry.
         */
        const val TAG = "FragmentProfile"
        fun newInstance(): FragmentProfile {
            return FragmentProfile()
        }
    }
}

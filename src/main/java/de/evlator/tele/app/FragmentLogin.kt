/*
 * Drives a combined login and registration screen. It inflates the view binding and puts click,
 * text, focus, editor and switch listeners on the six input layouts and two consent switches.
 * Every submit is validated first. A valid login passes the trimmed username and password to
 * onLoginSubmit. Registration opens DialogRegisterProgress only after all fields, the email
 * pattern and both consent switches pass. While started, the fragment observes the user session
 * and refreshes on each change; a refresh with an active session pops this screen when it is the
 * top back stack entry.
 */
package de.evlator.tele.app

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.lifecycle.Observer
import com.google.android.material.textfield.TextInputLayout
import de.evlator.tele.model.PreferencesManager
import de.evlator.tele.model.ScreenType
import de.evlator.tele.model.TrackingManager
import de.evlator.tele.session.Session
import de.evlator.tele.util.Helper
import de.evlator.tele.util.ViewUtil
import de.jalvevia.R
import de.jalvevia.databinding.FragmentLogin2Binding

class FragmentLogin : AbstractFragment() {

    companion object {
        /**
         * Back stack name that onRefresh looks up to decide whether this screen is the top entry
         * and can be popped.
         */
        const val TAG = "FragmentLogin"

        fun newInstance(): FragmentLogin {
            return FragmentLogin()
        }
    }

    /**
     * Set in onCreateView and cleared in onDestroyView; it is null outside that window, so
     * listeners and validation read it with safe calls.
     */
    private var binding: FragmentLogin2Binding? = null

    /**
     * Triggers a refresh whenever the observed session value emits; it is registered only between
     * onStart and onStop.
     */
    private val sessionObserver = Observer<Int> {
        doRefresh()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = FragmentLogin2Binding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Tapping the empty background dismisses the keyboard and drops focus from the fields.
        binding?.fragmentLoginRoot?.setOnClickListener {
            clearKeyboardAndFocus()
        }
        binding?.fragmentLoginBtnRecoverPassword?.setOnClickListener {
            onPasswordRecoverClicked()
        }
        binding?.fragmentLoginBtnSendLogin?.setOnClickListener {
            onSendLoginClicked()
        }
        binding?.fragmentLoginBtnSendRegister?.setOnClickListener {
            onSendRegisterClicked()
        }
        // Each layout gets the same text, focus and editor-action handling; see setupInputField.
        setupInputField(binding?.fragmentLoginInputLoginUsername)
        setupInputField(binding?.fragmentLoginInputLoginPassword)
        setupInputField(binding?.fragmentLoginInputRegisterUsername)
        setupInputField(binding?.fragmentLoginInputRegisterPassword)
        setupInputField(binding?.fragmentLoginInputRegisterPasswordRepeat)
        setupInputField(binding?.fragmentLoginInputRegisterEmail)

        binding?.fragmentLoginRegisterTextAgb?.setOnURLClickListener(object : de.evlator.widget.TextView.Companion.OnURLClickListener {
            override fun onURLClick(view: View, url: String) {
                onShowAGBClicked()
            }
        })
        binding?.fragmentLoginRegisterTextPrivacy?.setOnURLClickListener(object : de.evlator.widget.TextView.Companion.OnURLClickListener {
            override fun onURLClick(view: View, url: String) {
                onShowPrivacyClicked()
            }
        })
        // Both consent switches run the same register-state update on each toggle, while
        // validateRegisterInput reads their checked state only at submit time.
        binding?.fragmentLoginRegisterSwitchAgb?.setOnCheckedChangeListener { buttonView, isChecked ->
            updateRegisterState()
        }
        binding?.fragmentLoginRegisterSwitchPrivacy?.setOnCheckedChangeListener { buttonView, isChecked ->
            updateRegisterState()
        }
    }

    override fun onStart() {
        super.onStart()
        setNavigationItemSelected(ScreenType.LOGIN)
        // Paired with removeObserver in onStop, so session changes reach this fragment only while
        // it is started.
        PreferencesManager.userSessionObserver.observe(this, sessionObserver)
    }

    override fun onStop() {
        PreferencesManager.userSessionObserver.removeObserver(sessionObserver)
        super.onStop()
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // The top bar is reconfigured on every resume: the more button is hidden, the close button
        // shown, the primary title set from resources and the secondary title cleared.
        showNavTopMainMoreBtn(false)
        showNavTopMainCloseBtn(true)
        setPrimaryTitle(getString(R.string.fragment_login_title))
        setSecondaryTitle(null)
    }

    override fun onRefresh() {
        super.onRefresh()
        // requireActivity below throws when the fragment is not attached, so a refresh arriving
        // while detached stops here.
        if (!isAdded) return
        // Once a user session exists, the screen removes itself only if it is the top back stack
        // entry; otherwise it falls through and tracks a page view as usual.
        if (Session.hasUserSession()) {
            if (FragmentHelper.isTopBackStackEntry(parentFragmentManager, TAG)) {
                FragmentHelper.popBackStackEntry(parentFragmentManager, TAG, true)
                return
            }
        }
        val activity = requireActivity()
        TrackingManager.trackPageView(activity, "/Login/", null)
        TrackingManager.oewaContentPage("Community/ForenUndChats/ForenUndBoards/portal.example", "/Login/")
        updateRegisterState()
        updateInputState()
    }

    override fun interceptOnNavTopMainBtnCloseClicked(): Boolean {
        onBackPressed()
        return true
    }

    private fun setupInputField(view: TextInputLayout?) {
        // Both state updates run after the text has changed, so they see the new content.
        view?.editText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                updateInputState()
                updateRegisterState()
            }
        })
        // The cursor shows only while the layout holds focus, and gaining focus puts the caret at
        // the end, for example at position 5 for "alice".
        view?.setOnFocusChangeListener { v, hasFocus ->
            view.editText?.isCursorVisible = hasFocus
            if (hasFocus) {
                view.editText?.setSelection(view.editText?.text?.length ?: 0)
            }
        }
        view?.editText?.setOnEditorActionListener(object : android.widget.TextView.OnEditorActionListener {
            override fun onEditorAction(v: android.widget.TextView, actionId: Int, event: KeyEvent?): Boolean {
                // Only the Done action is consumed; returning false for other actions leaves them
                // to the default editor handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    clearKeyboardAndFocus()
                    return true
                }
                return false
            }
        })
    }

    /**
     * Keyboard and focus are cleared whether or not validation passed; a failed check has already
     * shown its toast.
     */
    private fun onSendLoginClicked() {
        if (validateLoginInput(true)) {
            val username = getText(binding?.fragmentLoginInputLoginUsername)
            val password = getText(binding?.fragmentLoginInputLoginPassword)
            onLoginSubmit(username, password)
        }
        clearKeyboardAndFocus()
    }

    private fun onSendRegisterClicked() {
        if (validateRegisterInput(true)) {
            val fragmentManager = parentFragmentManager
            // Fragment transactions are not meant to be committed after the manager has saved its
            // state, so the dialog is skipped in that case.
            if (fragmentManager.isStateSaved == false) {
                val username = getText(binding?.fragmentLoginInputRegisterUsername)
                val password = getText(binding?.fragmentLoginInputRegisterPassword)
                val email = getText(binding?.fragmentLoginInputRegisterEmail)
                // Repeats the blank checks from validateRegisterInput so the dialog receives
                // non-null, non-blank strings.
                if (!username.isNullOrBlank() && !password.isNullOrBlank() && !email.isNullOrBlank()) {
                    DialogRegisterProgress.show(fragmentManager, username, password, email)
                }
            }
        }
    }

    private fun onShowAGBClicked() {
        onNavigationItemClicked(ScreenType.AGB)
    }

    private fun onShowPrivacyClicked() {
        onNavigationItemClicked(ScreenType.PRIVACY)
    }

    /**
     * Finds the TextInputLayout within root and returns its text trimmed at both ends; returns
     * null when root is null or holds no such layout.
     */
    private fun getText(root: View?): String? {
        val view = root?.let { ViewUtil.findViewByClass(it, TextInputLayout::class.java) } ?: return null
        return view.editText?.text?.trim().toString()
    }

    /**
     * Checks the fields in order and stops at the first failure, so at most one toast appears;
     * with showUserInfo false it only reports the result.
     */
    private fun validateLoginInput(showUserInfo: Boolean): Boolean {
        val username = getText(binding?.fragmentLoginInputLoginUsername)
        if (username.isNullOrBlank()) {
            if (showUserInfo) {
                Helper.showToast(getString(R.string.error_invalid_username))
            }
            return false
        }
        val password = getText(binding?.fragmentLoginInputLoginPassword)
        if (password.isNullOrBlank()) {
            if (showUserInfo) {
                Helper.showToast(getString(R.string.error_invalid_password))
            }
            return false
        }
        return true
    }

    /**
     * Uses the same first-failure order as login: username, password, repeat, email, terms switch,
     * then privacy switch. Values are trimmed before comparing, so a password "abc " and a repeat
     * "abc" match. A password "abc" with a repeat "abd" fails at the repeat check and shows the
     * mismatch toast.
     */
    private fun validateRegisterInput(showUserInfo: Boolean): Boolean {
        val username = getText(binding?.fragmentLoginInputRegisterUsername)
        if (username.isNullOrBlank()) {
            if (showUserInfo) {
                Helper.showToast(getString(R.string.error_invalid_username))
            }
            return false
        }
        val password = getText(binding?.fragmentLoginInputRegisterPassword)
        if (password.isNullOrBlank()) {
            if (showUserInfo) {
                Helper.showToast(getString(R.string.error_invalid_password))
            }
            return false
        }
        val passwordRepeat = getText(binding?.fragmentLoginInputRegisterPasswordRepeat)
        if (passwordRepeat.isNullOrBlank() || password != passwordRepeat) {
            if (showUserInfo) {
                Helper.showToast(getString(R.string.error_password_and_password_repeat_dismatch))
            }
            return false
        }
        val email = getText(binding?.fragmentLoginInputRegisterEmail)
        if (email.isNullOrBlank() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            if (showUserInfo) {
                Helper.showToast(getString(R.string.error_invalid_email))
            }
            return false
        }
        // A missing binding counts as unchecked, because only an explicit true passes.
        if (binding?.fragmentLoginRegisterSwitchAgb?.isChecked != true) {
            if (showUserInfo) {
                Helper.showToast(getString(R.string.error_missing_agb_checked))
            }
            return false
        }
        if (binding?.fragmentLoginRegisterSwitchPrivacy?.isChecked != true) {
            if (showUserInfo) {
                Helper.showToast(getString(R.string.error_missing_privacy_checked))
            }
            return false
        }
        return true
    }

    private fun updateInputState() {}

    private fun updateRegisterState() {}

}

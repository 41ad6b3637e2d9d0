/*
 * Shows a cancelable dialog with light, dark and system radio buttons for the app theme. A click
 * passes the button's tag, parsed as an Int, to setThemeInternal, which hands it to
 * AppManager.setUserTheme; refreshUi then checks the button matching the value
 * PreferencesManager.getUserTheme now returns. The system choice can only be clicked from Android
 * P on.
 */
package de.evlator.tele.app

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton

import androidx.fragment.app.FragmentManager

import de.evlator.tele.model.AppManager
import de.evlator.tele.model.IDialogListener
import de.evlator.tele.model.PreferencesManager
import de.evlator.tele.model.TrackingManager
import de.jalvevia.R
import de.jalvevia.databinding.FragmentThemeBinding

class FragmentDialogTheme : AbstractDialogFragment() {
  private var binding: FragmentThemeBinding? = null
  /**
   * One listener serves all theme buttons; the theme value comes from the clicked button's tag.
   */
  private val radioButtonClickListener = object : View.OnClickListener {
    override fun onClick(view: View) {
      if(((view as? RadioButton)?.isChecked != true)) return
      // the tag holds the theme value as a string
      (view.tag as? String)?.let {
        val theme = it.toInt()
        setThemeInternal(theme)
      }
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    isCancelable = true
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    binding = FragmentThemeBinding.inflate(inflater, container, false)
    return binding?.root
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    binding?.fragmentThemeRadioButtonLight?.setOnClickListener(radioButtonClickListener)
    binding?.fragmentThemeRadioButtonDark?.setOnClickListener(radioButtonClickListener)
    binding?.fragmentThemeRadioButtonSystem?.let { radioButton ->
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
        radioButton.isEnabled = false
      } else {
        radioButton.isEnabled = true
        radioButton.setOnClickListener(radioButtonClickListener)
      }
    }
  }

  override fun onResume() {
    super.onResume()
    TrackingManager.trackPageView(requireActivity(), "/Einstellungen/Theme", null)
    TrackingManager.oewaContentPage("Service/ProgrammeUndLokalfuehrer/TVProgramme/tele.at", "Einstellungen/Theme")
    // Re-syncs the checked button with the stored theme whenever the dialog resumes.
    refreshUi()
  }

  private fun refreshUi() {
    // Stored value 0 checks dark, 1 light and 2 system; any other value throws, so the stored
    // theme must stay within 0 to 2.
    val radioButtonId = when(PreferencesManager.getUserTheme()) {
      0 -> R.id.fragment_theme_radio_button_dark
      1 -> R.id.fragment_theme_radio_button_light
      2 -> R.id.fragment_theme_radio_button_system
      else -> throw IllegalStateException("Unknown user theme found")
    }

    (binding?.let { binding?.root?.findViewById(radioButtonId) as? RadioButton })?.isChecked = true
  }

  private fun setThemeInternal(theme: Int) {
    // Without an attached activity the choice is dropped and the buttons are not refreshed.
    activity?.let {
      AppManager.setUserTheme(it, theme)
      refreshUi()
    }
  }


  companion object {
    const val TAG = "FragmentDialogTheme"

    fun newInstance() = FragmentDialogTheme()

    /**
     * Lets callers test for, or dismiss, an open instance by TAG before showing another.
     */
    fun hasInstance(fragmentManager: FragmentManager?): Boolean {
      return null != fragmentManager?.findFragmentByTag(TAG)
    }

    fun closeInstance(fragmentManager: FragmentManager?) {
      (fragmentManager?.findFragmentByTag(TAG) as? FragmentDialogTheme)?.doDismiss()
    }

    fun show(fragmentManager: FragmentManager, listener: IDialogListener? = null) {
      newInstance().apply {
        dialogListener = listener
        show(fragmentManager, TAG)
      }
    }
  }
}

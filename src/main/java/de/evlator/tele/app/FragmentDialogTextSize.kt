/*
 * Shows a cancelable dialog for picking one of three text scale steps, by dragging a seek bar or
 * tapping a radio button. Both controls feed setGlobalTextSizeScale, which turns a step into a
 * factor of 1 + step / 5, stores it in GlobalScaleService and then calls refreshUi. refreshUi
 * reads the stored factor back, maps it to a step and moves both controls to it, so the two stay
 * in sync whichever one the user touched.
 */
package de.evlator.tele.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.SeekBar

import androidx.fragment.app.FragmentManager

import de.evlator.tele.model.IDialogListener
import de.evlator.tele.model.TrackingManager
import de.evlator.tele.ui.GlobalScaleService
import de.jalvevia.R
import de.jalvevia.databinding.FragmentTextSizeBinding

class FragmentDialogTextSize : AbstractDialogFragment() {
  private var binding: FragmentTextSizeBinding? = null
  /**
   * Shared by all three radio buttons; each button's tag carries its step, so one listener serves
   * them all.
   */
  private val radioButtonClickListener = object : View.OnClickListener {
    override fun onClick(view: View) {
      // Acts only when the click left the button checked.
      if(((view as? RadioButton)?.isChecked != true)) return
      // the tag holds the scale step as a string
      (view.tag as? String)?.let {
        // A tag of "2" gives 1 + 2 / 5 = 1.4; a tag that is not a whole number makes toInt throw.
        val scale = it.toInt()
        setGlobalTextSizeScale(1f + (scale.toFloat() / 5f))
      }
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    isCancelable = true
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    binding = FragmentTextSizeBinding.inflate(inflater, container, false)
    return binding?.root
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    binding?.fragmentTextSizeSeekbar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
      override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // refreshUi sets the progress from code, which calls this listener again with fromUser
        // false; returning here keeps that echo from writing the scale a second time.
        if(!fromUser) return
        setGlobalTextSizeScale(1f + (progress.toFloat() / 5f))
      }

      override fun onStartTrackingTouch(seekBar: SeekBar?) {
      }

      override fun onStopTrackingTouch(seekBar: SeekBar?) {
      }
    })

    binding?.fragmentTextSizeRadioButtonScale0?.setOnClickListener(radioButtonClickListener)
    binding?.fragmentTextSizeRadioButtonScale1?.setOnClickListener(radioButtonClickListener)
    binding?.fragmentTextSizeRadioButtonScale2?.setOnClickListener(radioButtonClickListener)
  }

  override fun onResume() {
    super.onResume()
    TrackingManager.trackPageView(requireActivity(), "/Einstellungen/Schriftgröße", null)
    TrackingManager.oewaContentPage("Service/ProgrammeUndLokalfuehrer/TVProgramme/tele.at", "Einstellungen/Schriftgröße")
    // Re-reads the stored scale each time the dialog resumes so the controls match it.
    refreshUi()
  }

  private fun refreshUi() {
    // Below 1.2 is step 0, below 1.4 is step 1, anything else is step 2; a stored 1.2 lands in
    // step 1 and 1.5 in step 2.
    val progress: Int
    val radioButtonId: Int

    // map the current text scale to one of the three steps
    (GlobalScaleService.textScale).let { scale ->
      if(1.2f > scale) {
        progress = 0
        radioButtonId = R.id.fragment_text_size_radio_button_scale_0
      } else if(1.4f > scale) {
        progress = 1
        radioButtonId = R.id.fragment_text_size_radio_button_scale_1
      } else {
        progress = 2
        radioButtonId = R.id.fragment_text_size_radio_button_scale_2
      }
    }

    // Skips the write when the bar already shows the step, avoiding a needless change callback.
    binding?.fragmentTextSizeSeekbar?.let { seekbar ->
      if ((progress != seekbar.progress)) seekbar.progress = progress
    }

    (binding?.let { binding?.root?.findViewById(radioButtonId) as? RadioButton })?.isChecked = true
  }

  private fun setGlobalTextSizeScale(scale: Float) {
    GlobalScaleService.setTextScale(scale)
    refreshUi()
  }


  companion object {
    const val TAG = "FragmentDialogTextSize"

    fun newInstance() = FragmentDialogTextSize()

    /**
     * True when the manager holds any fragment under TAG, whatever its type; a null manager gives
     * false.
     */
    fun hasInstance(fragmentManager: FragmentManager?): Boolean {
      return null != fragmentManager?.findFragmentByTag(TAG)
    }

    /**
     * Dismisses only a fragment under TAG that is of this class; otherwise does nothing.
     */
    fun closeInstance(fragmentManager: FragmentManager?) {
      (fragmentManager?.findFragmentByTag(TAG) as? FragmentDialogTextSize)?.doDismiss()
    }

    fun show(fragmentManager: FragmentManager, listener: IDialogListener? = null) {
      newInstance().apply {
        dialogListener = listener
        show(fragmentManager, TAG)
      }
    }
  }
}

/*
 * Lets the user choose a global text scale with a seek bar or one of three radio buttons. Both
 * controls turn an index n into the scale 1 + n / 5, store it in GlobalScaleService and then call
 * doRefresh. onRefresh reads the stored scale back and puts it into three bands, which set the
 * seek bar position and check the matching radio button; it also reports a page view to
 * TrackingManager. onResume sets up the top bar, with the close button acting as back.
 */
package de.evlator.tele.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.SeekBar
import de.evlator.tele.model.ScreenType
import de.evlator.tele.model.TrackingManager
import de.evlator.tele.ui.GlobalScaleService
import de.jalvevia.R
import de.jalvevia.databinding.FragmentTextSizeBinding

class FragmentTextSize : AbstractFragment() {
    companion object {
        const val TAG = "FragmentTextSize"

        fun newInstance() = FragmentTextSize()
    }

    /**
     * Set in onCreateView and cleared in onDestroyView. Every access goes through safe calls, so
     * outside that window the view updates are skipped.
     */
    private var binding: FragmentTextSizeBinding? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = FragmentTextSizeBinding.inflate(inflater, container, false)
        binding = view

        return view.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding?.fragmentTextSizeSeekbar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Seek bar position to scale: 0 gives 1.0, 1 gives 1.2 and 2 gives 1.4.
                setGlobalTextSizeScale(1f + (progress / 5f))
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }
        })

        // All three radio buttons share one listener, which takes the index from each button's
        // tag.
        binding?.fragmentTextSizeRadioButtonScale0?.setOnClickListener(radioButtonClickListener)
        binding?.fragmentTextSizeRadioButtonScale1?.setOnClickListener(radioButtonClickListener)
        binding?.fragmentTextSizeRadioButtonScale2?.setOnClickListener(radioButtonClickListener)
    }

    override fun onStart() {
        super.onStart()

        setNavigationItemSelected(ScreenType.FONT_SIZE)
    }

    override fun onDestroyView() {
        binding = null

        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()

        showNavTopMainMoreBtn(false)
        showNavTopMainCloseBtn(true)
        setPrimaryTitle(getString(R.string.screenTypeFontSize))
        setSecondaryTitle(null)
    }

    /**
     * Tracking is sent on every refresh, not only once per visit.
     */
    override fun onRefresh() {
        super.onRefresh()

        TrackingManager.trackPageView(requireActivity(), "/Einstellungen/Schriftgröße", null)
        TrackingManager.oewaContentPage("Service/ProgrammeUndLokalfuehrer/TVProgramme/tele.at", "Einstellungen/Schriftgröße")

        val textScale = GlobalScaleService.textScale

        val progress: Int
        val idCheckedRadioButton: Int

        // Scale to band: below 1.2 is band 0, below 1.4 is band 1, and anything else is band 2.
        // For example, 1.3 selects band 1 and seek bar position 1.
        when {
            1.2f > textScale -> {
                idCheckedRadioButton = R.id.fragment_text_size_radio_button_scale_0
                progress = 0
            }
            1.4f > textScale -> {
                idCheckedRadioButton = R.id.fragment_text_size_radio_button_scale_1
                progress = 1
            }
            else -> {
                idCheckedRadioButton = R.id.fragment_text_size_radio_button_scale_2
                progress = 2
            }
        }

        // The radio button is found by id under the fragment's root view and checked only if it
        // really is a RadioButton.
        binding?.fragmentTextSizeSeekbar?.progress = progress
        (binding?.root?.findViewById<View>(idCheckedRadioButton) as? RadioButton)?.isChecked = true
    }

    override fun interceptOnNavTopMainBtnCloseClicked(): Boolean {
        onBackPressed()
        return true
    }

    private val radioButtonClickListener = View.OnClickListener { view ->
        if ((view !is RadioButton) || (true != view.isChecked)) {
            return@OnClickListener
        }

        // The tag must hold the index as a String. For example, the tag "2" gives 1 + 2 / 5 = 1.4,
        // and a missing tag ignores the click.
        val index = (view.tag as? String)

        if (null == index) {
            return@OnClickListener
        }

        setGlobalTextSizeScale(1f + (Integer.parseInt(index) / 5f))
    }

    /**
     * The new scale is stored before doRefresh, so the refresh reads the updated value.
     */
    private fun setGlobalTextSizeScale(scale: Float) {
        GlobalScaleService.setTextScale(scale)
        doRefresh()
    }

}

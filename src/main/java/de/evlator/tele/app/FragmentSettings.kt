/*
 * Shows the settings screen: five rows each pass a ScreenType to onNavigationItemClicked, and a
 * switch turns watch-item notifications on or off through WatchItemManager. onRefresh copies the
 * stored notification flag into the switch, then records a page view unless a text-size or theme
 * dialog is open. Turning the switch off stores the flag at once. Turning it on opens
 * DialogChooseRememberType when possible and stores the flag half a second later. The view binding
 * exists only between onCreateView and onDestroyView.
 */
package de.evlator.tele.app

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import de.evlator.tele.model.ScreenType
import de.evlator.tele.model.TrackingManager
import de.evlator.tele.organizer.WatchItemManager
import de.jalvevia.R
import de.jalvevia.databinding.FragmentSettingsBinding

class FragmentSettings : AbstractFragment() {
	/**
	 * Set in onCreateView and cleared in onDestroyView; the listeners and onRefresh use safe
	 * calls, so they do nothing while it is null.
	 */
	private var _binding: FragmentSettingsBinding? = null

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View {

		_binding = FragmentSettingsBinding.inflate(inflater, container, false)

		return binding.root
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		_binding?.screenTypeProfile?.setOnClickListener {
			onNavigationItemClicked( ScreenType.PROFILE )
		}
		_binding?.screenTypeMyChannels?.setOnClickListener {
			onNavigationItemClicked( ScreenType.MY_CHANNELS )
		}
		_binding?.screenTypeStartScreen?.setOnClickListener {
			onNavigationItemClicked( ScreenType.START_SCREEN )
		}
		_binding?.screenTypeFontSize?.setOnClickListener {
			onNavigationItemClicked( ScreenType.FONT_SIZE )
		}
		_binding?.screenTypeThemeColor?.setOnClickListener {
			onNavigationItemClicked( ScreenType.THEME_COLOR )
		}
		_binding?.fragmentSettingsBtnAlarmSwitch?.setOnCheckedChangeListener { _, isChecked ->
			handleAlarmSwitched( isChecked )
		}
	}

	override fun onStart() {
		super.onStart()

		setNavigationItemSelected( ScreenType.SETTINGS )
	}

	override fun onDestroyView() {
		_binding = null
		super.onDestroyView()
	}

	override fun onResume() {
		super.onResume()

		showNavTopMainMoreBtn( false )
		showNavTopMainCloseBtn( true )
		setPrimaryTitle( getString( R.string.screenTypeSettings ) )
		setSecondaryTitle( null )
	}

	override fun onRefresh() {
		// requireContext and requireActivity below throw when the fragment is not attached, so a
		// refresh in that state stops here.
		if (!isAdded) return
		super.onRefresh()

		// Setting isChecked here also fires the switch listener; handleAlarmSwitched then sees the
		// stored value and returns without opening a dialog.
		_binding?.fragmentSettingsBtnAlarmSwitch?.isChecked =
			WatchItemManager.isNotificationEnabled( requireContext() )

		// While either settings dialog is on top, the page view below is skipped.
		activity?.supportFragmentManager?.apply {
			// no page view while a settings dialog is shown
			if (
				FragmentDialogTextSize.hasInstance( this ) ||
				FragmentDialogTheme.hasInstance( this )
			) return
		}

		TrackingManager.trackPageView(
			requireActivity(),
			"/Einstellungen/",
			null
		)
		TrackingManager.oewaContentPage(
			"Service/ProgrammeUndLokalfuehrer/TVProgramme/tele.at",
			"Einstellungen" )
	}

	override fun interceptOnNavTopMainBtnCloseClicked(): Boolean {
		onBackPressed()
		return true
	}

	private val binding: FragmentSettingsBinding
		get() {
			// Throws IllegalStateException when read before onCreateView or after onDestroyView.
			return checkNotNull( _binding )
		}

	// ALARMS
	private fun handleAlarmSwitched( isChecked: Boolean ) {
		// A switch value that already matches the stored flag changes nothing, such as when
		// onRefresh syncs the switch.
		if (isChecked == WatchItemManager.isNotificationEnabled( requireContext() )) {
			return
		}
		if (false == isChecked) {
			// just disable alarms
			WatchItemManager.setNotificationEnabled( requireContext(), false )
		} else {
			// trigger choose rememberType dialog
			if (isAdded && !parentFragmentManager.isStateSaved) {
				// An already open dialog returns here, before the delayed write is scheduled, so a
				// repeated switch event adds neither a second dialog nor a second write.
				if (DialogChooseRememberType.hasInstance( parentFragmentManager )) return
				DialogChooseRememberType.show( parentFragmentManager )
			}
			// The activity is captured so the delayed write has a context even if the fragment
			// detaches; the flag is written after 500 ms even when the saved state kept the dialog
			// from showing.
			val activity = activity
			if (activity != null) {
				Handler( Looper.getMainLooper() ).postDelayed( {
					WatchItemManager.setNotificationEnabled( activity, true )
				}, 500 )
			}
		}
	}

	companion object {
		const val TAG = "FragmentSettings" // only allow String-literal
		fun newInstance(): FragmentSettings {
			return FragmentSettings()
		}
	}
}

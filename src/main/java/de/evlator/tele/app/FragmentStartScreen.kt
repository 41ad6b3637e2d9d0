/*
 * Lets the user choose which screen opens at startup: Program, Highlights or TV planner. A tap
 * stores the chosen screen's localized string resource as the name through PreferencesManager.
 * onRefresh shows the marker icon on the row whose string equals the stored name and hides the
 * others. Each refresh also records a page view.
 */
package de.evlator.tele.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import de.evlator.tele.model.PreferencesManager
import de.evlator.tele.model.ScreenType
import de.evlator.tele.model.TrackingManager
import de.jalvevia.R
import de.jalvevia.databinding.FragmentStartScreenBinding

class FragmentStartScreen : AbstractFragment()
{
	private var _binding: FragmentStartScreenBinding? = null

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View {
		_binding = FragmentStartScreenBinding.inflate( inflater, container, false )
		return binding.root
	}

	override fun onViewCreated( view: View, savedInstanceState: Bundle? ) {
		super.onViewCreated(view, savedInstanceState)

		// All three rows share one handler, which tells them apart by view id.
		_binding?.screenTypeProgram?.setOnClickListener { v -> onBtnClicked( v ) }
		_binding?.screenTypeHighlights?.setOnClickListener { v -> onBtnClicked( v ) }
		_binding?.screenTypeTVPlaner?.setOnClickListener { v -> onBtnClicked( v ) }
	}

	override fun onStart() {
		super.onStart()
		setNavigationItemSelected( ScreenType.START_SCREEN )
	}

	override fun onDestroyView() {
		_binding = null
		super.onDestroyView()
	}

	override fun onResume() {
		super.onResume()

		showNavTopMainMoreBtn( false )
		showNavTopMainCloseBtn( true )
		setPrimaryTitle( getString( R.string.screenTypeStartScreen ) )
		setSecondaryTitle( null )
	}

	override fun onRefresh() {
		super.onRefresh()

		TrackingManager.trackPageView(
			requireActivity(),
			"/Einstellungen/Startansicht",
			null
		)
		TrackingManager.oewaContentPage(
			"Service/ProgrammeUndLokalfuehrer/TVProgramme/tele.at",
			"/Einstellungen/Startansicht")

		// Stored names are compared with localized resource strings; a name that matches none of
		// the three, such as one that was never set, hides every marker.
		val startUpScreen = PreferencesManager.getStartupScreenTypeName()

		_binding?.fragmentStartScreenBtnProgramIconRight?.visibility =
			if( getString( R.string.screenTypeProgram ) == startUpScreen
			) View.VISIBLE else View.GONE

		_binding?.fragmentStartScreenBtnHighlightsIconRight?.visibility =
			if( getString( R.string.screenTypeHighlights ) == startUpScreen
			) View.VISIBLE else View.GONE

		_binding?.fragmentStartScreenBtnTvPlanerIconRight?.visibility =
			if( getString( R.string.screenTypeTV_Planer ) == startUpScreen
			) View.VISIBLE else View.GONE
	}

	override fun interceptOnNavTopMainBtnCloseClicked(): Boolean {
		onBackPressed()
		return true
	}

	private val binding: FragmentStartScreenBinding
		get() = checkNotNull( _binding )

	private fun onBtnClicked( v: View ) {

		// An unknown id falls back to the Program screen, so some name is always stored.
		val startUpScreen = when ( v.id ) {
			R.id.screenTypeProgram -> getString( R.string.screenTypeProgram )
			R.id.screenTypeHighlights -> getString( R.string.screenTypeHighlights )
			R.id.screenTypeTV_Planer -> getString( R.string.screenTypeTV_Planer )
			else -> getString( R.string.screenTypeProgram )
		}

		PreferencesManager.setStartupScreenTypeName( startUpScreen )

		// Asks for a refresh so the markers match the newly stored choice.
		doRefresh()
	}

	companion object {
		const val TAG = "FragmentStartScreen" // only allow String-literal

		fun newInstance(): FragmentStartScreen {
			return FragmentStartScreen()
		}
	}
}

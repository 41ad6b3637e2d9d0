/*
 * Shows the information screen: its five entries each pass a fixed screen type to
 * onNavigationItemClicked. On start it marks INFO in the navigation bar, on resume it sets the
 * title and shows the close button, and each refresh records a page view. The close button acts as
 * back.
 */
package de.evlator.tele.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import de.evlator.tele.model.ScreenType
import de.evlator.tele.model.TrackingManager
import de.jalvevia.R
import de.jalvevia.databinding.FragmentInformationBinding

class FragmentInformation : AbstractFragment() {

    companion object {
        const val TAG = "FragmentInformation"

        fun newInstance(): FragmentInformation {
            return FragmentInformation()
        }
    }

    private var _binding: FragmentInformationBinding? = null
    /**
     * Null after onDestroyView, so listeners are attached only through safe calls.
     */
    private val binding: FragmentInformationBinding? get() = _binding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val binding = FragmentInformationBinding.inflate(inflater, container, false)
        _binding = binding

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // set contact
        binding?.screenTypeContact?.setOnClickListener { onNavigationItemClicked(ScreenType.CONTACT) }

        // set imprint
        binding?.screenTypeImprint?.setOnClickListener { onNavigationItemClicked(ScreenType.IMPRINT) }

        // set agb
        binding?.screenTypeAgb?.setOnClickListener { onNavigationItemClicked(ScreenType.AGB) }

        // set privacy
        binding?.screenTypePrivacy?.setOnClickListener { onNavigationItemClicked(ScreenType.PRIVACY) }

        // set privacy settings
        binding?.screenTypePrivacySettings?.setOnClickListener { onNavigationItemClicked(ScreenType.PRIVACY_SETTINGS) }
    }

    override fun onStart() {
        super.onStart()

        // set navigation bar
        setNavigationItemSelected(ScreenType.INFO)
    }

    override fun onDestroyView() {
        _binding = null
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()

        showNavTopMainMoreBtn(false)
        // The close button is shown here, and interceptOnNavTopMainBtnCloseClicked turns its click
        // into a back press.
        showNavTopMainCloseBtn(true)
        setPrimaryTitle(getString(R.string.screenTypeInfo))
        setSecondaryTitle(null)
    }

    override fun onRefresh() {
        super.onRefresh()

        // track
        val activity = requireActivity()
        // Tracking runs on every refresh, so repeated refreshes record repeated page views.
        TrackingManager.trackPageView(activity, "/Info/", null)
        TrackingManager.oewaContentPage("Service/Unternehmenskommunikation/Unternehmenskommunikation/tele.at", "Info")
    }

    override fun interceptOnNavTopMainBtnCloseClicked(): Boolean {
        // Returning true marks the close click as handled after the back press.
        onBackPressed()
        return true
    }
}

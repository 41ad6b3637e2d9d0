/*
 * Keeps one child fragment that matches the screen orientation: an overview in landscape and a
 * listing in portrait. checkOrientation runs on resume and on every configuration change. It
 * replaces the child only when the child's type does not match, and it clears the child back stack
 * first. Back presses, navigation events and floating hide requests go straight to the current
 * child and return its answer.
 */
package de.evlator.tele.app

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import de.evlator.tele.model.ScreenType
import de.jalvevia.R
import de.jalvevia.databinding.FragmentProgramHandlerBinding

/**
 * shows program listing[portrait (FragmentProgramListing)] / program overview[landscape (FragmentProgramOverview)]
 */
class FragmentProgramHandler : AbstractFragment()
{
    companion object {

        const val TAG = "FragmentProgramHandler"

        @JvmStatic
        fun newInstance() = FragmentProgramHandler()
    }

    /**
     * Set in onCreateView and cleared in onDestroyView.
     */
    private var binding: FragmentProgramHandlerBinding? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = FragmentProgramHandlerBinding.inflate(inflater, container, false)
        return binding?.root
    }

    override fun onResume() {
        super.onResume()
        checkOrientation()
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    private fun checkOrientation() {
        if (isAdded.not()) return
        val orientation = resources.configuration.orientation
        val fragmentManager = childFragmentManager

        // Committing a transaction after the child state is saved throws IllegalStateException, so
        // the check returns early instead.
        if (fragmentManager.isStateSaved) return
        val prevFragment = fragmentManager.findFragmentById(R.id.program_handler_child_fragment_container)

        val currentFragment: AbstractFragment?
        val currentTag: String?

        when {
            // Example: landscape with a listing child creates a new overview, while landscape with
            // an overview already present falls to else and changes nothing; undefined
            // orientations also fall to else.
            Configuration.ORIENTATION_LANDSCAPE == orientation && prevFragment !is FragmentProgramOverview -> {
                currentFragment = FragmentProgramOverview.newInstance()
                currentTag = "FragmentProgramOverview"
            }
            Configuration.ORIENTATION_PORTRAIT == orientation && prevFragment !is FragmentProgramListing -> {
                currentFragment = FragmentProgramListing.newInstance()
                currentTag = "FragmentProgramListing"
            }
            else -> {
                currentFragment = null
                currentTag = null
            }
        }

        currentFragment?.apply {
            // Back stack entries are popped before the replace, so the new child is not stacked on
            // top of entries for the other orientation.
            FragmentHelper.popAllBackStackEntries(fragmentManager)
            fragmentManager.beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
                .replace(R.id.program_handler_child_fragment_container, this, currentTag)
                .commit()
        }
    }

    /**
     * Returns null if the container is empty or its child is not an AbstractFragment.
     */
    private fun getCurrentFragment() = childFragmentManager.findFragmentById(R.id.program_handler_child_fragment_container) as? AbstractFragment

    // Fragment callbacks


    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        checkOrientation()
    }

    /**
     * This and the following forwards need a child in the container; if getCurrentFragment returns
     * null, the !! throws NullPointerException.
     */
    override fun interceptOnBackPressed(): Boolean {
        return getCurrentFragment()!!.interceptOnBackPressed()
    }

    override fun interceptOnNavTopMainBtnCloseClicked(): Boolean {
        return getCurrentFragment()!!.interceptOnNavTopMainBtnCloseClicked()
    }

    override fun interceptOnNavTopMainBtnMoreClicked(): Boolean {
        return getCurrentFragment()!!.interceptOnNavTopMainBtnMoreClicked()
    }

    override fun interceptOnNavigationItemClicked(screenType: ScreenType): Boolean {
        return getCurrentFragment()!!.interceptOnNavigationItemClicked(screenType)
    }

    override fun onHideFloating(exception: View?) {
        getCurrentFragment()!!.onHideFloating(exception)
    }

    override fun onNavigationItemSelected(screenType: ScreenType, selection: Boolean, clearAll: Boolean) {
        getCurrentFragment()!!.onNavigationItemSelected(screenType, selection, clearAll)
    }
}

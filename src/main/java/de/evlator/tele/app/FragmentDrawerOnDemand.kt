/*
 * Drawer host for on-demand filtering that swaps between a filter-type selector and a list for the
 * chosen type in one child container. The selector child reports a picked type as a fragment
 * result, and the listener stores it in filterType. updateState then reconciles the child
 * container with filterType, adding, popping or retargeting child fragments. filterType survives
 * recreation through the saved-state bundle, and onCloseDrawer resets it from outside.
 */
package de.evlator.tele.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentResultListener
import de.evlator.tele.onDemand.FilterType
import de.jalvevia.R
import de.jalvevia.databinding.FragmentDrawerOnDemandBinding

class FragmentDrawerOnDemand : Fragment() {

    companion object {
        const val TAG = "FragmentDrawerOnDemand"
        /**
         * Used both for the saved-state key and to read the child's result bundle, so it must stay
         * equal to FragmentDrawerOnDemandFilter.ARG_FILTER_TYPE.
         */
        private const val ARG_FILTER_TYPE = "a"

        @JvmStatic
        fun newInstance(): FragmentDrawerOnDemand {
            return FragmentDrawerOnDemand()
        }
    }

    private var binding: FragmentDrawerOnDemandBinding? = null
    private var filterType: FilterType? = null

    private val fragmentResultListener = FragmentResultListener { requestKey, result ->
        when {
            FragmentDrawerOnDemandFilter.RESULT_KEY == requestKey -> {
                // A missing key gives null, which updateState treats as a reset; a name that no
                // FilterType constant has makes valueOf throw IllegalArgumentException.
                filterType = result.getString(ARG_FILTER_TYPE)?.let { FilterType.valueOf(it) }
                updateState()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        savedInstanceState?.apply {
            filterType = getString(ARG_FILTER_TYPE)?.let { FilterType.valueOf(it) }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Nothing is written when no type is selected, so the restore in onCreate leaves
        // filterType null.
        filterType?.apply {
            outState.putString(ARG_FILTER_TYPE, this.name)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return FragmentDrawerOnDemandBinding.inflate(inflater, container, false).apply {
            binding = this
        }.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Runs on first creation only; after recreation the child fragment manager restores its
        // own children, and adding here again would stack a second selector.
        if (savedInstanceState == null) {
            childFragmentManager.beginTransaction()
                .setCustomAnimations(
                    android.R.anim.fade_in, android.R.anim.fade_out,
                    android.R.anim.fade_in, android.R.anim.fade_out
                )
                .add(
                    R.id.drawer_on_demand_child_fragment_container,
                    FragmentDrawerOnDemandFilter.newInstance(),
                    FragmentDrawerOnDemandFilter.TAG
                )
                .commit()
        }
    }

    override fun onStart() {
        super.onStart()
        // Registered with this fragment as lifecycle owner, so results are delivered only while it
        // is at least started, and a result set earlier is delivered on registration.
        childFragmentManager.setFragmentResultListener(
            FragmentDrawerOnDemandFilter.RESULT_KEY,
            this,
            fragmentResultListener
        )
    }

    override fun onStop() {
        // Removing the listener while stopped leaves later results stored in the child manager
        // until onStart registers again.
        childFragmentManager.clearFragmentResultListener(FragmentDrawerOnDemandFilter.RESULT_KEY)
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        // Applies a filterType restored in onCreate, or one whose change updateState skipped while
        // state was saved.
        updateState()
    }

    private fun updateState() {
        // If the Fragment is totally inactive, exit.
        if (!isAdded) return
        val fm = childFragmentManager
        // A commit after state is saved throws, so the change is skipped here and applied at the
        // next onResume.
        if (fm.isStateSaved) return

        val current = fm.findFragmentById(R.id.drawer_on_demand_child_fragment_container)

        // Example: type selected while the selector shows → replace with list content; another
        // type picked while the list shows → only its property changes; null while the list shows
        // → pop back; null while the selector shows → no branch runs.
        when {
            // If we have neither a filter type selected, nor are current showing the filter type selector content, reset
            // all fragments, go back to the beginning of the backstack.
            filterType == null && current !is FragmentDrawerOnDemandFilter -> {
                // The selector was added without addToBackStack, so popping the entries pushed by
                // the replace below brings it back.
                FragmentHelper.popAllBackStackEntries(fm)
            }
            // If we don't currently have the filter selection fragment alive, create a new fragment.
            filterType != null && current !is FragmentDrawerOnDemandFilterListContent -> {
                // The replace goes onto the back stack, so popping it restores the selector that
                // it removed.
                fm.beginTransaction()
                    .setCustomAnimations(
                        android.R.anim.fade_in, android.R.anim.fade_out,
                        android.R.anim.fade_in, android.R.anim.fade_out
                    )
                    .replace(
                        R.id.drawer_on_demand_child_fragment_container,
                        FragmentDrawerOnDemandFilterListContent.newInstance(filterType!!),
                        FragmentDrawerOnDemandFilter.TAG
                    )
                    .addToBackStack(FragmentDrawerOnDemandFilter.TAG)
                    .commit()
            }
            // If we have a currently active filter selector fragment, that filter type needs to match.
            filterType != null && current is FragmentDrawerOnDemandFilterListContent -> {
                // Reuses the live list fragment and just changes its type, with no transaction.
                if (filterType != current.filterType) {
                    current.filterType = filterType!!
                }
            }
        }
    }

    /**
     * Called as an outside event, when the drawer is closing.
     */
    fun onCloseDrawer() {
        // Reset everything
        filterType = null
        // If state is already saved, updateState does nothing, and the cleared type takes effect
        // at the next onResume.
        updateState()
    }

}

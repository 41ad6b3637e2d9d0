/*
 * Shows the on-demand filter list for one FilterType in the drawer, with a header title and a back
 * button that closes the parent's whole back stack. The type is stored as its enum name in the
 * arguments or the saved state, restored in onCreate and saved again in onSaveInstanceState. Each
 * change of filterType, and each onResume, runs updateContent, which passes the type to the list
 * adapter and the header. Before the view exists that call does nothing, so onResume applies the
 * type again once the adapter is attached.
 */
package de.evlator.tele.app

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import de.evlator.tele.model.OnDemandFilterListContentRecyclerAdapter
import de.evlator.tele.onDemand.FilterType
import de.evlator.tele.util.SoftInputUtil
import de.jalvevia.databinding.FragmentDrawerOnDemandFilterContentBinding

class FragmentDrawerOnDemandFilterListContent : Fragment() {
    companion object {
        const val TAG = "FragmentDrawerOnDemandFilter"

        /**
         * The arguments and the saved-state bundle use this same key, so onCreate reads either
         * source the same way.
         */
        private const val ARG_FILTER_TYPE = "a"

        fun newInstance(filterType: FilterType): FragmentDrawerOnDemandFilterListContent {
            val res = FragmentDrawerOnDemandFilterListContent()

            Bundle().apply {
                putString(ARG_FILTER_TYPE, filterType.name)
            }.also { res.arguments = it }

            return res
        }
    }

    private var binding: FragmentDrawerOnDemandFilterContentBinding? = null

    var filterType: FilterType? = null
        set(value) {
            // Setting the value it already has skips updateContent, so only a real change
            // refreshes the adapter and the header.
            if (value != field) {
                field = value
                updateContent()
            }
        }

    /*
       Fragment
    */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        when {
            // Saved state takes precedence over the arguments, so after recreation the type
            // restored is the one written in onSaveInstanceState.
            savedInstanceState != null -> {
                filterType = savedInstanceState.getString(ARG_FILTER_TYPE, null).let { FilterType.valueOf(it) }
            }

            else -> {
                arguments?.also { bundle ->
                    filterType = bundle.getString(ARG_FILTER_TYPE, null).let { FilterType.valueOf(it) }
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        filterType?.also {
            outState.putString(ARG_FILTER_TYPE, it.name)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return FragmentDrawerOnDemandFilterContentBinding.inflate(inflater, container, false).also {
            binding = it
        }.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding?.drawerOnDemandFilterRecyclerView?.also {
            it.setItemViewCacheSize(0)
            it.setHasFixedSize(true)
            it.itemAnimator = null

            it.adapter = OnDemandFilterListContentRecyclerAdapter()
        }

        binding?.drawerOnDemandFilterHeaderBtnBack?.setOnClickListener { onClose() }
    }

    /**
     * The lambda keeps its own reference to the RecyclerView, so the delayed detach still reaches
     * it after binding is cleared below.
     */
    override fun onDestroyView() {
        // detach the adapter with a short delay
        binding?.drawerOnDemandFilterRecyclerView?.also { recyclerView ->
            Handler(Looper.getMainLooper()).postDelayed({ recyclerView.adapter = null }, 200)
        }

        binding = null

        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()

        updateContent()
    }

    override fun onPause() {
        // The keyboard is hidden here, while the view still exists, before the fragment leaves the
        // foreground.
        view?.also { SoftInputUtil.hideSoftKeyboard(it) }

        super.onPause()
    }

    private fun onClose() {
        // This pops from the bottom entry inclusive, which empties the parent's back stack instead
        // of only leaving this screen.
        FragmentHelper.popAllBackStackEntries(parentFragmentManager)
    }

    private fun updateContent() {
        (binding?.drawerOnDemandFilterRecyclerView?.adapter as? OnDemandFilterListContentRecyclerAdapter)?.also {
            it.filterType = filterType
        }
        // While no type is set, the header text is set to null.
        binding?.drawerOnDemandFilterHeaderText?.text = filterType?.let { FilterType.toString(it) }
    }
}

/*
 * Lists the on-demand filter types in a drawer and reports a tapped type to the parent fragment as
 * a fragment result. The result carries the enum name under ARG_FILTER_TYPE, and
 * FragmentDrawerOnDemand reads it under the same key. The Done button asks the host activity to
 * close this drawer and then applies the filter.
 */
package de.evlator.tele.app

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResult
import de.evlator.tele.model.IOnDemandFilterTypeClickListener
import de.evlator.tele.model.OnDemandFilterRecyclerAdapter
import de.evlator.tele.onDemand.FilterType
import de.evlator.tele.onDemand.OnDemandOverseer
import de.jalvevia.databinding.FragmentDrawerOnDemandFilterBinding

class FragmentDrawerOnDemandFilter : Fragment() {

    companion object {
        const val TAG = "FragmentDrawerOnDemandFilter"
        /**
         * The parent reads the result with its own private key of the same value, so both must
         * change together.
         */
        const val ARG_FILTER_TYPE = "a"
        /**
         * Only compared for equality with the key the parent registers with; both sides use this
         * same constant.
         */
        val RESULT_KEY = 1692317443L.toString()

        fun newInstance(): FragmentDrawerOnDemandFilter {
            return FragmentDrawerOnDemandFilter()
        }
    }

    private var binding: FragmentDrawerOnDemandFilterBinding? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return FragmentDrawerOnDemandFilterBinding.inflate(inflater, container, false).apply {
            binding = this
        }.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding?.apply {
            drawerOnDemandFilterRecyclerView?.apply {
                itemAnimator = null
                setItemViewCacheSize(0)
                setHasFixedSize(true)

                adapter = OnDemandFilterRecyclerAdapter().apply {
                    onFilterTypeClickListener = object : IOnDemandFilterTypeClickListener {
                        override fun onFilterTypeClicked(filterType: FilterType) {
                            showListContentFragmentForFilter(filterType)
                        }
                    }
                }
            }
            drawerOnDemandFilterHeaderBtnDone?.setOnClickListener {
                onBtnDoneClicked()
            }
        }
    }

    override fun onDestroyView() {
        binding?.apply {
            // Clears the adapter 200 ms later on the main looper, and the lambda holds the
            // RecyclerView until it runs.
            drawerOnDemandFilterRecyclerView?.run { Handler(Looper.getMainLooper()).postDelayed({ adapter = null }, 200) }
        }
        binding = null
        super.onDestroyView()
    }

    private fun onBtnDoneClicked() {
        (activity as? ActivityCore)?.closeDrawerOnDemandFilter()
        OnDemandOverseer.applyFilter()
    }

    fun showListContentFragmentForFilter(type: FilterType) {
        // Sent through the parent's child fragment manager. If no listener is started, the result
        // is kept, and a newer result for the same key replaces it.
        setFragmentResult(
            RESULT_KEY,
            bundleOf(
                ARG_FILTER_TYPE to type.name
            )
        )
    }

}

/*
 * Screen for editing channels: a RecyclerView backed by EditChannelRecyclerAdapter, plus a
 * no-result frame that the adapter shows or hides through the fragment's IOnEmptyListener. The
 * view references and the adapter are held only between onViewCreated and onDestroyView. onStart
 * marks the navigation item, and onResume sets up the top bar with the close button shown, the
 * more button hidden and the primary title set. A click on the bar's close button is intercepted
 * and handled as a back press.
 */
package de.evlator.tele.app

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import de.evlator.tele.broadcast.IOnEmptyListener
import de.evlator.tele.model.EditChannelRecyclerAdapter
import de.evlator.tele.model.ScreenType
import de.jalvevia.R
import de.jalvevia.databinding.FragmentEditChannelsBinding

class FragmentEditChannels : AbstractFragment() {
    companion object {
        const val TAG = "FragmentEditChannels"

        fun newInstance(): FragmentEditChannels {
            val res = FragmentEditChannels()

            return res
        }
    }

    private var binding: FragmentEditChannelsBinding? = null

    private var recyclerView: RecyclerView? = null
    private var itemAdapter: EditChannelRecyclerAdapter? = null

    /**
     * One listener instance lasts as long as the fragment and is given to each new adapter; it
     * passes emptiness changes on to setEmpty.
     */
    private val onEmptyListener = object : IOnEmptyListener {
        override fun onEmptyChanged(empty: Boolean) {
            setEmpty(empty)
        }
    }

    /*
       Fragment
    */

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return FragmentEditChannelsBinding.inflate(inflater, container, false).also {
            binding = it
        }.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Tapping empty space in the root removes the keyboard and the focus.
        binding?.fragmentEditChannelsRoot?.setOnClickListener {
            clearKeyboardAndFocus()
        }

        (view.findViewById<View>(R.id.fragment_edit_channels_recyclerView) as? RecyclerView)?.also { recycler ->
            recyclerView = recycler

            itemAdapter = EditChannelRecyclerAdapter().also { adapter ->
                adapter.onEmptyListener = onEmptyListener

                recycler.adapter = adapter
            }

            recycler.setItemViewCacheSize(0)
            recycler.setHasFixedSize(true)
            recycler.itemAnimator = null
        }
    }

    override fun onStart() {
        super.onStart()

        setNavigationItemSelected(ScreenType.MY_CHANNELS)
    }

    override fun onDestroyView() {
        // The RecyclerView is copied into a local first because the fields are cleared right away,
        // while the delayed detach still needs it.
        val recycler = recyclerView

        recyclerView = null
        itemAdapter = null

        // detach the adapter with a short delay
        if (recycler != null) {
            Handler(Looper.getMainLooper()).postDelayed({ recycler.adapter = null }, 200)
        }

        binding = null

        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()

        showNavTopMainMoreBtn(false)
        showNavTopMainCloseBtn(true)

        setPrimaryTitle(getString(R.string.screenTypeEditChannels))
        setSecondaryTitle(null)
    }

    /*
       AbstractFragment
    */

    override fun onRefresh() {
        super.onRefresh()

        if (isAdded) {
        }
    }

    /**
     * Returning true marks the click as handled after going back.
     */
    override fun interceptOnNavTopMainBtnCloseClicked(): Boolean {
        onBackPressed()

        return true
    }

    private fun setEmpty(empty: Boolean) {
        // After onDestroyView, binding is null, so later calls from the adapter change nothing.
        binding?.fragmentEditChannelsFrameNoResult?.visibility = if (empty) View.VISIBLE else View.GONE
    }
}

/*
 * Shows the user's channels in a RecyclerView whose adapter reports emptiness, which in turn shows
 * or hides a "no result" frame. The binding, list and adapter are created in onViewCreated and
 * released in onDestroyView; detaching the adapter is delayed. On each resume it sets up the host
 * top bar for list mode: close and add are visible, more is hidden, and the title is the "my
 * channels" string.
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
import de.evlator.tele.model.ScreenType
import de.evlator.tele.model.UserChannelRecyclerAdapter
import de.jalvevia.R
import de.jalvevia.databinding.FragmentUserChannelsBinding

class FragmentUserChannels : AbstractFragment() {
    // ------------------------------------------------------------------------------------------ //

    private var binding: FragmentUserChannelsBinding? = null
    private var recyclerView: RecyclerView? = null
    private var itemAdapter: UserChannelRecyclerAdapter? = null

    // ------------------------------------------------------------------------------------------ //

    // ------------------------------------------------------------------------------------------ //

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentUserChannelsBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding?.run {
            // Tapping empty space in the root hides the keyboard and drops focus.
            fragmentUserChannelsRoot?.setOnClickListener {
                clearKeyboardAndFocus()
            }
        }
        // --------------- //
        (view.findViewById<View>(R.id.fragment_user_channels_recyclerView) as? RecyclerView)?.let {
            recyclerView = it
            itemAdapter = UserChannelRecyclerAdapter().apply {
                // The adapter's empty callback goes through onEmptyListener to setEmpty. After
                // onDestroyView the binding is null, so late callbacks change nothing.
                onEmptyListener = this@FragmentUserChannels.onEmptyListener
                it.adapter = this
            }
            // No off-screen view cache, a fixed-size layout and no item animations, so rows are
            // rebound from the adapter each time.
            it.setItemViewCacheSize(0)
            it.setHasFixedSize(true)
            it.itemAnimator = null
        }
    }

    override fun onStart() {
        super.onStart()
        setNavigationItemSelected(ScreenType.MY_CHANNELS)
    }

    override fun onDestroyView() {
        recyclerView?.let { rv ->
            recyclerView = null
            itemAdapter = null

            // The fields are cleared at once, but the local rv keeps the list so its adapter can
            // be detached 200 ms later on the main looper.
            Handler(Looper.getMainLooper()).postDelayed(Runnable { rv.adapter = null }, 200)
        }
        binding = null
        super.onDestroyView()
    }

    // ------------------------------------------------------------------------------------------ //
    // region Base

    override fun onResume() {
        super.onResume()
        showNavTopMainMoreBtn(false)
        showNavTopMainCloseBtn(true)
        showNavTopMainAddBtn(true)
        setPrimaryTitle(getString(R.string.screenTypeMyChannels))
        setSecondaryTitle(null)
    }

    override fun onRefresh() {
        super.onRefresh()
        isAdded
    }

    override fun interceptOnNavTopMainBtnCloseClicked(): Boolean {
        // Close always goes through back handling and marks the click as handled.
        onBackPressed()
        return true
    }

    // endregion
    // ------------------------------------------------------------------------------------------ //

    private val onEmptyListener: IOnEmptyListener = object : IOnEmptyListener {
        override fun onEmptyChanged(empty: Boolean) {
            setEmpty(empty)
        }
    }

    private fun setEmpty(empty: Boolean) {
        binding?.run {
            // Both the binding and the frame are null-checked, so calls after the view is gone, or
            // without the frame in the layout, do nothing.
            fragmentUserChannelsFrameNoResult?.visibility = if (empty) View.VISIBLE else View.GONE
        }
    }

    // ------------------------------------------------------------------------------------------ //

    companion object {
        const val TAG = "FragmentUserChannels"

        fun newInstance(): FragmentUserChannels {
            return FragmentUserChannels()
        }
    }
}

/*
 * Shows the channel list in a drawer and forwards a tapped channel's id to the hosting
 * ActivityCore through onChannelSelectedById. The binding exists only while the view does, and the
 * adapter is detached 200 ms after the view is destroyed.
 */
package de.evlator.tele.app

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import de.evlator.tele.model.IOnChannelClickedListener
import de.evlator.tele.model.ProgramChannelRecyclerAdapter
import de.jalvevia.databinding.FragmentDrawerChannelsBinding

class FragmentDrawerChannels : Fragment() {
  private var _binding: FragmentDrawerChannelsBinding? = null
  /**
   * Non-null only between onCreateView and onDestroyView; reading it elsewhere throws.
   */
  private val binding get() = _binding!!

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    _binding = FragmentDrawerChannelsBinding.inflate(inflater, container, false)
    return binding.root
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    binding.drawerChannelsRecyclerView.apply {
      setItemViewCacheSize(0)
      setHasFixedSize(true)
      itemAnimator = null

      adapter = ProgramChannelRecyclerAdapter().apply {
        onChannelClickedListener = object : IOnChannelClickedListener {
          // Ignored when the host activity is not an ActivityCore.
          override fun onChannelClicked(channelId: Int) {
            (activity as? ActivityCore)?.onChannelSelectedById(channelId)
          }
        }
      }
    }
  }

  override fun onDestroyView() {
    // Read through _binding and captured before it is cleared, so the delayed block still has the
    // view, and a null binding skips the post.
    val recyclerView = _binding?.drawerChannelsRecyclerView

    // detach the adapter a little later
    recyclerView?.let {
      Handler(Looper.getMainLooper()).postDelayed({
        recyclerView.adapter = null
      }, 200L)
    }

    _binding = null
    super.onDestroyView()
  }


  companion object {
    const val TAG = "FragmentDrawerChannels"

    fun newInstance() : FragmentDrawerChannels {
      return FragmentDrawerChannels()
    }
  }
}

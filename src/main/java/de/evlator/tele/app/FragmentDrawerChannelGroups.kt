/*
 * Hosts the channel group list inside a drawer, forwarding a tapped group's id and the Done button
 * to the hosting ActivityCore. The binding lives only between onCreateView and onDestroyView, and
 * onDestroyView clears the RecyclerView's adapter after a 200 ms delay.
 */
package de.evlator.tele.app

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import de.evlator.tele.model.IOnChannelGroupClickListener
import de.evlator.tele.model.ProgramChannelGroupRecyclerAdapter
import de.jalvevia.databinding.FragmentDrawerChannelGroupsBinding

class FragmentDrawerChannelGroups : Fragment() {
  private var _binding: FragmentDrawerChannelGroupsBinding? = null
  /**
   * Throws if read before onCreateView or after onDestroyView, when _binding is null.
   */
  private val binding get() = _binding!!

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    _binding = FragmentDrawerChannelGroupsBinding.inflate(inflater, container, false)
    return binding.root
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    binding.drawerChannelGroupsRecyclerView.apply {
      // Keeps no off-screen views beyond the shared pool and, with the animator removed, shows no
      // item change animations.
      setItemViewCacheSize(0)
      setHasFixedSize(true)
      itemAnimator = null

      adapter = ProgramChannelGroupRecyclerAdapter().apply {
        onChannelGroupClickListener = object : IOnChannelGroupClickListener {
          // Does nothing if the host is not an ActivityCore.
          override fun onChannelGroupClicked(channelGroupId: Int) {
            (activity as? ActivityCore)?.onChannelGroupSelectedById(channelGroupId)
          }
        }
      }
    }

    binding.drawerChannelGroupsHeaderBtnDone.setOnClickListener {
      onClose()
    }
  }

  override fun onDestroyView() {
    // The view is captured here because _binding is already null by the time the posted block
    // runs.
    val recyclerView = binding.drawerChannelGroupsRecyclerView

    // detach the adapter a little later
    Handler(Looper.getMainLooper()).postDelayed({
      recyclerView.adapter = null
    }, 200L)

    _binding = null
    super.onDestroyView()
  }


  private fun onClose() {
    (activity as? ActivityCore)?.closeDrawerChannelGroup()
  }


  companion object {
    const val TAG = "FragmentDrawerChannelGroups"

    fun newInstance() : FragmentDrawerChannelGroups {
      return FragmentDrawerChannelGroups()
    }
  }
}

/*
 * Shows a genre list inside a drawer and passes the id of a tapped genre to the hosting
 * ActivityCore. The view binding exists only from onCreateView until onDestroyView. The list's
 * adapter is detached a short time after the view is torn down.
 */
package de.evlator.tele.app

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import de.evlator.tele.model.IOnGenreClickedListener
import de.evlator.tele.model.ProgramGenreRecyclerAdapter
import de.jalvevia.databinding.FragmentDrawerGenresBinding

class FragmentDrawerGenres : Fragment() {

    private var _binding: FragmentDrawerGenresBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView sets _binding to null, so only use
     * it while the view exists.
     */
    private val binding get() = _binding!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentDrawerGenresBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.drawerGenresRecyclerView.apply {
            // Turns off change animations and keeps no extra bound off-screen item views, so
            // scrolled-out rows go straight back to the recycle pool.
            itemAnimator = null
            setItemViewCacheSize(0)
            setHasFixedSize(true)

            adapter = ProgramGenreRecyclerAdapter().apply {
                onGenreClickedListener = object : IOnGenreClickedListener {
                    // When the host activity is not an ActivityCore, the safe cast yields null and
                    // the tap is ignored.
                    override fun onGenreClicked(genreId: Int) {
                        (activity as? ActivityCore)?.onGenreSelectedById(genreId)
                    }
                }
            }
        }
    }

    override fun onDestroyView() {
        _binding?.apply {
            // The adapter is cleared 200 ms later on the main looper, not at once; the posted
            // lambda keeps the RecyclerView referenced until it runs.
            drawerGenresRecyclerView?.run { Handler(Looper.getMainLooper()).postDelayed({ adapter = null }, 200) }
        }
        _binding = null
        super.onDestroyView()
    }

    companion object {
        const val TAG: String = "FragmentDrawerGenres"

        fun newInstance() : FragmentDrawerGenres {
            return FragmentDrawerGenres()
        }
    }

}

/*
 * Multi-select variant of the genre drawer: same layout and list setup, but taps go to
 * onMultiGenreSelectedById on the host. As with the single-genre drawer, the binding exists only
 * between onCreateView and onDestroyView.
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
import de.evlator.tele.model.ProgramMultiGenreRecyclerAdapter
import de.jalvevia.databinding.FragmentDrawerGenresBinding

class FragmentDrawerMultiGenres : Fragment() {

    private var _binding: FragmentDrawerGenresBinding? = null
    /**
     * Non-null assertion, valid only while the view exists; reading it outside that window throws.
     */
    private val binding get() = _binding!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentDrawerGenresBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.drawerGenresRecyclerView.apply {
            // Turns off change animations and sets the extra view cache to 0, so rows leaving the
            // screen go straight to the recycle pool.
            itemAnimator = null
            setItemViewCacheSize(0)
            setHasFixedSize(true)

            adapter = ProgramMultiGenreRecyclerAdapter().apply {
                onGenreClickedListener = object : IOnGenreClickedListener {
                    // A host that is not an ActivityCore makes the safe cast null, so the tap is
                    // dropped.
                    override fun onGenreClicked(genreId: Int) {
                        (activity as? ActivityCore)?.onMultiGenreSelectedById(genreId)
                    }
                }
            }
        }
    }

    override fun onDestroyView() {
        // Uses the asserting getter, which works because _binding is still set at this point and
        // only cleared two lines later.
        binding.drawerGenresRecyclerView.run {
            // The adapter is removed 200 ms later on the main thread, and the RecyclerView stays
            // referenced by the posted lambda until then.
            Handler(Looper.getMainLooper()).postDelayed({ adapter = null }, 200)
        }
        _binding = null
        super.onDestroyView()
    }

    companion object {
        const val TAG: String = "FragmentDrawerMultiGenres"

        fun newInstance() : FragmentDrawerMultiGenres {
            return FragmentDrawerMultiGenres()
        }
    }

}

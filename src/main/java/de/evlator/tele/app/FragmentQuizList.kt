/*
 * Shows the list of quizzes in a recycler view fed by QuizListRecyclerAdapter. The adapter reports
 * two things back: whether the list is empty, which toggles the no-result frame, and quiz clicks,
 * which open the detail screen by id. onStart marks the quizzes navigation item, onResume sets up
 * the top bar and titles, and onRefresh sends the page-view tracking. The recycler, adapter and
 * binding references are held only for the view's lifetime and cleared in onDestroyView.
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
import de.evlator.tele.model.QuizListRecyclerAdapter
import de.evlator.tele.model.ScreenType
import de.evlator.tele.model.TrackingManager
import de.evlator.tele.quiz.IOnQuizClickListener
import de.evlator.tele.quiz.Quiz
import de.jalvevia.R
import de.jalvevia.databinding.FragmentQuizListBinding

class FragmentQuizList : AbstractFragment(), IOnQuizClickListener {

    companion object {
        const val TAG = "FragmentQuizList"

        fun newInstance(): FragmentQuizList {
            return FragmentQuizList()
        }
    }

    private var recyclerView: RecyclerView? = null
    private var itemAdapter: QuizListRecyclerAdapter? = null
    private var binding: FragmentQuizListBinding? = null

    private val onEmptyListener = object : IOnEmptyListener {
        override fun onEmptyChanged(empty: Boolean) {
            setEmpty(empty)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val binding = FragmentQuizListBinding.inflate(inflater, container, false)
        this.binding = binding
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (view.findViewById<View?>(R.id.fragment_quiz_list_recyclerView) as? RecyclerView)?.let {
            recyclerView = it

            val itemAdapter = QuizListRecyclerAdapter()
            this.itemAdapter = itemAdapter
            itemAdapter.onEmptyListener = onEmptyListener
            itemAdapter.onQuizClickListener = this
            it.setAdapter(itemAdapter)
            it.setItemViewCacheSize(0)
            it.setHasFixedSize(true)
            it.setItemAnimator(null)
        }
    }

    override fun onStart() {
        super.onStart()
        setNavigationItemSelected(ScreenType.QUIZZES)
    }

    override fun onDestroyView() {
        // Copied to a local before the field is cleared, so the delayed lambda still holds the
        // view.
        val recyclerView = recyclerView
        this.recyclerView = null
        this.itemAdapter = null
        if (recyclerView != null) {
            // Detach the adapter a little later so running view transitions can finish.
            Handler(Looper.getMainLooper()).postDelayed({ recyclerView.setAdapter(null) }, 200)
        }
        binding = null
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        showNavTopMainMoreBtn(false)
        showNavTopMainCloseBtn(true)
        setPrimaryTitle(getString(R.string.screenTypeQuizzes))
        setSecondaryTitle(null)
    }

    override fun onRefresh() {
        super.onRefresh()
        // Skips tracking when the fragment is not attached, since trackView calls requireActivity,
        // which would throw.
        if (!isAdded) return
        trackView()
    }

    private fun trackView() {
        TrackingManager.trackPageView(requireActivity(), "/Gewinnspiele/", null)
        TrackingManager.oewaContentPage("UnterhaltungGames/Games/Gewinnspiele/tele.at", "/Gewinnspiele/")
    }

    override fun interceptOnNavTopMainBtnCloseClicked(): Boolean {
        onBackPressed()
        return true
    }

    private fun setEmpty(empty: Boolean) {
        binding?.fragmentQuizListFrameNoResult?.let {
            // An empty list shows the frame; otherwise GONE hides it so it takes no layout space.
            it.visibility = if (empty) View.VISIBLE else View.GONE
        }
    }

    override fun onQuizClicked(quiz: Quiz?) {
        // A null quiz ends the call without navigating; otherwise the detail opens with an empty
        // list and the quiz's id.
        onShowQuizDetail(ArrayList(), quiz?.id ?: return)
    }
}

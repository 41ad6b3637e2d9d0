/*
 * Shows one quiz item's detail in a recycler list, with the item id taken from the arguments set
 * by newInstance or from saved state, and handed to QuizDetailRecyclerAdapter on every resume. The
 * adapter reports load start and end through onDataLoadListener, which shows or hides the progress
 * view. While the fragment is started it listens on the parent fragment manager for results from
 * two save dialogs, and a positive result makes the adapter refresh. The binding exists only
 * between onCreateView and onDestroyView, so every use goes through null-safe calls that do
 * nothing once the view is gone.
 */
package de.evlator.tele.app

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentResultListener
import de.evlator.tele.broadcast.IOnDataLoadListener
import de.evlator.tele.model.QuizDetailRecyclerAdapter
import de.evlator.tele.session.Session
import de.jalvevia.databinding.FragmentQuizDetailPageBinding

class FragmentQuizDetailPage : AbstractFragment() {

    companion object {
        const val TAG = "FragmentQuizDetailPage"
        /**
         * The same key stores the id in both the arguments bundle and the saved instance state.
         */
        private const val ARGS_ITEM_ID = "a"

        fun newInstance(itemId: Int): FragmentQuizDetailPage {
            val args = Bundle()
            args.putInt(ARGS_ITEM_ID, itemId)
            val fragment = FragmentQuizDetailPage()
            fragment.arguments = args
            return fragment
        }

        /**
         * For example, itemId 42 gives "FragmentQuizDetailPage_42".
         */
        fun buildTag(itemId: Int): String {
            return "${TAG}_${itemId}"
        }
    }

    private var binding: FragmentQuizDetailPageBinding? = null

    // Load callbacks may arrive off the main thread; re-post them to the view in that case.
    private val onDataLoadListener = object : IOnDataLoadListener {
        override fun onDataLoadStarted() {
            if (Thread.currentThread() != Looper.getMainLooper().thread) {
                // Posting re-runs this same method on the main thread; if the fragment has no
                // view, the callback is dropped.
                view?.post { onDataLoadStarted() }
            } else {
                binding?.fragmentQuizDetailProgressView?.show()
            }
        }

        override fun onDataLoadEnded() {
            if (Thread.currentThread() != Looper.getMainLooper().thread) {
                view?.post { onDataLoadEnded() }
            } else {
                binding?.fragmentQuizDetailProgressView?.hide()
            }
        }
    }

    private val saveUserSettingsListener = FragmentResultListener { requestKey, result ->
        if ("DialogSaveUserSettingsProgress_KEY" == requestKey) {
            // A missing "d" value gives -1, which onSaveUserSettingsProgress ignores because only
            // values above zero act.
            onSaveUserSettingsProgress(result.getInt("d", -1))
        }
    }

    private val saveUserQuizListener = FragmentResultListener { requestKey, result ->
        if ("DialogSaveQuizProgress_KEY" == requestKey) {
            onSaveUserQuizProgress(result.getInt("c", -1))
        }
    }

    /**
     * Stays -1 when neither saved state nor arguments hold the key, and that -1 is then passed to
     * the adapter.
     */
    private var itemId = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Saved state is checked first, so after recreation the id written in onSaveInstanceState
        // wins over the arguments.
        if (savedInstanceState != null) {
            itemId = savedInstanceState.getInt(ARGS_ITEM_ID, -1)
        } else if (arguments != null) {
            itemId = requireArguments().getInt(ARGS_ITEM_ID, -1)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Written under the same key that onCreate and onViewStateRestored read back.
        outState.putInt(ARGS_ITEM_ID, itemId)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        if (savedInstanceState != null) {
            itemId = savedInstanceState.getInt(ARGS_ITEM_ID, -1)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val binding = FragmentQuizDetailPageBinding.inflate(inflater, container, false)
        this.binding = binding

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val recyclerView = binding?.fragmentQuizDetailRecyclerView
        if (recyclerView != null) {
            val adapter = QuizDetailRecyclerAdapter()
            adapter.dataLoadListener = onDataLoadListener
            recyclerView.setAdapter(adapter)
            recyclerView.setHasFixedSize(false)
            recyclerView.setItemViewCacheSize(0)
            recyclerView.setItemAnimator(null)
        }
    }

    override fun onStart() {
        super.onStart()
        // The listeners are registered here and cleared in onStop with the same keys, so they are
        // set only while the fragment is started.
        parentFragmentManager.setFragmentResultListener("DialogSaveUserSettingsProgress_KEY", this, saveUserSettingsListener)
        parentFragmentManager.setFragmentResultListener("DialogSaveQuizProgress_KEY", this, saveUserQuizListener)
    }

    override fun onStop() {
        parentFragmentManager.clearFragmentResultListener("DialogSaveUserSettingsProgress_KEY")
        parentFragmentManager.clearFragmentResultListener("DialogSaveQuizProgress_KEY")
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        (binding?.fragmentQuizDetailRecyclerView?.adapter as? QuizDetailRecyclerAdapter)?.setData(itemId)
        onTop()
    }

    override fun onDestroyView() {
        val recyclerView = binding?.fragmentQuizDetailRecyclerView
        if (recyclerView != null) {
            // Detach the adapter a little later so running view transitions can finish.
            Handler(Looper.getMainLooper()).postDelayed({ recyclerView.setAdapter(null) }, 200)
        }
        // From here on, late load callbacks and dialog results reach no views, since every binding
        // access is null-safe.
        binding = null
        super.onDestroyView()
    }

    fun onTop() {
        (binding?.fragmentQuizDetailRecyclerView?.adapter as? QuizDetailRecyclerAdapter)?.onTop()
    }

    override fun interceptOnNavTopMainBtnCloseClicked(): Boolean {
        onBackPressed()
        // Returning true marks the close click as handled here.
        return true
    }

    private fun onSaveUserSettingsProgress(result: Int) {
        if (result > 0) {
            // Only a result above zero counts as success; zero, negative or missing (-1) leaves
            // the profile and list untouched.
            Session.commitEditUserProfile()
            (binding?.fragmentQuizDetailRecyclerView?.adapter as? QuizDetailRecyclerAdapter)?.refresh()
        }
    }

    private fun onSaveUserQuizProgress(result: Int) {
        if (result > 0) {
            (binding?.fragmentQuizDetailRecyclerView?.adapter as? QuizDetailRecyclerAdapter)?.refresh()
        }
    }
}

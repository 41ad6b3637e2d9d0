/*
 * Shows a swipeable pager of detail pages for a list of broadcast or on-demand item ids, opened at
 * a chosen item. The ids, the selected id and the detail type come from saved state or fragment
 * arguments, and from DataSelector when no ids arrive. onViewCreated builds a
 * ProgramDetailPagerAdapterV2 with a data listener that matches the type. A page-change callback,
 * registered only between onStart and onStop, keeps the selection current. When the selected
 * item's data loads, or the user swipes to an already loaded page, the fragment sends tracking
 * events, sets the toolbar titles and calls onTop on that page's child fragment.
 */
package de.evlator.tele.app

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.color.MaterialColors
import de.evlator.tele.broadcast.Broadcast
import de.evlator.tele.broadcast.IBroadcastDataListener
import de.evlator.tele.broadcast.broadcastData.BroadcastData
import de.evlator.tele.model.Channel
import de.evlator.tele.model.DataSelector
import de.evlator.tele.model.ProgramDetailPagerAdapterV2
import de.evlator.tele.model.TrackingManager
import de.evlator.tele.onDemand.IOnDemandDetailTaskListener
import de.evlator.tele.onDemand.OnDemandItem
import de.evlator.tele.onDemand.OnDemandOverseer
import de.evlator.tele.session.Session
import de.evlator.tele.ui.IViewableItem
import de.evlator.tele.util.Helper
import de.evlator.tele.util.Log
import de.jalvevia.R
import de.jalvevia.databinding.FragmentProgramDetailBinding
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

class FragmentProgramDetail : AbstractFragment() {

    /**
     * Picks which adapter listener is wired and the header divider colour; any value other than
     * TYPE_PROGRAM or TYPE_ON_DEMAND makes onViewCreated throw when the pager view is present.
     */
    @DetailType
    private var detailType: Int = TYPE_NONE

    /**
     * Ordered page ids: the index of an id in this list is its pager position.
     */
    private val currentItemIds: MutableList<Long> = mutableListOf()

    private var pagerAdapterV2: ProgramDetailPagerAdapterV2? = null
    /**
     * -1L means no item is selected; onPageSelected also falls back to it when the adapter is
     * gone.
     */
    private var selectedItemId: Long = -1L
    /**
     * Stays -1 if the selected id is not in currentItemIds.
     */
    private var selectedPagePosition: Int = -1

    /**
     * Non-null only between onCreateView and onDestroyView, so every use outside those calls goes
     * through the nullable getter.
     */
    private var _binding: FragmentProgramDetailBinding? = null
    private val binding: FragmentProgramDetailBinding? get() = _binding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Saved state takes precedence over arguments; both use the same three keys.
        if (savedInstanceState != null) {
            savedInstanceState.getLongArray(ARGS_ITEM_IDS)?.let { currentItemIds += it.asSequence() }
            selectedItemId = savedInstanceState.getLong(ARGS_ITEM_DETAIL_ID, -1L)
            detailType = savedInstanceState.getInt(ARGS_TYPE, TYPE_NONE)
        } else {
            arguments?.let { bundle ->
                bundle.getLongArray(ARGS_ITEM_IDS)?.let { currentItemIds += it.asSequence() }
                selectedItemId = bundle.getLong(ARGS_ITEM_DETAIL_ID, -1L)
                detailType = bundle.getInt(ARGS_TYPE, TYPE_NONE)
            }
        }

        // An empty list (for example newInstance called without ids) falls back to the list and
        // selected id held by DataSelector.
        if (currentItemIds.isEmpty()) {
            currentItemIds += DataSelector.detailBroadcastList.asSequence()
            selectedItemId = DataSelector.detailBroadcastId
        }

        // Example: ids [10, 20, 30] with selected 20 give position 1; a selected id of -1 opens
        // the first page.
        if (-1L != selectedItemId) {
            for (i in 0 until currentItemIds.size) {
                if (currentItemIds[i] == selectedItemId) {
                    selectedPagePosition = i
                    break
                }
            }
        } else {
            selectedPagePosition = 0
        }
    }

    /**
     * Writes the same keys that onCreate and onViewStateRestored read back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putLongArray(ARGS_ITEM_IDS, currentItemIds.toLongArray())
        outState.putLong(ARGS_ITEM_DETAIL_ID, selectedItemId)
        outState.putInt(ARGS_TYPE, detailType)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        if (savedInstanceState != null) {
            // Cleared first so that ids already added in onCreate are not appended a second time.
            currentItemIds.clear()
            savedInstanceState.getLongArray(ARGS_ITEM_IDS)?.let { currentItemIds += it.asSequence() }
            selectedItemId = savedInstanceState.getLong(ARGS_ITEM_DETAIL_ID, -1L)
            detailType = savedInstanceState.getInt(ARGS_TYPE, TYPE_NONE)

            if (-1L != selectedItemId) {
                for (i in 0 until currentItemIds.size) {
                    if (currentItemIds[i] == selectedItemId) {
                        selectedPagePosition = i
                        break
                    }
                }
            } else {
                selectedPagePosition = 0
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        _binding = FragmentProgramDetailBinding.inflate(inflater, container, false)

        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding?.apply {
            // Both views are nullable in the binding, so each block runs only when the inflated
            // layout contains that view.
            fragmentProgramDetailPagerView?.let {
                pagerAdapterV2 = ProgramDetailPagerAdapterV2(this@FragmentProgramDetail, detailType).apply {
                    when (this@FragmentProgramDetail.detailType) {
                        // Only the listener for the current type is set, so only that kind of load
                        // can trigger tracking.
                        TYPE_PROGRAM -> externalBroadcastDataListener = broadcastDataListener
                        TYPE_ON_DEMAND -> externalOnDemandDetailListener = onDemandDetailListener
                        else -> throw IllegalStateException("Missing detail type impl for type = ${this@FragmentProgramDetail.detailType}")
                    }
                    // The adapter gets the whole list, so its positions match currentItemIds and
                    // selectedPagePosition.
                    setData(currentItemIds)
                }
                it.adapter = pagerAdapterV2
                // Keeps one neighbouring page on each side built, so listeners can also fire for
                // pages that are not selected.
                it.offscreenPageLimit = 1

                // Jumps straight to the resolved page without scroll animation.
                it.setCurrentItem(selectedPagePosition, false)
            }

            fragmentProgramDetailHeaderDivider?.let {
                it.setBackgroundColor(when (detailType) {
                    // Any other type leaves the divider with colour 0.
                    TYPE_PROGRAM -> MaterialColors.getColor(requireView(), R.attr.fragment_program_detail_header_divider_background_program)
                    TYPE_ON_DEMAND -> MaterialColors.getColor(requireView(), R.attr.fragment_program_detail_header_divider_background_onDemand)
                    else -> 0
                })
            }
        }
    }

    override fun onStart() {
        super.onStart()

        // Paired with onStop so that selection changes are handled only while the fragment is
        // started.
        binding?.fragmentProgramDetailPagerView?.registerOnPageChangeCallback(pageChangeCallback)
    }

    override fun onStop() {
        binding?.fragmentProgramDetailPagerView?.unregisterOnPageChangeCallback(pageChangeCallback)

        super.onStop()
    }

    override fun onDestroyView() {
        binding?.fragmentProgramDetailPagerView?.let {
            // The pager's adapter is detached after a 200 ms delay, while the fields below are
            // cleared at once; the posted lambda keeps its own reference to the pager view.
            Handler(Looper.getMainLooper()).postDelayed({
                it.adapter = null
            }, 200L)
        }
        pagerAdapterV2 = null
        _binding = null

        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()

        // Swaps the top bar to show only the close button while this screen is resumed.
        showNavTopMainMoreBtn(false)
        showNavTopMainCloseBtn(true)
    }

    override fun onRefresh() {
        super.onRefresh()
    }

    /**
     * Called when a page's broadcast data finishes loading; it acts only for the selected id, so
     * loads of offscreen neighbour pages neither track nor change the titles.
     */
    private val broadcastDataListener: IBroadcastDataListener = object : IBroadcastDataListener {

        override fun onBroadcastDataDone(broadcastData: BroadcastData) {
            broadcastData.outBroadcast?.let {
                if (it.id == selectedItemId) {
                    trackDetailView(it)
                    informDetailPageOnTop(it.id)
                }
            }
        }
    }

    private val onDemandDetailListener: IOnDemandDetailTaskListener = object : IOnDemandDetailTaskListener {

        // Same rule for on-demand items; failures are ignored, so nothing is tracked for a page
        // whose load failed.
        override fun onDemandDetailTaskSuccess(detailId: Long, item: OnDemandItem) {
            if (item.id == selectedItemId) {
                trackDetailView(item)
                informDetailPageOnTop(item.id)
            }
        }

        override fun onDemandDetailTaskFailure(detailId: Long, errorCode: Int, errorMsg: String?) {
        }
    }

    private val pageChangeCallback: ViewPager2.OnPageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        }

        // Records the new selection, then looks for the page's view among the pager's RecyclerView
        // children. If that page already carries its loaded item as a tag, tracking runs now;
        // otherwise the load listeners above handle it later. Any exception is only printed.
        override fun onPageSelected(position: Int) {
            selectedItemId = pagerAdapterV2?.getItemId(position) ?: -1L
            selectedPagePosition = position

            try {
                binding?.fragmentProgramDetailPagerView?.let { viewPager ->
                    (viewPager.getChildAt(0) as? RecyclerView)?.let { recyclerView ->
                        for (i in 0 until recyclerView.childCount) {
                            (recyclerView.getChildAt(i)?.findViewById<View>(R.id.fragment_program_detail_page_root)?.tag as? IViewableItem)?.let {
                                if (selectedItemId == it.get_Id()) {
                                    trackDetailView(it)
                                    informDetailPageOnTop(it.get_Id())
                                }
                            }
                        }
                    }
                }
            } catch (throwable: Throwable) {
                throwable.printStackTrace()
            }
        }

        override fun onPageScrollStateChanged(state: Int) {
        }
    }

    /**
     * Item types other than Broadcast and OnDemandItem are ignored.
     */
    private fun trackDetailView(item: IViewableItem) {
        if (item is Broadcast) {
            trackProgramDetailView(item)
        } else if (item is OnDemandItem) {
            trackOnDemandDetail(item)
        }
    }

    private fun trackOnDemandDetail(data: OnDemandItem?) {
        // Builds the tracked path from the parts that are not blank. Example: genre type "Film",
        // genre "Krimi", title "X" give "/OnDemand/Detail/Film/Krimi/X/"; with no title and id
        // 1234 it ends in "1234/".
        if (isAdded) {
            (activity ?: return)?.let { mainActivity ->
                data?.let { onDemandItem ->
                    val urlPostfix = StringBuilder("/OnDemand/Detail/")
                    val genreTypeName: String? = Session.getGenreById(onDemandItem.genreTypeId)?.name
                    val genreName: String? = OnDemandOverseer.getGenreName(onDemandItem.genreId)
                    val trackingTitle: String? = onDemandItem.title
                    val trackingId = onDemandItem.id

                    if (!genreTypeName.isNullOrBlank()) {
                        urlPostfix.append(genreTypeName).append("/")
                    }
                    if (!genreName.isNullOrBlank()) {
                        urlPostfix.append(genreName).append("/")
                    }
                    if (!trackingTitle.isNullOrBlank()) {
                        urlPostfix.append(trackingTitle).append("/")
                    } else {
                        urlPostfix.append(trackingId).append("/")
                    }

                    TrackingManager.trackPageView(mainActivity, urlPostfix.toString(), null)
                    TrackingManager.oewaContentPage("Service/ProgrammeUndLokalfuehrer/TVProgramme/tvmagazine.example", urlPostfix.toString())

                    // On-demand pages show only the item title, with the second line cleared.
                    setPrimaryTitle(trackingTitle)
                    setSecondaryTitle(null)
                }
            }
        }
    }

    /**
     * Builds "/Details/<channel>/<genre name>/<genre>/<title or id>", with no trailing slash, e.g.
     * "/Details/ARD/Film/Krimi/X". If building the path throws, the part built so far is still
     * tracked below.
     */
    private fun trackProgramDetailView(data: Broadcast?) {
        (activity ?: return)?.let { mainActivity ->
            data?.let { item ->
                var urlPostfix = "/Details/"
                try {
                    val trackingId = item.id
                    val trackingTitle: String? = item.title
                    val channel: Channel? = Session.getChannelById(item.channelId)
                    val genre: String? = Helper.selectNotEmpty(item.genre)
                    val genreName: String? = Session.getGenreName(item)
                    if (null != channel) {
                        urlPostfix = "/Details/" + channel.nameClean + "/"
                    }
                    if (!genreName.isNullOrBlank()) {
                        urlPostfix += "$genreName/"
                    }
                    if (!genre.isNullOrBlank()) {
                        urlPostfix += "$genre/"
                    }
                    if (!trackingTitle.isNullOrBlank()) {
                        urlPostfix += trackingTitle
                    } else {
                        urlPostfix += trackingId
                    }
                } catch (throwable: Throwable) {
                    Log.e("FragmentProgramDetail", "Error track detail for $data")
                    throwable.printStackTrace()
                }

                TrackingManager.trackPageView(mainActivity, urlPostfix, null)
                TrackingManager.oewaContentPage("Service/ProgrammeUndLokalfuehrer/TVProgramme/tvmagazine.example", urlPostfix)

                // Titles show the broadcast date, then its start and end time joined by "bis".
                setPrimaryTitle(item.normalizedWeekdayMonthString)
                setSecondaryTitle("${item.normalizedTimeString} bis ${item.normalizedTimeEndString}")
            }
        }
    }

    /**
     * Source-only marker for ints that hold one of the TYPE_ constants; it adds no check at
     * runtime.
     */
    @Retention(AnnotationRetention.SOURCE)
    annotation class DetailType

    /**
     * The close button acts as back navigation; returning true consumes the click.
     */
    override fun interceptOnNavTopMainBtnCloseClicked(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Finds the visible page whose tagged item has itemId, takes its view holder's stable id, and
     * calls onTop on the page fragment found by that id. Holders with id -1 (no stable id) are
     * skipped.
     */
    private fun informDetailPageOnTop(itemId: Long) {
        binding?.let {
            it.fragmentProgramDetailPagerView?.let { viewPager ->
                (viewPager.getChildAt(0) as? RecyclerView)?.let { recyclerView ->
                    for (i in 0 until recyclerView.childCount) {
                        (recyclerView.getChildAt(i)?.findViewById<View>(R.id.fragment_program_detail_page_root)?.tag as? IViewableItem)?.let {
                            if (itemId == it.get_Id()) {
                                recyclerView.getChildViewHolder(recyclerView.getChildAt(i)).also {  holder ->
                                    if (-1L != holder.itemId) {
                                        // page fragments are tagged "f" + item id by the pager adapter
                                        (childFragmentManager.findFragmentByTag("f${holder.itemId}") as? FragmentProgramDetailPage)?.onTop()
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    companion object {
        const val TAG = "FragmentProgramDetail"

        const val TYPE_NONE = 0
        const val TYPE_PROGRAM = 1
        const val TYPE_ON_DEMAND = 2

        /**
         * Short keys shared by the fragment arguments and the saved instance state.
         */
        private const val ARGS_ITEM_IDS = "a"
        private const val ARGS_ITEM_DETAIL_ID = "b"
        private const val ARGS_TYPE = "c"

        /**
         * An empty list is left out of the arguments, so onCreate uses the DataSelector fallback;
         * detailType has no default and must be one of the TYPE_ constants.
         */
        fun newInstance(list: List<Long> = mutableListOf(), itemId: Long = -1L, @DetailType detailType: Int): FragmentProgramDetail {
            return FragmentProgramDetail().apply {
                arguments = Bundle().apply {
                    if (list.isNotEmpty()) {
                        putLongArray(ARGS_ITEM_IDS, list.toLongArray())
                    }
                    putLong(ARGS_ITEM_DETAIL_ID, itemId)
                    putInt(ARGS_TYPE, detailType)
                }
            }
        }
    }
}

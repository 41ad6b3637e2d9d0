/*
 * Shows the detail screen for one broadcast or on-demand item as a RecyclerView list of sections:
 * media, title, description, ratings, an optional ad, broadcast lists, more info and offer lists.
 * setData loads the detail for an id, either as a BroadcastDataDetail through BroadcastFactory or
 * through SessionHandler. The load callbacks store the result in internalDataObject, and
 * buildViewHolder then derives the section list from it and diffs that list by view type. Every
 * section holder's update reads that same shared object through getViewableItem. Holders add
 * observers in onAttach and remove them in onDetach, and release their state in recycle. Load and
 * click events are passed on to the public listener fields.
 */
package de.evlator.tele.model

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import androidx.core.content.res.ResourcesCompat
import de.evlator.ads.AdsExtraData
import de.evlator.ads.AdsFactory
import de.evlator.tele.app.FragmentProgramDetail
import de.evlator.tele.broadcast.BroadcastFactory
import de.evlator.tele.broadcast.FollowerBroadcast
import de.evlator.tele.broadcast.IBroadcastDataListener
import de.evlator.tele.broadcast.IOnDataLoadListener
import de.evlator.tele.broadcast.broadcastData.BroadcastData
import de.evlator.tele.broadcast.broadcastData.BroadcastDataDetail
import de.evlator.tele.broadcast.broadcastData.BroadcastDataList
import de.evlator.tele.onDemand.IOnDemandDetailTaskListener
import de.evlator.tele.onDemand.OfferItem
import de.evlator.tele.onDemand.OnDemandItem
import de.evlator.tele.onDemand.OnDemandOverseer
import de.evlator.tele.organizer.IWatchItemObserver
import de.evlator.tele.organizer.WatchItemManager
import de.evlator.tele.session.Session
import de.evlator.tele.session.SessionHandler
import de.evlator.tele.ui.GlobalScaleService
import de.evlator.tele.ui.IViewableItem
import de.evlator.tele.util.AbstractImageTarget
import de.evlator.tele.util.Helper
import de.evlator.tele.util.TimeUtil
import de.evlator.widget.util.loadCoil
import de.jalvevia.R
import de.jalvevia.databinding.ItemProgramDetailBodyPartAdBinding
import de.jalvevia.databinding.ItemProgramDetailBodyPartDescriptionBinding
import de.jalvevia.databinding.ItemProgramDetailBodyPartItemListBinding
import de.jalvevia.databinding.ItemProgramDetailBodyPartMediaBinding
import de.jalvevia.databinding.ItemProgramDetailBodyPartMoreInfoBinding
import de.jalvevia.databinding.ItemProgramDetailBodyPartRatingBinding
import de.jalvevia.databinding.ItemProgramDetailBodyPartTitleBinding
import java.util.Calendar

// detailType: 1 shows a broadcast, 2 an on-demand item
@SuppressLint("NotifyDataSetChanged")
class ProgramDetailRecyclerAdapter(val detailType: Int) :
    RecyclerView.Adapter<ProgramDetailRecyclerAdapter.Companion.BaseViewHolder>(),
    IBroadcastDataListener,
    IOnDemandDetailTaskListener
{
    companion object {
        private const val VIEW_TYPE_MEDIA = 1
        private const val VIEW_TYPE_TITLE = 2
        private const val VIEW_TYPE_DESCRIPTION = 3
        private const val VIEW_TYPE_RATING = 4
        private const val VIEW_TYPE_REBROADCASTS = 5
        private const val VIEW_TYPE_MORE_EPISODES = 6
        private const val VIEW_TYPE_BROADCASTS = 7
        private const val VIEW_TYPE_OFFERS_STREAM = 8
        private const val VIEW_TYPE_OFFERS_BUY = 9
        private const val VIEW_TYPE_OFFERS_RENT = 10
        private const val VIEW_TYPE_MORE_INFO = 11
        /**
         * Ad rows use view types at or above this value, and onCreateViewHolder subtracts it to
         * get the ad position, so 999 is ad position 0. buildViewHolder only ever adds this one ad
         * type.
         */
        private const val VIEW_TYPE_AD_FIRST = 999

        /**
         * A description longer than this is cut to this many lines until the user expands it.
         */
        private const val DESCRIPTION_COLLAPSED_LINE_COUNT = 5
        /**
         * Used as the collapsed limit for both the actors text and the languages text.
         */
        private const val ACTORS_COLLAPSED_LINE_COUNT = 2

        /**
         * Maps the shared data object to the item that holders read. A BroadcastData yields its
         * outBroadcast, an OnDemandItem is returned as it is, and anything else, including null,
         * gives null. Holders bind a null item by hiding or clearing their views.
         */
        private fun getViewableItem(data: Any?): IViewableItem? = when (data) {
            is BroadcastData -> data.outBroadcast as IViewableItem?
            is OnDemandItem -> data
            else -> null
        }

        /**
         * One row of the section list, identified only by its view type.
         */
        class Item(
            val type: Int
        ) {
            /**
             * Items are equal when their view types are equal. Each type is added at most once per
             * list, so DiffUtil matches rows by type. A row whose type stays in the list is not
             * moved, but the diff rebinds it with the current data.
             */
            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other !is Item) return false

                return type == other.type
            }

            /**
             * Hashes by type alone, matching equals, so Items of the same type hash alike.
             */
            override fun hashCode(): Int {
                return type.hashCode()
            }
        }

        /**
         * Base for every row holder. It carries the row's view type and the adapter's detailType.
         * The adapter calls recycle from onViewRecycled and onAttach/onDetach on window attach and
         * detach. It calls onTop when its own onTop reaches the visible children.
         */
        abstract class BaseViewHolder(
            itemView: View,
            val type: Int,
            val detailType: Int
        ) : RecyclerView.ViewHolder(itemView) {
            /**
             * Each holder must drop its listeners and loaded content here, because the holder may
             * be rebound to other data later.
             */
            abstract fun recycle()

            open fun onAttach() {}

            open fun onDetach() {}

            open fun onTop() {}
        }

        /**
         * Base for content sections. It keeps the last bound data in internalData so that
         * observers and click handlers can rebind later with update(internalData).
         */
        abstract class AbstractDetailBodyPartViewHolder(
            itemView: View,
            type: Int,
            detailType: Int
        ) : BaseViewHolder(itemView, type, detailType), IBroadcastDataListener {
            var onElementClickListener: IOnDetailElementClickListener? = null

            /**
             * Last data passed to update. It is null after recycle.
             */
            var internalData: Any? = null

            /**
             * Stores the data and, for program details only, subscribes to a BroadcastData that is
             * still loading, so its completion can rebind the holder. Subclasses call super first,
             * so internalData is already set when they read it.
             */
            open fun update(data: Any?) {
                internalData = data

                if (detailType == FragmentProgramDetail.TYPE_PROGRAM) {
                    (data as? BroadcastData)?.let {
                        if (!it.isDone()) {
                            it.addListener(this)
                        }
                    }
                }
            }

            /**
             * Clears the click target before update(null), so the null rebind in subclasses cannot
             * forward clicks to the adapter.
             */
            override fun recycle() {
                onElementClickListener = null
                update(null)
            }

            /**
             * Rebinds only when the finished object is still the bound one. A holder already
             * rebound to other data ignores late completions from the old object.
             */
            override fun onBroadcastDataDone(broadcastData: BroadcastData) {
                if (broadcastData === internalData) {
                    update(broadcastData)
                }
            }
        }

        /**
         * Shows a trailer player when the item reports a valid trailer, and a detail image when an
         * image url is present. Either one can be shown without the other.
         */
        class MediaViewHolder(
            val binding: ItemProgramDetailBodyPartMediaBinding,
            detailType: Int
        ) : AbstractDetailBodyPartViewHolder(binding.root, VIEW_TYPE_MEDIA, detailType) {
            /**
             * Created lazily for the first item with a valid trailer and kept across rebinds.
             * Later trailer items refresh it, and items without a trailer flush it.
             */
            private var bitmovinPlayerHandler: BitmovinPlayerFactory.PlayerHandler? = null

            override fun onAttach() {
                super.onAttach()

                bitmovinPlayerHandler?.onAttach()
            }

            /**
             * The player's detach is forwarded before super, the reverse of the order in onAttach.
             */
            override fun onDetach() {
                bitmovinPlayerHandler?.onDetach()

                super.onDetach()
            }

            /**
             * Image load callback tied to one url. Each callback first checks that it is still the
             * current imageTarget, so a load that finishes after a newer request or a revoke never
             * touches the image view.
             */
            private inner class ImageTarget(context: Context, url: String) : AbstractImageTarget(context, url) {
                /**
                 * Keeps the delivered drawable until the target is revoked.
                 */
                var drawable: Drawable? = null

                override fun onRevoke() {
                    drawable = null
                }

                override fun onFinished(drawable: Drawable) {
                    if (imageTarget !== this) return

                    binding.fragmentProgramDetailBodyPartMediaImage.apply {
                        if (visibility != View.VISIBLE) {
                            visibility = View.VISIBLE
                        }
                        setImageDrawable(drawable)
                    }

                    this.drawable = drawable
                }

                /**
                 * On failure the image view is hidden. The row still shows the background and the
                 * trailer if one is present.
                 */
                override fun onFailed() {
                    if (imageTarget !== this) return

                    binding.fragmentProgramDetailBodyPartMediaImage.apply {
                        if (visibility != View.GONE) {
                            visibility = View.GONE
                        }
                    }
                }
            }

            /**
             * The current image request. It is null when the item has no usable url.
             */
            private var imageTarget: ImageTarget? = null

            override fun update(data: Any?) {
                super.update(data)

                // The background is reset to the splash drawable on every rebind, including the
                // null rebind from recycle.
                binding.fragmentProgramDetailBodyPartMediaBackground.loadCoil(R.drawable.splash)

                val item = getViewableItem(data)

                val trailerItem = item?.takeIf { it.get_hasValidTrailer() }
                if (trailerItem != null) {
                    if (bitmovinPlayerHandler == null) {
                        // The !! means a valid-trailer item whose id is null throws here. The id
                        // given at creation is refreshed again just below.
                        bitmovinPlayerHandler = BitmovinPlayerFactory.getPlayerInstance(
                            binding.fragmentProgramDetailBodyPartMediaTrailerPlayerContainer,
                            trailerItem.get_apaId()!!
                        )
                    }
                    // Refresh runs on every update, including right after creation, with the
                    // current id and the clean title.
                    bitmovinPlayerHandler?.refresh(trailerItem.get_apaId(), trailerItem.get_titleClean())
                } else {
                    bitmovinPlayerHandler?.flush()
                }

                binding.fragmentProgramDetailBodyPartMediaImage.apply {
                    // The url comes from Helper.selectNotEmpty over the detail image and the plain
                    // image. A null or blank result falls to the run branch below, which hides the
                    // view.
                    Helper.selectNotEmpty(
                        item?.get_imageDetail(),
                        item?.get_image()
                    ).takeIf { !it.isNullOrBlank() }?.let { url ->
                        visibility = View.VISIBLE

                        // A target for another url, judged by equals(url), is revoked so that its
                        // late result is dropped. A matching target is kept, so rebinding the same
                        // item does not load the image again.
                        imageTarget?.let {
                            if (!it.equals(url)) {
                                imageTarget?.revoke()
                                imageTarget = null
                            }
                        }

                        if (imageTarget == null) {
                            ImageTarget(context, url).also {
                                imageTarget = it
                                it.trigger()
                            }
                        }
                    } ?: run {
                        // With no url, any pending load is revoked and the image is hidden and
                        // cleared.
                        imageTarget?.revoke()
                        imageTarget = null

                        visibility = View.GONE
                        setImageDrawable(null)
                    }
                }
            }
        }

        /**
         * Binds title, subtitle, info text, fact badges, channel icon and the remember and share
         * buttons. It rebinds itself when the watch list changes.
         */
        class TitleViewHolder(
            val binding: ItemProgramDetailBodyPartTitleBinding,
            detailType: Int
        ) : AbstractDetailBodyPartViewHolder(binding.root, VIEW_TYPE_TITLE, detailType) {
            /**
             * For program details: any watch list change rebinds from internalData, so the
             * remember state follows changes made elsewhere.
             */
            private val watchItemObserver = object  : IWatchItemObserver {
                override fun onWatchItemsChanged() {
                    update(internalData)
                }
            }

            /**
             * The on-demand counterpart, observing the watch id list. Its value is ignored and
             * only triggers a rebind.
             */
            private val onDemandWatchItemObserver: Observer<List<Long>> = Observer {
                update(internalData)
            }

            /**
             * Observers are registered only while the holder is attached. observeForever has no
             * lifecycle owner, so the removal in onDetach must stay paired with this call, or the
             * holder stays referenced and keeps rebinding.
             */
            override fun onAttach() {
                super.onAttach()

                when (detailType) {
                    FragmentProgramDetail.TYPE_PROGRAM ->
                        WatchItemManager.observable.registerObserver(watchItemObserver)
                    FragmentProgramDetail.TYPE_ON_DEMAND ->
                        OnDemandOverseer.onDemandWatchList.observeForever(onDemandWatchItemObserver)
                }
            }

            override fun onDetach() {
                when (detailType) {
                    FragmentProgramDetail.TYPE_PROGRAM ->
                        WatchItemManager.observable.unregisterObserver(watchItemObserver)
                    FragmentProgramDetail.TYPE_ON_DEMAND ->
                        OnDemandOverseer.onDemandWatchList.removeObserver(onDemandWatchItemObserver)
                }

                super.onDetach()
            }

            override fun update(data: Any?) {
                super.update(data)

                val item = getViewableItem(data)

                // The channel icon shows only for program details. The channel is looked up by id,
                // using -1 when there is no item, and loadCoil receives null when the channel or
                // its image is missing.
                binding.fragmentProgramDetailBodyPartTitleChannelIcon.apply {
                    when (detailType) {
                        FragmentProgramDetail.TYPE_NONE ->
                            isVisible = false
                        FragmentProgramDetail.TYPE_PROGRAM -> {
                            (Session.getChannelById(item?.get_channelId() ?: -1))
                                ?.image
                                .let {
                                    loadCoil(it)
                                }

                            isVisible = true
                        }
                        FragmentProgramDetail.TYPE_ON_DEMAND -> isVisible = false
                    }
                }

                binding.fragmentProgramDetailBodyPartTitleTextTitle.apply {
                    text = item?.get_titleClean()
                }

                binding.fragmentProgramDetailBodyPartTitleTextSubtitle.apply {
                    // The subtitle shows only when it is not blank. Otherwise it is hidden and its
                    // text cleared, so a reused holder shows no old text.
                    item?.get_subTitle().takeIf { !it.isNullOrBlank() }?.let {
                        text = it
                        isVisible = true
                    } ?: run {
                        isVisible = false
                        text = null
                    }
                }

                binding.fragmentProgramDetailBodyPartTitleTextInfo.apply {
                    item?.get_extra().takeIf { !it.isNullOrBlank() }?.let {
                        text = it
                        isVisible = true
                    } ?: run {
                        isVisible = false
                        text = null
                    }
                }

                // Records whether any fact badge is visible. The container below is hidden when
                // none is: for example, flags 0 and rating 0 hide the whole facts row.
                var showFacts = false
                binding.fragmentProgramDetailBodyPartTitleFactsItemLive.apply {
                    // Each badge shows when its bit is set in get_flags(). A missing item counts
                    // as flags 0.
                    if (((item?.get_flags() ?: 0) and 0x20) != 0) {
                        showFacts = true

                        isVisible = true
                    } else {
                        isVisible = false
                    }
                }
                binding.fragmentProgramDetailBodyPartTitleFactsItemNew.apply {
                    if (((item?.get_flags() ?: 0) and 0x200) != 0) {
                        showFacts = true

                        isVisible = true
                    } else {
                        isVisible = false
                    }
                }
                // Only ratings 1 to 4 map to a drawable. Any other value, including 0 for a
                // missing item, hides the badge.
                binding.fragmentProgramDetailBodyPartTitleFactsItemRating.apply {
                    (when (item?.get_rating() ?: 0) {
                        1 -> ResourcesCompat.getDrawable(resources, R.drawable.ic_rating_lvl_1, null)
                        2 -> ResourcesCompat.getDrawable(resources, R.drawable.ic_rating_lvl_2, null)
                        3 -> ResourcesCompat.getDrawable(resources, R.drawable.ic_rating_lvl_3, null)
                        4 -> ResourcesCompat.getDrawable(resources, R.drawable.ic_rating_lvl_4, null)
                        else -> null
                    })?.let {
                        setImageDrawable(it)

                        isVisible = true
                        showFacts = true
                    } ?: run {
                        isVisible = false
                    }
                }

                binding.fragmentProgramDetailBodyPartTitleFactsContainer.apply {
                    isVisible = showFacts
                }

                // Looked up by item id in the store for the current detail type, with -1 when
                // there is no item. Any other detail type counts as not watched.
                val isWatched = when (detailType) {
                    FragmentProgramDetail.TYPE_PROGRAM -> WatchItemManager.isUserItemWatchingById(item?.get_Id() ?: -1L)
                    FragmentProgramDetail.TYPE_ON_DEMAND -> OnDemandOverseer.hasOnDemandWatchItemById(item?.get_Id() ?: -1L)
                    else -> false
                }

                binding.fragmentProgramDetailBodyPartMediaBtnRemember.apply {
                    item?.let {
                        val isValid = when (detailType) {
                            // A program item is valid while its time is later than the remote
                            // clock in seconds, truncated to the minute. For example, 20:15:42
                            // becomes 20:15:00, so an item at exactly 20:15:00 is no longer valid
                            // but one at 20:16:00 is.
                            FragmentProgramDetail.TYPE_PROGRAM ->
                                it.get_time() > (TimeUtil.remoteCalendarInstance.apply {
                                    set(Calendar.MILLISECOND, 0)
                                    set(Calendar.SECOND, 0)
                                }.timeInMillis / 1000L).toInt()
                            FragmentProgramDetail.TYPE_ON_DEMAND -> true
                            else -> false
                        }

                        // A watched item keeps the button enabled, so a click still reaches
                        // onRememberClicked even after the item has started. An unwatched item is
                        // enabled only while valid.
                        if (isWatched) {
                            isEnabled = true
                            isSelected = true
                        } else {
                            isEnabled = isValid
                            isSelected = false
                        }
                    } ?: run {
                        isEnabled = false
                        isSelected = false
                    }
                    // The click listener captures this update's item, and each rebind replaces it.
                    // With no item, or after recycle has cleared onElementClickListener, a click
                    // does nothing.
                    setOnClickListener {
                        item
                            ?.let { onElementClickListener?.onRememberClicked(it) }
                    }
                }
                binding.fragmentProgramDetailBodyPartMediaBtnShare.apply {
                    setOnClickListener {
                        item
                            ?.let { onElementClickListener?.onShareClicked(it) }
                    }
                }
                // The icon follows isWatched and is written only when the current drawable differs
                // from the one chosen.
                binding.fragmentProgramDetailBodyPartMediaBtnRememberIcon.apply {
                    (if (isWatched) ResourcesCompat.getDrawable(resources, R.drawable.ic_remember_disabled, null) else ResourcesCompat.getDrawable(resources, R.drawable.ic_remember, null)).let {
                        if (drawable != it) {
                            setImageDrawable(it)
                        }
                    }
                }
            }
        }

        /**
         * Shows the description collapsed to DESCRIPTION_COLLAPSED_LINE_COUNT lines, with More and
         * Less toggles that appear only when the text is longer.
         */
        class DescriptionViewHolder(
            val binding: ItemProgramDetailBodyPartDescriptionBinding,
            detailType: Int
        ) : AbstractDetailBodyPartViewHolder(binding.root, VIEW_TYPE_DESCRIPTION, detailType) {
            /**
             * Expansion state of this holder. Neither update nor recycle resets it, so a reused
             * holder keeps the last state.
             */
            private var showFull: Boolean = false

            /**
             * Runs after each layout so the toggles follow the real lineCount. The post moves the
             * rebind out of the layout pass.
             */
            private val layoutChangeListener = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
                binding.root.post {
                    update(internalData)
                }
            }

            /**
             * Tapping the text flips the state, More expands, Less collapses, and each one rebinds
             * at once.
             */
            init {
                binding.fragmentProgramDetailBodyPartDescriptionText.apply {
                    addOnLayoutChangeListener(layoutChangeListener)

                    setOnClickListener {
                        showFull = !showFull

                        update(internalData)
                    }
                }
                binding.fragmentProgramDetailBodyPartDescriptionMore.apply {
                    setOnClickListener {
                        showFull = true

                        update(internalData)
                    }
                }
                binding.fragmentProgramDetailBodyPartDescriptionLess.apply {
                    setOnClickListener {
                        showFull = false

                        update(internalData)
                    }
                }
            }

            override fun update(data: Any?) {
                super.update(data)

                binding.fragmentProgramDetailBodyPartDescriptionText.apply {
                    val item = getViewableItem(data)

                    text = item?.get_description()

                    // lineCount stays 0 until the text has been laid out. The first update
                    // therefore shows every line with both toggles hidden, and the layout listener
                    // re-runs update once lines are known.
                    // maxLines is set only on a change: each set requests a layout, whose change
                    // listener runs this update again, so setting it always would never end.
                    (if (lineCount > DESCRIPTION_COLLAPSED_LINE_COUNT && !showFull) DESCRIPTION_COLLAPSED_LINE_COUNT else Int.MAX_VALUE).also { if (maxLines != it) maxLines = it }
                }
                // More shows only when the text exceeds the limit and is collapsed, and Less only
                // when it exceeds the limit and is expanded. Before the first layout lineCount is
                // 0, so both stay hidden.
                binding.fragmentProgramDetailBodyPartDescriptionMore.apply {
                    if (binding.fragmentProgramDetailBodyPartDescriptionText.lineCount > DESCRIPTION_COLLAPSED_LINE_COUNT) {
                        visibility = if (showFull) View.GONE else View.VISIBLE
                    } else {
                        visibility = View.GONE
                    }
                }
                binding.fragmentProgramDetailBodyPartDescriptionLess.apply {
                    if (binding.fragmentProgramDetailBodyPartDescriptionText.lineCount > DESCRIPTION_COLLAPSED_LINE_COUNT) {
                        visibility = if (showFull) View.VISIBLE else View.GONE
                    } else {
                        visibility = View.GONE
                    }
                }
            }
        }

        /**
         * Shows four rating icons for level, fun, thrill and action, each picked by its value.
         */
        class RatingViewHolder(
            val binding: ItemProgramDetailBodyPartRatingBinding,
            detailType: Int
        ) : AbstractDetailBodyPartViewHolder(binding.root, VIEW_TYPE_RATING, detailType) {

            override fun update(data: Any?) {
                super.update(data)

                val item = getViewableItem(data)

                // Values 1 to 4 map to their level drawables. Anything else, including 0 for a
                // missing item, maps to the level 0 drawable.
                fun setImage(iv: ImageView, rating: Int) {
                    iv.setImageDrawable(when (rating) {
                        1 -> ResourcesCompat.getDrawable(iv.resources, R.drawable.ic_rating_lvl_1, null)
                        2 -> ResourcesCompat.getDrawable(iv.resources, R.drawable.ic_rating_lvl_2, null)
                        3 -> ResourcesCompat.getDrawable(iv.resources, R.drawable.ic_rating_lvl_3, null)
                        4 -> ResourcesCompat.getDrawable(iv.resources, R.drawable.ic_rating_lvl_4, null)
                        else -> ResourcesCompat.getDrawable(iv.resources, R.drawable.ic_rating_lvl_0, null)
                    })
                }

                setImage(binding.fragmentProgramDetailBodyPartRatingLevelIcon, item?.get_ratingLevel() ?: 0)
                setImage(binding.fragmentProgramDetailBodyPartRatingFunIcon, item?.get_ratingFun() ?: 0)
                setImage(binding.fragmentProgramDetailBodyPartRatingThrillIcon, item?.get_ratingThrill() ?: 0)
                setImage(binding.fragmentProgramDetailBodyPartRatingActionIcon, item?.get_ratingAction() ?: 0)

                // Sets the top margin to the dimen times a scale. The scale is 1 at text scale 1
                // and otherwise double the text scale: for example, textScale 1.2 gives 2.4, so a
                // 4px dimen becomes 9 after toInt. Only margin layout params are changed, and only
                // when the value differs.
                fun View.adjustLayoutParams() {
                    (layoutParams as? ViewGroup.MarginLayoutParams)?.let { layoutParams ->
                        val scale = if (GlobalScaleService.textScale != 1F) GlobalScaleService.textScale * 2 else 1F
                        val hGap = (scale * resources.getDimension(R.dimen.fragment_program_detail_body_part_rating_icon_margin_top)).toInt()

                        if (layoutParams.topMargin != hGap) {
                            layoutParams.topMargin = hGap
                        }
                    }
                }

                binding.fragmentProgramDetailBodyPartRatingLevelIcon.adjustLayoutParams()
                binding.fragmentProgramDetailBodyPartRatingFunIcon.adjustLayoutParams()
                binding.fragmentProgramDetailBodyPartRatingThrillIcon.adjustLayoutParams()
                binding.fragmentProgramDetailBodyPartRatingActionIcon.adjustLayoutParams()
            }
        }

        /**
         * Base for sections holding a nested list. It can load broadcasts by id through a
         * BroadcastDataList. Subclasses supply getItemList to turn the loaded data into rows and
         * updateByList to show them.
         */
        abstract class AbstractItemListViewHolder<T>(
            val binding: ItemProgramDetailBodyPartItemListBinding,
            type: Int,
            detailType: Int
        ) : AbstractDetailBodyPartViewHolder(binding.root, type, detailType) {
            /**
             * The nested list keeps no cached item views, has no fixed size and runs no item
             * animations.
             */
            init {
                binding.fragmentProgramDetailBodyPartItemListRecycleView.run {
                    setItemViewCacheSize(0)
                    setHasFixedSize(false)
                    itemAnimator = null
                }
            }

            /**
             * The pending list request. It is cleared on done, failure or cancel, so callbacks for
             * any other object are ignored.
             */
            private var broadcastData: BroadcastData? = null

            /**
             * Reuses the pending request when its ids match the requested ones. Otherwise it
             * removes the pending request and obtains a new one. An empty id list obtains nothing,
             * and the nested list is then left as it is.
             */
            fun triggerBroadcastsRequest(broadcasts: List<Long>) {
                var broadcastData = broadcastData

                broadcastData?.let {
                    if (!it.inBroadcastIds.contentEquals(broadcasts.toLongArray())) {
                        it.remove()

                        broadcastData = null

                        this.broadcastData = null
                    }
                }
                if (broadcastData == null) {
                    if (broadcasts.isNotEmpty()) {
                        // The cast throws if obtain returns something other than a
                        // BroadcastDataList.
                        broadcastData = BroadcastData.obtain(
                            5,
                            broadcastIds = broadcasts.toLongArray()
                        ) as BroadcastDataList
                    }
                }

                this.broadcastData = broadcastData

                // A request that is already done is delivered synchronously through
                // onBroadcastDataDone. Otherwise the listener is added before enqueue, so the
                // start and done callbacks reach this holder.
                broadcastData?.also {
                    if (!it.isDone()) {
                        it.addListener(this)

                        it.enqueue()
                    } else {
                        onBroadcastDataDone(it)
                    }
                }
            }

            /**
             * Callbacks may arrive off the main thread. In that case the call reposts itself onto
             * the progress view, so show and hide only ever run on the main thread.
             */
            private fun setLoading(loading: Boolean) {
                if (Thread.currentThread() != Looper.getMainLooper().thread) {
                    binding.fragmentProgramDetailBodyPartItemListProgress.post {
                        setLoading(loading)
                    }

                    return
                }

                binding.fragmentProgramDetailBodyPartItemListProgress.apply {
                    if (loading) {
                        show()
                    } else {
                        hide()
                    }
                }
            }

            /**
             * Turns the finished request into rows. It is called only from onBroadcastDataDone.
             */
            abstract fun getItemList(broadcastData: BroadcastData?): List<T>

            abstract fun updateByList(items: List<T>)

            override fun onBroadcastDataStart(broadcastData: BroadcastData) {
                if (broadcastData !== this.broadcastData) return

                setLoading(true)
            }

            /**
             * Overrides the base completion handler, so only the pending list request rebinds this
             * holder: the request is cleared, the listener removed and the rows handed over.
             */
            override fun onBroadcastDataDone(broadcastData: BroadcastData) {
                if (broadcastData !== this.broadcastData) return

                setLoading(false)
                this.broadcastData = null

                broadcastData.removeListener(this)

                updateByList(getItemList(broadcastData as? BroadcastDataList))
            }

            /**
             * A failed request empties the nested list.
             */
            override fun onBroadcastDataFailed(broadcastData: BroadcastData, msg: String?, state: Int) {
                if (broadcastData !== this.broadcastData) return

                this.broadcastData = null

                broadcastData.removeListener(this)

                setLoading(false)
                updateByList(arrayListOf())
            }

            /**
             * A cancelled request only stops the spinner and leaves the rows already shown.
             */
            override fun onBroadcastDataCancelled(broadcastData: BroadcastData) {
                if (broadcastData !== this.broadcastData) return

                this.broadcastData = null

                broadcastData.removeListener(this)

                setLoading(false)
            }
        }

        /**
         * The nested list shows broadcasts of one of three kinds, chosen by view type. The
         * broadcasts kind is loaded by id, while more episodes and rebroadcasts come directly from
         * the item's lists.
         */
        class FollowerBroadcastsViewHolder(
            binding: ItemProgramDetailBodyPartItemListBinding,
            type: Int,
            detailType: Int
        ) : AbstractItemListViewHolder<FollowerBroadcast>(binding, type, detailType),
            IBroadcastDataListener
        {
            // The title depends on the view type. Any other type throws as soon as the holder is
            // created.
            init {
                binding.fragmentProgramDetailBodyPartItemListTitle.text = when (type) {
                    VIEW_TYPE_BROADCASTS ->
                        itemView.context.getString(R.string.fragment_detail_text_onDemandBroadcasts)
                    VIEW_TYPE_MORE_EPISODES ->
                        itemView.context.getString(R.string.fragment_detail_text_moreEpisodes)
                    VIEW_TYPE_REBROADCASTS ->
                        itemView.context.getString(R.string.fragment_detail_text_rebroadcasts)
                    else -> throw IllegalStateException("FollowerBroadcastViewHolder found with invalid viewType = $type")
                }
            }

            // Keeps only the non-null broadcasts and converts them. Data that is null or not a
            // list gives an empty result.
            override fun getItemList(broadcastData: BroadcastData?): List<FollowerBroadcast> {
                return FollowerBroadcast.buildFollowerBroadcastListFromBroadcastList(
                    (broadcastData as? BroadcastDataList)?.getBroadcastsAsList()?.filterNotNull() ?: arrayListOf()
                )
            }

            override fun updateByList(items: List<FollowerBroadcast>) {
                (binding.fragmentProgramDetailBodyPartItemListRecycleView.adapter as? FollowerBroadcastRecyclerAdapter)
                    ?.setData(items)
            }

            // The nested adapter is created once and copies onElementClickListener at that moment.
            // onBindViewHolder sets that field before calling update, so the first bind already
            // has it.
            override fun update(data: Any?) {
                super.update(data)

                val item = getViewableItem(data)

                binding.fragmentProgramDetailBodyPartItemListRecycleView.apply {
                    if (adapter !is FollowerBroadcastRecyclerAdapter) {
                        adapter = FollowerBroadcastRecyclerAdapter().apply {
                            onFollowerBroadcastClickListener = onElementClickListener
                        }
                    }
                }

                when (type) {
                    VIEW_TYPE_BROADCASTS ->
                        triggerBroadcastsRequest(
                            item?.get_broadcastsList() ?: arrayListOf()
                        )
                    VIEW_TYPE_MORE_EPISODES ->
                        updateByList(
                            item?.get_moreEpisodesList() ?: arrayListOf()
                        )
                    VIEW_TYPE_REBROADCASTS ->
                        updateByList(
                            item?.get_reBroadcastList() ?: arrayListOf()
                        )
                }
            }
        }

        /**
         * Shows stream, buy or rent offers, chosen by view type, directly from the item's lists
         * without any loading.
         */
        class OfferItemsViewHolder(
            val binding: ItemProgramDetailBodyPartItemListBinding,
            type: Int,
            detailType: Int
        ) : AbstractDetailBodyPartViewHolder(binding.root, type, detailType) {
            /**
             * The nested list is set up as in the item list holder, and the title is chosen by
             * type. Any other type throws at creation.
             */
            init {
                binding.fragmentProgramDetailBodyPartItemListRecycleView.run {
                    setItemViewCacheSize(0)
                    setHasFixedSize(false)
                    itemAnimator = null
                }
                binding.fragmentProgramDetailBodyPartItemListTitle.text = when (type) {
                    VIEW_TYPE_OFFERS_BUY ->
                        itemView.context.getString(R.string.fragment_detail_text_offer_buy)
                    VIEW_TYPE_OFFERS_RENT ->
                        itemView.context.getString(R.string.fragment_detail_text_offer_rent)
                    VIEW_TYPE_OFFERS_STREAM ->
                        itemView.context.getString(R.string.fragment_detail_text_offer_stream)
                    else -> throw IllegalStateException("OffersViewHolder found with invalid viewType = $type")
                }
            }

            /**
             * Does nothing until update has installed the OfferItemRecyclerAdapter.
             */
            private fun updateByList(items: List<OfferItem>) {
                (binding.fragmentProgramDetailBodyPartItemListRecycleView.adapter as? OfferItemRecyclerAdapter)
                    ?.setData(items)
            }

            override fun update(data: Any?) {
                super.update(data)

                val item = getViewableItem(data)

                binding.fragmentProgramDetailBodyPartItemListRecycleView.apply {
                    if (adapter !is OfferItemRecyclerAdapter) {
                        adapter = OfferItemRecyclerAdapter().apply {
                            onOfferItemClickListener = onElementClickListener
                        }
                    }
                }

                when (type) {
                    VIEW_TYPE_OFFERS_BUY ->
                        updateByList(
                            item?.get_onDemandBuyList() ?: arrayListOf()
                        )
                    VIEW_TYPE_OFFERS_RENT ->
                        updateByList(
                            item?.get_onDemandRentList() ?: arrayListOf()
                        )
                    VIEW_TYPE_OFFERS_STREAM ->
                        updateByList(
                            item?.get_onDemandStreamList() ?: arrayListOf()
                        )
                }
            }
        }

        /**
         * Shows original title, actors, director, age rating, runtime and languages, each in a
         * group hidden when empty. Actors and languages collapse to ACTORS_COLLAPSED_LINE_COUNT
         * lines with their own toggles.
         */
        class MoreInfoViewHolder(
            val binding: ItemProgramDetailBodyPartMoreInfoBinding,
            detailType: Int
        ) : AbstractDetailBodyPartViewHolder(binding.root, VIEW_TYPE_MORE_INFO, detailType) {
            /**
             * Separate expansion states for the two collapsible texts. They are kept across
             * rebinds and reuse.
             */
            private var showFullActors: Boolean = false
            private var showFullLanguages: Boolean = false

            /**
             * One listener serves both texts, and a layout of either one rebinds the whole
             * section.
             */
            private val layoutChangeListener = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
                binding.root.post {
                    update(internalData)
                }
            }

            /**
             * The toggle wiring matches the description holder, once for actors and once for
             * languages.
             */
            init {
                binding.fragmentProgramDetailBodyPartMoreInfoActorsText.apply {
                    addOnLayoutChangeListener(layoutChangeListener)

                    setOnClickListener {
                        showFullActors = !showFullActors

                        update(internalData)
                    }
                }
                binding.fragmentProgramDetailBodyPartMoreInfoActorsMore.apply {
                    setOnClickListener {
                        showFullActors = true

                        update(internalData)
                    }
                }
                binding.fragmentProgramDetailBodyPartMoreInfoActorsLess.apply {
                    setOnClickListener {
                        showFullActors = false

                        update(internalData)
                    }
                }

                binding.fragmentProgramDetailBodyPartMoreInfoLanguagesText.apply {
                    addOnLayoutChangeListener(layoutChangeListener)

                    setOnClickListener {
                        showFullLanguages = !showFullLanguages

                        update(internalData)
                    }
                }
                binding.fragmentProgramDetailBodyPartMoreInfoLanguagesMore.apply {
                    setOnClickListener {
                        showFullLanguages = true

                        update(internalData)
                    }
                }
                binding.fragmentProgramDetailBodyPartMoreInfoLanguagesLess.apply {
                    setOnClickListener {
                        showFullLanguages = false

                        update(internalData)
                    }
                }
            }

            override fun update(data: Any?) {
                super.update(data)

                val item = getViewableItem(data)

                val actors = item?.get_actors()
                val director = item?.get_director()
                val ageGroup = item?.get_uskRating()
                val originalTitle = item?.get_originalTitle()
                // Only positive minute counts are shown: 95 becomes "95 min", while 0, negative or
                // missing values hide the runtime group.
                val duration = item?.get_duration()?.takeIf { it > 0 }?.let { "$it min" }
                // Each language code is mapped through OnDemandOverseer.getLanguageName, codes
                // without a name are skipped, and the names are joined with ", ". Three codes with
                // one unknown give two names separated by one comma.
                val languages = StringBuilder().apply {
                    if (item != null && item.get_hasLanguages()) {
                        item.get_languages()?.forEach { languageCode ->
                            OnDemandOverseer.getLanguageName(languageCode)?.let {
                                if (isNotEmpty()) {
                                    append(", ")
                                }

                                append(it)
                            }
                        }
                    }
                }

                // A blank original title hides its group. Otherwise the text is set before the
                // group is shown.
                binding.fragmentProgramDetailBodyPartMoreInfoOriginalTitleGrp.apply {
                    if (originalTitle.isNullOrBlank()) {
                        isVisible = false
                    } else {
                        binding.fragmentProgramDetailBodyPartMoreInfoOriginalTitleText.text = originalTitle

                        isVisible = true
                    }
                }

                binding.fragmentProgramDetailBodyPartMoreInfoActorsGrp.apply {
                    if (actors.isNullOrBlank()) {
                        isVisible = false
                    } else {
                        isVisible = true

                        binding.fragmentProgramDetailBodyPartMoreInfoActorsText.apply {
                            text = actors

                            // Set only on a change, as in the description.
                            (if (lineCount > ACTORS_COLLAPSED_LINE_COUNT && !showFullActors) ACTORS_COLLAPSED_LINE_COUNT else Int.MAX_VALUE).also { if (maxLines != it) maxLines = it }
                        }
                        binding.fragmentProgramDetailBodyPartMoreInfoActorsMore.apply {
                            if (binding.fragmentProgramDetailBodyPartMoreInfoActorsText.lineCount > ACTORS_COLLAPSED_LINE_COUNT) {
                                isVisible = !showFullActors
                            } else {
                                isVisible = false
                            }
                        }
                        binding.fragmentProgramDetailBodyPartMoreInfoActorsLess.apply {
                            if (binding.fragmentProgramDetailBodyPartMoreInfoActorsText.lineCount > ACTORS_COLLAPSED_LINE_COUNT) {
                                isVisible = showFullActors
                            } else {
                                isVisible = false
                            }
                        }
                    }
                }

                binding.fragmentProgramDetailBodyPartMoreInfoDirectorGrp.apply {
                    if (director.isNullOrBlank()) {
                        isVisible = false
                    } else {
                        binding.fragmentProgramDetailBodyPartMoreInfoDirectorText.text = director

                        isVisible = true
                    }
                }

                binding.fragmentProgramDetailBodyPartMoreInfoAgeGrp.apply {
                    if (ageGroup.isNullOrBlank()) {
                        isVisible = false
                    } else {
                        binding.fragmentProgramDetailBodyPartMoreInfoAgeText.text = ageGroup

                        isVisible = true
                    }
                }

                binding.fragmentProgramDetailBodyPartMoreInfoRuntimeGrp.apply {
                    if (duration.isNullOrBlank()) {
                        isVisible = false
                    } else {
                        binding.fragmentProgramDetailBodyPartMoreInfoRuntimeText.text = duration

                        isVisible = true
                    }
                }

                // Hidden when no code resolved to a name, even if the item reports languages.
                binding.fragmentProgramDetailBodyPartMoreInfoLanguagesGrp.apply {
                    if (languages.isEmpty()) {
                        isVisible = false
                    } else {
                        isVisible = true

                        binding.fragmentProgramDetailBodyPartMoreInfoLanguagesText.apply {
                            text = languages

                            (if (lineCount > ACTORS_COLLAPSED_LINE_COUNT && !showFullLanguages) ACTORS_COLLAPSED_LINE_COUNT else Int.MAX_VALUE).also { if (maxLines != it) maxLines = it }
                        }
                        binding.fragmentProgramDetailBodyPartMoreInfoLanguagesMore.apply {
                            if (binding.fragmentProgramDetailBodyPartMoreInfoLanguagesText.lineCount > ACTORS_COLLAPSED_LINE_COUNT) {
                                isVisible = !showFullLanguages
                            } else {
                                isVisible = false
                            }
                        }
                        binding.fragmentProgramDetailBodyPartMoreInfoLanguagesLess.apply {
                            if (binding.fragmentProgramDetailBodyPartMoreInfoLanguagesText.lineCount > ACTORS_COLLAPSED_LINE_COUNT) {
                                isVisible = showFullLanguages
                            } else {
                                isVisible = false
                            }
                        }
                    }
                }
            }
        }

        /**
         * Holds one ad slot. The ad is created at most once, when onTop arrives either before
         * creation, passed in as requestAd, or later through the adapter.
         */
        class AdViewHolder(
            itemView: View,
            type: Int,
            private val flags: Int,
            private val data: AdsExtraData?,
            private val adPosition: Int,
            private var requestAd: Boolean
        ) : BaseViewHolder(itemView, type, 0) {
            /**
             * Destroys the ad through AdsFactory and empties the item view. adTriggered stays
             * true, so this holder does not create an ad again.
             */
            override fun recycle() {
                AdsFactory.onDestroyAd(itemView)

                (itemView as? ViewGroup)?.removeAllViews()
            }

            /**
             * Set on the first ad creation and never reset.
             */
            private var adTriggered = false

            /**
             * A holder created after the adapter's onTop was requested creates its ad when it is
             * first attached.
             */
            override fun onAttach() {
                if (!adTriggered) {
                    if (requestAd) {
                        onTop()
                    }
                }
            }

            override fun onDetach() {
                super.onDetach()
            }

            /**
             * Needs the ad container in the layout, and without it nothing is marked. The !!
             * assumes the item is a child of a RecyclerView with a layout manager, which holds
             * when onTop reaches it through the adapter's attached lists.
             */
            override fun onTop() {
                if (!adTriggered) {
                    (itemView.findViewById<View>(R.id.fragment_program_detail_body_part_ad_container) as? ViewGroup)?.also { container ->
                        adTriggered = true
                        requestAd = false

                        val layoutParams = (itemView.parent as? RecyclerView)?.layoutManager!!.generateDefaultLayoutParams().also {
                            it.width = ViewGroup.LayoutParams.MATCH_PARENT
                        }

                        // createView may return null. The container then stays empty while
                        // adTriggered stays set.
                        AdsFactory.createView(itemView.context, adPosition, flags, null, data)?.also { ad ->
                            ad.layoutParams = layoutParams

                            container.addView(ad)
                        }
                    }
                }
            }
        }
    }

    // Every RecyclerView this adapter is attached to. Used to scroll them to the top, to reach
    // visible holders in onTop and, for the first one, as the ad scroll container.
    private val recyclerViews: MutableList<RecyclerView> = arrayListOf()

    // The current section list. It is replaced only in buildViewHolder.
    private val items: MutableList<Item> = arrayListOf()

    private var adsExtraDataInternal: AdsExtraData? = null

    // The ad settings are built once. adViewFlags is a getter without a backing field, so reading
    // it here before its declaration works.
    init {
        adsExtraDataInternal = AdsExtraData(
            AdsExtraData.Companion.Settings().also {
                it.suppressDetach = false

                it.keywordsDefault = listOf("page", "detail")

                it.pageIdentifier = this::class.java.simpleName

                it.viewType = adViewFlags
            }
        )
    }

    // Each read sets the scroll container to the first attached RecyclerView, or null when none is
    // attached, before returning the data.
    private val adsExtraData: AdsExtraData?
        get() = adsExtraDataInternal?.also {
            it.setScrollContainer(recyclerViews.getOrNull(0), false)
        }

    // The loaded detail: a BroadcastDataDetail for programs, an OnDemandItem for on-demand, and
    // null while an on-demand load is running.
    private var internalDataObject: Any? = null

    // Passing the current id does nothing. A new id scrolls every attached list to the top,
    // records the id and starts loading for the current detail type.
    fun setData(itemId: Long = -1L) {
        if (itemId != this.itemId) {
            for (adapterIndex in (recyclerViews.size - 1) downTo 0) {
                recyclerViews.get(adapterIndex).apply {
                    scrollToPosition(0)
                }
            }

            this.itemId = itemId

            when (detailType) {
                // The old detail is removed first. The sections are built from the new object at
                // once and built again when it finishes. Its listener is added before enqueue, and
                // an object that is already done is handled synchronously.
                FragmentProgramDetail.TYPE_PROGRAM -> {
                    (internalDataObject as? BroadcastData)?.also { oldData ->
                        oldData.remove()

                        internalDataObject = null
                    }

                    (BroadcastData.obtain(BroadcastData.TYPE_BROADCAST_DETAIL, broadcastId = itemId) as BroadcastDataDetail).also { data ->
                        internalDataObject = data

                        data.apply {
                            buildViewHolder()

                            if (!isDone()) {
                                addListener(this@ProgramDetailRecyclerAdapter)

                                BroadcastFactory.enqueue(data)
                            } else {
                                onBroadcastDataDone(data)
                            }
                        }
                    }
                }
                // The old rows are not rebuilt here. Any rebind before success sees a null object,
                // and the list changes only in onDemandDetailTaskSuccess.
                FragmentProgramDetail.TYPE_ON_DEMAND -> {
                    internalDataObject = null

                    SessionHandler.getOnDemandDetail(itemId, this@ProgramDetailRecyclerAdapter)
                }
                else -> throw IllegalStateException("Missing impl for detailType = $detailType")
            }
        }
    }

    // Derives the sections from the current item. Media, title and more info are always present,
    // and the others depend on content. For example, an item with a description, more episodes and
    // stream offers gives MEDIA, TITLE, DESCRIPTION, MORE_EPISODES, MORE_INFO, OFFERS_STREAM. A
    // null item gives an empty list, and the diff then removes every row.
    private fun buildViewHolder() {
        val itemsOld = items
        val itemsNew = arrayListOf<Item>()

        getViewableItem(internalDataObject)?.let { item ->
            itemsNew.add(Item(VIEW_TYPE_MEDIA))
            itemsNew.add(Item(VIEW_TYPE_TITLE))

            item.get_description().takeIf { !it.isNullOrBlank() }?.also {
                itemsNew.add(Item(VIEW_TYPE_DESCRIPTION))
            }

            when {
                (item.get_ratingLevel() > 0) || (item.get_ratingFun() > 0) || (item.get_ratingAction() > 0) || (item.get_ratingThrill() > 0) ->
                    itemsNew.add(Item(VIEW_TYPE_RATING))
            }

            // The ad row sits after the ratings only when AdsFactory reports an ad at position 0
            // for these flags.
            if (AdsFactory.hasAdViewAtPosition(0, adViewFlags)) {
                itemsNew.add(Item(VIEW_TYPE_AD_FIRST))
            }

            if (item.get_hasRebroadcasts()) {
                itemsNew.add(Item(VIEW_TYPE_REBROADCASTS))
            }
            if (item.get_hasMoreEpisodes()) {
                itemsNew.add(Item(VIEW_TYPE_MORE_EPISODES))
            }
            if (item.get_hasBroadcasts()) {
                itemsNew.add(Item(VIEW_TYPE_BROADCASTS))
            }
            itemsNew.add(Item(VIEW_TYPE_MORE_INFO))
            if (item.get_hasAnyVodOffers()) {
                if (item._hasVodOffersForType("stream")) {
                    itemsNew.add(Item(VIEW_TYPE_OFFERS_STREAM))
                }
                if (item._hasVodOffersForType("buy")) {
                    itemsNew.add(Item(VIEW_TYPE_OFFERS_BUY))
                }
                if (item._hasVodOffersForType("rent")) {
                    itemsNew.add(Item(VIEW_TYPE_OFFERS_RENT))
                }
            }
        }

        val diffUtilItemCallback = object : DiffUtil.Callback() {
            override fun getOldListSize(): Int = itemsOld.size

            override fun getNewListSize(): Int = itemsNew.size

            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return itemsOld[oldItemPosition] == itemsNew[newItemPosition]
            }

            // Always false, so every row kept by type gets a change notification and rebinds with
            // the current internalDataObject.
            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return false
            }
        }

        DiffUtil.calculateDiff(
            diffUtilItemCallback
        ).also {
            // items must hold the new list before dispatchUpdatesTo, because dispatching reads the
            // item count and view types back from this adapter.
            items.clear()
            items.addAll(itemsNew)

            it.dispatchUpdatesTo(this@ProgramDetailRecyclerAdapter)
        }
    }

    // Inflates the holder for the view type. The list-based holders share one layout and get the
    // viewType itself to pick their content.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return LayoutInflater.from(parent.context).let { layoutInflater ->
            when (viewType) {
                VIEW_TYPE_MEDIA -> MediaViewHolder(ItemProgramDetailBodyPartMediaBinding.inflate(layoutInflater, parent, false), detailType)
                VIEW_TYPE_TITLE -> TitleViewHolder(ItemProgramDetailBodyPartTitleBinding.inflate(layoutInflater, parent, false), detailType)
                VIEW_TYPE_DESCRIPTION -> DescriptionViewHolder(ItemProgramDetailBodyPartDescriptionBinding.inflate(layoutInflater, parent, false), detailType)
                VIEW_TYPE_RATING -> RatingViewHolder(ItemProgramDetailBodyPartRatingBinding.inflate(layoutInflater, parent, false), detailType)
                VIEW_TYPE_REBROADCASTS, VIEW_TYPE_MORE_EPISODES, VIEW_TYPE_BROADCASTS -> FollowerBroadcastsViewHolder(ItemProgramDetailBodyPartItemListBinding.inflate(layoutInflater, parent, false), viewType, detailType)
                VIEW_TYPE_OFFERS_STREAM, VIEW_TYPE_OFFERS_BUY, VIEW_TYPE_OFFERS_RENT -> OfferItemsViewHolder(ItemProgramDetailBodyPartItemListBinding.inflate(layoutInflater, parent, false), viewType, detailType)
                VIEW_TYPE_MORE_INFO -> MoreInfoViewHolder(ItemProgramDetailBodyPartMoreInfoBinding.inflate(layoutInflater, parent, false), detailType)
                else -> when {
                    // Ad view types map to the ad position viewType minus VIEW_TYPE_AD_FIRST, so
                    // 999 gives position 0.
                    viewType >= VIEW_TYPE_AD_FIRST -> createAdViewHolder(parent, viewType - VIEW_TYPE_AD_FIRST)
                    else -> throw IllegalStateException("Missing ViewHolder impl for viewType = $viewType")
                }
            }
        }
    }

    // The click target is set before update, because the list holders copy it into their nested
    // adapters during update. Ad holders are not bound here.
    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        (holder as? AbstractDetailBodyPartViewHolder)?.also { viewHolder ->
            viewHolder.onElementClickListener = internalOnDetailItemClickListener

            viewHolder.update(internalDataObject)
        }
    }

    override fun onViewRecycled(holder: BaseViewHolder) {
        holder.recycle()
    }

    override fun onViewAttachedToWindow(holder: BaseViewHolder) {
        holder.onAttach()
    }

    override fun onViewDetachedFromWindow(holder: BaseViewHolder) {
        holder.onDetach()
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int = items[position].type

    // A change in global text scale rebinds every row, which the rating margins depend on.
    private val globalScaleObserver = Observer<Float> {
        notifyDataSetChanged()
    }

    // Each RecyclerView is added only once. The scale observer is registered when the first one
    // arrives and removed when the last one leaves.
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        if (!recyclerViews.contains(recyclerView)) {
            recyclerViews.add(recyclerView)

            if (1 == recyclerViews.size) {
                GlobalScaleService.globalTextScale.observeForever(globalScaleObserver)
            }
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        recyclerViews.remove(recyclerView)

        if (recyclerViews.size == 0) {
            GlobalScaleService.globalTextScale.removeObserver(globalScaleObserver)
        }
    }

    // The ad position comes from onCreateViewHolder. requestAd is a snapshot of onTopRequested
    // when the holder is made, so holders made after onTop() create their ad on attach.
    private fun createAdViewHolder(
        parent: ViewGroup,
        position: Int,
        flags: Int = adViewFlags,
        data: AdsExtraData? = adsExtraData
    ): AdViewHolder = AdViewHolder(
        ItemProgramDetailBodyPartAdBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        ).root,
        position,
        flags,
        data,
        position,
        onTopRequested
    )

    // Set by onTop and never cleared in this adapter.
    internal var onTopRequested = false

    private val adViewFlags: Int
        get() = 8

    // Marks the request first, so holders created later see it, then notifies the holders
    // currently on screen.
    fun onTop() {
        onTopRequested = true

        informViewHolderOnTop()
    }

    // Only reaches the children currently laid out in each attached RecyclerView. Others learn of
    // it through onTopRequested.
    private fun informViewHolderOnTop() {
        for (adapterIndex in (recyclerViews.size - 1) downTo 0) {
            recyclerViews.get(adapterIndex).apply {
                for (itemIndex in 0 until childCount) {
                    ((getChildViewHolder(getChildAt(itemIndex))) as? BaseViewHolder)?.onTop()
                }
            }
        }
    }

    // The last id given to setData. It starts at -1, so setData() with the default on a fresh
    // adapter does nothing. It also filters the on-demand callbacks.
    var itemId: Long = -1L

    var onDetailItemClickListener: IOnDetailElementClickListener? = null

    // A fixed object handed to holders and nested adapters that forwards to the current
    // onDetailItemClickListener, so replacing the public listener takes effect everywhere.
    private val internalOnDetailItemClickListener = object : IOnDetailElementClickListener {
        override fun onOfferItemClicked(item: OfferItem) {
            onDetailItemClickListener?.onOfferItemClicked(item)
        }

        override fun onFollowerBroadcastItemClicked(item: FollowerBroadcast) {
            onDetailItemClickListener?.onFollowerBroadcastItemClicked(item)
        }

        override fun onRememberClicked(item: IViewableItem) {
            onDetailItemClickListener?.onRememberClicked(item)
        }

        override fun onShareClicked(item: IViewableItem) {
            onDetailItemClickListener?.onShareClicked(item)
        }
    }

    // Receives the detail load callbacks, but only those for the current internalDataObject.
    var broadcastDataListener: IBroadcastDataListener? = null

    // Each callback compares identity with internalDataObject, so objects from earlier setData
    // calls are ignored.
    override fun onBroadcastDataStart(broadcastData: BroadcastData) {
        if (broadcastData === internalDataObject) {
            dataLoadListener?.onDataLoadStarted()
            broadcastDataListener?.onBroadcastDataStart(broadcastData)
        }
    }

    override fun onBroadcastDataUpdate(broadcastData: BroadcastData) {
        if (broadcastData === internalDataObject) {
            broadcastDataListener?.onBroadcastDataUpdate(broadcastData)
        }
    }

    // On failure the sections are still rebuilt from whatever the current object holds.
    override fun onBroadcastDataFailed(broadcastData: BroadcastData, msg: String?, state: Int) {
        if (broadcastData !== internalDataObject) return

        dataLoadListener?.onDataLoadEnded()
        broadcastDataListener?.onBroadcastDataFailed(broadcastData, msg, state)

        buildViewHolder()
    }

    override fun onBroadcastDataDone(broadcastData: BroadcastData) {
        if (broadcastData !== internalDataObject) return

        dataLoadListener?.onDataLoadEnded()
        broadcastDataListener?.onBroadcastDataDone(broadcastData)

        buildViewHolder()
    }

    // A cancelled load ends the loading state but leaves the rows as they are.
    override fun onBroadcastDataCancelled(broadcastData: BroadcastData) {
        if (broadcastData === internalDataObject) {
            dataLoadListener?.onDataLoadEnded()
            broadcastDataListener?.onBroadcastDataCancelled(broadcastData)
        }
    }

    var dataLoadListener: IOnDataLoadListener? = null

    var onDemandDetailListener: IOnDemandDetailTaskListener? = null

    // A response for an id other than the current one is dropped. Otherwise the item is stored
    // before the sections are rebuilt from it.
    override fun onDemandDetailTaskSuccess(detailId: Long, item: OnDemandItem) {
        if (detailId == itemId) {
            internalDataObject = item

            dataLoadListener?.onDataLoadEnded()
            onDemandDetailListener?.onDemandDetailTaskSuccess(detailId, item)

            buildViewHolder()
        }
    }

    // A failure leaves internalDataObject null and does not rebuild the rows.
    override fun onDemandDetailTaskFailure(detailId: Long, errorCode: Int, errorMsg: String?) {
        if (detailId == itemId) {
            dataLoadListener?.onDataLoadEnded()
            onDemandDetailListener?.onDemandDetailTaskFailure(detailId, errorCode, errorMsg)
        }
    }

    override fun onDemandDetailTaskStarted(detailId: Long) {
        if (detailId == itemId) {
            dataLoadListener?.onDataLoadStarted()
            onDemandDetailListener?.onDemandDetailTaskStarted(detailId)
        }
    }
}

/*
 * Renders one on-demand item as a list cell. update copies the item's image, title, genre name,
 * trailer, flag and rating state into child views found at inflation, and records the item's id.
 * Clicks reach the listener with that id only when both an id and a listener exist. The image URL
 * is kept so the preview reloads on attach and is released on detach.
 */
package de.evlator.tele.ui

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.SoundEffectConstants
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import de.evlator.tele.onDemand.IOnDemandItemClickListener
import de.evlator.tele.onDemand.OnDemandItem
import de.evlator.tele.onDemand.OnDemandOverseer
import de.evlator.widget.TextView
import de.evlator.widget.util.loadCoil
import de.jalvevia.R

class ListingOnDemandItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
		defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr)
{
	/**
	 * Kept so onAttachedToWindow can reload the preview after a detach cleared it.
	 */
	private var imageUrl: String? = null

	private var imageViewPreview: ImageView? = null

	private var iconPlay: ImageView? = null

	private var textViewTitle: TextView? = null

	private var textViewInfo: TextView? = null

	private var iconNew: ImageView? = null

	private var iconRating: ImageView? = null

	private var iconHd: ImageView? = null

	/**
	 * -1 means no item; a null item or a null id stores -1, which disables clicking.
	 */
	private var itemId: Long = -1L

	/**
	 * Setting it re-checks clickability, so it may be set before or after update.
	 */
	var onDemandItemClickListener: IOnDemandItemClickListener? = null
		set(listener)
		{
			field = listener

			refreshClickable()
		}

	init
	{
		isClickable = true

		isLongClickable = false
	}

	override fun onFinishInflate()
	{
		// as? leaves a missing or differently typed child null, and update then skips that view.
		imageViewPreview = findViewById<View>(R.id.bc_image_preview) as? ImageView

		iconPlay = findViewById<View>(R.id.bc_ic_play) as? ImageView

		textViewTitle = findViewById<View>(R.id.bc_text_title) as? TextView

		textViewInfo = findViewById<View>(R.id.bc_text_info) as? TextView

		iconNew = findViewById<View>(R.id.bc_icon_new) as? ImageView

		iconRating = findViewById<View>(R.id.bc_icon_rating) as? ImageView

		iconHd = findViewById<View>(R.id.bc_icon_hd) as? ImageView

		super.onFinishInflate()
	}

	override fun onAttachedToWindow()
	{
		super.onAttachedToWindow()

		imageViewPreview?.loadCoil(imageUrl)
	}

	override fun onDetachedFromWindow()
	{
		// clean up
		imageViewPreview?.loadCoil(null)

		super.onDetachedFromWindow()
	}

	fun update(item: OnDemandItem?)
	{
		imageViewPreview?.let { imageViewPreview ->

			imageUrl = item?.imageUrl

			imageViewPreview.loadCoil(imageUrl)
		}

		iconPlay?.apply {

			visibility = if (item?.hasTrailer == true) View.VISIBLE else View.GONE
		}

		val hasSubTitle: Boolean = item?.subTitle?.isNotBlank() == true

		val title: String? = item?.title

		textViewTitle?.apply {

			// A non-blank subtitle limits the title to one line; otherwise it may wrap to two.
			maxLines = if (hasSubTitle) 1 else 2

			if (text != title) text = title
		}

		// A null item passes -1 as the genre id.
		val info: String? = OnDemandOverseer.getGenreName(item?.genreId ?: -1)

		textViewInfo?.apply {

			if (text != info) text = info
		}

		// Bit 0x200 shows iconNew and bit 0x400 shows iconHd; a null item hides both.
		val flags: Int = item?.flags ?: 0

		iconNew?.apply {

			visibility = if (flags and 0x200 != 0) View.VISIBLE else View.GONE
		}

		iconHd?.apply {

			visibility = if (flags and 0x400 != 0) View.VISIBLE else View.GONE
		}

		iconRating?.apply {

			// Ratings 1 to 4 pick a drawable; 0, a null item or any other value such as 5 hides
			// the icon.
			val drawable: Drawable? = when (item?.rating ?: 0)
			{
				1 -> ResourcesCompat.getDrawable(resources, R.drawable.ic_rating_lvl_1, null)

				2 -> ResourcesCompat.getDrawable(resources, R.drawable.ic_rating_lvl_2, null)

				3 -> ResourcesCompat.getDrawable(resources, R.drawable.ic_rating_lvl_3, null)

				4 -> ResourcesCompat.getDrawable(resources, R.drawable.ic_rating_lvl_4, null)

				else -> null
			}

			if (drawable != null)
			{
				setImageDrawable(drawable)

				visibility = View.VISIBLE
			}
			else visibility = View.GONE
		}

		itemId = item?.id ?: -1

		refreshClickable()
	}

	private fun refreshClickable()
	{
		// Long clicks stay off in both branches.
		if ((itemId != -1L) && (onDemandItemClickListener != null))
		{
			isClickable = true

			isLongClickable = false
		}
		else
		{
			isClickable = false

			isLongClickable = false
		}
	}

	override fun performClick(): Boolean
	{
		// Without a listener or an item, the normal View click handling runs.
		val listener = onDemandItemClickListener ?: return super.performClick()

		if (itemId == -1L) return super.performClick()

		listener.onDemandItemClicked(itemId)

		// The click sound and the accessibility event are sent here because this path returns
		// without calling super.performClick.
		playSoundEffect(SoundEffectConstants.CLICK)

		sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED)

		return true
	}
}

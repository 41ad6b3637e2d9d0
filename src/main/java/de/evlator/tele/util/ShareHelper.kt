/*
 * Builds a short share text for a viewable item and hands it to the system share chooser.
 * doShareViewable puts together a header, the title, detail lines and a link ending in the item
 * id. It trims the result toward 140 characters and passes it to doShareText. doShareText wraps
 * the text in a plain-text ACTION_SEND chooser and shows a toast when sharing cannot happen.
 */
package de.evlator.tele.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.widget.Toast

import de.evlator.tele.broadcast.Broadcast
import de.evlator.tele.onDemand.OnDemandItem
import de.evlator.tele.onDemand.OnDemandOverseer
import de.evlator.tele.session.Session
import de.evlator.tele.ui.IViewableItem
import de.jalvevia.R

object ShareHelper {

	/**
	 * Shows a share dialog.<br></br>
	 *
	 */
	@JvmStatic
	fun doShareViewable(
		ctx: Context,
		item: IViewableItem?,
	) {
		if (item == null) {
			return
		}
		val text = StringBuilder()
		if (item is OnDemandItem) {
			text.append(ctx.getString(R.string.textShare02))
			// count marks where the title starts, right after the header; the trimming below uses
			// it to locate the title.
			var count = text.length
			if (item.title != null) {
				text.append(item.title).append("\n")
			}
			val genreName = OnDemandOverseer.getGenreName(item.genreId)
			if (!genreName.isNullOrBlank()) {
				text.append(genreName).append("\n")
			}
			text.append(ctx.getString(R.string.user_agent_url_on_demand_detail_share)).append(item.id)
			// Too long: drop the start of the header first, then shorten the title
			var total = text.length
			if (total > 140) {
				// Deleting six leading characters shifts everything left, so count drops by the
				// same amount to keep pointing at the title.
				total = text.delete(0, 6).length
				count -= 6
			}
			// Replaces the tail of the title with one ellipsis so the text ends at 140: with count
			// 10, a 50-character title and total 160, the range 39 to 60 (21 characters) becomes
			// one character, leaving 140.
			if (total > 140) {
				// Front Part Of Title
				text.replace((item.title?.length ?: 0) + count + 140 - total - 1, count + (item.title?.length ?: 0), TextLayoutHelper.ELLIPSIS_SEQ)
			}
		} else if (item is Broadcast) {
			val channel = Session.getChannelById(item.channelId)
			val header = ctx.getString(R.string.textShare01)
			text.append(header)
			var count = text.length
			if (!item.titleClean.isNullOrBlank()) {
				text.append(item.titleClean).append('\n')
			}
			text.append(item.normalizedDateYearString).append('\n')
			text.append(item.normalizedTimeString).append(" Uhr\n")
			if (channel != null) {
				if (!channel.nameClean.isNullOrBlank()) {
					text.append(channel.nameClean).append('\n')
				}
			}
			text.append(ctx.getString(R.string.user_agent_url_broadcast_detail_share)).append(item.id)
			// Too long: drop the start of the header first, then shorten the title
			var total = text.length
			if (total > 140) {
				total = text.delete(0, 6).length
				count -= 6
			}
			// Same trimming as the on-demand branch, measured on the cleaned title.
			if (total > 140) {
				// Front Part Of Title
				text.replace((item.titleClean?.length ?: 0) + count + 140 - total - 1, count + (item.titleClean?.length ?: 0), TextLayoutHelper.ELLIPSIS_SEQ)
			}
		}
		// Items of any other type leave the text empty, so nothing is shared and no toast appears.
		if (text.isNotEmpty()) {
			doShareText(ctx, text.toString())
		}
	}

	/**
	 * Shows a share dialog.<br></br>
	 *
	 */
	@JvmStatic
	fun doShareText(
		ctx: Context,
		text: String?,
	) {
		if (!text.isNullOrBlank()) {
			try {
				// If no activity can handle the chooser intent, ActivityNotFoundException is
				// caught and a toast is shown instead.
				ctx.startActivity(
					Intent.createChooser(
							Intent().apply {
								action = Intent.ACTION_SEND
								putExtra(Intent.EXTRA_TEXT, text)
								type = "text/plain"
							}, ctx.getString(R.string.share_header)
					)
				)
			} catch (exception: ActivityNotFoundException) {
				exception.printStackTrace()
				Toast.makeText(ctx, ctx.getString(R.string.share_error_no_app), Toast.LENGTH_SHORT).show()
			}
		} else {
			// Null or blank text never opens the chooser.
			Toast.makeText(ctx, ctx.getString(R.string.share_error_no_text), Toast.LENGTH_SHORT).show()
		}
	}
}

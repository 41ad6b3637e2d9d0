/*
 * Read-only contract for a displayable item. It exposes ids, timing, texts, images, credits,
 * ratings and flag bits, plus lists of rebroadcasts, episodes and on-demand offers. Boolean
 * has-methods sit beside the matching list getters.
 */
package de.evlator.tele.ui

import de.evlator.tele.broadcast.FollowerBroadcast
import de.evlator.tele.onDemand.OfferItem

interface IViewableItem {
	fun get_Id(): Long

	fun get_duration(): Int

	fun get_channelId(): Int

	fun get_time(): Int

	fun get_description(): String?

	fun get_subTitle(): String?

	fun get_image(): String?

	fun get_imageDetail(): String?

	fun get_actors(): String?

	fun get_titleClean(): String?

	fun get_flags(): Int

	fun get_hasBroadcasts(): Boolean

	fun get_hasResolutions(): Boolean

	fun get_languages(): List<String>?

	fun get_resolutions(): List<String>?

	fun get_hasValidTrailer(): Boolean

	fun get_hasExtras(): Boolean

	fun get_hasMoreEpisodes(): Boolean


	fun get_hasRebroadcasts(): Boolean

	fun get_broadcastsList(): List<Long>?

	fun get_onDemandRentList(): List<OfferItem>?

	fun get_onDemandBuyList(): List<OfferItem>?

	fun get_onDemandStreamList(): List<OfferItem>?

	fun get_originalTitle(): String?

	fun get_extra(): String?

	fun get_apaId(): String?

	fun get_director(): String?

	fun get_reBroadcastList(): List<FollowerBroadcast>?

	fun get_moreEpisodesList(): List<FollowerBroadcast>?

	fun get_hasLanguages(): Boolean

	fun _hasVodOffersForType(
		id: String?
	): Boolean

	fun get_hasAnyVodOffers(): Boolean

	fun get_rating(): Int

	fun get_ratingFun(): Int

	fun get_ratingThrill(): Int

	fun get_ratingLevel(): Int

	fun get_ratingAction(): Int

	fun get_uskRating(): String?

	companion object {
		// Each flag is a single bit, combined with the others in the value from get_flags. Test
		// one with flags and FLAG == FLAG; for example 513 means new and tip.
		const val FLAG_IS_TIP: Int = 1
		const val FLAG_IS_OMU: Int = 2
		const val FLAG_IS_STEREO: Int = 4
		const val FLAG_IS_DOLBY: Int = 8
		const val FLAG_IS_SUBTITLE: Int = 16
		const val FLAG_IS_LIVE: Int = 32
		const val FLAG_IS_WIDESCREEN: Int = 64
		const val FLAG_IS_BLACK_WHITE: Int = 128
		const val FLAG_IS_DUAL_CHANNEL: Int = 256
		const val FLAG_IS_NEW: Int = 512
		// Audio comment and HDTV are listed out of numeric order: HDTV is bit 1024 and audio
		// comment is bit 2048.
		const val FLAG_IS_AUDIO_COMMENT: Int = 2048
		const val FLAG_IS_HDTV: Int = 1024
		const val FLAG_HAS_REBROADCAST: Int = 4096
		const val FLAG_HAS_GALLERY: Int = 8192
		const val FLAG_IS_PARTIAL: Int = 16384
		const val FLAG_IS_PLACEHOLDER: Int = 32768
		const val FLAG_IS_VPS: Int = 65536
		const val FLAG_IS_TMP_APA: Int = 131072


		// Id value reserved for having no id.
		const val NO_ID: Long = -1
	}
}

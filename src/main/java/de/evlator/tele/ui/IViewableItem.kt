package de.evlator.tele.ui

import de.evlator.tele.broadcast.FollowerBroadcast
import de.evlator.tele.onDemand.OfferItem

/**
 * Common read view over list items. Members keep their underscore names as declared.
 */
interface IViewableItem {
	val _Id: Long

	val _duration: Int

	val _channelId: Int

	val _time: Int

	val _description: String?

	val _subTitle: String?

	val _image: String?

	val _actors: String?

	val _titleClean: String?

	val _flags: Int

	val _hasBroadcasts: Boolean

	val _hasResolutions: Boolean

	val _languages: MutableList<String?>?

	val _resolutions: MutableList<String?>?

	val _hasValidTrailer: Boolean

	val _hasExtras: Boolean

	val _hasMoreEpisodes: Boolean


	val _hasRebroadcasts: Boolean

	val _broadcastsList: MutableList<Long?>?

	val _onDemandRentList: MutableList<OfferItem?>?

	val _onDemandBuyList: MutableList<OfferItem?>?

	val _onDemandStreamList: MutableList<OfferItem?>?

	val _originalTitle: String?

	val _extra: String?

	val _apaId: String?

	val _director: String?

	val _reBroadcastList: MutableList<FollowerBroadcast?>?

	val _moreEpisodesList: MutableList<FollowerBroadcast?>?

	val _hasLanguages: Boolean

	fun _hasVodOffersForType(
		id: String?
	): Boolean

	val _hasAnyVodOffers: Boolean

	val _rating: Int

	val _ratingFun: Int

	val _ratingThrill: Int

	val _ratingLevel: Int

	val _ratingAction: Int

	val _uskRating: String?

	companion object {
		// Each flag is a distinct bit combined in _flags. Test one with (_flags and FLAG) != 0.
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
		// AUDIO_COMMENT (2048) and HDTV (1024) appear out of numeric order, but their bits do not
		// overlap.
		const val FLAG_IS_AUDIO_COMMENT: Int = 2048
		const val FLAG_IS_HDTV: Int = 1024
		const val FLAG_HAS_REBROADCAST: Int = 4096
		const val FLAG_HAS_GALLERY: Int = 8192
		const val FLAG_IS_PARTIAL: Int = 16384
		const val FLAG_IS_PLACEHOLDER: Int = 32768
		const val FLAG_IS_VPS: Int = 65536
		const val FLAG_IS_TMP_APA: Int = 131072


		// -1 stands for no id in Long id fields such as _Id.
		const val NO_ID: Long = -1
	}
}

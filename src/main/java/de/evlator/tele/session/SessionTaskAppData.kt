/*
 * Reads the app-data JSON object from SessionHandler.urlAppData and writes genres, channels,
 * channel groups, image base paths and the alternative EPG request URL and query into the
 * AppStartData it was given. onProcess walks the top-level properties, hands the three arrays to
 * readGenres, readChannels and readChannelGroups, and skips unknown names. After the object is
 * closed, it derives an image base URI, resolves the channel and genre base paths against it, and
 * prefixes relative image file names with them. If the reply does not open with an object, only
 * processingError and its message are set and data is left unchanged.
 */
package de.evlator.tele.session

import android.net.Uri
import android.util.Log
import de.evlator.jsonx.JsonException
import de.evlator.jsonx.JsonReader
import de.evlator.jsonx.optJSONObject
import de.evlator.tele.model.Channel
import de.evlator.tele.model.ChannelGroup
import de.evlator.tele.model.Genre
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import org.json.JSONException

/**
 * spezieller Task: liest lediglich die App-Daten ein
 */
internal class SessionTaskAppData(val data: SessionHandler.AppStartData) : AbstractClientTask() {
	// [Data]Request-URL
	@Throws(MalformedURLException::class)
	override fun buildURL() = URL(SessionHandler.urlAppData)

	// Daten verarbeiten
	@Throws(JsonException::class, IOException::class, JSONException::class)
	override fun onProcess(reader: JsonReader) {
		// JSON-Objekt lesen...
		if (reader.optBeginObject()) {
			// These lists are appended to with +=, so if a key such as "genres" appears twice,
			// both arrays end up in the result.
			val tmpGenres     = ArrayList<Genre>()
			val tmpChannels   = ArrayList<Channel>()
			val tmpSearches   = ArrayList<ChannelGroup>()
			// These stay null when their key is missing or optString(null) returns null, and later
			// steps treat null and blank alike.
			var tmpChannelBP: String? = null
			var tmpGenreBP  : String? = null
			var tmpImageSrv : String? = null
			var tmpAltEpgDRU: String? = null
			var tmpAltEpgDRU_QS: String? = null

			// ...mit Elementen besetzen...
			while (reader.hasNext()) {
				val name = reader.nextName()

				when (name) {
					PROP_IMAGE_SERVER           -> tmpImageSrv   = reader.optString(null)
					PROP_CHANNEL_BASE_PATH      -> tmpChannelBP  = reader.optString(null)
					PROP_GENRES                 -> tmpGenres     += readGenres(reader)
					PROP_ALT_DATA_REQUEST_URL   -> tmpAltEpgDRU  = reader.optString(null)
					PROP_GENRE_BASE_PATH        -> tmpGenreBP    = reader.optString(null)
					PROP_CHANNEL_GROUPS         -> tmpSearches   += readChannelGroups(reader)
					PROP_CHANNELS               -> tmpChannels   += readChannels(reader)
					PROP_ALT_DATA_REQUEST_URL_QS -> tmpAltEpgDRU_QS = reader.optString(null)

					else -> {
						// trotzdem verarbeiten!
						logMe("unknown element = $name found in SessionTaskAppData")
						// Skipping the unknown value keeps the reader positioned at the next name,
						// so the loop can go on reading.
						reader.skipValue()
					}
				}
			}

			// JSON-Objekt verlassen
			reader.endObject()

			// wenn nicht explizit eine Bild-URL angegeben wurde, baue sie aus der REQUEST-URL zusammen...
			val imgBasePath = if (!tmpImageSrv.isNullOrBlank()) {
				Uri.parse(tmpImageSrv).run {
					if (scheme.isNullOrBlank())
						Uri.parse("http://$tmpImageSrv")
					else
						this
				}
			} else {
				// Fallback: the request URL with its path, query and fragment cleared, which
				// leaves only the scheme and authority as the image base.
				Uri.parse(getUrl().toString()).buildUpon().path(null).query(null).fragment(null).build()
			}

			// ...Pfad für Channel-Bilder...
			tmpChannelBP = if (!tmpChannelBP.isNullOrBlank()) {
				// Only http and https count as absolute. Any other scheme, or none, is treated as
				// a path and set on imgBasePath, replacing its path, so "/logos/" becomes the
				// image base with path "/logos/".
				if (!Uri.parse(tmpChannelBP).let { "http".equals(it.scheme, true) || "https".equals(it.scheme, true) })
					imgBasePath.buildUpon().path(tmpChannelBP).build().toString()
				else
					tmpChannelBP
			} else
				imgBasePath.toString()

			// Parameter vervollständigen
			if (!tmpChannelBP.isNullOrBlank())
				// Joining is plain string concatenation with no separator, so base path "/logos/"
				// and file "a.png" give ".../logos/a.png". File names that are already http or
				// https URLs, and blank ones, are left as they are.
				for (channel in tmpChannels)
					// Each channel and each genre has two image slots, 0 and 1, and both are
					// resolved.
					for (size in 0..1) {
						val tmpImage = channel.getImageFileName(size)

						if (!tmpImage.isNullOrBlank() && !Uri.parse(tmpImage).let { "http".equals(it.scheme, true) || "https".equals(it.scheme, true) })
							channel.setImageFile(size, tmpChannelBP + tmpImage)
					}

			// ...Pfad für Genre-Bilder...
			tmpGenreBP = if (!tmpGenreBP.isNullOrBlank()) {
				if (!Uri.parse(tmpGenreBP).let { "http".equals(it.scheme, true) || "https".equals(it.scheme, true) })
					imgBasePath.buildUpon().path(tmpGenreBP).build().toString()
				else
					tmpGenreBP
			} else
				imgBasePath.toString()

			// Parameter vervollständigen
			if (!tmpGenreBP.isNullOrBlank())
				for (genre in tmpGenres)
					for (size in 0..1) {
						val tmpImage = genre.getImageFileName(size)

						// Unlike the channel loop, only null names are skipped here, so a blank
						// but non-null genre image name also gets the base path put in front.
						if (tmpImage != null && !Uri.parse(tmpImage).let { "http".equals(it.scheme, true) || "https".equals(it.scheme, true) })
							genre.setImageFile(size, tmpGenreBP + tmpImage)
					}

			// Zusammengesammeltes in data ablegen
			data.outMessage             = errorMessage
			data.outAppDataGenres       = tmpGenres
			data.outAppDataChannels     = tmpChannels
			data.outAppDataChannelGroups = tmpSearches
			data.outDataRequestUrl      = tmpAltEpgDRU
			data.outDataRequestUrlQS    = tmpAltEpgDRU_QS
			data.outChannelBasePath     = tmpChannelBP
			data.outGenreBasePath       = tmpGenreBP

		} else {
			// offensichtlich Probleme bei der Verarbeitung
			processingError = true
			processingErrorMsg = "Error processing data"

			logMe("Error processing data in SessionTaskAppData")
		}
	}

	/**
	 * When optBeginArray reports false, this logs and returns an empty list. Array entries for
	 * which Genre.fromObject returns null are dropped, so the count can be smaller than the array
	 * length.
	 */
	@Throws(JsonException::class, IOException::class)
	private fun readGenres(reader: JsonReader): List<Genre> {
		if (reader.optBeginArray()) {
			val list = ArrayList<Genre>()

			while (reader.hasNext()) {
				Genre.fromObject(reader.optJSONObject())
					?.let { list.add(it) }
			}

			reader.endArray()

			logMe("Done reading genres, count = ${list.size}")

			return list
		}

		logMe("Error reading genres")

		return emptyList()
	}

	/**
	 * Works the same way as readGenres, using Channel.fromObject.
	 */
	@Throws(JsonException::class, IOException::class)
	private fun readChannels(reader: JsonReader): List<Channel> {
		if (reader.optBeginArray()) {
			val list = ArrayList<Channel>()

			while (reader.hasNext()) {
				Channel.fromObject(reader.optJSONObject())
					?.let { list.add(it) }
			}

			reader.endArray()

			logMe("Done reading channels, count = ${list.size}")

			return list
		}

		logMe("Error reading channels")

		return emptyList()
	}

	/**
	 * Works the same way as readGenres, using ChannelGroup.fromObject, and is fed from the
	 * "searchtypes" key.
	 */
	@Throws(JsonException::class, IOException::class)
	private fun readChannelGroups(reader: JsonReader): List<ChannelGroup> {
		if (reader.optBeginArray()) {
			val list = ArrayList<ChannelGroup>()

			while (reader.hasNext()) {
				ChannelGroup.fromObject(reader.optJSONObject())
					?.let { list.add(it) }
			}

			reader.endArray()

			logMe("Done reading channelGroups, count = ${list.size}")

			return list
		}

		logMe("Error reading channelGroups")

		return emptyList()
	}

	private companion object {
		// Länge des gemeinsamen Anfangs beider Strings
		private fun matchLength(s1: String, s2: String): Int {
			for (i in Math.min(s1.length, s2.length) downTo 1)
				if (s1.regionMatches(0, s2, 0, i))
					return i

			return 0
		}

		/**
		 * Writes only when DEBUG is loggable for this shared tag, so by default nothing is
		 * printed.
		 */
		private fun logMe(msg: String) {
			if (Log.isLoggable("Pit_SESSION_HANDLER", Log.DEBUG))
				Log.println(Log.DEBUG, "Pit_SESSION_HANDLER", msg)
		}

		private const val TAG                     = "SessionTaskAppData"
		private const val PROP_IMAGE_SERVER       = "imageServer"
		private const val PROP_CHANNEL_BASE_PATH  = "channelBasePath"
		private const val PROP_GENRES             = "genres"
		private const val PROP_GENRE_BASE_PATH    = "genreBasePath"
		private const val PROP_CHANNELS           = "channels"
		private const val PROP_CHANNEL_GROUPS     = "searchtypes"
		private const val PROP_ALT_DATA_REQUEST_URL = "epgDataUrl"
		private const val PROP_ALT_DATA_REQUEST_URL_QS = "epgDataQS"
	}
}

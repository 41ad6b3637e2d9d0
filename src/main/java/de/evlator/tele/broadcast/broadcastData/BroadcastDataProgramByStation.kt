/*
 * Fills one row per requested channel with that channel's broadcast list for one day, first from
 * the local database and then by remote requests in batches. obtain sets up the row arrays and
 * immediately runs loadFast; load runs loadFast if it has not yet run, then loops:
 * selectPendingChannels gathers unfinished channel ids into tmpChannelIds, ProgramByStationTask
 * requests them, and each returned channel is gap-filled with placeholders, stored in the database
 * and copied to every row with that id. outRows, outRowPositions and the outDone counter are the
 * shared state, and isDone compares outDone with inRowCount. Progress, failure and completion
 * reach the foreground through BroadcastFactory messages.
 */
package de.evlator.tele.broadcast.broadcastData

import android.os.Parcel

import de.evlator.httpx.HttpClientTask
import de.evlator.jsonx.JsonReader
import de.evlator.jsonx.getJSONArray
import de.evlator.tele.app.ContextProvider
import de.evlator.tele.broadcast.AbstractBroadcastTask
import de.evlator.tele.broadcast.Broadcast
import de.evlator.tele.broadcast.BroadcastChannel
import de.evlator.tele.broadcast.BroadcastFactory
import de.evlator.tele.broadcast.IBroadcastLoadDirectionAdapter
import de.evlator.tele.broadcast.IBroadcastTaskListener
import de.evlator.tele.database.Database
import de.evlator.tele.model.AppConfig
import de.evlator.tele.util.Helper
import de.evlator.tele.util.TimeUtil
import de.jalvevia.R

import java.net.MalformedURLException
import java.net.URL
import java.util.Arrays

import kotlin.jvm.JvmStatic

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class BroadcastDataProgramByStation : BroadcastData() {

	/**
	 * Uses "<=" so a counter at or past inRowCount reads as done.
	 */
	override fun isDone(): Boolean
		= inRowCount <= outDone

	// Befüllt die Zeilen mit den bereits in der Datenbank vorhandenen Sendern
	override fun loadFast(): Boolean {
		logMe("doLoadFastProgramByStation(...) start -> rowCount = $inRowCount | date = $inDay | alive = $alive")
		// iteriere alle Zeilen und finde einen passenden Broadcast in der Datenbank
		var foundOne = false
		// The result is looked up per channel id below; rows whose channel has no stored data stay
		// unset.
		val broadcastChannels = Database.findBroadcastChannels(inDay, inChannelIds)
		val rowCount = inRowCount
		for (i in 0 until rowCount) {
			// Wird die Row aktuell bearbeitet?
			if (-1 != outRowPositions!![i]) continue
			val channelById = inChannelIds[i]
			val broadcastList = broadcastChannels.get(channelById) ?: continue
			outRows!![i] = broadcastList
			// Finde den Index der Liste, an der wir anfangen zu zeichnen
			var pos = 0
			// Skips broadcasts that ended at or before inDate and stops at the first one still
			// running or starting later. Example: [0-100], [100-200], [200-300] with inDate 150
			// gives pos 1.
			if (inForDate) {
				for (b in broadcastList.broadcasts) {
					if (b.time < inDate) {
						if (b.timeEnd <= inDate) {
							pos++
							continue
						}
					}
					break
				}
			}
			outRowPositions!![i] = pos
			// Nicht als done zählen, wenn die Daten zwar vorhanden sind, aber übern Tagesablauf hinaus gehen
			if (!broadcastList.sparse) {
				outDone++
			}
			foundOne = true
			// Weitere Vorkommen in der Liste auch bitte setzen
			val length = inRowCount
			// Later rows with the same channel get the same list and position, so the outer loop
			// skips them when it reaches them.
			for (j in i + 1 until length) {
				if (channelById == inChannelIds[j]) {
					outRows!![j] = broadcastList
					outRowPositions!![j] = outRowPositions!![i]
					// Nicht als done zählen, wenn die Daten zwar vorhanden sind, aber übern Tagesablauf hinaus gehen
					if (!broadcastList.sparse) {
						outDone++
					}
				}
			}
		}
		// Keeps load from running this database pass a second time.
		outLoadFastDone = true
		logMe("doLoadFastProgramByStation(...) finished -> rowCount = $inRowCount | date = $inDay | alive = $alive | done = $outDone/$inRowCount")
		return foundOne
	}

	override fun load() {
		logMe("doLoadProgramByStation(...) start -> rowCount = $inRowCount | day = $inDay | alive = $alive")
		var somethingHappened = false
		if (!outLoadFastDone) {
			somethingHappened = loadFast()
		}
		// Returns without sending MSG_DATA_DONE once the instance is no longer alive.
		if (!alive) return
		if (somethingHappened) {
			BroadcastFactory.sendToForeground(this, BroadcastFactory.MSG_DATA_UPDATE, 0)
			somethingHappened = false
		}
		if (alive && outDone < inRowCount) {
			while (alive && outDone < inRowCount) {
				// The first channelsCount entries of tmpChannelIds hold the ids to request.
				var channelsCount = selectPendingChannels()
				logMe("doLoadProgramByStation(...) run -> $channelsCount // $outDone // $inRowCount | alive = $alive")
				if (channelsCount <= 0) break
				// Only a failure is forwarded, as MSG_DATA_FAILED with the task's error code;
				// finish and cancel are just logged.
				val taskListener: IBroadcastTaskListener = object : IBroadcastTaskListener {
					override fun onTaskFinished() {
						logMe("doLoadProgramByStation(...) onTaskFinished()")
					}

					override fun onTaskCancelled() {
						logMe("doLoadProgramByStation(...) onTaskCancelled()")
					}

					override fun onTaskFailed(errorCode: Int) {
						logMe("doLoadProgramByStation(...) onTaskFailed()")
						BroadcastFactory.sendToForeground(this@BroadcastDataProgramByStation, BroadcastFactory.MSG_DATA_FAILED, errorCode)
					}

				}
				val task = ProgramByStationTask(this, tmpChannelIds, channelsCount, taskListener)
				this.task = task
				logMe("doLoadProgramByStation(...) execute task")
				// The task's state and outArray are read directly after this call returns.
				task.execute(2, context = ContextProvider.anyContext)
				if (!alive) return
				this.task = null
				// Cancel or error ends load without MSG_DATA_DONE; failures reach the foreground
				// through the listener.
				if (task.isCancelled() || task.state == HttpClientTask.STATE_ERROR) return
				logMe("doLoadProgramByStation(...) processing data")
				val json = task.outArray
				task.reset()
				if (json != null) {
					for (x in 0 until json.length()) {
						try {
							// process object
							val ch = json.optJSONObject(x) ?: continue
							// A missing "id" throws, and the catch below skips this entry.
							val channelId = ch.getInt("id")

							// Use this channelId
							var rowIdx: Int
							rowIdx = 0
							// Finds the first row showing this channel; later duplicates are
							// filled after the channel is built.
							while (rowIdx < inRowCount) {
								if (channelId == inChannelIds[rowIdx]) break
								rowIdx++
							}
							// channelId ist nicht dabei, skip
							if (rowIdx == inRowCount) continue

							// Entferne die Channel Id aus der Liste der ausstehenden Channels
							var taskIdx = 0
							// Removes the id by shifting the tail left, so after all entries the
							// first channelsCount slots hold only ids the reply lacked. Example:
							// [5,7,9] with id 7 becomes [5,9,...] and a count of 2.
							while (taskIdx < channelsCount) {
								if (channelId == tmpChannelIds[taskIdx]) {
									System.arraycopy(tmpChannelIds, taskIdx + 1, tmpChannelIds, taskIdx, channelsCount - taskIdx - 1)
									channelsCount--
									break
								}
								taskIdx++
							}
							val broadcastChannel: BroadcastChannel
							val broadcastArr = ch.optJSONArray("broadcasts")
							if (broadcastArr != null && broadcastArr.length() > 0) {
								// create list
								val broadcastList = ArrayList<Broadcast>()
								val ch_id = inChannelIds[rowIdx]
								for (i in 0 until broadcastArr.length()) {
									val rawBroadcasts = broadcastArr.optJSONObject(i) ?: continue
									var json_str = rawBroadcasts.toString()
									// Entries that do not parse are dropped.
									val b = Broadcast.fromJsonString(json_str) ?: continue

									// Ist im JSON kein Channel vorhanden, wird der Channel der Zeile übernommen
									if (b.channelId == -1) {
										// With no channel in the JSON, the row's channel id is
										// used and also written under "n" into the kept JSON
										// string.
										b.channelId = ch_id
										// Schreibe den ChannelId in den JSON String
										val jb = JSONObject(json_str)
										jb.put("n", ch_id)
										json_str = jb.toString()
										b.tmpJsonString = json_str
									}
									broadcastList.add(b)
								}
								// Day end in seconds; while walking backwards it holds the start
								// of the following broadcast.
								var oldTimeEnd = inDay + 86400

								// Check for empty broadcastList -> add placeholder for the full day
								if (broadcastList.isEmpty()) {
									logMe("doLoadProgramByStation(...) found empty broadcastList for channelId = "
											+ ch_id + ", add placeholder with time = " + inDay
											+ ", timeEnd = " + oldTimeEnd)
									broadcastList.add(Broadcast.createPlaceHolderBroadcast(time = inDay, timeEnd = oldTimeEnd, channelId = ch_id))
								} else {
									// jetzt alle Gaps finden
									var j = broadcastList.size - 1
									// Walks backwards so inserting at j+1 leaves the indices still
									// to visit unchanged. Example: inDay 0 with [100-200],
									// [300-86400] gets 200-300 inserted after the first broadcast,
									// then 0-100 at the head.
									while (j >= 0) {
										// a ) Gaps in der Mitte
										if (broadcastList[j].timeEnd < oldTimeEnd) {
											val gapTime = broadcastList[j].timeEnd
											logMe("doLoadProgramByStation(...) found gap in broadcastList for channelId = "
													+ ch_id + ", add placeholder with time = "
													+ gapTime + ", timeEnd = " + oldTimeEnd)
											broadcastList.add(j + 1,
													Broadcast.createPlaceHolderBroadcast(
															time = broadcastList[j].timeEnd, timeEnd = oldTimeEnd,
															channelId = ch_id))
										}
										oldTimeEnd = broadcastList[j].time
										j--
									}

									// b) Gap am Anfang
									if (oldTimeEnd > inDay) {
										logMe("doLoadProgramByStation(...) found gap in broadcastList for channelId = "
												+ ch_id + ", add placeholder with time = "
												+ inDay + ", timeEnd = " + oldTimeEnd)
										broadcastList.add(0,
												Broadcast.createPlaceHolderBroadcast(time = inDay, timeEnd = oldTimeEnd, channelId = ch_id))
									}
								}

								// Links each broadcast to its successor after the placeholders are
								// inserted, so the chain includes them.
								for (i in 1 until broadcastList.size) {
									broadcastList[i - 1].setAfter(broadcastList[i])
								}
								broadcastChannel = BroadcastChannel(ch_id, false)
								broadcastChannel.broadcasts = broadcastList
							} else {
								// An absent or empty "broadcasts" array gives a channel with no
								// broadcasts; it receives a full-day placeholder after the
								// database write.
								broadcastChannel = BroadcastChannel(inChannelIds[rowIdx], false)
							}

							// Hier anfangen, ggf. wird ab hier gezeichnet
							outRows!![rowIdx] = broadcastChannel
							var startPos = 0
							if (inForDate) {
								for (broadcast in broadcastChannel.broadcasts) {
									if (broadcast.time < inDate) {
										if (broadcast.timeEnd <= inDate) {
											startPos++
											continue
										}
									}
									break
								}
							}
							outRowPositions!![rowIdx] = startPos

							// write broadcast channel to db
							if (Database.addBroadcastChannelForDay(broadcastChannel, inDay)) {
								Database.updateDay(inDay, channelId, false)
							}

							// add missing empty entry for full day
							if (broadcastChannel.broadcasts.size == 0) {
								logMe("doLoadProgramByStation(...) missing broadcastList for channelId = "
										+ channelId + ", add placeholder with time = " +
										inDay + " for full day")
								broadcastChannel.broadcasts.add(Broadcast.createPlaceHolderBroadcast(time = inDay,
										timeEnd = inDay + 86400, channelId = channelId))
							}
							// A fetched row counts as done whether or not it is sparse.
							outDone++

							// Weitere Vorkommen in der Liste auch bitte setzen
							val channelById = broadcastChannel.channelId
							val rowCount = inRowCount
							// Copies the same channel and start position to every later row with
							// this id, counting each one.
							for (k in rowIdx + 1 until rowCount) {
								if (inChannelIds[k] == channelById) {
									outRows!![k] = broadcastChannel
									outRowPositions!![k] = startPos
									outDone++
								}
							}
							somethingHappened = true
						} catch (e: Throwable) {
							e.printStackTrace()
							continue
						}
					} // for all channelsinfo-entries

					// Create placeholder for missing pairs
					run {
						// The ids left in tmpChannelIds were requested but not answered; their
						// rows get an unstored full-day placeholder and are counted done, so they
						// are not selected again.
						var j = 0
						while (j < channelsCount) {
							val channelId = tmpChannelIds[j]
							logMe("doLoadProgramByStation(...) missing broadcastChannel for channelId = "
									+ channelId + ", add placeholder with time = " + inDay + " for full day")
							val broadcastChannel = BroadcastChannel(channelId, false)
							broadcastChannel.broadcasts.add(Broadcast.createPlaceHolderBroadcast(time = inDay, timeEnd = inDay + 86400,
									channelId = channelId))
							val rowCount = inRowCount
							for (k in 0 until rowCount) {
								if (outRowChannelIds!![k] == channelId) {
									outRows!![k] = broadcastChannel
									outRowPositions!![k] = 0
									outDone++
									somethingHappened = true
								}
							}
							j++
						}
					} // for all tmp channelIds
				} // json is not null

				if (somethingHappened) {
					BroadcastFactory.sendToForeground(this, BroadcastFactory.MSG_DATA_UPDATE, 0)
					somethingHappened = false
				}
			} // ENDE WHILE
		} // (outDone < inRowCount)

		// done
		logMe("doLoadProgramByStation(...) finished -> $outDone / $inRowCount | day = $inDay | alive = $alive")
		// Also sent when selectPendingChannels finds nothing more to load.
		BroadcastFactory.sendToForeground(this, BroadcastFactory.MSG_DATA_DONE, 0)
	}

	/**
	 * Writes inDate, the forDate byte and the channel ids in the order createInstanceFromParcel
	 * reads them back.
	 */
	override fun writeToParcel(out: Parcel, flags: Int) {
		super.writeToParcel(out, flags)
		out.writeInt(inDate)
		out.writeByte(if (inForDate) 1.toByte() else 0)
		writeIntArray(out, inChannelIds)
	}

	override fun toString(): String {
		val day = inDay
		val channels = java.util.Arrays.toString(inChannelIds)
		return """
                 type:programByStation
                 day:$day
                 channels:$channels
                 """.trimIndent()
	}

	/**
	 * Returns how many channel ids it placed in tmpChannelIds, or 0 when not alive or every row is
	 * done. A row is pending if its position is -1, its channel is null or its channel is sparse,
	 * and an id is added only once per batch.
	 */
	private fun selectPendingChannels(): Int {
		if (!alive || outDone == inRowCount) return 0
		val maxPending = Math.min(inRowsPerRequest, inRowCount - outDone)
		tmpChannelIds = Helper.newAlignedIfTooSmall(tmpChannelIds, maxPending)
		var count = 0
		var loadDirection = 0
		var adapterPending = false
		val adapter: IBroadcastLoadDirectionAdapter? = loadDirectionAdapter
		if (adapter != null) {
			// The mask makes a negative result non-negative, and the value is then clamped to
			// inRowCount; a result of 0 selects the plain scan below.
			loadDirection = adapter.calculateLoadDirection(this) and 0x7FFFFFFF
			adapterPending = loadDirection != 0
			loadDirection = Math.min(inRowCount, Math.max(0, loadDirection))
		}
		if (adapterPending) {
			// Grows outward from the adapter's row, checking one row above and one below per step,
			// so the rows nearest that row are requested first. Both indices start on the same
			// row, and the duplicate check adds it only once.
			var idxTop = loadDirection
			var idxBottom = idxTop
			while ((idxTop >= 0 || idxBottom < inRowCount) && count < inRowsPerRequest) {
				if (idxTop >= 0) {
					val broadcastChannel = outRows!![idxTop]
					// hier ist ein Kanal, der nicht fertig ist
					if (-1 == outRowPositions!![idxTop] || broadcastChannel == null || broadcastChannel.sparse) {
						// add channel if pending
						val channelId = inChannelIds[idxTop]
						var pending = true
						run {
							var i = 0
							while (i < count) {
								if (tmpChannelIds[i] == channelId) {
									pending = false
									break
								}
								i++
							}
						}
						if (pending) {
							tmpChannelIds[count] = channelId
							count++
						}
					}
				}
				if (idxBottom < inRowCount && count < inRowsPerRequest) {
					val broadcastChannel = outRows!![idxBottom]
					// hier ist ein Kanal, der nicht fertig ist
					if (-1 == outRowPositions!![idxBottom] || broadcastChannel == null || broadcastChannel.sparse) {
						// add channel if pending
						val channelId = inChannelIds[idxBottom]
						var pending = true
						var i = 0
						while (i < count) {
							if (tmpChannelIds[i] == channelId) {
								pending = false
								break
							}
							i++
						}
						if (pending) {
							tmpChannelIds[count] = channelId
							count++
						}
					}
				}
				idxTop--
				idxBottom++
			}
		} else {
			// first fill upwards
			var idxBottom = loadDirection
			while (idxBottom < inRowCount && count < inRowsPerRequest) {
				val broadcastChannel = outRows!![idxBottom]
				// hier ist ein Kanal, der nicht fertig ist
				if (-1 == outRowPositions!![idxBottom] || broadcastChannel == null || broadcastChannel.sparse) {
					// add channel if pending
					val channelId = inChannelIds[idxBottom]
					var pending = true
					var i = 0
					while (i < count) {
						if (tmpChannelIds[i] == channelId) {
							pending = false
							break
						}
						i++
					}
					if (pending) {
						tmpChannelIds[count] = channelId
						count++
					}
				}
				idxBottom++
			}
			// then downwards
			var idxTop = loadDirection - 1
			while (idxTop >= 0 && count < inRowsPerRequest) {
				val broadcastChannel = outRows!![idxTop]
				// hier ist ein Kanal, der nicht fertig ist
				if (-1 == outRowPositions!![idxTop] || broadcastChannel == null || broadcastChannel.sparse) {
					// add channel if pending
					val channelId = inChannelIds[idxTop]
					var pending = true
					var i = 0
					while (i < count) {
						if (tmpChannelIds[i] == channelId) {
							pending = false
							break
						}
						i++
					}
					if (pending) {
						tmpChannelIds[count] = channelId
						count++
					}
				}
				idxTop--
			}
		}
		return count
	}

	/**
	 * Builds the request from the first channelCount ids and keeps the parsed JSON array for load
	 * to read.
	 */
	private class ProgramByStationTask(val data: BroadcastDataProgramByStation, val inChannelsIds: IntArray, val channelCount: Int, listener: IBroadcastTaskListener? = null) : AbstractBroadcastTask(listener) {

		var outArray: JSONArray? = null

		@Throws(MalformedURLException::class, JSONException::class)
		override fun buildURL(): URL {
			// create data
			val json = JSONObject()
			// Sorts the caller's array in place, so tmpChannelIds is reordered too; load only
			// searches it, so the order does not matter there.
			if (channelCount > 1) {
				Arrays.sort(inChannelsIds, 0, channelCount)
			}
			json.put("date", data.inDay)
			val channels = JSONArray()
			for (i in 0 until this.channelCount) {
				channels.put(inChannelsIds[i])
			}
			json.put("channels", channels)
			// create URL
			val context = ContextProvider.anyContext
			val reqUrl = data.inDataRequestUrl
			// A null or blank inDataRequestUrl uses the URL format from resources; otherwise the
			// given URL is used together with inDataRequestUrlQS.
			return when {
				reqUrl.isNullOrBlank() -> formatUrl(context.getString(R.string.user_agent_url_format),
						context.getString(R.string.user_agent_uri_broadcastdata_onair),
						Helper.toMap("data", json.toString()))!!
				else -> formatUrl(data.inDataRequestUrl,
						context.getString(R.string.user_agent_uri_broadcastdata_onair),
						Helper.toMap("data", json.toString()),
						data.inDataRequestUrlQS)!!
			}
		}

		/**
		 * A reply that cannot be read as an array sets processingError and leaves outArray null.
		 */
		override fun onProcess(reader: JsonReader) {
			try {
				outArray = reader.getJSONArray()
			} catch (e: Throwable) {
				e.printStackTrace()
				processingError = true
			}
		}

	}

	companion object {

		const val TAG = "BroadcastDataProgramByStation"

		/**
		 * Builds an instance that already holds the database rows, because apply runs loadFast
		 * before the instance is returned.
		 */
		@JvmStatic
		fun obtain(date: Int, localDate: Boolean = false, forDate: Boolean = false, channelIds: IntArray, channelIdsLength: Int = channelIds.size): BroadcastDataProgramByStation =
				BroadcastDataProgramByStation().run {
					// A configured value of 0 or less means no limit on the batch size.
					inRowsPerRequest = AppConfig.rowsPerRequest.let { if (it <= 0) Int.MAX_VALUE else it }
					// copyOf truncates the ids to channelIdsLength, or pads them with 0 when the
					// length is larger.
					inChannelIds = channelIds.copyOf(channelIdsLength)
					outRowChannelIds = inChannelIds
					// -1 marks every row as not yet filled.
					outRowPositions = IntArray(channelIdsLength) { _ -> -1 }
					outRows = kotlin.arrayOfNulls(channelIdsLength)
					inRowCount = channelIdsLength
					inForDate = forDate
					// inDate is mapped from local time when requested; inDay is aligned from the
					// mapped inDate.
					inDate = if (localDate) TimeUtil.mapTimeByFieldsFromLocalToRemote(date) else date
					inDay = TimeUtil.alignRemoteDay(inDate)
					inType = TYPE_PROGRAM_BY_STATION
					alive = true
					addDataRequestExtras(this) as BroadcastDataProgramByStation
				}.apply { loadFast() }

		@JvmStatic
		fun createInstanceFromParcel(source: Parcel): BroadcastDataProgramByStation {
			// Passes localDate as false because the stored inDate was already mapped when the
			// instance was first built.
			return obtain(source.readInt(), false, source.readByte().toInt() == 1, BroadcastData.createIntArray(source))
		}
	}

}

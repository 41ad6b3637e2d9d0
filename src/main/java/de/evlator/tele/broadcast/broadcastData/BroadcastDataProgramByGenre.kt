/*
 * Loads, in batches, the broadcasts of one genre for a list of channels and builds the row arrays
 * that a foreground consumer reads. obtain checks the genre and the channel list and sets up the
 * state. load then takes up to inRowsPerRequest pending ids from inUseChannelIds and runs a
 * ProgramByGenreTask that posts them as JSON and keeps the returned array. It marks each answered
 * or missing channel with -1 and counts it in outDone. After each batch with new rows, the rows
 * are sorted and published under the instance lock, and an update message is sent.
 */
package de.evlator.tele.broadcast.broadcastData

import android.content.Context
import android.os.Parcel

import de.evlator.httpx.HttpClientTask
import de.evlator.jsonx.JsonReader
import de.evlator.jsonx.getJSONArray
import de.evlator.tele.app.ContextProvider
import de.evlator.tele.broadcast.AbstractBroadcastTask
import de.evlator.tele.broadcast.Broadcast
import de.evlator.tele.broadcast.BroadcastChannel
import de.evlator.tele.broadcast.BroadcastFactory
import de.evlator.tele.broadcast.IBroadcastTaskListener
import de.evlator.tele.model.AppConfig
import de.evlator.tele.util.Helper
import de.evlator.tele.util.TimeUtil
import de.jalvevia.R

import java.net.URL
import java.util.Arrays

import org.json.JSONArray
import org.json.JSONObject

internal class BroadcastDataProgramByGenre : BroadcastData() {

	/**
	 * Sends one batch of channel ids, taking the date and genre from the owning data object, so
	 * both must be set before execute.
	 */
	private class ProgramByGenreTask(val data: BroadcastDataProgramByGenre, val inChannelIds: IntArray, listener: IBroadcastTaskListener? = null) : AbstractBroadcastTask(listener) {

		var outArray: JSONArray? = null

		override fun buildURL(): URL {
			val data = JSONObject()
			data.put("date", this.data.inDate)
			data.put("genre", this.data.inGenreId)

			// The ids are sorted in place, so the request lists channels in ascending order
			// whatever order the batch was built in.
			if (inChannelIds.size > 1) {
				Arrays.sort(inChannelIds, 0, inChannelIds.size)
			}

			val channels = JSONArray()
			for (i in inChannelIds) {
				channels.put(i)
			}
			data.put("channels", channels)

			val context: Context = ContextProvider.anyContext
			// With no configured request URL, the default format resource is used; otherwise the
			// configured base and its extra query string are used. Both branches put the whole
			// JSON request under a single "data" parameter.
			if (this.data.inDataRequestUrl.isNullOrBlank()) {
				val url = context.getString(R.string.user_agent_url_format)
				val path = context.getString(R.string.user_agent_uri_broadcastdata_onair)
				val params = Helper.toMap("data", data.toString())
				return formatUrl(url, path, params)!!
			} else {
				val url = this.data.inDataRequestUrl
				val path = context.getString(R.string.user_agent_uri_broadcastdata_onair)
				val params = Helper.toMap("data", data.toString())
				return formatUrl(url, path, params, this.data.inDataRequestUrlQS)!!
			}
		}

		/**
		 * On a parse failure, processingError is set and outArray stays null; load then treats
		 * every channel in the batch as missing.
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

	/**
	 * Every requested channel counts once it is handled, whether or not it returned matching
	 * broadcasts.
	 */
	override fun isDone(): Boolean = inRowCount <= outDone

	override fun load() {
		logMe("doLoadProgramByGenre(...) start -> rowCount = $inRowCount | alive = $alive")
		// Here loadFast only sets its flag and returns false, so no early update is sent.
		var newDataAvailable = if (!outLoadFastDone) loadFast() else false
		if (!alive) return

		if (newDataAvailable) {
			newDataAvailable = false
			BroadcastFactory.sendToForeground(this, BroadcastFactory.MSG_DATA_UPDATE, 0)
		}

		if (alive && outDone < inRowCount) {
			val ids = ArrayList<Int>()
			// Genres 1..32 map to one bit each; for example genre 3 gives 1 shl 2 = 4, which is
			// tested against each broadcast's genres mask.
			val genre = 1 shl (inGenreId - 1)
			val outRows = ArrayList<BroadcastChannel?>()
			val outRowPositions = ArrayList<Int>()
			val outRowChannelIds = ArrayList<Int>()

			// Rows from an earlier run are copied first, so a repeated load appends to them
			// instead of starting over.
			outRows.addAll(this.outRows ?: emptyArray())
			outRowPositions.addAll(this.outRowPositions?.toTypedArray() ?: emptyArray())
			outRowChannelIds.addAll(this.outRowChannelIds?.toTypedArray() ?: emptyArray())

			while (alive && outDone < inRowCount) {
				ids.clear()
				inUseChannelIds?.let { list ->
					run {
						var idx = 0
						// Each pass scans from the start and skips slots already set to -1, so
						// successive passes take the next distinct pending ids.
						while (ids.size < inRowsPerRequest && idx < list.size) {
							val id = list[idx]
							if (-1 != id && !ids.contains(id)) ids.add(list[idx])
							++idx
						}
					}
				}
				logMe("doLoadProgramByGenre(...) run -> ${ids.size} // $outDone // $inRowCount | alive = $alive")
				// An empty batch means every slot is marked, so the loop ends.
				if (ids.isEmpty()) break

				val task = ProgramByGenreTask(this, ids.toIntArray(), object : IBroadcastTaskListener {
					override fun onTaskFinished() {
						logMe("doLoadProgramByGenre(...) onTaskFinished()")
					}

					override fun onTaskCancelled() {
						logMe("doLoadProgramByGenre(...) onTaskCancelled()")
					}

					override fun onTaskFailed(errorCode: Int) {
						logMe("doLoadProgramByGenre(...) onTaskFailed()")
						BroadcastFactory.sendToForeground(this@BroadcastDataProgramByGenre, BroadcastFactory.MSG_DATA_FAILED, errorCode)
					}
				})
				this.task = task
				logMe("doLoadProgramByGenre(...) execute task")
				task.execute(2, context = ContextProvider.anyContext)
				if (!alive) return
				this.task = null
				// A cancelled or failed batch ends load early without sending MSG_DATA_DONE.
				if (task.isCancelled() || task.state == HttpClientTask.STATE_ERROR) return

				logMe("doLoadProgramByGenre(...) processing data")
				val remoteArray = task.outArray
				task.reset()
				if (null != remoteArray) {
					run {
						val count = remoteArray.length()
						var idx = 0
						while (idx < count) {
							remoteArray.optJSONObject(idx)?.let { remoteObj ->
								remoteObj.getInt("id").let { id ->
									if (-1 != id && inUseChannelIds!!.contains(id)) {
										run {
											var i = 0
											while (i < inUseChannelIds!!.size) {
												if (inUseChannelIds!![i] == id) {
													inUseChannelIds!![i] = -1
													break
												}
												i++
											}
										}

										var i = 0
										while (i < ids.size) {
											if (ids[i] == id) {
												// Removing the id from the batch keeps it out of the
												// missing-channel pass below.
												ids.removeAt(i)
												break
											}
											i++
										}

										val remoteBroadcasts = remoteObj.optJSONArray("broadcasts")
										if (null != remoteBroadcasts && 0 != remoteBroadcasts.length()) {
											val broadcasts = ArrayList<de.evlator.tele.broadcast.Broadcast>()
											run {
												val broadcastCount = remoteBroadcasts.length()
												var broadcastIdx = 0
												while (broadcastIdx < broadcastCount) {
													remoteBroadcasts.optJSONObject(broadcastIdx)?.let { broadcastObj ->
														Broadcast.fromJsonString(broadcastObj.toString())?.let {
															if ((it.genres and genre) == genre) {
																// With inForDate, a broadcast is kept if it starts
																// at or after inDate or is still running then. For
																// example, with inDate 1000, a broadcast from 900 to
																// 1100 is kept and one from 800 to 950 is dropped.
																if (!inForDate || (it.time >= inDate || it.timeEnd > inDate)) {
																	// A broadcast without its own channel takes the id
																	// of the enclosing channel object, and a copy of its
																	// JSON with "n" set to that id is kept in
																	// tmpJsonString.
																	if (-1 == it.channelId) {
																		it.channelId = id
																		it.tmpJsonString = JSONObject(broadcastObj.toString()).let { json ->
																			json.put("n", id)
																			json.toString()
																		}
																	}
																	broadcasts.add(it)
																}
															}
														}
													}
													broadcastIdx++
												}
											}
											if (0 != broadcasts.size) {
												BroadcastChannel(id, true).also { newRow ->
													newRow.broadcasts = broadcasts
												}.also {
													// The same channel row is added once per broadcast,
													// with outRowPositions giving the broadcast's index;
													// for example, three matches add the row three times
													// with positions 0, 1 and 2.
													for (k in 0 until broadcasts.size) {
														outRows.add(it)
														outRowPositions.add(k)
														outRowChannelIds.add(id)
													}
													++outDone
													newDataAvailable = true
												}
											} else {
												// A channel answered with no matching broadcast
												// still counts as done.
												++outDone
											}
										} else {
											++outDone
										}
									}
								}
							}
							++idx
						}
					}
				}

				// requested channels missing in the response count as done
				run {
					var i = 0
					while (i < ids.size) {
						inUseChannelIds?.let {
							run {
								var j = 0
								// Ids left in the batch got no answer; their slots are set to -1
								// so later passes skip them.
								while (j < it.size) {
									if (it[j] == ids[i]) {
										it[j] = -1
										++outDone
									}
									j++
								}
							}
						}
						i++
					}
				}

				// sort
				if (newDataAvailable) {
					newDataAvailable = false
					BroadcastData.sort(outRows.size, outRows, outRowPositions, outRowChannelIds, inChannelIds)
					// The three pending arrays are replaced together under the instance lock, so a
					// reader locking the same object gets arrays from the same batch.
					synchronized(this@BroadcastDataProgramByGenre) {
						pendingRows = outRows.toTypedArray()
						pendingRowPositions = outRowPositions.toIntArray()
						pendingRowChannelIds = outRowChannelIds.toIntArray()
					}
					// notify
					BroadcastFactory.sendToForeground(this@BroadcastDataProgramByGenre, BroadcastFactory.MSG_DATA_UPDATE, 0)
				}
			}
		}
		// This is sent after the loop ends, even when no batch was run, but not after the early
		// returns above.
		BroadcastFactory.sendToForeground(this@BroadcastDataProgramByGenre, BroadcastFactory.MSG_DATA_DONE, 0)

		logMe("doLoadProgramByGenre(...) finished -> $outDone / $inRowCount | alive = $alive")
	}

	override fun loadFast(): Boolean {
		outLoadFastDone = true
		return false
	}

	override fun toString(): String {
		return """
                 type:broadcastGenre
                 genre:$inGenreId
                 channels:${inChannelIds.contentToString()}
                 """.trimIndent()
	}

	/**
	 * After the superclass data, the order of writes must match the order of reads in
	 * createInstanceFromParcel.
	 */
	override fun writeToParcel(out: Parcel, flags: Int) {
		// class
		super.writeToParcel(out, flags)
		// data
		out.writeInt(inDate)
		out.writeByte(if (inForDate) 1.toByte() else 0.toByte())
		out.writeInt(inGenreId)
		BroadcastData.writeIntArray(out, inChannelIds)
	}

	companion object {

		const val TAG = "BroadcastDataProgramByGenre"

		@JvmStatic
		fun obtain(date: Int, localDate: Boolean = false, forDate: Boolean = false, channelIds: IntArray, genreId: Int): BroadcastDataProgramByGenre? {
			// Genres outside 1..32 do not fit the 32-bit mask; they, and an empty channel list,
			// make obtain return null.
			if (genreId < 1 || genreId > 32 || 0 == channelIds.size) {
				return null
			}

			val instance = BroadcastDataProgramByGenre()
			// A non-positive config value disables batching, so all channels go in one request.
			val rowsPerPage = AppConfig.rowsPerRequest.let { if (it <= 0) Int.MAX_VALUE else it }
			instance.inRowsPerRequest = rowsPerPage
			instance.inType = TYPE_BROADCAST_GENRE
			instance.inForDate = forDate
			instance.inGenreId = genreId
			instance.inChannelIds = channelIds.clone()
			// inChannelIds keeps the original list, while this copy is used up by setting handled
			// slots to -1.
			instance.inUseChannelIds = channelIds.clone()
			instance.outRows = arrayOf()
			instance.inRowCount = channelIds.size
			instance.inDate = if (localDate) TimeUtil.mapTimeByFieldsFromLocalToRemote(date) else date
			instance.inDay = TimeUtil.alignRemoteDay(instance.inDate)
			instance.alive = true

			return (addDataRequestExtras(instance) as BroadcastDataProgramByGenre).also {
				it.loadFast()
			}
		}

		@JvmStatic
		fun createInstanceFromParcel(source: Parcel): BroadcastDataProgramByGenre? {
			val rDate = source.readInt()
			val rForDate = source.readByte().toInt() == 1
			val rGenreId = source.readInt()
			// localDate is false because the written date is inDate, which is already mapped.
			// obtain builds a fresh instance, so none of the loaded rows or progress are restored.
			return obtain(rDate, false, rForDate, BroadcastData.createIntArray(source), rGenreId)
		}

	}

}

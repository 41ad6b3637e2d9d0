/*
 * Loads one channel's broadcasts for the program-by-day view and groups them into one row per day.
 * obtain builds the request with paging defaults and request extras. load runs ProgramByDayTask,
 * which builds the URL from the channel id and parses the reply into a JSON array. load then files
 * each broadcast under its start and end day, drops days holding only one broadcast, and fills the
 * row arrays and inDays in ascending day order. Foreground messages report failure or completion,
 * and the alive flag is checked after each blocking step so a dropped request stops quietly.
 */
package de.evlator.tele.broadcast.broadcastData

import android.os.Parcel
import android.util.SparseArray
import de.evlator.jsonx.JsonException
import de.evlator.jsonx.JsonReader
import de.evlator.jsonx.JsonStringer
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
import java.net.MalformedURLException
import java.net.URL
import org.json.JSONArray

class BroadcastDataProgramByDay : BroadcastData {

    companion object {

        const val TAG: String = "BroadcastDataProgramByDay"

        @JvmStatic
        fun obtain(date: Int, channelId: Int): BroadcastDataProgramByDay {

            val data = BroadcastDataProgramByDay()
            val rowsPerRequest = AppConfig.rowsPerRequest
            // A zero or negative configured value means no paging limit.
            data.inRowsPerRequest = if (rowsPerRequest > 0) rowsPerRequest else Integer.MAX_VALUE
            data.inType = TYPE_PROGRAM_BY_DAY
            data.inChannelId = channelId
            // Starts at MAX_VALUE so isDone stays false until load replaces it with the real
            // number of day rows.
            data.inRowCount = Integer.MAX_VALUE
            data.inDate = date
            // inDay holds the local-day-aligned date, while the raw inDate is what gets written to
            // the parcel.
            data.inDay = TimeUtil.alignLocalDay(date)
            data.alive = true
            return BroadcastData.addDataRequestExtras(data) as BroadcastDataProgramByDay
        }

        @JvmStatic
        fun createInstanceFromParcel(source: Parcel): BroadcastDataProgramByDay {

            // Reads the two ints in the order writeToParcel writes them after the superclass
            // fields: date, then channel id.
            return BroadcastDataProgramByDay.obtain(source.readInt(), source.readInt())
        }
    }


    constructor() {
    }

	internal override fun isDone(): Boolean {

		// After a successful load, outDone and inRowCount both equal the number of day rows, so
		// this becomes true.
		return inRowCount <= outDone
	}

	internal override fun loadFast(): Boolean {

		logMe("doLoadFastProgramByDay(...) start -> channel = " + inChannelId + " | alive = " + alive)

		// There is no fast source here, so this only marks the fast step as done and returns
		// false, which means load never sends MSG_DATA_UPDATE.
		outLoadFastDone = true

		logMe("doLoadFastProgramByByDay(...) finished -> channel = " + inChannelId + " | alive = " + alive + " | done = " + outDone + "/" + inRowCount)

		return false
	}

	internal override fun load() {

		logMe("doLoadProgramByDay(...) start -> channel = " + inChannelId + " | alive = " + alive)

		// load fast
		val doRefresh = !outLoadFastDone && loadFast()
		// A request dropped while the fast step ran stops here, before any network work starts.
		if (!alive) {

			return
		}

		if (doRefresh) {

			BroadcastFactory.sendToForeground(this, BroadcastFactory.MSG_DATA_UPDATE, 0)
		}

		// start BroadcastTask and wait for completion
		if (alive) {

			logMe("doLoadProgramByDay(...) run -> channel = " + inChannelId + " | alive = " + alive)
		}
		// The listener only forwards failures to the foreground; a finished task is handled by the
		// code after execute, and a cancelled task is only logged.
		val task = ProgramByDayTask(this, inChannelId,
		object : IBroadcastTaskListener {

			override fun onTaskFinished() {
				logMe("doLoadProgramByDay(...) onTaskFinished()")
			}

			override fun onTaskCancelled() {
				logMe("doLoadProgramByDay(...) onTaskCancelled()")
			}

			override fun onTaskFailed(errorCode: Int) {
				logMe("doLoadProgramByDay(...) onTaskFailed()")

				BroadcastFactory.sendToForeground(this@BroadcastDataProgramByDay, BroadcastFactory.MSG_DATA_FAILED, errorCode)
			}
		})
		// The running task is kept in the task field and cleared again once execute returns and
		// the request is still alive.
		task.let { this.task = it }
		logMe("doLoadProgramByDay(...) execute task")
		val anyContext = ContextProvider.anyContext
		// The code below reads task.outArray right away, so it relies on execute returning only
		// after the task has ended.
		task.execute(2, context = anyContext)
		if (!alive) {

			return
		}
		this.task = null
		// A cancelled task or a task in state 7 leaves all outputs untouched.
		if (task.isCancelled() || 7 == task.state) {
			// check task status
			return
		}

		logMe("doLoadProgramByDay(...) processing data")

		// verarbeitungsschritt
		val outArray = task.outArray
		task.reset()
		var broadcastCount = 0
		val broadcastChannels = SparseArray<BroadcastChannel>()
		val channelId = inChannelId
		var len = 0
		outArray?.let { len = it.length() }
		if (0 < len) {

			// Only the first element of the reply is used, and it must be an array of broadcast
			// objects.
			outArray?.get(0)?.let {

				val array = it as JSONArray
				broadcastCount = array.length()
				try {

					if (0 < array.length()) {

						logMe("doLoadProgramByDay(...), start creating broadcasts")
						for (ii in 0..array.length() - 1) {

							array.optJSONObject(ii)?.let {
								val jsonString = it.toString()
								val broadcast = Broadcast.fromJsonString(jsonString)
								broadcast?.let {
									// -1 means the JSON carried no channel, so the requested
									// channel is used.
									if (-1 == it.channelId) {

										it.channelId = channelId
									}
									it.tmpJsonString = jsonString
									// A broadcast is filed under both its start day and its end
									// day; for example, a show from 23:30 to 00:30 lands in two
									// day buckets, and the contains check keeps a show that starts
									// and ends on the same day from being added twice.
									val day = TimeUtil.alignRemoteDay(it.time)
									val dayEnd = TimeUtil.alignRemoteDay(it.timeEnd)
									var c = broadcastChannels.get(day)
									if (null == c) {

										c = BroadcastChannel(channelId, false)
										c.broadcasts = ArrayList<Broadcast>()
										logMe("doLoadProgramByDay(...), create broadcastChannel for day = " + day)
										broadcastChannels.put(day, c)
									}
									var lst = c.broadcasts
									lst!!.add(it)

									c = broadcastChannels.get(dayEnd)
									if (null == c) {

										c = BroadcastChannel(channelId, false)
										c.broadcasts = ArrayList<Broadcast>()
										logMe("doLoadProgramByDay(...), create broadcastChannel for day = " + dayEnd)
										broadcastChannels.put(dayEnd, c)
									}
									lst = c.broadcasts
									if (!lst!!.contains(it)) {

										lst.add(it)
									}
								}
							}
						}

						run {

							// Walking backwards keeps removeAt from shifting entries that have not
							// been checked yet.
							var i = broadcastChannels.size() - 1
							while (0 <= i) {

								// A day whose only entry is one spill-over broadcast, for example
								// the tail of an overnight show, gets no row.
								if (broadcastChannels.valueAt(i).broadcasts!!.size <= 1) {

									val day = broadcastChannels.keyAt(i)
									logMe("doLoadProgramByDay(...), remove broadcastChannel with only one broadcast @ day = " + day)
									broadcastChannels.removeAt(i)
								}
								--i
							}
						}
					}
				}
				catch (e: JsonException) {

					e.printStackTrace()
				}
			}
		}
		val broadcastChannelCount = broadcastChannels.size()
		logMe("doLoadProgramByDay(...), needed rows to show all broadcasts = " + broadcastChannelCount + ", broadcastCount = " + broadcastCount)
		// The row count becomes the number of days that survived the pruning, which can be zero.
		inRowCount = broadcastChannelCount

		logMe("doLoadProgramByDay(...), list Broadcasts start")
		var day: Int
		var broadcastChannel: BroadcastChannel
		var ii = 0
		val len1 = broadcastChannels.size()
		while (ii < len1) {

			day = broadcastChannels.keyAt(ii)
			broadcastChannel = broadcastChannels.valueAt(ii)
			logMe("doLoadProgramByDay(...), day " + ++ii)
			for (broadcast in broadcastChannel.broadcasts!!) {

				logMe("doLoadProgramByDay(...), broadcast= " + broadcast)
			}
		}
		logMe("doLoadProgramByDay(...), list Broadcasts end")
		// SparseArray keeps its keys in ascending order, so the rows come out ordered by day.
		val array = ArrayList<BroadcastChannel>()
		ii = 0
		val len2 = broadcastChannels.size()
		while (ii < len2) {

			broadcastChannel = broadcastChannels.valueAt(ii)
			array.add(broadcastChannel)
			++ii
		}
		outRows = array.toTypedArray()
		// Every row starts scrolled to position 0.
		val rowPositions = IntArray(broadcastChannelCount)
		ii = 0
		while (ii < broadcastChannelCount) {

			rowPositions[ii] = 0
			++ii
		}
		outRowPositions = rowPositions
		val rowChannelIds = IntArray(broadcastChannelCount)
		ii = 0
		while (ii < broadcastChannelCount) {

			// Every row belongs to the single requested channel.
			rowChannelIds[ii] = channelId
			++ii
		}
		outRowChannelIds = rowChannelIds

		// additional data
		val days = IntArray(broadcastChannelCount)
		ii = 0
		var len3 = broadcastChannels.size()
		while (ii < len3) {

			days[ii] = broadcastChannels.keyAt(ii)
			ii++
		}
		// Parallel to outRows: days[i] is the day key of outRows[i].
		inDays = days
		// Equal to inRowCount, so isDone reports true.
		outDone = days.size

		// inform the target listener
		BroadcastFactory.sendToForeground(this, BroadcastFactory.MSG_DATA_DONE, 0)

	}

	/**
	 * Appends date and channel id after the superclass fields; createInstanceFromParcel depends on
	 * this order.
	 */
	override fun writeToParcel(out: Parcel, flags: Int) {

		super.writeToParcel(out, flags)
		out.writeInt(inDate)
		out.writeInt(inChannelId)
	}

	override fun toString(): String {

		// trimIndent strips the shared leading whitespace and the blank first and last lines.
		return ("\n                 type:programByDay\n                 day:" + inDay + "\n                 channelId:" + inChannelId + "\n                 ").trimIndent()
	}

    private class ProgramByDayTask(val data: BroadcastDataProgramByDay, val inChannelId: Int, listener: IBroadcastTaskListener? = null): AbstractBroadcastTask(listener) {
        var outArray: JSONArray? = null
        override fun onProcess(reader: JsonReader) {

            try {

                // On any failure the error flag is set and outArray stays null, which load treats
                // as zero broadcasts.
                outArray = reader.getJSONArray()
            }
            catch (t: Throwable) {

                t.printStackTrace()
                processingError = true
            }
        }

        @Throws(JsonException::class, MalformedURLException::class)
        override fun buildURL(): URL {

            // The data query parameter carries a JSON object with just the channel id.
            val sValData = JsonStringer(StringBuilder())
                    .beginObject()
                    .name("channel").value(inChannelId)
                    .endObject()
                    .toString()
            val ctx = ContextProvider.anyContext
            // Without a request URL the base comes from string resources; otherwise the request
            // URL and its query string are used.
            if (data.inDataRequestUrl.isNullOrBlank()) {

                return formatUrl(ctx.getString(R.string.user_agent_url_format), ctx.getString(R.string.user_agent_uri_broadcastdata_by_day),
                        Helper.toMap("data", sValData))!!
            }
            else {

                return formatUrl(data.inDataRequestUrl, ctx.getString(R.string.user_agent_uri_broadcastdata_by_day),
                        Helper.toMap("data", sValData), data.inDataRequestUrlQS)!!
            }
        }
    }
}

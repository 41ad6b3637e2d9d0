package de.evlator.tele.session

import android.os.Handler
import android.os.Message
import de.evlator.tele.app.ContextProvider
import de.evlator.tele.broadcast.IBroadcastDataListener
import de.evlator.tele.broadcast.broadcastData.BroadcastData
import de.evlator.tele.model.AppConfig
import de.evlator.tele.onDemand.IOnDemandDetailTaskListener
import de.evlator.tele.onDemand.IOnDemandWatchlistModifyTaskListener
import de.evlator.tele.onDemand.OnDemandItem
import de.evlator.tele.onDemand.OnDemandOverseer
import de.evlator.tele.onDemand.OnDemandTaskDetail
import de.evlator.tele.onDemand.OnDemandTaskWatchlistModify
import de.evlator.tele.organizer.IWatchItemModifyTaskListener
import de.evlator.tele.organizer.ModificationResult
import de.evlator.tele.organizer.RememberType
import de.evlator.tele.organizer.WatchItemManager
import de.evlator.tele.util.Helper
import de.jalvevia.R

object SessionHandler {

	private lateinit var backgroundHandler: Handler
	internal lateinit var foregroundHandler: Handler

	/**#############################################################################################
	 * On-Demand-Details
	 * 50	- request0
	 * 51	- request0.success
	 * 52	- request0.failure
	###############################################################################################*/

	/**#############################################################################################
	 * Meine Sendungen
	 * 23	- request0
	 * 24	- request0.success
	 * 25	- request0.failure
	###############################################################################################*/

	fun modifyOnDemandWatchlist(id: Long, add: Boolean, listener: IOnDemandWatchlistModifyTaskListener?): ModificationResult {
		logMe("modifyOnDemandWatchlist()")

		var outResult: ModificationResult

		listener?.onDemandWatchlistModifyTaskStarted(id)

		if (-1L == id) {
			logMe("modifyOnDemandWatchlist(), failed invalid id")

			listener?.onDemandWatchlistModifyTaskFailure(-1, null, ModificationResult.FAILURE, id)

			return ModificationResult.FAILURE
		}

		val isLoggedIn = Session.hasUserSession()

		// Adding an entry that is already present, or removing one that is absent, is a no-op and
		// reports NOTHING.
		outResult =
			if ((add && OnDemandOverseer.hasOnDemandWatchItemById(id)) ||
				(!add && !OnDemandOverseer.hasOnDemandWatchItemById(id))) ModificationResult.NOTHING
			else if (add && 100 < OnDemandOverseer.onDemandWatchList.value!!.size) ModificationResult.LIMIT_REACHED
			else ModificationResult.INVALID

		// Without a session the local list is the only store, so the change is applied right away
		// and never posted.
		if (ModificationResult.INVALID == outResult && !isLoggedIn) {
			logMe("modifyOnDemandWatchlist(), handle without session")
			outResult = OnDemandOverseer.modifyOnDemandWatchList(id, add)
		}

		if (ModificationResult.INVALID != outResult) {
			logMe("modifyOnDemandWatchlist(), done offline")

			when {
				null == listener -> Unit
				ModificationResult.FAILURE != outResult -> listener.onDemandWatchlistModifyTaskSuccess(outResult, id)
				else -> listener.onDemandWatchlistModifyTaskFailure(-1, null, outResult, id)
			}
		}
		else {
			logMe("modifyOnDemandWatchlist(), prepare online handling")

			val data = OnDemandWatchlistModifyData()

			data.inListener = listener
			data.inItemId = id
			data.inAdd = add

			// Code 56 runs on the background handler; its outcome comes back to the listener on
			// the foreground handler as 57 (success) or 58 (failure).
			Message.obtain(backgroundHandler, 56, data).sendToTarget()
		}

		return outResult
	}

	private fun handleModifyOnDemandWatchlist(msg: Message) {
		logMe("handleModifyOnDemandWatchlist()")

		val data = msg.obj as OnDemandWatchlistModifyData

		// The session is checked again because it can end between posting and handling, in which
		// case the change falls back to the local list.
		when (Session.hasUserSession()) {
			true -> {
				logMe("handleModifyOnDemandWatchlist(), handle online")

				val task = OnDemandTaskWatchlistModify(data.inAdd, data.inItemId)

				logMe("handleModifyOnDemandWatchlist(), execute task")
				task.execute(2)

				data.outItems = task.outWatchItemIds

				when {
					task.isError || task.isCancelled -> {
						when {
							// With neither returned ids nor a listener, nothing on the foreground
							// side would use the result, so no message is sent.
							null != data.outItems || null != data.inListener -> {
								data.outMessage = Helper.selectNotEmpty(data.outMessage, ContextProvider.getAnyContext().getString(R.string.error_default_request))
								Message.obtain(foregroundHandler, 58, data).sendToTarget()
							}
						}
					}
					else -> {
						Message.obtain(foregroundHandler, 57, data).sendToTarget()
					}
				}
			}
			else -> {
				logMe("handleModifyOnDemandWatchlist(), handle offline")

				data.outResult = OnDemandOverseer.modifyOnDemandWatchList(data.inItemId, data.inAdd)

				when {
					null == data.inListener -> Unit
					ModificationResult.FAILURE != data.outResult -> Message.obtain(foregroundHandler, 57, data).sendToTarget()
					else -> Message.obtain(foregroundHandler, 58, data).sendToTarget()
				}
			}
		}
	}

	private fun handleModifyOnDemandWatchlistSuccess(msg: Message) {
		logMe("handleModifyOnDemandWatchlistSuccess()")

		val data = msg.obj as OnDemandWatchlistModifyData

		// The ids returned by the task replace the local list only when present. The failure
		// handler does the same, because a failed task can still return a list.
		when {
			null == data.outItems -> Unit
			else -> synchronize(list2 = data.outItems)
		}

		data.inListener?.onDemandWatchlistModifyTaskSuccess(data.outResult, data.inItemId)
	}

	private fun handleModifyOnDemandWatchlistFailure(msg: Message) {
		logMe("handleModifyOnDemandWatchlistFailure()")

		val data = msg.obj as OnDemandWatchlistModifyData

		when {
			null == data.outItems -> Unit
			else -> synchronize(list2 = data.outItems)
		}

		data.inListener?.onDemandWatchlistModifyTaskFailure(0, null, ModificationResult.FAILURE, data.inItemId)
	}

	fun getOnDemandDetail(itemId: Long, listener: IOnDemandDetailTaskListener? = null) {
		logMe("getOnDemandDetail()")

		listener?.onDemandDetailTaskStarted(itemId)

		if (-1L == itemId) {
			logMe("getOnDemandDetail(), invalid itemId")

			listener?.onDemandDetailTaskFailure(itemId, -1, "Invalid itemId")
		}
		else {
			OnDemandDetailData().also { data ->
				data.inItemId = itemId
				data.inOnDemandDetailListener = listener

				Message.obtain(backgroundHandler, 50, data).sendToTarget()
			}
		}
	}

	private fun handleGetOnDemandDetail(msg: Message) {
		logMe("handleGetOnDemandDetail()")

		val data = msg.obj as OnDemandDetailData

		// This reports the start a second time, now on the background thread.
		data.inOnDemandDetailListener?.onDemandDetailTaskStarted(data.inItemId)

		val task = OnDemandTaskDetail(data.inItemId)

		logMe("handleGetOnDemandDetail(), execute task")
		task.execute(2)

		when {
			task.isError || task.isCancelled -> {
				data.outMessage = Helper.selectNotEmpty(data.outMessage, ContextProvider.getAnyContext().getString(R.string.error_default_request))
				Message.obtain(foregroundHandler, 52, data).sendToTarget()
			}
			else -> {
				data.outItem = task.outItem
				Message.obtain(foregroundHandler, 51, data).sendToTarget()
			}
		}
	}

	private fun handleGetOnDemandDetailSuccess(msg: Message) {
		logMe("handleGetOnDemandDetailSuccess()")

		val data: OnDemandDetailData? = (msg.obj as? OnDemandDetailData)

		if (null != data) {
			data.inOnDemandDetailListener?.onDemandDetailTaskSuccess(data.inItemId, data.outItem as OnDemandItem)
		}
	}

	private fun handleGetOnDemandDetailFailure(msg: Message) {
		logMe("handleGetOnDemandDetailFailure()")

		val data = msg.obj as OnDemandDetailData

		data.inOnDemandDetailListener?.onDemandDetailTaskFailure(data.inItemId, -1, data.outMessage)
	}

	fun modifyWatchItem(itemId: Long, channelId: Int, rememberType: RememberType, listener: IWatchItemModifyTaskListener? = null): ModificationResult {
		logMe("modifyWatchItem()")

		var outResult: ModificationResult

		listener?.onWatchItemModifyTaskStarted(itemId)

		if (-1L == itemId) {
			logMe("modifyWatchItem(), failed invalid id")

			listener?.onWatchItemModifyTaskFailure(-1, null, ModificationResult.FAILURE, itemId)

			return ModificationResult.FAILURE
		}

		val context = ContextProvider.getAnyContext()
		val isLoggedIn = Session.hasUserSession()

		// An item not yet on the list: a removal is a no-op, an add at or above the configured
		// limit is refused, any other add needs broadcast details. An item already on the list is
		// updated locally when offline or when remembering; only a logged-in removal goes online.
		outResult = when {
			null == WatchItemManager.getUserWatchItemById(itemId) -> {
				when {
					!rememberType.remember -> ModificationResult.NOTHING
					WatchItemManager.getItemCount() >= AppConfig.watchItemLimit -> ModificationResult.LIMIT_REACHED
					else -> ModificationResult.INVALID
				}
			}
			!isLoggedIn || rememberType.remember -> WatchItemManager.setWatchItem(context, itemId, channelId, rememberType)
			else -> ModificationResult.INVALID
		}

		// Only broadcast data that is already complete is used here. If it is still loading, the
		// result stays INVALID and the background handler fetches it.
		if (ModificationResult.INVALID == outResult && !isLoggedIn) {
			logMe("modifyWatchItem(), handle without session")

			val broadcastData = BroadcastData.obtain(
				3, 0, false, false,
				null, 0, itemId, null, 0, 0, false, 0, null, null, null, null, null, 0, 0, 0)

			when {
				null == broadcastData -> Unit
				!broadcastData.isDone || null == broadcastData.outBroadcast -> logMe("modifyWatchItem(), cannot find broadcast detail data for broadcastId = ${itemId.toString()}")
				else -> {
					logMe("modifyWatchItem(), call watchItemManager.setWatchItem()")

					outResult = WatchItemManager.setWatchItem(context, broadcastData.outBroadcast, rememberType)
				}
			}
		}

		if (ModificationResult.INVALID != outResult) {
			logMe("modifyWatchItem(), done offline")

			when {
				null == listener -> Unit
				ModificationResult.FAILURE != outResult -> listener.onWatchItemModifyTaskSuccess(outResult, itemId)
				else -> listener.onWatchItemModifyTaskFailure(-1, null, outResult, itemId)
			}

			when {
				// The list is refreshed only after something actually changed.
				ModificationResult.NOTHING == outResult || ModificationResult.FAILURE == outResult -> Unit
				else -> WatchItemManager.refresh(context, false)
			}
		}
		else {
			logMe("modifyWatchItem(), prepare online handling")

			val data = WatchItemData()

			data.inListener = listener
			data.inItemId = itemId
			data.inChannelId = channelId
			data.inRememberType = rememberType

			// Code 23 runs on the background handler; results come back as 24 (success) or 25
			// (failure) on the foreground handler.
			Message.obtain(backgroundHandler, 23, data).sendToTarget()
		}

		return outResult
	}

	private fun handleModifyWatchItem(msg: Message) {
		logMe("handleModifyWatchItem()")

		val data = msg.obj as WatchItemData

		when {
			Session.hasUserSession() -> {
				logMe("handleModifyWatchItem(), handle with session")

				SessionTaskRemember().also { task ->
					task.inTaskUrl = urlWatchItem

					// A missing remember type is sent as a removal.
					val postData = Helper.toDataMap(
						"action", if (null != data.inRememberType && data.inRememberType!!.remember) "add" else "remove",
						"id", data.inItemId.toString())!!

					task.post(Helper.mapToPostData(postData))

					logMe("handleModifyWatchItem(), execute task")
					task.execute(2)

					data.outItems = task.outWatchItems

					when {
						task.isError || task.isCancelled -> {
							when {
								null != data.outItems || null != data.inListener -> {
									// The first non-empty message wins: the processing error, then
									// the server message, then the default request error text.
									data.outMessage = Helper.selectNotEmpty(task.processingErrorMsg, task.outMessage, ContextProvider.getAnyContext().getString(R.string.error_default_request))
									Message.obtain(foregroundHandler, 25, data).sendToTarget()
								}
							}
						}
						else -> {
							when {
								null != data.outItems || null != data.inListener -> Message.obtain(foregroundHandler, 24, data).sendToTarget()
							}
						}
					}
				}
			}
			else -> {
				logMe("handleModifyWatchItem(), handle no session")

				val broadcastData = BroadcastData.obtain(
					3, 0, false, false,
					null, 0, data.inItemId, null, 0, 0, false, 0, null, null, null, null, null, 0, 0, 0)


				// Without a session the change needs the broadcast itself. When that is not loaded
				// yet, it is requested, and the callbacks below post 24 or 25 once it arrives.
				when {
					null == broadcastData -> {
						logMe("handleModifyWatchItem(), error no broadcastData")

						Message.obtain(foregroundHandler, 25, data).sendToTarget()
					}
					broadcastData.isDone -> {
						when {
							null == broadcastData.outBroadcast -> {
								logMe("handleModifyWatchItem(), done but no broadcast found")

								Message.obtain(foregroundHandler, 25, data).sendToTarget()
							}
							else -> {
								logMe("handleModifyWatchItem(), done and broadcast found")

								data.outBroadcast = broadcastData.outBroadcast

								Message.obtain(foregroundHandler, 24, data).sendToTarget()
							}
						}
					}
					else -> {
						logMe("handleModifyWatchItem(), no data available -> request broadcastData")

						// These callbacks can run on any thread, so they only post to the
						// foreground handler and never call the listener directly.
						broadcastData.addListener(object: IBroadcastDataListener {
							override fun onBroadcastDataProgress(result: BroadcastData) {
								logMe("handleModifyWatchItem().onBroadcastDataProgress()")
							}

							override fun onBroadcastDataSuccess(result: BroadcastData) {
								logMe("handleModifyWatchItem().onBroadcastDataSuccess()")

								result.outBroadcast?.let { broadcast ->
									logMe("handleModifyWatchItem(), done and broadcast found")

									data.outBroadcast = broadcast
									Message.obtain(foregroundHandler, 24, data).sendToTarget()
								} ?: run {
									logMe("handleModifyWatchItem(), done but no broadcast found")
									Message.obtain(foregroundHandler, 25, data).sendToTarget()
								}
							}

							override fun onBroadcastDataFailure(result: BroadcastData) {
								logMe("handleModifyWatchItem().onBroadcastDataFailure()")

								Message.obtain(foregroundHandler, 25, data).sendToTarget()
							}
						})

						broadcastData.enqueue()
					}
				}
			}
		}
	}

}

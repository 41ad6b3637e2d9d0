package de.evlator.gong.model.broadcast;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.util.SparseArray;

import de.evlator.io.FileManager;
import de.evlator.io.GrowingByteArrayInputStream;
import de.evlator.io.GrowingByteArrayOutputStream;
import de.evlator.io.StreamUtil;
import de.evlator.net.http.HttpClientTask;
import de.evlator.util.DebugFlags;
import de.evlator.util.Helper;
import de.evlator.util.Log;
import de.evlator.util.LongSparseArray;
import de.evlator.util.ShortSparseArray;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.zip.Deflater;

import org.json.JSONArray;
import org.json.JSONException;

public class BroadcastFactoryNG
{
	private BroadcastFactoryForegroundHandler aForegroundHandler;

	SparseArray<DayBroadcastChannelNG> aDataByDay = new SparseArray<DayBroadcastChannelNG>();

	/*
	 * Static instance variable for this singleton.
	 */
	static BroadcastFactoryNG aInstance;

	/*
	 * Alignment helper for REMOTE_TIME_ZONE
	 */
	static TimeZone REMOTE_TIME_ZONE = TimeZone.getTimeZone("Europe/Berlin");
	private static Calendar REMOTE_CALENDAR = Calendar.getInstance(REMOTE_TIME_ZONE);
	private static Calendar REMOTE_CALENDAR_NON_MAINLOOP = Calendar.getInstance(REMOTE_TIME_ZONE);

	/*
	 * Alignment helper for the local time zone
	 */
	private static Calendar LOCAL_CALENDAR = Calendar.getInstance();

	private byte[] aBuffer = Helper.EMPTY_BYTE_ARRAY;

	private File aRootPath;

	/**
	 * Appends the broadcasts of one channel to the cache file of the given day. The entry
	 * consists of a header int, the compressed and uncompressed sizes, the broadcast ids
	 * and the deflated parcel data of the broadcasts. On I/O failure the file is deleted.
	 */
	private void save(int time, short dbId, BroadcastNG[] broadcast, int logoCount)
	{
		// One file per day, named by the day's timestamp in base 36. Each channel is appended to
		// it, so one file holds several channel entries in a row.
		final File file = new File(aRootPath, Integer.toString(time, Character.MAX_RADIX));
		if (!FileManager.mkdir(file.getParentFile()))
		{
			if (DebugFlags.BROADCAST_DATA) Log.d(this, ".save(...) failed to create path to broadcast channel data file");
			return;
		}
		final Parcel parcel = Parcel.obtain();
		final GrowingByteArrayOutputStream os = new GrowingByteArrayOutputStream();
		// The broadcast count is packed into the low 11 bits of the header int, so at most 0x7FF
		// (2047) broadcasts are written. Any beyond that are dropped.
		final int size = broadcast != null ? Math.min(0x000007FF, broadcast.length) : 0;
		long orid = 0L, minId, maxId;
		int dataLength;
		int idType;
		try
		{
			try
			{
				if (size > 0)
				{
					long id = broadcast[0].id;
					int end = 1;

					orid = id;
					minId = id;
					maxId = id;
					while (end < size)
					{
						id = broadcast[end++].id;

						orid |= id;
						minId = minId <= id ? minId : id;
						maxId = maxId >= id ? maxId : id;
					}

					/*
					 * While saving the broadcast data 4 or 8 bytes of each broadcast id will be saved
					 * depending on the maximum used bytes.
					 */
					int mask = 7;
					// The mask shifts right arithmetically, so it widens by one byte each step.
					// The loop stops at the highest non-zero byte of orid. Example: orid
					// 0x12345678 gives mask 3 (4-byte ids), 0x100000000 gives 4 (8-byte ids), and
					// any negative id keeps 7.
					for (long bmask = ~((1L << 56) - 1); mask > 0 && (orid & bmask) == 0L; bmask >>= 8)
					{
						mask -= 1;
					}

					end = 0;
					do
					{
						broadcast[end].writeToParcel(parcel, time);
					}
					while (++end < size);
					dataLength = parcel.dataPosition();

					// The nowrap flag writes raw deflate data without a zlib header or trailer. A
					// reader must inflate with nowrap as well.
					final Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION, true);
					try
					{
						// dataLength is the uncompressed parcel size. It is stored in the entry so
						// a reader can size its inflate buffer.
						deflater.setInput(parcel.marshall(), 0, dataLength);
						deflater.finish();
						// aBuffer is an instance field reused by every call, so it only grows, in
						// at least 8 KiB steps.
						aBuffer = Helper.newAlignedIfTooSmall(aBuffer, 0x00002000);
						while (!deflater.finished())
						{
							os.write(aBuffer, 0, deflater.deflate(aBuffer));
						}
					}
					finally
					{
						deflater.end();
					}

					idType = mask;
				}
				else
				{
					// With no broadcasts the entry is just the header int: channel id in the upper
					// 16 bits and zero below.
					idType = dataLength = 0;
				}
				final GrowingByteArrayInputStream is = os.getInputStream();
				final FileOutputStream fos = new FileOutputStream(file, /* append */ true);
				try
				{
					final int available = is.available();

					// The compressed data is already in os, so the parcel is cleared and reused
					// for the entry header. Layout: bits 16-31 channel id, bits 11-13 id width,
					// bits 0-10 count.
					parcel.setDataPosition(0);
					parcel.setDataSize(0);
					/*
					 * Channel id in the upper 16 bits, id width and broadcast count in the lower ones.
					 */
					parcel.writeInt(dbId << 16 | (available > 0 ? idType << 11 | size : 0));
					if (available > 0)
					{
						// Ids take 4 bytes each when idType < 4 (all ids fit in 32 bits),
						// otherwise 8.
						final int headerLength = size * (idType < 4 ? 4 : 8);
						if (idType < 4)
						{
							// The first size field counts the compressed bytes plus the id table,
							// not the header ints.
							parcel.writeInt(available + headerLength);
							parcel.writeInt(dataLength);
							idType = 0;
							do
							{
								// Ids with bit 31 set come out as negative ints, so a reader must
								// treat them as unsigned.
								parcel.writeInt((int) broadcast[idType].id);
							}
							while (++idType < size);
						}
						else
						{
							parcel.writeInt(available + headerLength);
							parcel.writeInt(dataLength);
							idType = 0;
							do
							{
								parcel.writeLong(broadcast[idType].id);
							}
							while (++idType < size);
						}
					}
					final int parcelLength = parcel.dataPosition();
					parcel.setDataPosition(0);
					fos.write(parcel.marshall(), 0, parcelLength);
					// Compressed data follows the header and the id table.
					is.pump(fos);
					fos.flush();
				}
				finally
				{
					fos.close();
				}
			}
			finally
			{
				os.close();
			}
		}
		catch (final IOException exception)
		{
			Log.e(this, exception);
			// Deletes the whole day file, including channel entries appended by earlier calls.
			FileManager.deleteRecursive(file);
		}
		finally
		{
			parcel.recycle();
		}
	}

	/**
	 * Aligns time to work hour (05:30) of previous day if before work hours.
	 */
	public static int alignLocalDay(int time)
	{
		final Calendar cal = LOCAL_CALENDAR;
		// Input is in whole seconds, so the milliseconds are zero and the result stays on a second
		// boundary.
		cal.setTimeInMillis(((long) time) * 1000L);
		/*
		 * Test for work hours.
		 */
		cal.clear(Calendar.SECOND);
		// Example: 04:10 is moved to 05:30 of the previous day, and 05:30 itself stays on the same
		// day.
		if (cal.get(Calendar.HOUR_OF_DAY) < 5 || (cal.get(Calendar.HOUR_OF_DAY) == 5 && cal.get(Calendar.MINUTE) < 30))
		{
			// Only date fields change here, so a DST switch overnight does not shift the 05:30
			// wall-clock time.
			cal.add(Calendar.DAY_OF_YEAR, -1);
		}
		/*
		 * Sets the calendar to 05:30 of that day.
		 */
		cal.set(Calendar.HOUR_OF_DAY, 5);
		cal.set(Calendar.MINUTE, 30);
		return (int) (cal.getTimeInMillis() / 1000L);
	}

	/**
	 * Aligns time to work hour (05:30) of previous day if before work hours.
	 */
	public static int alignRemoteDay(int time)
	{
		final Calendar cal = REMOTE_CALENDAR;
		cal.setTimeInMillis(((long) time) * 1000L);
		/*
		 * Test for work hours.
		 */
		cal.clear(Calendar.SECOND);
		if (cal.get(Calendar.HOUR_OF_DAY) < 5 || (cal.get(Calendar.HOUR_OF_DAY) == 5 && cal.get(Calendar.MINUTE) < 30))
		{
			cal.add(Calendar.DAY_OF_YEAR, -1);
		}
		/*
		 * Sets the calendar to 05:30 of that day.
		 */
		cal.set(Calendar.HOUR_OF_DAY, 5);
		cal.set(Calendar.MINUTE, 30);

		return (int) (cal.getTimeInMillis() / 1000L);
	}

	/**
	 * Aligns time to work hour (05:30) of previous day if before work hours.
	 */
	public static int alignRemoteDayNonMainLoop(int time)
	{
		// Uses its own Calendar, so calls here do not overwrite the state of REMOTE_CALENDAR used
		// by the other helpers.
		final Calendar cal = REMOTE_CALENDAR_NON_MAINLOOP;
		cal.setTimeInMillis(((long) time) * 1000L);
		/*
		 * Test for work hours.
		 */
		cal.clear(Calendar.SECOND);
		if (cal.get(Calendar.HOUR_OF_DAY) < 5 || (cal.get(Calendar.HOUR_OF_DAY) == 5 && cal.get(Calendar.MINUTE) < 30))
		{
			cal.add(Calendar.DAY_OF_YEAR, -1);
		}
		/*
		 * Sets the calendar to 05:30 of that day.
		 */
		cal.set(Calendar.HOUR_OF_DAY, 5);
		cal.set(Calendar.MINUTE, 30);

		return (int) (cal.getTimeInMillis() / 1000L);
	}

	/**
	 * Returns the cached broadcast with the same id, updated with the given one, or the
	 * given broadcast if none is cached.
	 */
	private BroadcastNG map(BroadcastNG bc)
	{
		// Days are keyed by their aligned remote 05:30 start.
		final DayBroadcastChannelNG day = aDataByDay.get(alignRemoteDayNonMainLoop(bc.time));
		if (day != null)
		{
			BroadcastChannelNG channel = day.get(bc.channelId);
			if (channel == null)
			{
				// Falls back to the channel with id -1, the id that DayBroadcastHighlight.getData
				// gives its aggregated channel.
				channel = day.get((short) -1);
			}
			if (channel != null)
			{
				final BroadcastNG[] broadcast = channel.broadcasts;
				final long id = bc.id;
				for (int i = 0; i < broadcast.length; i++)
				{
					if (broadcast[i].id == id)
					{
						return broadcast[i].update(bc);
					}
				}
			}
		}
		return bc;
	}

	public static TimeZone getRemoteTimeZone()
	{
		return REMOTE_TIME_ZONE;
	}

	/**
	 * Returns approximated number of full hours to a given date in remote timezone.
	 * 
	 * @param time
	 *            {@link Calendar}'s timestamp
	 * @return number of full hours to a given date in remote timezone
	 */
	public static int getRemoteHoursOfDay(int time)
	{
		final Calendar day = REMOTE_CALENDAR;
		day.setTimeInMillis(((long) time) * 1000L);
		// Adding one calendar day gives 24 hours normally, and 23 or 25 on DST switch days.
		day.add(Calendar.DAY_OF_YEAR, 1);
		time = (int) (day.getTimeInMillis() / 1000L - time);

		return time / 3600;
	}

	/**
	 * Returns approximated number of full hours to a given date in local timezone.
	 * 
	 * @param time
	 *            {@link Calendar}'s timestamp
	 * @return number of full hours to a given date in local timezone
	 */
	public static int getLocalHoursOfDay(int time)
	{
		final Calendar day = LOCAL_CALENDAR;
		day.setTimeInMillis(((long) time) * 1000L);
		day.add(Calendar.DAY_OF_YEAR, 1);
		time = (int) (day.getTimeInMillis() / 1000L - time);

		return time / 3600;
	}

	/**
	 * Maps Gregorian day/hour information from the local timezone to the remote timezone.
	 * 
	 * @return same hour and minute information in remote timestamp
	 */
	public static int mapTimeByFieldsFromLocalToRemote(int time)
	{
		final Calendar c = LOCAL_CALENDAR, f = REMOTE_CALENDAR;
		c.setTimeInMillis(((long) time) * 1000L);
		// clear() first so no fields left over from an earlier use leak into the result. Only the
		// wall-clock fields are carried over.
		f.clear();
		f.set(Calendar.YEAR, c.get(Calendar.YEAR));
		f.set(Calendar.MONTH, c.get(Calendar.MONTH));
		f.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH));
		f.set(Calendar.HOUR_OF_DAY, c.get(Calendar.HOUR_OF_DAY));
		f.set(Calendar.MINUTE, c.get(Calendar.MINUTE));
		f.set(Calendar.SECOND, c.get(Calendar.SECOND));
		return (int) (f.getTimeInMillis() / 1000L);
	}

	/**
	 * Maps Gregorian day/hour information from the remote timezone to the local timezone.
	 * 
	 * @return same hour and minute information in local timestamp
	 */
	public static int mapTimeByFieldsFromRemoteToLocal(int time)
	{
		final Calendar c = LOCAL_CALENDAR, f = REMOTE_CALENDAR;
		f.setTimeInMillis(((long) time) * 1000L);
		c.clear();
		c.set(Calendar.YEAR, f.get(Calendar.YEAR));
		c.set(Calendar.MONTH, f.get(Calendar.MONTH));
		c.set(Calendar.DAY_OF_MONTH, f.get(Calendar.DAY_OF_MONTH));
		c.set(Calendar.HOUR_OF_DAY, f.get(Calendar.HOUR_OF_DAY));
		c.set(Calendar.MINUTE, f.get(Calendar.MINUTE));
		c.set(Calendar.SECOND, f.get(Calendar.SECOND));
		return (int) (c.getTimeInMillis() / 1000L);
	}

	public static Calendar getRemoteCalendar()
	{
		return REMOTE_CALENDAR;
	}

	private void sendToForeground(BroadcastDataNG data, int what)
	{
		// Skips posting when an identical message for the same data is still pending.
		if (!aForegroundHandler.hasMessages(what, data)) Message.obtain(aForegroundHandler, what, data).sendToTarget();
	}

	public static BroadcastNG findBroadcastFast(long id)
	{
		if (aInstance == null) return null;

		int d = 0;
		while (d < aInstance.aDataByDay.size())
		{
			final DayBroadcastChannelNG dc2 = aInstance.aDataByDay.valueAt(d);
			if (dc2 != null)
			{
				/*
				 * getAt() drops cleared references, so the index only advances on a hit.
				 */
				int ch = 0;
				while (ch < dc2.size())
				{
					final BroadcastChannelNG bc2 = dc2.getAt(ch);
					if (bc2 != null)
					{
						final BroadcastNG[] broadcasts = bc2.broadcasts;
						for (int i = 0; i < broadcasts.length; i++)
						{
							final BroadcastNG bc = broadcasts[i];
							if (bc.id == id) return bc;
						}
						ch++;
					}
				}
				d++;
			}
		}

		return null;
	}

	private boolean doLoadProgramByDayFast(BroadcastDataNG data)
	{
		return false;
	}

	private boolean doLoadTvTopicFast(BroadcastDataNG data)
	{
		return false;
	}

	/**
	 * Hot updatable worker queue for any background loading operations.
	 */
	private static class BroadcastFactoryBackgroundWorker extends Thread
	{
		private Object aMutex = new Object();
		private BroadcastDataNG[] aQueue = BroadcastDataNG.EMPTY;
		private BroadcastDataNG aRunning;
		private BroadcastFactoryNG aInstance;

		public BroadcastFactoryBackgroundWorker(BroadcastFactoryNG instance)
		{
			super("BroadcastCore");
			aInstance = instance;
		}

		/**
		 * Queues the given request for processing in background; requests of type 3 are
		 * put first and replace the running one. The method
		 * {@link BroadcastDataNG#fireStart()} will be called.
		 */
		void add(BroadcastDataNG data)
		{
			synchronized (aMutex)
			{
				// A request that is already running or queued is not added again.
				if (aRunning == data) return;
				int i = 0;
				while (i < aQueue.length && aQueue[i] != null)
				{
					if (aQueue[i] == data) return;
					i += 1;
				}
				// The queue is packed from index 0 with null after the last entry. It grows only
				// when every slot is used.
				if (i == aQueue.length) aQueue = Helper.growAligned(aQueue, aQueue.length + 1);
				if (data.type == 3)
				{
					if (aRunning != null)
					{
						// The preempted request is only marked dead, not aborted. It stays in the
						// queue behind the new one and is run again later, because run() removes a
						// handle only while it is still aRunning.
						aRunning.alive = false;
						aRunning = null;
					}
					System.arraycopy(aQueue, 0, aQueue, 1, i);
					i = 0;
				}
				aQueue[i] = data;
				data.alive = true;
				data.fireStart();
				aMutex.notify();
			}
		}

		/**
		 * Removes the given request from the queue and aborts it if it is running.
		 */
		void remove(BroadcastDataNG data)
		{
			synchronized (aMutex)
			{
				for (int j = 0; j < aQueue.length; j++)
				{
					if (aQueue[j] == data)
					{
						// Shifts later entries left so the queue stays packed and null-terminated.
						System.arraycopy(aQueue, j + 1, aQueue, j, aQueue.length - j - 1);
						aQueue[aQueue.length - 1] = null;
						break;
					}
				}
				if (aRunning == data)
				{
					aRunning.abort();
					aRunning = null;
					aMutex.notify();
				}
			}
		}

		public void removeAll()
		{
			synchronized (aMutex)
			{
				// Stops at the first null since the queue is packed.
				for (int i = 0; i < aQueue.length && aQueue[i] != null; i++)
				{
					aQueue[i] = null;
				}
				if (aRunning != null)
				{
					aRunning.abort();
					aRunning = null;
				}
			}
		}

		@Override
		public void run()
		{
			for (;;)
			{
				BroadcastDataNG handle = null;
				while (handle == null)
				{
					synchronized (aMutex)
					{
						for (int i = 0; i < aQueue.length; i += 1)
						{
							if ((handle = aQueue[i]) != null) break;
						}
						if (handle == null)
						{
							try
							{
								// An interrupt is only logged; the worker keeps waiting and never
								// exits.
								aMutex.wait();
							}
							catch (final InterruptedException exception)
							{
								Log.e(this, exception);
							}
						}
						else
						{
							// The handle stays in the queue while it runs, so add() sees it as a
							// duplicate.
							handle.alive = true;
							aRunning = handle;
						}
					}
				}
				/*
				 * Loading is done outside the synchronized blocks.
				 */
				switch (handle.type)
				{
					case 1:
						aInstance.doLoadProgramByStation(handle);
						break;

					case 2:
						aInstance.doLoadCurrent(handle);
						break;

					case 3: // priority
						aInstance.doLoadBroadcast(handle);
						break;

					case 4:
						aInstance.doLoadHighlights(handle);
						break;

					case 5:
						aInstance.doLoadBroadcastList(handle);
						break;

					case 6:
						aInstance.doLoadBroadcastGenreList(handle);
						break;

					case 7:
						aInstance.doLoadProgramBySearch(handle);
						break;

					case 8:
						aInstance.doLoadFullHighlights(handle);
						break;

					case 9:
						aInstance.doLoadProgramByDay(handle);
						break;

					case 10:
						aInstance.doLoadTvTopic(handle);
						break;
				}
				synchronized (aMutex)
				{
					// aRunning is cleared before remove(), so remove() only unqueues the handle
					// and does not abort it. If add() or remove() replaced aRunning meanwhile, the
					// handle is left in the queue.
					if (aRunning == handle)
					{
						aRunning = null;
						remove(handle);
					}
				}
			}
		}
	}

	private static class BroadcastFactoryForegroundHandler extends Handler
	{
		BroadcastFactoryForegroundHandler(Looper mainLooper)
		{
			super(mainLooper);
		}

		@Override
		public void handleMessage(Message msg)
		{
			final BroadcastDataNG data = (BroadcastDataNG) msg.obj;
			// Messages for requests marked not alive (removed or preempted) are dropped.
			if (data.alive) switch (msg.what)
			{
				case 1:
					data.fireStart();
					break;

				case 2:
					data.fireUpdate();
					break;

				case 3:
					data.fireFailed("Es ist Fehler beim Laden aufgetreten.");
					break;

				case 4:
					// requestFinished is set before fireDone so listeners already see it.
					data.requestFinished = true;
					data.fireDone();
					break;
			}
		}
	}

	private static class JSONArrayTask extends HttpClientTask
	{
		public JSONArray data;

		@Override
		public void onProcess(InputStream in) throws IOException
		{
			try
			{
				data = new JSONArray(StreamUtil.getContent(in));
			}
			catch (final JSONException exception)
			{
				Log.e(this, exception);
				// Parse errors are reported as an IOException.
				throw new IOException();
			}
		}

		@Override
		public void resetState()
		{
			super.resetState();
			data = null;
		}
	}

	/**
	 * Broadcasts held by id through SoftReferences. Entries whose referent was cleared are removed
	 * lazily on lookup.
	 */
	static class DayBroadcastHighlight
	{
		LongSparseArray<Reference<BroadcastNG>> data;

		BroadcastNG get(long id)
		{
			if (data == null) return null;

			final Reference<BroadcastNG> ref = data.get(id);
			if (ref != null)
			{
				final BroadcastNG bc = ref.get();
				if (bc != null) return bc;

				// Removing shifts later keys, so indices passed to getAt() refer to a different
				// entry afterwards.
				data.remove(id);
			}

			return null;
		}

		void put(BroadcastNG bc)
		{
			if (data == null) data = new LongSparseArray<Reference<BroadcastNG>>();

			data.put(bc.id, new SoftReference<BroadcastNG>(bc));
		}

		BroadcastNG getAt(int index)
		{
			if (data == null) return null;

			return get(data.keyAt(index));
		}

		int size()
		{
			return (data != null) ? data.size() : 0;
		}

		BroadcastChannelNG getData()
		{
			if (size() == 0) return null;

			final BroadcastChannelNG ch = new BroadcastChannelNG((short) -1, false);

			ch.broadcasts = new BroadcastNG[size()];

			for (int i = 0; i < size(); i++)
				ch.broadcasts[i] = getAt(i);

			return ch;
		}

		void clear()
		{
			if (data != null) data.clear();
		}
	}

	/**
	 * Channels of one day held by channel id through SoftReferences. Cleared entries are removed
	 * on lookup.
	 */
	static class DayBroadcastChannelNG
	{
		ShortSparseArray<Reference<BroadcastChannelNG>> data;

		BroadcastChannelNG get(short id)
		{
			if (data == null) return null;

			final Reference<BroadcastChannelNG> ref = data.get(id);
			if (ref != null)
			{
				final BroadcastChannelNG channel = ref.get();
				if (channel != null) return channel;

				data.remove(id);
			}

			return null;
		}

		void put(BroadcastChannelNG channel)
		{
			if (data == null) data = new ShortSparseArray<Reference<BroadcastChannelNG>>();

			data.put(channel.channelId, new SoftReference<BroadcastChannelNG>(channel));
		}

		BroadcastChannelNG getAt(int index)
		{
			if (data == null) return null;

			return get(data.keyAt(index));
		}

		int size()
		{
			return (data != null) ? data.size() : 0;
		}
	}
}

package de.evlator.gong.model.broadcast;

import de.evlator.net.http.HttpClient;

import java.util.Calendar;

/**
 * Window of broadcast dates kept locally, from 3 days back at 00:00 up to a morning cutoff ahead.
 * Bounds are computed in the remote calendar from server time.
 */
public final class TimeRangeUtil {

	/** Tage in die Vergangenheit */
	static final int PAST_DAYS = 3;
	static final int PAST_HOUR = 0;
	static final int PAST_MINUTE = 0;
	/** Tage in die Zukunft */
	static final int FUTURE_DAYS = 13;
	/** Stunde des Endzeitpunkts in der Zukunft */
	static final int FUTURE_HOUR = 5;
	/** Minute des Endzeitpunkts in der Zukunft */
	static final int FUTURE_MINUTE = 30;

	/**
	 * @param unixdatum Sekunden.
	 * @return TRUE, wenn Datum gültig
	 */
	static boolean isValidRemoteDateInSeconds(final int unixdatum) {
		// The long factor widens before multiplying, so second values above about 2147483 (roughly
		// 24.8 days) don't overflow int.
		return isValidRemoteDate(unixdatum * 1000L);
	}
	
	/**
	 * @param unixdatum Millisekunden.
	 * @return TRUE, wenn Datum im vorgehaltenen Zeitraum liegt
	 */
	static boolean isValidRemoteDate(final long unixdatum) {

		final long now = HttpClient.getServerTime();

		if (now == 0L) {
			// Serverzeit noch nicht bekannt
			return false;
		}
		
		// jetzt Minus x Tage, 00:00
		final Calendar range = BroadcastFactoryNG.getRemoteCalendar();
		range.setTimeInMillis(now);
		// Only seconds and millis are cleared here because hour and minute are set below. Example:
		// now Wed 14:37:22 gives Sun 00:00:00.000.
		range.clear(Calendar.SECOND);
		range.clear(Calendar.MILLISECOND);
		range.add(Calendar.DAY_OF_YEAR, -PAST_DAYS);
		range.set(Calendar.HOUR_OF_DAY, PAST_HOUR);
		range.set(Calendar.MINUTE, PAST_MINUTE);

		// The lower bound is inclusive. A date exactly at 00:00 three days back is valid.
		if (range.getTimeInMillis() > unixdatum) {
			return false;
		}

		// vom unteren Ende aus weiter in die Zukunft, 05:30
		range.add(Calendar.DAY_OF_YEAR, PAST_DAYS + FUTURE_DAYS + 1);
		range.set(Calendar.HOUR_OF_DAY, FUTURE_HOUR);
		range.set(Calendar.MINUTE, FUTURE_MINUTE);

		// Upper bound is exclusive: lower bound plus 17 days at 05:30, so today plus 14 days at
		// 05:30. That is one day later than getRemoteMaxDate.
		if (range.getTimeInMillis() > unixdatum) {
			return true;
		}
		return false;
	}

	/**
	 * Jetzt Minus x Tage, 00:00.
	 * @return Millisekunden, oder -1 wenn die Serverzeit noch nicht bekannt ist
	 */
	static long getRemoteMinDate() {
	
		final long serverTime = HttpClient.getServerTime();
		
		if (serverTime == 0L) {
			// -1 signals unknown server time, so callers must check before using it as a bound.
			return -1L;
		}

		final Calendar minDate = BroadcastFactoryNG.getRemoteCalendar();
		minDate.setTimeInMillis(serverTime);
		minDate.clear(Calendar.SECOND);
		minDate.clear(Calendar.MILLISECOND);
		minDate.add(Calendar.DAY_OF_YEAR, -PAST_DAYS);
		minDate.set(Calendar.HOUR_OF_DAY, PAST_HOUR);
		minDate.set(Calendar.MINUTE, PAST_MINUTE);
	
		return minDate.getTimeInMillis();
	}
	
	/**
	 * Jetzt Plus x Tage, 05:30.
	 * @return Millisekunden, oder -1 wenn die Serverzeit noch nicht bekannt ist
	 */
	static long getRemoteMaxDate() {
	
		final long serverTime = HttpClient.getServerTime();
		
		if (serverTime == 0L) {
			return -1L;
		}
		
		final Calendar maxDate = BroadcastFactoryNG.getRemoteCalendar();
		maxDate.setTimeInMillis(serverTime);
		maxDate.clear(Calendar.SECOND);
		maxDate.clear(Calendar.MILLISECOND);
		maxDate.add(Calendar.DAY_OF_YEAR, FUTURE_DAYS);
		maxDate.set(Calendar.HOUR_OF_DAY, FUTURE_HOUR);
		maxDate.set(Calendar.MINUTE, FUTURE_MINUTE);
	
		return maxDate.getTimeInMillis();
	}

}

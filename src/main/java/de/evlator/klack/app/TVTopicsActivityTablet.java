/*
 * Shows the broadcasts of one TV topic in the tablet layout, with all state held in extras of the
 * current Intent (time in epoch seconds, timeGroup, timeByPicker, timeUsed, timeHint, tvTopicId,
 * tvTopicTitle, stationType, channelgroup). Showing the topic view, choosing a preset time or
 * confirming the time picker rewrites those extras and calls doRefresh. onRefreshRasters then
 * loads the topic data into the time, channel and broadcast views and sets the titles.
 * aScrollReset is raised when the topic view is shown and cleared at the end of every refresh, and
 * the date label, tracking path and filter hint all derive from the same extras.
 */
package de.evlator.klack.app;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.Time;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.klack.model.ProgramTimesRecyclerAdapter;
import de.evlator.text.style.FakeBoldSpan;
import de.evlator.ui.dialog.PopupDialog;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.CalendarUtil;
import de.evlator.util.Helper;
import de.evlator.util.Log;
import de.jalvevia.R;

import java.util.Calendar;

public class TVTopicsActivityTablet extends AbstractBroadcastActivityTablet {
	/**
	 * Raised by onShowKlackView for the topic view and cleared at the end of each
	 * onRefreshRasters, so it is true only during the first refresh after the view is shown.
	 */
	private boolean aScrollReset;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setNavigationItemSelected(KlackViewEnum.tv_topics, true, true);
		
		// Sends the launch intent through onNewIntent, giving first start and re-delivery the same
		// preparation.
		onNewIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// An empty Intent replaces null so that extra lookups fall back to their defaults.
		if (intent == null) {
			intent = new Intent();
		}
		super.onNewIntent(intent);
		// Set after super, because the refresh, title and tracking code read only getIntent().
		setIntent(intent);
	}
	
	@Override
	public KlackViewEnum getCurrentKlackView() {
		return KlackViewEnum.tv_topics;
	}

	@Override
	protected int getNavigationTopLayoutId() {
		return -1;
	}

	@Override
	protected int getMainFrameLayoutId() {
		return R.layout.mainframe_tvtopics;
	}

	/**
	 * Showing the topic view raises the scroll flag, closes the floating and more panels and
	 * reloads.
	 */
	@Override
	public void onShowKlackView(KlackViewEnum klackView) {
		super.onShowKlackView(klackView);
		if (klackView == KlackViewEnum.tv_topics) {
			aScrollReset = true;
			hideFloating();
			hideMoreFrame(null);
			doRefresh();
		}
	}

	/**
	 * Time to report: timeUsed, then time, then now truncated to the minute (e.g. 125 s gives 120
	 * s). The topic title segment goes into the path only when a tvTopicTitle extra is present.
	 */
	@Override
	protected void onTrackRasters() {
		Intent intent = getIntent();
		int time = intent.getIntExtra("timeUsed", -1);
		if (time == -1) {
			time = intent.getIntExtra("time", -1);
		}
		if (time == -1) {
			time = (int) (System.currentTimeMillis() / 1000);
			time -= time % 60;
		}

		String trackingPage = "/Programm/TVspecial/";
		StringBuilder sb = new StringBuilder();
		sb.append(trackingPage)
		.append(CalendarUtil.formatDayTimeSelection(this, time, null));
		if (intent.hasExtra("tvTopicTitle")) {
			StringBuilder sbTvTopic = new StringBuilder();
			sbTvTopic.append(trackingPage).append(intent.getStringExtra("tvTopicTitle"));
			sbTvTopic.append("/").append(CalendarUtil.formatDayTimeSelection(this, time, null));
			trackCurrentPageView(sbTvTopic.toString());
			//oewa
			oewaContentPage("Service/ProgrammeUndLokalfuehrer/TVProgramme/tvguide.example", sbTvTopic.toString());
		} else {
			trackCurrentPageView(sb.toString());
			//oewa
			oewaContentPage("Service/ProgrammeUndLokalfuehrer/TVProgramme/tvguide.example", sb.toString());
		}
	}
	
	/**
	 * Reloads the listing from the intent extras and gives the same data object to every raster
	 * view that exists.
	 */
	@Override
	protected void onRefreshRasters() {
		findViewById(R.id.subframe_no_result).setVisibility(View.GONE);
		Intent intent = getIntent();
		boolean takePseudoScroll = aScrollReset;
		int time = intent.getIntExtra("time", (int) (System.currentTimeMillis() / 1000));
		int timegroup = intent.getIntExtra("timeGroup", 12);
		int stationtype = intent.getIntExtra("stationType", -1);
		int tvtopic = intent.getIntExtra("tvTopicId", -1);
		String tvtopicTitle  = intent.getStringExtra("tvTopicTitle");
		// Picked time in seconds, or -1 when no picker time applies.
		int timeByPicker = intent.getBooleanExtra("timeByPicker", false) ? time : -1;
		short cgid = intent.getShortExtra("channelgroup" , (short) -1);
		ChannelGroup group = null;
		// An intent group id is looked up first; if it is absent or unknown, the current group is
		// used.
		if (cgid != -1) {
			group = getSession().getCurrentChannelGroup(cgid);
		}
		if (group == null) {
			group = getCurrentChannelGroup();
		}
		if (aRasterBroadcastView != null) {
			if (aRasterTimeView != null) {
				// timeHint holds a Time ordinal written by onTimeSelected(Time); -1 clears the
				// hint on the time view.
				int timeHint = intent.getIntExtra("timeHint", -1);
				Time theTime = timeHint != -1 ? Time.values()[timeHint] : null;
				aRasterTimeView.setTimeHint(theTime);
			}
			BroadcastDataNG oldBroadcastData = aDataCurrentBroadcasts;
			// The ALL group is sent as an empty channel list.
			short[] ids = group != null && group.getId() != ChannelGroup.ALL_ID ? group.getChannels() : Helper.EMPTY_SHORT_ARRAY;
			// An empty user group replaces the stationType filter with -3.
			int stationFilter = group.getId() == ChannelGroup.USER_CHANNELGROUP_ID && ids.length == 0 ? -3 : stationtype;
			// No topic id means no load and null data for all views.
			if (tvtopic != -1) {
				aDataCurrentBroadcasts = BroadcastDataNG.obtainProgramByTvTopic(time, timeByPicker, timegroup, stationFilter, tvtopic, ids);
			} else {
				aDataCurrentBroadcasts = null;
			}
			if (aRasterTimeView != null) {
				aRasterTimeView.setData(aDataCurrentBroadcasts);
			}
			if (aRasterChannelView != null) {
				aRasterChannelView.setData(aDataCurrentBroadcasts);
			}
			aRasterBroadcastView.setData(aDataCurrentBroadcasts);
			// Subscribers get null, so no listing ads are set.
			aRasterBroadcastView.setListingAds(
					hasSubscription() ? null : getSession().getTVPlanerListingAds());
			if (aDataCurrentBroadcasts != null) aRasterBroadcastView.scrollToBegin();
		}
		aScrollReset = false;
		setPrimaryTitle(tvtopicTitle);
		setSecondaryTitle(formatDateTime(time, null, timegroup));
		if (group != null) {
			setTertiaryTitle(group.getName());
		}
	}

	/**
	 * Appends a space and either the full-day text (timeGroup 12, no picker) or kk:mm after
	 * formatDay's output, then bolds that tail. Example: 10 chars before it and "20:15" appended
	 * give a span from 10 to 15.
	 */
	CharSequence formatDateTime(int time, Time theTime, int timegroup) {
		long thetime = time * 1000L;
		SpannableStringBuilder result = new SpannableStringBuilder();
		if (formatDay(result, thetime, theTime)) {
			if (aDateSpanTime == null)
				aDateSpanTime = new FakeBoldSpan();
			boolean timeByPicker = getIntent().getBooleanExtra("timeByPicker", false);
			result.append(' ');
			CharSequence timeString;
			if (timegroup == 12 && (!timeByPicker)) {
				timeString = getString(R.string.browseTextTimeFullDay);
			} else {
				timeString = DateFormat.format("kk:mm", thetime);
			}
			result.append(timeString).setSpan(aDateSpanTime,
					result.length() - timeString.length(), result.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		}
		return result;
	}
	
	/**
	 * Shows a German no-result text naming the topic (quoted only if non-empty), the day of the
	 * time extra as dd.MM.yyyy and the current channel group, not clickable.
	 */
	@Override
	protected void onEmptyResult() {
		super.onEmptyResult();
		TextView noResult = (TextView) findViewById(R.id.subframe_no_result);
		if (noResult != null) {
			Intent intent = getIntent();
			int time = intent.getIntExtra("time", (int) (System.currentTimeMillis() / 1000));
			String tvtopicTitle  = intent.getStringExtra("tvTopicTitle");
			ChannelGroup group = getCurrentChannelGroup();
			StringBuilder sb = new StringBuilder();
			sb.append("Für das TV-Thema");
			if (tvtopicTitle != null && tvtopicTitle.length() > 0) {
				sb.append(" \"").append(tvtopicTitle).append("\"");
			}
			sb.append(" wurden für den ");
			Calendar cal = Calendar.getInstance();
			// Seconds are turned into milliseconds in long arithmetic.
			cal.setTimeInMillis(time * 1000L);
			sb.append(DateFormat.format("dd.MM.yyyy", cal));
			sb.append(" in der Sendergruppe \"").append(group.getName()).append("\"").append(" keine passenden Sendungen gefunden");

			noResult.setText(sb.toString());
			noResult.setVisibility(View.VISIBLE);
			noResult.setClickable(false);
		}
	}

	@Override
	public void onTimeSelected(long time) {
		// Any absolute time resets timeGroup to 12, so the title depends only on timeByPicker.
		getIntent().putExtra("timeGroup", 12);
		super.onTimeSelected(time);
	}

	@Override
	public void onTimeSelected(Time time) {
		Intent intent = getIntent();
		switch (time) {
		// PrimeTime sets the day of the time extra to 20:15:00 and drops timeUsed so later readers
		// use it. It also stores the Time ordinal as timeHint and marks the time as chosen; other
		// presets go to the superclass.
		case PrimeTime:
			long intentTime = (intent.getIntExtra("time",
					(int)(System.currentTimeMillis() / 1000L)) * 1000L);
			Calendar thetime = Calendar.getInstance();
			thetime.setTimeInMillis(intentTime);
			thetime.set(Calendar.HOUR_OF_DAY, 20);
			thetime.set(Calendar.MINUTE, 15);
			thetime.set(Calendar.SECOND, 0);
			thetime.set(Calendar.MILLISECOND, 0);
			int selectedTime = (int) (thetime.getTimeInMillis() / 1000);
			intent.putExtra("time", selectedTime)
				.removeExtra("timeUsed");
			intent.putExtra("timeHint", time.ordinal())
				.putExtra("timeByPicker", true);
			setShortMessage(R.string.textShortMessageTimeSelected, new Object[] { time.toString() });
			// On tablets the detail part of the more panel is closed before reloading.
			hideMoreFrameDetails();
			doRefresh();
			return;
		}
		super.onTimeSelected(time);
	}

	@Override
	public void onTimePickerOk(View time) {
		// The dialog is taken from the clicked button's tag.
		@SuppressWarnings("deprecation")
		PopupDialog dialog = (PopupDialog) time.getTag();
		// The walk climbs one parent per step and searches that parent's subtree, stopping on a
		// found picker, a null view or the popup_timepicker container.
		TimePicker picker = null;
		// search the TimePicker in the parents of the clicked view
		for (; picker == null && time != null && time.getId() != R.id.popup_timepicker; time = (View) time.getParent(), picker = ViewUtil.findViewByClass(time, TimePicker.class)) {
		}
		if (picker == null) {
			Log.w(this, "Cannot found TimePicker in layout");
		} else {
			// get the detais
			long initialTime = (getIntent().getIntExtra("time",
					(int)(System.currentTimeMillis() / 1000L)) * 1000L);
			// The day comes from the time extra, hour and minute from the picker, and seconds are
			// zero.
			Calendar thetime = Calendar.getInstance();
			thetime.setTimeInMillis(initialTime);
			thetime.set(Calendar.SECOND, 0);
			thetime.set(Calendar.MILLISECOND, 0);
			// API 23 added getHour and getMinute; before that the deprecated getters are used.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				thetime.set(Calendar.HOUR_OF_DAY, picker.getHour());
				thetime.set(Calendar.MINUTE, picker.getMinute());
			} else {
				thetime.set(Calendar.HOUR_OF_DAY, picker.getCurrentHour());
				thetime.set(Calendar.MINUTE, picker.getCurrentMinute());
			}
			dialog.dismiss();
			// Must precede onTimeSelected(long), which resets timeGroup to 12; with this flag the
			// picked clock time still shows.
			getIntent().putExtra("timeByPicker", true);
			onTimeSelected(thetime.getTimeInMillis());
		}
	}

	@Override
	public int getTimeDataTypeOrdinal() {
		return ProgramTimesRecyclerAdapter.DataTypes.DATA_TYPE_TV_TOPIC.ordinal();
	}

	/**
	 * PrimeTime is reported when the used time is 20:15 and the selection is not the default full
	 * day (timeGroup other than 12, or a known picker time). Otherwise the result is FullTime for
	 * timeGroup 12 without the picker, else OtherTime.
	 */
	@Override
	protected Time getTimeHintFromIntentForProgramFilter() {
		Intent intent = getIntent();
		int timegroup = intent.getIntExtra(
				"timeGroup", 12);
		boolean timeByPicker = getIntent().getBooleanExtra(
				"timeByPicker", false);
		Time timeHint = timegroup == 12 && !timeByPicker ? Time.FullTime
				: Time.OtherTime;
		int usedTime = intent
				.getIntExtra("timeUsed", -1);
		if (usedTime == -1) {
			usedTime = intent.getIntExtra("time", -1);
		}
		return (timegroup != 12 || (timeByPicker && usedTime != -1))
				&& "20:15".equals(DateFormat.format("kk:mm", usedTime * 1000L)) ? Time.PrimeTime
				: timeHint;

	}

}

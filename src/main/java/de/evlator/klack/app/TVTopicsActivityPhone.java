/*
 * Shows the broadcasts of one TV topic on a phone, with all its state held in extras of the
 * current Intent: time in epoch seconds, timeGroup, timeByPicker, timeUsed, timeHint, tvTopicId,
 * tvTopicTitle, stationType and channelgroup. The PrimeTime preset and the time picker rewrite
 * those extras and trigger a refresh. onRefreshRasters then reloads the topic data into the time,
 * channel and broadcast views and sets the three titles. formatDateTime, onTrackRasters and
 * getTimeHintFromIntentForProgramFilter read the same extras to label the day, report the page
 * view and tell which time preset is active.
 */
package de.evlator.klack.app;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.Time;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.klack.model.ProgramTimesRecyclerAdapter;
import de.evlator.klack.model.session.Session;
import de.evlator.klack.ui.AbstractBroadcastViewPhone;
import de.evlator.text.style.FakeBoldSpan;
import de.evlator.ui.dialog.PopupDialog;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.CalendarUtil;
import de.evlator.util.Helper;
import de.evlator.util.Log;
import de.jalvevia.R;

import java.util.Calendar;

/**
 * main activity tv topics for phones only
 */
public class TVTopicsActivityPhone extends AbstractBroadcastActivityPhone {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupLayout(R.layout.navigation_top_default_2016, -1, -1, -1, -1, 0);
		setNavigationItemSelected(KlackViewEnum.tv_topics, true, true);
		
		// Routes the launch intent through onNewIntent, so a first start and a later re-delivery
		// prepare the intent the same way.
		onNewIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// A null intent is replaced with an empty one, so every later getIntent().getXxxExtra call
		// falls back to its default instead of failing.
		if (intent == null) {
			intent = new Intent();
		}
		super.onNewIntent(intent);
		// Stored after super so that the refresh and tracking code, which read only getIntent(),
		// see the newest extras.
		setIntent(intent);
	}

	@Override
	public KlackViewEnum getCurrentKlackView() {
		return KlackViewEnum.tv_topics;
	}

	@Override
	protected int getMainFrameLayoutId() {
		return R.layout.mainframe_program_ng;
	}

	/**
	 * Reloads the listing from the intent extras and hands the same new aDataCurrentBroadcasts
	 * object to the time, channel and broadcast views.
	 */
	@Override
	protected void onRefreshRasters() {
		findViewById(R.id.subframe_no_result).setVisibility(View.GONE);
		Intent intent = getIntent();
		// Times are epoch seconds; without the extra the current moment is used.
		int time = intent.getIntExtra("time", (int) (System.currentTimeMillis() / 1000));
		int timegroup = intent.getIntExtra("timeGroup", 12);
		int stationtype = intent.getIntExtra("stationType", -1);
		int tvtopic = intent.getIntExtra("tvTopicId", -1);
		String tvtopicTitle  = intent.getStringExtra("tvTopicTitle");
		// Holds the picked time in seconds, or -1 when the time did not come from the picker.
		int timeByPicker = intent.getBooleanExtra("timeByPicker", false) ? time : -1;
		short cgid = intent.getShortExtra("channelgroup" , (short) -1);
		ChannelGroup group = null;
		// A channel group id from the intent wins; if it is absent or the session returns null for
		// it, the current group is used.
		if (cgid != -1) {
			group = getSession().getCurrentChannelGroup(cgid);
		}
		if (group == null) {
			group = getCurrentChannelGroup();
		}
		if (aRasterBroadcastView != null) {
			Session session = getSession();
			// With a subscription, null is passed so no listing ads are set.
			aRasterBroadcastView.setListingAds(
					hasSubscription() ? null : session.getTVTopicsListingAds());
			BroadcastDataNG oldBroadcastData = aDataCurrentBroadcasts;
			// The ALL group sends an empty channel list instead of its channels.
			short[] ids = group != null && group.getId() != ChannelGroup.ALL_ID ? group.getChannels() : Helper.EMPTY_SHORT_ARRAY;
			// A user group with no channels switches the station filter to -3 in place of the
			// intent's stationType.
			int stationFilter = group.getId() == ChannelGroup.USER_CHANNELGROUP_ID && ids.length == 0 ? -3 : stationtype;
			// Without a topic id nothing is loaded, and the views receive null.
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
			if (aDataCurrentBroadcasts != null) aRasterBroadcastView.scrollToBegin();
		}
		setPrimaryTitle(tvtopicTitle);
		setSecondaryTitle(formatDateTime(time, null, timegroup));
		if (group != null) {
			setTertiaryTitle(group.getName());
		}
		View noRemenber = findViewById(R.id.subframe_remember_empty);
		if (noRemenber != null) {
			noRemenber.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds a German no-result message from the topic title (quoted only when non-empty), the day
	 * of the time extra as dd.MM.yyyy and the current channel group's name, then shows it as
	 * non-clickable text.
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
			// time is widened to long before multiplying, so seconds become milliseconds without
			// int overflow.
			cal.setTimeInMillis(time * 1000L);
			sb.append(DateFormat.format("dd.MM.yyyy", cal));
			sb.append(" in der Sendergruppe \"").append(group.getName()).append("\"").append(" keine passenden Sendungen gefunden");

			noResult.setText(sb.toString());
			noResult.setVisibility(View.VISIBLE);
			noResult.setClickable(false);
		}
	}

	/**
	 * Takes the time to report from timeUsed, then time, then the current moment rounded down to
	 * the whole minute (125 s becomes 120 s), and sends one page path, with the topic title
	 * segment only when a tvTopicTitle extra exists.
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
	 * When the loaded data has id and time arrays of equal length, the detail screen gets both
	 * full arrays along with the clicked broadcast; otherwise onShowDetails opens just the clicked
	 * one.
	 */
	@Override
	public void onBroadcastClicked(BroadcastNG broadcast, AbstractBroadcastViewPhone.BroadcastMarker marker) {
		BroadcastDataNG data = aDataCurrentBroadcasts;
		if (data != null) {
			long[] broadcastIds= data.getBroadcastIds();
			int[] broadcastIdxs= data.getTimes();
			if (broadcastIds != null && broadcastIdxs != null && broadcastIds.length == broadcastIdxs.length) {
				ProgramDetailActivityPhone.startActivity(this, broadcast.id, broadcast.time, broadcastIds, broadcastIdxs);
				return;
			}
		}
		onShowDetails(broadcast.id, broadcast.time, null);
	}

	/**
	 * After formatDay's day text, appends a space and either the full-day text (timeGroup 12
	 * without the picker) or the clock time as kk:mm, and bolds only that part. Example: 9 chars
	 * of day text plus the space give length 10, appending "20:15" gives 15, so the span covers 10
	 * to 15.
	 */
	CharSequence formatDateTime(int time, Time theTime, int timegroup) {
		long thetime = time * 1000L;
		SpannableStringBuilder result = new SpannableStringBuilder();
		if (formatDay(result, thetime, theTime)) {
			// One span object is created lazily and reused for every title built here.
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

	@Override
	public void onTimeSelected(long time) {
		// Every absolute time selection resets timeGroup to 12, so the title then depends only on
		// timeByPicker.
		getIntent().putExtra("timeGroup", 12);
		super.onTimeSelected(time);
	}

	/**
	 * PrimeTime keeps the day of the time extra and sets the clock to 20:15:00. Removing timeUsed
	 * makes tracking and the filter hint read the new time. timeHint and timeByPicker mark it as a
	 * chosen time before refreshing; other presets go to the superclass.
	 */
	@Override
	public void onTimeSelected(Time time) {
		Intent intent = getIntent();
		switch (time) {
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
			doRefresh();
			return;
		}
		super.onTimeSelected(time);
	}

	@Override
	public void onTimePickerOk(View time) {
		// The clicked button carries its PopupDialog as tag.
		@SuppressWarnings("deprecation")
		PopupDialog dialog = (PopupDialog) time.getTag();
		// Each loop step first moves to the parent and then searches that subtree, so the clicked
		// view itself is never searched; the walk stops at a found picker, a null view or the
		// popup_timepicker container.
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
			// Only hour and minute come from the picker; the day comes from the time extra and
			// seconds are zeroed.
			Calendar thetime = Calendar.getInstance();
			thetime.setTimeInMillis(initialTime);
			thetime.set(Calendar.SECOND, 0);
			thetime.set(Calendar.MILLISECOND, 0);
			// getHour and getMinute exist from API 23; older releases use the deprecated getters.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				thetime.set(Calendar.HOUR_OF_DAY, picker.getHour());
				thetime.set(Calendar.MINUTE, picker.getMinute());
			} else {
				thetime.set(Calendar.HOUR_OF_DAY, picker.getCurrentHour());
				thetime.set(Calendar.MINUTE, picker.getCurrentMinute());
			}
			dialog.dismiss();
			// Set before onTimeSelected(long): that call resets timeGroup to 12, and this flag
			// still makes the title show the picked clock time.
			getIntent().putExtra("timeByPicker", true);
			onTimeSelected(thetime.getTimeInMillis());
		}
	}

	@Override
	public int getTimeDataTypeOrdinal() {
		return ProgramTimesRecyclerAdapter.DataTypes.DATA_TYPE_TV_TOPIC.ordinal();
	}

	/**
	 * Reports PrimeTime when the used time formats as 20:15 and either timeGroup is not 12 or a
	 * known picker time is set. Otherwise it reports FullTime for timeGroup 12 without the picker,
	 * else OtherTime. Example: timeGroup 12 with the picker at 20:15 gives PrimeTime; the same
	 * time without the picker gives FullTime.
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
				&& TextUtils.equals("20:15",
				DateFormat.format("kk:mm", usedTime * 1000L)) ? Time.PrimeTime
				: timeHint;

	}

}

/*
 * Shows a non-cancelable message dialog while the session handler adds a broadcast to or removes
 * it from the watch list, as chosen by the RememberType ordinal in the launch intent. onRefresh
 * may switch a reminder type when the broadcast starts too soon for its lead time, then calls
 * watchItem once. Both callbacks return the launch intent minus the id and type extras, with
 * ModificationResult's ordinal plus one as the result code; success also adds the id as
 * broadcastId.
 */
package de.evlator.gong.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import de.evlator.gong.model.ModificationResult;
import de.evlator.gong.model.RememberType;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.session.SessionHandler;
import de.evlator.teleepg.base.R;

import java.util.Calendar;

public class RememberProgressActivity extends AbstractDialogActivity implements SessionHandler.WatchItemListener
    {
	private static final String	EXTRA_ITEM_ID				= "rememberProgressItemId";
	private static final String	EXTRA_ITEM_FULL				= "rememberProgressItemFull";
	private static final String	EXTRA_ITEM_TITLE			= "rememberProgressItemTitle";
	private static final String	EXTRA_ITEM_TIME				= "rememberProgressTime";
	private static final String	EXTRA_ITEM_DURATION			= "rememberProgressDuration";
	private static final String	EXTRA_ITEM_CHANNEL_ID		= "rememberProgressItemChannelId";

	private static final String	EXTRA_REMEMBER_TYPE			= "rememberProgressRememberType";




	private boolean	running;


// Superklasse überschreiben

	@Override
	protected void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		setCancelable(false);
		setContentView(R.layout.popup_message);
		TextView msg = (TextView) findViewById(R.id.popupdialog_message);
		// The type travels as an ordinal, so it is turned back into the enum by indexing values().
		if(RememberType.values()[getIntent().getIntExtra(EXTRA_REMEMBER_TYPE, -1)].remember())
			msg.setText("Sendung wird zum Merkzettel hinzugefügt.");
		else
			msg.setText("Sendung wird vom Merkzettel entfernt.");
		}

	@Override
	protected void setMainTheme()
		{
		if(R.style.Theme == AbstractApplication.getCurrentTheme())
			setTheme(R.style.Theme_Dialog);
		else
			setTheme(R.style.Theme_light_Dialog);
		}

	@Override
	protected void onRefresh()
		{
		super.onRefresh();
		if(!running)
			{
			RememberType rememberType = RememberType.values()[getIntent().getIntExtra(EXTRA_REMEMBER_TYPE, -1)];
			// DontRemember skips the time check and is passed through as is.
			if(rememberType != RememberType.DontRemember)
				{
				final int time = getIntent().getIntExtra(EXTRA_ITEM_TIME, -1);
				final Calendar c = Calendar.getInstance();
				c.setTimeInMillis(System.currentTimeMillis());
				c.clear(Calendar.MILLISECOND);
				c.clear(Calendar.SECOND);
				c.add(Calendar.MINUTE, rememberType.minutes());
				// Worked example: with a lead of 15 minutes and the clock at 20:03:41, seconds are
				// cleared to 20:03:00 and 15 added, giving 20:18:00; a start time in epoch seconds
				// earlier than that changes the type to RememberWithNotificationAtBegin. A missing
				// EXTRA_ITEM_TIME reads as -1, which is always earlier.
				if(time < (int) (c.getTimeInMillis() / 1000l))
					rememberType = RememberType.RememberWithNotificationAtBegin;
				}
			getSessionHandler().watchItem(getIntent().getLongExtra(EXTRA_ITEM_ID, -1), rememberType, this);
			running = true;
			}
		}


// WatchItemListener

	@Override
    public void onWatchItemSuccess(String pMessage, final ModificationResult pResult)
		{
		running = false;
		finishThis(pResult);
		}

	private void finishThis(final ModificationResult pResult)
		{
		final Intent intent = new Intent(getIntent());
		// The id is kept under broadcastId before its own extra is removed; the failure path
		// returns no id.
		intent.putExtra("broadcastId", intent.getLongExtra(EXTRA_ITEM_ID, -1));
		intent.removeExtra(EXTRA_ITEM_ID);
		intent.removeExtra(EXTRA_REMEMBER_TYPE);
		// Adding one gives codes from 1 upward, clear of RESULT_CANCELED (0) and RESULT_OK (-1);
		// ModificationResult's first constant yields 1.
		setResult(pResult.ordinal() + 1, intent);
		finish();
		}

	@Override
    public void onWatchItemFailure(String pMessage, final ModificationResult pResult)
		{
		running = false;
		final Intent intent = new Intent(getIntent());
		intent.removeExtra(EXTRA_ITEM_ID);
		intent.removeExtra(EXTRA_REMEMBER_TYPE);
		setResult(pResult.ordinal() + 1, intent);
		finish();
		}


// Start Activity Helfer

    
	public static Intent createIntent(final Context pContext, final long pId, final RememberType pType)
		{
		final Intent intent = new Intent(pContext, RememberProgressActivity.class);
		intent.setPackage(pContext.getPackageName());
		intent.putExtra(EXTRA_ITEM_ID, pId);
		intent.putExtra(EXTRA_REMEMBER_TYPE, pType.ordinal());
		return intent;
		}
	
	/**
	 * With the broadcast's start time, so that a reminder before the start is kept while the time
	 * allows it.
	 */
	public static Intent createIntent(final Context pContext, final long pId, final int pTime, final RememberType pType)
		{
		return createIntent(pContext, pId, pType).putExtra(EXTRA_ITEM_TIME, pTime);
		}

	public static Intent createIntent(final Context pContext, final BroadcastNG pItem, final RememberType pType)
		{
		final Intent intent = new Intent(pContext, RememberProgressActivity.class);

		intent.setPackage(pContext.getPackageName());

		intent.putExtra(EXTRA_ITEM_ID, pItem.id);
		intent.putExtra(EXTRA_REMEMBER_TYPE, pType.ordinal());

		// Time, duration, channel and title are only added when the broadcast has a channel id
		// other than -1, flagged by EXTRA_ITEM_FULL; the title also needs to be non-null.
		if(pItem.channelId != -1)
			{
			intent.putExtra(EXTRA_ITEM_FULL, true);
			intent.putExtra(EXTRA_ITEM_TIME, pItem.time);
			intent.putExtra(EXTRA_ITEM_DURATION, pItem.getDuration());
			intent.putExtra(EXTRA_ITEM_CHANNEL_ID, pItem.channelId);

			if(null != pItem.title)
				intent.putExtra(EXTRA_ITEM_TITLE, pItem.title);
			}

		return intent;
		}
    }

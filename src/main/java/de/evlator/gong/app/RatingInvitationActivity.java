/*
 * Invitation dialog asking the user to rate the app: yes tracks the choice and opens the store
 * link, no tracks and closes, and both finish it. Each resume marks the invitation shown and logs
 * a page view. The static startActivity resolves an application context to the current live
 * activity and posts to the main thread when called elsewhere.
 */
package de.evlator.gong.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Browser;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import de.evlator.teleepg.base.R;
import de.evlator.util.Log;

public class RatingInvitationActivity extends AnalyticsActivity
	{


// Tracking

	private static final String	TRACK_EVENT_ACTION_CLICK = "ratingClick";
	/**
	 * Label and values sent with the ratingClick event to tell the two choices apart.
	 */
	private static final String	TRACK_EVENT_LABEL        = "userChoice";
	private static final String	TRACK_EVENT_LABEL_SHOW   = "Yes_Rate_App";
	private static final String	TRACK_EVENT_LABEL_CLOSE  = "No_Thanks";


	@Override
	protected void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			{
			Window window = getWindow();

			if(window != null)
				{
				// Called by reflection with true, so a touch outside closes the dialog; any
				// failure of the call is ignored.
				try { window.getClass().getMethod("setCloseOnTouchOutside", new Class[] { boolean.class }).invoke(window, new Object[] { true }); }
				catch(Throwable e) { }
				}
			}


		setContentView(R.layout.popup_rating_invitation);

		View anView = null;

		anView = findViewById(R.id.popupdialog_button_yes);
		if(null != anView)
			{
			anView.setOnClickListener(new View.OnClickListener()
				{
				@Override
				public void onClick(View v)
					{
					onRedirect(v);
					}
				});
			}

		anView = findViewById(R.id.popupdialog_button_no);
		if(null != anView)
			{
			anView.setOnClickListener(new View.OnClickListener()
				{
				@Override
				public void onClick(View v)
					{
					onClose(v);
					}
				});
			}
		}

	@Override
	protected void onResume()
		{
		super.onResume();

		// Runs on every resume, so returning to the dialog marks it shown and tracks the page view
		// again.
		AbstractApplication.setRatingInfoShown(this);
		trackPageView("/RatingInfoView");
		}

	private void onRedirect(View view)
		{
		trackEvent(TRACK_EVENT_ACTION_CLICK, TRACK_EVENT_LABEL, TRACK_EVENT_LABEL_SHOW);

		String url = getResources().getString(R.string.play_store_link);

		// An empty store link skips the launch, and a missing handler is only logged; the dialog
		// finishes in every case.
		if(!TextUtils.isEmpty(url))
			{
			try
				{
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				// Browser.EXTRA_APPLICATION_ID lets a browser reuse the window it opened for this
				// package.
				intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
				startActivity(intent);
				}
			catch (ActivityNotFoundException e)
				{
				Log.e(this, e);
				}
			}
		finish();
		}

	public void onClose(View v)
		{
		trackEvent(TRACK_EVENT_ACTION_CLICK, TRACK_EVENT_LABEL, TRACK_EVENT_LABEL_CLOSE);
		finish();
		}

	/**
	 * Returns true when the dialog is in front, started or posted; false for a null context, an
	 * application context that is not AbstractApplication, or a current activity that is missing,
	 * finishing or destroyed.
	 */
	public static boolean startActivity(final Context pContext)
		{
		if(null == pContext)
			return false;

		Context context = pContext;

		if(context == context.getApplicationContext())
			{
			if(context instanceof AbstractApplication)
				{
				final Activity content = ((AbstractApplication)context).getActivity();

				if(content instanceof RatingInvitationActivity)
					{
					return true;
					}

                if(null == content || content.isFinishing())
					{
					return false;
					}

                if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) && isDestroyed_JellyBeanMR1(content))
					{
					return false;
					}

				context = content;
				}
            else
            	{
				return false;
				}
			}
		else
			{
			if(context instanceof RatingInvitationActivity)
				{
				return true;
				}
			}

		// When posted, true is returned at once; the outcome of the re-run checks on the main
		// thread is not seen here.
		if(context.getMainLooper().getThread() != Thread.currentThread())
			{
			final Context liveContext = context;
			new Handler(context.getMainLooper()).post(new Runnable() { @Override public void run() { startActivity(liveContext); } });
			}
		else
			{
			context.startActivity(new Intent(context, RatingInvitationActivity.class));
			}

		return true;
		}


// Framework API Wrapper

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private static boolean isDestroyed_JellyBeanMR1(final Activity pActivity)
		{
		return pActivity.isDestroyed();
		}


 }

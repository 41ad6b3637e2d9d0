/*
 * Dialog-styled screen shown while the network is down, listening to NetworkStatusTracker between
 * onStart and onStop and finishing once the network comes up or the retry button finds it up. The
 * static startActivity turns an application context into the application's current live activity,
 * skips the launch when this screen is already in front, and moves to the main thread before
 * starting it.
 */
package de.evlator.gong.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import de.evlator.net.INetworkListener;
import de.evlator.net.NetworkStatusTracker;
import de.evlator.teleepg.base.R;
import de.evlator.util.Log;

public class NetworkDownActivity extends AnalyticsActivity implements INetworkListener
    {


// Activity

	@Override
	protected void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);

		// Clears FLAG_NOT_FOCUSABLE so the dialog window can take focus and key input.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			{
			Window window = getWindow();

			if(null != window)
				{
				// Calls setCloseOnTouchOutside by reflection with false so outside touches do not
				// dismiss the dialog; failures are ignored.
				try { window.getClass().getMethod("setCloseOnTouchOutside", new Class<?>[] { boolean.class }).invoke(window, new Object[] { false }); } catch(Throwable e) { }
				}
			}

		setContentView(R.layout.popup_networkdown);
		}

	@Override
	protected void setMainTheme()
		{
		if(R.style.Theme == AbstractApplication.getCurrentTheme())
			setTheme(R.style.Theme_Dialog_Question);
		else
			setTheme(R.style.Theme_light_Dialog_Question);
		}

	@Override
	public void onBackPressed()
		{
		// Sends the whole task to the background before back handling finishes this screen.
		moveTaskToBack(true);
		super.onBackPressed();
		}

	@Override
	protected void onStart()
		{
		super.onStart();
		NetworkStatusTracker.addListener(this, this);
		}

	@Override
	protected void onStop()
		{
		NetworkStatusTracker.removeListener(this, this);
		super.onStop();
		}


// INetworkListener

	@Override
	public void onNetworkUp()
		{
		finish();
		}

	@Override
	public void onNetworkDown()
		{
		// Nichts tun
		}


// Buttons

	public void onRetry(View v)
		{
		if(NetworkStatusTracker.isNetworkUp(this))
			finish();
		// Nichts machen
		}

	public void onClose(View v)
		{
		moveTaskToBack(true);
		finish();
		}

	
// Start Activity Helfer

	@TargetApi(17)
	public static void startActivity(final Context pContext)
		{
		if(null == pContext)
			return;

		Context context = pContext;

		final Class<?> tag = NetworkDownActivity.class;

		// An application context is replaced by the current activity only while it is alive; on
		// API 17+ a destroyed one is also rejected, and each rejection is just logged.
		if(context == context.getApplicationContext())
			{
			if(context instanceof AbstractApplication)
				{
				final Activity content = ((AbstractApplication)context).getActivity();

				if(content instanceof NetworkDownActivity)
					{
					return;
					}

				if(null == content || content.isFinishing())
					{
					Log.w(tag, "seen context as application context (no recovery possible)");
					return;
					}

				if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) && content.isDestroyed())
					{
					Log.w(tag, "seen context as application context (no recovery possible)");
					return;
					}

				context = content;
				}
			else
				{
				Log.w(tag, "seen context as application context (no recovery possible)");
				return;
				}
			}
		else
			{
			if(context instanceof NetworkDownActivity)
				{
				return;
				}
			}

		// Off the main thread the call is reposted to the main looper, where it runs again through
		// all the checks.
		if(context.getMainLooper().getThread() != Thread.currentThread())
			{
			final Context liveContext = context;
			new Handler(context.getMainLooper()).post(new Runnable() { @Override public void run() { startActivity(liveContext); } });
			return;
			}

		context.startActivity(new Intent(context, NetworkDownActivity.class));
		}

    }

/*
 * Shows a non-cancelable loading dialog while the session handler loads the preselection, then
 * returns the starting intent with RESULT_OK on success or RESULT_CANCELED on failure.
 */
package de.evlator.gong.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import de.evlator.gong.model.session.SessionHandler;
import de.evlator.teleepg.base.R;

public class PreselectionProgressActivity extends AbstractDialogActivity implements SessionHandler.PreselectionListener
    {
    private boolean	running;


// Superklasse überschreiben

	@Override
	protected void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		setCancelable(false);
		setContentView(R.layout.popup_loading);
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
		// running keeps repeated onRefresh calls from starting a second load while one is pending;
		// both callbacks clear it.
		if(!running)
			{
			running = true;
			getSessionHandler().loadPreselection(this);
			}
		}


// PreselectionListener

	@Override
	public void onPreselectionSuccess(String pMessage)
		{
		running = false;
		setResult(Activity.RESULT_OK, getIntent());
		finish();
		}

	@Override
	public void onPreselectionFailure(String pMessage)
		{
		running = false;
		// With the network down no result is set and this dialog stays open behind
		// NetworkDownActivity; since running is cleared, the next onRefresh starts the load again.
		if(!isNetworkUp())
			{
			NetworkDownActivity.startActivity(this);
			}
		else
			{
			setResult(Activity.RESULT_CANCELED, getIntent());
			finish();
			}
		}


// Start Activity Helfer

	public static Intent createIntent(final Context pContext)
		{
		final Intent intent = new Intent(pContext, PreselectionProgressActivity.class);
		intent.setPackage(pContext.getPackageName());
		return intent;
		}

    }

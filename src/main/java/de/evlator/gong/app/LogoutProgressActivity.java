/*
 * Shows a non-cancelable progress dialog while the session handler logs out, then returns
 * RESULT_OK on success or RESULT_CANCELED on failure and finishes; the listener messages are not
 * passed on.
 */
package de.evlator.gong.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import de.evlator.gong.model.session.SessionHandler;
import de.evlator.teleepg.base.R;

public class LogoutProgressActivity extends AbstractDialogActivity implements SessionHandler.LogoutListener
    {


// Superklasse überschreiben

	@Override
	protected void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		setCancelable(false);
		setContentView(R.layout.popup_logout_progress);

		// The logout starts as soon as the layout is set, with this activity as the listener whose
		// callbacks end it; the second argument is null.
		getSessionHandler().logout(this, null);
		}

	@Override
	protected void setMainTheme()
		{
		if(R.style.Theme == AbstractApplication.getCurrentTheme())
			setTheme(R.style.Theme_Dialog);
		else
			setTheme(R.style.Theme_light_Dialog);
		}


// LogoutListener

	@Override
	public void onLogoutSuccess(String pMessage)
		{
		setResult(Activity.RESULT_OK);
		finish();
		}

	@Override
	public void onLogoutFailure(String pMessage)
		{
		setResult(Activity.RESULT_CANCELED);
		finish();
		}


// Start Activity Helfer

	public static Intent createIntent(final Context pContext)
		{
		final Intent intent = new Intent(pContext, LogoutProgressActivity.class);
		intent.setPackage(pContext.getPackageName());
		return intent;
		}

    }

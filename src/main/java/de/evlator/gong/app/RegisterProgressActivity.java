/*
 * Shows a non-cancelable progress dialog while the session handler registers a user from the
 * username, password and email carried in the launch intent. The result is a copy of that intent
 * with those three extras removed and, when the handler gave one, its message under
 * EXTRA_REGISTER_MESSAGE; the code is RESULT_OK on success and RESULT_CANCELED on failure.
 */
package de.evlator.gong.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import de.evlator.gong.model.session.SessionHandler;
import de.evlator.teleepg.base.R;

public class RegisterProgressActivity extends AbstractDialogActivity implements SessionHandler.RegisterListener
	{


	private static final String	EXTRA_USERNAME		   = "registerProgressUsername";
	private static final String	EXTRA_PASSWORD		   = "registerProgressPassword";
	private static final String	EXTRA_EMAIL		   	   = "registerProgressEmail";

	/**
	 * Public so the caller can read the handler's message from the result intent; absent when the
	 * message was null.
	 */
	public static final String	EXTRA_REGISTER_MESSAGE = "registerProgressMessage";

	
	private boolean					running;	

	
//	Superklasse überschreiben

	@Override
	protected void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		setCancelable(false);
		setContentView(R.layout.popup_register_progress);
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
		// running is set before the call and never cleared, so later onRefresh calls do not
		// register again.
		if(!running)
			{
			running = true;
			final Intent intent = getIntent();
			getSessionHandler().register(intent.getStringExtra(EXTRA_USERNAME), intent.getStringExtra(EXTRA_PASSWORD), intent.getStringExtra(EXTRA_EMAIL), this);
			}
		}


// RegisterListener

	@Override
	public void onRegisterSuccess(final String pMessage)
		{
		// The copy keeps the caller's other extras while the credentials are stripped from what is
		// returned.
		final Intent intent = new Intent(getIntent());
		intent.removeExtra(EXTRA_USERNAME);
		intent.removeExtra(EXTRA_PASSWORD);
		intent.removeExtra(EXTRA_EMAIL);
		if(pMessage != null)
			intent.putExtra(EXTRA_REGISTER_MESSAGE, pMessage);
		setResult(Activity.RESULT_OK, intent);
		finish();
		}

	@Override
	public void onRegisterFailure(final String pMessage)
		{
		final Intent intent = new Intent(getIntent());
		intent.removeExtra(EXTRA_USERNAME);
		intent.removeExtra(EXTRA_PASSWORD);
		intent.removeExtra(EXTRA_EMAIL);
		if(pMessage != null)
			intent.putExtra(EXTRA_REGISTER_MESSAGE, pMessage);
		setResult(Activity.RESULT_CANCELED, intent);
		finish();
		}


// Start Activity Helfer
	
	public static Intent createIntent(final Context pContext, final String pUsername, final String pPassword, final String pEmail)
	    {
		final Intent intent = new Intent(pContext, RegisterProgressActivity.class);
		intent.setPackage(pContext.getPackageName());
		intent.putExtra(EXTRA_USERNAME, pUsername);
		intent.putExtra(EXTRA_PASSWORD, pPassword);
		intent.putExtra(EXTRA_EMAIL, pEmail);
		return intent;
		}

	}

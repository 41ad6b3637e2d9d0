/*
 * Shows a non-cancelable saving dialog while the session handler saves the edited channel groups
 * and/or user profile chosen by two boolean extras. createIntent builds a launch intent only when
 * a requested part is dirty in the current AbstractSession. The result strips both flags from the
 * activity's own intent; failure with the network down opens NetworkDownActivity and leaves this
 * dialog without a result.
 */
package de.evlator.gong.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import de.evlator.gong.model.session.AbstractSession;
import de.evlator.gong.model.session.SessionHandler;
import de.evlator.teleepg.base.R;

public class SaveSettingsProgressActivity extends AbstractDialogActivity implements SessionHandler.SaveListener
    {
    private boolean	running;
    
	private static final String	EXTRA_SAVE_USER_CHANNELGROUPS	= "saveUserChannelGroups";
	private static final String	EXTRA_SAVE_USER_PROFILE			= "saveUserProfile";


// Superklasse überschreiben

	@Override
	protected void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		setCancelable(false);
		setContentView(R.layout.popup_saving);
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
		// running keeps repeated onRefresh calls from saving twice; both callbacks clear it, so
		// after a network failure the next onRefresh saves again.
		if(!running)
			{
			running = true;
			final Intent intent = getIntent();
			getSessionHandler().save(
				intent.getBooleanExtra(EXTRA_SAVE_USER_CHANNELGROUPS, false),
				intent.getBooleanExtra(EXTRA_SAVE_USER_PROFILE, false),
				this
				);
			}
		}


// SaveListener

	@Override
	public void onSaveSuccess(String pMessage)
		{
		running = false;
		
		final Intent intent = getIntent();
		// These removals change the intent returned by getIntent itself, not a copy.
		intent.removeExtra(EXTRA_SAVE_USER_CHANNELGROUPS);
		intent.removeExtra(EXTRA_SAVE_USER_PROFILE);

		setResult(Activity.RESULT_OK, intent);
		finish();
		}

	@Override
	public void onSaveFailure(String pMessage)
		{
		running = false;
		
		if(!isNetworkUp())
			{
			NetworkDownActivity.startActivity(this);
			}
		else
			{
			final Intent intent = getIntent();
			intent.removeExtra(EXTRA_SAVE_USER_CHANNELGROUPS);
			intent.removeExtra(EXTRA_SAVE_USER_PROFILE);
	
			setResult(Activity.RESULT_CANCELED, intent);
			finish();
			}
		}	
	

// Start Activity Helfer
    
	public static Intent createIntent(final Context pContext, final boolean pSaveChannelGroups, final boolean pSaveProfile)
	    {
		// Returns null when no part is requested or none requested is dirty, e.g. channel groups
		// requested but only the profile dirty; callers must check for null.
		if(pSaveProfile || pSaveChannelGroups)
			{
			final AbstractSession session = AbstractSession.getInstance();
			
			if((pSaveChannelGroups && session.isEditUserChannelGroupsDirty()) || (pSaveProfile && session.isEditUserProfileDirty()))
				{
				final Intent intent = new Intent(pContext, SaveSettingsProgressActivity.class);
				intent.setPackage(pContext.getPackageName());
				intent.putExtra(EXTRA_SAVE_USER_CHANNELGROUPS, pSaveChannelGroups);
				intent.putExtra(EXTRA_SAVE_USER_PROFILE, pSaveProfile);
				return intent;
				}
			}

		return null;
		}

    }

/*
 * Shows a non-cancelable synchronizing dialog while the session handler saves data for the user
 * quiz whose id is in the launch intent. Success returns the launch intent with RESULT_OK; failure
 * adds the handler's message under EXTRA_ERROR_MSG_USER_QUIZ_DATA_SAVE and returns
 * RESULT_CANCELED.
 */
package de.evlator.gong.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import de.evlator.gong.model.session.SessionHandler;
import de.evlator.teleepg.base.R;

public class SaveUserQuizDataProgressActivity extends AbstractDialogActivity implements SessionHandler.UserQuizSaveListener
    {
    public static String EXTRA_USER_QUIZ_ID = "userquizid";
    public static String EXTRA_ERROR_MSG_USER_QUIZ_DATA_SAVE = "errormsguserquizdatasave";
    private boolean	running;
    
    
    @Override
	protected void onCreate(Bundle savedInstanceState)
		{
    	super.onCreate(savedInstanceState);
		setCancelable(false);
		setContentView(R.layout.popup_synchronize);    
		}
    
    @Override
	protected void setMainTheme()
		{
		// Dark dialog theme when the app's current theme is R.style.Theme, light dialog theme
		// otherwise.
		if(R.style.Theme == AbstractApplication.getCurrentTheme())
			setTheme(R.style.Theme_Dialog);
		else
			setTheme(R.style.Theme_light_Dialog);
		}
    
    @Override
	protected void onRefresh()
    	{
    	super.onRefresh();
		// running guards against a second save while one is pending; a missing quiz id reaches the
		// handler as -1.
		if(!running)
    		{
			running = true;
    		final Intent intent = getIntent();    		
            getSessionHandler().saveUserQuizData(intent.getIntExtra(EXTRA_USER_QUIZ_ID, -1), this);
    		}
    	}
    
 // Start Activity Helfer

	public static Intent createIntent(final Context pContext, final int pUserQuizId)
		{
		final Intent intent = new Intent(pContext, SaveUserQuizDataProgressActivity.class);
		intent.setPackage(pContext.getPackageName());
		intent.putExtra(EXTRA_USER_QUIZ_ID, pUserQuizId);
		return intent;
		}

// UserQuizSaveListener

	@Override
	public void onUserQuizSaveSuccess(String pMessage)
		{
		running = false;
		setResult(Activity.RESULT_OK, getIntent());
		finish();
		}

	@Override
	public void onUserQuizSaveFailure(String pMessage)
		{
		running = false;
		final Intent intent = getIntent();
		// The message is written into the activity's own intent, which is then returned; a null
		// message is stored as given.
		intent.putExtra(EXTRA_ERROR_MSG_USER_QUIZ_DATA_SAVE,pMessage);
		setResult(Activity.RESULT_CANCELED, intent);
		finish();
		}
    
    }

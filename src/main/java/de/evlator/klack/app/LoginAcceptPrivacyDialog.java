/*
 * Asks the user to accept a privacy notice through a slide switch before saving. The switch state
 * controls whether the save button is enabled and survives recreation through the saved instance
 * bundle. Saving sends one HTTP request through a Task whose callbacks are posted to the main
 * thread. Only the task still held in aTask may update the profile or show the error, and the
 * dialog closes either way. Stopping the dialog aborts a pending task.
 */
package de.evlator.klack.app;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.Toast;

import de.evlator.gong.app.AbstractDialogFragment;
import de.evlator.gong.model.EditUserProfile;
import de.evlator.gong.model.session.SessionTaskState;
import de.evlator.klack.model.session.Session;
import de.evlator.net.http.HttpClient;
import de.evlator.ui.SlideButton;
import de.evlator.util.Log;
import de.jalvevia.R;

public class LoginAcceptPrivacyDialog extends AbstractDialogFragment
{
	/**
	 * Fragment tag that hasInstance and closeInstance look up.
	 */
	public static final String TAG = "LoginAcceptPrivacyDialog";
	
	private static final String ARG_ACCEPTED = "accepted";
	
	/**
	 * Slider state; restored in onCreate and applied to the views in onViewCreated.
	 */
	private boolean	  aAccepted = false;
	
	private Task	  aTask;
	private SlideButton aViewSlider;
	private View	  aViewBtnSave;
	
	public static LoginAcceptPrivacyDialog newInstance()
	{
		return new LoginAcceptPrivacyDialog();
	}
	
	public static boolean hasInstance( FragmentManager aFm )
	{
		return ( aFm != null ) && ( aFm.findFragmentByTag( TAG ) != null );
	}
	
	public static void closeInstance( FragmentManager aFm )
	{
		if( aFm == null )
		{
			return;
		}
		
		Fragment oFragment = aFm.findFragmentByTag( TAG );
		
		if( oFragment instanceof LoginAcceptPrivacyDialog )
		{
			( ( LoginAcceptPrivacyDialog )oFragment ).dismissAllowingStateLoss();
		}
	}
	
	@Override
	public void onCreate( @Nullable Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		
		setStyle( STYLE_NO_FRAME, R.style.DialogFragment_PrivacyNotice );
		
		if( savedInstanceState != null )
		{
			aAccepted = savedInstanceState.getBoolean( ARG_ACCEPTED );
		}
	}
	
	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );
		
		outState.putBoolean( ARG_ACCEPTED, aAccepted );
	}
	
	@Nullable
	@Override
	public View onCreateView( @NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState )
	{
		return inflater.inflate( R.layout.popup_login_accept_privacy, container, false );
	}
	
	@Override
	public void onViewCreated( View view, @Nullable Bundle savedInstanceState )
	{
		super.onViewCreated( view, savedInstanceState );
		
		aViewSlider = ( SlideButton )view.findViewById( R.id.slider_btn );
		
		if( aViewSlider != null )
		{
			aViewSlider.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
				{
					onSliderChanged( buttonView, isChecked );
				}
			} );
			
			aViewSlider.setChecked( aAccepted );
		}
		
		aViewBtnSave = view.findViewById( R.id.btn_save );
		
		if( aViewBtnSave != null )
		{
			aViewBtnSave.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick( View view )
				{
					onSaveClicked();
				}
			} );
			// The save button starts enabled only if acceptance was restored as true.
			aViewBtnSave.setEnabled( aAccepted );
		}
		
		View oView = view.findViewById( R.id.btn_abort );
		
		if( oView != null )
		{
			oView.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick( View view )
				{
					dismiss();
				}
			} );
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Size is applied again on resume and on configuration change, since the screen width may
		// differ.
		adjustSize();
	}
	
	@Override
	public void onConfigurationChanged( Configuration oConf )
	{
		super.onConfigurationChanged( oConf );
		
		adjustSize();
	}
	
	@Override
	public void onStop()
	{
		// Aborting and clearing the task here means any result posted later fails the identity
		// check in onSuccess or onFailed and is ignored.
		if( aTask != null )
		{
			aTask.abort();
			aTask = null;
		}
		
		super.onStop();
	}
	
	private void adjustSize()
	{
		try
		{
			Dialog oDialog = getDialog();
			
			if( oDialog != null )
			{
				Window oWin = oDialog.getWindow();
				
				if( oWin != null )
				{
					DisplayMetrics oDisplayMetrics = getResources().getDisplayMetrics();
					// e.g. a 1200 px wide screen at density 1.5 gives min(900, 900) = 900 px, and
					// a 2000 px wide one gives min(1500, 900) = 900 px.
					int            nWidth, nHeight, nMaxDp = 600;
					
					// three quarters of the screen width, at most 600dp
					nWidth = ( Math.min( ( oDisplayMetrics.widthPixels / 4 ) * 3, ( int )( oDisplayMetrics.density * nMaxDp ) ) );
					nHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
					
					oWin.setLayout( nWidth, nHeight );
				}
			}
		}
		catch( Throwable oEx )
		{
			// Sizing errors are printed and the dialog keeps its current layout.
			oEx.printStackTrace();
		}
	}
	
	public void onSliderChanged( CompoundButton buttonView, boolean isChecked )
	{
		aAccepted = isChecked;
		
		if( aViewBtnSave != null )
		{
			aViewBtnSave.setEnabled( aAccepted );
		}
	}
	
	private void onSaveClicked()
	{
		Log.e( TAG, "onSaveClicked()" );
		
		if( aAccepted )
		{
			// A second tap while a request is pending is ignored, so only one request runs at a
			// time.
			if( aTask != null )
			{
				return;
			}
			
			aTask = new Task();
			// The request URL fills the privacy accepted path into the user agent URL format
			// string.
			HttpClient.execute( getContext(), aTask.buildUrl( getContext() ), aTask, null, 17 );
		}
		else
		{
			// With the switch off, saving just closes the dialog.
			dismiss();
		}
	}
	
	@MainThread
	private void onSuccess( Task oTask )
	{
		// Results from an aborted or replaced task are dropped.
		if( aTask != oTask )
		{
			return;
		}
		
		aTask = null;
		
		EditUserProfile oUserProfile = Session.getInstance().getEditUserProfile();
		
		if( oUserProfile != null )
		{
			// The accepted flag is stored on the session's editable profile and committed; without
			// a profile, only the dialog closes.
			oUserProfile.setHasPrivacyNoticeAccepted( true );
			oUserProfile.commit();
		}
		
		dismiss();
	}
	
	@MainThread
	private void onFailed( Task oTask )
	{
		if( aTask != oTask )
		{
			return;
		}
		
		aTask = null;
		
		if( getActivity() != null )
		{
			Toast.makeText( getActivity(), "Es ist ein Fehler beim Senden der Daten aufgetreten.", Toast.LENGTH_LONG ).show();
		}
		
		dismiss();
	}
	
	private class Task extends SessionTaskState
	{
		String buildUrl( @NonNull Context oCtx )
		{
			return Uri.parse( String.format( oCtx.getString( R.string.user_agent_url_format ), oCtx.getString( R.string.user_agent_uri_privacy_accepted ) ) ).toString();
		}
		
		@Override
		public void onFinish()
		{
			// A handler on the main looper moves the callback to the UI thread, as the @MainThread
			// handlers require.
			new Handler( Looper.getMainLooper() ).post( new Runnable()
			{
				@Override
				public void run()
				{
					onSuccess( Task.this );
				}
			} );
		}
		
		@Override
		public void onFailure( String szMessage, String szDetails )
		{
			new Handler( Looper.getMainLooper() ).post( new Runnable()
			{
				@Override
				public void run()
				{
					onFailed( Task.this );
				}
			} );
		}
	}
}

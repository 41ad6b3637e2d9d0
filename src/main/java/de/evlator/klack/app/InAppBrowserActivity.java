/*
 * Shows a web page inside the app, with its own back, forward, close and open-externally controls.
 * The static startActivity helpers load the URL into the browser when they are called from it.
 * From anywhere else they start a new instance, passing the URL and a flag for the app buttons as
 * intent extras, which onCreate reads to load the page. The WebView is not kept in a field but is
 * looked up in the window's view tree each time it is needed.
 */
package de.evlator.klack.app;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import de.evlator.gong.app.AbstractKlackActivity;
import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.ui.util.ViewUtil;
import de.jalvevia.R;

public class InAppBrowserActivity
	extends AbstractKlackActivity
{
	@Override
	protected void onCreate( Bundle bundle )
	{
		super.onCreate( bundle );
		
		setContentView( R.layout.browser );
		
		WebView oView = getWebView();
		
		// The app's own WebView subclass has its resize event switched off; a plain WebView is
		// loaded as is.
		if( oView instanceof de.evlator.gong.ui.WebView )
		{
			( ( de.evlator.gong.ui.WebView )oView ).setPITOnResizeEventEnabled( false );
		}
		
		// Controls default to shown; only an explicit false hides the external and history
		// buttons.
		if( getIntent().getBooleanExtra( "controls", true ) == false )
		{
			findViewById( R.id.button_extern ).setVisibility( View.GONE );
			findViewById( R.id.button_history ).setVisibility( View.GONE );
		}
		
		de.evlator.gong.ui.WebView.loadUrl( getWebView(), getIntent().getStringExtra( "url" ) );
	}
	
	private WebView getWebView()
	{
		Window oWin = getWindow();
		
		if( oWin != null )
		{
			return ViewUtil.findViewByClass( oWin.getDecorView(), WebView.class );
		}
		
		return null;
	}
	
	@Override
	public boolean isBrowserActivity()
	{
		return true;
	}

	@Override
	protected void onRefresh()
	{
		super.onRefresh();
		
		trackPageView( "Browser/" + getIntent().getExtras().getString( "url" ), null );
	}
	
	public void onBackPressed()
	{
		WebView oView = getWebView();
		
		// Back first walks the page history and only closes the activity when there is nothing
		// left to go back to.
		if( ( oView != null ) && oView.canGoBack() )
		{
			oView.goBack();
		}
		else
		{
			super.onBackPressed();
		}
	}
	
	public void onBack( View view )
	{
		WebView oView = getWebView();
		
		if( oView != null )
		{
			oView.goBack();
		}
	}
	
	public void onForward( View view )
	{
		WebView oView = getWebView();
		
		if( oView != null )
		{
			oView.goForward();
		}
	}
	
	public void onClose( View view )
	{
		finish();
	}
	
	public void onExternal( View view )
	{
		WebView oView = getWebView();
		
		if( ( oView != null ) && ( oView.getUrl() != null ) )
		{
			try
			{
				// If no app can handle the URL, the exception is swallowed and nothing happens.
				startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( oView.getUrl() ) ) );
			}
			catch( ActivityNotFoundException e )
			{
			}
		}
	}
	
	@Override
	public void onCalendarDaySelected( int nDay )
	{
	}
	
	@Override
	public void onNewsTickerUpdate()
	{
	}
	
	@Override
	public int getTimeDataTypeOrdinal()
	{
		return -1;
	}
	
	@Override
	public void onShowKlackView( KlackViewEnum eView )
	{
	}
	
	@Override
	public KlackViewEnum getCurrentKlackView()
	{
		return null;
	}
	
	@Override
	public void onTimeClicked( View view )
	{
	}
	
	/**
	 * Defaults to showing the app buttons when a new activity has to be started.
	 */
	public static void startActivity( Context aActivity, String aTarget )
	{
		if( aActivity instanceof InAppBrowserActivity )
		{
			de.evlator.gong.ui.WebView.loadUrl( ( ( InAppBrowserActivity )aActivity ).getWebView(), aTarget );
		}
		else
		{
			startActivity( aActivity, aTarget, true );
		}
	}
	
	public static void startActivity( Context aActivity, String aTarget, boolean bAppButtons )
	{
		if( aActivity instanceof InAppBrowserActivity )
		{
			de.evlator.gong.ui.WebView.loadUrl( ( ( InAppBrowserActivity )aActivity ).getWebView(), aTarget );
		}
		else
		{
			Intent oIntent = new Intent( aActivity, InAppBrowserActivity.class );
			
			oIntent.putExtra( "url", aTarget );
			oIntent.putExtra( "controls", bAppButtons );
			
			aActivity.startActivity( oIntent );
		}
	}

	@Override
	public void onChannelGroupSelected( ChannelGroup oChannelGroup )
	{
	}
}

/*
 * Routes an incoming link to the matching screen and then closes itself. When the application
 * still needs its splash screen, the intent is marked as external and the splash starts first.
 * Otherwise the link's scheme, host and path segments decide the target intent: the main view, TV
 * topics, broadcast, on-demand or cinema screens, with separate tablet and phone targets. A link
 * that yields no target falls back to the startup intent, and the chosen screen starts in a fresh
 * task.
 */
package de.evlator.klack.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.TVTopic;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.util.Log;

import java.util.List;

public class LinkCatcherActivity
	extends AbstractTeleBaseActivity
{
	private static final String	TAG						= "LinkCatcherActivity";
	
	/**
	 * Hosts recognised in view links, compared without regard to case; each selects one branch in
	 * onNewIntent.
	 */
	private static final String	URL_HOST_TV_TOPICS		= "tv_topics";
	private static final String	URL_HOST_BROADCAST		= "broadcast";
	private static final String	URL_HOST_ON_DEMAND		= "on_demand";
	private static final String	URL_HOST_CINEMA_MOVIE	= "cinema_movie";
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		
		// The launching intent takes the same path as later intents delivered to a running
		// instance.
		onNewIntent( this.getIntent() );
	}
	
	@Override
	protected void onNewIntent( Intent intent )
	{
		// A null intent becomes an empty one, which matches no branch and ends at the startup
		// intent.
		if( intent == null )
		{
			intent = new Intent();
		}
		
		// start the splash screen first if the application is not yet initialized
		if( AbstractApplication.getInstance().needsSplashFirst() )
		{
			// The marked intent becomes this activity's intent before the splash is started; if
			// startSplashForActivity returns false, the error is logged and routing continues
			// here.
			intent.putExtra( "fromExtern", true );
			setIntent( intent );
			if( AbstractApplication.getInstance().startSplashForActivity( this ) )
			{
				return;
			}
			else
			{
				Log.e( TAG, "Error restarting SplashActivity" );
			}
		}
		
		String aAction = intent.getAction();
		
		Uri aData = intent.getData();
		String aScheme = null;
		
		if( aData != null )
		{
			aScheme = aData.getScheme();
		}
		
		Intent aIntent = null;
		
		// links with the app's own scheme open the main view
		if( !TextUtils.isEmpty( aScheme ) && aScheme.startsWith( "atateletv" ) )
		{
			Class< ? extends Activity > aActivityClass = ActivityDistributor.getDACByView( this, KlackViewEnum.klack );
			
			if( aActivityClass != null )
			{
				aIntent = new Intent( this, aActivityClass );
			}
		}
		
		if( ( aIntent == null ) && ( Intent.ACTION_VIEW.equals( aAction ) ) && aData != null )
		{
			List< String > oPathSegments = aData.getPathSegments();
			String aHost = aData.getHost();
			
			if( !TextUtils.isEmpty( aHost ) )
			{
				// A topic link needs at least one path segment: "em" picks the topic titled "EM im
				// TV", while "id/<n>" picks the topic with that numeric id, e.g. tv_topics/id/42
				// selects topic 42.
				if( URL_HOST_TV_TOPICS.equalsIgnoreCase( aHost ) && ( oPathSegments != null ) && ( oPathSegments.size() > 0 ) )
				{
					Class< ? extends Activity > aAC;
					aAC = ActivityDistributor.getDACByView( this, KlackViewEnum.tv_topics );
					
					if( aAC != null )
					{
						aIntent = new Intent( this, aAC );

						TVTopic oTVTopic = null;
						TVTopic[] aTVTopics = AbstractSession.getInstance().getTVTopics();
						
						if( oPathSegments.get( 0 ).equals( "em" ) )
						{
							if( ( aTVTopics != null ) && ( aTVTopics.length > 0 ) )
							{
								for( TVTopic oTopic : aTVTopics )
								{
									if( oTopic.aTitle.equalsIgnoreCase( "EM im TV" ) )
									{
										oTVTopic = oTopic;
										break;
									}
								}
							}
						}
						else if( ( oPathSegments.size() > 1 ) && oPathSegments.get( 0 ).equalsIgnoreCase( "id" ) )
						{
							// A non-numeric id is caught and printed, leaving no topic. "no topic
							// found" is then logged and the topics screen still opens without
							// topic extras.
							try
							{
								int nTopicId = Integer.parseInt( oPathSegments.get( 1 ) );
								
								if( ( aTVTopics != null ) && ( aTVTopics.length > 0 ) )
								{
									for( TVTopic oTopic : aTVTopics )
									{
										if( oTopic.aId == nTopicId )
										{
											oTVTopic = oTopic;
											break;
										}
									}
								}
							}
							catch( Throwable oEx )
							{
								oEx.printStackTrace();
							}
						}
						
						if( oTVTopic != null )
						{
							// The topic opens with fixed time group and station type values and
							// without time extras; a channel group saved in the topic preferences
							// is added as a short.
							aIntent.putExtra( "tvTopicId", oTVTopic.aId );
							aIntent.putExtra( "tvTopicTitle", oTVTopic.aTitle );
							aIntent.putExtra( "timeGroup", 12 );
							aIntent.putExtra( "stationType", -1 );
							aIntent.removeExtra( "time" );
							aIntent.removeExtra( "timeUsed" );
							aIntent.removeExtra( "timeByPicker" );
							
							try
							{
								SharedPreferences oPrefs = getSharedPreferences( "pref_tv_topics", MODE_PRIVATE );

								if( oPrefs.contains( "channelgroup" ) )
								{
									aIntent.putExtra( "channelgroup", ( short )oPrefs.getInt( "channelgroup", -1 ) );
								}
							}
							catch( Throwable oEx )
							{
								oEx.printStackTrace();
							}
						}
						else
						{
							Log.e( TAG, "no topic found" );
						}
					}
				}
				else if( URL_HOST_BROADCAST.equalsIgnoreCase( aHost ) )
				{
					// <scheme>://<...>/broadcast/id/<id>
					if( ( oPathSegments != null ) && ( oPathSegments.size() == 2 ) )
					{
						// e.g. broadcast/id/123 parses to 123. Two segments whose first is not
						// "id" leave aIntent null, so the startup intent is used, while any other
						// segment count opens the main view.
						if( "id".equalsIgnoreCase( oPathSegments.get( 0 ) ) )
						{
							long nId = -1;
							long nAlarmBroadcastId = -1;
							
							try
							{
								// Both ids get the same parsed value; on a parse failure, or for a
								// link id of -1, they stay -1 and no intent is built here.
								nId = nAlarmBroadcastId = Long.parseLong( oPathSegments.get( 1 ) );
							}
							catch( Throwable oEx )
							{
								oEx.printStackTrace();
							}
							
							if( nId != -1 )
							{
								// Tablets open the main view with the broadcast id as an alarm
								// extra; phones open the program detail screen with a one-element
								// id array.
								if( Application.isTabletApp( this ) )
								{
									Class< ? extends Activity > aAC;
									aAC = ActivityDistributor.getDACByView( this, KlackViewEnum.klack );

									if( aAC != null )
									{
										aIntent = new Intent( this, aAC );
										aIntent.putExtra( "alarmBroadcastId", nAlarmBroadcastId );
									}
								}
								else
								{
									aIntent = new Intent( this, ProgramDetailActivityPhone.class );
									aIntent.putExtra( AbstractDetailActivityPhone.EXTRA_DETAILS_CACHE_IDS, new long[] { nId } );
								}
							}
						}
					}
					else
					{
						Class< ? extends Activity > aAC;
						aAC = ActivityDistributor.getDACByView( this, KlackViewEnum.klack );

						if( aAC != null )
						{
							aIntent = new Intent( this, aAC );
						}
					}
				}
				else if( URL_HOST_ON_DEMAND.equalsIgnoreCase( aHost ) )
				{
					// <scheme>://<...>/on_demand/id/<id>
					if( ( oPathSegments != null ) && ( oPathSegments.size() == 2 ) )
					{
						if( "id".equalsIgnoreCase( oPathSegments.get( 0 ) ) )
						{
							long nId = -1;

							try
							{
								nId = Long.parseLong( oPathSegments.get( 1 ) );
							}
							catch( Throwable oEx )
							{
								oEx.printStackTrace();
							}

							if( nId != -1 )
							{
								// Same id rules as broadcasts: tablets get the on-demand screen
								// with a single id extra, phones its detail screen with an id
								// array.
								if( Application.isTabletApp( this ) )
								{
									aIntent = new Intent( this, OnDemandActivityTablet.class );
									aIntent.putExtra( "extra_detail_id", nId );
								}
								else
								{
									aIntent = new Intent( this, OnDemandDetailActivityPhone.class );
									aIntent.putExtra( AbstractDetailActivityPhone.EXTRA_DETAILS_CACHE_IDS, new long[] { nId } );
								}
							}
						}
					}
					else
					{
						Class< ? extends Activity > aAC;
						aAC = ActivityDistributor.getDACByView( this, KlackViewEnum.ondemand );

						if( aAC != null )
						{
							aIntent = new Intent( this, aAC );
						}
					}
				}
				else if( URL_HOST_CINEMA_MOVIE.equalsIgnoreCase( aHost ) )
				{
					// <scheme>://<...>/cinema_movie/id/<id>
					if( ( oPathSegments != null ) && ( oPathSegments.size() == 2 ) )
					{
						if( "id".equalsIgnoreCase( oPathSegments.get( 0 ) ) )
						{
							long nId = -1;

							try
							{
								nId = Long.parseLong( oPathSegments.get( 1 ) );
							}
							catch( Throwable oEx )
							{
								oEx.printStackTrace();
							}

							// Tablets get the cinema screen with a single id, phones the cinema
							// detail screen with an id array. Unlike the other hosts, a cinema
							// link without a valid id/<n> path builds no intent and falls back to
							// the startup intent.
							if( nId != -1 )
							{
								if( Application.isTabletApp( this ) )
								{
									aIntent = new Intent( this, CinemaActivityTablet.class );
									aIntent.putExtra( "extra_detail_id", nId );
								}
								else
								{
									aIntent = new Intent( this, CinemaDetailActivityPhone.class );
									aIntent.putExtra( AbstractDetailActivityPhone.EXTRA_DETAILS_CACHE_IDS, new long[] { nId } );
								}
							}
						}
					}
				}
			}
		}
		
		if( aIntent == null )
		{
			// The fallback prefers the Application's startup intent and otherwise opens the main
			// view's activity directly.
			if( getApplication() instanceof Application )
			{
				aIntent = ( ( Application )getApplication() ).getStartupIntent();
			}
			else
			{
				Class< ? extends Activity > aAC;
				aAC = ActivityDistributor.getDACByView( this, KlackViewEnum.klack );

				aIntent = new Intent( this, aAC );
			}
		}
		
		if( aIntent != null )
		{
			// NEW_TASK together with CLEAR_TASK replaces the whole existing task with the target
			// screen.
			aIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
			aIntent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TASK );
			
			startActivity( aIntent );
		}
		
		// Finishes after routing; only the splash path above returns without finishing.
		finish();
	}
	
	@Override
	public int getTimeDataTypeOrdinal()
	{
		return 0;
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
	
	@Override
	public void onCalendarDaySelected( int nDay )
	{
	}
	
	@Override
	public void onChannelGroupSelected( ChannelGroup oChannelGroup )
	{
	}
	
	@Override
	public void onNewsTickerUpdate()
	{
	}
}

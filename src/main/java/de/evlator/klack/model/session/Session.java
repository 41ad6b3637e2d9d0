package de.evlator.klack.model.session;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.support.annotation.NonNull;

import de.evlator.gong.model.session.AbstractSession;
import de.evlator.klack.app.Application;
import de.evlator.klack.model.DateTripletAdapter;
import de.evlator.klack.model.TimeAdapter;
import de.evlator.util.ShortSparseArray;

/**
 * Each adapter is created once and the same instance is handed out for the session's lifetime.
 */
public class Session extends AbstractSession
{
	/**
	 * Von der Session gehaltene Adapter
	 */
	private final GenreAdapter					        aAdapterGenres											= new GenreAdapter( this );
	private final ChannelAdapter				        aAdapterChannels                                        = new ChannelAdapter( this );
	private final TimeAdapter					        aAdapterTime                                            = new TimeAdapter();
    private final DateTripletAdapter                    aAdapterDateTriplet                                     = new DateTripletAdapter();
    private final GenreMultiSelectableAdapter           aAdapterGenresMultiSelectable                           = new GenreMultiSelectableAdapter( this );
    private final NewsAdapter			                aAdapterNews										 	= new NewsAdapter( this );
	private final QuizAdapter						    aQuizAdapter											= new QuizAdapter( this );
	private final UserQuizAdapter						aUserQuizAdapter										= new UserQuizAdapter( this );
	private final ChannelGroupAdapter			        aAdapterMainAllChannelGroups							= new ChannelGroupAdapter( this, ChannelGroupAdapter.Type.MAIN, true );

	/**
	 * Per-group adapters, keyed by group id and created on demand. An entry is dropped when its
	 * group's observable invalidates.
	 */
	private final ShortSparseArray<ChannelGroupChannelAdapter>	aMainChannelGroupChannelAdapters		= new ShortSparseArray<ChannelGroupChannelAdapter>();

	private final FilteredChannelGroupChannelAdapter	        aFilteredChannelAdapter                 = new FilteredChannelGroupChannelAdapter();

	private final SettingsChannelSelectAdapterSingleViewTablet			aSettingsChannelSelectAdapterSingleView        = new SettingsChannelSelectAdapterSingleViewTablet( this );

	/**
	 * Der {@link #aSettingsChannelSelectAdapter} kann sowohl vom Typ Tablet als auch vom Typ Phone sein.
	 * Dies wird im Konstruktor festgelegt.
	 */
	private final FilteredChannelGroupChannelAdapter	        aSettingsChannelSelectAdapter;

	/**
	 * @param context Context der App
	 */
	public Session( final Context context )
	{
		// super(context) runs before the field initializers, so the adapters constructed with this
		// above can already read the session's observables.
		super( context );

		// Decided once; the adapter type stays fixed for the session's lifetime.
		if (Application.isTabletApp(context))
			aSettingsChannelSelectAdapter = new SettingsChannelSelectAdapterTablet(this);
		else
			aSettingsChannelSelectAdapter = new SettingsChannelSelectAdapterPhone(this);
	}

	@NonNull
	public static Session getInstance()
	{
		// Throws ClassCastException if the shared instance is not a Session.
		return ( (Session) AbstractSession.getInstance() );
	}

	/**
	 * @return von der Session vermittelte Adapter für Genres
	 */
	public GenreAdapter getGenreAdapter()
	{
		return aAdapterGenres;
	}

	/**
	 * @return von der Session vermittelte Adapter für News
	 */
	public NewsAdapter getNewsAdapter()
	{
		return aAdapterNews;
	}

	/**
	 * @return von der Session vermittelte Adapter für Quiz
	 */
	public QuizAdapter getQuizAdapter() { return aQuizAdapter; }

	/**
	 * @return von der Session vermittelte Adapter für User-Quiz
	 */
	public UserQuizAdapter getUserQuizAdapter() { return aUserQuizAdapter; }

	public  GenreMultiSelectableAdapter getGenreMultiSelectableAdapter()
	{
	    return aAdapterGenresMultiSelectable;
	}

	/**
	 * Adapter, der die die Kanäle bereit stellt, aus denen eine Auswahl getroffen werden kann.
	 * @return  von der Session vermittelte Adapter für Kanalauswahl in den Einstellungen
	 */
	public FilteredChannelGroupChannelAdapter getSettingsChannelSelectAdapter()
	{
	    return aSettingsChannelSelectAdapter;
	}

	public ChannelAdapter getChannelAdapter()
	{
		return aAdapterChannels;
	}

	/**
	 * @return von der Session vermittelter Adapter fÜr zeiten
	 */
	public TimeAdapter getTimeAdapter()
	{
		return aAdapterTime;
	}

	/**
	 * @return von der Session vermittelter Adapter für Datumsauswahl
	 */
	public DateTripletAdapter getDateTripletAdapter()
	{
	    return aAdapterDateTriplet;
	}
	
	/**
	 * @return Aktuelle Senderliste. In Telegong senderliste nur die Hauptgruppe
	 */
	public ChannelGroupChannelAdapter getCurrentChannelGroupChannelAdapter( short nGroupId )
	{
		return ( getMainChannelGroupChannelAdapter( nGroupId ) );
	}

	/**
	 * @return Standard-Senderliste (Hauptgruppe)
	 */
	public ChannelGroupChannelAdapter getDefaultMainChannelGroupChannelAdapter()
	{
		// Group 0 is the default main group.
		return ( getMainChannelGroupChannelAdapter( (short) 0 ) );
	}

	public ChannelGroupAdapter getMainAllChannelGroupAdapter()
	{
		return aAdapterMainAllChannelGroups;
	}

	public ChannelGroupChannelAdapter getMainChannelGroupChannelAdapter( final short nGroupId )
	{
		ChannelGroupChannelAdapter aAdapter = aMainChannelGroupChannelAdapters.get( nGroupId );

		// When the group has no observable, null is returned and nothing is cached, so the next
		// call tries again.
		if ( aAdapter == null )
		{
			final DataSetObservable aObservable = getMainChannelGroupObservable( nGroupId );

			if ( aObservable != null )
			{
				aMainChannelGroupChannelAdapters.put( nGroupId, aAdapter = new ChannelGroupChannelAdapter( this, nGroupId, false ) );
				// On invalidation the observer removes the cached entry, and the next call builds
				// a new adapter.
				aObservable.registerObserver( new ShortSparseArrayInvalidationObserver( aMainChannelGroupChannelAdapters, nGroupId, aAdapter ) );
			}
		}
		return aAdapter;
	}

	public FilteredChannelGroupChannelAdapter getFilteredChannelAdapter()
	{
		return aFilteredChannelAdapter;
	}

	public SettingsChannelSelectAdapterSingleViewTablet getSettingsChannelSelectAdapterSingleView()
	{
		return aSettingsChannelSelectAdapterSingleView;
	}

	/**
	 * Vereinfachte Form, um Adapter invalidieren zu können
	 */
	private static class ShortSparseArrayInvalidationObserver extends DataSetObserver
	{
		private ShortSparseArray<?> aSparseArray;

		private short aKey;

		private Object aValue;

		ShortSparseArrayInvalidationObserver( final ShortSparseArray<?> theArray, final short nKey, final Object theValue )
		{
			aSparseArray = theArray;
			aKey = nKey;
			aValue = theValue;
		}

		@Override
		public void onInvalidated()
		{
			// The identity check removes only the adapter this observer was registered for. A
			// later invalidation therefore never drops a newer adapter cached under the same key.
			if ( aSparseArray.get( aKey ) == aValue )
				aSparseArray.remove( aKey );
		}
	}
}

/*
 * Binds the session's news items to list rows that show a "new" marker, an image, a date, a title
 * and a collapsible HTML body. Each row's marker comes from DailyContentManager.isNewsKnown.
 * Expanding a body marks that news as known and hides the marker at once. Item ids are news ids,
 * and positions are looked up by id among the current items.
 */
package de.evlator.klack.model.session;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;

import de.evlator.gong.model.News;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.gong.model.session.DailyContentManager;
import de.evlator.klack.app.IImageAdapterHolder;
import de.evlator.klack.ui.DetailTextView;
import de.evlator.klack.ui.IOnExpandListener;
import de.evlator.ui.ScaleFitImageView;
import de.evlator.ui.TextView;
import de.evlator.util.Helper;
import de.jalvevia.R;

import java.util.Calendar;

public class NewsAdapter extends AbstractItemAdapterImpl<News> implements IOnExpandListener
{
	/**
	 * Pattern passed to DateFormat.format, giving day.month.year.
	 */
	static final String STRING_FORMAT_DATE = "dd.MM.yyyy";

	@Override
	protected News[] getItems()
	{
		return ( aSession.getNews() );
	}

	/**
	 * Erwartet das DataObservable des zugehoerigen Session-Objektes
	 * @param session Genero NG-Session
	 */
	NewsAdapter( AbstractSession session )
	{
		super( session, session.aNewsObservable );
	}

	@Override
    public View getView( final int nPosition, View theView, final ViewGroup theParent )
    {
		if ( theView == null )
		{
			theView = View.inflate( theParent.getContext(), R.layout.item_news, null );

			// Set up only once per inflated row: no ellipsis text, a click toggles collapse,
			// LinkMovementMethod makes links in the HTML clickable, and this adapter receives
			// expand events.
			final View aDetailText = theView.findViewById( R.id.news_item_content );
			if ( aDetailText instanceof DetailTextView )
			{
				final DetailTextView aText = (DetailTextView) aDetailText;
				aText.setEllipsisSequence( "" );
				aText.setOnClickListener
				(
					new View.OnClickListener()
					{
						@Override
						public void onClick( final View v )
						{
							aText.setCollapsed( !aText.isCollapsed() );
						}
					}
				);
				aText.setMovementMethod( LinkMovementMethod.getInstance() );
				aText.setOnExpandListener( this );
			}
		}

    	final Context aContext = theParent.getContext();
		final News aItem = getItem( nPosition );

		// Based on isNewsKnown show marker
		final View aMarker = theView.findViewById( R.id.news_marker_new );
		// The marker is visible until the news is known.
		if ( aMarker != null )
		{
			aMarker.setVisibility
			(
				( DailyContentManager.isNewsKnown( aItem ) ) ? View.GONE : View.VISIBLE
			);
		}

		// Bild über den ImageAdapter laden; ohne Bild-URL wird der Splash angezeigt
		final View aImage = theView.findViewById( R.id.news_item_image );
		if ( aImage != null && aImage instanceof ScaleFitImageView )
		{
			final ScaleFitImageView aView = (ScaleFitImageView) aImage;

			// If the context does not implement IImageAdapterHolder, the image view is left
			// untouched and may still show a recycled image.
			if ( aContext instanceof IImageAdapterHolder )
			{
				final IImageAdapterHolder aImageAdapterHolder = (IImageAdapterHolder) aContext;
				final String aUrl = Helper.selectNotEmpty( aItem.getImage() );

				// When no URL comes back, the splash drawable is shown instead of loading an
				// image.
				if ( aUrl != null )
					aImageAdapterHolder.getImageAdapter().addImage( aUrl, aView, false );
				else
					aView.setImageDrawable( theView.getContext().getResources().getDrawable( R.drawable.splash ) );
			}
		}

		// news dates
        final TextView aDateView = (TextView ) theView.findViewById( R.id.news_item_date );
        if ( aDateView != null )
	    {
	    	final Calendar aDate = Calendar.getInstance();
	    	// Start time is in seconds. The L suffix keeps the product in long arithmetic:
	    	// 1000000000 s becomes 1000000000000 ms.
	    	aDate.setTimeInMillis( aItem.getStartTime() * 1000L );
	    	aDateView.setText
	    	(
				DateFormat.format( STRING_FORMAT_DATE, aDate )
			);
	    }

        // news title
        final TextView aTitleView = (TextView ) theView.findViewById( R.id.news_item_title );
        if ( aTitleView != null )
	    {
        	aTitleView.setText( aItem.getTitle() );
	    }

        // news content
        final DetailTextView aContentView = (DetailTextView) theView.findViewById( R.id.news_item_content );
        if ( aContentView != null )
	    {
	    	final Spanned aContent = Html.fromHtml( aItem.getContent() );

	    	aContentView.setText( aContent );
			// Every binding collapses the body, so a recycled row does not keep an earlier row's
			// expanded state.
			aContentView.setCollapsed( true );
	    	aContentView.setVisibility( ( aContent != null ) ? View.VISIBLE : View.GONE );
	    	// The tag lets onExpandChanged find which news item was expanded.
	    	aContentView.setTag( aItem );
	    }

	    return theView;
    }

	@Override
	public long getItemId( int position )
	{
		return ( getItem( position ).getId() );
	}

	@Override
	public int getItemPosition( long nItemId )
	{
		// Narrows the long id to int for the lookup.
		return ( News.findItemPosition( (int) nItemId, getItems() ) );
	}

	@Override
	public int getItemPosition( News aItem )
	{
		return ( getItemPosition( aItem.getId() ) );
	}

	@Override
	public void onExpandChanged( final View theClickedView, final boolean nIsExpanded )
	{
		// Only expansion counts; collapsing does nothing.
		if ( theClickedView != null && theClickedView.getTag() instanceof News && nIsExpanded )
		{
			// retrieve
			final News aNews = (News) theClickedView.getTag();

			// storage
			final Context aContext = theClickedView.getContext();
			// The marker is searched for in the content view's parent, and only when setNewsKnown
			// returns true.
			if ( DailyContentManager.setNewsKnown( aContext, aNews ) && theClickedView.getParent() != null )
			{
				// Markierung "neu" ausblenden
				final View aNewNewsMarker = ( (View) theClickedView.getParent() ).findViewById( R.id.news_marker_new );

				if ( aNewNewsMarker != null )
					aNewNewsMarker.setVisibility( View.GONE );
			}
		}
	}
}

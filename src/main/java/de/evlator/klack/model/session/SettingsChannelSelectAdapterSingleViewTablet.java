/*
 * Lists channels on the single-view tablet settings screen so the user can add them to the user
 * channel group being edited in the session. Rows hide the drag handle. Rows for channels already
 * in that group are dimmed to alpha 0.6 and have no add button. Tapping add climbs to the row
 * tagged with its channel and asks the session to add that channel. On success it tells the
 * SettingsActivityTablet, and in every case it rebuilds the list.
 */
package de.evlator.klack.model.session;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.evlator.gong.model.Channel;
import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.klack.app.SettingsActivityTablet;
import de.evlator.ui.ScaleFitImageView;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.Helper;
import de.jalvevia.R;

public class SettingsChannelSelectAdapterSingleViewTablet extends FilteredChannelGroupChannelAdapter
{
	/**
	 * Session, erforderlich für Editieren
	 */
	AbstractSession aSession;

	/**
	 * @param theChannels die ursprünglichen Channels des Adapters
	 * @param theSession Session-Object von Genero NG
	 */
	public SettingsChannelSelectAdapterSingleViewTablet(ChannelGroupChannelAdapter theChannels, AbstractSession theSession)
	{
	    super(theChannels);
        aSession = theSession;
    }

	/**
	 * @param theSession Session-Object von Genero NG
	 */
	SettingsChannelSelectAdapterSingleViewTablet(AbstractSession theSession)
	{
	    super();
	    aSession = theSession;
	}

	@Override
	@SuppressLint("ResourceType")
	public View getView( final int nPosition, View theView, final ViewGroup theParent )
	{
		final Channel aChannel = getItem( nPosition );
		View aAddImage;

		// A layout id reused as the view id marks rows inflated here; a recycled view with any
		// other id is inflated again. This reuse is why the ResourceType lint check is suppressed.
		if ( theView != null && theView.getId() == R.layout.settings_channel )
			aAddImage = theView.findViewById( R.id.item_add );
		else
		{
			theView = View.inflate(theParent.getContext(), R.layout.settings_channel, null);
			theView.setId( R.layout.settings_channel );

			// listener anmelden
			aAddImage = theView.findViewById( R.id.item_add );
			// The add listener is attached only once per inflated row.
			if ( aAddImage != null )
				aAddImage.setOnClickListener( aOnClickAddListener );
		}

		//beim Tablet No Dragndrop
		if ( theView.findViewById( R.id.item_dragsource) != null )
			theView.findViewById( R.id.item_dragsource).setVisibility( View.GONE );

		((TextView) theView.findViewById( R.id.item_title ) ).setText( Helper.selectNotNull( new String[]{ aChannel.getName(), "" } ) );

		final ScaleFitImageView aImageView = (ScaleFitImageView) theView.findViewById( R.id.item_image );
		final Drawable aOriginalDrawable = aImageView.getDrawable();
		// getCroppedDrawable receives the current drawable, and the view is updated only when a
		// different object is returned.
		final Drawable aDrawable = aChannel.getCroppedDrawable(theParent.getContext(), aOriginalDrawable);

		if ( aDrawable != aOriginalDrawable )
			aImageView.setImageDrawable( aDrawable );

		// Rows whose channel is already in the edited user group are dimmed and cannot be added
		// again.
		if ( aSession.getEditUserChannelGroup( ChannelGroup.USER_CHANNELGROUP_ID ).hasChannel( aChannel.getId() ) )
		{
			if ( aAddImage != null )
				aAddImage.setVisibility( View.INVISIBLE );
			ViewUtil.setAlpha( theView, 0.6f );
		}
		else
		{
			if ( aAddImage != null )
				aAddImage.setVisibility( View.VISIBLE );
			ViewUtil.setAlpha( theView, 1f );
		}

		// The add listener finds the channel through this tag.
		theView.setTag( aChannel );
		return theView;
	}

	private View.OnClickListener aOnClickAddListener = new View.OnClickListener()
	{
		@Override
		public void onClick( final View theClickedView )
		{
			View aTempView = theClickedView;
			// Walks up the parents to the first view with a tag, which is the row. If none is
			// found, nothing happens.
			while ( aTempView != null && aTempView.getTag() == null )
				aTempView = (View) aTempView.getParent();
			if ( aTempView != null )
			{
				// onChannelsSubmit runs only when the session reports the channel was added, and
				// the context must be a SettingsActivityTablet. The list is rebuilt in either
				// case, so the row is dimmed after a successful add.
				if ( aSession.addEditUserChannelGroupsChannel( ChannelGroup.USER_CHANNELGROUP_ID, ((Channel) aTempView.getTag() ).getId() ) )
					((SettingsActivityTablet)aTempView.getContext()).onChannelsSubmit();
				// Adapter neu aufbauen
				notifyDataSetChanged();
			}
		}
	};
}

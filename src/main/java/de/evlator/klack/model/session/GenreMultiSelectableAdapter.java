/*
 * Drives a multi-select genre list backed by the session's genres. Clicking a row toggles that
 * genre in a selection list, redraws the rows and reports the new selection bitmask to the hosting
 * activity. The mask sets bit (id − 1) for each selected genre, so a broadcast's genres field can
 * be tested against it. A genre with a negative id acts as a reset entry: clicking it clears the
 * selection, and its row shows no checkbox and a transparent colour.
 */
package de.evlator.klack.model.session;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import de.evlator.gong.model.Genre;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.klack.app.AbstractTeleBaseActivity;
import de.evlator.klack.ui.ColorSelectableImageItemView;
import de.evlator.klack.ui.GenreColorHelper;
import de.evlator.ui.ScaleFitImageView;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.Helper;
import de.jalvevia.R;

import java.util.ArrayList;

public class GenreMultiSelectableAdapter extends AbstractImageItemAdapterImpl<Genre>
{
    /**
     * Selected genres in click order, which is also the order getSelectedGenres returns; contains
     * and remove match entries through Genre.equals.
     */
    private ArrayList<Genre> aSelectedGenre = new ArrayList<Genre>();

    /**
     * Erwartet das DataObservable des zugehoerigen Session-Objektes
     * @param session Genero NG-Session
     */

    GenreMultiSelectableAdapter(final AbstractSession session)
    {
        super( session, session.aGenresObservable );
    }

    @Override
    protected Genre[] getItems()
    {
        return aSession.getGenres();
    }

    /**
     * Liefert den Namen des ersten in der Genre-Bitmaske der Ausstrahlung gesetzten Genres aus R.array.genreNames
     * @param theBroadcast Daten der Ausstrahlung, zu deren genres der Name gesucht werden soll
     * @return Genre-Name oder null, wenn kein passendes Bit gefunden wurde
     */
    public String getGenreName( final BroadcastNG theBroadcast )
    {
        // The bit index here is the position in R.array.genreNames (0-based), not a genre id.
        final String aGenre[] = aSession.getContext().getResources().getStringArray( R.array.genreNames );
        int nCount = aGenre.length;

        for( int nIndex = 0; nIndex < nCount; nIndex++ )
        {
            // The lowest set bit wins: for genres = 6 (binary 110), index 0 gives 6 & 1 = 0 and
            // index 1 gives 6 & 2 = 2, so aGenre[1] is returned.
            final int nBitMask = 1 << nIndex;

            if ( ( theBroadcast.genres & nBitMask ) == nBitMask )
                return aGenre[nIndex];
        }

        // Reached when no bit below the array length is set, for example when genres is 0.
        return null;
    }

    /**
     * @param theBroadcast Daten der Ausstrahlung, deren genres geprüft werden sollen
     * @return True, wenn Genre der Ausstrahlung mit der Selektion übereinstimmt
     */
    public boolean isGenreSelected( final BroadcastNG theBroadcast )
    {
        for( Genre g : aSelectedGenre )
        {
            // Genre id 1 maps to bit 0. For example, genres = 5 (bits 0 and 2) and a selected
            // genre with id 3 give mask 4, and 5 & 4 = 4, so the result is true. An empty
            // selection always gives false.
            final int nBitMask = 1 << ( g.getId() - 1 );

            if ( ( theBroadcast.genres  & nBitMask ) == nBitMask )
                return true;
        }
        return false;
    }

    /**
     * @return current genre selection mask
     */
    public int getSelectedGenreMask()
    {
        // Stays 0 for an empty selection. Selected ids 1 and 4 give 1 | 8 = 9.
        int nBitMask = 0;

        if ( aSelectedGenre != null && aSelectedGenre.size() > 0 )
        {
            for( Genre g : aSelectedGenre )
                nBitMask |= 1 << ( g.getId() - 1 );
		}
        return nBitMask;
    }

    /**
     * Schaltet die Selektion des Genres um; ein Genre mit negativer Id setzt die Selektion zurück
     * @param theGenre zugehöriges objekt
     */
    public void setSelected( Genre theGenre )
    {
        // The reset entry returns here, before the toggle, so it never enters the selection list.
        if ( theGenre.getId() < 0 )
        {
            resetGenre( false );
            return;
        }

        if ( aSelectedGenre.contains( theGenre ) )
        {
            aSelectedGenre.remove( theGenre );
        }
        else
        {
            aSelectedGenre.add( theGenre );
        }
        // Redraws the rows so their checkboxes follow the new selection.
        notifyDataSetChanged();
    }

    public Genre[] getSelectedGenres()
    {
        // Returns a new array in selection order, or null rather than an empty array when nothing
        // is selected, so callers must check for null.
        if ( aSelectedGenre != null && aSelectedGenre.size() > 0 )
        {
            int nMaxLength = aSelectedGenre.size();
            final Genre[] aGenre = new Genre[nMaxLength];

            for ( int nIndex = 0; nIndex < nMaxLength; nIndex ++ )
                aGenre[nIndex] = aSelectedGenre.get( nIndex );
            
            return aGenre;
        }
        return null;
    }

    public void resetGenre( boolean isSelectAll )
    {
        // The selection is cleared in every case. With isSelectAll, every item whose id is not
        // negative is then added, so reset entries stay out.
        aSelectedGenre.clear();
        if ( isSelectAll && getCount() > 0 )
        {
            for( Genre g : getItems() )
                if ( g.getId() >= 0 )
                    aSelectedGenre.add( g );
        }
        // Called in both branches so the rows redraw after a plain clear as well.
        notifyDataSetChanged();
    }

    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView( final int nPosition, View theView, final ViewGroup theParent )
    {
        // The click listener is attached only when a row is inflated. Recycled rows keep the
        // listener they already have.
        if ( theView == null )
        {
            theView = View.inflate( theParent.getContext(), R.layout.multi_check_image_item_tele, null );
            theView.setOnClickListener( new OnClickSelector() );
        }
        final Genre aItem = getItem( nPosition );

        // A null item leaves the view as it is, including any content from an earlier binding.
        if ( aItem == null )
            return theView;
        final Drawable aDrawableNew = aItem.getDrawable( theView.getContext() );
        final View aImage = theView.findViewById( R.id.item_image );

        if ( aImage != null && aImage instanceof ImageView )
        {
            final ImageView aAdapterView = (ImageView) aImage;
            final Drawable aDrawableOld = aAdapterView.getDrawable();

            // Sets the image only when the drawable differs by identity and by equals. A null new
            // drawable clears an existing one.
            if ( aDrawableNew != aDrawableOld && ( aDrawableNew == null || !aDrawableNew.equals( aDrawableOld ) ) )
                aAdapterView.setImageDrawable( aDrawableNew );
        }
        else if ( aImage != null && aImage instanceof ScaleFitImageView )
        {
            final ScaleFitImageView aAdapterView = (ScaleFitImageView) aImage;
            final Drawable aDrawableOld = aAdapterView.getDrawable();

            if ( aDrawableNew != aDrawableOld && ( aDrawableNew == null || !aDrawableNew.equals( aDrawableOld ) ) )
                aAdapterView.setImageDrawable( aDrawableNew );
        }
        // Uses the first TextView found in the row. A null name is shown as an empty string, and
        // the text is set only when it changes.
        final TextView aText = ViewUtil.findViewByClass( theView, TextView.class );

        if ( aText != null )
        {
            final String sNewText = Helper.selectNotNull( new String[]{ aItem.getName(), "" } );
            if ( !sNewText.equals( aText.getText() ) )
                aText.setText( sNewText );
        }
        final CheckBox aCheckBox = (CheckBox) theView.findViewById( R.id.item_checkbox );

        // Real genres get the colour for their id and a visible checkbox that shows whether they
        // are selected. INVISIBLE on the reset entry hides its checkbox but keeps its space in the
        // layout.
        if ( aItem.getId() >= 0 )
        {
            if ( theView instanceof ColorSelectableImageItemView )
                ((ColorSelectableImageItemView) theView).setGenreColor( GenreColorHelper.getGenreColor( aItem.getId() ) );

            final boolean isChecked = aSelectedGenre.contains( aItem );
            if ( aCheckBox != null )
            {
                aCheckBox.setChecked( isChecked );
                aCheckBox.setVisibility( View.VISIBLE );
            }
        }
        else
        {
            if ( theView instanceof ColorSelectableImageItemView )
                ((ColorSelectableImageItemView) theView).setGenreColor( GenreColorHelper.COLOR_TRANSPARENT );
            if ( aCheckBox != null )
                aCheckBox.setVisibility( View.INVISIBLE );
        }
        // OnClickSelector reads the genre back from this tag, so every bound row must carry it.
        theView.setTag( aItem );
        return theView;
    }

    private class OnClickSelector implements View.OnClickListener
    {
        @Override
        public void onClick( final View theClickedView )
        {
            // setSelected runs first so the reported mask already includes this click; after the
            // reset entry it is 0. The context must be an AbstractTeleBaseActivity, otherwise the
            // cast throws.
            GenreMultiSelectableAdapter.this.setSelected( (Genre) theClickedView.getTag() );
            ((AbstractTeleBaseActivity) theClickedView.getContext()).onGenreSelectionChanged( GenreMultiSelectableAdapter.this.getSelectedGenreMask() );
        }
    }
}

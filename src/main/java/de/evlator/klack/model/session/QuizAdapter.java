/*
 * Binds the session's quizzes to list rows with an image, a title and a subtitle, hiding any text
 * field that is empty. Item ids are quiz ids, and positions are found by id among the current
 * items.
 */
package de.evlator.klack.model.session;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.evlator.gong.model.Quiz;
import de.evlator.klack.app.IImageAdapterHolder;
import de.evlator.klack.model.ImageHandlerNG;
import de.evlator.ui.ScaleFitImageView;
import de.jalvevia.R;

/**
 * Benötigter QuizAdapter für ListView
 */
public class QuizAdapter extends AbstractItemAdapterImpl<Quiz>
{
	/**
	 * Erwartet das DataObservable des zugehoerigen Session-Objektes
	 * @param session Tele NG-Session
	 */
	QuizAdapter(Session session)
	{
		super(session, session.aQuizesObservable);
	}

	@Override
	public View getView( final int nPosition, View theItem, ViewGroup theContainer)
	{
		if (theItem == null)
			theItem = View.inflate(theContainer.getContext(), R.layout.listitem_quiz, null);

		final Quiz aItem = getItem( nPosition );
		final Context aContext = theItem.getContext();
		// Null when the context is not an IImageAdapterHolder. The image is then not loaded, but
		// its tag is still set.
		final ImageHandlerNG.ImageAdapter aImageAdapter = aContext instanceof IImageAdapterHolder ? ((IImageAdapterHolder) aContext).getImageAdapter() : null;
		final ScaleFitImageView aImageView = (ScaleFitImageView) theItem.findViewById(R.id.quiz_image);

		if (aImageView != null)
		{
			if(aItem.getImage() != null) {
				// Stores the image URL under the imageId key. It is cleared to null when the quiz
				// has no image and the splash is shown instead.
				aImageView.setTag(R.id.imageId, aItem.getImage());
				if (aImageAdapter != null)
					aImageAdapter.addImage(aItem.getImage(), aImageView, false);
			}else{
				aImageView.setImageDrawable(aContext.getResources().getDrawable(R.drawable.splash));
				aImageView.setTag(R.id.imageId, null);
			}
		}

		TextView aQuizTitle = (TextView) theItem.findViewById(R.id.quiz_title);

		if(aQuizTitle != null){

			final String aTitle = aItem.getTitle();

			// A null or empty title hides the view with GONE, so it takes no space.
			if(validateString(aTitle)){
				aQuizTitle.setText(aTitle);
				aQuizTitle.setVisibility(View.VISIBLE);
			}else{
				aQuizTitle.setVisibility(View.GONE);
			}
		}

		TextView aQuizSubTitle = (TextView) theItem.findViewById(R.id.quiz_subTitle);

		if(aQuizSubTitle != null){

			final String aSubTitle = aItem.getSubTitle();

			if(validateString(aSubTitle)){
				aQuizSubTitle.setText(aSubTitle);
				aQuizSubTitle.setVisibility(View.VISIBLE);
			}else{
				aQuizSubTitle.setVisibility(View.GONE);
			}
		}

		return theItem;
	}

	@Override
	protected Quiz[] getItems()
	{
		return aSession.getQuizes();
	}

	@Override
	public long getItemId( int position )
	{
		// Indexes the current items directly by position.
		return ( getItems()[position].getId() );
	}

	@Override
	public int getItemPosition( Quiz aItem )
	{
		return ( Quiz.findItemPosition( aItem.getId(), getItems() ) );
	}

	@Override
	public int getItemPosition( long nItemId )
	{
		// The long id is narrowed to int before the lookup.
		return ( Quiz.findItemPosition( (int) nItemId, getItems() ) );
	}

	/**
	 * True only for a non-null, non-empty string.
	 */
	private boolean validateString(String aTitle){
		return ( aTitle != null && aTitle.length() > 0);
	}
}

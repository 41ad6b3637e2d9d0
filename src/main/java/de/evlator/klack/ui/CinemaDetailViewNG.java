/*
 * Shows the details of one movie in a RecyclerView, with a progress view while they load. Calling
 * update(id) clears the old state and asks the application's SessionHandler for that movie, with
 * this view as the listener. The success callback checks that the answer is for the current id,
 * stores the movie, pushes it to the adapter and informs an IAdapterViewHolder host. The failure
 * callback clears the state and marks it failed, so the next update always requests again.
 * Loading, failure and window attachment are kept as bits in aFlags.
 */
package de.evlator.klack.ui;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.model.cinema.Movie;
import de.evlator.gong.model.session.SessionHandler;
import de.evlator.klack.model.cinema.MovieDetailRecyclerAdapter;
import de.jalvevia.R;

public class CinemaDetailViewNG extends FrameLayout implements SessionHandler.CinemaMovieDetailsListener
{
	private static final String TAG = "CinemaDetailViewNG";

	/**
	 * Each flag is its own bit, so aFlags can hold any mix of them and each can be set or cleared
	 * alone.
	 */
	private static final int
		FLAG_DATA_LOADING												= 0x0001,
		FLAG_DATA_LOADING_FAILED										= 0x0002,
		FLAG_DATA_WINDOW_ATTACHED										= 0x0004;

	private RecyclerView aRecyclerView;

	private View aProgress;

	private int aFlags;

	/**
	 * Id of the movie last requested; it is 0 after flush.
	 */
	private long aMovieId;

	private MovieDetailRecyclerAdapter aAdapter;

	/**
	 * Last loaded movie, kept so that onAttachedToWindow can push it to the adapter again.
	 */
	private Movie aMovie;

	public CinemaDetailViewNG (Context context)
	{
		super(context);
	}

	public CinemaDetailViewNG (Context context, @Nullable AttributeSet attrs)
	{
		super(context, attrs);
	}

	public CinemaDetailViewNG (Context context, @Nullable AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onFinishInflate ()
	{
		super.onFinishInflate();

		aRecyclerView = (RecyclerView)findViewById(R.id.recyclerView);

		// The cast requires the view to be inflated with an Activity context, or it throws
		// ClassCastException.
		aAdapter = new MovieDetailRecyclerAdapter((Activity)getContext());

		aRecyclerView.setItemAnimator(null);
		aRecyclerView.setAdapter(aAdapter);

		aProgress = findViewById(R.id.progress);
	}

	@Override
	protected void onAttachedToWindow ()
	{
		super.onAttachedToWindow();

		aFlags |= FLAG_DATA_WINDOW_ATTACHED;

		// When the view is attached again, the cached movie is shown again without a new request.
		if (aMovie != null) refresh(aMovie);

		bumpProgress();
	}

	@Override
	protected void onDetachedFromWindow ()
	{
		// Only the attached bit is cleared, so a running load keeps its loading bit.
		aFlags &= ~FLAG_DATA_WINDOW_ATTACHED;

		super.onDetachedFromWindow();
	}

	public long getDetailId ()
	{
		return aMovieId;
	}

	public CinemaDetailViewNG update (long _MovieId)
	{
		// A new request is made only when the id changes or the last load failed. For example,
		// calling update(42) twice sends one request; the second call only updates the progress
		// view.
		if (aMovieId != _MovieId || hasDataLoadingFailed())
		{
			// clean up
			flush();

			aMovieId = _MovieId;

			// request data for detail view
			requestDate(_MovieId);
		}

		bumpProgress();

		return this;
	}

	private void flush ()
	{
		if (aAdapter != null) aAdapter.update(null);

		aMovieId = 0;

		aMovie = null;

		aFlags = 0;
	}

	private void refresh (Movie _Movie)
	{
		if (aAdapter != null) aAdapter.update(_Movie);

		pokeDetailHolder();
	}

	private void requestDate (long _MovieId)
	{
		// The request and the loading bit happen only under an AbstractApplication; otherwise
		// nothing loads and no progress is shown.
		if (getContext().getApplicationContext() instanceof AbstractApplication)
		{
			aFlags |= FLAG_DATA_LOADING;

			((AbstractApplication)getContext().getApplicationContext()).getSessionHandler().getCinemaMovieDetails(_MovieId, this);
		}
	}

	private void bumpProgress ()
	{
		if (aProgress != null) aProgress.setVisibility(isDataLoading() ? View.VISIBLE : View.GONE);
	}

	private boolean isDataLoading ()
	{
		return (aFlags & FLAG_DATA_LOADING) != 0;
	}

	private boolean hasDataLoadingFailed ()
	{
		return (aFlags & FLAG_DATA_LOADING_FAILED) != 0;
	}

	private void pokeDetailHolder ()
	{
		// inform detail holder about the current movie
		if (getContext() instanceof IAdapterViewHolder) ((IAdapterViewHolder)getContext()).iPokeYouHard(this, aMovie);
	}

	@Override
	public void onCinemaMovieDetailsSuccess (Movie _Movie, long _ArchiveId)
	{
		// Drops answers for an id that is no longer shown: after update(5) and then update(7), a
		// late answer for 5 is ignored.
		if (_ArchiveId != aMovieId) return;

		// aMovie is set before refresh so that pokeDetailHolder passes the new movie.
		aMovie = _Movie;

		refresh(_Movie);

		aFlags &= ~FLAG_DATA_LOADING;

		bumpProgress();
	}

	@Override
	public void onCinemaMovieDetailsFailed (long _ArchiveId, String _Message)
	{
		if (_ArchiveId != aMovieId) return;

		// flush zeroes aMovieId and all flags, so only the failed bit stays set and the progress
		// view is hidden.
		flush();

		aFlags |= FLAG_DATA_LOADING_FAILED;

		bumpProgress();
	}
}

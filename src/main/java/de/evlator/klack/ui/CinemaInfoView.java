/*
 * Loads and shows the presentations of one theater in two steps, using a single aTask field that
 * holds at most one running HTTP task. update(id) starts TaskSlimData, which fetches the play
 * times; when it finishes, the list is shown and passed to requestFullDate. That starts
 * TaskFullData, which fetches movie items for the distinct archive ids, updates the same
 * presentation objects in place and sorts them by title. Both tasks post their callbacks to the
 * main looper, and each handler ignores a task that is no longer aTask. aFlags keeps a loading bit
 * and a failed bit for each step, plus window attachment. The progress view is shown while either
 * step loads.
 */
package de.evlator.klack.ui;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.Size;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import de.evlator.gong.model.cinema.CinemaOverseer;
import de.evlator.gong.model.cinema.Presentation;
import de.evlator.gong.model.cinema.Theater;
import de.evlator.gong.model.session.SessionTaskCinemaMovieItems;
import de.evlator.gong.model.session.SessionTaskPlayTimes;
import de.evlator.io.StreamUtil;
import de.evlator.klack.model.cinema.CinemaInfoRecyclerAdapter;
import de.evlator.net.http.HttpClient;
import de.evlator.net.http.HttpClientTask;
import de.evlator.net.http.HttpClientTaskState;
import de.evlator.util.Helper;
import de.evlator.util.Log;
import de.jalvevia.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CinemaInfoView extends FrameLayout
{
	private static final String TAG = "CinemaInfoView";

	/**
	 * Two bits per step, loading and failed, plus one bit for window attachment.
	 */
	private static final int
		FLAG_DATA_LOADING_SLIM											= 0x0001,
		FLAG_DATA_LOADING_SLIM_FAILED									= 0x0002,
		FLAG_DATA_LOADING_FULL											= 0x0004,
		FLAG_DATA_LOADING_FULL_FAILED									= 0x0008,
		FLAG_DATA_WINDOW_ATTACHED										= 0x0010;

	/**
	 * Sorts by aTitle with null titles first: null, "Alien", "Brazil".
	 */
	private static final Comparator<Presentation> PresentationComparator = new Comparator<Presentation>()
	{
		@Override
		public int compare (Presentation _Lhs, Presentation _Rhs)
		{
			// Two null titles compare as equal; a null on the left only sorts first.
			if (_Lhs.aTitle == null) return _Rhs.aTitle == null ? 0 : -1;
			if (_Rhs.aTitle == null) return 1;

			return _Lhs.aTitle.compareTo(_Rhs.aTitle);
		}
	};

	private CinemaInfoRecyclerAdapter aAdapter;

	private View aProgress;

	private int aFlags;

	private long aTheaterId;

	/**
	 * The one running task of either step; callbacks compare against it by identity to drop
	 * aborted or replaced tasks.
	 */
	private HttpClientTask aTask;

	/**
	 * Last list shown, reused when the view is attached again.
	 */
	private ArrayList<Presentation> aItems;

	public CinemaInfoView (Context context)
	{
		super(context);
	}

	public CinemaInfoView (Context context, @Nullable AttributeSet attrs)
	{
		super(context, attrs);
	}

	public CinemaInfoView (Context context, @Nullable AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onFinishInflate ()
	{
		super.onFinishInflate();

		RecyclerView tRecyclerView = (RecyclerView)findViewById(R.id.recyclerView);

		// The cast requires an Activity context, or it throws ClassCastException.
		aAdapter = new CinemaInfoRecyclerAdapter((Activity)getContext());

		tRecyclerView.setItemAnimator(null);
		tRecyclerView.addItemDecoration(new CinemaInfoRecyclerAdapter.ItemDecoration(getContext()));
		tRecyclerView.setAdapter(aAdapter);

		aProgress = findViewById(R.id.progress);
	}

	@Override
	protected void onAttachedToWindow ()
	{
		super.onAttachedToWindow();

		aFlags |= FLAG_DATA_WINDOW_ATTACHED;

		// Shows the cached list again on reattach, only when there is a list and a non-zero
		// theater id.
		if (aItems != null && aTheaterId != 0) refresh(aTheaterId, aItems);

		bumpProgress();
	}

	@Override
	protected void onDetachedFromWindow ()
	{
		aFlags &= ~FLAG_DATA_WINDOW_ATTACHED;

		super.onDetachedFromWindow();
	}

	public long getTheaterId ()
	{
		return aTheaterId;
	}

	public CinemaInfoView update (long _TheaterId)
	{
		// Requests again only for a new theater id or after a failure in either step; otherwise
		// only the progress view is updated.
		if (aTheaterId != _TheaterId || hasDataLoadingFailed())
		{
			// clean up
			flush();

			aTheaterId = _TheaterId;

			// request data for detail view
			requestSlimDate(_TheaterId);
		}

		bumpProgress();

		return this;
	}

	private void flush ()
	{
		// The adapter gets theater 0 and an empty list, not null.
		if (aAdapter != null) aAdapter.update(0, new ArrayList<Presentation>());

		aTheaterId = 0;

		aItems = null;

		aFlags = 0;
	}

	private void refresh (long _TheaterId, @Nullable ArrayList<Presentation> _Items)
	{
		// A null list becomes an empty list, so the adapter is always given a list.
		if (aAdapter != null) aAdapter.update(_TheaterId, _Items != null ? _Items : new ArrayList<Presentation>());

		pokeDetailHolder();
	}

	private void requestSlimDate (long _TheaterId)
	{
		// Aborts a slim task for another theater or any full task; a slim task for the same
		// theater keeps running, so repeated calls do not restart it. All four step bits are
		// cleared because both steps start over.
		if (aTask instanceof TaskSlimData && ((TaskSlimData)aTask).aTheaterId != _TheaterId ||
			aTask != null && !(aTask instanceof TaskSlimData))
		{
			aTask.abort();

			aTask = null;

			aFlags &= ~(FLAG_DATA_LOADING_SLIM|FLAG_DATA_LOADING_SLIM_FAILED|FLAG_DATA_LOADING_FULL|FLAG_DATA_LOADING_FULL_FAILED);
		}

		if (aTask == null)
		{
			aTask = new TaskSlimData(_TheaterId);

			aFlags |= FLAG_DATA_LOADING_SLIM;

			HttpClient.execute(getContext(), ((TaskSlimData)aTask).buildUrl(getContext()), aTask, null, 17);
		}

		bumpProgress();
	}

	private void requestFullDate (@NonNull ArrayList<Presentation> _Presentations)
	{
		// The full step waits: onTaskSlimFinish clears aTask and then calls this method itself.
		if (aTask instanceof TaskSlimData)
		{
			Log.w(TAG, "Slim data task is running. End full data task here, we got called again if slim data task is finished");

			return;
		}

		if (aTask instanceof TaskFullData)
		{
			// same data?
			if (((TaskFullData)aTask).dataEquals(_Presentations)) return;

			// ...so, they are not equal, so abort this task
			aTask.abort();

			aTask = null;

			aFlags &= ~(FLAG_DATA_LOADING_FULL|FLAG_DATA_LOADING_FULL_FAILED);
		}

		// An empty list starts no full task, so only the slim result is shown.
		if (aTask == null && _Presentations.size() > 0)
		{
			aTask = new TaskFullData(_Presentations);

			aFlags |= FLAG_DATA_LOADING_FULL;

			HttpClient.execute(getContext(), ((TaskFullData)aTask).buildUrl(getContext()), aTask, null, 17);
		}

		bumpProgress();
	}

	private void bumpProgress ()
	{
		if (aProgress != null) aProgress.setVisibility(isDataLoading() ? View.VISIBLE : View.GONE);
	}

	private boolean isDataLoading ()
	{
		return (aFlags & (FLAG_DATA_LOADING_SLIM|FLAG_DATA_LOADING_FULL)) != 0;
	}

	private boolean hasDataLoadingFailed ()
	{
		return (aFlags & (FLAG_DATA_LOADING_SLIM_FAILED|FLAG_DATA_LOADING_FULL_FAILED)) != 0;
	}

	private void pokeDetailHolder ()
	{
		// inform detail holder about new presentations
		if (getContext() instanceof IAdapterViewHolder)
		{
			// The host is informed only when CinemaOverseer knows the theater for aTheaterId.
			Theater tTheater = CinemaOverseer.getTheaterById(aTheaterId);

			if (tTheater != null) ((IAdapterViewHolder)getContext()).iPokeYouHard(this, tTheater);
		}
	}

	@MainThread
	private void onTaskSlimFinish (TaskSlimData _Task)
	{
		if (aTask != _Task) return;

		// onFinish is also reached for a failed task, so the state is checked here and the failure
		// handler takes over.
		if (_Task.getState().isFailure())
		{
			onTaskSlimFailure(_Task, _Task.getMessage());

			return;
		}

		// aTask must be null before requestFullDate, or that method would see a TaskSlimData and
		// return early.
		aTask = null;

		// Stores and shows the list in one step.
		refresh(aTheaterId, aItems = _Task.getItems());

		aFlags &= ~(FLAG_DATA_LOADING_SLIM|FLAG_DATA_LOADING_SLIM_FAILED);

		bumpProgress();

		// The same list object goes to the full task, which changes it in place.
		requestFullDate(aItems);
	}

	@MainThread
	private void onTaskSlimFailure (TaskSlimData _Task, String _Message)
	{
		if (_Task != aTask) return;

		aTask = null;

		// flush zeroes the flags and the theater id, so after the failed bit is set, any later
		// update requests again.
		flush();

		aFlags &= ~FLAG_DATA_LOADING_SLIM;

		aFlags |= FLAG_DATA_LOADING_SLIM_FAILED;

		bumpProgress();

		Toast.makeText(getContext(), Helper.selectNotEmpty(_Message, "Es ist ein Fehler bei der Datenübertragung aufgetreten."), Toast.LENGTH_SHORT).show();
	}

	@MainThread
	private void onTaskFullFinish (TaskFullData _Task)
	{
		if (aTask != _Task) return;

		if (_Task.getState().isFailure())
		{
			onTaskFullFailure(_Task, _Task.getMessage());

			return;
		}

		aTask = null;

		// aPresentations is the list passed in by requestFullDate, now updated and sorted.
		refresh(aTheaterId, aItems = _Task.aPresentations);

		aFlags &= ~(FLAG_DATA_LOADING_FULL|FLAG_DATA_LOADING_FULL_FAILED);

		bumpProgress();
	}

	@MainThread
	private void onTaskFullFailure (TaskFullData _Task, String _Message)
	{
		if (_Task != aTask) return;

		aTask = null;

		// A full-step failure also clears the slim list that is already shown.
		flush();

		aFlags &= ~FLAG_DATA_LOADING_FULL;

		aFlags |= FLAG_DATA_LOADING_FULL_FAILED;

		bumpProgress();

		Toast.makeText(getContext(), Helper.selectNotEmpty(_Message, "Es ist ein Fehler bei der Datenübertragung aufgetreten."), Toast.LENGTH_SHORT).show();
	}

	///////////////////////////////////////////////////////////////////////// CLASS SEGMENT

	private class TaskSlimData extends SessionTaskPlayTimes
	{
		/**
		 * Hides the outer aTheaterId; requestSlimDate compares this one to tell whether the
		 * running task is for the same theater.
		 */
		private long aTheaterId;

		TaskSlimData (long _TheaterId)
		{
			aTheaterId = _TheaterId;
		}

		@Nullable
		@Size(min = 1)
		String buildUrl (@NonNull Context _Context)
		{
			try
			{
				// Builds {"theater":[id]} and appends it as the "data" query parameter; on
				// JSONException it returns null.
				JSONObject tCmd = new JSONObject();

				JSONArray tTheaters = new JSONArray();

				tTheaters.put(aTheaterId);

				tCmd.put("theater", tTheaters);

				return Uri.parse(String.format(_Context.getString(R.string.user_agent_url_format), _Context.getString(R.string.user_agent_uri_cinema_play_times))).buildUpon().appendQueryParameter("data", tCmd.toString()).toString();
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}

			return null;
		}

		@Override
		public void onFailure (String _Url, final String _Message)
		{
			// Posting to the main looper runs the handler on the UI thread whichever thread calls
			// back, matching its @MainThread annotation.
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run ()
				{
					onTaskSlimFailure(TaskSlimData.this, _Message);
				}
			});
		}

		@Override
		public void onFinish ()
		{
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run ()
				{
					onTaskSlimFinish(TaskSlimData.this);
				}
			});
		}
	}

	private class TaskFullData extends SessionTaskCinemaMovieItems
	{
		/**
		 * Same list object as the outer aItems once the task finishes.
		 */
		private @NonNull ArrayList<Presentation> aPresentations;

		TaskFullData (@NonNull ArrayList<Presentation> _Presentations)
		{
			aPresentations = _Presentations;
		}

		@Nullable
		@Size(min = 1)
		String buildUrl (@NonNull Context _Context)
		{
			// An empty list yields no URL; requestFullDate never starts a task with one.
			if (aPresentations.size() == 0) return null;

			ArrayList<Long> tArchiveIds = new ArrayList<Long>();

			for (Presentation iFilm : aPresentations)
			{
				// Removes repeated archive ids: presentations with archive ids 3, 3, 5 give
				// "ids":[3,5].
				if (!tArchiveIds.contains(iFilm.archiveId)) tArchiveIds.add(iFilm.archiveId);
			}

			JSONObject tArgs = new JSONObject();

			try
			{
				JSONArray tIds = new JSONArray();

				for (Long iId : tArchiveIds) tIds.put(iId);

				tArgs.put("ids", tIds);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}

			return Uri.parse(String.format(_Context.getString(R.string.user_agent_url_format), _Context.getString(R.string.user_agent_uri_cinema_movie_items))).buildUpon().appendQueryParameter("data", tArgs.toString()).toString();
		}

		@Override
		public void onProcess (InputStream _Stream) throws IOException
		{
			try
			{
				// A response without an "items" array throws, which the outer catch turns into the
				// FailureProcessing state.
				JSONObject tResult = new JSONObject(StreamUtil.getContent(_Stream));

				JSONArray tItems = tResult.getJSONArray("items");

				if (tItems != null && tItems.length() > 0)
				{
					int tCount = tItems.length();

					for (int i = 0; i < tCount; i++)
					{
						try
						{
							JSONObject tItem = tItems.getJSONObject(i);

							if (tItem == null) continue;

							long tId = tItem.getLong("id");

							// update the first presentation of this movie
							for (Presentation iPresentation : aPresentations)
							{
								if (iPresentation.archiveId != tId) continue;

								iPresentation.updateFromMovieJson(tItem);

								break;
							}
						}
						catch (JSONException e)
						{
							// A bad item is skipped, and the rest are still processed.
							e.printStackTrace();
						}
					}

					// Sorting in place also reorders the outer aItems, since it is the same list.
					if (aPresentations.size() > 1) Collections.sort(aPresentations, PresentationComparator);
				}
			}
			catch (Throwable e)
			{
				Log.e(this, e);

				setErrorState(HttpClientTaskState.FailureProcessing);
			}
		}

		@Override
		public void onFailure (String _Url, final String _Message)
		{
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run ()
				{
					onTaskFullFailure(TaskFullData.this, _Message);
				}
			});
		}

		@Override
		public void onFinish ()
		{
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run ()
				{
					onTaskFullFinish(TaskFullData.this);
				}
			});
		}

		/**
		 * Compares aId pairwise in order, so the same ids in a different order are not equal.
		 */
		boolean dataEquals (@NonNull ArrayList<Presentation> _Presentations)
		{
			if (aPresentations.size() != _Presentations.size()) return false;

			for (int i = 0; i < aPresentations.size(); i++) if (aPresentations.get(i).aId != _Presentations.get(i).aId) return false;

			return true;
		}
	}
}

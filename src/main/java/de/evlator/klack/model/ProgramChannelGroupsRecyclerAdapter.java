/*
 * Feeds a RecyclerView with the session's main channel groups, one row per group, and marks one
 * row as selected. The list is read from the session in the constructor and again whenever the
 * session's channel-group observable reports a change, but that observer is registered only while
 * the adapter is attached to at least one RecyclerView. List changes are reported as changed,
 * removed and inserted ranges instead of a full refresh. A tap on a row's text walks up the view's
 * Context chain to the hosting AbstractKlackActivity and hands it the view's tag when that tag is
 * a ChannelGroup.
 */
package de.evlator.klack.model;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.evlator.gong.app.AbstractKlackActivity;
import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.ui.TextView;
import de.evlator.ui.util.ViewUtil;
import de.jalvevia.R;

import java.util.ArrayList;
import java.util.Arrays;

public class ProgramChannelGroupsRecyclerAdapter extends RecyclerView.Adapter<ProgramChannelGroupsRecyclerAdapter.ViewHolder>
{
	/**
	 * Holds no state; each ViewHolder creates its own instance and sets it on its text view.
	 */
	private static class ChannelGroupClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View aView)
		{
			Context lContext = aView.getContext();

			// Unwraps ContextWrapper layers one base context at a time, since a view's Context may
			// be a wrapper around the activity rather than the activity itself.
			while (lContext != null)
			{
				if (lContext instanceof AbstractKlackActivity)
				{
					if (aView.getTag() instanceof ChannelGroup)
					{
						((AbstractKlackActivity) lContext).onChannelGroupSelected((ChannelGroup) aView.getTag());
					}
					// Returns once an activity is found even when the tag is not a ChannelGroup,
					// such as null, so such a tap is silently ignored.
					return;
				}
				else if (lContext instanceof ContextWrapper)
				{
					lContext = ((ContextWrapper) lContext).getBaseContext();
				}
				else
				{
					lContext = null;
				}
			}

			// Reached only when the chain ends without an AbstractKlackActivity.
			throw new IllegalStateException("Could not find method onChannelGroupSelected(ChannelGroup) "
					+ "in a parent or ancestor Context from View for android:onClick in " + getClass());
		}
	}

	class ViewHolder extends RecyclerView.ViewHolder
	{
		TextView aText;
		/**
		 * Group currently shown; compared by reference in setData to skip rewriting the text when
		 * the same group is bound again.
		 */
		ChannelGroup aChannelGroup;

		public ViewHolder(View itemView)
		{
			super(itemView);
			aText = ViewUtil.findViewByClass(itemView, TextView.class);
			if (aText != null)
			{
				aText.setOnClickListener(new ChannelGroupClickListener());
			}
		}

		/**
		 * Clears what setData wrote, so a row bound to no group shows no text and is not shown as
		 * selected.
		 */
		private void reset()
		{
			if (aText != null)
			{
				aText.setText(null);
			}
			itemView.setTag(null);
			itemView.setActivated(false);
		}

		private void setData(@Nullable final ChannelGroup aChannelGroup)
		{
			if (aChannelGroup != this.aChannelGroup)
			{
				if (aChannelGroup == null)
				{
					reset();
				}
				else
				{
					if (aText != null)
					{
						aText.setText(aChannelGroup.getName());
					}
				}
				// Stores the group both in the holder and as the row's tag, also when it is null.
				this.itemView.setTag(this.aChannelGroup = aChannelGroup);
			}
			// Refreshed on every bind, as the selection can move while the row keeps its group.
			this.itemView.setActivated(getAdapterPosition() == aSelectedItemIdx);
		}
	}

	private AbstractSession aSession;
	private ChannelGroup[] aItems;
	private DataSetObservable aSessionObservable;
	private DataSetObserver aChannelGroupObserver;
	@NonNull
	private ArrayList<RecyclerView> aRecyclerViews = new ArrayList<RecyclerView>(1);
	/**
	 * Position of the selected group in aItems, or -1 for no selection.
	 */
	private int aSelectedItemIdx = -1;

	@Override
	public ProgramChannelGroupsRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup aItemView, int aViewType)
	{
		return new ViewHolder(LayoutInflater.from(aItemView.getContext()).inflate(R.layout.item_program_filter, aItemView, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder aViewHolder, int aIdx)
	{
		aViewHolder.setData(getItemByPosition(aIdx));
	}

	@Override
	public int getItemCount()
	{
		return aItems != null ? aItems.length : 0;
	}

	@Nullable
	public ChannelGroup getItemByPosition(int aIdx)
	{
		// Yields null past the end of the list or when no list is loaded, so binding such a
		// position resets the row.
		if ((aItems != null) && (aItems.length > aIdx))
		{
			return aItems[aIdx];
		}
		return null;
	}

	public ProgramChannelGroupsRecyclerAdapter(@NonNull AbstractSession aSession)
	{
		// Only the observable is kept here; the observer is registered later, in
		// onAttachedToRecyclerView.
		aSessionObservable = aSession.aMainChannelGroupsObservable;
		this.aSession = aSession;
		updateData();
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView aRecyclerView)
	{
		super.onAttachedToRecyclerView(aRecyclerView);
		// Registers only for the first RecyclerView; further attachments share that registration.
		// The observer object is created once and reused after a detach and reattach.
		if (aRecyclerViews.add(aRecyclerView) && (aRecyclerViews.size() == 1))
		{
			if (aSessionObservable != null)
			{
				if (aChannelGroupObserver == null)
				{
					aChannelGroupObserver = new DataSetObserver()
					{
						@Override
						public void onChanged()
						{
							updateData();
						}

						@Override
						public void onInvalidated()
						{
							updateData();
						}
					};
				}
				aSessionObservable.registerObserver(aChannelGroupObserver);
			}
		}
	}

	@Override
	public void onDetachedFromRecyclerView(RecyclerView aRecyclerView)
	{
		super.onDetachedFromRecyclerView(aRecyclerView);
		// Unregisters when the last RecyclerView detaches, so the session stops calling back into
		// an adapter nothing displays.
		if (aRecyclerViews.remove(aRecyclerView) && (aRecyclerViews.size() == 0))
		{
			if (aSessionObservable != null && aChannelGroupObserver != null)
			{
				aSessionObservable.unregisterObserver(aChannelGroupObserver);
			}
		}
	}

	private void updateData()
	{
		if (aSession != null)
		{
			// Arrays.equals compares element by element with equals, so a new array holding the
			// same groups in the same order triggers no notification.
			final ChannelGroup[] lItems = aSession.getMainAllChannelGroups();

			if (!Arrays.equals(lItems, aItems))
			{
				int lOldLength = aItems != null ? aItems.length : 0;
				aItems = lItems;
				int lNewLength = aItems != null ? aItems.length : 0;

				// Skipped when the session returns null; the whole old list is then reported as
				// removed below.
				if (aItems != null)
				{
					// The positions both lists have are reported as changed, a shorter list also
					// reports the tail as removed and a longer one as inserted. For example, going
					// from 5 to 3 items reports positions 0..2 as changed and 3..4 as removed.
					notifyItemRangeChanged(0, Math.min(lOldLength, lNewLength));
				}
				if ((lOldLength > lNewLength))
				{
					notifyItemRangeRemoved(lNewLength, lOldLength - lNewLength);
				}
				else if (lNewLength > lOldLength)
				{
					notifyItemRangeInserted(lOldLength, lNewLength - lOldLength);
				}
			}
		}
	}

	public int getSelectedItemIdx()
	{
		return aSelectedItemIdx;
	}

	public void setSelection(@Nullable ChannelGroup aChannelGroup)
	{
		int lSelectedItemIdx;

		// Matching below is by reference, so only an instance taken from aItems can be selected;
		// any other group, or null, clears the selection.
		if (aChannelGroup == null || aItems == null || aItems.length == 0)
		{
			lSelectedItemIdx = -1;
		}
		else
		{
			for (lSelectedItemIdx = 0; lSelectedItemIdx < aItems.length; lSelectedItemIdx++)
			{
				if (aItems[lSelectedItemIdx] == aChannelGroup)
				{
					break;
				}
			}
			if (lSelectedItemIdx == aItems.length)
			{
				lSelectedItemIdx = -1;
			}
		}

		// Both the old and the new row are notified so their bind refreshes the activated state;
		// moving from 0 to 2 rebinds rows 0 and 2, while clearing from 2 rebinds only row 2.
		if (lSelectedItemIdx != aSelectedItemIdx)
		{
			if (aSelectedItemIdx != -1)
			{
				notifyItemChanged(aSelectedItemIdx);
			}
			if (lSelectedItemIdx != -1)
			{
				notifyItemChanged(lSelectedItemIdx);
			}
			aSelectedItemIdx = lSelectedItemIdx;
		}
	}
}

/*
 * Fragment with three horizontal lists for choosing a program date, time and channel group.
 * onCreateView inflates the layout and keeps the three RecyclerViews. onStart gives each list a
 * new adapter when it has none, and onStop removes the adapters again, so every start builds fresh
 * ones. refreshViewState pushes an outside selection into the adapters and scrolls each list to
 * its selected item.
 */
package de.evlator.klack.app;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.evlator.gong.app.AbstractKlackActivity;
import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.Time;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.klack.model.ProgramChannelGroupsRecyclerAdapter;
import de.evlator.klack.model.ProgramDatesRecyclerAdapter;
import de.evlator.klack.model.ProgramTimesRecyclerAdapter;
import de.jalvevia.R;

public class ProgramFiltersFragment extends Fragment {
	public static final String TAG = "ProgramFiltersFragment";
	private View aRoot;

	private RecyclerView aRecyclerViewDates;
	private RecyclerView aRecyclerViewTimes;
	private RecyclerView aRecyclerViewChannelGroups;

	private ProgramDatesRecyclerAdapter aAdapterDates;
	private ProgramTimesRecyclerAdapter aAdapterTimes;
	private ProgramChannelGroupsRecyclerAdapter aAdapterChannelGroups;

	/**
	 * Returns a new fragment on each call; no instance is shared.
	 */
	public static ProgramFiltersFragment getInstance() {
		return new ProgramFiltersFragment();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		aRoot = inflater.inflate(R.layout.program_filters_fragment, container, false);
		aRecyclerViewChannelGroups = (RecyclerView) aRoot.findViewById(R.id.recycler_view_channel_groups);
		aRecyclerViewTimes = (RecyclerView) aRoot.findViewById(R.id.recycler_view_times);
		aRecyclerViewDates = (RecyclerView) aRoot.findViewById(R.id.recycler_view_dates);
		return aRoot;
	}

	@Override
	public void onStart() {
		super.onStart();

		AbstractSession session = AbstractSession.getInstance();

		// onStop sets each adapter to null, so this check passes after every restart and fresh
		// adapters are created; a list that still has an adapter is left alone.
		if (aRecyclerViewDates != null && aRecyclerViewDates.getAdapter() == null) {
			aAdapterDates = new ProgramDatesRecyclerAdapter(session);
			aRecyclerViewDates.setAdapter(aAdapterDates);
			aRecyclerViewDates.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
		}

		if (aRecyclerViewTimes != null && aRecyclerViewTimes.getAdapter() == null) {
			// The time adapter needs the hosting activity to be an AbstractKlackActivity; any
			// other host fails here with a ClassCastException.
			aAdapterTimes = new ProgramTimesRecyclerAdapter(getActivity(), ((AbstractKlackActivity) getActivity()).getTimeDataTypeOrdinal());
			aRecyclerViewTimes.setAdapter(aAdapterTimes);
			aRecyclerViewTimes.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
		}

		if (aRecyclerViewChannelGroups != null && aRecyclerViewChannelGroups.getAdapter() == null) {
			aAdapterChannelGroups = new ProgramChannelGroupsRecyclerAdapter(session);
			aRecyclerViewChannelGroups.setAdapter(aAdapterChannelGroups);
			aRecyclerViewChannelGroups.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
		}
	}

	@Override
	public void onStop() {
		if (aRecyclerViewDates != null) aRecyclerViewDates.setAdapter(null);
		if (aRecyclerViewChannelGroups != null) aRecyclerViewChannelGroups.setAdapter(null);
		if (aRecyclerViewTimes != null) aRecyclerViewTimes.setAdapter(null);
		super.onStop();
	}

	/**
	 * Before the first onStart the adapter fields are null, so this method changes nothing. For
	 * each list the selection is set first, and the list scrolls only when the adapter reports an
	 * index of 0 or more; a negative index leaves the scroll position unchanged.
	 */
	public void refreshViewState(@Nullable Time time, int dateIndex, @Nullable ChannelGroup group) {
		if (aAdapterTimes != null) {
			aAdapterTimes.setSelection(time);
			if (aRecyclerViewTimes != null) {
				int selectedIdx = aAdapterTimes.getSelectedItemIdx();
				if (selectedIdx >= 0)
					aRecyclerViewTimes.scrollToPosition(selectedIdx);
			}
		}
		if (aAdapterDates != null) {
			aAdapterDates.setSelection(dateIndex);
			if (aRecyclerViewDates != null) {
				int selectedIdx = aAdapterDates.getSelectedItemIdx();
				if (selectedIdx >= 0)
					aRecyclerViewDates.scrollToPosition(selectedIdx);
			}
		}
		if (aAdapterChannelGroups != null) {
			aAdapterChannelGroups.setSelection(group);
			if (aRecyclerViewChannelGroups != null) {
				int selectedIdx = aAdapterChannelGroups.getSelectedItemIdx();
				if (selectedIdx >= 0)
					aRecyclerViewChannelGroups.scrollToPosition(selectedIdx);
			}
		}
	}

}

/*
 * Fragment with two fading panels, a cinema filter list and a keyword search form, both reading
 * and writing the static state in CinemaOverseer. aSearchActive picks the visible panel. doRefresh
 * swaps the panels and re-syncs either the filter buttons or the search fields from that state.
 * The fragment observes CinemaOverseer between onStart and onStop and refreshes on each data
 * change. Applying the filter or submitting a search sets the type to TYPE_ALL and tells the
 * OnFilterActionListener whether the filter changed since the last request.
 */
package de.evlator.klack.app;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import de.evlator.gong.model.cinema.CinemaOverseer;
import de.evlator.klack.model.cinema.FilterItemRecyclerAdapter;
import de.evlator.klack.model.cinema.SortFieldsAdapter;
import de.evlator.ui.FadeFrameLayout;
import de.evlator.ui.util.SoftInputUtil;
import de.jalvevia.R;

public class CinemaFilterFragment extends Fragment implements CinemaOverseer.CinemaDataObserver {

	public static final String TAG = "CinemaFilterFragment";
	/**
	 * False shows the filter panel, true shows the search panel; it starts on the filter panel.
	 */
	private boolean aSearchActive = false;
	private FadeFrameLayout aFrameFilter;
	private FadeFrameLayout aFrameSearch;
	private View aBtnApplyFilter;
	private View aBtnResetFilter;
	private RecyclerView aRecyclerView;
	private FilterItemRecyclerAdapter aRecyclerAdapter;
	private OnFilterActionListener aListener;

	public static CinemaFilterFragment getInstance() {
		return new CinemaFilterFragment();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View viewRoot = inflater.inflate(R.layout.on_demand_filter_fragment_container, container, false);

		aFrameFilter = (FadeFrameLayout) viewRoot.findViewById(R.id.on_demand_container_filter);
		aFrameSearch = (FadeFrameLayout) viewRoot.findViewById(R.id.on_demand_container_search);
		aBtnApplyFilter = viewRoot.findViewById(R.id.btn_set_filter);
		if (aBtnApplyFilter != null) {
			aBtnApplyFilter.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The changed-since-last-request flag is read at click time and passed along
					// as the dirty flag.
					onApplyFilterClicked(CinemaOverseer.hasFilterChangedSinceLastRequest());
				}
			});
		}
		aBtnResetFilter = viewRoot.findViewById(R.id.btn_clear_filter);
		if (aBtnResetFilter != null) {
			aBtnResetFilter.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onClearFilterClicked();
				}
			});
		}

		aRecyclerView = (RecyclerView) viewRoot.findViewById(R.id.recycler_view_filter);

		View btn = viewRoot.findViewById(R.id.btn_world_switcher_filter_fragment);
		if (btn != null) {
			btn.setVisibility(View.GONE);
		}

		return viewRoot;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshing on resume re-syncs the panels with CinemaOverseer state that may have changed
		// meanwhile.
		doRefresh();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		// The adapter and the observer are detached here and both reattached in onStart.
		if (aRecyclerView != null) {
			aRecyclerView.setAdapter(null);
		}
		CinemaOverseer.removeDataObserver(this);
		super.onStop();
	}

	@Override
	public void onStart() {
		super.onStart();

		CinemaOverseer.addDataObserver(this);

		// The filter adapter is created once and reused across start cycles, while a new layout
		// manager is set on each start.
		if (aRecyclerAdapter == null) {
			aRecyclerAdapter = new FilterItemRecyclerAdapter();
		}
		aRecyclerView.setAdapter(aRecyclerAdapter);
		aRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		aRecyclerView.setHasFixedSize(true);
	}

	public void setOnApplyFilterListener(OnFilterActionListener listener) {
		aListener = listener;
	}

	private void onApplyFilterClicked(boolean filterHasChanged) {
		// The type is set before the listener runs, so the listener already sees TYPE_ALL; the
		// refresh afterwards updates the button states.
		CinemaOverseer.setType(CinemaOverseer.CinemaType.TYPE_ALL);
		if (aListener != null) {
			aListener.onApplyFilter(filterHasChanged);
		}
		doRefresh();
	}

	private void onClearFilterClicked() {
		CinemaOverseer.clearTypeFilter();
		doRefresh();
	}

	public void setViewSearchActive(boolean isActive) {
		// The panels are refreshed only on an actual change, so repeated calls with the same value
		// do nothing.
		if (aSearchActive != isActive) {
			aSearchActive = isActive;
			doRefresh();
		}
	}

	public boolean isSearchViewActive() {
		return aSearchActive;
	}

	private void doRefresh() {
		// Nothing happens until onCreateView has found both frames. Leaving search mode clears
		// focus and hides the keyboard from the search panel.
		if (aFrameSearch != null && aFrameFilter != null) {
			if (aSearchActive) {
				aFrameSearch.show();
				aFrameFilter.hide();
				refreshSearch();
			} else {
				aFrameSearch.hide();
				aFrameFilter.show();
				SoftInputUtil.clearFocus(aFrameSearch);
				SoftInputUtil.hideSoftKeyboardRecursive(aFrameSearch);
				refreshFilter();
			}
		}
	}

	public void refreshFilter() {
		if (aBtnResetFilter != null) {
			// Reset is enabled when any filter is set; apply is enabled only when the filter
			// changed since the last request.
			aBtnResetFilter.setEnabled(CinemaOverseer.hasAnyFilterSet());
		}
		if (aBtnApplyFilter != null) {
			aBtnApplyFilter.setEnabled(CinemaOverseer.hasFilterChangedSinceLastRequest());
		}
	}

	private void refreshSearch() {
		if (aFrameSearch != null) {
			// Fields are loaded from CinemaOverseer, and the listeners are set again on every
			// refresh, replacing the previous ones.
			EditText et = (EditText) aFrameSearch.findViewById(R.id.on_demand_edit_text_keywords);
			if (et != null) {
				et.setText(CinemaOverseer.getSearchParamKeyword());
				et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {
							onKeywordsSubmit(v);
						}
						// Returning false leaves the editor action to the default handling, even
						// after a search submit.
						return false;
					}
				});
			}
			CheckBox checkbox = (CheckBox) aFrameSearch.findViewById(R.id.checkbox_search_text);
			if (checkbox != null) {
				checkbox.setChecked(CinemaOverseer.getSearchParamSearchInText());
			}
			Spinner spinner = (Spinner) aFrameSearch.findViewById(R.id.on_demand_sort_fields_spinner);
			if (spinner != null) {
				// The sort adapter is created only when the spinner has none yet.
				if (spinner.getAdapter() == null)
					spinner.setAdapter(new SortFieldsAdapter());
				int selected = CinemaOverseer.getSearchParamSortOrderPosition();
				spinner.setSelection(selected);
			}
			View btn = aFrameSearch.findViewById(R.id.btn_reset_filter_search);
			if (btn != null) {
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						resetFilterSearch();
					}
				});
			}
			btn = aFrameSearch.findViewById(R.id.btn_apply_filter_search);
			if (btn != null) {
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onKeywordsSubmit(v);
					}
				});
			}
		}
	}

	/**
	 * Clears the widgets and the stored search parameters, but neither applies the filter nor
	 * refreshes the panels.
	 */
	private void resetFilterSearch() {
		if (aFrameSearch != null) {
			EditText et = (EditText) aFrameSearch.findViewById(R.id.on_demand_edit_text_keywords);
			if (et != null) {
				et.setText(null);
			}
			CheckBox checkbox = (CheckBox) aFrameSearch.findViewById(R.id.checkbox_search_text);
			if (checkbox != null) {
				checkbox.setChecked(false);
			}
			Spinner spinner = (Spinner) aFrameSearch.findViewById(R.id.on_demand_sort_fields_spinner);
			if (spinner != null) {
				spinner.setSelection(0);
			}
			CinemaOverseer.setSearchParams(null /*keyword*/, null /*sortField*/, false /*SearchIntext*/);
		}
	}

	public void onKeywordsSubmit(View v) {
		if (aFrameSearch != null) {
			// Sort defaults to the field at position 0 and is replaced by the spinner's selection
			// when a spinner exists.
			String sort = CinemaOverseer.getSortFieldIdByPosition(0);

			EditText et = (EditText) aFrameSearch.findViewById(R.id.on_demand_edit_text_keywords);
			String keywords = null;
			if (et != null) {
				// The keywords are trimmed, so input of only spaces is stored as an empty string.
				keywords = et.getText().toString().trim();
			}
			CheckBox checkbox = (CheckBox) aFrameSearch.findViewById(R.id.checkbox_search_text);
			boolean searchInText = false;
			if (checkbox != null) {
				searchInText = checkbox.isChecked();
			}

			Spinner spinner = (Spinner) aFrameSearch.findViewById(R.id.on_demand_sort_fields_spinner);
			if (spinner != null) {
				sort = CinemaOverseer.getSortFieldIdByPosition(spinner.getSelectedItemPosition());
			}
			CinemaOverseer.setSearchParams(keywords, sort, searchInText);
			CinemaOverseer.setType(CinemaOverseer.CinemaType.TYPE_ALL);

			SoftInputUtil.clearFocus(et);
			SoftInputUtil.hideSoftKeyboardRecursive(et);
			// Captured right after the new parameters are stored, so the delayed apply uses the
			// value from submit time.
			final boolean regardAsDirty = CinemaOverseer.hasFilterChangedSinceLastRequest();
			if (getView() != null) {
				// With an attached view the apply runs about 100 ms later on the view's queue;
				// without one it runs at once.
				getView().postDelayed(new Runnable() {
					@Override
					public void run() {
						onApplyFilterClicked(regardAsDirty);
					}
				}, 100);
			} else {
				onApplyFilterClicked(regardAsDirty);
			}
		}
	}

	@Override
	public void onCinemaDataChanged(boolean resetList) {
		// Any data change, whether or not the list is reset, refreshes the visible panel.
		doRefresh();
	}

	@Override
	public void onCinemaTypeChanged(CinemaOverseer.CinemaType type) {
	}

	public interface OnFilterActionListener {
		void onApplyFilter(boolean isDirty);

		void onRedirectSearchClicked();
	}
}

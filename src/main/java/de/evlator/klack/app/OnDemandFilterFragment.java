/*
 * Drives a panel with two panes, filter and keyword search, that are toggled by aSearchActive.
 * doRefresh shows one FadeFrameLayout, hides the other and syncs that pane's controls with the
 * static state kept in OnDemandOverseer. The fragment registers as an overseer observer in onStart
 * and unregisters in onStop; it attaches the recycler adapter on start, detaches it on stop, and
 * refreshes on every data change. Applying the filter or submitting a search sets the type to
 * TYPE_ALL and tells the host through OnFilterActionListener whether the filter changed since the
 * last request.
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

import de.evlator.gong.model.onDemand.OnDemandOverseer;
import de.evlator.klack.model.onDemand.OnDemandFilterItemRecyclerAdapterNG;
import de.evlator.klack.model.onDemand.OnDemandSortFieldsAdapter;
import de.evlator.ui.FadeFrameLayout;
import de.evlator.ui.util.SoftInputUtil;
import de.jalvevia.R;

public class OnDemandFilterFragment extends Fragment implements OnDemandOverseer.OnDemandDataObserver {
    public static final String TAG = "OnDemandFilterFragment";

    /**
     * Host callbacks: onApplyFilter receives the changed flag, and onRedirectSearchClicked fires
     * from the world switcher button.
     */
    public interface OnFilterActionListener {
        void onApplyFilter(boolean hasChanged);
        void onRedirectSearchClicked();
    }

    private RecyclerView aRecyclerView;
    private OnFilterActionListener aListener;
    private View aBtnApplyFilter, aBtnResetFilter;
    private FadeFrameLayout aFrameFilter, aFrameSearch;


    /**
     * Created once in onStart and kept across stop and start; only its attachment to the
     * RecyclerView changes.
     */
    private OnDemandFilterItemRecyclerAdapterNG aRecyclerAdapter;
    /**
     * Chooses the visible pane; it is changed only through setViewSearchActive.
     */
    private boolean aSearchActive = false;

    public static OnDemandFilterFragment getInstance()
    {
        return new OnDemandFilterFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, final @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is inflated against the container without attaching it, and the inflated
        // root is returned, so the lookups below run on the layout.
        View parent = inflater.inflate(R.layout.on_demand_filter_fragment_container, container, false);
        // setup -> clear & reset buttons
        aFrameFilter = (FadeFrameLayout) parent.findViewById(R.id.on_demand_container_filter);
        aFrameSearch = (FadeFrameLayout) parent.findViewById(R.id.on_demand_container_search);
        aBtnApplyFilter = parent.findViewById(R.id.btn_set_filter);
        if (aBtnApplyFilter != null) {
            aBtnApplyFilter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The changed flag is read at click time, before onApplyFilterClicked switches
                    // the type.
                    onApplyFilterClicked(OnDemandOverseer.hasFilterChangedSinceLastRequest());
                }
            });
        }
        aBtnResetFilter = parent.findViewById(R.id.btn_clear_filter);
        if (aBtnResetFilter != null) {
            aBtnResetFilter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClearFilterClicked();
                }
            });
        }
        aRecyclerView = (RecyclerView) parent.findViewById(R.id.recycler_view_filter);

        final View worldBtn = parent.findViewById(R.id.btn_world_switcher_filter_fragment);
        if (worldBtn != null) {
            worldBtn.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View view) {
                    if (aListener != null) aListener.onRedirectSearchClicked();
                }
            });
        }
        return parent;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-syncs the pane on resume, since overseer state may have changed while the fragment
        // was away.
        doRefresh();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        // Detaches the adapter and the observer so that stopped fragments get no data callbacks;
        // onStart restores both.
        if (aRecyclerView != null) aRecyclerView.setAdapter(null);
        OnDemandOverseer.removeOnDemandDataObserver(this);
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        OnDemandOverseer.addOnDemandDataObserver(this);
        if (aRecyclerAdapter == null) {
            aRecyclerAdapter = new OnDemandFilterItemRecyclerAdapterNG();
        }
        aRecyclerView.setAdapter(aRecyclerAdapter);
        aRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        aRecyclerView.setHasFixedSize(true);
    }

    public void setOnApplyFilterListener(OnFilterActionListener listener) {
        this.aListener = listener;
    }

    private void onApplyFilterClicked(boolean hasChanged) {
        // Applying always switches to TYPE_ALL before the host is notified.
        OnDemandOverseer.setOnDemandType(OnDemandOverseer.OnDemandType.TYPE_ALL);
        if (aListener != null) {
            aListener.onApplyFilter(hasChanged);
        }
        doRefresh();
    }

    private void onClearFilterClicked() {
        OnDemandOverseer.clearTypeFilter();
        doRefresh();
    }

    public void setViewSearchActive(boolean active)  {
        // Refreshes only on an actual change, so repeated calls with the same value do nothing.
        if (aSearchActive != active) {
            aSearchActive = active;
            doRefresh();
        }
    }

    public boolean isSearchViewActive() {
        return aSearchActive;
    }

    private void doRefresh() {
        // Both frames are null until onCreateView has run, so earlier calls do nothing.
        if (aFrameSearch == null || aFrameFilter == null) return;
        if (aSearchActive) {
            aFrameSearch.show();
            aFrameFilter.hide();
            refreshSearch();
        } else {
            aFrameSearch.hide();
            aFrameFilter.show();
            // Leaving the search pane drops its focus and hides the keyboard.
            SoftInputUtil.clearFocus(aFrameSearch);
            SoftInputUtil.hideSoftKeyboardRecursive(aFrameSearch);
            refreshFilter();
        }
    }

    public void refreshFilter() {
        if (aBtnResetFilter != null) {
            // Reset is enabled when any filter is set; apply is enabled only when the filter
            // changed since the last request.
            aBtnResetFilter.setEnabled(OnDemandOverseer.hasAnyFilterSet());
        }

        if (aBtnApplyFilter != null) {
            aBtnApplyFilter.setEnabled(OnDemandOverseer.hasFilterChangedSinceLastRequest());
        }
    }

    private void refreshSearch() {
        if (aFrameSearch == null) return;
        EditText edit_text_keywords = (EditText) aFrameSearch.findViewById(R.id.on_demand_edit_text_keywords);
        if (edit_text_keywords != null) {
            // Fields are refilled from overseer state, so text typed but not submitted is
            // replaced. The listeners set on each refresh replace the earlier ones.
            edit_text_keywords.setText(OnDemandOverseer.getSearchParamKeyword());
            edit_text_keywords.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                    if (i == EditorInfo.IME_ACTION_SEARCH) {
                        onDemandKeywordsSubmit(textView);
                    }
                    // Returning false lets the editor's default action handling continue.
                    return false;
                }
            });
        }
        CheckBox checkBoxSearchInText = (CheckBox) aFrameSearch.findViewById(R.id.checkbox_search_text);
        if (checkBoxSearchInText != null) {
            checkBoxSearchInText.setChecked(OnDemandOverseer.getSearchParamSearchInText());
        }
        Spinner sortFieldsSpinner = (Spinner) aFrameSearch.findViewById(R.id.on_demand_sort_fields_spinner);
        if (sortFieldsSpinner != null) {
            // The sort adapter is created only once; later refreshes only set the stored position.
            if(sortFieldsSpinner.getAdapter() == null) {
                sortFieldsSpinner.setAdapter(new OnDemandSortFieldsAdapter());
            }
            sortFieldsSpinner.setSelection(OnDemandOverseer.getSearchParamSortOrderPosition());
        }

        View resetFilter = aFrameSearch.findViewById(R.id.btn_reset_filter_search);
        if (resetFilter != null) {
            resetFilter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    resetFilterSearch();
                }
            });
        }
        View btn_apply_filter_search = aFrameSearch.findViewById(R.id.btn_apply_filter_search);
        if (btn_apply_filter_search != null) {
            btn_apply_filter_search.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    onDemandKeywordsSubmit(view);
                }
            });
        }
    }

    /**
     * Resetting search params
     *
     * @see OnDemandOverseer
     */
    private void resetFilterSearch() {
        if (aFrameSearch == null) return;
        EditText edit_text_keywords = (EditText) aFrameSearch.findViewById(R.id.on_demand_edit_text_keywords);
        if (edit_text_keywords != null) {
            edit_text_keywords.setText(null);
        }
        CheckBox checkBox = (CheckBox) aFrameSearch.findViewById(R.id.checkbox_search_text);
        if (checkBox != null) checkBox.setChecked(false);

        Spinner sortFieldsSpinner = (Spinner) aFrameSearch.findViewById(R.id.on_demand_sort_fields_spinner);
        if (sortFieldsSpinner != null) sortFieldsSpinner.setSelection(0);

        // Clears the stored search params after the widgets are reset, but applies nothing and
        // does not notify the host.
        OnDemandOverseer.setSearchParams(null, null, false);
    }

    public void onDemandKeywordsSubmit(@Nullable View button) {
        if (aFrameSearch == null) return;
        // Used only when the sort spinner is missing.
        final String default_sort_field = OnDemandOverseer.getSortFieldIdByPosition(0); // position 0 -> default sort field

        EditText edit_text_keywords = (EditText) aFrameSearch.findViewById(R.id.on_demand_edit_text_keywords);
        // Trimmed keyword, or null when the field is missing.
        final String keyword = edit_text_keywords != null ?  edit_text_keywords.getText().toString().trim() : null;

        CheckBox checkBoxSearchInText = (CheckBox) aFrameSearch.findViewById(R.id.checkbox_search_text);
        final boolean searchInText = checkBoxSearchInText != null ? checkBoxSearchInText.isChecked() : false;

        Spinner sortFieldsSpinner = (Spinner) aFrameSearch.findViewById(R.id.on_demand_sort_fields_spinner);
        final String sortFieldId = sortFieldsSpinner != null ? OnDemandOverseer.getSortFieldIdByPosition(sortFieldsSpinner.getSelectedItemPosition()) : default_sort_field;

        OnDemandOverseer.setSearchParams(keyword, sortFieldId, searchInText);

        final OnDemandOverseer.OnDemandType oType = OnDemandOverseer.OnDemandType.TYPE_ALL;
        OnDemandOverseer.setOnDemandType(oType); // set TYPE_ALL

        SoftInputUtil.clearFocus(edit_text_keywords);
        SoftInputUtil.hideSoftKeyboardRecursive(edit_text_keywords);

        // Captured now, after the new params and type are stored, so the delayed apply sees this
        // value.
        final boolean hasChanged = OnDemandOverseer.hasFilterChangedSinceLastRequest();
        if (getView() != null) {
            // When the view exists, the apply runs 100 ms later on its message queue; without a
            // view it runs at once.
            getView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    onApplyFilterClicked(hasChanged);
                }
            }, 100);
        } else {
            onApplyFilterClicked(hasChanged);
        }
    }

    @Override
    public void onDemandDataChanged(boolean isUserAction) {
        // Any data change refreshes the active pane; isUserAction is not used.
        doRefresh();
    }

    /**
     * Type changes need no action here, because doRefresh reads current state when it runs.
     */
    @Override
    public void OnDemandTypeChanged(final OnDemandOverseer.OnDemandType type) {}

}

/*
 * Runs the phone search screen: title, description and actor text fields plus a channel group
 * spinner. Their values are kept as extras on the activity's own intent, so doUpdateFields can
 * fill the fields back from them. onSearch stores the fields, checks the mangled forms, and then
 * loads a query URL into an embedded web view or, on layouts without one, starts
 * SearchResultActivityPhone. onResetSearchClicked clears the extras and then the fields. The world
 * switcher button sends the user to the on-demand screen instead.
 */
package de.evlator.klack.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.session.AbstractItemAdapter;
import de.evlator.gong.ui.WebView;
import de.evlator.ui.util.SoftInputUtil;
import de.evlator.util.Helper;
import de.jalvevia.R;

public class SearchActivityPhone extends AbstractKlackActivityPhone {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupLayout(R.layout.navigation_top_default_2016, R.layout.navigation_top_search, -1, -1, -1, R.layout.mainframe_search);
        setNavigationItemSelected(KlackViewEnum.search, true, true);
        setPrimaryTitle(R.string.searchHeader);

        // disable program filter button
        View view = findViewById(R.id.btn_program_filter);
        if (view != null) {
            view.setVisibility(View.GONE);
        }

        // Fills the fields before focus is requested, so any terms already on the intent are shown
        // again.
        doUpdateFields();

        view = findViewById(R.id.searchTitle);
        if (view != null) {
            view.requestFocus();
        }

        view = findViewById(R.id.btn_world_switcher);
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doSwitchToOnDemand();
                }
            });
        }
    }

    @Override
    public KlackViewEnum getCurrentKlackView() {
        return KlackViewEnum.search;
    }

    public void onSearch(final View view) {
        final Intent searchIntent = getIntent();
        // Raw texts are stored even when the checks below reject them; only empty fields lose
        // their extra.
        final String title = ((TextView) findViewById(R.id.searchTitle)).getText().toString();
        final String description = ((TextView) findViewById(R.id.searchDescription)).getText().toString();
        final String actor = ((TextView) findViewById(R.id.searchActor)).getText().toString();
        if (title.length() > 0) {
            searchIntent.putExtra("searchTitle", title);
        } else {
            searchIntent.removeExtra("searchTitle");
        }
        if (description.length() > 0) {
            searchIntent.putExtra("searchDescription", description);
        } else {
            searchIntent.removeExtra("searchDescription");
        }
        if (actor.length() > 0) {
            searchIntent.putExtra("searchActor", actor);
        } else {
            searchIntent.removeExtra("searchActor");
        }
        // The spinner's selected item id is narrowed to short and always stored, even if every
        // text field is empty.
        searchIntent.putExtra("searchChannelGroup", (short) ((AdapterView) findViewById(R.id.searchChannelGroup)).getSelectedItemId());

        final String mangledTitle = Helper.mangleSearchString(title, false);
        final String mangledDescription = Helper.mangleSearchString(description, false);
        final String mangledActor = Helper.mangleSearchString(actor, false);

        // Each filled field must keep at least two characters other than '*' and spaces after
        // mangling; e.g. a mangled title "a*" counts 2 - 1 = 1 and is rejected with a short
        // message.
        if (mangledTitle.length() == 0 && mangledDescription.length() == 0 && mangledActor.length() == 0) {
            // nothing to be searched for
            setShortMessage("Mindestens ein Suchfeld muss ausgefüllt sein.");

        } else if (mangledTitle.length() > 0 && mangledTitle.length() - Helper.countCharIn(mangledTitle, '*') - Helper.countCharIn(mangledTitle, ' ') < 2) {
            // too less chars for title search
            setShortMessage("Titel muss mindestens zwei Zeichen beinhalten.");

        } else if (mangledDescription.length() > 0 && mangledDescription.length() - Helper.countCharIn(mangledDescription, '*') - Helper.countCharIn(mangledDescription, ' ') < 2) {
            // too less chars for description search
            setShortMessage("Beschreibung muss mindestens zwei Zeichen beinhalten.");

        } else if (mangledActor.length() > 0 && mangledActor.length() - Helper.countCharIn(mangledActor, '*') - Helper.countCharIn(mangledActor, ' ') < 2) {
            // too less chars for actor search
            setShortMessage("Schauspieler muss mindestens zwei Zeichen beinhalten.");

        } else {
            SoftInputUtil.hideSoftKeyboardRecursive(getOnScreen(R.layout.mainframe_search));
            // Without the embedded web view, the search is shown by SearchResultActivityPhone
            // instead.
            View webView = findViewById(R.id.webview_search_results);
            if (webView != null) {

                // Arguments are re-read from the stored extras and mangled again; each non-empty
                // one is URI-encoded behind a leading '&'.
                String argumentString = "";
                if (searchIntent.hasExtra("searchTitle")) {
                    final String param = Helper.mangleSearchString(searchIntent.getStringExtra("searchTitle"), false);
                    if (param.length() > 0) {
                        argumentString += "&title=" + Uri.encode(param);
                    }
                }
                if (searchIntent.hasExtra("searchDescription")) {
                    final String param = Helper.mangleSearchString(searchIntent.getStringExtra("searchDescription"), false);
                    if (param.length() > 0) {
                        argumentString += "&longText=" + Uri.encode(param);
                    }
                }
                if (searchIntent.hasExtra("searchActor")) {
                    final String param = Helper.mangleSearchString(searchIntent.getStringExtra("searchActor"), false);
                    if (param.length() > 0) {
                        argumentString += "&person=" + Uri.encode(param);
                    }
                }
                if (argumentString.length() > 0) {
                    // Nothing in this class sets searchUser, it is only removed on reset, so
                    // userStations is 0 unless the intent arrived with it.
                    argumentString += "&userStations=" + (searchIntent.getBooleanExtra("searchUser", false) ? 1 : 0);

                    // channel filter
                    if (searchIntent.hasExtra("searchChannelGroup")) {
                        argumentString += "&stationType=" + searchIntent.getShortExtra("searchChannelGroup", (short) 0);
                    }

                    // Example: a base URL without '?' and a title "abc" give url +
                    // "?title=abc&userStations=0&stationType=0&search=suchen"; stationType is
                    // present because onSearch always stores the channel group.
                    String url = getString(R.string.user_agent_url_format, getString(R.string.user_agent_uri_search));
                    // concatenate url with remaining arguments (dropping the leading '&')
                    WebView.loadUrl(webView, url + (url.indexOf('?') != -1 ? '&' : '?') + argumentString.substring(1) + "&search=suchen");

                } else {
                    // With no argument left after mangling, the view is blanked.
                    WebView.loadUrl(webView, "about:blank");
                }

            } else {
                startActivity(createIntent(this, SearchResultActivityPhone.class));
            }
        }
    }

    public void onResetSearchClicked(final View view) {
        final Intent searchIntent = getIntent();
        searchIntent.removeExtra("searchTitle");
        searchIntent.removeExtra("searchDescription");
        searchIntent.removeExtra("searchActor");
        // Dropping the channel group makes doUpdateFields select the entry for id 0, the default
        // it reads.
        searchIntent.removeExtra("searchChannelGroup");
        searchIntent.removeExtra("searchUser");
        doUpdateFields();
    }

    /**
     * A missing extra counts as empty text, and a field is written only when its text differs, so
     * a field already showing the value is not reset.
     */
    private void doUpdateFields() {
        final Intent searchIntent = getIntent();
        TextView view = (TextView) findViewById(R.id.searchTitle);
        String str = Helper.selectNotNull(searchIntent.getStringExtra("searchTitle"), "");
        if (!str.equals(Helper.selectNotNull(view.getText(), "").toString())) {
            view.setText(str);
        }

        view = (TextView) findViewById(R.id.searchDescription);
        str = Helper.selectNotNull(searchIntent.getStringExtra("searchDescription"), "");
        if (!str.equals(Helper.selectNotNull(view.getText(), "").toString())) {
            view.setText(str);
        }

        view = (TextView) findViewById(R.id.searchActor);
        str = Helper.selectNotNull(searchIntent.getStringExtra("searchActor"), "");
        if (!str.equals(Helper.selectNotNull(view.getText(), "").toString())) {
            view.setText(str);
        }

        final AdapterView spinner = ((AdapterView) findViewById(R.id.searchChannelGroup));
        // The adapter maps the stored channel group id to its spinner position.
        spinner.setSelection(((AbstractItemAdapter) spinner.getAdapter()).getItemPosition(searchIntent.getShortExtra("searchChannelGroup", (short) 0)));
    }

    @Override
    protected void onRefresh() {
        super.onRefresh();
        // Each refresh reports the search screen to both tracking calls.
        trackPageView("Suche/", null);
        oewaContentPage("Service/ProgrammeUndLokalfuehrer/TVProgramme/tele.at", "Suche");
    }

    private void doSwitchToOnDemand() {
        // Opens the on-demand screen through its search redirect, passing no search argument.
        OnDemandActivityPhone.startActivityForSearchRedirect(this, null);
    }
}

/*
 * Loads the URL from the "url" extra into the web view of the interstitial layout. The activity
 * finishes at once when no URL is present or when WebView.loadUrl reports failure.
 */
package de.evlator.gong.app;

import android.os.Bundle;
import android.view.View;

import de.evlator.gong.ui.WebView;
import de.evlator.teleepg.base.R;
import de.evlator.util.Helper;

public class InterstitialActivity extends AbstractActivity {

    @Override
    protected void onCreate(final Bundle aSavedInstanceState) {
        super.onCreate(aSavedInstanceState);

        // URL parsen
        final String aUrl = Helper.selectNotEmpty(getIntent().getStringExtra("url"));
        if (aUrl == null) {
            // Funktioniert nicht
            finish();
            return;
        }

        // Interstitial bauen
        setContentView(R.layout.interstitial);

        // URL anzeigen
        View aView = findViewById(R.id.webview);
        // Without a webview in the layout, the window's decor view is passed to WebView.loadUrl
        // instead; if fetching it throws, aView stays null and nothing is loaded.
        if (aView == null) {
            try {
                aView = getWindow().getDecorView();
            } catch (NullPointerException e) {
                // ignorieren
            }
        }

        if (aView != null) {
            if (!WebView.loadUrl(aView, aUrl)) {
                finish();
            }
        }
    }

}

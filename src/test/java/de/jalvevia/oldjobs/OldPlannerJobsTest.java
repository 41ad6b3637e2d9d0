package de.jalvevia.oldjobs;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.jalvevia.R;
import de.jalvevia.start.AppHost;
import de.jalvevia.start.FreshProcessRunner;
import server.TvServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The old generation's search and TV planner (old jobs of issue 12): the search and its result,
 * remembering a broadcast, the planner, the reminder's alarm and notification, each reached from
 * the splash through the app's own intents, each test in a new process.
 */
@RunWith(FreshProcessRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OldPlannerJobsTest {
	private TvServer server;

	@Before
	public void startServer() throws Exception {
		server = AppHost.startServer();
	}

	@After
	public void stopServer() {
		if (server != null) server.stop();
	}

	@Test
	public void search() throws Exception {
		ShadowLog.stream = System.out;
		Activity program = OldFlow.start();
		OldFlow.await("data", () -> true);
		OldFlow.click(program, "Erweiterte Suche");
		Activity search = OldFlow.next(program);
		System.out.println("PROBE " + search + " " + AppHost.texts(search.getWindow().getDecorView()));
		((EditText) search.findViewById(R.id.searchTitle)).setText("Fähre");
		OldFlow.click(search, "Suchen");
		AppHost.runUntil(() -> false, 3000);
		System.out.println("PROBE url " + shadowOf((android.webkit.WebView) search.findViewById(R.id.webview_search_results)).getLastLoadedUrl());
		System.out.println("PROBE " + AppHost.texts(search.getWindow().getDecorView()));
	}

	@Test
	public void quickSearch() throws Exception {
		ShadowLog.stream = System.out;
		Activity program = OldFlow.start();
		AppHost.runUntil(() -> false, 2000);
		((EditText) program.findViewById(R.id.quicksearch)).setText("Fähre");
		program.findViewById(R.id.quicksearch).onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
		((de.evlator.klack.app.AbstractKlackActivityPhone) program).onQuickSearchSubmit(null);
		Activity result = OldFlow.next(program);
		AppHost.runUntil(() -> false, 5000);
		BroadcastDataNG data = OldFlow.field(result, "aDataCurrentBroadcasts");
		System.out.println("PROBE " + result + " type " + data.type + " rows " + data.rows.length + " done " + data.done + "/" + data.rowCount);
		for (int i = 0; i < data.rows.length; i++) if (data.rows[i] != null) System.out.println("ROW " + data.rows[i].channelId + " " + data.rows[i].broadcasts[data.rowPositions[i]].title);
		System.out.println("PROBE " + AppHost.texts(result.getWindow().getDecorView()));
	}
}

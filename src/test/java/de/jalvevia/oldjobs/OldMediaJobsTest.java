package de.jalvevia.oldjobs;

import android.support.v7.widget.RecyclerView;

import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import de.evlator.gong.model.KlackViewEnum;
import de.evlator.klack.app.OnDemandActivityPhone;
import de.evlator.klack.app.OnDemandDetailActivityPhone;
import de.evlator.klack.app.ProgramActivityPhone;
import de.jalvevia.R;
import de.jalvevia.start.AppHost;
import de.jalvevia.start.FreshProcessRunner;
import server.TvServer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Old generation: on demand and cinema (listing, detail, info, watch lists) from the program
 * screen's menu, against the server's catalogue.
 */
@RunWith(FreshProcessRunner.class)
public class OldMediaJobsTest {
	private TvServer server;
	private ProgramActivityPhone program;

	@Before
	public void startApp() throws Exception {
		server = AppHost.startServer();
		program = OldApp.start();
	}

	@After
	public void stopServer() {
		if (server != null) server.stop();
	}

	/** The menu's on-demand entry lists the server's tips; "Alle" lists the whole catalogue. */
	@Test
	public void onDemandListsTheCatalogue() throws Exception {
		OnDemandActivityPhone onDemand = OldApp.next(OldContentJobsTest.menu(program, KlackViewEnum.ondemand), OnDemandActivityPhone.class);
		RecyclerView list = onDemand.findViewById(R.id.recyclerView);
		OldApp.waitFor("tips", () -> list.getAdapter() != null && OldApp.rows(list).contains("Wildes Skandinavien"));
		String tips = OldApp.rows(list);
		assertTrue(tips, tips.contains("Die letzte Fähre\nThriller, D 2019") && tips.contains("Wildes Skandinavien\nNatur, S 2017"));
		assertFalse(tips, tips.contains("Sturm über Hallig"));

		onDemand.findViewById(R.id.btn_on_demand_all).performClick();
		OldApp.waitFor("all items", () -> OldApp.rows(list).contains("Sturm über Hallig"));
		String all = OldApp.rows(list);
		for (String title : new String[] {"Die letzte Fähre", "Nachtzug nach Triest", "Hafenwache", "Kommissarin Berg", "WG Kreuzberg", "Die Alpen von oben", "Sommer in Lissabon"}) {
			assertTrue(title + " in " + all, all.contains(title));
		}
	}

	/** A row of the on-demand listing opens its details: the server's data of that item. */
	@Test
	public void onDemandDetailShowsTheItem() throws Exception {
		OnDemandActivityPhone onDemand = OldApp.next(OldContentJobsTest.menu(program, KlackViewEnum.ondemand), OnDemandActivityPhone.class);
		RecyclerView list = onDemand.findViewById(R.id.recyclerView);
		OldApp.waitFor("tips", () -> list.getAdapter() != null && OldApp.rows(list).contains("Nachtzug nach Triest"));
		OldApp.row(list, "Nachtzug nach Triest").performClick();
		OnDemandDetailActivityPhone detail = OldApp.next(onDemand, OnDemandDetailActivityPhone.class);
		String shown = OldApp.waitForText(detail, Pattern.compile("Marco Bellini"));
		assertTrue(shown, shown.contains("Nachtzug nach Triest") && shown.contains("Sophie Wendt, Luca Ferri") && shown.contains("Eine Journalistin entdeckt"));
	}
}

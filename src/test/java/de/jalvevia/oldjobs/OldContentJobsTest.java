package de.jalvevia.oldjobs;

import android.app.Activity;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.evlator.gong.model.KlackViewEnum;
import de.evlator.klack.app.NewsActivityPhone;
import de.evlator.klack.app.ProgramActivityPhone;
import de.evlator.ui.util.ViewUtil;
import de.jalvevia.R;
import de.jalvevia.start.AppHost;
import server.TvServer;

import static org.junit.Assert.assertTrue;

/**
 * Old generation: the daily content from the program screen's menu (news, TV topics).
 */
@RunWith(RobolectricTestRunner.class)
public class OldContentJobsTest {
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

	/** The menu's news entry opens the news with the server's items. */
	@Test
	public void newsShowTheServersItems() throws Exception {
		NewsActivityPhone news = OldApp.next(menu(program, KlackViewEnum.news), NewsActivityPhone.class);
		OldApp.waitFor("news rows", () -> OldApp.texts(news).contains("Neu: das Kinoprogramm"));
		String shown = OldApp.texts(news);
		android.widget.ListView l = news.findViewById(R.id.news_list); System.out.println("DBG count=" + l.getAdapter().getCount() + " children=" + l.getChildCount() + " h=" + l.getHeight() + " c0h=" + l.getChildAt(0).getHeight()+ " img=" + l.getChildAt(0).findViewById(R.id.news_item_image).getHeight());
		assertTrue(shown, shown.contains("Gewinnspiel: "));
		assertTrue(shown, shown.contains("5 Filme in 3 Kinos"));
	}

	/** Clicks the menu entry of the view, as the user does in the drawer; returns the activity. */
	static Activity menu(Activity activity, KlackViewEnum view) {
		View item = ViewUtil.findViewByTag(activity.findViewById(R.id.navigationbar_left), R.id.klackViewTag, view);
		assertTrue("menu entry " + view.name(), item != null && item.performClick());
		return activity;
	}
}

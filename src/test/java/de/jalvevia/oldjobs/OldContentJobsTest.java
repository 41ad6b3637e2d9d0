package de.jalvevia.oldjobs;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import de.jalvevia.start.FreshProcessRunner;

import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.TVTopic;
import de.evlator.klack.app.NewsActivityPhone;
import de.evlator.klack.app.ProgramActivityPhone;
import de.evlator.klack.app.TVTopicsActivityPhone;
import de.evlator.ui.util.ViewUtil;
import de.jalvevia.R;
import de.jalvevia.start.AppHost;
import server.TvServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Old generation: the daily content from the program screen's menu (news, TV topics).
 */
@RunWith(FreshProcessRunner.class)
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
		AbsListView list = news.findViewById(R.id.news_list);
		OldApp.waitFor("news rows", () -> list.getCount() == 3);
		String shown = OldApp.rows(list);
		assertTrue(shown, shown.contains("Neu: das Kinoprogramm\n5 Filme in 3 Kinos"));
		assertTrue(shown, shown.contains("Gewinnspiel: "));
		assertTrue(shown, shown.contains("Tipp des Tages: "));
	}

	/** The menu's TV topic entry shows the topic's broadcasts: the films of the day (topic "Spielfilm-Highlights", genre Spielfilm). */
	@Test
	public void tvTopicShowsItsBroadcasts() throws Exception {
		ViewGroup topics = program.findViewById(R.id.tv_topics_container);
		OldApp.waitFor("topic entries", () -> topics.getChildCount() > 0);
		View first = topics.getChildAt(0);
		assertEquals("Spielfilm-Highlights", ((TVTopic) first.getTag()).aTitle);
		first.performClick();
		TVTopicsActivityPhone topic = OldApp.next(program, TVTopicsActivityPhone.class);
		String shown = OldApp.waitForText(topic, FILMS);
		assertTrue(shown, shown.contains("Spielfilm-Highlights"));
		assertFalse(shown, OTHER.matcher(shown).find());
	}

	private static final Pattern FILMS = Pattern.compile("Die letzte Fähre|Sturm über Hallig|Nachtzug nach Triest|Sommer in Lissabon|Der Kurier|Das Haus am See");
	private static final Pattern OTHER = Pattern.compile("Hafenwache|Kommissarin Berg|Nachrichten|Kochduell|Wildes Skandinavien|Sport kompakt");

	/** Clicks the menu entry of the view, as the user does in the drawer; returns the activity. */
	static Activity menu(Activity activity, KlackViewEnum view) {
		View item = ViewUtil.findViewByTag(activity.findViewById(R.id.navigationbar_left), R.id.klackViewTag, view);
		assertTrue("menu entry " + view.name(), item != null && item.performClick());
		return activity;
	}
}

package de.jalvevia.oldjobs;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import de.jalvevia.start.FreshProcessRunner;

import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.TVTopic;
import de.evlator.gong.model.broadcast.BroadcastChannelNG;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.klack.app.NewsActivityPhone;
import de.evlator.klack.app.ProgramActivityPhone;
import de.evlator.klack.app.QuizActivityPhone;
import de.evlator.gong.app.LoadUserQuizDataProgressActivity;
import de.evlator.gong.app.SaveSettingsProgressActivity;
import de.evlator.gong.app.SaveUserQuizDataProgressActivity;
import de.evlator.klack.app.TVTopicsActivityPhone;
import de.evlator.ui.util.ViewUtil;
import de.jalvevia.R;
import de.jalvevia.start.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Old generation: the daily content from the program screen's menu (news, TV topics).
 */
@RunWith(FreshProcessRunner.class)
public class OldContentJobsTest {
	@Rule
	public final AppHost.Server server = new AppHost.Server();
	private ProgramActivityPhone program;

	@Before
	public void startApp() throws Exception {
		program = OldApp.start();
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
		assertTrue(OldApp.texts(topic).contains("Spielfilm-Highlights"));
		// the listing draws its broadcasts itself: its data holds what it shows
		BroadcastDataNG[] data = {null};
		OldApp.waitFor("the topic's broadcasts", () -> (data[0] = listingData(topic)) != null && data[0].rowCount > 0 && data[0].done == data[0].rowCount);
		StringBuilder titles = new StringBuilder();
		for (BroadcastChannelNG row : data[0].rows) {
			for (BroadcastNG broadcast : row.broadcasts) titles.append(broadcast.title).append('\n');
		}
		assertTrue(titles.toString(), FILMS.matcher(titles).find());
		assertFalse(titles.toString(), OTHER.matcher(titles).find());
	}

	/**
	 * The menu's quiz entry (logged in): the server's quizzes; the first is played through its three
	 * questions, the missing profile data is given, and the participation with its answers is saved
	 * on the server.
	 */
	@Test
	public void quizParticipationIsSaved() throws Exception {
		QuizActivityPhone quizzes = playFirstQuiz("Goldener Bär", "Der Regisseur");

		OldApp.waitForText(quizzes, Pattern.compile("3 richtige Antworten"));
		OldApp.click(quizzes, "Teilnehmen");
		SaveUserQuizDataProgressActivity save = OldApp.next(quizzes, SaveUserQuizDataProgressActivity.class);
		OldApp.returnResult(save, quizzes);

		String answers = quizAnswers(quizzes);
		assertTrue(answers, answers.contains("1011") && answers.contains("1021") && answers.contains("1031"));
	}

	/** Rule: with fewer correct answers than the quiz asks for, no participation is offered (only "Nochmal spielen") and nothing reaches the server. */
	@Test
	public void quizWithTooFewCorrectAnswersIsNotSent() throws Exception {
		QuizActivityPhone quizzes = playFirstQuiz("Goldene Palme", "Der Kameramann");

		String shown = OldApp.waitForText(quizzes, Pattern.compile("1 richtige Antworten – leider zu wenige"));
		assertTrue(shown, shown.contains("Nochmal spielen") && !shown.contains("Teilnehmen"));
		String answers = quizAnswers(quizzes);
		assertFalse(answers, answers.contains("1031"));
	}

	/**
	 * Logged in, opens the menu's quizzes and plays the first of the server's quizzes through its three
	 * questions with the given first two answers; the profile data the analysis asks for is given.
	 */
	private QuizActivityPhone playFirstQuiz(String first, String second) throws Exception {
		OldAccountJobsTest.login(program, "demo", "demo1234");
		QuizActivityPhone quizzes = OldApp.next(menu(program, KlackViewEnum.raffles), QuizActivityPhone.class);
		AbsListView list = quizzes.findViewById(R.id.raffles_list);
		OldApp.waitFor("quizzes", () -> list.getCount() == 2);
		assertTrue(OldApp.rows(list).contains("Das große Film-Quiz\nDrei Fragen rund um den Film"));
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		OldApp.returnResult(OldApp.next(quizzes, LoadUserQuizDataProgressActivity.class), quizzes);

		OldApp.waitForText(quizzes, Pattern.compile("Frage 1 von 3"));
		answer(quizzes, first, "Nächste Frage");
		OldApp.waitForText(quizzes, Pattern.compile("Frage 2 von 3"));
		answer(quizzes, second, "Nächste Frage");
		OldApp.waitForText(quizzes, Pattern.compile("Frage 3 von 3"));
		OldApp.click(quizzes, "24");
		((CompoundButton) quizzes.findViewById(R.id.disclaimer_checkbox)).setChecked(true);
		OldApp.click(quizzes, "Teilnehmen");

		// the profile lacks street and phone: the analysis asks for them
		OldApp.waitForText(quizzes, Pattern.compile("Für die Teilnahme brauchen wir noch Deine Daten"));
		((TextView) quizzes.findViewById(R.id.myklackProfileAddress)).setText("Am Hof 1");
		((TextView) quizzes.findViewById(R.id.myklackProfilePhone)).setText("0221 123");
		quizzes.findViewById(R.id.quiz_profile_submit).performClick();
		OldApp.returnResult(OldApp.next(quizzes, SaveSettingsProgressActivity.class), quizzes);
		return quizzes;
	}

	/** The answers to the first quiz that the server holds for the session's user. */
	private static String quizAnswers(QuizActivityPhone quizzes) throws Exception {
		String token = quizzes.getSharedPreferences("session", 0).getString("sessionValue", null);
		return AppHost.request("/load_quiz_answers", token, "data=" + java.net.URLEncoder.encode("{\"quizId\":1}", "UTF-8"));
	}

	private static void answer(QuizActivityPhone quizzes, String answer, String button) {
		OldApp.click(quizzes, answer);
		OldApp.click(quizzes, button);
	}

	/** The data the screen's listing view is given. */
	private static BroadcastDataNG listingData(TVTopicsActivityPhone topic) {
		try {
			java.lang.reflect.Field field = de.evlator.klack.app.AbstractBroadcastActivityPhone.class.getDeclaredField("aDataCurrentBroadcasts");
			field.setAccessible(true);
			return (BroadcastDataNG) field.get(topic);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	static final Pattern FILMS = Pattern.compile("Die letzte Fähre|Sturm über Hallig|Nachtzug nach Triest|Sommer in Lissabon|Der Kurier|Das Haus am See");
	static final Pattern OTHER = Pattern.compile("Hafenwache|Kommissarin Berg|Nachrichten|Kochduell|Wildes Skandinavien|Sport kompakt");

	/** Clicks the menu entry of the view, as the user does in the drawer; returns the activity. */
	static Activity menu(Activity activity, KlackViewEnum view) {
		View item = ViewUtil.findViewByTag(activity.findViewById(R.id.navigationbar_left), R.id.klackViewTag, view);
		assertTrue("menu entry " + view.name(), item != null && item.performClick());
		return activity;
	}
}

package de.jalvevia.jobs;

import android.os.Looper;
import android.util.SparseIntArray;

import com.google.firebase.FirebaseApp;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.evlator.tele.model.AppConfig;
import de.evlator.tele.model.AppManager;
import de.evlator.tele.model.PreferencesManager;
import de.evlator.tele.quiz.Quiz;
import de.evlator.tele.quiz.Quiz.Companion.State;
import de.evlator.tele.session.SessionTaskState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules with branches behind registering, logging out and quizzes (server answers, quiz score) and behind the rating invitation. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

	/** The state answers of register, logout and the quiz save: string or boolean state, the message from msg, message or messages. */
	@Test
	public void serverStateAnswersAreRead() throws Exception {
		SessionTaskState ok = answer("{\"state\":\"OKAY\",\"message\":\"Gespeichert.\"}");
		assertTrue(ok.getOutState());
		assertEquals("Gespeichert.", ok.getOutMessage());

		SessionTaskState failed = answer("{\"state\":\"failed\",\"msg\":\"\",\"messages\":[\"Name vergeben.\",\"x\"]}");
		assertFalse(failed.getOutState());
		assertEquals("Name vergeben.", failed.getOutMessage());
		assertFalse(failed.isError());

		assertTrue(answer("{\"state\":true}").getOutState());
		assertFalse(answer("{\"state\":\"unknown\"}").getOutState());

		SessionTaskState broken = answer("<html>");
		assertTrue(broken.isError());
		assertEquals("Error processing data", broken.getErrorMessage());
		assertNull(broken.getOutMessage());
	}

	/** A quiz scores only when every question is answered; starting again clears the answers unless the quiz is finished. */
	@Test
	public void quizScoresCompleteAnswersAndRestartsUnlessFinished() throws Exception {
		Quiz quiz = Quiz.fromObject(new JSONObject().put("id", 7).put("minimumAge", 0).put("minimumCorrect", 1).put("startDate", 0).put("endDate", 0).put("title", "Quiz")
				.put("questions", new JSONArray()
						.put(question(71, 711, 712))
						.put(question(72, 721, 722))));
		SparseIntArray answers = new SparseIntArray();
		answers.put(71, 711);
		quiz.addAnswers(answers);
		assertEquals(1, quiz.getCurrentQuestionOrder());
		assertEquals(0, quiz.getCorrectAnswers());

		answers.put(72, 722);
		quiz.addAnswers(answers);
		assertEquals(2, quiz.getCurrentQuestionOrder());
		assertEquals(1, quiz.getCorrectAnswers());

		quiz.setDisclaimerChecked(true);
		quiz.resetQuiz();
		assertEquals(0, quiz.getCurrentQuestionOrder());
		assertFalse(quiz.getDisclaimerChecked());

		quiz.addAnswers(answers);
		quiz.setState(State.QUIZ_STATE_FINISHED);
		quiz.resetQuiz();
		assertEquals(2, quiz.getCurrentQuestionOrder());
	}

	/** The rating invitation comes from the fifth app start on (Remote Config enables it by default), and only until it was answered. */
	@Test
	public void ratingInvitationNeedsFiveStartsAndComesOnce() {
		PreferencesManager.INSTANCE.init(RuntimeEnvironment.getApplication());
		FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
		AppConfig.INSTANCE.init();
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < 4; i++) PreferencesManager.INSTANCE.addAppStartToPreferences();
		assertFalse(AppManager.INSTANCE.shouldShowRatingInfo());

		PreferencesManager.INSTANCE.addAppStartToPreferences();
		assertTrue(AppManager.INSTANCE.shouldShowRatingInfo());
		PreferencesManager.INSTANCE.setRatingInfoShown();
		assertFalse(AppManager.INSTANCE.shouldShowRatingInfo());
	}

	/** A question whose first answer is the right one. */
	private static JSONObject question(int id, int right, int wrong) throws Exception {
		return new JSONObject().put("id", id).put("order", id).put("text", "Frage " + id).put("answers", new JSONArray()
				.put(new JSONObject().put("id", right).put("order", 1).put("text", "richtig").put("isCorrect", true))
				.put(new JSONObject().put("id", wrong).put("order", 2).put("text", "falsch").put("isCorrect", false)));
	}

	/** A state task that has read the body as the server's answer. */
	private static SessionTaskState answer(String body) throws Exception {
		SessionTaskState task = new SessionTaskState("http://127.0.0.1/");
		Method process = SessionTaskState.class.getDeclaredMethod("onProcess", InputStream.class);
		process.setAccessible(true);
		process.invoke(task, new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
		return task;
	}
}

package de.evlator.klack.model.session;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import de.evlator.gong.model.Answer;
import de.evlator.gong.model.EditUserProfile;
import de.evlator.gong.model.Quiz;
import de.evlator.klack.app.AbstractTeleBaseActivity;
import de.evlator.klack.app.Application;
import de.evlator.klack.app.IImageAdapterHolder;
import de.evlator.klack.app.IQuizActivity;
import de.evlator.ui.CheckBox;
import de.evlator.ui.PageAdapter;
import de.evlator.ui.RadioButton;
import de.evlator.ui.ScaleFitImageView;
import de.evlator.util.CalendarUtil;
import de.evlator.util.Helper;
import de.evlator.util.Log;
import de.jalvevia.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Adapter class for the user Quiz models in the current Session.<br>
 * This Adapter is used for the ListView (teaser page) and the PagerView.
 */
public class UserQuizAdapter extends AbstractItemAdapterImpl<Quiz> implements PageAdapter
{
	
	/** The Activity object for communication, if initialized. */
	private IQuizActivity aActivity;

	/** Click listener for the checkbox with the disclaimer. */
	private CompoundButton.OnCheckedChangeListener aOnDisclaimerCheckBoxClickedListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton button, boolean isChecked) {
			// The tag is set before setChecked when the page is built, so the callback fired by
			// that setChecked writes back to the quiz this checkbox currently shows, not the one a
			// recycled view showed before.
			Object oTag = button.getTag(R.id.quizId);
			if (oTag != null && oTag instanceof Integer) {
				int iQuizId = ((Integer) oTag).intValue();
				Quiz quiz = getItem(getItemPosition(iQuizId));
				quiz.setDisclaimerChecked(isChecked);
			}
		}
		
	};

	/**
	 * Click listener for the {@link RadioButton} in the page view
	 * displaying this question.
	 */
	private View.OnClickListener aOnAnswerClickedListener = new View.OnClickListener() {

		@Override
		public void onClick(View view)
		{
			// Stays false when any of the three tags is missing; the Next button is then still
			// shown below.
			boolean bIsLastQuestion = false;
			if (view instanceof RadioButton)
			{
				Object oTag = view.getTag(R.id.answerId);
				Object oTag2 = view.getTag(R.id.questionId);
				Object oTag3 = view.getTag(R.id.quizId);
				if (oTag != null && oTag instanceof Integer
						&& oTag2 != null && oTag2 instanceof Integer
						&& oTag3 != null && oTag3 instanceof Integer)
				{
					int iAnswerId = ((Integer) oTag).intValue();
					int iQuestionId = ((Integer) oTag2).intValue();
					int iQuizId = ((Integer) oTag3).intValue();

					Quiz quiz = getItem(getItemPosition(iQuizId));
					quiz.addAnswer(iQuestionId, iAnswerId);
					int iCountQuestions = quiz.getQuestionCount();
					// Order equal to the question count means every question has an answer, so
					// Send replaces Next at once without rebuilding the page.
					if (quiz.getCurrentQuestionOrder() == iCountQuestions)
					{
						bIsLastQuestion = true;
					}
				}
			}
			// Toggles the buttons of the page that holds the clicked answer.
			for (View page = view; page != null; page = page.getParent() instanceof View ? (View) page.getParent() : null)
			{
				if (page.getId() == R.id.raffle_content)
				{
					UserQuizAdapter.this.aBtnNextQuestion = page.findViewById(R.id.btn_next_question);
					UserQuizAdapter.this.aBtnSendParticipation = page.findViewById(R.id.btn_send_participation);
					UserQuizAdapter.this.aBtnRepeatQuiz = page.findViewById(R.id.btn_repeat_quiz);
					break;
				}
			}
			refreshBtnBottom(false, true, bIsLastQuestion, false);
		}

	};

	/**
	 * Click listener for the button responsible for switching to the next
	 * question.
	 */
	private View.OnClickListener aOnShowNextQuestionListener = new View.OnClickListener() {

		@Override
		public void onClick(View view)
		{
			// Moves nothing itself; the rebuilt page shows whatever question the quiz's current
			// question order points to.
			notifyDataSetChanged();
		}

	};

	/**
	 * Click listener for the button responsible for sending a quiz's
	 * participation.
	 */
	private View.OnClickListener aOnSendParticipationListener = new View.OnClickListener() {

		@Override
		public void onClick(View view)
		{
			// The tag holds the quiz id set in getPageView; without it the click does nothing.
			Object oTag = view.getTag(R.id.quizId);
			if (oTag != null && oTag instanceof Integer)
			{
				int iQuizId = ((Integer) oTag).intValue();
				Quiz quiz = getItem(getItemPosition(iQuizId));
				// With no activity set, the participation is not passed on anywhere.
				if (UserQuizAdapter.this.aActivity != null)
				{
					UserQuizAdapter.this.aActivity.onQuizParticipationSend(quiz);
				}
			}
		}

	};

	/**
	 * Click listener for the button responsible for repeating the quiz.
	 */
	private View.OnClickListener aOnRepeatQuizClickedListener = new View.OnClickListener() {

		@Override
		public void onClick(View view)
		{
			Object oTag = view.getTag(R.id.quizId);
			if (oTag != null && oTag instanceof Integer) {
				int iQuizId = ((Integer) oTag).intValue();
				Quiz quiz = getItem(getItemPosition(iQuizId));
				// The quiz is reset before the rebuild so the page starts again from the first
				// question.
				quiz.resetQuiz();
				UserQuizAdapter.this.notifyDataSetChanged();
			}
		}

	};

	/** The currently displayed login view. */
	private View aCurrentLoginView = null;
	/** The "Next" button in the page view. */
	private View aBtnNextQuestion = null;
	/** The "Send" button in the page view. */
	private View aBtnSendParticipation = null;
	/** The "Repeat" button in the page view. */
	private View aBtnRepeatQuiz = null;

	/**
	 * Constructor.
	 * 
	 * @param session The session for access to the user Quiz models.
	 */
	UserQuizAdapter(Session session) {
		super(session, session.aQuizesObservable);
	}

	/**
	 * Setter for the Activity.
	 * 
	 * @param aActivity The Activity.
	 */
	public void setActivity(IQuizActivity aActivity)
	{
		this.aActivity = aActivity;
	}

	/**
	 * Returns a {@link View} object (ListView) with information about a user Quiz item.
	 * 
	 * @param position The position of the Quiz.
	 * @param convertView View object to reuse
	 * @param parent parent view used to inflate a new view
	 * @return A {@link View} object and not null.
	 * @see android.widget.Adapter#getView(int, View, ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// The row is reused from convertView when given, so every field below is set again for the
		// new quiz.
		if (convertView == null)
		{
			convertView = View.inflate(parent.getContext(), R.layout.listitem_quiz, null);
		}

		Quiz quiz = getItem(position);
		Context context = convertView.getContext();

		// 1. Quiz image
		ScaleFitImageView image = (ScaleFitImageView) convertView.findViewById(R.id.quiz_image);
		if (image != null)
		{
			if (quiz.getImage() != null)
			{
				((IImageAdapterHolder) context).getImageAdapter().addImage(quiz.getImage(), image, false);
			}
			else
			{
				// A quiz without an image gets the splash drawable, so a recycled row does not
				// keep the previous picture.
				image.setImageDrawable(context.getResources().getDrawable(R.drawable.splash));
			}
		}
		// 2. Quiz title
		TextView quizTitle = (TextView) convertView.findViewById(R.id.quiz_title);
		if (quizTitle != null)
		{
			String quizTitleText = quiz.getTitle();
			if (quizTitleText != null && quizTitleText.length() > 0)
			{
				quizTitle.setText(quizTitleText);
				quizTitle.setVisibility(View.VISIBLE);
			}
			else
			{
				quizTitle.setVisibility(View.GONE);
			}
		}
		// 3. Quiz sub title
		TextView quizSubTitle = (TextView) convertView.findViewById(R.id.quiz_subTitle);
		if (quizSubTitle != null) {
			String quizSubTitleText = quiz.getSubTitle();
			if (quizSubTitleText != null && quizSubTitleText.length() > 0)
			{
				quizSubTitle.setText(quizSubTitleText);
				quizSubTitle.setVisibility(View.VISIBLE);
			}
			else
			{
				quizSubTitle.setVisibility(View.GONE);
			}
		}
		return convertView;
	}

	/**
	 * Get all editing-user quizes in current session.<br>
	 * Required for the super-class implementor.
	 * 
	 */
	@Override
	protected Quiz[] getItems()
	{
		return this.aSession.getUserEditQuizes();
	}

	/*
	 * @see de.evlator.klack.model.session.AbstractItemAdapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		// Ids come from int quiz ids, so the cast back to int in getItemPosition(long) returns the
		// same value.
		return getItems()[position].getId();
	}

	/*
	 * @see de.evlator.klack.model.session.AbstractItemAdapter#getItemPosition(de.evlator.gong.model.Quiz)
	 */
	@Override
	public int getItemPosition(Quiz object)
	{
		return Quiz.findItemPosition(object.getId(), getItems());
	}

	/*
	 * @see de.evlator.klack.model.session.AbstractItemAdapter#getItemPosition(long)
	 */
	@Override
	public int getItemPosition(long id)
	{
		return Quiz.findItemPosition((int) id, getItems());
	}

	/*
	 * (non-Javadoc)
	 * @see de.evlator.ui.PageAdapter#getPageView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getPageView(int position, View convertView, ViewGroup parent) {
		// Called for every page, including rebuilds after notifyDataSetChanged; all visibility
		// below is set again from the quiz state.
		if (convertView == null)
		{
			convertView = View.inflate(parent.getContext(), R.layout.pageitem_quiz, null);
		}

		Quiz quiz = getItem(position);

		View root = convertView.findViewById(R.id.raffle_content);
		// A layout without raffle_content yields null instead of a page.
		if (root == null)
		{
			return null;
		}
		Context context = root.getContext();

		// 1. Quiz image
		ScaleFitImageView image = (ScaleFitImageView) root.findViewById(R.id.header_image);
		if (image != null)
		{
			if (quiz.getImage() != null)
			{
				image.setTag(R.id.imageId, quiz.getImage());
				((IImageAdapterHolder) context).getImageAdapter().addImage(quiz.getImage(), image, false);
			}
			else
			{
				// Clears an image tag a recycled page may still carry.
				image.setTag(R.id.imageId, null);
				image.setImageDrawable(context.getResources().getDrawable(R.drawable.splash));
			}
		}
		// 2. Quiz title
		TextView quizTitle = (TextView) root.findViewById(R.id.header_title);
		if (quizTitle != null)
		{
			String quizTitleText = quiz.getTitle();
			if (quizTitleText != null && quizTitleText.length() > 0)
			{
				quizTitle.setText(quizTitleText);
				quizTitle.setVisibility(View.VISIBLE);
			}
			else
			{
				quizTitle.setVisibility(View.GONE);
			}
		}
		// 3. Quiz sub title
		TextView quizSubTitle = (TextView) root.findViewById(R.id.header_subTitle);
		if (quizSubTitle != null) {
			String quizSubTitleText = quiz.getSubTitle();
			if (quizSubTitleText != null && quizSubTitleText.length() > 0)
			{
				quizSubTitle.setText(quizSubTitleText);
				quizSubTitle.setVisibility(View.VISIBLE);
			}
			else
			{
				quizSubTitle.setVisibility(View.GONE);
			}
		}

		// Quiz intro content
		TextView quizIntroContent = (TextView) root.findViewById(R.id.info_content);
		if (quizIntroContent != null) {
			String content = quiz.getContent();
			if (content != null && content.length() > 0)
			{
				// bbCode is converted to HTML; URL spans are then routed to the activity by
				// setTextViewHTML.
				setTextViewHTML(quizIntroContent, Helper.bbCodeToHtml(content));
				// LinkMovementMethod is needed for the ClickableSpans to receive taps.
				quizIntroContent.setMovementMethod(LinkMovementMethod.getInstance());
				quizIntroContent.setVisibility(View.VISIBLE);
			}
			else
			{
				quizIntroContent.setVisibility(View.GONE);
			}
		}

		// Quiz intro extra
		TextView quizIntroExtra = (TextView) root.findViewById(R.id.info_extra);
		if (quizIntroExtra != null) {
			String extra = quiz.getExtra();
			if (extra != null && extra.length() > 0)
			{
				setTextViewHTML(quizIntroExtra, Helper.bbCodeToHtml(extra));
				quizIntroExtra.setMovementMethod(LinkMovementMethod.getInstance());
				quizIntroExtra.setVisibility(View.VISIBLE);
			}
			else
			{
				quizIntroExtra.setVisibility(View.GONE);
			}
		}
		
		Session session = Session.getInstance();
		boolean hasSession = session.hasSession();

		TextView infoQuestionCount = (TextView) root.findViewById(R.id.info_question_count);
		View myklackLoginContainer = root.findViewById(R.id.myklackLogin);
		View raffleQuestion = root.findViewById(R.id.raffle_question_container);
		View quizAnalysisContainer = root.findViewById(R.id.quiz_analysis_container);
		View quizAgeCheckContainer = root.findViewById(R.id.quiz_age_check);
		View disclaimerContainer = root.findViewById(R.id.disclaimer_container);
		if (disclaimerContainer != null)
		{
			// Hidden up front; only the branches below that offer sending show it again.
			disclaimerContainer.setVisibility(View.GONE);
		}

		// now show the various controls at the bottom:
		this.aBtnNextQuestion = root.findViewById(R.id.btn_next_question);
		if (aBtnNextQuestion != null)
		{
			aBtnNextQuestion.setOnClickListener(this.aOnShowNextQuestionListener);
		}
		this.aBtnSendParticipation = root.findViewById(R.id.btn_send_participation);
		if (aBtnSendParticipation != null)
		{
			aBtnSendParticipation.setOnClickListener(this.aOnSendParticipationListener);
			aBtnSendParticipation.setTag(R.id.quizId, Integer.valueOf(quiz.getId()));
		}
		this.aBtnRepeatQuiz = root.findViewById(R.id.btn_repeat_quiz);
		if (aBtnRepeatQuiz != null)
		{
			aBtnRepeatQuiz.setTag(R.id.quizId, Integer.valueOf(quiz.getId()));
			aBtnRepeatQuiz.setOnClickListener(this.aOnRepeatQuizClickedListener);
		}

		// Stays true when the quiz has no minimum age or no one is logged in.
		boolean bValid = true; // valid = age requirements met?

		if (hasSession)
		{
			// User is logged in.

			if (myklackLoginContainer != null)
			{
				myklackLoginContainer.setVisibility(View.GONE);
				// Cleared so getLoginView reports no login view while the user is logged in.
				this.aCurrentLoginView = null;
			}
			
			// check age requirement:
			if (quiz.getMinimumAge() > 0)
			{
				// check if the user is old enough:
				if (infoQuestionCount != null) {
					infoQuestionCount.setVisibility(View.GONE);
				}
				if (raffleQuestion != null)
				{
					raffleQuestion.setVisibility(View.GONE);
				}
				if (quizAnalysisContainer != null)
				{
					quizAnalysisContainer.setVisibility(View.GONE);
				}
				// Question and buttons are hidden first; the question branch below shows them
				// again when bValid is still true.
				refreshBtnBottom(true, false, false, false);

				if (quizAgeCheckContainer != null)
				{
					TextView uiAgeCheckText = (TextView) quizAgeCheckContainer.findViewById(R.id.text_age_check);
					TextView uiAgeCheckBadFormat = (TextView) quizAgeCheckContainer.findViewById(R.id.text_age_check_bad_format);
					View uiBirthday = quizAgeCheckContainer.findViewById(R.id.birthday_container);

					if (uiAgeCheckText != null)
					{
						uiAgeCheckText.setText(Html.fromHtml(context.getString(R.string.text_min_age_for_quiz, String.valueOf(quiz.getMinimumAge()))));
					}

					// get the date:
					Date birthdate = null;

					// load birthday
					String bday = session.getEditUserProfile().getBirthday();
					if (bday != null)
					{
						// An all-blank birthday counts as empty after trimming.
						bday = bday.trim();
					}
					if (bday == null || bday.length() < 1)
					{
						// birthday empty
						if (uiAgeCheckBadFormat != null)
						{
							uiAgeCheckBadFormat.setText(Html.fromHtml(
									context.getResources().getString(
											R.string.text_empty_birthday)));
							uiAgeCheckBadFormat.setVisibility(View.VISIBLE);
						}
						bValid = false;
					}
					else
					{
						// date in profile
						try
						{
							// SimpleDateFormat is lenient by default, so "32.01.2000" is accepted
							// as 1 February 2000; "05.03.1990" reads as 5 March 1990.
							birthdate = new SimpleDateFormat("dd.MM.yyyy",
									Locale.GERMANY).parse(bday);
						}
						catch (ParseException e)
						{
							if (uiAgeCheckBadFormat != null)
							{
								uiAgeCheckBadFormat.setText(Html
										.fromHtml(context
												.getResources()
												.getString(
														R.string.text_bad_birthday_format)));
								uiAgeCheckBadFormat
										.setVisibility(View.VISIBLE);
							}
							Log.e(this, "Cannot parse birthday string to date!");
							bValid = false;
						}

						if (birthdate != null) // we have a date
						{
							Calendar calNow = Calendar.getInstance();
							calNow.setTimeInMillis(System.currentTimeMillis());
							Calendar calBirthday = Calendar.getInstance();
							calBirthday.setTime(birthdate);
							// With a minimum age of 18, a yearsDiff of 18 or more passes.
							if (CalendarUtil.yearsDiff(calNow, calBirthday) >= quiz
									.getMinimumAge()) {
								// valid User with correct age.
								bValid = true;
							}
							else
							{
								// user is too young.
								bValid = false;
								if (uiBirthday != null)
								{
									// A user who is too young has no birthday field left to
									// correct.
									uiBirthday.setVisibility(View.GONE);
								}
							}
						}
					}
					quizAgeCheckContainer.setVisibility(View.VISIBLE);
				}
				else
				{
					// age cannot be checked without the age check view
					bValid = false;
				}
			}

			// The current question order is zero-based: 0 with 5 questions is shown as "Frage 1
			// von 5", and it equals the count once all are answered.
			int iCountQuestions = quiz.getQuestionCount();
			int iCurQuestion = quiz.getCurrentQuestionOrder();
			boolean bIsLast = iCurQuestion == iCountQuestions;
			boolean bIsFinished = quiz.getState() == Quiz.State.QUIZ_STATE_FINISHED;

			// The finished state shows only the analysis, whether or not the age check passed;
			// bValid then only decides between Send and Repeat.
			if (bIsLast)
			{
				if (infoQuestionCount != null)
				{
					infoQuestionCount.setVisibility(View.GONE);
				}
				if (raffleQuestion != null)
				{
					raffleQuestion.setVisibility(View.GONE);
				}
				if (quizAgeCheckContainer != null)
				{
					quizAgeCheckContainer.setVisibility(View.GONE);
				}
				if (quizAnalysisContainer != null)
				{
					int iCorrectAnswersCount = quiz.getCorrectAnswers();
					int iMinimumCorrectAnswers = quiz.getMinimumCorrect();
					TextView correctAnswers = (TextView) quizAnalysisContainer.findViewById(R.id.text_correct_answer_count);
					if (correctAnswers != null) {
						correctAnswers.setText(Html.fromHtml(context.getResources().getString(R.string.text_correct_answers, String.valueOf(iCorrectAnswersCount), String.valueOf(iCountQuestions))));
					}
					TextView gradeView = (TextView) quizAnalysisContainer.findViewById(R.id.grade);
					if (gradeView != null)
					{
						String sGrade = quiz.getGradeTextForNumber(iCorrectAnswersCount);
						if (validateString(sGrade))
						{
							gradeView.setText(sGrade);
							gradeView.setVisibility(View.VISIBLE);
						}
						else
						{
							gradeView.setVisibility(View.GONE);
						}
					}
					ViewGroup analysisContainer = (ViewGroup) quizAnalysisContainer.findViewById(R.id.answer_analysis_container);
					if (analysisContainer != null) {
						analysisContainer.removeAllViews();
						SparseIntArray answers = quiz.getAnswers();
						// SparseIntArray iterates in ascending key order.
						if (answers != null && answers.size() > 0) {
							// go through each answer
							for (int i = 0; i < answers.size(); i++)
							{
								int key = answers.keyAt(i);
								// Entries storing -1 are skipped.
								int answerId = answers.get(key, -1);
								if (answerId != -1)
								{
									Quiz.Question question = quiz.getQuestions()[i];
									if (question != null)
									{
										Answer answer = question
												.getAnswerById(answerId);
										if (answer != null) {
											// show the question and the
											// chosen answer
											View singleAnswerLayout = View
													.inflate(context,
															R.layout.question_analysis,
															null);
											if (singleAnswerLayout != null)
											{
												TextView textQuestion = (TextView) singleAnswerLayout
														.findViewById(R.id.question);
												if (textQuestion != null)
												{
													// Numbering follows the position in the answer
													// array, e.g. the first entry is shown as "1. ".
													textQuestion.setText((i + 1)
															+ ". "
															+ question.question);
												}
												TextView textAnswer = (TextView) singleAnswerLayout
														.findViewById(R.id.answer);
												if (textAnswer != null)
												{
													textAnswer
															.setText("Ihre Antwort: "
																	+ answer.text);
												}
												analysisContainer
														.addView(singleAnswerLayout);
											}
										}
									}
								}
							}
						}
					}
					
					TextView text_already_finished = (TextView) quizAnalysisContainer.findViewById(R.id.text_already_finished);
					View quiz_profile_container = quizAnalysisContainer.findViewById(R.id.quiz_profile_container);

					// A quiz already in the finished state shows no profile form, disclaimer or
					// button.
					if (bIsFinished)
					{
						// no more sending.
						if (disclaimerContainer != null)
						{
							disclaimerContainer.setVisibility(View.GONE);
						}
						if (quiz_profile_container != null)
						{
							quiz_profile_container.setVisibility(View.GONE);
						}
						if (text_already_finished != null) {
							text_already_finished.setText(Html.fromHtml(context.getResources().getString(R.string.text_already_finished)));
							text_already_finished.setVisibility(View.VISIBLE);
						}

						// user has already finished this quiz
						// no buttons active
						refreshBtnBottom(true, false, false, false);
					}
					else
					{
						// Contexts that are not an IQuizActivity always count as incomplete, so
						// the profile form is shown.
						if (!isProfileComplete(context))
						{
							// user must complete profile
							if (disclaimerContainer != null)
							{
								disclaimerContainer.setVisibility(View.GONE);
							}
							if (text_already_finished != null)
							{
								text_already_finished.setVisibility(View.GONE);
							}
							if (quiz_profile_container != null)
							{
								quiz_profile_container.setVisibility(View.VISIBLE);
								fillProfileContainer(quiz_profile_container);
							}

							// no buttons active
							refreshBtnBottom(true, false, false, false);
						}
						else 
						{
							// Profile ok.
							if (text_already_finished != null)
							{
								text_already_finished.setVisibility(View.GONE);
							}
							if (quiz_profile_container != null)
							{
								quiz_profile_container.setVisibility(View.GONE);
							}
							
							// check the results
							if (iCorrectAnswersCount >= iMinimumCorrectAnswers && bValid)
							{
								// get the disclaimer text (if available)
								String sDisclaimerText = quiz.getDisclaimer();
								if (disclaimerContainer != null) {
									if (sDisclaimerText != null
											&& sDisclaimerText.length() > 0)
									{
										final CheckBox cbDisclaimer = (CheckBox) disclaimerContainer.findViewById(R.id.disclaimer_checkbox);
										if (cbDisclaimer != null)
										{
											// Listener and tag are set before setChecked, which
											// fires the listener and writes the same state back to
											// this quiz.
											cbDisclaimer.setOnCheckedChangeListener(aOnDisclaimerCheckBoxClickedListener);
											cbDisclaimer.setTag(R.id.quizId, Integer.valueOf(quiz.getId()));
											cbDisclaimer.setChecked(quiz.hasDisclaimerChecked());
										}
										TextView txtDisclaimerText = (TextView) disclaimerContainer.findViewById(R.id.disclaimer_text);
										if (txtDisclaimerText != null)
										{
											setTextViewHTML(txtDisclaimerText, Helper.bbCodeToHtml(sDisclaimerText));
											txtDisclaimerText.setMovementMethod(LinkMovementMethod.getInstance());
											if (cbDisclaimer != null)
											{
												// Tapping the disclaimer text toggles the checkbox
												// as well.
												txtDisclaimerText
														.setOnClickListener(new View.OnClickListener() {

															@Override
															public void onClick(
																	View view) {
																// fire the event
																cbDisclaimer
																		.performClick();
															}
														});
											}
										}
										disclaimerContainer
												.setVisibility(View.VISIBLE);
									}
									else {
										// no disclaimer to be shown
										disclaimerContainer
												.setVisibility(View.GONE);
									}
								}
								// The Send button stays visible regardless of the checkbox; the
								// checked state is only stored on the quiz.
								refreshBtnBottom(false, true, true, false);
							}
							else
							{
								// not enough correct answers or age requirement not met
								if (disclaimerContainer != null)
								{
									disclaimerContainer.setVisibility(View.GONE);
								}
								refreshBtnBottom(false, true, false, true);
							}
						}
					}
					quizAnalysisContainer.setVisibility(View.VISIBLE);
				}
			}
			else if (bValid)
			{
				if (quizAnalysisContainer != null)
				{
					quizAnalysisContainer.setVisibility(View.GONE);
				}
				if (quizAgeCheckContainer != null)
				{
					quizAgeCheckContainer.setVisibility(View.GONE);
				}

				if (infoQuestionCount != null)
				{
					if (iCountQuestions > 0) {
						infoQuestionCount.setText("Frage " + (iCurQuestion + 1)
								+ " von " + iCountQuestions);
						infoQuestionCount.setVisibility(View.VISIBLE);
					}
					else
					{
						infoQuestionCount.setVisibility(View.GONE);
					}
				}

				// true, if the current question is the last one
				boolean bIsFirst = iCurQuestion + 1 == iCountQuestions;

				if (raffleQuestion != null)
				{
					if (iCountQuestions > 0)
					{
						// The index relies on the current order lying between 0 and the count
						// minus 1, which holds here since it is not equal to the count.
						Quiz.Question aQuestion = quiz.getQuestions()[iCurQuestion];
						if (aQuestion != null)
						{
							TextView textQuestion = (TextView) root.findViewById(R.id.question);
							if (textQuestion != null)
							{
								String sQuestion = aQuestion.question;
								if (sQuestion != null && sQuestion.length() > 0)
								{
									textQuestion.setText(sQuestion);
								}
								else
								{
									textQuestion.setText("Keine Frage verf\u00fcgbar");
								}
							}
							// create a radio button for each answer
							int iCountAnswers = aQuestion.getAnswerCount();
							if (iCountAnswers > 0)
							{
								RadioGroup layoutAnswers = (RadioGroup) raffleQuestion.findViewById(R.id.answer_container);
								if (layoutAnswers != null)
								{
									// clearCheck runs before the old buttons are removed so the
									// group does not keep a checked id from the previous question.
									layoutAnswers.clearCheck();
									layoutAnswers.removeAllViews();
									Answer[] answers = aQuestion.answers;
									// check if the question has been answered yet:
									int iCheckedState = -1;
									SparseIntArray sparseArray = quiz.getAnswers();
									if (sparseArray.indexOfKey(aQuestion.id) >= 0)
									{
										// has been answered.
										iCheckedState = sparseArray
												.get(aQuestion.id);

									}
									// go through all the answers: add them and
									// check if we have to set the "checked"
									// state!
									for (Answer answer : answers)
									{
										View v = View.inflate(context,
												R.layout.simple_radio_button,
												null);
										if (v != null)
										{
											RadioButton answerUI = (RadioButton) v;
											answerUI.setText(answer.text);
											answerUI.setTag(R.id.answerId,
													Integer.valueOf(answer.id));
											answerUI.setTag(R.id.quizId,
													Integer.valueOf(quiz.getId()));
											answerUI.setTag(R.id.questionId,
													Integer.valueOf(aQuestion.id));
											// RadioGroup keeps single selection by child id, so
											// answer ids must be unique within a question.
											answerUI.setId(answer.id);
											answerUI.setOnClickListener(this.aOnAnswerClickedListener);
											if (iCheckedState != -1
													&& iCheckedState == answer.id)
											{
												// Checked before addView, so RadioGroup picks up the
												// answer given earlier as its checked id.
												answerUI.setChecked(true);
											}
											layoutAnswers.addView(answerUI);
										}
									}
								}
							}
						}
					}
					// On tablets the question is shown here even if the disclaimer step below
					// fails.
					if (Application.isTabletApp(context))
					{
						raffleQuestion.setVisibility(View.VISIBLE);
					}

					// handle disclaimers:
					// get the disclaimer text (if available)
					String sDisclaimerText = quiz.getDisclaimer();

					if (disclaimerContainer != null)
					{
						// The disclaimer is offered only together with the last question.
						if (bIsFirst && sDisclaimerText != null && sDisclaimerText.length() > 0) {
							final CheckBox cbDisclaimer = (CheckBox) disclaimerContainer.findViewById(R.id.disclaimer_checkbox);
							if (cbDisclaimer != null)
							{
								cbDisclaimer.setOnCheckedChangeListener(aOnDisclaimerCheckBoxClickedListener);
								cbDisclaimer.setTag(R.id.quizId, Integer.valueOf(quiz.getId()));
								cbDisclaimer.setChecked(quiz.hasDisclaimerChecked());
							}
							TextView txtDisclaimerText = (TextView) disclaimerContainer.findViewById(R.id.disclaimer_text);
							if (txtDisclaimerText != null)
							{
								setTextViewHTML(txtDisclaimerText, Helper.bbCodeToHtml(sDisclaimerText));
								txtDisclaimerText.setMovementMethod(LinkMovementMethod.getInstance());
								if (cbDisclaimer != null)
								{
									txtDisclaimerText.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View view) {
											// fire the event
											cbDisclaimer.performClick();
										}
									});
								}
							}
							disclaimerContainer.setVisibility(View.VISIBLE);
						}
						else {
							// no disclaimer to be shown
							disclaimerContainer.setVisibility(View.GONE);
						}
					}
					raffleQuestion.setVisibility(View.VISIBLE);
				}

				// determine buttons:
				// btnNext - go to next quiz question
				// btnSend - send data for this quiz
				// if last question *and* an answer has been chosen:
				// show send button, hide next button
				Quiz.Question curQuestion = quiz.getQuestions()[iCurQuestion];
				boolean bAnswered = curQuestion != null && quiz.getAnswers().indexOfKey(curQuestion.id) >= 0;

				refreshBtnBottom(false, bAnswered, bIsFirst && bAnswered, false);
			}
		}
		else
		{
			// user is not logged in:
			// show that one has to login:
			
			if (raffleQuestion != null)
			{
				raffleQuestion.setVisibility(View.GONE);
			}
			if (quizAnalysisContainer != null)
			{
				quizAnalysisContainer.setVisibility(View.GONE);
			}
			// Without a login no question, analysis or button is offered.
			refreshBtnBottom(true, false, false, false);

			if (infoQuestionCount != null)
			{
				infoQuestionCount.setText(Html.fromHtml(context.getResources().getString(R.string.text_need_login_for_quiz)));
				infoQuestionCount.setVisibility(View.VISIBLE);
			}
			if (myklackLoginContainer != null)
			{
				myklackLoginContainer.setVisibility(View.VISIBLE);
				// Remembered so getLoginView can hand the visible login view to the caller.
				this.aCurrentLoginView = myklackLoginContainer;
				View onRedirectToRegistration = myklackLoginContainer.findViewById(R.id.onRedirectToRegistration);
				if (onRedirectToRegistration != null)
				{
					onRedirectToRegistration.setVisibility(View.VISIBLE);
				}
			}
		}
		
		// A recycled page starts scrolled to the top.
		convertView.scrollTo(0, 0);

		return convertView;
	}

	/**
	 * Getter for the login view in this block. May be null if none visible.
	 * 
	 * @return The login view or null.
	 */
	public View getLoginView()
	{
		return this.aCurrentLoginView;
	}

	/**
	 * Set the visibility of the buttons in the quiz view.
	 * 
	 * @param bHide
	 *            true, if all should be hidden. Else the other parameters are
	 *            evaluated.
	 * @param bShowNext
	 *            true, if the next button (for going to next question) shall be
	 *            shown.
	 * @param bShowSend
	 *            true, if the send button shall be shown. This hides the
	 *            buttons for the next question and for repeating.
	 * @param bShowRepeat
	 *            true, if the repeat button shall be shown. This hides
	 *            the buttons for the next and send button.
	 */
	private void refreshBtnBottom(boolean bHide, boolean bShowNext,
			boolean bShowSend, boolean bShowRepeat) {
		// bHide wins over the other flags; otherwise Send wins over Repeat, and Repeat over Next.
		if (bHide)
		{
			if (aBtnNextQuestion != null)
			{
				aBtnNextQuestion.setVisibility(View.GONE);
			}
			if (aBtnSendParticipation != null)
			{
				aBtnSendParticipation.setVisibility(View.GONE);
			}
			if (aBtnRepeatQuiz != null)
			{
				aBtnRepeatQuiz.setVisibility(View.GONE);
			}
		}
		else
		{

			if (bShowSend)
			{
				if (aBtnSendParticipation != null)
				{
					aBtnSendParticipation.setVisibility(View.VISIBLE);
				}
				if (aBtnNextQuestion != null)
				{
					aBtnNextQuestion.setVisibility(View.GONE);
				}
				if (aBtnRepeatQuiz != null)
				{
					aBtnRepeatQuiz.setVisibility(View.GONE);
				}
			}
			else
			{
				if (bShowRepeat)
				{
					if (aBtnNextQuestion != null)
					{
						aBtnNextQuestion.setVisibility(View.GONE);
					}
					if (aBtnSendParticipation != null)
					{
						aBtnSendParticipation.setVisibility(View.GONE);
					}
					if (aBtnRepeatQuiz != null)
					{
						aBtnRepeatQuiz.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (aBtnNextQuestion != null)
					{
						aBtnNextQuestion.setVisibility(bShowNext ? View.VISIBLE
								: View.GONE);
					}
					if (aBtnSendParticipation != null)
					{
						aBtnSendParticipation.setVisibility(View.GONE);
					}
					if (aBtnRepeatQuiz != null)
					{
						aBtnRepeatQuiz.setVisibility(View.GONE);
					}
				}
			}

		}

	}

	/**
	 * Validates if a String has content.
	 * 
	 * @param s
	 *            The string.
	 * @return true, if s has content (not null and length > 0).
	 */
	private boolean validateString(String s)
	{
		return s != null && s.length() > 0;
	}
	
	/**
	 * Checks if the profile is complete. Delegates to the activity which implements the IQuizActivity
	 * interface.
	 * 
	 * @param context The calling context.
	 * @return true, if the context is an IQuizActivity reporting a complete profile, else false
	 */
	private boolean isProfileComplete(Context context) {
		// Uses the view's context, not the activity set through setActivity.
		return ((context instanceof IQuizActivity)
				&& ((IQuizActivity) context).isProfileComplete());
	}
	
	/**
	 * Fill the user info container view for completing the personal data for quizzes.
	 * 
	 * @param containerView The container view to fill.
	 */
	private void fillProfileContainer(View containerView) {
		// Fields are filled from the session profile each time the form is shown, overwriting any
		// text typed before.
		EditUserProfile profile = Session.getInstance().getEditUserProfile();
		TextView generic = (TextView) containerView.findViewById(R.id.myklackProfileFirstName);
		if (generic != null)
		{
			generic.setText(profile.getFirstName());
		}
		generic = (TextView) containerView.findViewById(R.id.myklackProfileLastName);
		if (generic != null)
		{
			generic.setText(profile.getLastName());
		}
		generic = (TextView) containerView.findViewById(R.id.myklackProfileAddress);
		if (generic != null)
		{
			generic.setText(profile.getAddress());
		}
		generic = (TextView) containerView.findViewById(R.id.myklackProfileZip);
		if (generic != null)
		{
			generic.setText(profile.getZip());
		}
		generic = (TextView) containerView.findViewById(R.id.myklackProfileCity);
		if (generic != null)
		{
			generic.setText(profile.getCity());
		}
		generic = (TextView) containerView.findViewById(R.id.myklackProfilePhone);
		if (generic != null)
		{
			generic.setText(profile.getPhone());
		}
	}
	
	/**
	 * Make a link clickable in a {@link SpannableStringBuilder}.
	 * 
	 * @param strBuilder The SpannableStringBuilder to use.
	 * @param span The span which shall be made clickable.
	 */
	private void makeLinkClickable(final SpannableStringBuilder strBuilder, final URLSpan span) {
	    int start = strBuilder.getSpanStart(span);
	    int end = strBuilder.getSpanEnd(span);
	    int flags = strBuilder.getSpanFlags(span);
	    // The replacement keeps the start, end and flags of the URLSpan, so the link text and its
	    // extent stay unchanged.
	    ClickableSpan clickable = new ClickableSpan() {
	        @Override
	        public void onClick(View view) {
	        	if (view instanceof TextView) {
	        		String url = span.getURL();
	        		if (url != null && url.length() > 0) {
	        			// pass this event to the activity
	        			Context context = view.getContext();
	        			// In any other context a link tap does nothing.
	        			if (context instanceof AbstractTeleBaseActivity) {
	        				((AbstractTeleBaseActivity) context).onLinkForInternalBrowserClicked(url);
	        			}
	        		}
	        	}
	        }
	    };
	    strBuilder.setSpan(clickable, start, end, flags);
	    // The URLSpan is removed so its own click handling does not also run; links then go only
	    // to the activity's internal browser.
	    strBuilder.removeSpan(span);
	}

	/**
	 * Set the HTML code to a given {@link TextView}.
	 * 
	 * @param txtView The {@link TextView} in which the HTML text shall be inserted.
	 * @param html The HTML code.
	 */
	private void setTextViewHTML(TextView txtView, String html)
	{
	    CharSequence sequence = Html.fromHtml(html);
	    SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
	    // Spans are collected across the whole text before any are replaced, so the loop works on
	    // a fixed array while the builder changes.
	    URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);   
	    for (URLSpan span : urls)
	    {
	        makeLinkClickable(strBuilder, span);
	    }
	    txtView.setText(strBuilder);
	}

}

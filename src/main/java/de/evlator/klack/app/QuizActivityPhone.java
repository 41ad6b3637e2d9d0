/*
 * Runs the phone raffle screen, which shows the session's quizzes either as a list or as a pager
 * for the selected quiz. It handles login, quiz-data loading and saving, and profile saving by
 * starting progress activities for a result and routing their answers through onActivityResult by
 * request code. The view mode lives in one place: whether QUIZ_VIEW_TYPE_PAGER is present on this
 * activity's own intent. onRefresh reads that flag, quiz selection sets it, and back navigation
 * and creation remove it. The inner ImageAdapter loads queued quiz images one request at a time,
 * and is registered with the image handler only between onStart and onStop.
 */
package de.evlator.klack.app;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import de.evlator.gong.app.LoadUserQuizDataProgressActivity;
import de.evlator.gong.app.LoginProgressActivity;
import de.evlator.gong.app.SaveSettingsProgressActivity;
import de.evlator.gong.app.SaveUserQuizDataProgressActivity;
import de.evlator.gong.model.EditUserProfile;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.Quiz;
import de.evlator.klack.model.ImageHandlerNG;
import de.evlator.klack.model.session.Session;
import de.evlator.ui.ScaleFitImageView;
import de.evlator.ui.ViewPager;
import de.evlator.ui.dialog.LoginDialog;
import de.evlator.ui.dialog.MessageDialog;
import de.evlator.ui.util.GraphicUtils;
import de.evlator.util.Helper;
import de.evlator.util.Log;
import de.jalvevia.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

public class QuizActivityPhone extends AbstractKlackActivityPhone implements IQuizActivity, IImageAdapterHolder
{
	/**
	 * Request codes are built from this base: save profile is 6, load user quiz data is 7 and save
	 * user quiz data is 8, which equals REQUEST_CODE_LAST. Login requests use the literal 1
	 * instead, which lies outside this range.
	 */
	private final static int REQUEST_CODE_FIRST = 5;
	final static int REQUEST_CODE_LAST = 8;
	private final static int REQUEST_CODE_SAVE_PROFILE = REQUEST_CODE_FIRST + 1;
	private final static int REQUEST_CODE_LOAD_USER_QUIZ_DATA = REQUEST_CODE_FIRST + 2;
	private final static int REQUEST_CODE_SAVE_USER_QUIZ_DATA = REQUEST_CODE_FIRST + 3;
	/**
	 * Only the presence of this extra on the activity's intent matters, checked with hasExtra; the
	 * boolean value stored under it is never read.
	 */
	private static final String QUIZ_VIEW_TYPE_PAGER = "quizViewTypePager";
	ImageAdapter aImageAdapter = new ImageAdapter();
	/**
	 * Set only while the login-required dialog is open, so submitLoginFromDialog can dismiss it;
	 * otherwise null.
	 */
	LoginDialog aLoginDialog;

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setupLayout(R.layout.navigation_top_default_2016, R.layout.navigation_top_details, -1, -1, -1, R.layout.mainframe_quizes);
		setPrimaryTitle("Gewinnspiele");
		setSecondaryTitle(null);
		setNavigationItemSelected(KlackViewEnum.raffles, true, true);
		// Removing the flag makes a newly created screen start in list mode, even if the launching
		// intent carried the pager extra.
		getIntent().removeExtra(QUIZ_VIEW_TYPE_PAGER);
		// Hide the program filter button
		View lView = findViewById(R.id.btn_program_filter);
		if (lView != null)
		{
			lView.setVisibility(View.GONE);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public KlackViewEnum getCurrentKlackView()
	{
		return KlackViewEnum.raffles;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onRefresh()
	{
		super.onRefresh();
		String lPageName = "/Gewinnspiele/";
		boolean lPagerView = getIntent().hasExtra(QUIZ_VIEW_TYPE_PAGER);
		Session lSession = getSession();
		int lQuizes = lSession.getQuizAdapter().getCount();
		// With zero quizzes the empty placeholder is shown and both the list and the pager are
		// hidden; otherwise exactly one of list or pager is visible, chosen by the intent flag.
		if (lQuizes > 0)
		{
			setViewVisibility(null, R.id.raffles_empty, View.GONE);
			setViewVisibility(null, R.id.raffles_pager, lPagerView ? View.VISIBLE : View.GONE);
			setViewVisibility(null, R.id.raffles_list, lPagerView ? View.GONE : View.VISIBLE);
			// Refreshes the user quiz adapter so its views match the session before the page name
			// is worked out.
			lSession.getUserQuizAdapter().notifyDataSetChanged();
			View lView = findViewById(R.id.raffles_pager);
			// The page name changes only when the pager is actually visible and an edit quiz
			// exists. For example, a first edit quiz named "Sommer" gives "/Gewinnspiel/Sommer";
			// otherwise the name stays "/Gewinnspiele/".
			if (lView instanceof ViewPager && lView.getVisibility() == View.VISIBLE)
			{
				Quiz[] lUserEditQuizes = lSession.getUserEditQuizes();
				if ((lUserEditQuizes != null) && (lUserEditQuizes.length > 0))
				{
					try
					{
						lPageName = "/Gewinnspiel/" + lUserEditQuizes[0].getName();
					}
					catch (Throwable e)
					{
						// If building the name fails, the error is only logged and the list page
						// name from above is kept.
						Log.e(this, e);
					}
				}
			}
		}
		else
		{
			setViewVisibility(null, R.id.raffles_empty, View.VISIBLE);
			setViewVisibility(null, R.id.raffles_pager, View.GONE);
			setViewVisibility(null, R.id.raffles_list, View.GONE);
		}
		// Tracking runs on every refresh, including the empty case, with whichever page name was
		// kept.
		trackCurrentPageView(lPageName);
		oewaContentPage("UnterhaltungGames/Games/Gewinnspiele/tele.at", lPageName);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		// Image results reach the adapter only while it is registered, and addImage queues views
		// only when isRegistered() holds, so queued loading happens only in the visible, started
		// phase.
		ImageHandlerNG.getInstance(this).registerAdapter(aImageAdapter);
		// Binds the user quiz adapter to this activity for the started phase; onStop sets it back
		// to null.
		getSession().getUserQuizAdapter().setActivity(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onStop()
	{
		// Reverses onStart, unregistering before the superclass stop runs.
		ImageHandlerNG.getInstance(this).unregisterAdapter(aImageAdapter);
		getSession().getUserQuizAdapter().setActivity(null);
		super.onStop();
	}

	/**
	 * {@inheritDoc}
	 */
	public ImageAdapter getImageAdapter()
	{
		return aImageAdapter;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onLoginSubmit(View aView)
	{
		// The credentials come from the login view held by the user quiz adapter, not from this
		// activity's own layout.
		View lLoginView = getSession().getUserQuizAdapter().getLoginView();
		String lUsername = ((TextView)lLoginView.findViewById(R.id.myklackLoginUsername)).getText().toString().trim();
		// The entered username is trimmed before it is compared. If aHasOldPassword is set and the
		// trimmed name equals the session's stored username, the stored password is used and the
		// password field is ignored. For example, a stored "user1" with typed " user1 " reuses the
		// stored password.
		boolean lPasswordEqual = String.valueOf(Helper.selectNotNull(getSession().getUsername(), "")).equals(lUsername);
		String lPassword = (aHasOldPassword && lPasswordEqual)
				? String.valueOf(Helper.selectNotNull(getSession().getPassword(), ""))
				: ((TextView)lLoginView.findViewById(R.id.myklackLoginPassword)).getText().toString();
		// Both values must be non-empty after that choice. The password is not trimmed, so a
		// password made only of spaces passes this check.
		if (lUsername.length() > 0 && lPassword.length() > 0)
		{
			clearShortMessage();
			// Request code 1 sends the result to onHandleLoginResultQuiz.
			startActivityForResult(LoginProgressActivity.createIntent(this, lUsername, lPassword), 1);
		}
		else
		{
			setShortMessage("Benutzername und Passwort müssen angegeben werden.");
		}
	}
	public void onRedirectToRegistration( View v )
	{
		// Registration goes through the inherited onLoginClicked handler.
		onLoginClicked(v);
	}
	public void onBirthdaySubmit( View v )
	{
		// Only the exact form dd.MM.yyyy is accepted. Non-lenient parsing rejects impossible dates
		// such as "31.02.2000", which lenient mode would roll over into March.
		TextView lView = (TextView) findViewById(R.id.age_check_birthday);
		Date birthDate = null;
		if( lView != null ) {
			String birthdayString = lView.getText().toString();
			try
			{
				SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY);
				formatter.setLenient(false);
				birthDate = formatter.parse(birthdayString);
			}
			catch (ParseException e)
			{
				// On failure birthDate stays null, so the profile is not changed and no save is
				// started.
				setShortMessage(R.string.text_bad_birthday_format);
				Log.e(this, "Cannot parse birthday string to date!");
			}
			// run profile update
			if( birthDate != null )
			{
				// The raw entered text is stored in the editable profile, not the parsed Date. The
				// save result is then handled by onHandleSaveProfileResult.
				getSession().getEditUserProfile().setBirthday(birthdayString);
				Intent lIntent = SaveSettingsProgressActivity.createIntent(this, false, true);
				if (lIntent != null) {
					startActivityForResult(lIntent, REQUEST_CODE_SAVE_PROFILE);
				}
			}
		}
	}

	/**
	 * Setup activity communications with other activities
	 *
	 * {@inheritDoc}
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Each code is paired with the startActivityForResult call that used it. Any other code is
		// left to the superclass call above.
		switch (requestCode)
		{
			case 1:
				onHandleLoginResultQuiz(resultCode, data);
				break;
			case REQUEST_CODE_LOAD_USER_QUIZ_DATA:
				onHandleQuizSelected(resultCode, data);
				break;
			case REQUEST_CODE_SAVE_PROFILE:
				onHandleSaveProfileResult(resultCode, data);
				break;
			case REQUEST_CODE_SAVE_USER_QUIZ_DATA:
				onHandleQuizSaved(resultCode, data);
				break;
			default:
				/* no action */
				break;
		}
	}

	/**
	 * Handles result from LoginProgressActivity.
	 *
	 * @param resultCode Result code
	 * @param data Intent
	 */
	private void onHandleLoginResultQuiz(int resultCode, Intent data)
	{
		// Only do something if login was success
		if (resultCode == RESULT_OK)
		{
			// After a successful login, the first edit quiz's data is reloaded, which leads back
			// into onHandleQuizSelected. This happens only when the session array is not the
			// shared Quiz.EMPTY instance and its first entry is non-null.
			Quiz[] lUserEditQuizes = getSession().getUserEditQuizes();
			if ((lUserEditQuizes != Quiz.EMPTY) && (lUserEditQuizes[0] != null))
			{
				Intent lIntent = LoadUserQuizDataProgressActivity.createIntent(this, lUserEditQuizes[0].getId());
				if (lIntent != null)
				{
					startActivityForResult(lIntent, REQUEST_CODE_LOAD_USER_QUIZ_DATA);
				}
			}
		}
	}


	/**
	 * Handles result from SaveSettingsProgressActivity.
	 *
	 * @param resultCode Result code
	 * @param data Intent
	 */
	private void onHandleSaveProfileResult(int resultCode, Intent data)
	{
		// The edit profile is committed to the session only on success; a failed save leaves it
		// uncommitted.
		if (resultCode == RESULT_OK)
		{
			getSession().commitEditUserProfile();
			// The message is attached to this activity's intent through setShortMessage.
			setShortMessage(getIntent(), R.string.textShortMessageSaveChangesSuccess);
		}
		else
		{
			setShortMessage(getIntent(), R.string.textShortMessageSaveChangesFailed);
		}
	}

	/**
	 * onClick-Handler for QuizProfile widget.
	 *
	 * @param aView View that is clicked.
	 */
	public void onQuizProfileSubmit(View aView)
	{
		clearShortMessage();
		// The form must be copied into the session's edit profile before the save activity is
		// started.
		updateEditUserProfile();
		Intent lIntent = SaveSettingsProgressActivity.createIntent(this, false, true);
		if (lIntent != null)
		{
			startActivityForResult(lIntent, REQUEST_CODE_SAVE_PROFILE);
		}
		hideFloating();
	}

	/**
	 * Gather data from QuizProfile widget.
	 */
	private void updateEditUserProfile()
	{
		// Fields whose views are missing from the current layout are skipped and keep their old
		// profile values. Copied text is not trimmed.
		EditUserProfile lUserProfile = getSession().getEditUserProfile();

		TextView lFirstName = (TextView)findViewById(R.id.myklackProfileFirstName);
		if (lFirstName != null)
			lUserProfile.setFirstName(lFirstName.getText().toString());

		TextView lLastName = (TextView)findViewById(R.id.myklackProfileLastName);
		if (lLastName != null)
			lUserProfile.setLastName(lLastName.getText().toString());

		TextView lAddress = (TextView)findViewById(R.id.myklackProfileAddress);
		if (lAddress != null)
			lUserProfile.setAddress(lAddress.getText().toString());

		TextView lZip = (TextView)findViewById(R.id.myklackProfileZip);
		if (lZip != null)
			lUserProfile.setZip(lZip.getText().toString());

		TextView lCity = (TextView)findViewById(R.id.myklackProfileCity);
		if (lCity != null)
			lUserProfile.setCity(lCity.getText().toString());

		TextView lPhone = (TextView)findViewById(R.id.myklackProfilePhone);
		if (lPhone != null)
			lUserProfile.setPhone(lPhone.getText().toString());
	}

	/**
	 * Loads the user data of the selected quiz or opens it directly if there is no session.
	 *
	 * @param aQuiz Selected quiz.
	 */
	public void onQuizSelected(Quiz aQuiz)
	{
		clearShortMessage();
		// With a session, the quiz data is fetched first and the pager is opened later in
		// onHandleQuizSelected. Without one, the quiz is added locally and the pager opens at once
		// if setUserEditQuiz accepts its id.
		if (getSessionHandler().hasSession())
		{
			Intent lIntent = LoadUserQuizDataProgressActivity.createIntent(this, aQuiz.getId());
			if (lIntent != null)
			{
				startActivityForResult(lIntent, REQUEST_CODE_LOAD_USER_QUIZ_DATA);
			}
		}
		else
		{
			if (aQuiz != null)
			{
				Session lSession = getSession();
				lSession.addUserQuiz(aQuiz);
				if (lSession.setUserEditQuiz(aQuiz.getId()))
				{
					getIntent().putExtra(QUIZ_VIEW_TYPE_PAGER, true);
					doRefresh();
				}
			}
		}
		hideFloating();
	}

	/**
	 * Handles result from LoadUserQuizDataProgressActivity.
	 *
	 * @param resultCode Result code
	 * @param data Intent
	 */
	private void onHandleQuizSelected(int resultCode, Intent data)
	{
		if (resultCode == RESULT_OK)
		{
			// -1 marks a missing id, in which case the result is ignored.
			int lId = data.getIntExtra(LoadUserQuizDataProgressActivity.EXTRA_USER_QUIZ_ID, -1);
			if (lId != -1)
			{
				// The switch to pager mode happens only when the current layout has a pager and
				// the session accepts the id as the edit quiz.
				if (findViewById(R.id.raffles_pager) != null)
				{
					if (getSession().setUserEditQuiz(lId))
					{
						// The already-exists extra suppresses the "synchronised" message and is
						// removed from the result so it is not seen again.
						if (data.hasExtra(LoadUserQuizDataProgressActivity.EXTRA_DATA_ALREADY_EXISTS))
						{
							data.removeExtra(LoadUserQuizDataProgressActivity.EXTRA_DATA_ALREADY_EXISTS);
						}
						else
						{
							setShortMessage(getIntent(), "Daten synchronisiert.");
						}
						getIntent().putExtra(QUIZ_VIEW_TYPE_PAGER, true);
						doRefresh();
					}
				}
			}
		}
		else
		{
			// A failure that needs login opens a cancelable login dialog. Any other failure shows
			// the returned error text, or a generic message if none came back.
			if (data != null && data.hasExtra(LoadUserQuizDataProgressActivity.EXTRA_LOGIN_REQUIRED))
			{
				data.removeExtra(LoadUserQuizDataProgressActivity.EXTRA_LOGIN_REQUIRED);
				aLoginDialog = new LoginDialog(this)
				{
					@Override
					public void onRedirectToRegistrationClicked() {
						onRedirectToRegistration(null);
					}
					@Override
					public void onPasswordLostClick() {
						onPasswordLostClicked(null);
					}
					public void onSubmitLoginClicked(CharSequence aUsername, CharSequence aPassword)
					{
						// Same checks as onLoginSubmit, including reuse of the stored password,
						// but problems are reported as long toasts instead of short messages.
						if (aUsername != null && aUsername.length() != 0 && aPassword != null && aPassword.length() != 0)
						{
							String lUsername = aUsername.toString().trim();
							boolean lPasswordEqual = String.valueOf(Helper.selectNotNull(getSession().getUsername(), "")).equals(lUsername);
							String lPassword = (aHasOldPassword && lPasswordEqual)
									? String.valueOf(Helper.selectNotNull(getSession().getPassword(), ""))
									: aPassword.toString();
							if (lUsername.length() > 0 && lPassword.length() > 0)
							{
								submitLoginFromDialog(lUsername, lPassword);
							}
							else
							{
								makeToast("Benutzername und Passwort müssen angegeben werden.", Toast.LENGTH_LONG);
							}
						}
						else
						{
							makeToast("Benutzername und Passwort müssen angegeben werden.", Toast.LENGTH_LONG);
						}
					}
				};
				aLoginDialog.setTitle("Login");
				aLoginDialog.setCancelable(true);
				// Allow cancelling by touching outside of the dialog
				aLoginDialog.setCanceledOnTouchOutside(true);
				// Cancelling by back or by touching outside only closes the dialog; no login is
				// started.
				aLoginDialog.show();
			}
			else
			{
				String lMessage = data != null ? data.getStringExtra(LoadUserQuizDataProgressActivity.EXTRA_ERROR_MSG_USER_QUIZ_DATA_LOAD) : null;
				if ((lMessage == null) || lMessage.length() == 0)
				{
					lMessage = "Es ist ein unbekannter Fehler aufgetreten";
				}
				setShortMessage(getIntent(), lMessage);
			}
		}
	}

	/**
	 * Show toast. Convenient method.
	 *
	 * @param aMessage String to show on toast.
	 * @param aLength Length of time to show toast.
	 */
	private void makeToast(String aMessage, int aLength)
	{
		Toast.makeText(this, aMessage, aLength).show();
	}

	/**
	 * Does the login from inside LoginDialog.
	 *
	 * @param aUsername Username.
	 * @param aPassword Password.
	 */
	private void submitLoginFromDialog(String aUsername, String aPassword)
	{
		clearShortMessage();
		// The dialog is dismissed and released before login starts. Login then uses request code
		// 1, the same path as onLoginSubmit.
		if (aLoginDialog != null)
		{
			aLoginDialog.dismiss();
			aLoginDialog = null;
		}
		startActivityForResult(LoginProgressActivity.createIntent(this, aUsername, aPassword), 1);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onBackPressed()
	{
		// The first back press while the pager is visible returns to the list and clears the pager
		// flag. Because the pager is then hidden, the next press falls through to the default
		// behaviour.
		View lPager = findViewById(R.id.raffles_pager);
		View lList = findViewById(R.id.raffles_list);
		// The last "lPager.getVisibility() == View.VISIBLE" is to ensure that only up to one press the back is caught
		if (lList != null && lPager != null && lPager.getVisibility() == View.VISIBLE)
		{
			// Go back to list view
			lPager.setVisibility(View.GONE);
			lList.setVisibility(View.VISIBLE);
			getIntent().removeExtra(QUIZ_VIEW_TYPE_PAGER);
			doRefresh();
		}
		else
		{
			// Do default actions
			super.onBackPressed();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onQuizParticipationSend(Quiz aQuiz)
	{
		clearShortMessage();
		// There are three outcomes: an unaccepted disclaimer opens an info dialog; enough correct
		// answers plus a complete profile starts the save; anything else just refreshes. For
		// example, 2 correct answers with a minimum of 3 only refreshes.
		if (aQuiz.hasDisclaimer() && !aQuiz.hasDisclaimerChecked())
		{
			MessageDialog lDialog = new MessageDialog(this);
			lDialog.setMessage(getString(R.string.text_must_accept_disclaimer));
			lDialog.setTitle(getString(R.string.text_title_must_accept_disclaimer));
			lDialog.setCancelable(true);
			lDialog.setCanceledOnTouchOutside(true);
			lDialog.show();
		}
		else if (aQuiz.getCorrectAnswers() >= aQuiz.getMinimumCorrect() && isProfileComplete())
		{
			Intent lIntent = SaveUserQuizDataProgressActivity.createIntent(this, aQuiz.getId());
			if (lIntent != null)
			{
				startActivityForResult(lIntent, REQUEST_CODE_SAVE_USER_QUIZ_DATA);
			}
		}
		else
		{
			doRefresh();
		}
		hideFloating();
	}

	/**
	 * Handles result from SaveUserQuizDataProgressActivity.
	 *
	 * @param resultCode Result code
	 * @param data Intent
	 */
	private void onHandleQuizSaved(int resultCode, Intent data)
	{
		if (resultCode == RESULT_OK)
		{
			// -1 marks a missing id, so nothing is updated.
			int lId = data.getIntExtra(SaveUserQuizDataProgressActivity.EXTRA_USER_QUIZ_ID, -1);
			if (lId != -1)
			{
				Session lSession = getSession();
				// The quiz is looked up among the session's user quizzes and marked finished
				// locally after the successful save; its list is then refreshed.
				Quiz lQuiz = Quiz.findItem(lId, lSession.getUserQuizes());
				if (lQuiz != null)
				{
					lQuiz.setState(Quiz.State.QUIZ_STATE_FINISHED);
					lSession.getUserQuizAdapter().notifyDataSetChanged();
					setShortMessage(getIntent(), "Daten synchronisiert.");
				}
			}
		}
		else
		{
			// Same fallback as for loading: an empty or missing error text becomes the generic
			// message.
			String lMessage = data != null ? data.getStringExtra(SaveUserQuizDataProgressActivity.EXTRA_ERROR_MSG_USER_QUIZ_DATA_SAVE) : null;
			if ((lMessage == null) || lMessage.length() == 0)
			{
				lMessage = "Es ist ein unbekannter Fehler aufgetreten";
			}
			setShortMessage(getIntent(), lMessage);
		}
	}

	/**
	 * Checks if all fields of the editable profile data are filled.
	 *
	 * @return true if profile data is complete, else false
	 */
	public boolean isProfileComplete()
	{
		// All six fields must be non-empty. TextUtils.isEmpty checks only for null or zero length,
		// so a value of spaces counts as filled.
		EditUserProfile lEditProfile = getSession().getEditUserProfile();
		String lFirstName = lEditProfile.getFirstName();
		String lLastName = lEditProfile.getLastName();
		String lAddress = lEditProfile.getAddress();
		String lZip = lEditProfile.getZip();
		String lCity = lEditProfile.getCity();
		String lPhone = lEditProfile.getPhone();
		// Validate if fields are unset
		return validateString(lFirstName) && validateString(lLastName) && validateString(lAddress) && validateString(lZip) && validateString(lCity) && validateString(lPhone);
	}

	/**
	 * Checks for string.
	 *
	 * @param aString Valid or invalid string
	 * @return true if aString is valid string
	 */
	private boolean validateString(String aString)
	{
		return !TextUtils.isEmpty(aString);
	}

	/**
	 * Public to access addImage.
	 */
	public class ImageAdapter extends ImageHandlerNG.ImageAdapter
	{
		/**
		 * Insertion-ordered queue of pending view-to-URL requests. Adding the same view again
		 * replaces its URL but keeps its original place in line.
		 */
		private LinkedHashMap<View, String> map = new LinkedHashMap<View, String>();
		/**
		 * The view whose request is in flight; null means no queued request is running.
		 */
		private View aRunning;

		/* override */public synchronized void clear()
		{
			// The queue and the running marker are reset together with the base state, so
			// triggerNext can start fresh.
			super.clear();
			aRunning = null;
			map.clear();
		}

		/* override */public synchronized void addImage(String url, View aView, boolean force)
		{
			((ScaleFitImageView)aView).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.splash, null));
			// The splash placeholder is set first, then a request is issued at once with true.
			// Queued views get a second request with false from triggerNext.
			getImage(url, aView, true);
			// Forced requests are not queued and never become aRunning.
			if (force)
			{
				// will make use of GlobalProgress to prevent stacked requests
			}
			else if (isRegistered())
			{
				/* store url */
				map.put(aView, url);
				/* execute first request */
				triggerNext();
			}
		}

		private void triggerNext()
		{
			// At most one queued request runs at a time: a new one starts only when idle, taking
			// the oldest entry. That entry stays in the map until its done or failed callback.
			if (aRunning == null && !map.isEmpty())
			{
				Map.Entry<View, String> lNext = map.entrySet().iterator().next();
				aRunning = lNext.getKey();
				getImage(lNext.getValue(), lNext.getKey(), false);
			}
		}

		/* overwrite */protected synchronized void onImageDone(String url, Object data, Drawable image)
		{
			// Callbacks whose data is not a View are ignored and leave the queue untouched.
			if (!(data instanceof View))
			{
				return;
			}
			View lView = (View)data;
			// The image is applied only if the view's imageId tag still equals this URL, so a late
			// result for a URL the view no longer carries is not shown.
			boolean lCalledOnce = lView.getTag(R.id.imageId) != null && lView.getTag(R.id.imageId) instanceof String
					&& ((String)lView.getTag(R.id.imageId)).compareTo(url) == 0;
			if (lCalledOnce)
			{
				// Maintain aspect ratio and fit image into boundaries of image view
				final int lFrameWidth = lView.getMeasuredWidth();
				final int lFrameHeight = lView.getMeasuredHeight();
				// Resize image
				final float lFactor = GraphicUtils.measureScaleDown(lFrameWidth, lFrameHeight, image.getIntrinsicWidth(), image.getIntrinsicHeight());
				int lImageWidth = Math.round(image.getIntrinsicWidth() * lFactor);
				int lImageHeight = Math.round(image.getIntrinsicHeight() * lFactor);
				// Position image centered
				int lLeft = (lFrameWidth - lImageWidth) / 2;
				int lTop = (lFrameHeight - lImageHeight) / 2;
				image.setBounds(lLeft, lTop, lLeft + lImageWidth, lTop + lImageHeight);
				// Set the drawable on the UI thread if called from another thread
				final View element = lView;
				// Off the main thread, the drawable is set through a post to the view; on the main
				// thread, it is set and invalidated directly.
				if (Thread.currentThread() != getMainLooper().getThread())
				{
					element.post(new Runnable()
					{
						public void run()
						{
							((ScaleFitImageView)element).setImageDrawable(image);
						}
					});
					element.postInvalidate();
				}
				else
				{
					((ScaleFitImageView)element).setImageDrawable(image);
					element.invalidate();
				}
			}
			// Only the running view advances the queue; results for forced or non-running views do
			// not remove entries.
			if (data == aRunning)
			{
				map.remove(data);
				aRunning = null;
				// try next
				triggerNext();
			}
		}

		/* overwrite */protected synchronized void onImageFailed(String url, Object data, String message)
		{
			// Failures are handled only for the running view. Every queued view waiting for the
			// same URL is dropped, including the running entry when it holds that URL, so the
			// failing URL is not requested again from the queue.
			if (aRunning == data)
			{
				boolean lRemove = map.containsValue(url);
				if (lRemove)
				{
					// Matching views are collected first and removed afterwards, so the map is not
					// changed while its entries are being iterated.
					LinkedList<View> lWaitingEntrySet = new LinkedList<View>();
					for (Map.Entry<View, String> lNext : map.entrySet())
					{
						if (TextUtils.equals(lNext.getValue(), url))
						{
							lWaitingEntrySet.add(lNext.getKey());
						}
					}
					for (View lWaitingElement : lWaitingEntrySet)
					{
						map.remove(lWaitingElement);
					}
				}
				View lView = (View)data;
				boolean lCalledOnce = lView.getTag(R.id.imageId) != null && lView.getTag(R.id.imageId) instanceof String
						&& ((String)lView.getTag(R.id.imageId)).compareTo(url) == 0;
				if (lCalledOnce)
				{
					/* only try to splash if no image at all */
					if (Thread.currentThread() != getMainLooper().getThread())
					{
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								if (((ScaleFitImageView)data).getDrawable() == null)
								{
									((ScaleFitImageView)data).setImageDrawable(ResourcesCompat.getDrawable(((ScaleFitImageView)data).getContext()
											.getResources(), R.drawable.splash, null));
								}
							}
						});
					}
					else
					{
						if (((ScaleFitImageView)data).getDrawable() == null)
						{
							((ScaleFitImageView)data).setImageDrawable(ResourcesCompat.getDrawable(((ScaleFitImageView)data).getContext().getResources(), R.drawable.splash, null));
						}
					}
				}
				// Clears the running marker so triggerNext can start the next queued request.
				aRunning = null;
				// try next
				triggerNext();
			}
		}
	}
}

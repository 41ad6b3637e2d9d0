/*
 * Runs the tablet raffle screen: a list of quizzes, a pager for the selected quiz, and the login,
 * birthday, profile and participation actions behind them. Each action starts a progress activity
 * for a result, and onActivityResult routes the reply by request code to a handler that updates
 * the shared Session, sets a short message and usually calls doRefresh. Whether the pager is shown
 * is kept as a flag extra on the activity's own intent: onRefresh reads it, selection handlers set
 * it, and back navigation and onCreate remove it. The inner image adapter is registered between
 * onStart and onStop; it gives each target a placeholder and loads queued low-priority images one
 * at a time.
 */
package de.evlator.klack.app;

import android.content.Intent;
import android.content.res.Configuration;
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

/**
 * Also serves as the quiz-callback target for the session's user quiz adapter and as the
 * image-adapter holder for ImageHandlerNG.
 */
public class QuizActivityTablet extends AbstractKlackActivityTablet implements IQuizActivity, IImageAdapterHolder {

    /**
     * Package-visible and equal to REQUEST_CODE_SAVE_USER_QUIZ_DATA, the highest request code
     * declared here.
     */
    static final int REQUEST_CODE_LAST = 8;
    private static final int REQUEST_CODE_FIRST                = 5;
    /**
     * Request codes given to startActivityForResult and matched in onActivityResult; the login
     * request uses the literal 1 instead of one of these.
     */
    private static final int REQUEST_CODE_SAVE_PROFILE         = 6;
    private static final int REQUEST_CODE_LOAD_USER_QUIZ_DATA  = 7;
    private static final int REQUEST_CODE_SAVE_USER_QUIZ_DATA  = 8;
    /**
     * Registered with ImageHandlerNG in onStart and unregistered in onStop, so its queue only
     * grows while the activity is started.
     */
    ImageAdapter aImageAdapter = new ImageAdapter();
    /**
     * Holds the login dialog opened after a load fails with login required, so
     * submitLoginFromDialog can dismiss it; null when no such dialog is open.
     */
    LoginDialog aLoginDialog;

    @Override
    protected void setupLayout() {
        super.setupLayout();
        setMainFrame(R.layout.mainframe_quiz);
    }

    /**
     * Key of the pager flag on the activity's intent; only its presence is tested with hasExtra,
     * never its value.
     */
    private static final String QUIZ_VIEW_TYPE_PAGER = "quizViewTypePager";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The null check covers layouts that have no program-filter button.
        View v = findViewById(R.id.btn_program_filter);
        if (v != null) {
            v.setVisibility(View.GONE);
        }

        // Clearing the flag makes every new creation start with the list, even if the intent it
        // was created from still carries the pager flag.
        getIntent().removeExtra(QUIZ_VIEW_TYPE_PAGER);
    }


    @Override
    public KlackViewEnum getCurrentKlackView() {
        return KlackViewEnum.raffles;
    }

    /** {@inheritDoc} */
    @Override
    protected void onRefresh() {
        super.onRefresh();
        // Tracking path for the list; replaced by a per-quiz path only when the pager is actually
        // visible.
        String screen = "/Gewinnspiele/";
        setPrimaryTitle("Gewinnspiele");
        boolean v = getIntent().hasExtra(QUIZ_VIEW_TYPE_PAGER);

        Session session = getSession();
        // With no quizzes, only the empty-state view is shown and the list, page item and pager
        // stay hidden.
        if (session.getQuizAdapter().getCount() > 0) {
            setViewVisibility(null, R.id.raffles_empty, View.GONE);
            setViewVisibility(null, R.id.pageitem_quiz, View.VISIBLE);
            setViewVisibility(null, R.id.raffles_list, View.VISIBLE);

            // The pager is shown only while the intent flag is set; the list stays visible in both
            // cases.
            setViewVisibility(null, R.id.raffles_pager, v ? View.VISIBLE : View.GONE);

            // Makes the user quiz views redraw from the current session data before tracking reads
            // it.
            session.getUserQuizAdapter().notifyDataSetChanged();

            View w = findViewById(R.id.raffles_pager);
            // Checks the real view state, and instanceof also rejects a view of another type or a
            // missing view under that id.
            if (w instanceof ViewPager && w.getVisibility() == View.VISIBLE) {
                // The first entry of the user edit quizzes is taken as the quiz on screen; for a
                // quiz named "Summer", the tracked path becomes "/Gewinnspiel/Summer".
                Quiz[] aList = session.getUserEditQuizes();
                String name;
                if (aList != null && aList.length > 0) {
                    try {
                        name = aList[0].getName();
                        screen = "/Gewinnspiel/" + name;
                    }
                    catch (Throwable t) {
                        // Any failure reading the name is logged and the list path stays in use,
                        // so tracking below still runs.
                        Log.e(this,t);
                    }
                }
            }
        }
        else {
            setViewVisibility(null, R.id.raffles_empty, View.VISIBLE);
            setViewVisibility(null, R.id.pageitem_quiz, View.GONE);
            setViewVisibility(null, R.id.raffles_list, View.GONE);
        }

        // Both tracking calls run in every branch with the same screen path.
        trackCurrentPageView(screen);
        oewaContentPage("UnterhaltungGames/Games/Gewinnspiele/tele.at", screen);

    }

    /** {@inheritDoc} */
    @Override
    protected void onStart() {
        super.onStart();
        // Must pair with the unregister in onStop; the adapter only queues images while
        // isRegistered() is true.
        ImageHandlerNG.getInstance(this).registerAdapter(aImageAdapter);
        // The session-held adapter gets this activity as its owner while started and null in
        // onStop, so it keeps no reference to a stopped activity.
        getSession().getUserQuizAdapter().setActivity(this);
    }

    /** {@inheritDoc} */
    @Override
    protected void onStop() {
        // Undoes onStart in reverse order before the superclass stops the activity.
        getSession().getUserQuizAdapter().setActivity(null);
        ImageHandlerNG.getInstance(this).unregisterAdapter(aImageAdapter);
        super.onStop();
    }

    /** {@inheritDoc} */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /** {@inheritDoc} */
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public ImageAdapter getImageAdapter() {
        return aImageAdapter;
    }

    @Override
    public void onLoginSubmit(View view) {
        boolean login;

        // The username is read from the login view that the session's user quiz adapter supplies;
        // it is trimmed, while a typed password is not.
        View v = getSession().getUserQuizAdapter().getLoginView();
        TextView w;
        w  = (TextView) v.findViewById(R.id.myklackLoginUsername);
        String username = w.getText().toString().trim();

        // True when the trimmed input equals the session username, with the empty string used as
        // the fallback when the session has none.
        login = Helper.selectNotNull(new CharSequence[]{getSession().getUsername(), ""}).toString().equals(username);

        String password = null;
        // With aHasOldPassword set and an unchanged username, the stored session password is used
        // and the password field is ignored.
        if (aHasOldPassword && login) {
            password = Helper.selectNotNull(new CharSequence[]{getSession().getPassword(), ""}).toString();
        }
        else {
            w  = (TextView) v.findViewById(R.id.myklackLoginPassword);
            password = w.getText().toString();
        }


        if (username.length() > 0 && password.length() > 0) {
            clearShortMessage();
            // The result comes back with request code 1 and goes to onHandleLoginResultQuiz
            // through onActivityResult.
            Intent i = LoginProgressActivity.createIntent(this, username, password);
            // request code of the login
            startActivityForResult(i, 1);
        }
        else {
            setShortMessage("Benutzername und Passwort m\u00fcssen angegeben werden.");
        }

    }

    /**
     * The user wants to register a new account
     */
    public void onRedirectToRegistration(android.view.View view) {
        // Registration goes through the inherited onLoginClicked with the same view.
        onLoginClicked(view);
    }

    /**
     * The user has submitted his birthday
     */
    public void onBirthdaySubmit(android.view.View view) {

        // extract the birthday value from the TextView
        TextView tv = (TextView) findViewById(R.id.age_check_birthday);
        // Does nothing when the layout has no birthday field.
        if (tv != null) {

            String dateStr = tv.getText().toString();

            Date date = null;
            try {
                // parse the string into a date
                SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY);
                // Non-lenient parsing of the dd.MM.yyyy pattern rejects impossible dates, so
                // "31.02.2000" fails instead of rolling over into March.
                format.setLenient(false);
                date = format.parse(dateStr);
            }
            catch (ParseException e) {
                // On failure date stays null, so nothing below is saved.
                setShortMessage(R.string.text_bad_birthday_format);
                Log.e(this, "Cannot parse birthday string to date!");
            }

            // store the edited date into the user profile
            if (date != null) {

                // the birthday back into profile in session
                getSession().getEditUserProfile().setBirthday(dateStr);

                // trigger the save request activity
                Intent intent = SaveSettingsProgressActivity.createIntent(this, false, true);
                // The raw text, not the parsed Date, was stored in the edit profile; it is
                // committed only when the save returns RESULT_OK in onHandleSaveProfileResult.
                if (intent != null) {
                    startActivityForResult(intent, REQUEST_CODE_SAVE_PROFILE);
                }
            }
        }
    }

    /**
     * Receives the results of the login, profile saving, quiz data loading and quiz data saving activities
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes not listed here are ignored after the superclass has seen them.
        switch (requestCode) {
            // Code 1 is the literal used by both login paths.
            case 1:
                this.onHandleLoginResultQuiz(resultCode, data);
                break;
            case REQUEST_CODE_SAVE_PROFILE:
                this.onHandleSaveProfileResult(resultCode, data);
                break;
            case REQUEST_CODE_LOAD_USER_QUIZ_DATA:
                this.onHandleQuizSelected(resultCode, data);
                break;
            case REQUEST_CODE_SAVE_USER_QUIZ_DATA:
                this.onHandleQuizSaved(resultCode, data);
                break;
        }
    }

    /**
     * We will receive the login result in this method
     */
    private void onHandleLoginResultQuiz(int resultCode, Intent data) {
        // After a successful login, the user data of the first edit quiz is loaded; its result
        // arrives as REQUEST_CODE_LOAD_USER_QUIZ_DATA.
        if (resultCode == RESULT_OK) {

            Quiz[] myQuizes = getSession().getUserEditQuizes();
            // Skipped when the session returns the shared Quiz.EMPTY array or a null first
            // element.
            if (myQuizes != Quiz.EMPTY && myQuizes[0] != null) {

                Intent intent = LoadUserQuizDataProgressActivity.createIntent(this, myQuizes[0].getId());
                if (intent != null) {
                    startActivityForResult(intent, REQUEST_CODE_LOAD_USER_QUIZ_DATA);
                }
            }
        }
    }

    private void onHandleSaveProfileResult(int resultCode, Intent data) {

        if (resultCode == RESULT_OK) {
            // Only a successful save commits the edited profile; on failure the edits stay
            // uncommitted in the session.
            getSession().commitEditUserProfile();
            setShortMessage(getIntent(), R.string.textShortMessageSaveChangesSuccess);
        }
        else {
            setShortMessage(getIntent(), R.string.textShortMessageSaveChangesFailed);
        }
    }

    /**
     * Copies the profile fields into the session's edit profile, starts the save, and hides the
     * floating view whether or not a save was started.
     */
    public void onQuizProfileSubmit(View view) {

        clearShortMessage();

        updateEditUserProfile();

        Intent i = SaveSettingsProgressActivity.createIntent(this, false, true);
        if (i != null) {
            startActivityForResult(i, REQUEST_CODE_SAVE_PROFILE);
        }

        hideFloating();
    }

    /**
     * Each field is copied only if its view exists in the current layout; otherwise the profile
     * keeps its old value. Text is copied untrimmed.
     */
    private void updateEditUserProfile() {

        EditUserProfile prof = getSession().getEditUserProfile();
        TextView tv;

        tv  = (TextView) findViewById(R.id.myklackProfileFirstName) ;
        if (tv != null) {
            prof.setFirstName(tv.getText().toString());
        }

        tv  = (TextView) findViewById(R.id.myklackProfileLastName) ;
        if (tv != null) {
            prof.setLastName(tv.getText().toString());
        }

        tv  = (TextView) findViewById(R.id.myklackProfileAddress) ;
        if (tv != null) {
            prof.setAddress(tv.getText().toString());
        }

        tv  = (TextView) findViewById(R.id.myklackProfileZip) ;
        if (tv != null) {
            prof.setZip(tv.getText().toString());
        }

        tv  = (TextView) findViewById(R.id.myklackProfileCity) ;
        if (tv != null) {
            prof.setCity(tv.getText().toString());
        }

        tv  = (TextView) findViewById(R.id.myklackProfilePhone) ;
        if (tv != null) {
            prof.setPhone(tv.getText().toString());
        }
    }

    /**
     * With a session, the quiz's user data is loaded from the server and the pager is opened later
     * in onHandleQuizSelected; without one, the quiz is added and selected locally at once.
     */
    public void onQuizSelected(Quiz quiz) {

        clearShortMessage();

        // with a session the user quiz data is loaded from the server
        if (getSessionHandler().hasSession()) {
            Intent intent = LoadUserQuizDataProgressActivity.createIntent(this, quiz.getId());
            if (intent != null) {
                startActivityForResult(intent, REQUEST_CODE_LOAD_USER_QUIZ_DATA);
            }
        }
        else if (quiz != null) {
            // select the given quiz
            Session session = getSession();
            session.addUserQuiz(quiz);
            boolean selected = session.setUserEditQuiz(quiz.getId());
            // If the session cannot select the quiz id, the view stays as it is.
            if (selected) {
                getIntent().putExtra(QUIZ_VIEW_TYPE_PAGER, true);
                doRefresh();
            }
        }

        hideFloating();
    }

    private void onHandleQuizSelected(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {

            // -1 stands for a missing quiz id extra, and nothing is selected then; the pager view
            // must also exist in the current layout.
            int quizId = data.getIntExtra(LoadUserQuizDataProgressActivity.EXTRA_USER_QUIZ_ID, -1);

            if ((quizId != -1) && (findViewById(R.id.raffles_pager) != null)) {
                boolean isSelected = getSession().setUserEditQuiz(quizId);
                if (isSelected) {

                    // show the message only if the data did not exist before
                    if (data.hasExtra(LoadUserQuizDataProgressActivity.EXTRA_DATA_ALREADY_EXISTS)) {
                        data.removeExtra(LoadUserQuizDataProgressActivity.EXTRA_DATA_ALREADY_EXISTS);
                    }
                    else {
                        setShortMessage(getIntent(), "Daten synchronisiert.");
                    }
                    getIntent().putExtra(QUIZ_VIEW_TYPE_PAGER, true);
                    doRefresh();
                }
            }
        }
        else {

            // A failed load that reports login required opens a login dialog; any other failure
            // shows the returned error text or the generic fallback.
            if (data != null && data.hasExtra(LoadUserQuizDataProgressActivity.EXTRA_LOGIN_REQUIRED)) {

                data.removeExtra(LoadUserQuizDataProgressActivity.EXTRA_LOGIN_REQUIRED);

                // open login dialog

                LoginDialog dialog = new LoginDialog(this) {

                    @Override
                    public void onRedirectToRegistrationClicked() {
                        QuizActivityTablet.this.onRedirectToRegistration(null);
                    }

                    @Override
                    public void onPasswordLostClick() {
                         QuizActivityTablet.this.onPasswordLostClicked(null);
                    }

                    @Override
                    public void onSubmitLoginClicked(CharSequence username_text, CharSequence password_text) {

                        // The check runs before trimming, so a username of spaces passes here, is
                        // trimmed to "" and then gets the toast from the second check.
                        if (username_text != null
                            && username_text.length() != 0
                            && password_text != null
                            && password_text.length() != 0) {

                            //Use the stored password if the entered username is the same like the previous one
                            //and an old password exists, otherwise the typed in password is used
                            String username_str = username_text.toString().trim();
                            CharSequence password_str;

                            // Same stored-password rule as onLoginSubmit: an unchanged username
                            // plus aHasOldPassword reuses the session password.
                            boolean login = Helper.selectNotNull(new CharSequence[]{QuizActivityTablet.this.getSession().getUsername(), ""}).toString().equals(username_str);

                            if ((QuizActivityTablet.this.aHasOldPassword) && (login)) {
                                password_str = Helper.selectNotNull(new CharSequence[]{QuizActivityTablet.this.getSession().getPassword(), ""}).toString();
                            }
                            else {
                                password_str = password_text;
                            }

                            if (username_str.length() > 0 && password_str.length() > 0) {
                                submitLoginFromDialog(username_str, password_str.toString());
                            }
                            else {
                                makeToast("Benutzername und Passwort m\u00fcssen angegeben werden.", Toast.LENGTH_LONG);
                            }
                        }
                        else {
                            makeToast("Benutzername und Passwort m\u00fcssen angegeben werden.", Toast.LENGTH_LONG);
                        }
                    }
                };
                // Kept so submitLoginFromDialog can dismiss this dialog before starting the login.
                aLoginDialog = dialog;
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
            }
            else {
                String errorMsg = data != null ? data.getStringExtra(LoadUserQuizDataProgressActivity.EXTRA_ERROR_MSG_USER_QUIZ_DATA_LOAD) : null;
                if ((errorMsg == null) || (errorMsg.length() == 0)) {
                    errorMsg = "Es ist ein unbekannter Fehler aufgetreten";
                }

                setShortMessage(getIntent(), errorMsg);
            }
        }
    }

    private void makeToast(String msg, int duration) {
        Toast.makeText(this, msg, duration).show();
    }

    /**
     *
     * @param username
     *            the name the user provided by the login dialog
     * @param password
     *            the password the user provided by the login dialog
     */
    private void submitLoginFromDialog(String username, String password) {

        // Closes and forgets the dialog, then starts the same login request as onLoginSubmit, so a
        // success also loads the first edit quiz's data.
        clearShortMessage();

        if (aLoginDialog != null) {
            aLoginDialog.dismiss();
            aLoginDialog = null;
        }

        Intent i = LoginProgressActivity.createIntent(this, username, password);
        // request code of the login
        startActivityForResult(i, 1);
    }

    /**
     * Three outcomes: an unchecked disclaimer shows a message dialog; too few correct answers or
     * an incomplete profile only refreshes; otherwise the answers are saved. The floating view is
     * hidden in all cases.
     */
    @Override
    public void onQuizParticipationSend(Quiz quiz) {
        clearShortMessage();

        //Check if the disclaimer checkbox was checked
        if ((quiz.hasDisclaimer())
            && (!quiz.hasDisclaimerChecked())) {

            MessageDialog dialog = new MessageDialog(QuizActivityTablet.this);
            dialog.setMessage(getString(R.string.text_must_accept_disclaimer));
            dialog.setTitle(getString(R.string.text_title_must_accept_disclaimer));
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
        else if ((quiz.getCorrectAnswers() < quiz.getMinimumCorrect()) || !isProfileComplete()) {
            doRefresh();
        }
        else {

            // trigger saving of the current user quiz data
            Intent i = SaveUserQuizDataProgressActivity.createIntent(this, quiz.getId());
            if (i != null) {
                startActivityForResult(i, REQUEST_CODE_SAVE_USER_QUIZ_DATA);
            }
        }

        hideFloating();
    }

    private void onHandleQuizSaved(int resultCode, Intent data) {

        if (resultCode == RESULT_OK) {

            // On success, the saved quiz in the session's user quizzes is marked finished and the
            // list redrawn; a quiz id of -1 or one not found gives no message.
            int quizId = data.getIntExtra(SaveUserQuizDataProgressActivity.EXTRA_USER_QUIZ_ID, -1);

            if (quizId != -1) {
                Session session = getSession();
                Quiz quiz = Quiz.findItem(quizId, session.getUserQuizes());
                if (quiz != null) {
                    quiz.setState(Quiz.State.QUIZ_STATE_FINISHED);

                    session.getUserQuizAdapter().notifyDataSetChanged();

                    setShortMessage(getIntent(), "Daten synchronisiert.");
                }
            }
        }
        else {
            // A failed save shows the returned error text, or the generic fallback when it is null
            // or empty.
            String errorMsg = data != null ? data.getStringExtra(SaveUserQuizDataProgressActivity.EXTRA_ERROR_MSG_USER_QUIZ_DATA_SAVE) : null;
            if ((errorMsg == null) || (errorMsg.length() == 0)) {
                errorMsg = "Es ist ein unbekannter Fehler aufgetreten";
            }

            setShortMessage(getIntent(), errorMsg);
        }
    }

    /**
     * Moves the quiz list and page into the frames of the current orientation
     *
     * {@inheritDoc}
     */
    @Override
    protected void rearrange(Configuration config) {
        // change layout according to orientation
        switch (config.orientation) {
            // Children move from the frames of the other orientation into the current one before
            // the superclass rearranges; any other orientation value moves nothing.
            case Configuration.ORIENTATION_PORTRAIT:
                moveChildren(R.id.frame_quiz_list_landscape, R.id.frame_quiz_list_portrait);
                moveChildren(R.id.frame_quiz_page_landscape, R.id.frame_quiz_page_portrait);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                moveChildren(R.id.frame_quiz_list_portrait, R.id.frame_quiz_list_landscape);
                moveChildren(R.id.frame_quiz_page_portrait, R.id.frame_quiz_page_landscape);
                break;
        }

        // do the actual rearrangement
        super.rearrange(config);
    }

    /** {@inheritDoc} */
    @Override
    public void onBackPressed() {

        final View quizList;
        final View quizPager;

        // In portrait, back first closes a visible pager, shows the list again, clears the pager
        // flag and refreshes; only then does it leave. Other orientations always use the default
        // back action.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            quizPager = findViewById(R.id.raffles_pager);
            quizList = findViewById(R.id.raffles_list);

            if (quizList != null && quizPager != null && quizPager.getVisibility() == View.VISIBLE) {
                quizPager.setVisibility(View.GONE);
                quizList.setVisibility(View.VISIBLE);
                getIntent().removeExtra(QUIZ_VIEW_TYPE_PAGER);
                doRefresh();
            }
            else {
                super.onBackPressed();
            }
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * Complete only when all six fields are non-empty; a value of only spaces, such as " " for the
     * phone, still counts as filled.
     */
    @Override
    public boolean isProfileComplete() {

        boolean retVal;

        EditUserProfile userProfile = getSession().getEditUserProfile();

        String firstName = userProfile.getFirstName();
        String lastName = userProfile.getLastName();
        String address = userProfile.getAddress();
        String zip = userProfile.getZip();
        String city = userProfile.getCity();
        String phone = userProfile.getPhone();

        retVal = validateString(firstName) && validateString(lastName) && validateString(address)
                && validateString(zip) && validateString(city) && validateString(phone);

        return retVal;
    }

    /**
     * True for any non-null string of length above zero.
     */
    private boolean validateString(String str) {

        boolean retVal;

        if (TextUtils.isEmpty(str)) {
            retVal = false;
        }
        else {
            retVal = true;
        }

        return retVal;
    }

    @Override
    protected int getNavigationTopLayoutId() {
        return R.layout.navigation_top_simple_back;
    }

    /**
     * Puts a splash placeholder on each target and requests its image; low-priority targets are
     * also queued and fetched one at a time, the oldest first.
     */
    public class ImageAdapter extends ImageHandlerNG.ImageAdapter {

        /**
         * Queue of target view to URL in insertion order; putting a view again changes its URL but
         * keeps its original place in the order.
         */
        private LinkedHashMap<View, String> map = new LinkedHashMap<View, String>();
        /**
         * The view whose queued load is in flight; null when none is, which lets triggerNext start
         * the next one.
         */
        private View aRunning;

        /** {@inheritDoc} */
        @Override
        public synchronized void clear() {
            // Resets the queue and the in-flight marker together, so no stale view blocks
            // triggerNext afterwards.
            super.clear();
            aRunning = null;
            map.clear();
        }

        /** {@inheritDoc} */
        @Override
        public synchronized void addImage(String url, View target, boolean highPriority) {
            ((ScaleFitImageView) target).setImageDrawable(ResourcesCompat.getDrawable(QuizActivityTablet.this.getResources(), R.drawable.splash, null));

            // Every image is requested once at once with true; low-priority ones are requested
            // again with false through the queue below.
            getImage(url, target, true);

            // Queued only while registered, so nothing builds up after onStop.
            if (!highPriority) {
                if (isRegistered()) {
                    map.put(target, url);
                    triggerNext();
                }
            }
        }

        /**
         * Starts at most one queued load at a time; the entry stays in the map until onImageDone
         * or onImageFailed handles it.
         */
        private void triggerNext() {

            if (aRunning == null && !map.isEmpty()) {

                Map.Entry<View, String> e = map.entrySet().iterator().next();
                aRunning = e.getKey();

                getImage(e.getValue(), e.getKey(), false);
            }
        }

        /** {@inheritDoc} */
        @Override
        protected synchronized void onImageDone(String url, final Object data, final Drawable image) {
            // Only views are handled; other callback data leaves the queue state untouched.
            if (!(data instanceof View)) {
                return;
            }

            View v = (View) data;
            // The image is applied only when the view's imageId tag still equals this URL; a view
            // tagged with another URL keeps its current drawable.
            if (v.getTag(R.id.imageId) != null && v.getTag(R.id.imageId) instanceof String
                    && ((String) v.getTag(R.id.imageId)).compareTo(url) == 0) {

                int maxWidth = v.getMeasuredWidth();
                int maxHeight = v.getMeasuredHeight();

                // The image is scaled into the measured view size and centred; if measureScaleDown
                // gives 0.25 for a 200x100 view and a 400x400 image, the bounds become 50,0 to
                // 150,100.
                float scale = GraphicUtils.measureScaleDown(maxWidth, maxHeight, image.getIntrinsicWidth(), image.getIntrinsicHeight());

                int newWidth = Math.round(image.getIntrinsicWidth() * scale);
                int newHeight = Math.round(image.getIntrinsicHeight() * scale);
                int xPos = (maxWidth - newWidth) / 2;
                int yPos = (maxHeight - newHeight) / 2;

                image.setBounds(xPos, yPos, xPos + newWidth, yPos + newHeight);

                final View element = (View) data;
                // Off the main thread, the drawable is set through a posted Runnable; on the main
                // thread it is set and redrawn directly.
                if (Thread.currentThread() != QuizActivityTablet.this.getMainLooper().getThread()) {
                    element.post(new Runnable() {

                        /** {@inheritDoc} */
                        @Override
                        public void run() {
                            ((ScaleFitImageView) element).setImageDrawable(image);
                        }
                    });
                    element.postInvalidate();
                }
                else {
                    ((ScaleFitImageView) element).setImageDrawable(image);
                    element.invalidate();
                }
            }

            // The in-flight entry is removed and the next started even when the tag no longer
            // matched, so the queue never stalls.
            if (data == aRunning) {
                map.remove(data);
                aRunning = null;
                triggerNext();
            }
        }

        /** {@inheritDoc} */
        @Override
        protected synchronized void onImageFailed(String url, final Object data, String msg) {

            // Only a failure of the in-flight load changes the queue; all queued views with the
            // same URL are dropped, so it is not fetched again for them.
            if (aRunning == data) {
                if (map.containsValue(url)) {
                    // remove all entries with this url
                    LinkedList<View> delete = new LinkedList<View>();
                    // Keys are collected first and removed afterwards, because removing while
                    // iterating entrySet would throw ConcurrentModificationException.
                    for (Map.Entry<View, String> entry : map.entrySet()) {
                        if (TextUtils.equals(entry.getValue(), url)) {
                            delete.add(entry.getKey());
                        }
                    }
                    for (View key : delete) {
                        map.remove(key);
                    }
                }

                // The splash is set only when the view has no drawable, so an image already shown
                // is kept.
                View v = (View) data;
                if (v.getTag(R.id.imageId) != null && v.getTag(R.id.imageId) instanceof String
                        && ((String) v.getTag(R.id.imageId)).compareTo(url) == 0) {

                    if (Thread.currentThread() != QuizActivityTablet.this.getMainLooper().getThread()) {
                        QuizActivityTablet.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (((ScaleFitImageView) data).getDrawable() == null) {
                                    ((ScaleFitImageView) data).setImageDrawable(ResourcesCompat.getDrawable(((ScaleFitImageView) data).getContext().getResources(), R.drawable.splash, null));
                                }
                            }
                        });
                    }
                    else if (((ScaleFitImageView) data).getDrawable() == null) {
                        ((ScaleFitImageView) data).setImageDrawable(ResourcesCompat.getDrawable(((ScaleFitImageView) data).getContext().getResources(), R.drawable.splash, null));
                    }
                }
                // Cleared and advanced in every failure of the in-flight load, even when its URL
                // was not in the map.
                aRunning = null;
                triggerNext();
            }
        }

    }
}

/*
 * Shows the signed-in user's editable profile in the tablet main frame and saves it through a
 * progress screen. onRefresh copies the session's EditUserProfile into the form whenever the
 * session holds a different instance than the one last shown, which is kept in aEditUserProfile.
 * onProfileSubmit writes the form back via updateEditUserProfile and stops on a password mismatch.
 * Otherwise it starts SaveSettingsProgressActivity for a result. That result arrives through
 * onActivityResult, where a success commits the edited profile in the session and clears
 * aEditUserProfile so the next refresh refills the form.
 */
package de.evlator.klack.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import de.evlator.gong.app.SaveSettingsProgressActivity;
import de.evlator.gong.model.EditUserProfile;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.klack.model.session.Session;
import de.evlator.util.Helper;
import de.jalvevia.R;

public class ProfileActivityTablet extends AbstractKlackActivityTablet
{
    /**
     * Die klack Ansicht dieser Activity.
     *
     * @return <code><b>KlackViewEnum.profile</b></code>
     */
    @Override
    public KlackViewEnum getCurrentKlackView()
    {
        return KlackViewEnum.profile;
    }

    /**
     * Das zuletzt in den UI Komponenten angezeigte Benutzerprofil.
     */
    private EditUserProfile aEditUserProfile;

    /**
     * Initialisiert spezifische View Komponenten.
     */
    @Override
    protected void setupLayout()
    {
        super.setupLayout();

        // Sets the profile form as main frame; onRefresh and updateEditUserProfile look up every
        // form field inside getMainFrame().
        setMainFrame(R.layout.mainframe_profile);
    }

    /**
     * Führt die Standard-Behandlung von onCreate() durch.
     */
    @Override
    protected void onCreate(Bundle theSavedInstanceState)
    {
        super.onCreate(theSavedInstanceState);

        // Hides the program filter button on this screen; the null check skips layouts that lack
        // it.
        View tBtnProgramFilter = findViewById(R.id.btn_program_filter);
        if (tBtnProgramFilter != null)
            tBtnProgramFilter.setVisibility(View.GONE);
    }

    /**
     * Führt ein Refresh durch.
     * Bereitet die Daten für die Darstellung auf.
     */
    @Override
    protected void onRefresh()
    {
        super.onRefresh();

        Session tSession = getSession();

        // Without a session there is no profile to edit, so the activity closes and skips both
        // tracking and form filling.
        if (!tSession.hasSession())
        {
            finish();
            return;
        }

        // Page view and content tracking run on every refresh, including refreshes that leave the
        // form as it is.
        trackCurrentPageView("/Einstellungen/Profil");
        oewaContentPage("Community/ForenUndChats/ForenUndBoards/tele.at", "/Einstellungen/Profil");

        setPrimaryTitle(R.string.settingsProfile);
        setSecondaryTitle(null);

        // Refills the form only when the session holds a different profile instance than the one
        // shown last, so text the user has typed survives repeated refreshes. Example: after a
        // successful save aEditUserProfile is null, the session's profile differs from it, and
        // every field is rewritten.
        if (aEditUserProfile != tSession.getEditUserProfile())
        {
            aEditUserProfile = tSession.getEditUserProfile();

            View tFrame = getMainFrame();
            // A null profile is still stored in aEditUserProfile, so the form stays untouched
            // until the session returns a profile again.
            if (tFrame != null && aEditUserProfile != null)
            {
                TextView tProfileUsername = (TextView) tFrame.findViewById(R.id.myklackProfileUsername);
                if (tProfileUsername != null)
                    tProfileUsername.setText(aEditUserProfile.getUsername());

                TextView tProfileEmail = (TextView) tFrame.findViewById(R.id.myklackProfileEmail);
                if (tProfileEmail != null)
                    tProfileEmail.setText(aEditUserProfile.getEmail());

                // The password fields are never filled from the profile; each refill empties both,
                // so a new password has to be typed twice.
                TextView tProfilePassword = (TextView) tFrame.findViewById(R.id.myklackProfilePassword);
                if (tProfilePassword != null)
                    tProfilePassword.setText(Helper.EMPTY_STRING);

                TextView tProfilePasswordRepeat = (TextView) tFrame.findViewById(R.id.myklackProfilePasswordRepeat);
                if (tProfilePasswordRepeat != null)
                    tProfilePasswordRepeat.setText(Helper.EMPTY_STRING);

                // The gender switch is checked only when getIsMale returns exactly "1". Any other
                // value, including null, unchecks it, because equals is called on the literal.
                CompoundButton tProfileGender = (CompoundButton) tFrame.findViewById(R.id.myklackProfileGender);
                if (tProfileGender != null)
                    tProfileGender.setChecked("1".equals(aEditUserProfile.getIsMale()));

                TextView tProfileFirstName = (TextView) tFrame.findViewById(R.id.myklackProfileFirstName);
                if (tProfileFirstName != null)
                    tProfileFirstName.setText(aEditUserProfile.getFirstName());

                TextView tProfileLastName = (TextView) tFrame.findViewById(R.id.myklackProfileLastName);
                if (tProfileLastName != null)
                    tProfileLastName.setText(aEditUserProfile.getLastName());

                TextView tProfileAddress = (TextView) tFrame.findViewById(R.id.myklackProfileAddress);
                if (tProfileAddress != null)
                    tProfileAddress.setText(aEditUserProfile.getAddress());

                TextView tProfileZip = (TextView) tFrame.findViewById(R.id.myklackProfileZip);
                if (tProfileZip != null)
                    tProfileZip.setText(aEditUserProfile.getZip());

                TextView tProfileCity = (TextView) tFrame.findViewById(R.id.myklackProfileCity);
                if (tProfileCity != null)
                    tProfileCity.setText(aEditUserProfile.getCity());

                TextView tProfilePhone = (TextView) tFrame.findViewById(R.id.myklackProfilePhone);
                if (tProfilePhone != null)
                    tProfilePhone.setText(aEditUserProfile.getPhone());

                TextView tProfileBirthday = (TextView) tFrame.findViewById(R.id.myklackProfileBirthday);
                if (tProfileBirthday != null)
                    tProfileBirthday.setText(aEditUserProfile.getBirthday());
            }
        }
    }

    /**
     * Aktualisiert das Benutzerprofil der Session anhand der UI Komponenten.
     * Stimmen die eingegebenen Passwörter nicht überein, so wird <i>false</i>
     * zurückgeliefert, sonst <i>true</i>.
     *
     * @return Ergebnis
     */
    private boolean updateEditUserProfile()
    {
        // If the main frame is missing, nothing is read and the method still returns true, so
        // onProfileSubmit goes on to save the session profile unchanged.
        View tFrame = getMainFrame();
        if (tFrame != null)
        {
            // Edits go straight into the session's profile instance; onHandleSaveProfileResult
            // commits them only after a successful save.
            EditUserProfile tEditUserProfile = getSession().getEditUserProfile();

            // These defaults are used when a password field is missing from the layout.
            String tPassword = Helper.EMPTY_STRING;
            String tPasswordRepeat = Helper.EMPTY_STRING;

            // Username and email are only shown on the form; this method never writes them back to
            // the profile.
            TextView tProfilePassword = (TextView) tFrame.findViewById(R.id.myklackProfilePassword);
            if (tProfilePassword != null)
                tPassword = tProfilePassword.getText().toString();

            TextView tProfilePasswordRepeat = (TextView) tFrame.findViewById(R.id.myklackProfilePasswordRepeat);
            if (tProfilePasswordRepeat != null)
                tPasswordRepeat = tProfilePasswordRepeat.getText().toString();

            // The password check runs before any other field is copied. A mismatch therefore
            // returns false, leaves the rest of the profile as it was, and shows a short message
            // instead of saving.
            if (!tEditUserProfile.setPassword(Helper.selectNotEmpty(tPassword), Helper.selectNotEmpty(tPasswordRepeat)))
            {
                setShortMessage(R.string.textShortMessageUserProfilePasswordMismatch);
                return false;
            }

            CompoundButton tProfileGender = (CompoundButton) tFrame.findViewById(R.id.myklackProfileGender);
            if (tProfileGender != null)
                tEditUserProfile.setIsMale(tProfileGender.isChecked() ? "1" : "0");

            TextView tProfileFirstName = (TextView) tFrame.findViewById(R.id.myklackProfileFirstName);
            if (tProfileFirstName != null)
                tEditUserProfile.setFirstName(tProfileFirstName.getText().toString());

            TextView tProfileLastName = (TextView) tFrame.findViewById(R.id.myklackProfileLastName);
            if (tProfileLastName != null)
                tEditUserProfile.setLastName(tProfileLastName.getText().toString());

            TextView tProfileAddress = (TextView) tFrame.findViewById(R.id.myklackProfileAddress);
            if (tProfileAddress != null)
                tEditUserProfile.setAddress(tProfileAddress.getText().toString());

            TextView tProfileZip = (TextView) tFrame.findViewById(R.id.myklackProfileZip);
            if (tProfileZip != null)
                tEditUserProfile.setZip(tProfileZip.getText().toString());

            TextView tProfileCity = (TextView) tFrame.findViewById(R.id.myklackProfileCity);
            if (tProfileCity != null)
                tEditUserProfile.setCity(tProfileCity.getText().toString());

            TextView tProfilePhone = (TextView) tFrame.findViewById(R.id.myklackProfilePhone);
            if (tProfilePhone != null)
                tEditUserProfile.setPhone(tProfilePhone.getText().toString());

            TextView tProfileBirthday = (TextView) tFrame.findViewById(R.id.myklackProfileBirthday);
            if (tProfileBirthday != null)
                tEditUserProfile.setBirthday(tProfileBirthday.getText().toString());
        }
        return true;
    }

    /**
     * Behandelt das <code>onClick</code> Ereignis des Profil-Speichern Buttons.
     *
     * @param theButton referenzierter Button
     */
    public void onProfileSubmit(View theButton)
    {
        // Removes any message from an earlier attempt before a new mismatch message may be set.
        clearShortMessage();

        // The save screen starts only when the form was accepted; its outcome comes back to
        // onActivityResult under REQUEST_CODE_SAVE_PROFILE.
        if (updateEditUserProfile())
        {
            Intent tIntent = SaveSettingsProgressActivity.createIntent(this, false, true);
            if (tIntent != null)
                startActivityForResult(tIntent, REQUEST_CODE_SAVE_PROFILE);
        }
    }

    /**
     * Behandelt das Ergebnis eines gestarten Activity Intents.
     * Beim Request Code {@link #REQUEST_CODE_SAVE_PROFILE} wird
     * {@link #onHandleSaveProfileResult} aufgerufen.
     *
     * @param theRequestCode Request Code
     * @param theResultCode  Result Code
     * @param theData        Result-Daten
     */
    @Override
    protected void onActivityResult(int theRequestCode, int theResultCode, Intent theData)
    {
        // The save result is handled here before the base class receives the same result.
        if (theRequestCode == REQUEST_CODE_SAVE_PROFILE)
            onHandleSaveProfileResult(theResultCode, theData);

        super.onActivityResult(theRequestCode, theResultCode, theData);
    }

    /**
     * Behandelt das Ergebnis von {@link SaveSettingsProgressActivity}
     * in {@link #onActivityResult}, welches über den StartActivity-Aufruf
     * in {@link #onProfileSubmit} festgelegt wurde.
     * <br/>
     * Bei {@link android.app.Activity#RESULT_OK} wird die {@link EditUserProfile}
     * in die {@link Session} übernommen und eine Erfolgsmeldung gesetzt, ansonsten
     * wird eine Fehlermeldung gesetzt.
     *
     * @param theResultCode Result Code
     * @param theData       Result-Daten
     */
    private void onHandleSaveProfileResult(int theResultCode, Intent theData)
    {
        if (theResultCode == RESULT_OK)
        {
            // Commits the session's edited profile and drops the displayed reference. The next
            // onRefresh then treats the session profile as new, rewrites every field and empties
            // both password fields.
            getSession().commitEditUserProfile();
            aEditUserProfile = null;
            // Both outcomes pass the activity's own intent along with the message.
            setShortMessage(getIntent(), R.string.textShortMessageSaveChangesSuccess);
        }
        else
        {
            setShortMessage(getIntent(), R.string.textShortMessageSaveChangesFailed);
        }
    }

    /**
     * In der Tablet-Version ist das Navigation Top Menu nicht vorhanden.
     * @return immer <b>-1</b>
     */
    @Override
    protected int getNavigationTopLayoutId()
    {
        return -1;
    }

    /**
     * Den Activity Request Code für das Speichern des Benutzerprofils.
     */
    private static final int REQUEST_CODE_SAVE_PROFILE = 6;

    /**
     * Erster Activity Request Code.
     */
    private static final int REQUEST_CODE_FIRST = 5;
    /**
     * Letzter Activity Request Code.
     */
    static final int REQUEST_CODE_LAST = 6;

}

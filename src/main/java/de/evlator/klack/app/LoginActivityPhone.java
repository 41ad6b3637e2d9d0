/*
 * Shows the login screen: it fills in the username from the session, masks a stored password
 * behind a fixed placeholder, and sets the terms and privacy texts as HTML. The static
 * createIntent methods send callers here only when no session exists, and they carry the intended
 * next screen along as an extra. Starting any activity from here closes this one, except for the
 * login progress, register progress and in-app browser screens.
 */
package de.evlator.klack.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import de.evlator.gong.app.LoginProgressActivity;
import de.evlator.gong.app.RegisterProgressActivity;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.klack.model.session.Session;
import de.evlator.ui.util.TextWatcherAdapter;
import de.evlator.util.Helper;
import de.jalvevia.R;

public class LoginActivityPhone extends AbstractKlackActivityPhone {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupLayout(R.layout.navigation_top_default_2016, R.layout.navigation_top_login, -1, -1, -1, R.layout.mainframe_login);

		View programFilterView = findViewById(R.id.btn_program_filter);
		if (programFilterView != null) {
			programFilterView.setVisibility(View.GONE);
		}

		setNavigationItemSelected(getCurrentKlackView(), true, true);
		setPrimaryTitle("Tele-Login");

		View view = findViewById(R.id.login_text_agb);
		if (view != null) {
			((TextView) view).setText(Html.fromHtml(getString(R.string.profile_agb_text2, "AGB")));
		}

		view = findViewById(R.id.login_text_privacy);
		if (view instanceof TextView) {
			((TextView) view).setText(Html.fromHtml(getString(R.string.profile_privacy_text, "Datenschutzerklärung")));
		}

		fill(findViewById(R.id.subframe_login));

		trackPageView("/Login/");
		oewaContentPage("Community/ForenUndChats/ForenUndBoards/tele.at", "/Login/");
	}

	@Override
	public KlackViewEnum getCurrentKlackView() {
		return KlackViewEnum.login;
	}

	/**
	 * A null username or password is replaced by an empty string. The real password is never put
	 * in the field; only the placeholder appears, and only when a password is stored.
	 */
	private void fill(View view) {
		((TextView) view.findViewById(R.id.myklackLoginUsername)).setText(Helper.selectNotNull(new CharSequence[]{Session.getInstance().getUsername(), ""}));
		// Passwort nicht einblenden
		if (Helper.selectNotNull(new CharSequence[]{Session.getInstance().getPassword(), ""}).length()>0) {
			TextView textView = (TextView) view.findViewById(R.id.myklackLoginPassword);
			textView.setText("0123456789");
			textView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				private TextWatcher aTextWatcher;

				@Override
				public void onFocusChange(final View view, boolean hasFocus) {
					// Leaving the field detaches the watcher and puts the placeholder back, unless
					// the user has typed in the meantime.
					if (!hasFocus) {
						if (aTextWatcher != null) ((TextView) view).removeTextChangedListener(aTextWatcher);
						if (aHasOldPassword) ((TextView) view).setText("0123456789");
						
					}
					else if (aHasOldPassword) {
						((TextView) view).setText("");
						
						// Gaining focus clears the placeholder. The watcher is built once per
						// listener and attached again on each focus.
						if (aTextWatcher == null) {
							aTextWatcher = new TextWatcherAdapter() {
								@Override
								public void beforeTextChanged(CharSequence s, int start, int count, int after) {
									final TextView textView = ((TextView) view);
									// The first edit ends placeholder mode for good: the watcher
									// and the focus listener are removed and aHasOldPassword is
									// cleared, so later focus changes leave the typed text alone.
									textView.removeTextChangedListener(this);
									textView.setOnFocusChangeListener(null);
									aHasOldPassword = false;
								}
							};
						}
						
						((TextView) view).addTextChangedListener(aTextWatcher);
					}
				}
			});
			aHasOldPassword = true;
		}
	}
	
	static Intent createIntent(Context context) {
		return createIntent(context, (Intent) null);
	}
	static Intent createIntent(Context context, Intent intent) {
		// With a session the given intent is returned unchanged, which for the one-argument form
		// is null.
		if (AbstractSession.getInstance().hasSession()) return intent;
		final Intent loginIntent = createIntent(context, LoginActivityPhone.class);
		if (intent != null) {
			// The target intent and any klackview int it holds are copied into extras under
			// loginTarget and klackview.
			loginIntent.putExtra("loginTarget", intent);
			if (intent.hasExtra("klackview")) loginIntent.putExtra("klackview", intent.getIntExtra("klackview", -1));
		}
		
		return loginIntent;
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
		final ComponentName cn = intent.getComponent();
		boolean result = true;
		if (cn != null) {
			// An intent without an explicit component counts as allowed and keeps this activity
			// open.
			result = LoginProgressActivity.class.getName().equals(cn.getClassName())
							 || RegisterProgressActivity.class.getName().equals(cn.getClassName())
							 || InAppBrowserActivity.class.getName().equals(cn.getClassName());
		}
		// finish() only schedules the close, so the start below still runs.
		if (!result) finish();
		super.startActivityForResult(intent, requestCode, options);
	}
}

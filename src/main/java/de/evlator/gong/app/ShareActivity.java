/*
 * Shows a share popup that offers Facebook, Twitter, Google+, WhatsApp, email and the system
 * chooser, and posts a text passed in through the intent extras built by createIntent. onCreate
 * inflates a layout for the current theme and calls one connect method per button, which reveals
 * or hides that button depending on whether a matching app can be resolved. The onSelect handlers
 * either hand the text straight to another app through an intent and close, or switch to an editor
 * layout and record the chosen service in aIdHint, which onSendPost later uses to pick the sender.
 * The Twitter path keeps its OAuth token in the private preferences file named twitter, which is
 * shared by sendTwitter, updateLoginLogout, onSendLogout and finish.
 */
package de.evlator.gong.app;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.neovisionaries.android.twitter.TwitterOAuthView;

import de.evlator.graphics.ScaleFitDrawable;
import de.evlator.teleepg.base.R;
import de.evlator.ui.ShareFacebookDialogFragment;
import de.evlator.util.Helper;
import de.evlator.util.Log;

import twitter4j.AsyncTwitter;
import twitter4j.AsyncTwitterFactory;
import twitter4j.Status;
import twitter4j.TwitterAdapter;
import twitter4j.TwitterException;
import twitter4j.TwitterMethod;
import twitter4j.auth.AccessToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public final class ShareActivity extends AbstractDialogActivity
{
	private static final int	ID_PROGRESS		= 12345;

	/**
	 * view Id of the dialog clicked
	 */
	private int					aIdHint			= -1;
	/**
	 * Set in sendTwitter as the inverse of the remember-login checkbox; when true, finish deletes
	 * the stored Twitter credentials.
	 */
	private boolean				aRemoveLogin;
	/**
	 * Text that is sent; it is filled either by onSendPost from the editor or by an onSelect
	 * handler from the intent extras, so each sender must run after one of these has set it.
	 */
	private String				postMessage;
	/**
	 * Title and picture URL are filled only by onSelectFacebook and read only by sendFacebookNG.
	 */
	private String				aTitle;
	private String				aImageUrl;

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		// The layout choice below compares the application's current theme with R.style.Theme, so
		// the dark and white popups stay in step with the theme chosen in setMainTheme.
		super.onCreate(savedInstanceState);

		setCancelable(true);

		// set content view for the popup
		if (R.style.Theme == AbstractApplication.getCurrentTheme())
			setContentView(R.layout.popup_share);
		else
			setContentView(R.layout.popup_share_theme_white);

		// check which sharing is possible
		connectFacebook();
		// Each connect method looks up its own button by id and returns early when the layout has
		// no such view, so layouts may leave out any button.
		connectTwitter();
		connectGooglePlus();
		connectWhatsApp();
		connectEmail();
		connectDevice();
	}

	@Override
	protected void setMainTheme()
	{
		// set theme for the dialog
		if (R.style.Theme == AbstractApplication.getCurrentTheme())
			setTheme(R.style.Theme_Dialog_Share);
		else
			setTheme(R.style.Theme_light_Dialog);
	}

	/**
	 * Shows the Facebook button only if the package com.facebook.katana is installed;
	 * getApplicationInfo throws for a missing package, and the catch then falls through to hiding
	 * the button.
	 */
	private void connectFacebook()
	{
		final View v = findViewById(R.id.popupdialog_share_facebook);
		if (v == null)
			return;

		// check if facebook is installed
		try {
			if (getPackageManager().getApplicationInfo("com.facebook.katana", 0) != null) {
				if (v instanceof TextView) {
					// Copies the button's left compound drawable through its constant state and
					// rescales it into a square of 48 density-independent pixels, e.g. 96 by 96
					// pixels at density 2.0 or 72 by 72 at density 1.5.
					final Drawable drawable = ((TextView) v).getCompoundDrawables()[0].getConstantState()
							.newDrawable(getResources());
					final ScaleFitDrawable resSized = new ScaleFitDrawable(drawable, false, 0);
					resSized.setBounds(0, 0, Math.round(48 * getResources().getDisplayMetrics().density),
							Math.round(48 * getResources().getDisplayMetrics().density));
					((TextView) v).setCompoundDrawables(resSized, null, null, null);
				}

				// Returning here skips the GONE below, which is reached both when the package is
				// missing and when any step above throws.
				v.setVisibility(View.VISIBLE);
				return;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

		// if not installed disable Facebook support
		v.setVisibility(View.GONE);
	}

	/**
	 * Unlike the other connect methods, this one performs no install check: Twitter posts go
	 * through the twitter4j API from inside this activity, so the button is shown whenever it
	 * exists and only its icon is rescaled.
	 */
	private void connectTwitter()
	{
		final View v = findViewById(R.id.popupdialog_share_twitter);
		if (v == null)
			return;

		if (v instanceof TextView) {
			final Drawable drawable = ((TextView) v).getCompoundDrawables()[0].getConstantState()
					.newDrawable(getResources());
			final ScaleFitDrawable resSized = new ScaleFitDrawable(drawable, false, 0);
			resSized.setBounds(0, 0, Math.round(48 * getResources().getDisplayMetrics().density),
					Math.round(48 * getResources().getDisplayMetrics().density));
			((TextView) v).setCompoundDrawables(resSized, null, null, null);
		}

		v.setVisibility(View.VISIBLE);
		return;
	}

	/**
	 * Probes for an activity of the Google+ package that accepts a plain-text ACTION_SEND; when
	 * none resolves, the method returns without touching the view, so the button keeps the
	 * visibility set in the layout.
	 */
	private void connectGooglePlus()
	{
		// check if google+ is installed
		//get the main view
		final View v = findViewById(R.id.popupdialog_share_googleplus);
		if (v == null)
			return;

		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setPackage("com.google.android.apps.plus");
		intent.setType("text/plain");

		final ResolveInfo ri = getPackageManager().resolveActivity(intent, 0);
		if (ri == null) // no app found to publish
			return;

		// Uses the resolved activity's own icon, either directly in an ImageView or scaled to 48
		// dp as the left compound drawable of a TextView.
		if (v instanceof ImageView) {
			((ImageView) v).setImageDrawable(ri.loadIcon(getPackageManager()));
		} else if (v instanceof TextView) {
			final ScaleFitDrawable resSized = new ScaleFitDrawable(ri.loadIcon(getPackageManager()), false, 0);
			resSized.setBounds(0, 0, Math.round(48 * getResources().getDisplayMetrics().density),
					Math.round(48 * getResources().getDisplayMetrics().density));
			((TextView) v).setCompoundDrawables(resSized, null, null, null);
		}
		//make the view visible
		v.setVisibility(View.VISIBLE);
	}

	/**
	 * Same probe as connectGooglePlus, but for the WhatsApp package; the icon shown is the one the
	 * package manager returns for the resolved activity.
	 */
	private void connectWhatsApp()
	{
		//get the main view
		final View v = findViewById(R.id.popupdialog_share_whatsapp);
		if (v == null)
			return;

		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setPackage("com.whatsapp");
		intent.setType("text/plain");

		//check if we have an app for action
		final ResolveInfo ri = getPackageManager().resolveActivity(intent, 0);
		if (ri == null) // no app found to publish
			return;

		if (v instanceof ImageView) {
			((ImageView) v).setImageDrawable(ri.loadIcon(getPackageManager()));
		} else if (v instanceof TextView) {
			final ScaleFitDrawable resSized = new ScaleFitDrawable(ri.loadIcon(getPackageManager()), false, 0);
			resSized.setBounds(0, 0, Math.round(48 * getResources().getDisplayMetrics().density),
					Math.round(48 * getResources().getDisplayMetrics().density));
			((TextView) v).setCompoundDrawables(resSized, null, null, null);
		}

		//make the view visible
		v.setVisibility(View.VISIBLE);
	}

	/**
	 * Resolves a viewer for an empty mailto URI, the same kind of intent that sendEmail and
	 * onSelectEmail later start; if nothing resolves, the button keeps its layout visibility.
	 */
	private void connectEmail()
	{
		final View v = findViewById(R.id.popupdialog_share_email);
		if (v == null)
			return;

		// check if exist a email app and enable support
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:"));
		if (getPackageManager().resolveActivity(intent, 0) == null)
			return;

		if (v instanceof TextView) {
			final Drawable drawable = ((TextView) v).getCompoundDrawables()[0].getConstantState()
					.newDrawable(getResources());
			final ScaleFitDrawable resSized = new ScaleFitDrawable(drawable, false, 0);
			resSized.setBounds(0, 0, Math.round(48 * getResources().getDisplayMetrics().density),
					Math.round(48 * getResources().getDisplayMetrics().density));
			((TextView) v).setCompoundDrawables(resSized, null, null, null);
		}
		v.setVisibility(View.VISIBLE);
	}

	/**
	 * Enables the generic share button whenever any app handles a plain-text ACTION_SEND; no icon
	 * is changed here.
	 */
	private void connectDevice()
	{
		final View v = findViewById(R.id.popupdialog_share_device);
		if (v == null)
			return;

		final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");

		final PackageManager pm = getPackageManager();

		// check if exist a device share app and enable support
		final ResolveInfo ri = pm.resolveActivity(intent, 0);
		if (ri == null)
			return;

		v.setVisibility(View.VISIBLE);
	}

	/**
	 * The lifecycle overrides below only delegate, so postMessage, aIdHint and the other fields
	 * are not written to the saved state.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	/**
	 * The extra keys title, text, shortText and picUrl set here are the ones the onSelect handlers
	 * read back through getIntent; setPackage limits the intent to this application.
	 */
	public static Intent createIntent(final Context context, final String title, final String text,
			final String shortText, final String picUrl)
	{
		final Intent intent = new Intent(context, ShareActivity.class);
		intent.setPackage(context.getPackageName());
		intent.putExtra("title", title);
		intent.putExtra("text", text);
		intent.putExtra("shortText", shortText);
		intent.putExtra("picUrl", picUrl);

		return intent;
	}

	/*
	 * implement Handler methods for different social media
	 */

	/**
	 * reads the message text from the editor, afterwards the selected social media is called to
	 * send the postMessage to the right recipient
	 */
	public void onSendPost(final View placeholder)
	{
		// The trimmed editor text replaces any value set earlier; if aIdHint is still -1 or
		// matches none of the ids below, nothing is sent.
		postMessage = ((EditText) findViewById(R.id.popupdialog_share_text)).getText().toString().trim();

		// send the message to the right social media
		if (aIdHint == R.id.popupdialog_share_facebook)
			sendFacebookSimple();
		else if (aIdHint == R.id.popupdialog_share_twitter)
			sendTwitter();
		else if (aIdHint == R.id.popupdialog_share_email)
			sendEmail();
		else if (aIdHint == R.id.popupdialog_share_whatsapp)
			sendWhatsApp();
	}

	/**
	 * send message to Facebook via the share dialog fragment
	 */
	private void sendFacebookNG()
	{
		// Hands the same fields filled by onSelectFacebook to the dialog fragment and shows it
		// under a fixed tag.
		final FragmentManager fm = getSupportFragmentManager();
		ShareFacebookDialogFragment dialog = ShareFacebookDialogFragment.getInstance("Facebook", aTitle, postMessage,
				aImageUrl);
		dialog.show(fm, "FACEBOOK_SHARE_DIALOG_FRAGMENT");
	}

	/**
	 * send message to Facebook via intent if Facebook is installed on device
	 */
	private void sendFacebookSimple()
	{
		// Create the new Intent using the 'Send' action.
		final String text = postMessage + "\n\ntele Android " + (AbstractApplication.isTabletApp(this) ? "Tablet" : "Phone")
				+ " App (" + AbstractApplication.getAppVersion(this) + ")";
		// The sent text is the message followed by a blank line and an app signature, e.g. message
		// Hallo on a phone with version 3.1 becomes Hallo, two newlines, tele Android Phone App
		// (3.1).
		final Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.setPackage("com.facebook.katana");
		share.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
		share.putExtra(Intent.EXTRA_TEXT, text);

		// Broadcast the Intent.
		try {
			// finish runs only after startActivity returned without throwing, so the popup stays
			// open with a toast when the target app cannot be started.
			startActivity(share);
			finish(); // close the dialog
		} catch (final ActivityNotFoundException e) {
			Log.e(this, e);
			Toast.makeText(this, "Nachricht konnte nicht an Facebook gesandt werden.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * send message to Twitter
	 */
	private void sendTwitter()
	{
		// Check if login is necessary, otherwise show progress and send the message.
		final SharedPreferences pref = getSharedPreferences("twitter", MODE_PRIVATE);
		// With no stored token pair, an OAuth login dialog is shown first; its success listener
		// stores the token and calls sendTwitter again, which then takes the else branch and
		// posts.
		if (!pref.contains("token") || !pref.contains("tokenSecret")) {
			// build dialog to display twitter login interface
			final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
			final FrameLayout bg = new FrameLayout(this);
			final TwitterOAuthView twitter = new TwitterOAuthView(this);
			twitter.clearCache(false);
			final WebSettings settings = twitter.getSettings();
			settings.setBuiltInZoomControls(false);
			settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			settings.setSaveFormData(false);
			// The call is wrapped because setSavePassword can throw on some platform versions; any
			// failure is ignored so the login can still go on.
			try {
				settings.setSavePassword(false);
			} catch (Throwable e) {
			}
			twitter.loadUrl("about:blank");
			bg.addView(twitter, FrameLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			twitter.start(getString(R.string.twitter_key), getString(R.string.twitter_secret),
					getString(R.string.twitter_callback), true, new TwitterOAuthView.Listener()
					{
						@Override
						public void onSuccess(final TwitterOAuthView v, final AccessToken accessToken)
						{
							// Writes the same three preference keys that updateLoginLogout,
							// onSendLogout and finish read or remove; screenName is stored only
							// when non-empty, so updateLoginLogout shows not-logged-in when the
							// service returned no name.
							final Context context = v.getContext();
							final SharedPreferences pref = context.getSharedPreferences("twitter", MODE_PRIVATE);
							final SharedPreferences.Editor editor = pref.edit();
							editor.putString("token", accessToken.getToken()).putString("tokenSecret",
									accessToken.getTokenSecret());
							if (accessToken.getScreenName() != null && accessToken.getScreenName().length() > 0)
								editor.putString("screenName", accessToken.getScreenName());
							editor.apply();
							// The dismiss and the recursive send are moved to the UI thread
							// because they touch the dialog and the activity's views.
							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									dialog.dismiss();
									sendTwitter();
								}
							});
						}

						@Override
						public void onFailure(final TwitterOAuthView v, final TwitterOAuthView.Result result)
						{
							// A failed login only closes the dialog; the popup remains open so the
							// user can try again.
							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									dialog.dismiss();
								}
							});
						}
					});
			dialog.setContentView(bg);
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			// Dismissing and cancelling both stop the page, load a blank one and clear history, so
			// the login page does not stay loaded in the view.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(final DialogInterface dialogInterface)
				{
					twitter.stopLoading();
					twitter.loadUrl("about:blank");
					twitter.clearHistory();
				}
			});
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(final DialogInterface dialogInterface)
				{
					twitter.stopLoading();
					twitter.loadUrl("about:blank");
					twitter.clearHistory();
				}
			});
			dialog.show();
		} else {
			// send twitter message
			final String consumerKey = getString(R.string.twitter_key);
			final String consumerSecret = getString(R.string.twitter_secret);
			final ConfigurationBuilder confbuilder = new ConfigurationBuilder();
			confbuilder.setOAuthConsumerKey(consumerKey);
			confbuilder.setOAuthConsumerSecret(consumerSecret);
			// Use configuration
			final Configuration conf = confbuilder.build();
			// Create AsyncTwitter object from AsyncTwitterFactory.
			final AsyncTwitterFactory factory = new AsyncTwitterFactory(conf);
			// Builds an AsyncTwitter from the app's consumer key and secret plus the stored token
			// pair; callbacks arrive on the listener below, not as return values.
			final AccessToken token = new AccessToken(pref.getString("token", ""), pref.getString("tokenSecret", ""));
			final AsyncTwitter twitter = factory.getInstance(token);
			// Add listener to Async Twitter object.

			// Async Twitter basic listener.
			twitter.addListener(new TwitterAdapter()
			{
				// Becomes true once the access-token step succeeded, which lets onException tell a
				// login failure from a posting failure.
				boolean	gotAccess	= false;

				@Override
				public void gotOAuthAccessToken(final AccessToken accessToken)
				{
					// The token returned by the service overwrites the stored pair before the
					// status update is started, so the post is chained behind the token step.
					gotAccess = true;
					final SharedPreferences pref = getSharedPreferences("twitter", MODE_PRIVATE);
					final SharedPreferences.Editor editor = pref.edit();
					editor.putString("token", accessToken.getToken()).putString("tokenSecret",
							accessToken.getTokenSecret());
					if (accessToken.getScreenName() != null && accessToken.getScreenName().length() > 0)
						editor.putString("screenName", accessToken.getScreenName());
					editor.apply();
					twitter.updateStatus("" + postMessage);
				}

				@Override
				public void updatedStatus(final Status status)
				{
					// Both the success and the exception path end in finish, so the popup closes
					// and, if required, the stored login is removed there.
					showMessage("Text wurde versendet.");
					finish(); // close the dialog
				}

				@Override
				public void onException(final TwitterException e, final TwitterMethod method)
				{
					// Network problems are checked first, then failures before access was granted,
					// then the special error code 187 on a status update; everything else gets the
					// generic send-error message and is logged.
					if (e.isCausedByNetworkIssue())
						showMessage("Es ist ein Netzwerkfehler aufgetreten.");
					else if (!gotAccess) {
						showMessage("Es ist ein Fehler beim Einloggen aufgetreten.");
						Log.e(this, "" + method, e);
					} else if (TwitterMethod.UPDATE_STATUS.equals(method) && e.getErrorCode() == 187)
						showMessage("Nachricht ist bereits vorhanden.");
					else {
						showMessage("Es ist ein Fehler beim Versenden der Nachricht aufgetreten.");
						Log.e(this, "" + method, e);
					}

					finish(); // close the dialog
				}
			});

			// Set remember login setting
			final View w = findViewById(R.id.popupdialog_share_remember_login);
			// An unchecked box marks the login for removal in finish; a checked box stores
			// rememberLogin true, which onSelectTwitter uses to preset the box next time.
			if (w instanceof CompoundButton) {
				aRemoveLogin = !((CompoundButton) w).isChecked();
				if (!aRemoveLogin)
					pref.edit().putBoolean("rememberLogin", true).apply();
			}

			// Show the progress layout.
			setContentView(R.layout.progress);
			// Start asynchronous processing.
			twitter.getOAuthAccessTokenAsync();
		}
	}

	/**
	 * send message to Google+
	 */
	private void sendGooglePlus()
	{
		// Create the new Intent using the 'Send' action.
		final String text = postMessage + "\n\ntele Android " + (AbstractApplication.isTabletApp(this) ? "Tablet" : "Phone")
				+ " App (" + AbstractApplication.getAppVersion(this) + ")";
		// Builds the same signed text as sendFacebookSimple and targets the Google+ package
		// directly; the toast explains failure when that package cannot take the intent.
		final Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.setPackage("com.google.android.apps.plus");
		share.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
		share.putExtra(Intent.EXTRA_TEXT, text);

		// Broadcast the Intent.
		try {
			startActivity(share);
			finish(); // close the dialog
		} catch (final ActivityNotFoundException e) {
			Log.e(this, e);
			Toast.makeText(this, "Nachricht konnte nicht an Google+ gesandt werden.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * send message to WhatsApp
	 */
	private void sendWhatsApp()
	{
		// Create the new Intent using the 'Send' action.
		final Intent share = new Intent(Intent.ACTION_SEND);
		// The text and signature are identical to the other intent senders; only the target
		// package and error toast differ.
		share.setPackage("com.whatsapp");
		share.setType("text/plain");
		share.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
		share.putExtra(Intent.EXTRA_TEXT, postMessage + "\n\ntele Android "
				+ (AbstractApplication.isTabletApp(this) ? "Tablet" : "Phone") + " App ("
				+ AbstractApplication.getAppVersion(this) + ")");

		// Broadcast the Intent.
		try {
			startActivity(share);
			finish(); // close the dialog
		} catch (final ActivityNotFoundException e) {
			Log.e(this, e);
			Toast.makeText(this, "Nachricht konnte nicht an WhatsApp gesandt werden.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * send message as email
	 */
	private void sendEmail()
	{
		// Create the new Intent using the 'View' action.
		try {
			// The subject is written pre-encoded with %20 for spaces, while the user text is
			// passed through Uri.encode so characters like ampersand or newlines do not break the
			// mailto query.
			String body = postMessage;
			String device = (AbstractApplication.isTabletApp(this) ? "Tablet" : "Phone");

			final Intent share = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:" + "?subject="
					+ "tele%20Android%20" + device + "%20App%20(" + AbstractApplication.getAppVersion(this) + ")"
					+ "&body=" + Uri.encode(body)));
			share.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());

			// Broadcast the Intent.
			startActivity(share);
			finish(); // close the dialog
		} catch (final ActivityNotFoundException e) {
			Log.e(this, e);
			Toast.makeText(this, "Es konnte keine passende App für den E-Mailversand gefunden werden.", Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * The tap action to select the Facebook button
	 */
	public void onSelectFacebook(final View placeholder)
	{
		// Prefers the long text over the short text and sends right away without the editor, so
		// postMessage is set here instead of in onSendPost.
		postMessage = Helper.selectNotEmpty(getIntent().getStringExtra("text"), getIntent().getStringExtra("shortText"));
		aTitle = Helper.selectNotEmpty(getIntent().getStringExtra("title"), null);
		aImageUrl = Helper.selectNotEmpty(getIntent().getStringExtra("picUrl"), null);

		sendFacebookSimple();
	}

	/**
	 * The tap action to select the Twitter button
	 */
	public void onSelectTwitter(final View placeholder)
	{
		// Recording the choice lets onSendPost route to sendTwitter and lets updateLoginLogout,
		// onSendLogout and finish act on Twitter credentials.
		aIdHint = R.id.popupdialog_share_twitter;

		setContentView(View.inflate(this, R.layout.popup_share_specific, null), new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

		// add the selected graphic of the share button to the specific dialog
		((ImageView) findViewById(R.id.popupdialog_share_icon)).setImageResource(R.drawable.share_logo_twitter);

		// Twitter passes the short text first and the long text second, the reverse order of the
		// other handlers.
		final String text = Helper.selectNotEmpty(getIntent().getStringExtra("shortText"),
				getIntent().getStringExtra("text"));

		((EditText) findViewById(R.id.popupdialog_share_text)).setText(text);

		// Must run after the editor layout is set, since the login label it updates exists only
		// there.
		updateLoginLogout();

		// The checkbox is preset from rememberLogin and defaults to checked when the key has never
		// been written.
		final View w = findViewById(R.id.popupdialog_share_remember_login);
		if (w instanceof CompoundButton) {
			final SharedPreferences pref = getSharedPreferences("twitter", MODE_PRIVATE);
			((CompoundButton) w).setChecked(pref.getBoolean("rememberLogin", true));
		}
	}

	/**
	 * The tap action to select the 'share via device' button
	 */
	public void onSelectDevice(final View placeholder)
	{
		// Opens the system chooser with the signed text; the chooser itself is started even if
		// only one app can handle it.
		try {
			final Intent i = new Intent();
			i.setAction(Intent.ACTION_SEND);
			i.putExtra(Intent.EXTRA_TEXT, Helper.selectNotEmpty(getIntent().getStringExtra("text"),
					getIntent().getStringExtra("shortText"))
					+ "\n\ntele Android "
					+ (AbstractApplication.isTabletApp(this) ? "Tablet" : "Phone")
					+ " App ("
					+ AbstractApplication.getAppVersion(this) + ")");
			i.setType("text/plain");
			startActivity(Intent.createChooser(i, "Teilen über:"));
			finish(); // close the dialog
		} catch (final ActivityNotFoundException e) {
			Log.e(this, e);
			Toast.makeText(this, "Es konnte keine passende App für den E-Mailversand gefunden.", Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * The tap action to select the WhatsApp button
	 */
	public void onSelectWhatsApp(final View placeholder)
	{
		// The icon is taken from the button before the layout is swapped, because the button is
		// gone after setContentView.
		aIdHint = R.id.popupdialog_share_whatsapp;

		// extract the selected icon from the share button
		final View image = findViewById(R.id.popupdialog_share_whatsapp);
		Drawable resSized = null;
		if (image instanceof ImageView) {
			final ImageView button = (ImageView) image;
			resSized = button.getDrawable();
			// disable the selected button
			button.setImageDrawable(null);
		} else if (image instanceof TextView) {
			final TextView button = (TextView) image;
			final Drawable[] drawables = button.getCompoundDrawables();
			// Takes the first non-null compound drawable in left, top, right, bottom order, e.g. a
			// button with only a left icon yields slot 0, and removes it from the button before it
			// is placed in the new dialog.
			for (int t = 0; t < drawables.length; t++) {
				if (drawables[t] == null)
					continue;
				resSized = drawables[t];
				// disable the selected button
				drawables[t] = null;
				button.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
				break;
			}
		}

		// Swaps to the editor layout at full size; findViewById calls after this point see only
		// that layout.
		setContentView(View.inflate(this, R.layout.popup_share_specific, null), new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

		// add the selected graphic of the share button to the specific dialog
		((ImageView) findViewById(R.id.popupdialog_share_icon)).setImageDrawable(resSized);

		final String text = Helper.selectNotEmpty(getIntent().getStringExtra("text"),
				getIntent().getStringExtra("shortText"));

		((EditText) findViewById(R.id.popupdialog_share_text)).setText(text);

		// WhatsApp needs no login, so the login label and every child of layout_helper are hidden.
		findViewById(R.id.popupdialog_share_login_logout).setVisibility(View.GONE);
		final ViewGroup helper = (ViewGroup) findViewById(R.id.layout_helper);
		for (int t = 0, m = helper.getChildCount(); t < m; t++)
			helper.getChildAt(t).setVisibility(View.GONE);
	}

	/**
	 * The tap action to select the Google+ button
	 */
	public void onSelectGooglePlus(final View placeholder)
	{
		// Like Facebook, Google+ is sent at once with the long text preferred, skipping the
		// editor.
		postMessage = Helper.selectNotEmpty(getIntent().getStringExtra("text"), getIntent().getStringExtra("shortText"));
		sendGooglePlus();
	}

	/**
	 * The tap action to select the email button
	 */
	public void onSelectEmail(final View placeholder)
	{
		// Create the new Intent using the 'View' action.
		try {
			// The text is signed before encoding; a null title gives an empty subject, otherwise
			// the title is URI-encoded.
			final String body = Helper.selectNotEmpty(getIntent().getStringExtra("text"),
					getIntent().getStringExtra("shortText")) + "\n\ntele Android "
					+ (AbstractApplication.isTabletApp(this) ? "Tablet" : "Phone") + " App ("
					+ AbstractApplication.getAppVersion(this) + ")";

			final Intent share = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:"
					+ "?subject="
					+ (getIntent().getStringExtra("title") == null ? "" : Uri.encode(getIntent().getStringExtra("title")))
					+ "&body="
					+ Uri.encode(body)));
			share.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());

			// Broadcast the Intent.
			startActivity(share);
			finish(); // close the dialog

		} catch (final ActivityNotFoundException e) {
			Log.e(this, e);
			Toast.makeText(this, "Es konnte keine passende App für den E-Mailversand gefunden werden.", Toast.LENGTH_SHORT)
					.show();
		}
	}

	//********************* support for Twitter below ********************************/

	public void updateLoginLogout()
	{
		// Only acts when Twitter was chosen; it shows logged-in with the screen name only when
		// token, secret and screen name are all stored.
		if (aIdHint == R.id.popupdialog_share_twitter) {
			final SharedPreferences pref = getSharedPreferences("twitter", MODE_PRIVATE);
			final TextView view = ((TextView) findViewById(R.id.popupdialog_share_login_logout));
			if (!pref.contains("token") || !pref.contains("tokenSecret") || !pref.contains("screenName"))
				view.setText("Nicht angemeldet");
			else
				view.setText(Html.fromHtml("Angemeldet als<br/><b>" + pref.getString("screenName", "") + "</b>"));
		}
	}

	public void onSendLogout(final View placeholder)
	{
		// Removes all three Twitter keys and then refreshes the label, which then reads not logged
		// in.
		if (aIdHint == R.id.popupdialog_share_twitter)
			getSharedPreferences("twitter", MODE_PRIVATE).edit().remove("token").remove("tokenSecret")
					.remove("screenName").apply();
		updateLoginLogout();
	}

	private void showMessage(final String message)
	{
		// Posted to the UI thread because it is called from twitter4j listener callbacks, which
		// may run on another thread.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(ShareActivity.this, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void finish()
	{
		// Every path that closes the activity through finish passes here; when the remember box
		// was unchecked for a Twitter send, the token is deleted and rememberLogin is set false so
		// the box starts unchecked next time.
		if (aRemoveLogin && aIdHint == R.id.popupdialog_share_twitter)
			getSharedPreferences("twitter", MODE_PRIVATE).edit().remove("token").remove("tokenSecret")
					.remove("screenName").putBoolean("rememberLogin", false).apply();
		super.finish();
	}
	//********************* support for Twitter above ********************************/
}

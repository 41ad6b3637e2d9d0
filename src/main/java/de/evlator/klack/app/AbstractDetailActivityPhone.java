/*
 * Shows a pageable detail view over a list of item ids that are kept in the launching Intent's
 * extras. onRefresh reads the selected id, start time and any cached id list from the intent and
 * fills the AdapterView inside the main frame through the subclass's adapter. When a list URL is
 * present but nothing is cached for it, onRefresh fetches the list as JSON, caches it back into
 * the intent, applies it to the adapter and selects the matching page. A page text shows the
 * position and count and fades out two seconds later through a shared handler. While the list is
 * loading, mLoading makes the remember and calendar clicks return early.
 */
package de.evlator.klack.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.TextView;

import de.evlator.gong.app.RememberProgressActivity;
import de.evlator.gong.app.ShareActivity;
import de.evlator.gong.model.RememberType;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.io.StreamUtil;
import de.evlator.klack.model.AbstractDetailsAdapter;
import de.evlator.klack.ui.AlertInfoDialog;
import de.evlator.net.http.HttpClient;
import de.evlator.net.http.HttpClientTask;
import de.evlator.ui.animation.AlphaAnimationUtils;
import de.evlator.ui.animation.AnimationAdapter;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.Helper;
import de.evlator.util.JSONUtils;
import de.evlator.util.Log;
import de.jalvevia.R;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractDetailActivityPhone extends AbstractKlackActivityPhone {

	/**
	 * Intent extra keys. The three keys with a leading underscore form the cache: the URL the list
	 * came from, and the ids and start times, whose matching indexes belong to the same item.
	 */
	static String EXTRA_DETAILS_ID = "id";
	static String EXTRA_DETAILS_STARTTIME = "startTime";
	static String EXTRA_DETAILS_URL = "url";
	static String EXTRA_DETAILS_CACHE_URL = "_url";
	static String EXTRA_DETAILS_CACHE_IDS = "_ids";
	static String EXTRA_DETAILS_CACHE_STARTTIMES = "_startTimes";

	/**
	 * Created in onCreate and used by onShowText to schedule mHideText.
	 */
	private Handler mHandler;
	/**
	 * True from the start of a refresh that must fetch ids for a URL until the request finishes or
	 * fails.
	 */
	private boolean mLoading;
	private Runnable mHideText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The no-argument Handler binds to the looper of the thread that calls onCreate, the UI
		// thread, so mHideText runs there.
		mHandler = new Handler();
		mHideText = new Runnable() {
			@Override
			public void run() {
				final View titleView = findViewById(R.id.klack_page_text);

				AlphaAnimationUtils.fadeOut(titleView, new AnimationAdapter() {
					@Override
					public void onAnimationEnd(Animation animation) {
						// The view is set to GONE only after the fade ends; onShowText relies on
						// the non-VISIBLE state to fade it in again.
						titleView.setVisibility(View.GONE);
					}
				});
			}
		};
	}

	public abstract void onShareClicked(View view);

	/**
	 * Writes the chosen page's id back into the intent so a later onRefresh keeps that page, then
	 * shows the position text, or the loading text while mLoading is set.
	 */
	@SuppressWarnings("unused")
	public void onDetailPageSelected(AdapterView<?> parent, View view, int position, long id) {
		// Neue ID eintragen.
		getIntent().putExtra(EXTRA_DETAILS_ID, id);

		onShowText(mLoading);
	}

	protected abstract AbstractDetailsAdapter createDetailsAdapter(Context context, long... ids);

	/**
	 * Rebuilds the pager from the intent extras; the same intent serves as input, cache and
	 * selection store across refreshes.
	 */
	@Override
	protected void onRefresh() {
		super.onRefresh();

		// Scan for the required view components.
		final View mainFrame = findViewById(R.id.mainframe);
		final AdapterView adapterView = ViewUtil.findViewByClass(mainFrame, AdapterView.class);

		// Read parameters from Intent.
		final Intent intent = getIntent();
		// -1 stands for "no id" and "no start time" in the checks below.
		final long id = intent.getLongExtra(EXTRA_DETAILS_ID, -1);
		final int startTime = intent.getIntExtra(EXTRA_DETAILS_STARTTIME, -1);
		long[] ids = intent.getLongArrayExtra(EXTRA_DETAILS_CACHE_IDS);

		// Validate cached IDs.
		if (intent.hasExtra(EXTRA_DETAILS_URL) && !intent.getStringExtra(EXTRA_DETAILS_URL).equals(intent.getStringExtra(EXTRA_DETAILS_CACHE_URL))) {
			// The cache belongs to a different URL, or no cache URL exists, so all three cache
			// extras are dropped and the list must be loaded again.
			intent.removeExtra(EXTRA_DETAILS_CACHE_URL);
			intent.removeExtra(EXTRA_DETAILS_CACHE_IDS);
			intent.removeExtra(EXTRA_DETAILS_CACHE_STARTTIMES);

			ids = null;
		}

		// Ensure that the start time is set.
		if (!intent.hasExtra(EXTRA_DETAILS_CACHE_STARTTIMES) && startTime != -1) {
			// With no cached list, a one-entry start time array is stored so the click handlers,
			// which compare the array length with the selected position, still accept position 0.
			intent.putExtra(EXTRA_DETAILS_CACHE_STARTTIMES, new int[] { startTime });
		}

		// The intent extras are already adjusted even when no AdapterView exists.
		if (adapterView == null) {
			return;
		}

		// Update the adapter with the known IDs.
		AbstractDetailsAdapter adapter = (AbstractDetailsAdapter)adapterView.getAdapter();

		if (ids == null) {
			// Wait for IDs to arrive if we have more than one.
			mLoading = intent.hasExtra(EXTRA_DETAILS_URL);

			if (adapter != null) {
				if (id != -1) {
					// Meanwhile the adapter shows just the given id, or nothing when no id was
					// passed.
					adapter.setItems(id);
				} else {
					adapter.setItems();
				}
			} else {
				if (id != -1) {
					adapterView.setAdapter(adapter = createDetailsAdapter(this, id));
				} else {
					adapterView.setAdapter(adapter = createDetailsAdapter(this));
				}
			}
		} else {
			if (adapter != null) {
				adapter.setItems(ids);
			} else {
				adapterView.setAdapter(adapter = createDetailsAdapter(this, ids));
			}
		}

		if (ids != null) {
			// Selects the page whose id matches; if the id is not in the list, the selection stays
			// as it is. Without an id, the first page is selected.
			if (id != -1) {
				// Validate position.
				for (int i = 0; i < ids.length; i++) {
					if (ids[i] == id) {
						if (adapterView.getSelectedItemPosition() != i) {
							adapterView.setSelection(i);
						}

						break;
					}
				}
			} else {
				adapterView.setSelection(0);
			}

			onShowText(false);
			adapter.notifyDataSetChanged();
		} else if (intent.hasExtra(EXTRA_DETAILS_URL)) {
			onShowText(true);

			final String url = intent.getStringExtra(EXTRA_DETAILS_URL);
			final HttpClient client = HttpClient.acquire(this);

			try {
				// Adds format=json with the right separator: "list" becomes "list?format=json",
				// and "list?day=1" becomes "list?day=1&format=json".
				HttpClient.execute(this, url + (url.indexOf('?') != -1 ? "&" : "?") + "format=json", new HttpClientTask() {
					// Set in onProcess and read in onFinish; mPosition stays -1 when no id was
					// given, so onFinish then keeps the current selection.
					private int mPosition = -1;
					private long[] mIds;
					private int[] mStartTimes;

					@Override
					public void onProcess(InputStream inputStream) throws IOException {
						try {
							final JSONArray array = new JSONArray(StreamUtil.getContent(inputStream));
							long[] ids = new long[array.length()];
							int[] times = new int[array.length()];

							for (int i = 0; i < ids.length; i++) {
								final JSONObject item = array.getJSONObject(i);

								ids[i] = JSONUtils.toLong(item, "id");
								times[i] = JSONUtils.toInt(item, "startTime");
							}

							if (id != -1) {
								for (mPosition = 0; mPosition < ids.length; mPosition++) {
									if (ids[mPosition] == id) {
										break;
									}
								}

								// Wenn wir unsere Sendung nicht finden, spielen wir sie einfach als erstes aus.
								if (mPosition == ids.length) {
									mPosition = 0;
									ids = Helper.resizeFromRight(ids, ids.length + 1);
									ids[0] = id;
									times = Helper.resizeFromRight(times, times.length + 1);
									times[0] = startTime;
								}
							}

							mIds = ids;
							mStartTimes = times;
						} catch (JSONException e) {
							Log.e(this, "", e);
						}
					}

					@Override
					public void onFailure(String message, String description) {
						// The text update is posted with runOnUiThread because it touches views.
						mLoading = false;

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								onShowText(false);
							}
						});
					}

					@Override
					public void onFinish() {
						mLoading = false;

						// mIds is null only when parsing failed; an empty JSON array gives empty,
						// non-null arrays.
						if (mIds != null) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Cache the result.
									final Intent intent = getIntent();

									// Storing the URL with the lists lets the next onRefresh for
									// the same URL skip the request.
									intent.putExtra(EXTRA_DETAILS_CACHE_URL, url);
									intent.putExtra(EXTRA_DETAILS_CACHE_IDS, mIds);
									intent.putExtra(EXTRA_DETAILS_CACHE_STARTTIMES, mStartTimes);

									// Apply result to adapter.
									((AbstractDetailsAdapter)adapterView.getAdapter()).setItems(mIds);

									// mPosition is -1 when no id was given, and then the adapter's
									// current selection is kept.
									if (mPosition != -1) {
										adapterView.setSelection(mPosition);
									}

									onShowText(false);
								}
							});
						} else {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									onShowText(false);
								}
							});
						}
					}
				}, client, 0);
			} finally {
				HttpClient.release();
			}
		} else {
			onShowText(false);
			adapter.notifyDataSetChanged();
		}

		if (id != -1) {
			// Passes the id through onDetailPageSelected so it is written back and the text is
			// shown. The position argument is not used there.
			onDetailPageSelected(adapterView, null, 0, id);
		}
	}

	/**
	 * With wait set, shows the loading text and cancels any pending hide. Otherwise it shows the
	 * one-based position and count, for example selected position 2 of 10 gives "3 / 10", and
	 * hides the text 2000 ms later. A hidden text is made visible and faded in.
	 */
	protected void onShowText(boolean wait) {
		final TextView titleView = (TextView) findViewById(R.id.klack_page_text);

		if (titleView != null) {
			final AdapterView<?> adapterView = ViewUtil.findViewByClass(findViewById(R.id.mainframe), AdapterView.class);

			if (wait) {
				titleView.setText("Liste wird geladen...");
			} else {
				titleView.setText(((adapterView.getSelectedItemPosition()+1) + " / " + adapterView.getCount()));
			}

			if (titleView.getVisibility() != View.VISIBLE) {
				titleView.setVisibility(View.VISIBLE);
				AlphaAnimationUtils.fadeIn(titleView, null);
			}

			// Removing the pending hide first means only the latest call's timer counts, so quick
			// page changes keep the text visible until two seconds after the last one.
			mHandler.removeCallbacks(mHideText);

			if (!wait) {
				mHandler.postDelayed(mHideText, 2000);
			}
		}
	}

	public void onTVPlanerClicked(final View view) {
		// Ignored while loading, without an AdapterView or a selection, or when no start time
		// exists for the selected position.
		if (mLoading) {
			return;
		}

		final View mainFrame = findViewById(R.id.mainframe);
		final AdapterView<?> adapterView = ViewUtil.findViewByClass(mainFrame, AdapterView.class);

		if (adapterView == null) {
			return;
		}

		final int selectedPosition = adapterView.getSelectedItemPosition();
		final Intent intent;

		if (selectedPosition < 0) {
			return;
		}

		final int[] startTimes = getIntent().getIntArrayExtra(EXTRA_DETAILS_CACHE_STARTTIMES);

		if (startTimes == null || startTimes.length <= selectedPosition) {
			return;
		}

		hideFloating();

		// A selected button means the item is already remembered, so the intent uses DontRemember
		// for the selected item id.
		if (view.isSelected()) {
			intent = RememberProgressActivity.createIntent(this, adapterView.getSelectedItemId(), RememberType.DontRemember);
		} else {
			// "NOTHING" is the default and means no remember type has been stored yet.
			final String setting = getSharedPreferences("remember_prop", Context.MODE_PRIVATE).getString("remember_time", "NOTHING");
			final RememberType defaultType = RememberType.RememberWithNotificationAtBegin;

			// Wenn ein Tag gesetzt wurde, dann die spezielle Sendung merken und nicht die Sendungsgruppe.
			final Object tag = view.getTag();

			if (!setting.equals("NOTHING")) {
				// Einstellung vom letzten mal verwenden statt Default.
				final RememberType lastType = RememberType.valueByText(setting);

				// A BroadcastNG tag remembers that single broadcast; otherwise the selected item
				// id is used.
				if (tag != null && tag instanceof BroadcastNG) {
					intent = RememberProgressActivity.createIntent(this, (BroadcastNG) tag, lastType);
				} else {
					intent = RememberProgressActivity.createIntent(this, adapterView.getSelectedItemId(), lastType);
				}
			} else {
				// Der nutzer benutzt das erste mal die Erinnerungsfunktion. Deshalb die Info anzeigen.
				final AlertInfoDialog dialog = new AlertInfoDialog(this, getThemeDialogResId());

				// On first use an info dialog is shown, and remembering starts only from its
				// dismiss listener with the default type.
				dialog.show();
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						if (tag != null && tag instanceof BroadcastNG) {
							final BroadcastNG item = (BroadcastNG) tag;

							AbstractDetailActivityPhone.this.startRemember(item, defaultType, -1L);
						} else {
							AbstractDetailActivityPhone.this.startRemember(null, defaultType, adapterView.getSelectedItemId());
						}
					}
				});

				// Speichern.
				getSharedPreferences("remember_prop", Context.MODE_PRIVATE).edit().putString("remember_time", defaultType.toString()).apply();

				// The preference is saved right away, so later clicks skip the dialog; the method
				// returns because the dismiss listener starts the activity.
				return;
			}
		}

		if (intent != null) {
			// Request code 5 has the same value as REQUEST_CODE_REMEMBER in
			// AbstractTeleBaseActivity.
			startActivityForResult(intent, 5);
		}
	}

	public void onCalendarClicked(final View view) {
		// Applies the same guards as onTVPlanerClicked and also needs API level 14 or higher, then
		// hands the selected item id to onCalendarClicked(long).
		if (mLoading || Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			return;
		}

		final View mainFrame = findViewById(R.id.mainframe);
		final AdapterView<?> adapterView = ViewUtil.findViewByClass(mainFrame, AdapterView.class);

		if (adapterView == null) {
			return;
		}

		int selectedPosition = adapterView.getSelectedItemPosition();

		if (selectedPosition < 0) {
			return;
		}

		final int[] startTimes = getIntent().getIntArrayExtra(EXTRA_DETAILS_CACHE_STARTTIMES);

		if (startTimes == null || startTimes.length <= selectedPosition) {
			return;
		}

		hideFloating();

		onCalendarClicked(adapterView.getSelectedItemId());
	}

	/**
	 * A broadcast takes priority; otherwise only a positive group id starts the activity, so the
	 * -1 passed for the broadcast case or a zero id does nothing.
	 */
	private void startRemember(BroadcastNG broadcast, RememberType defaultType, long tvProgrammgruppeId) {
		final Intent intent;

		if (broadcast != null) {
			 intent = RememberProgressActivity.createIntent(this, broadcast, defaultType);
		} else if (tvProgrammgruppeId > 0) {
			 intent = RememberProgressActivity.createIntent(this, tvProgrammgruppeId, defaultType);
		} else { return; }

		if (intent != null) {
			startActivityForResult(intent, 5);
		}
	}

	/**
	 * Starts ShareActivity with the given parts and always reports the share as handled.
	 */
	protected boolean onShare(String text, String linkText, String linkEncoded, String tags) {
		startActivity(ShareActivity.createIntent(this, text, linkText, linkEncoded, tags));

		return true;
	}

}

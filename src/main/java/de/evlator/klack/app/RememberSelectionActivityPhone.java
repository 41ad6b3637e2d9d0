/*
 * Shows a cancelable dialog that lists every RememberType for one broadcast. The broadcast's id,
 * start time and optional details travel as intent extras built by the createIntent factories.
 * Rows whose reminder moment has already passed are disabled, and the list starts at the type
 * WatchItemManager currently holds for the item. A type passed to the instance
 * onRememberTypeSelected goes to RememberProgressActivity, whose result code is mapped to a
 * ModificationResult that may open the system calendar before the result is passed back. The
 * static onRememberTypeSelected applies a type straight from such an intent, without the dialog.
 */
package de.evlator.klack.app;

import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import de.evlator.gong.app.AbstractDialogActivity;
import de.evlator.gong.app.AlarmReceiver;
import de.evlator.gong.app.RememberProgressActivity;
import de.evlator.gong.model.Channel;
import de.evlator.gong.model.ModificationResult;
import de.evlator.gong.model.RememberType;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.gong.model.session.WatchItemManager;
import de.evlator.klack.model.session.Session;
import de.evlator.util.Log;
import de.jalvevia.R;

public class RememberSelectionActivityPhone extends AbstractDialogActivity {

    /**
     * Extra keys shared by the factories, the adapter, the result handler and the static
     * onRememberTypeSelected; the time is an int in epoch seconds, as isEnabled compares it with
     * currentTimeMillis divided by one second.
     */
    private static final String EXTRA_ITEM_TIME = "rememberSelectionTime";
    private static final String EXTRA_ITEM_CHANNEL_ID = "rememberSelectionItemChannelId";
    private static final String EXTRA_ITEM_DURATION = "rememberSelectionDuration";
    private static final String EXTRA_ITEM_TITLE = "rememberSelectionItemTitle";
    private static final String EXTRA_ITEM_FULL = "rememberSelectionItemFull";
    private static final String EXTRA_ITEM_ID = "rememberSelectionItemId";

    private static final int REQUEST_CODE_FIRST = 0;
    static final int REQUEST_CODE_LAST = 1;

    /**
     * Equals 1, inside the range up to REQUEST_CODE_LAST; onActivityResult acts only on this code.
     */
    private static final int REQUEST_CODE_REMEMBER = REQUEST_CODE_FIRST + 1;

    /**
     * Applies rememberType to the item in the intent, and only while the session reports none
     * active. With EXTRA_ITEM_FULL set, the item is stored from all its extras (missing numbers
     * default to -1 and the title may be null). Otherwise it is updated only if WatchItemManager
     * already knows the id. Returns the manager's result, or null when nothing was done, including
     * whenever a session exists.
     */
    public static ModificationResult onRememberTypeSelected(final Context context, final Intent intent, final RememberType rememberType) {
        final AbstractSession session = AbstractSession.getInstance();
        if (!session.hasSession()) {
            if (intent.getBooleanExtra(EXTRA_ITEM_FULL, false)) {
                return WatchItemManager.setWatchItem(session, intent.getLongExtra(EXTRA_ITEM_ID, -1), intent.getShortExtra(EXTRA_ITEM_CHANNEL_ID, (short) -1),
                        intent.getIntExtra(EXTRA_ITEM_TIME, -1), intent.getIntExtra(EXTRA_ITEM_DURATION, -1), intent.getStringExtra(EXTRA_ITEM_TITLE), rememberType);
            } else if (WatchItemManager.has(intent.getLongExtra(EXTRA_ITEM_ID, -1))) {
                return WatchItemManager.setWatchItem(session, intent.getLongExtra(EXTRA_ITEM_ID, -1), rememberType);
            }
        }
        return null;
    }

    static int createIntent(final Context context, final BroadcastNG broadcastNG, final RememberType type) {
        return 0;
    }

    /**
     * Carries only id and start time, so EXTRA_ITEM_FULL stays absent and the static
     * onRememberTypeSelected can only update an item WatchItemManager already has.
     */
    static Intent createIntent(final Context context, final long broadcastId, final int time) {
        final Intent intent = new Intent(context, RememberSelectionActivityPhone.class);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_ITEM_ID, broadcastId);
        intent.putExtra(EXTRA_ITEM_TIME, time);
        return intent;
    }

    /**
     * A broadcast with a channel (channelId not -1) is marked full and also gets channel, duration
     * and, if present, title, enough for WatchItemManager to create the item from these extras
     * alone.
     */
    static Intent createIntent(final Context context, final BroadcastNG broadcastNG) {
        final Intent intent = new Intent(context, RememberSelectionActivityPhone.class);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_ITEM_ID, broadcastNG.id);
        intent.putExtra(EXTRA_ITEM_TIME, broadcastNG.time);
        if (broadcastNG.channelId != -1) {
            intent.putExtra(EXTRA_ITEM_FULL, true);
            intent.putExtra(EXTRA_ITEM_CHANNEL_ID, broadcastNG.channelId);
            intent.putExtra(EXTRA_ITEM_DURATION, broadcastNG.getDuration());
            intent.putExtra(EXTRA_ITEM_CHANNEL_ID, broadcastNG.channelId);
            if (broadcastNG.title != null) {
                intent.putExtra(EXTRA_ITEM_TITLE, broadcastNG.title);
            }
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RememberType.setContext(this);

        setCancelable(true);

        setContentView(R.layout.popup_remembering);
        final AdapterView listView = (AdapterView) findViewById(R.id.popupdialog_listview);

        listView.setAdapter(new ArrayAdapter<RememberType>(this, R.layout.item_remember, RememberType.values()) {
            @Override
            public boolean areAllItemsEnabled() {
                // Returns false as soon as one row is disabled, so the list has to ask isEnabled
                // row by row; the answer depends on the current time and is recomputed on each
                // call.
                for (int i = 0, N = getCount(); i < N; i++) {
                    if (!isEnabled(i)) {
                        return false;
                    }
                }
                return true;
            }

            // a reminder can only be chosen if its point in time is not already past
            @Override
            public boolean isEnabled(int position) {
                // A missing time gives -1, so every type whose remember() is true is then
                // disabled. Example: with a start of 72000 and a 15 minute type, the row stays
                // enabled while now is at most 72000 - 900 = 71100 seconds; a negative minutes
                // value only needs the start itself not to be past.
                final int time = getIntent().getIntExtra(EXTRA_ITEM_TIME, -1);
                if (RememberType.values()[position].remember()) {
                    if (RememberType.values()[position].minutes() >= 0) {
                        return time - RememberType.values()[position].minutes() * 60 >= System.currentTimeMillis() / DateUtils.SECOND_IN_MILLIS;
                    } else {
                        return time >= System.currentTimeMillis() / DateUtils.SECOND_IN_MILLIS;
                    }
                }
                return true;
            }

            // a row that can't be chosen shows as disabled (its text colour says so)
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final View view = super.getView(position, convertView, parent);
                view.setEnabled(isEnabled(position));
                return view;
            }

        });

        // Preselects the row at the stored type's ordinal, or DontRemember when the item has none;
        // this works because the adapter holds RememberType.values() in ordinal order.
        listView.setSelection(WatchItemManager.getRememberType(this, getIntent().getLongExtra(EXTRA_ITEM_ID, -1), RememberType.DontRemember).ordinal());

    }

    public void onRememberTypeSelected(final RememberType type) {
        // When no progress intent comes back, the dialog closes without setting any result.
        final Intent intent = RememberProgressActivity.createIntent(this, getIntent().getLongExtra(EXTRA_ITEM_ID, -1), getIntent().getIntExtra(EXTRA_ITEM_TIME, -1), type);
        if (intent != null) {
            startActivityForResult(intent, REQUEST_CODE_REMEMBER);
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Other request codes are left to the superclass only.
        switch (requestCode) {
            case REQUEST_CODE_REMEMBER:
                onHandleRememberResult(resultCode, data);
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void onHandleRememberResult(final int resultCode, final Intent data) {
        // the result is built from a copy of the original intent
        final Intent intent = new Intent(getIntent());

        // Result codes are offset by one, so code 1 maps to the first ModificationResult.
        // Cancelled (0) and OK (-1) carry no ModificationResult and open no calendar screen.
        final ModificationResult convertedResultCode = resultCode > 0 ? ModificationResult.values()[resultCode - 1] : null;
        // Added and Changed open the calendar's insert-or-edit screen, and Removed opens its
        // delete screen; any other result leaves the calendar alone.
        if (convertedResultCode != null) switch (convertedResultCode) {
            case Added:
                onCalendarClicked(false);
                break;
            case Changed:
                onCalendarClicked(false);
                break;
            case Removed:
                onCalendarClicked(true);
                break;
            default:
                break;
        }
        // remove the item fields from the result
        intent.removeExtra(EXTRA_ITEM_ID);
        intent.removeExtra(EXTRA_ITEM_TIME);

        // The caller gets the unchanged result code, so it can decode the ModificationResult with
        // the same offset.
        setResult(resultCode, intent);
        finish();
    }

    /**
     * Uses the broadcast id as the event id in the calendar event URI. Returns silently when the
     * stored id is missing or not positive, or when the broadcast is not found. When no app
     * handles the intent, the error is only logged.
     */
    public void onCalendarClicked(boolean remove) {
        final Intent data = getIntent();
        final long item = data.getLongExtra(EXTRA_ITEM_ID, -1);
        if (item <= 0) {
            return;
        }
        final BroadcastNG bc = BroadcastFactoryNG.findBroadcastFast(item);
        if (bc == null) {
            return;
        }
        // Example: title "News", subtitle "Late" and channel "One" give "News - Late (One)". The
        // channel name is appended only after some text exists, so a broadcast with neither title
        // nor subtitle gets no TITLE extra.
        final StringBuilder sb = new StringBuilder();
        if (bc.title != null) {
            sb.append(bc.title);
        }
        if (bc.subTitle != null) {
            if (sb.length() > 0) {
                sb.append(" - ");
            }
            sb.append(bc.subTitle);
        }
        if (bc.channelId != -1) {
            final Channel channel = Session.getChannelById(bc.channelId);
            if (channel != null && channel.getName() != null) {
                if (sb.length() > 0) {
                    sb.append(" (");
                    sb.append(channel.getName());
                    sb.append(")");
                }
            }
        }

        final String action = remove ? Intent.ACTION_DELETE : Intent.ACTION_INSERT_OR_EDIT;
        // Broadcast times are seconds and the calendar extras take milliseconds, so 72000 becomes
        // 72000000.
        final Intent intent = new Intent(action, ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, bc.id))
            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, bc.time * DateUtils.SECOND_IN_MILLIS)
            .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, bc.timeEnd * DateUtils.SECOND_IN_MILLIS)
            .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY)
            .putExtra(CalendarContract.Events.EVENT_COLOR, 0xFFE21717);
        if(sb.length() > 0) {
            intent.putExtra(CalendarContract.Events.TITLE, sb.toString());
        }

        // CUSTOM_APP_URI is set only from Jelly Bean on, pointing at the detail URI AlarmReceiver
        // builds for the broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            intent.putExtra(CalendarContract.Events.CUSTOM_APP_URI, AlarmReceiver.createDetailUri(this, bc.id));
        }

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(this, e);
        }
    }
}

/*
 * Parses the user settings reply into channel groups, classic watch items, the user profile, and
 * the on-demand and cinema watchlist ids. Each part is built into a local first and copied to the
 * fields only at the end. A JSONException in any part therefore leaves all fields as they were and
 * sets the processing error state. A state of failed stops at once with that error state. Missing
 * keys leave their part null, while a JSON null gives an empty array for groups and watchlist and
 * a null profile.
 */
package de.evlator.gong.model.session;

import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.UserProfile;
import de.evlator.gong.model.WatchItemNG;
import de.evlator.io.StreamUtil;
import de.evlator.net.http.HttpClientTask;
import de.evlator.net.http.HttpClientTaskState;
import de.evlator.util.Helper;
import de.evlator.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SessionTaskUserSettings extends HttpClientTask
{
	private static final String JSON_PROP_STATE         = "state";
	/**
	 * The channel groups arrive under the key searchtypes.
	 */
	private static final String JSON_PROP_CHANNEL_GROUPS = "searchtypes";
	private static final String JSON_PROP_USER          = "user";
	private static final String JSON_PROP_WATCHLIST     = "watchlist";
	private static final String JSON_PROP_ON_DEMAND_WATCHLIST = "onDemandWatchlist";
	private static final String JSON_PROP_CINEMA_WATCHLIST = "cinemaWatchlist";
	private static final String JSON_VALUE_STATE_FAILURE = "failed";

	private ChannelGroup[] aChannelGroups;
	private WatchItemNG[]   aWatchItems;
	private UserProfile    aUserProfile;
	private ArrayList<Long>  aOnDemandWatchItems;
	private ArrayList<Long>  aCinemaWatchItems;

	@Override
	public void onProcess (final InputStream aInputStream) throws IOException
	{
		try
		{
			final String    string        = StreamUtil.getContent(aInputStream);
			final JSONObject json          = new JSONObject(string);
			final String    jProStateStr  = json.optString(JSON_PROP_STATE);
			// Only the exact value failed is checked; any other or missing state goes on to parse
			// the payload.
			if (JSON_VALUE_STATE_FAILURE.equals(jProStateStr))
			{
				setErrorState(HttpClientTaskState.FailureProcessing);
				return;
			}
			ChannelGroup[] channelGroups = null;
			if (json.has(JSON_PROP_CHANNEL_GROUPS))
			{
				final Object jgroups = json.get(JSON_PROP_CHANNEL_GROUPS);
				if (jgroups instanceof JSONArray)
				{
					// Sized for all entries, while i counts built groups and is what Helper.resize
					// is handed. A null entry is skipped, so four entries with one null give i of
					// 3.
					final ChannelGroup[] buffer = new ChannelGroup[((JSONArray)jgroups).length()];
					int                  i      = 0;
					for (int k = 0; k < buffer.length; k++)
					{
						final Object jo = ((JSONArray)jgroups).get(k);
						if (jo instanceof JSONObject)
						{
							final String name = ((JSONObject)jo).getString("name");
							// Two long group names are shortened in the JSON before
							// ChannelGroup.fromObject reads it, so the built groups carry the
							// short names.
							if ("Regionale/Dritte Programme".equals(name)) {
								((JSONObject)jo).put("name", "Regionale/Dritte");
							} else if ("Ausländische Sender".equals(name)) {
								((JSONObject)jo).put("name", "Ausländische");
							}
							buffer[i++] = ChannelGroup.fromObject((JSONObject)jo);
						}
						else if (jo != null)
						{
							throw new JSONException("searchtypes parse error");
						}
					}
					channelGroups = Helper.resize(buffer, i);
				}
				else if (JSONObject.NULL.equals(jgroups))
				{
					channelGroups = new ChannelGroup[0];
				}
				else
				{
					throw new JSONException("searchtypes parse error");
				}
			}
			// Follows the same pattern as the groups: entries must be objects or null, and
			// anything else, or a non-array value, aborts the whole parse.
			WatchItemNG[] watchItems = null;
			if (json.has(JSON_PROP_WATCHLIST))
			{
				final Object jwatchlist = json.get(JSON_PROP_WATCHLIST);
				if (jwatchlist instanceof JSONArray)
				{
					final WatchItemNG[] buffer = new WatchItemNG[((JSONArray)jwatchlist).length()];
					int                i      = 0;
					for (int k = 0; k < buffer.length; k++)
					{
						final Object jo = ((JSONArray)jwatchlist).get(k);
						if (jo instanceof JSONObject)
						{
							buffer[i++] = WatchItemNG.fromObject((JSONObject)jo);
						}
						else if (jo != null)
						{
							throw new JSONException("watchlist parse error");
						}
					}
					watchItems = Helper.resize(buffer, i);
				}
				else if (JSONObject.NULL.equals(jwatchlist))
				{
					watchItems = WatchItemNG.EMPTY;
				}
				else
				{
					throw new JSONException("watchlist parse error");
				}
			}
			// A JSON null user is allowed and keeps the profile null; any other non-object value
			// is a parse error.
			UserProfile userProfile = null;
			if (json.has(JSON_PROP_USER))
			{
				final Object juser = json.get(JSON_PROP_USER);
				if (juser instanceof JSONObject)
				{
					userProfile = UserProfile.fromObject((JSONObject)juser);
				}
				else if (JSONObject.NULL.equals(juser))
				{
					userProfile = null;
				}
				else
				{
					throw new JSONException("user parse error");
				}
			}

			ArrayList<Long> onDemandWatchItems  = null;
			if (json.has(JSON_PROP_ON_DEMAND_WATCHLIST))
			{
				try
				{
					// The list is created before the array is read. A value that is not an array
					// therefore still yields an empty list, with the error only logged.
					onDemandWatchItems = new ArrayList<Long>();
					JSONArray jdemandlist = json.getJSONArray(JSON_PROP_ON_DEMAND_WATCHLIST);

					if (jdemandlist.length() > 0)
					{
						int itemcount = jdemandlist.length();
						for (int i = 0; i < itemcount; i++) {
							try {
								// A bad entry is logged and dropped: [5, "x", 7] gives ids 5 and
								// 7.
								onDemandWatchItems.add(jdemandlist.getLong(i));
							} catch (JSONException e)
							{
								Log.e(this, "Error Parsing OnDemandWatchListId from array");
							}
						}
					}
				}
				catch (JSONException e) {
					Log.e(this, "Error parsing OnDemandWatchlist to array");
				}
			}
			// Handled exactly like the on-demand list, including the empty list when the value is
			// not an array.
			ArrayList<Long> cinemaWatchItems = null;
			if (json.has(JSON_PROP_CINEMA_WATCHLIST))
			{
				try
				{
					cinemaWatchItems = new ArrayList<Long>();
					JSONArray jdemandlist = json.getJSONArray(JSON_PROP_CINEMA_WATCHLIST);

					if (jdemandlist.length() > 0)
					{
						int itemcount = jdemandlist.length();
						for (int i = 0; i < itemcount; i++) {
							try {
								cinemaWatchItems.add(jdemandlist.getLong(i));
							} catch (JSONException e)
							{
								Log.e(this, "Error Parsing CinemaWatchListId from array");
							}
						}
					}
				}
				catch (JSONException e) {
					Log.e(this, "Error parsing CinemaWatchlist to array");
				}
			}
			// Assigned together only after every part parsed, so the getters never mix results of
			// this reply with earlier ones.
			aChannelGroups = channelGroups;
			aWatchItems = watchItems;
			aUserProfile = userProfile;
			aOnDemandWatchItems = onDemandWatchItems;
			aCinemaWatchItems = cinemaWatchItems;
		}
		catch (final JSONException e)
		{
			// Only JSONException is caught here; other exceptions leave this method.
			Log.e(this, ".onProcess(...)", e);
			setErrorState(HttpClientTaskState.FailureProcessing);
		}
	}

	ChannelGroup[] getChannelGroups ()
	{
		return aChannelGroups;
	}

	WatchItemNG[] getWatchItems ()
	{
		return aWatchItems;
	}

	UserProfile getUserProfile ()
	{
		return aUserProfile;
	}

	ArrayList<Long> getOnDemandWatchItems()
	{
		return aOnDemandWatchItems;
	}

	ArrayList<Long> getCinemaWatchItems()
	{
		return aCinemaWatchItems;
	}
}

/*
 * Parses the server reply to a remember action: a state of okay or failed, an optional msg, and on
 * okay a watchlist array turned into WatchItemNG objects. onProcess sets the fields and the
 * getters read them afterwards, and hasState tells whether a known state was seen at all. The
 * FailureProcessing error state follows in three cases: a state other than okay or failed, an okay
 * reply without a watchlist key, or any thrown error.
 */
package de.evlator.gong.model.session;

import de.evlator.gong.model.WatchItemNG;
import de.evlator.io.StreamUtil;
import de.evlator.net.http.HttpClientTask;
import de.evlator.net.http.HttpClientTaskState;
import de.evlator.util.Helper;
import de.evlator.util.JSONUtils;
import de.evlator.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionTaskRemember extends HttpClientTask
{
	private static final String JSON_PROP_STATE     = "state";
	private static final String JSON_PROP_MSG       = "msg";
	private static final String JSON_PROP_WATCHLIST = "watchlist";

	private static final String JSON_VALUE_STATE_OKAY   = "okay";
	private static final String JSON_VALUE_STATE_FAILED = "failed";

	private String       aOutMessage;
	private WatchItemNG[] aOutWatchItems;
	/**
	 * Holds only Boolean.TRUE, Boolean.FALSE or null, so the identity checks in isOkay and
	 * isFailed match.
	 */
	private Boolean      aOutState;

	@Override
	public void onProcess (final InputStream aInputStream) throws IOException
	{
		try
		{
			final String   contents = StreamUtil.getContent(aInputStream);
			final JSONObject obj     = new JSONObject(contents);
			final String   jstate   = JSONUtils.optString(obj, JSON_PROP_STATE);
			final String   msg      = JSONUtils.optString(obj, JSON_PROP_MSG);
			if (msg != null && msg.length() > 0) aOutMessage = msg;
			if (JSON_VALUE_STATE_OKAY.equals(jstate))
			{
				aOutState = Boolean.TRUE;
				if (obj.has(JSON_PROP_WATCHLIST))
				{
					final Object jlist = obj.get(JSON_PROP_WATCHLIST);
					final WatchItemNG[] list;
					if (jlist instanceof JSONArray)
					{
						if (((JSONArray)jlist).length() > 0)
						{
							// Sized for every entry, while j counts only the filled slots and is
							// what Helper.resize is handed. With three entries of which one is
							// null, j ends at 2.
							final WatchItemNG[] buffer = new WatchItemNG[((JSONArray)jlist).length()];
							int   j      = 0;
							for (int k = 0; k < buffer.length; k++)
							{
								final Object jo = ((JSONArray)jlist).get(k);
								if (jo instanceof JSONObject)
								{
									buffer[j++] = WatchItemNG.fromObject((JSONObject)jo);
								}
								else if (jo != null)
								{
									// Any entry that is neither an object nor null aborts the
									// whole parse and ends in the error state.
									throw new JSONException("watchlist parse error");
								}
							}
							list = Helper.resize(buffer, j);
						}
						else
						{
							list = WatchItemNG.EMPTY;
						}
					}
					else if (jlist == null || JSONObject.NULL.equals(jlist))
					{
						list = WatchItemNG.EMPTY;
					}
					else
					{
						throw new JSONException("searchtypes parse error");
					}
					aOutWatchItems = list;
					return;
				}
			}
			else if (JSON_VALUE_STATE_FAILED.equals(jstate))
			{
				aOutState = Boolean.FALSE;
				return;
			}
		} catch (final Throwable e)
		{
			Log.e(this, e);
		}
		setErrorState(HttpClientTaskState.FailureProcessing);
	}

	public String getMessage ()
	{
		return aOutMessage;
	}

	public boolean hasState ()
	{
		return aOutState != null;
	}

	public boolean isOkay ()
	{
		return aOutState == Boolean.TRUE;
	}

	public boolean isFailed ()
	{
		return aOutState == Boolean.FALSE;
	}

	public WatchItemNG[] getWatchItems()
	{
		return aOutWatchItems;
	}
}

/*
 * Parses the server's reply to a change of the on-demand watchlist. The JSON state decides between
 * okay and failed, and a non-empty msg is kept. On okay, the onDemandWatchlist array is read as a
 * list of ids. onProcess fills the fields once, and the getters only read them afterwards. A state
 * other than the two known values, or any exception, ends in the FailureProcessing error state.
 */
package de.evlator.gong.model.session;

import de.evlator.io.StreamUtil;
import de.evlator.net.http.HttpClientTask;
import de.evlator.net.http.HttpClientTaskState;
import de.evlator.util.JSONUtils;
import de.evlator.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SessionTaskOnDemandWatchlistModify extends HttpClientTask
{
	private static final String JSON_PROP_STATE      = "state";
	private static final String JSON_PROP_MSG        = "msg";
	private static final String JSON_PROP_WATCHLIST  = "onDemandWatchlist";

	private static final String JSON_VALUE_STATE_OKAY   = "okay";
	private static final String JSON_VALUE_STATE_FAILED = "failed";

	private String       aOutMessage;
	private ArrayList<Long> aOutWatchItemIds;
	/**
	 * Null until a known state is read. The identity checks in hasState, isOkay and isFailed work
	 * because only Boolean.TRUE and Boolean.FALSE are ever stored here.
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
			// Empty messages are ignored, so getMessage returns null rather than an empty string.
			if (msg != null && msg.length() > 0) aOutMessage = msg;
			if (JSON_VALUE_STATE_OKAY.equals(jstate))
			{
				aOutState = Boolean.TRUE;
				if (obj.has(JSON_PROP_WATCHLIST))
				{
					final JSONArray  jlist        = obj.optJSONArray(JSON_PROP_WATCHLIST);
					// A watchlist value that is not an array returns with state okay and no id
					// list. A missing watchlist key instead falls through to the error state
					// below.
					if (jlist == null) return;
					aOutWatchItemIds          = new ArrayList<Long>();
					final int        itemcount = jlist.length();
					for (int i = 0; i < itemcount; i++)
						aOutWatchItemIds.add(jlist.getLong(i));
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

	public ArrayList<Long> getOnDemandWatchItems()
	{
		return aOutWatchItemIds;
	}
}

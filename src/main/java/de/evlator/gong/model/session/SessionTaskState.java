/*
 * Reads a generic state reply and reduces it to okay, failed or unknown, plus an optional message.
 * The message is taken from msg, then message, then the first entry of a messages array. The state
 * accepts several spellings in any letter case, or a JSON boolean. When no state form matches, or
 * parsing throws, the task gets the FailureProcessing error state and the getters report no state.
 */
package de.evlator.gong.model.session;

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

/**
 * Bearbeitet Response mit {state:'okay'} oder falls Fehler, {state:'failed'}
 *
 */
public class SessionTaskState extends HttpClientTask
{
	private static final String JSON_PROP_STATE   = "state";
	private static final String JSON_PROP_MSG     = "msg";
	private static final String JSON_PROP_MSG_ALT = "message";
	private static final String JSON_PROP_MSG_ARRAY = "messages";

	private static final String JSON_VALUE_STATE_OK     = "ok";
	private static final String JSON_VALUE_STATE_OKAY   = "okay";
	private static final String JSON_VALUE_STATE_TRUE   = "true";
	private static final String JSON_VALUE_STATE_FAILED = "failed";
	private static final String JSON_VALUE_STATE_FALSE  = "false";

	private String  aOutMessage;
	private Boolean aOutState;

	@Override
	public void onProcess (final InputStream aInputStream) throws IOException
	{
		try
		{
			final String   contents = StreamUtil.getContent(aInputStream);
			final JSONObject obj     = new JSONObject(contents);
			final String   jstate   = JSONUtils.optString(obj, JSON_PROP_STATE);
			String         msg      = JSONUtils.optString(obj, JSON_PROP_MSG);
			final String   alt     = JSONUtils.optString(obj, JSON_PROP_MSG_ALT);

			// Helper.selectNotEmpty chooses between msg and the alternative message key before the
			// messages array is consulted.
			msg = Helper.selectNotEmpty(msg, alt);

			// Only reached when that selection gave null. A malformed messages value is logged and
			// does not fail the task.
			if (msg == null && obj.has(JSON_PROP_MSG_ARRAY)) {
				try {
					final JSONArray msgArr = obj.getJSONArray(JSON_PROP_MSG_ARRAY);
					if(msgArr.length()>0) {
						msg = msgArr.getString(0);
					}
				} catch (JSONException ex) {
					Log.e(this, "Error parsing message from object");
				}
			}

			if (msg != null && msg.length() > 0) aOutMessage = msg;
			if (jstate != null)
			{
				// For example, a state of OK or True sets okay and returns, so the error state
				// below is skipped.
				if (JSON_VALUE_STATE_OKAY.equalsIgnoreCase(jstate) || JSON_VALUE_STATE_TRUE.equalsIgnoreCase(jstate) || JSON_VALUE_STATE_OK.equalsIgnoreCase(jstate))
				{
					aOutState = Boolean.TRUE;
					return;
				}
				if (JSON_VALUE_STATE_FAILED.equalsIgnoreCase(jstate) || JSON_VALUE_STATE_FALSE.equalsIgnoreCase(jstate))
				{
					aOutState = Boolean.FALSE;
					return;
				}
			}
			// When no string state was read, the raw value is checked for a JSON boolean. A
			// missing key falls through to the error state.
			if (jstate == null)
			{
				final Object obstate = obj.opt(JSON_PROP_STATE);
				if (obstate == Boolean.TRUE)
				{
					aOutState = Boolean.TRUE;
					return;
				}
				if (obstate == Boolean.FALSE)
				{
					aOutState = Boolean.FALSE;
					return;
				}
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
}

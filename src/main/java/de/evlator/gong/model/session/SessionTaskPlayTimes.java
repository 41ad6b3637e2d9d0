/*
 * Loads the play times for a presentation from a JSON array and groups them. Entries that share an
 * id are merged into one Presentation, and each extra entry adds only its play time. An empty
 * array leaves the item list null. A failing entry is skipped so the others still load, and only a
 * failure outside the loop sets the processing error state.
 */
package de.evlator.gong.model.session;

import android.support.annotation.Nullable;

import de.evlator.gong.model.cinema.Presentation;
import de.evlator.io.StreamUtil;
import de.evlator.net.http.HttpClientTask;
import de.evlator.net.http.HttpClientTaskState;
import de.evlator.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Diese <code>IHttpClientTask</code> Implementierung kann dazu verwendet werden, die möglichen Spielzeiten zu einer
 * gegebenen VorstellungId zu laden.
 * <p/>
 */
public class SessionTaskPlayTimes extends HttpClientTask
{
	private String aOutMessage;
	/**
	 * Stays null for an empty response, which is why getItems is marked nullable.
	 */
	private ArrayList<Presentation> outItems;

	@Override
	public void onProcess (final InputStream aInputStream) throws IOException
	{
		try
		{
			final String contents = StreamUtil.getContent(aInputStream);
			final JSONArray arr = new JSONArray(contents);
			if (arr.length() > 0)
			{
				outItems = new ArrayList<>();
				int itemcount = arr.length();
				for (int i = 0; i < itemcount; i++)
				{
					try
					{
						final JSONObject object = arr.getJSONObject(i);

						if (object != null)
						{
							/*
							Spielzeitenlogik:
							Wenn schon ein Item mit der gleichen archiveId vorhanden dann nur PlayTime hinzufügen
							 */
							long archiveId = object.getLong("id");
							// Linear search of the items built so far. For ids 7, 7, 9, the second
							// 7 calls addPlayTimeFromJson on the first Presentation, giving two
							// items in total.
							boolean noPlayTime = true;
							for (Presentation _presentation : outItems)
							{
								if (_presentation.archiveId == archiveId)
								{
									_presentation.addPlayTimeFromJson(object);

									noPlayTime = false;
									break;
								}
							}
							if (noPlayTime)
							{
								Presentation presentation = Presentation.fromDetailPlayTimeJson(object);
								if (presentation != null) outItems.add(presentation);
							}
						}
					}
					catch (Throwable e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		catch (final Throwable e)
		{
			Log.e(this, e);
			setErrorState(HttpClientTaskState.FailureProcessing);
		}
	}

	public String getMessage ()
	{
		return aOutMessage;
	}

	@Nullable
	public ArrayList<Presentation> getItems ()
	{
		return outItems;
	}
}

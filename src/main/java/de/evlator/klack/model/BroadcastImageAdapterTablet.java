/*
 * Supplies image views for the single broadcast chosen through setBroadcast. While that broadcast
 * is loading, or when no image is known, a genre-based generic drawable from
 * BroadcastImageHandlerTablet is shown. For broadcasts flagged with a gallery, an HTTP task
 * fetches the image names and builds full URLs. It posts them to the main looper and applies them
 * only if the same broadcast is still selected. Otherwise the broadcast's detail image, or its
 * plain image, becomes the one entry.
 */
package de.evlator.klack.model;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import de.evlator.gong.model.ImageHandler;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.io.StreamUtil;
import de.evlator.net.http.HttpClient;
import de.evlator.net.http.HttpClientTask;
import de.evlator.util.Helper;
import de.evlator.util.Log;
import de.jalvevia.R;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BroadcastImageAdapterTablet extends BaseAdapter {

	private BroadcastNG aBroadcast;
	private String[] aImages;
	private boolean aBroadcastIsLoading;
	private HttpClientTask aTask;

	/**
	 * When true, the broadcast's own image is put first in the gallery list.
	 */
	private static boolean INCLUDE_BROADCAST_IMAGE;

	@Override
	public int getCount() {
		if (aBroadcast != null) {
			if (aBroadcastIsLoading) {
				return 1;
			}
			// There is no row without a broadcast and one row while it is loading; otherwise there
			// is one row per image, with at least one so the placeholder still shows.
			return Math.max(aImages != null ? aImages.length : 1, 1);
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		final ImageView aImageView;

		if (convertView == null) {
			convertView = aImageView = new ImageView(parent.getContext());
			aImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		} else {
			aImageView = (ImageView) convertView;
		}

		final Drawable aGeneric = BroadcastImageHandlerTablet.getInstance(parent)
				.getGenericDrawable(aBroadcast);
		final String aImage;

		if (aImages != null) {
			aImage = aImages[position];
		} else if (!aBroadcastIsLoading) {
			aImage = Helper.selectNotEmpty(aBroadcast.imageDetail, aBroadcast.image);
		} else {
			aImage = null;
		}
		if (aImage != null) {
			// The tag holds the URL currently shown, so a recycled view is not reloaded for the
			// same image. When there is no image, the tag holds the broadcast object, so the
			// generic drawable is set only once per broadcast.
			if (!aImage.equals(aImageView.getTag())) {
				aImageView.setImageDrawable(ImageHandler.getInstance(parent.getContext())
						.getDrawable(aImage, false, aGeneric));
				aImageView.setTag(aImage);
			}
		} else if (aImageView.getTag() != aBroadcast) {
			aImageView.setImageDrawable(aGeneric);
			aImageView.setTag(aBroadcast);
		}
		return convertView;
	}

	public void setBroadcast(final Context aContext, final BroadcastNG aBroadcast,
			final boolean aBroadcastIsLoading) {
		// A different broadcast clears the images and aborts any pending request. The same
		// broadcast with a changed loading flag only updates the flag. Anything else returns early
		// without notifying.
		if (this.aBroadcast != aBroadcast) {
			this.aBroadcast = aBroadcast;
			this.aImages = null;
			// The loading flag is forced to false when the broadcast is null.
			this.aBroadcastIsLoading = aBroadcast != null && aBroadcastIsLoading;
			if (aTask != null) {
				aTask.abort();
				aTask = null;
			}
		} else if (aBroadcast != null && this.aBroadcastIsLoading != aBroadcastIsLoading) {
			this.aBroadcastIsLoading = aBroadcastIsLoading;
		} else
			return;

		if (!aBroadcastIsLoading && this.aBroadcast != null && aImages == null) {
			if ((aBroadcast.flags & BroadcastNG.FLAG_HAS_GALLERY) != 0) {
				final Handler aHandler = new Handler(aContext.getMainLooper());

				aTask = new HttpClientTask() {
					// Captures the broadcast at creation so that onFinish can tell if the
					// selection changed meanwhile.
					BroadcastNG broadcast = BroadcastImageAdapterTablet.this.aBroadcast;
					String[] urls;

					@Override
					public void onProcess(final InputStream is) throws IOException {
						try {
							final JSONObject jSON = new JSONObject(StreamUtil.getContent(is));
							final String path = jSON.getString("path");

							if (path != null) {
								final JSONArray aImages = jSON.getJSONArray("images");
								if (aImages != null) {
									String aImage = !INCLUDE_BROADCAST_IMAGE ? null : Helper
											.selectNotEmpty(broadcast.imageDetail, broadcast.image);
									// Example: with the broadcast image included and three names,
									// the result has four slots and the names fill slots 1 to 3.
									final int aOffset = aImage != null ? 1 : 0;
									final String[] aResult = new String[aImages.length() + aOffset];

									if (aImage != null) {
										aResult[0] = aImage;
									}
									for (int pos = aOffset; pos < aResult.length; pos++) {
										aImage = aImages.getString(pos - aOffset);
										// A null name stops processing and leaves urls unset, so
										// onFinish falls back to the single broadcast image.
										if (aImage == null) {
											return;
										}
										aResult[pos] = path + aImage;
									}
									this.urls = aResult;
								}
							}
						} catch (JSONException aEx) {
							Log.e(this, aEx);
							throw new IOException();
						}
					}

					@Override
					public void onFailure(String code, String message) {
						// Failure goes through onFinish, so the single-image fallback also applies
						// when the request fails.
						onFinish();
					}

					@Override
					public void onFinish() {
						// Posted to the main looper so that the adapter's fields and the
						// notification are only changed on the main thread.
						aHandler.post(new Runnable() {
							@Override
							public void run() {
								if (BroadcastImageAdapterTablet.this.aBroadcast == broadcast) {
									if (urls != null) {
										// An empty list leaves aImages null, so getView shows the
										// broadcast's own image instead.
										if (urls.length > 0) {
											aImages = urls;
										}
									} else {
										final String anImage = Helper.selectNotEmpty(
												broadcast.imageDetail, broadcast.image);

										if (anImage != null) {
											aImages = new String[] { anImage };
										}
									}
									aTask = null;
									notifyDataSetChanged();
								}
							}
						});
					}

				};

				HttpClient aClient = HttpClient.acquire(aContext);

				try {
					// The body is a single "data" field holding JSON; for broadcast id 42 that is
					// {"broadcastId":42}.
					HttpClient.execute(
							aContext,
							aContext.getString(R.string.user_agent_url_format,
									aContext.getString(R.string.user_agent_uri_broadcastimages)),
							Helper.toMap("data",
									"{\"broadcastId\":" + aBroadcast.id + '}'), aTask, aClient, 0);
				} finally {
					// Releases the client in finally, pairing it with acquire even if execute
					// throws.
					HttpClient.release();
				}
			} else {
				final String aImage = Helper.selectNotEmpty(aBroadcast.imageDetail,
						aBroadcast.image);
				if (aImage != null) {
					aImages = new String[] { aImage };
				}
			}
		}
		notifyDataSetChanged();
	}
}

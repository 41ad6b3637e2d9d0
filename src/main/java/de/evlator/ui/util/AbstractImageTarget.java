/*
 * Loads one bitmap into a Picasso target by trying an image URL first and then a channel's local
 * image, each as a fast attempt that must be answered at once and as a full asynchronous load. The
 * flags bit set records which attempts were tried, whether a request is pending, whether a bitmap
 * arrived and whether the target was revoked. scheduledFlag holds the attempt bits of the pending
 * request. trigger() picks and starts the next attempt, onBitmapFailed() marks it tried and calls
 * trigger() again, and onBitmapLoaded() passes the result to onImageBitmap() or onChannelBitmap().
 * Two nested Transformation classes crop transparent borders, or scale and centre-crop.
 */
package de.evlator.ui.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.Size;
import android.text.TextUtils;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

import de.evlator.gong.model.Channel;
import de.evlator.gong.model.session.AbstractSession;

public abstract class AbstractImageTarget implements Target {

	/**
	 * Trims fully transparent edge rows and columns; when a smaller copy is made, the input is
	 * recycled so only the returned bitmap stays alive.
	 */
	public static class ChannelCropTransformation implements Transformation {

		@Override public Bitmap transform(Bitmap bitmap) {
			Bitmap result = GraphicUtils.cropBitmapByAlpha(bitmap);
			if (result != null && result != bitmap) {
				bitmap.recycle();
				return result;
			} else {
				return bitmap;
			}
		}

		@Override public String key() {
			return "crop";
		}
	}

	/**
	 * Shrinks a bitmap to fit a target box: landscape or square bitmaps are centre-cropped to the
	 * box's aspect ratio, and portrait ones are scaled uniformly to fit inside it.
	 */
	public static class ImageTransformation implements Transformation {

		private final int targetWidth;
		private final int targetHeight;
		private final String key;

		public ImageTransformation(int targetWidth, int targetHeight) {
			super();
			this.targetWidth = targetWidth;
			this.targetHeight = targetHeight;
			// The key carries the size, e.g. 100x100, so results for different sizes get different
			// cache keys.
			this.key = targetWidth + "x" + targetHeight;
		}

		@Override public String key() {
			return key;
		}

		@Override public Bitmap transform(Bitmap source) {
			final Matrix mat;
			final int bmpWidth = source.getWidth(), bmpHeight = source.getHeight();
			// Bitmaps already inside the box are never enlarged.
			if (bmpWidth <= targetWidth && bmpHeight <= targetHeight) {
				return source;
			}

			float scaleX = (float)targetWidth / (float)bmpWidth;
			float scaleY = (float)targetHeight / (float)bmpHeight;
			int x = 0, y = 0;
			int cropWidth = bmpWidth, cropHeight = bmpHeight;

			mat = new Matrix();
			// Example: 400x200 into 100x100 gives scaleX 0.25 and scaleY 0.5, so the width is
			// cropped to ceil(400*0.5)=200 from x=100, and scaleX becomes 100/200=0.5, giving
			// 100x100.
			if (bmpWidth >= bmpHeight) {
				// horizontal
				if (!(scaleX > scaleY)) {
					// bitmap .. crop left/right
					cropWidth = (int)Math.ceil((float)bmpWidth * (scaleX / scaleY));
					x = (bmpWidth - cropWidth) / 2;
					scaleX = (float)targetWidth / cropWidth;
				} else {
					// bitmap .. crop top/bottom
					cropHeight = (int)Math.ceil((float)bmpHeight * (scaleY / scaleX));
					y = (bmpHeight - cropHeight) / 2;
					scaleY = (float)targetHeight / cropHeight;
				}
			} else // vertical: fit with uniform scale
			if (scaleX < scaleY) {
				scaleY = scaleX;
			} else {
				scaleX = scaleY;
			}

			mat.preScale(scaleX, scaleY);

			Bitmap result;
			// Any failure here, including running out of memory, falls back to the unscaled
			// source.
			try {
				result = Bitmap.createBitmap(source, x, y, cropWidth, cropHeight, mat, true);
			} catch (Throwable th) {
				mat.reset();
				return source;
			}
			mat.reset();

			// createBitmap may return the source itself, and only a new bitmap allows the source
			// to be recycled.
			if (result != source) {
				source.recycle();
				source = result;
			}

			return result;
		}
	}

	/**
	 * Four bits record tried attempts (fast and full, for image and for channel); the others mark
	 * fast-only mode, a pending fast or full request, a delivered bitmap and revocation.
	 */
	private static final int	PFLAG_TRIED_IMAGE_FAST		= 1;
	private static final int	PFLAG_TRIED_IMAGE			= 2;
	private static final int	PFLAG_TRIED_CHANNEL_FAST	= 4;
	private static final int	PFLAG_TRIED_CHANNEL			= 8;
	private static final int	PFLAG_FAST_ONLY				= 16;
	private static final int	PFLAG_SCHEDULED_FAST		= 32;
	private static final int	PFLAG_SCHEDULED				= 64;
	private static final int	PFLAG_LOADED				= 128;
	private static final int	PFLAG_REVOKED				= 256;
	private int					flags;
	/**
	 * Attempt bits of the pending request, merged into flags when it ends; zero means nothing is
	 * pending, so late callbacks are ignored.
	 */
	private int					scheduledFlag;
	@NonNull
	private final Context context;
	@Nullable
	@Size(min = 1)
	public final String imageUrl;
	@Nullable
	private final Transformation imageTransformation;
	/**
	 * Zero means no channel image is tried.
	 */
	public final short channelId;
	/**
	 * 0 asks the channel for local image variant 0; any other value asks for variant 1.
	 */
	private final int channelImageType;
	@Nullable
	private final Transformation channelTransformation;

	protected AbstractImageTarget(@NonNull Context context, @Nullable @Size(min = 1) String videoImageUrl,
			@Nullable Transformation imageTransformation, short channelId, int channelImageType,
			@Nullable Transformation channelTransformation) {
		super();

		this.context = context;

		this.imageUrl = videoImageUrl;
		this.imageTransformation = imageTransformation;

		this.channelId = channelId;
		this.channelImageType = channelImageType;
		this.channelTransformation = channelTransformation;
	}

	/**
	 * An overload, not an Object.equals override: true when the channel ids match and the URLs are
	 * equal, with two nulls counting as equal.
	 */
	@CallSuper public boolean equals(@Nullable @Size(min = 1) String videoImageUrl, short channelId) {
		return (this.channelId == channelId) && (TextUtils.equals(this.imageUrl, videoImageUrl));
	}

	/**
	 * The condition holds only when the requested state differs from the current one. Turning
	 * fast-only on while a full load is pending cancels it; its tried bits were never set, so that
	 * full attempt can run again later.
	 */
	public final void setFastOnly(boolean state) {
		if ((((flags & PFLAG_FAST_ONLY) == 0) == state)) {
			// changed
			
			// apply change
			flags = (flags & ~PFLAG_FAST_ONLY) | (state ? PFLAG_FAST_ONLY : 0);

			if ((state) && ((flags & PFLAG_SCHEDULED) != 0)) {
				// already full scheduled -> abort
				
				// revert schedule
				flags &= ~PFLAG_SCHEDULED;
				scheduledFlag = 0;
				
				// cancel picasso
				Picasso.with(context).cancelRequest(this);
			}
		}
	}

	@Override public final void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
		// Results after revoke(), or after setFastOnly cancelled the request, are dropped.
		if (((flags & PFLAG_REVOKED) != 0) || (scheduledFlag == 0)) {
			return;
		}
		flags &= ~(PFLAG_SCHEDULED | PFLAG_SCHEDULED_FAST);

		// Setting LOADED together with the attempt bits stops trigger() from starting further
		// requests.
		flags |= PFLAG_LOADED | scheduledFlag;

		// Every channel attempt carries the channel fast bit, so this bit tells which source
		// delivered; fastCache is true when Picasso served the memory cache.
		if ((scheduledFlag & PFLAG_TRIED_CHANNEL_FAST) != 0) {
			// channel
			onChannelBitmap(bitmap, from == Picasso.LoadedFrom.MEMORY);
		} else {
			// image
			onImageBitmap(bitmap, from == Picasso.LoadedFrom.MEMORY);
		}
	}

	@Override public final void onBitmapFailed(Drawable errorDrawable) {
		if (((flags & PFLAG_REVOKED) != 0) || (scheduledFlag == 0)) {
			return;
		}
		// The failed attempt counts as tried, so the following trigger() moves on to the next
		// source.
		flags &= ~(PFLAG_SCHEDULED | PFLAG_SCHEDULED_FAST);
		flags |= scheduledFlag;

		// let's try next
		trigger();
	}

	/**
	 * Picasso calls this from into() before queuing a request that it could not serve from memory;
	 * for a fast attempt the exception leaves into() and is caught in trigger().
	 */
	@Override public void onPrepareLoad(Drawable placeHolderDrawable) {
		if ((flags & PFLAG_SCHEDULED_FAST) != 0) {
			// immediate asynchronous requests ...
			throw new FastLoadAbort();
		}
	}

	/**
	 * Subclass hooks, all empty by default: a channel bitmap, an image bitmap, and a delivered
	 * bitmap being revoked.
	 */
	protected void onChannelBitmap(@NonNull Bitmap bitmap, boolean fastCache) {

	}

	protected void onImageBitmap(@NonNull Bitmap bitmap, boolean fastCache) {

	}

	protected void onRevokeBitmap() {

	}

	/**
	 * Revocation is permanent because the flag is never cleared, so trigger() and later callbacks
	 * do nothing. onRevokeBitmap() runs only if a bitmap had been delivered.
	 */
	public final void revoke() {
		if ((flags & PFLAG_REVOKED) != 0) {
			// already revoked
			return;
		}

		// set revoked state
		flags |= PFLAG_REVOKED;

		if ((flags & (PFLAG_SCHEDULED | PFLAG_SCHEDULED_FAST | PFLAG_LOADED)) != 0) {
			if ((flags & PFLAG_LOADED) != 0) {
				// on revoked
				onRevokeBitmap();
			}

			// cancel any ongoing request
			Picasso.with(context).cancelRequest(this);

			// tag clean
			flags &= ~(PFLAG_SCHEDULED | PFLAG_SCHEDULED_FAST | PFLAG_LOADED);
		}
	}

	/**
	 * Triggers the next loading attempt.
	 */
	public final void trigger() {
		// Nothing new starts while a request is pending, after a bitmap arrived, or after
		// revoke().
		if ((flags & (PFLAG_SCHEDULED | PFLAG_SCHEDULED_FAST | PFLAG_LOADED | PFLAG_REVOKED)) != 0) {
			return;
		}
		// In fast-only mode, the fast image comes first, then the fast channel once there is no
		// URL or the full image was tried. Otherwise, the full image comes first, then the full
		// channel, and full attempts also set the fast bit. Example: with a URL, a channel and
		// fast-only mode, the image fast attempt runs; after it fails, required is 0 because the
		// full image is still untried.
		int required = ((flags & PFLAG_FAST_ONLY) != 0)
				// may be async, cancellation is allowed
				? (imageUrl != null && (flags & PFLAG_TRIED_IMAGE_FAST) == 0 ? PFLAG_TRIED_IMAGE_FAST // first
						: channelId != 0 && (imageUrl == null || (flags & PFLAG_TRIED_IMAGE) != 0)
								&& ((flags & PFLAG_TRIED_CHANNEL_FAST) == 0) ? PFLAG_TRIED_CHANNEL_FAST // image tried
								: 0)
				// require full bitmap
				: (imageUrl != null && (flags & PFLAG_TRIED_IMAGE) == 0 ? (PFLAG_TRIED_IMAGE_FAST | PFLAG_TRIED_IMAGE) // first
						: channelId != 0 && (flags & PFLAG_TRIED_CHANNEL) == 0 ? (PFLAG_TRIED_CHANNEL_FAST | PFLAG_TRIED_CHANNEL) // image tried
								: 0);

		// trigger picasso
		String file = null;
		Transformation transformation = null;
		// Any attempt without the channel fast bit is an image attempt.
		if (required != 0 && ((required & PFLAG_TRIED_CHANNEL_FAST) == 0)) {
			// image
			file = imageUrl;
			transformation = imageTransformation;
		} else {
			// The channel is looked up only when an attempt is due; an unknown channel leaves file
			// null, and nothing is started.
			final Channel channel = required == 0 ? null : AbstractSession.getChannelById(channelId);
			if (channel != null) {
				file = channelImageType == 0 ? channel.getLocalImagePath(context, 0, false)
						: channel.getLocalImagePath(context, 1, false);
				transformation = channelTransformation;
			}
		}

		if (required != 0 && file != null) {
			final RequestCreator creator = Picasso.with(context).load(file);
			if (transformation != null) {
				creator.transform(transformation);
			}
			// Attempts that have neither full bit are fast ones.
			if ((required & (PFLAG_TRIED_CHANNEL | PFLAG_TRIED_IMAGE)) == 0) {
				// fast load, mark it as scheduled
				flags |= PFLAG_SCHEDULED_FAST;
			} else {
				// full load
				flags |= PFLAG_SCHEDULED;
			}
			// This must be set before into(), because a memory-cache hit can call onBitmapLoaded
			// from inside into().
			scheduledFlag = required;
			try {
				// A FastLoadAbort means there was no immediate result; the fast attempt is marked
				// tried without calling trigger() again.
				creator.into(this);
			} catch (FastLoadAbort exc) {
				// fast load was not possible, mark it as tried
				flags &= ~PFLAG_SCHEDULED_FAST;
				flags |= required;
			}
		}
	}

	/**
	 * Unchecked, so it can pass out of Picasso's into() back to trigger().
	 */
	private static class FastLoadAbort extends RuntimeException {

	}
}

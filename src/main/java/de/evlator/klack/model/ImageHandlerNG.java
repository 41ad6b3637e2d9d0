package de.evlator.klack.model;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;
import android.view.View;

import de.evlator.gong.app.AbstractApplication;
import de.evlator.graphics.BitmapCache;
import de.evlator.graphics.EntryDrawable;
import de.evlator.io.FileManager;
import de.evlator.net.http.HttpClient;
import de.evlator.net.http.HttpClientTask;
import de.evlator.net.http.HttpClientTaskState;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;

/**
 * Singleton that loads images for registered ImageAdapters on one background thread. Images are
 * keyed by the url's hash code, and each image keeps, per adapter source id, the set of data
 * objects that asked for it.
 */
public class ImageHandlerNG
{
	/**
	 * An adapter gets results only while it is registered. Its source id is assigned on first
	 * registration and kept afterwards, so registering it again reuses the same id.
	 */
	public static abstract class ImageAdapter
	{
		private int aSourceId;
		private ImageHandlerNG aInstance;

		protected abstract void onImageDone(@NonNull String aUrl, @NonNull Object aData, @NonNull Drawable aDrawable);

		protected abstract void onImageFailed(@NonNull String aUrl, @NonNull Object aData, @Nullable String aStatusMessage);

		/**
		 * Implementer should call this method if any previously obtained {@linkplain Drawable} is no longer needed
		 *
		 * @param aDrawable A previously obtained {@linkplain Drawable}, which is no longer used.
		 */
		public final void releaseImage(@NonNull Drawable aDrawable)
		{
			BitmapCache.release(aDrawable);
		}

		/**
		 * Called after an image was downloaded, once for every data object requesting it, before the image is loaded from the File
		 *
		 * @param aFile The downloaded File
		 * @return The File the image should be loaded from, or null if no image should be loaded.
		 */
		@Nullable
		public File handleFile(@NonNull String aUrl, @NonNull Object aData, @NonNull File aFile)
		{
			return aFile;
		}

		/**
		 * Implementer should call this method if information about an image is available
		 *
		 * @param aUrl A not-null {@linkplain String} representing the url of the image
		 * @param aData An AdapterObject, usually a data class defining the image. Some {@linkplain ImageAdapter}-specific resources might rely from
		 *            aData being a hard-reference
		 * @param bCacheOnly {@code true} if only a cached version of the image is required, {@code false}
		 *            if the image may be downloaded.
		 */
		public final void getImage(@NonNull String aUrl, @NonNull Object aData, boolean bCacheOnly)
		{
			if (aInstance == null)
			{
				onImageFailed(aUrl, aData, null);
			}
			else
			{
				aInstance.doLoadImage(this, aUrl, aData, bCacheOnly);
			}
		}

		/**
		 * Implementations should override this method to release resources associated with this instance.
		 */
		public void clear()
		{
		}

		/**
		 * Implementers should overwrite this method in order to handle {@linkplain View}s that are interested in the image obtained with the given
		 * adapterData
		 */
		public synchronized void addImage(@NonNull String aUrl, @NonNull View aView, boolean bRefresh)
		{
		}

		/**
		 * Call this method to temporarily unregister an {@linkplain ImageAdapter}. All resources backed by this {@linkplain ImageAdapter} are cleared. If
		 * an Adapter recives new adapterData to be rendered, it should first call {@linkplain #flush()}} before calling
		 * {@linkplain #getImage(String, Object, boolean)}
		 */
		public void flush()
		{
			// Unregistering and registering again drops queued loads and stored request data for
			// this adapter but keeps its source id.
			final ImageHandlerNG lInstance = aInstance;

			if (lInstance != null)
			{
				lInstance.unregisterAdapter(this);
				lInstance.registerAdapter(this);
			}
		}

		/**
		 * Returns {@code true} if this {@linkplain ImageAdapter} is registered with {@linkplain ImageHandlerNG}
		 * 
		 * @return {@code true} if this {@linkplain ImageAdapter} is registered with {@linkplain ImageHandlerNG}
		 */
		public final boolean isRegistered()
		{
			return aInstance != null;
		}

		/**
		 * Unregister this {@linkplain ImageAdapter} from the {@linkplain ImageHandlerNG}. Afterwards the {@linkplain ImageAdapter} needs to be registered
		 * with the {@linkplain ImageHandlerNG} in order to get new images.
		 */
		public final void unregister()
		{
			final ImageHandlerNG lInstance = aInstance;

			if (lInstance != null)
			{
				lInstance.unregisterAdapter(this);
			}
		}
	}

	private static ImageHandlerNG sInstance;

	private final Context aContext;
	private BitmapCache aBitmapCache;
	private HttpClient aHttpClient;

	private BackgroundHandler aBackgroundHandler;
	private int aSourceIdPool;
	private SparseArray<ImageAdapter> aAdapters = new SparseArray<>();
	private SparseArray<Image> aImages = new SparseArray<>();

	/**
	 * Downloads into a temp file. The file stays null if no temp file could be created or writing
	 * failed, and a partly written file is deleted.
	 */
	private static class DownloadTask extends HttpClientTask
	{
		File file;
		boolean urlNonOkStatus;

		@Override
		public void onProcess(final InputStream aInput) throws IOException
		{
			final File lFile = FileManager.getInstance().createTempFile();

			if (lFile != null)
			{
				if (FileManager.putContent(lFile, aInput))
				{
					file = lFile;
				}
				else
				{
					lFile.delete();
				}
			}
		}

		@Override
		public void onFailure(final String aResult, final String aStatus)
		{
			// Only a non-OK HTTP status is recorded here. Other failures leave the url valid, so a
			// later request tries again.
			urlNonOkStatus = getState() == HttpClientTaskState.FailureNonOkStatusCodeReceived;
		}
	}

	private static class Image
	{
		File file;
		String url;
		String source;
		SparseArray<HashSet<Object>> adapterData = new SparseArray<>();
	}

	private static class BackgroundHandler extends Handler
	{
		BackgroundHandler(final Looper aLooper)
		{
			super(aLooper);
		}

		private static ImageAdapter getAdapter(final int aSourceId)
		{
			synchronized (sInstance)
			{
				return sInstance.aAdapters.get(aSourceId);
			}
		}

		/**
		 * The file returned for one data object is handed to the next, so the last data object
		 * decides which file is loaded.
		 */
		private File offerFile(final String aUrl, final int aSourceId, final HashSet<Object> aData, final File aFile)
		{
			final ImageAdapter lAdapter = getAdapter(aSourceId);
			File lResult = aFile;

			if (lAdapter != null)
			{
				for (final Object lDataObject : aData)
				{
					lResult = lAdapter.handleFile(aUrl, lDataObject, lResult);
				}
			}
			return lResult;
		}

		/**
		 * If the adapter is gone, the drawable acquired for it is released so the cache entry is
		 * not held. Each receiver releases the drawable it gets, so every data object after the
		 * first gets one acquired from the file for it.
		 */
		private void fireImageDone(final String aUrl, final int aSourceId, final HashSet<Object> aData, final File aFile, Drawable aDrawable)
		{
			final ImageAdapter lAdapter = getAdapter(aSourceId);

			if (lAdapter != null)
			{
				for (final Object lDataObject : aData)
				{
					lAdapter.onImageDone(aUrl, lDataObject, aDrawable != null ? aDrawable : sInstance.aBitmapCache.acquire(aFile, 0));
					aDrawable = null;
				}
			}
			else
			{
				// Someone else released the ImageAdapter the entry once belonged to or a ImageAdapter was unregistered, cleanup ...
				BitmapCache.release(aDrawable);
			}
		}

		private void fireImageFailed(final String aUrl, final int aSourceId, final HashSet<Object> aData, final String aStatus)
		{
			final ImageAdapter lAdapter = getAdapter(aSourceId);

			if (lAdapter != null)
			{
				for (final Object lDataObjects : aData)
				{
					lAdapter.onImageFailed(aUrl, lDataObjects, aStatus);
				}
			}
		}

		@Override
		public void handleMessage(final Message aMessage)
		{
			// Sent by doLoadImage: what is the adapter source id and obj is the Image.
			final Image lImage = (Image) aMessage.obj;
			final String lUrl = lImage.url;

			// The image has been marked as invalid
			if (lUrl == null)
			{
				return;
			}

			final HashSet<Object> lData;
			// The adapter is looked up again because it may have been unregistered after the
			// message was queued.
			final ImageAdapter lAdapter;
			synchronized (sInstance)
			{
				// The set is taken over, so requests arriving from now on start a new set and message.
				lData = lImage.adapterData.get(aMessage.what);
				lImage.adapterData.remove(aMessage.what);
				lAdapter = sInstance.aAdapters.get(aMessage.what);
			}

			if (lData == null || lAdapter == null)
			{
				// The adapter was unregistered in the meantime
				return;
			}

			if (lImage != null && lImage.file != null)
			{
				if (lImage.file.exists())
				{
					// The image is already loaded
					final Drawable lDrawable = sInstance.aBitmapCache.acquire(lImage.file, 0);
					if (lDrawable != null)
					{
						fireImageDone(lUrl, aMessage.what, lData, lImage.file, lDrawable);
						return;
					}
					// Hmpf ... The file exists but no drawable was loaded from it. Cleanup and retry
					lImage.file.delete();
				}
				// Reset Image
				lImage.file = null;
			}

			final DownloadTask lDownloadTask = new DownloadTask();

			// The result is read right after this call, so the download runs on this background
			// thread and later messages wait for it.
			HttpClient.execute(sInstance.aContext, lImage.url, null, lDownloadTask, sInstance.aHttpClient, 20);

			if (lDownloadTask.file != null)
			{
				lDownloadTask.file = offerFile(lUrl, aMessage.what, lData, lDownloadTask.file);
				if (lDownloadTask.file != null)
				{
					final Drawable lDrawable = sInstance.aBitmapCache.acquire(lDownloadTask.file, 0);
					if (lDrawable != null)
					{
						lImage.file = lDownloadTask.file;
						fireImageDone(lUrl, aMessage.what, lData, lImage.file, lDrawable);
						return;
					}
					lDownloadTask.file.delete();
				}
				// The file was downloaded but was rejected by handleFile or could not be decoded.
				// Marking the url invalid makes later requests fail at once instead of downloading
				// again.
				lImage.url = null;
			}
			// A non-OK status also marks the url invalid. When there is neither a file nor such a
			// status, the url stays set and a later request retries.
			if (lDownloadTask.urlNonOkStatus)
			{
				lImage.url = null;
			}
			fireImageFailed(lUrl, aMessage.what, lData, null);
		}
	}

	private ImageHandlerNG(final Context aContext)
	{
		final HandlerThread lThread = new HandlerThread("ImageHandler");
		lThread.start();
		final Looper lLooper = lThread.getLooper();
		if (lLooper != null)
		{
			aBackgroundHandler = new BackgroundHandler(lLooper);
		}
		else
		{
			throw new RuntimeException("failed to create image handler");
		}

		this.aContext = aContext;
		this.aHttpClient = HttpClient.newInstance(aContext);
		this.aBitmapCache = AbstractApplication.getBitmapCache(aContext);
	}

	/**
	 * The application context is stored, so the singleton never keeps an Activity.
	 */
	public static synchronized ImageHandlerNG getInstance(final Context aContext)
	{
		if (sInstance == null)
		{
			synchronized (ImageHandlerNG.class)
			{
				if (sInstance == null)
				{
					sInstance = new ImageHandlerNG(aContext.getApplicationContext());
				}
			}
		}
		return sInstance;
	}

	/**
	 * Registers the ImageAdapter with the ImageHandlerNG
	 *
	 * @param aAdapter The ImageAdapter to register
	 */
	public synchronized void registerAdapter(final ImageAdapter aAdapter)
	{
		// Registering again with the same handler does nothing. Registering while bound to another
		// handler throws.
		if (aAdapter.aInstance != this)
		{
			if (aAdapter.aInstance == null)
			{
				// Associate the Adapter with this instance
				aAdapter.aInstance = this;
				// A source id of 0 means the adapter was never registered. Ids come from a counter
				// that starts at 1.
				if (aAdapter.aSourceId == 0)
				{
					aAdapter.aSourceId = ++this.aSourceIdPool;
				}
				this.aAdapters.put(aAdapter.aSourceId, aAdapter);
			}
			else
			{
				throw new IllegalStateException();
			}
		}
	}

	/**
	 * Unregister the ImageAdapter from the ImageHandlerNG
	 *
	 * @param aAdapter The ImageAdapter to unregister
	 */
	public void unregisterAdapter(ImageAdapter aAdapter)
	{
		if (aAdapter.aInstance == this)
		{
			// Call the Adapters cleanup method outside this handler's lock: a thread holding the
			// adapter's lock may be waiting for it in doLoadImage
			aAdapter.clear();
		}
		releaseAdapter(aAdapter);
	}

	private synchronized void releaseAdapter(ImageAdapter aAdapter)
	{
		if (aAdapter.aInstance != null)
		{
			if (aAdapter.aInstance == this)
			{
				// Clear all references to the Adapter from the Background Thread
				aBackgroundHandler.removeMessages(aAdapter.aSourceId);
				// Break the association with this instance
				aAdapter.aInstance = null;
				// Remove the Adapter from the handler registry
				aAdapters.remove(aAdapter.aSourceId);
				// Clean up all references to this adapter
				int lImageCount = aImages.size();
				for (int i = 0; i < lImageCount; i++)
				{
					aImages.valueAt(i).adapterData.delete(aAdapter.aSourceId);
				}
			}
			else
			{
				throw new IllegalStateException();
			}
		}
	}

	/**
	 * Loads the image specified by the source url by the associated ImageAdapter.
	 *
	 * @param aAdapter The ImageAdapter used to get the data.
	 * @param aUrl The url of the image source
	 * @param aParams An Object passed back to the ImageAdapter with the result
	 * @param bCacheOnly If true, no unknown images are loaded from the server
	 * @return true if the image was delivered from the cache or the loading was started, false otherwise
	 */
	private synchronized boolean doLoadImage(final @NonNull ImageAdapter aAdapter, final @NonNull String aUrl, final Object aParams, final boolean bCacheOnly)
	{
		// An unregistered adapter gets false here with no failure callback.
		if (aAdapters.indexOfKey(aAdapter.aSourceId) >= 0)
		{
			final int lKey = aUrl.hashCode();
			Image lImage = aImages.get(lKey);

			if (lImage != null && !aUrl.equals(lImage.source))
			{
				// Another url with the same hash code holds this key, so this url gets its own entry
				lImage = null;
			}

			if (lImage != null)
			{
				// Knows the image already so ...
				if (lImage.url == null)
				{
					// ... the image is invalid
					aAdapter.onImageFailed(aUrl, aParams, null);
					return false;
				}
				// The drawable is delivered on the caller's thread only when the bitmap is already
				// in memory. Otherwise the background thread reloads it from the file or downloads
				// it.
				if (lImage.file != null && aBitmapCache.isLoaded(lImage.file))
				{
					// ... return the BitmapCache entry
					final Drawable lDrawable = aBitmapCache.acquire(lImage.file, 32);
					if (lDrawable != null)
					{
						aAdapter.onImageDone(aUrl, aParams, lDrawable);
						return true;
					}
				}
			}
			// A cache-only miss returns false without calling onImageFailed.
			if (bCacheOnly)
			{
				// The image is not cached and the caller does not want to load it from the internet
				return false;
			}

			if (lImage == null)
			{
				lImage = new Image();
				lImage.url = aUrl;
				lImage.source = aUrl;
				aImages.put(lKey, lImage);
			}

			// Add the request info to the Image
			HashSet<Object> adapterData = lImage.adapterData.get(aAdapter.aSourceId);
			if (adapterData == null)
			{
				lImage.adapterData.put(aAdapter.aSourceId, (adapterData = new HashSet<>()));
			}
			// The set stores a data object only once, so a repeated request for the same object
			// gets a single callback.
			adapterData.add(aParams);

			// Only one message is queued per adapter and image. Later requests just add data
			// objects, which the queued message delivers to when it runs.
			if (!aBackgroundHandler.hasMessages(aAdapter.aSourceId, lImage))
			{
				// We are the first adapterData that wants this image
				Message lMessage = Message.obtain(aBackgroundHandler, aAdapter.aSourceId, 0, 0, lImage);
				lMessage.sendToTarget();
			}

			return true;
		}
		return false;
	}

	public void purge()
	{
		aBitmapCache.purge(true);
	}
}

package de.evlator.gong.model;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.Size;
import android.text.TextUtils;

import de.evlator.gong.app.AbstractApplication;
import de.evlator.io.FileManager;
import de.evlator.tele.model.AbstractItemUpdate;
import de.evlator.util.Helper;
import de.evlator.util.JSONUtils;
import de.evlator.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Array;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract class of items containing images (Genre, Channel)
 *
 */
public abstract class AbstractImageItem<T extends AbstractImageItem<T>> extends AbstractItem<T> {

	public static final int IMAGE_TYPE_NORMAL = 0;
	public static final int IMAGE_TYPE_ALT    = 1;

	/**
	 * @hide
	 */
	@IntDef({ IMAGE_TYPE_NORMAL, IMAGE_TYPE_ALT })
	@Retention(RetentionPolicy.SOURCE)
	public @interface ImageType {
	}

	private static final String PROP_IMG = "img";
	private static final String PROP_IMG_ALT = "imgActive";

	private static final String PROP_MODIFIED = "modified";

	private static final int[] STATE_SET_SELECTED = new int[] { android.R.attr.state_selected };
	private static final int[] STATE_SET_SELECTED_PRESSED = new int[] { android.R.attr.state_selected, android.R.attr.state_pressed };
	private static final int[] STATE_SET_PRESSED = new int[] { android.R.attr.state_pressed };
	private static final int[] STATE_SET_EMPTY = new int[] {};

	/*
	 * Package-private Konstruktoren, sodaß AbstractImageItem nicht manuell erzeugt werden kann.
	 */

	/**
	 * Item ID
	 */
	public final short mId;

	/**
	 * Dateiname für das Bild
	 */
	public String mImage;

	/**
	 * Dateiname für das Bild bei Aktikvierung
	 */
	public String mImageAlt;

	/**
	 * Zeitstempel der letzten Änderung des Bildes
	 */
	public long modified;

	/**
	 * Gibt an, ob die Verlagerung des Bildes bereits geprüft wurde
	 */
	private boolean aRelocated;

	/**
	 * @param pId
	 */
	AbstractImageItem(final short pId) {
		super();
		mId = pId;
	}

	/**
	 * @param pJson
	 * @throws JSONException
	 */
	AbstractImageItem(final JSONObject pJson) throws JSONException {
		super(pJson);
		mId = JSONUtils.toShort(pJson.get(PROP_ID));
		mImage = JSONUtils.optString(pJson, PROP_IMG);
		mImageAlt = JSONUtils.optString(pJson, PROP_IMG_ALT);
		modified = JSONUtils.getLong(pJson, PROP_MODIFIED, 0);
	}

	public short getId() {
		return mId;
	}

	/**
	 * @return Zeitstempel der letzten Änderung
	 */
	public long getModified() {
		return modified;
	}

	/**
	 * @param pItem
	 * @return Gibt an, ob sich das Item gegenüber pItem geändert hat.
	 */
	@Override
	public AbstractItemUpdate update(final T pItem) {
		AbstractItemUpdate lResult;

		// Prüfen auf korrekten Typ
		if (getClass().isAssignableFrom(pItem.getClass()) && (mId == pItem.mId)) {
			lResult = super.update(pItem);
			if (lResult != AbstractItemUpdate.FAILED) {
				// Bild wurde geändert
				if (!TextUtils.equals(mImage, pItem.mImage) &&
						((mImage == null) || !mImage.equals(pItem.mImage))) {
					// The cache file name and the relocation source depend on mImage, so a new
					// name requires the relocation check to run again.
					aRelocated = false;
					mImage = pItem.mImage;
					lResult = AbstractItemUpdate.UPDATE;
				}

				// (aktives) Bild wurde geändert
				if (!TextUtils.equals(mImageAlt, pItem.mImageAlt) &&
						((mImageAlt == null) || !mImageAlt.equals(pItem.mImageAlt))) {
					mImageAlt = pItem.mImageAlt;
					lResult = AbstractItemUpdate.UPDATE;
				}

				if (modified != pItem.modified) {
					// modified is part of both file names, so a change also triggers the
					// relocation check again.
					aRelocated = false;
					modified = pItem.modified;
					lResult = AbstractItemUpdate.UPDATE;
				}
			}
		} else {
			lResult = AbstractItemUpdate.FAILED;
		}

		return lResult;
	}

	/**
	 * Liefert den Dateinamen für das Bild zurück
	 */
	public String getImageFileName(@ImageType final int pImageType) {
		switch (pImageType) {
		case IMAGE_TYPE_NORMAL:
			return mImage;
		case IMAGE_TYPE_ALT:
			return mImageAlt;
		default:
			return null;
		}
	}


	/**
	 * Setzt den Dateinamen für das Bild
	 */
	public void setImageFile(@ImageType final int pImageType, final String pFile) {
		switch (pImageType) {
			case IMAGE_TYPE_NORMAL:
				mImage = pFile;
				break;
			case IMAGE_TYPE_ALT:
				mImageAlt = pFile;
				break;
		}
	}

	/**
	 * @return Dateinamen für das Bild zurück
	 */
	public String getImageFileName() {
		return getImageFileName(IMAGE_TYPE_NORMAL);
	}

	/**
	 * @param pFile Setzt den Dateinamen für das Bild
	 */
	public void setImageFile(final String pFile) {
		setImageFile(IMAGE_TYPE_NORMAL, pFile);
	}

	/**
	 * @return Dateinamen für das aktive Bild zurück
	 */
	public String getImageAltFileName() {
		return getImageFileName(IMAGE_TYPE_ALT);
	}

	/**
	 * @param pFile Setzt den Dateinamen für das Bild bei Aktivierung
	 */
	public void setImageAltFile(final String pFile) {
		setImageFile(IMAGE_TYPE_ALT, pFile);
	}

	/**
	 * Liefert die Datei des Bildes im Cache Verzeichnis.
	 */
	public File getImageCacheFile(final Context pContext, @ImageType final int pImageType) {
		final String lLocalFile = getLocalImageFilename(pImageType);

		return (lLocalFile != null ? relocate(pContext, pImageType, toFile(lLocalFile)) : null);
	}

	/**
	 * @return Liefert den Dateinamen des Bildes
	 */
	private String getLocalImageFilename(@ImageType final int pImageType) {
		// Builds the cache/asset file name as prefix, id, image type and modified stamp. For
		// example, a Channel with prefix 'c', id 12, type 0 and modified 1000 gives "c12_0_1000".
		// The leading "" is needed because char + short would be added as numbers instead of
		// joined. The result is null when the name field for that type is null or the type is
		// unknown.
		return ((pImageType == IMAGE_TYPE_NORMAL) && (mImage != null)) || ((pImageType == IMAGE_TYPE_ALT) && (mImageAlt != null)) ? "" + getFilenamePrefix() + mId + "_" + pImageType + "_" + modified : null;
	}

	/**
	 * Liefert den Bildpfad des Items für die angegebenen Daten zurück, wo
	 * entsprechende Bilder im Cache oder im assets Verzeichnis
	 * abgelegt sind.
	 *
	 * @param pContext Anwendungskontext
	 * @param pImageType Art des gewünschten Bildes
	 * @param pTryOther Gibt an, ob bei Fehlen des Bildes die andere Art versucht werden soll
	 * @return URI des Bildes
	 */
	@Nullable
	@Size(min = 1)
	public String getLocalImagePath(@NonNull final Context pContext, @ImageType final int pImageType, boolean pTryOther) {
		// Looks in the cache first, then in the APK assets. A name that exists in neither is
		// cleared, so later calls return null without looking again. With pTryOther, the other
		// image type is tried exactly once.
		@ImageType int lImageType = pImageType;
		while (true) {
			final String lLocalImage = getLocalImageFilename(lImageType);

			// Prüfen ob das Bild im Cache oder im assets Verzeichnis ist
			if (lLocalImage != null) {
				final File lCacheFile = relocate(pContext, lImageType, toFile(lLocalImage));
				if ((lCacheFile != null) && lCacheFile.exists()) {
					return lCacheFile.toURI().toString();
				}

				try {
					pContext.getAssets().open(lLocalImage).close();
					// The asset check only opens and closes the file; the returned path points
					// into the APK asset directory.
					return "file:///android_asset/" + lLocalImage;
				} catch (final Throwable th) {
					if (lImageType == IMAGE_TYPE_NORMAL) {
						mImage = null;
					} else if (lImageType == IMAGE_TYPE_ALT) {
						mImageAlt = null;
					}
				}
			}

			if (pTryOther) {
				if (lImageType == IMAGE_TYPE_NORMAL) {
					lImageType = IMAGE_TYPE_ALT;
					pTryOther = false;
				} else if (lImageType == IMAGE_TYPE_ALT) {
					lImageType = IMAGE_TYPE_NORMAL;
					pTryOther = false;
				} else {
					return null;
				}
			} else {
				return null;
			}
		}
	}

	/**
	 * @param pContext Anwendungskontext
	 * @param pImageType Art des gewünschten Bildes
	 * @return Gibt an, ob für das Item bereits ein Bild in den assets oder im Cache Verzeichnis vorliegt
	 */
	public boolean hasImageCache(final Context pContext, @ImageType final int pImageType) {
		// If the asset exists, it takes precedence and any cached copy is deleted, so both never
		// coexist. Otherwise the result is true only when the cache entry is a regular file.
		final String lLocalImage = getLocalImageFilename(pImageType);
		boolean lResult = false;

		// Prüfen ob das Bild in assets ist, dann eine Kopie im Cache entfernen
		if (lLocalImage != null) {
			try {
				final InputStream lAsset = pContext.getAssets().open(lLocalImage);

				if (lAsset != null) {
					lAsset.close();

					final File lCacheFile = relocate(pContext, pImageType, toFile(lLocalImage));

					// Bild ist bereits im Cache
					if ((lCacheFile != null) && lCacheFile.exists()) {
						 lCacheFile.delete();
					}

					return true;
				}
			} catch (final IOException pIO) {
				// Asset nicht vorhanden
			}
		}

		// nein? dann wirds wohl im Cache sein ..
		if (lLocalImage != null) {
			final File lCacheFile = relocate(pContext, pImageType, toFile(lLocalImage));
			if ((lCacheFile != null) && lCacheFile.isFile()) {
				lResult = true;
			}
		}

		return lResult;
	}

	public Drawable getCombinedDrawable(final Context pContext) {
		final Drawable lA = getDrawable(pContext, null, 19, IMAGE_TYPE_NORMAL);
		// The flags for the alt image depend on whether the normal image was found.
		final Drawable lB = getDrawable(pContext, null, (lA == null ? 3 : 1) | 16, IMAGE_TYPE_ALT);

		// If only one image exists, that one is used without a state list.
		if ((lA == null) || (lB == null)) {
			return Helper.selectNotNull(lA, lB);
		} else {
			// StateListDrawable uses the first entry whose states match, so selected+pressed must
			// come before selected and pressed alone. The empty set must be last as the fallback.
			// Selected+pressed and the idle state show the normal image; selected or pressed alone
			// shows the alt image.
			final StateListDrawable lResult = new StateListDrawable();

			lResult.addState(STATE_SET_SELECTED_PRESSED, lA);
			lResult.addState(STATE_SET_SELECTED, lB);
			lResult.addState(STATE_SET_PRESSED, lB);
			lResult.addState(STATE_SET_EMPTY, lA);

			return lResult;
		}
	}

	/**
	 * Liefert ein Drawable des Items für die angegebenen Daten zurück, wo
	 * entsprechende Bilder zur Anzeige beim Start der Anwendung abgelegt
	 * sind.
	 *
	 * @param pContext Anwendungskontext
	 * @param pImageType Art des gewünschten Bildes
	 * @return Drawable
	 */
	public Drawable getDrawable(final Context pContext, @ImageType final int pImageType) {
		return getDrawable(pContext, null, 19, pImageType);
	}

	/**
	 * @see #getDrawable
	 */
	public Drawable getDrawable(final Context pContext) {
		return getDrawable(pContext, null, 19);
	}

	public Drawable getCroppedDrawable(final Context pContext) {
		return getDrawable(pContext, null, 27);
	}

	public Drawable getCroppedDrawable(final Context pContext, @ImageType final int pImageType) {
		return getDrawable(pContext, null, 27, pImageType);
	}

	/**
	 * Liefert ein Drawable des Items für die angegebenen Daten zurück, wo
	 * entsprechende Bilder zur Anzeige beim Start der Anwendung abgelegt
	 * sind.
	 *
	 * @param pContext Anwendungskontext
	 * @param pOld bisheriges Drawable
	 * @return Drawable
	 */
	public Drawable getDrawable(final Context pContext, final Drawable pOld) {
		return getDrawable(pContext, pOld, 19);
	}

	/**
	 * Liefert ein Drawable des Items für die angegebenen Daten zurück, wo
	 * entsprechende Bilder zur Anzeige beim Start der Anwendung abgelegt
	 * sind.
	 *
	 * @param pContext Anwendungskontext
	 * @param pOld bisheriges Drawable
	 * @return Drawable
	 */
	public Drawable getCroppedDrawable(final Context pContext, final Drawable pOld) {
		return getDrawable(pContext, pOld, 27);
	}

	/**
	 * Liefert ein Drawable des Items für die angegebenen Daten zurück, wenn
	 * es bereits geladen ist.
	 *
	 * @param pContext Anwendungskontext
	 * @return Drawable
	 */
	public Drawable getLoadedDrawable(final Context pContext) {
		return getDrawable(pContext, null, 16);
	}

	/**
	 * Liefert ein Drawable des Items für die angegebenen Daten zurück, wenn
	 * es bereits geladen ist.
	 *
	 * @param pContext Anwendungskontext
	 * @return Drawable
	 */
	public Drawable getLoadedCroppedDrawable(final Context pContext) {
		return getDrawable(pContext, null, 24);
	}

	private synchronized Drawable getDrawable(final Context pContext, final Drawable pOld, final int pFlags) {
		return getDrawable(pContext, pOld, pFlags, IMAGE_TYPE_NORMAL);
	}

	/**
	 * Liefert ein Drawable des Items für die angegebenen Daten zurück, wo
	 * entsprechende Bilder zur Anzeige beim Start der Anwendung abgelegt
	 * sind.
	 *
	 * @param pContext Anwendungskontext
	 * @param pOld bisheriges Drawable
	 * @param pFlags Flags zur Skalierung und Auswahl des Drawables
	 * @param pImageType Art des gewünschten Bildes
	 * @return Drawable
	 */
	private synchronized Drawable getDrawable(final Context pContext, final Drawable pOld, final int pFlags, @ImageType final int pImageType) {
		// Looks in the cache first, then in the assets. If neither yields a drawable, the name for
		// pImageType is cleared. Synchronized, so loads for one item run one at a time.
		final String lLocalImage = getLocalImageFilename(pImageType);

		// Prüfen ob das Bild im Cache oder im assets Verzeichnis ist
		if (lLocalImage != null) {
			// im Cache?
			final File lCacheFile = relocate(pContext, pImageType, toFile(lLocalImage));
			if ((lCacheFile != null) && lCacheFile.exists()) {
				Drawable lResult = AbstractApplication.getBitmapCache(pContext).acquire(pOld, lCacheFile, getMaxWidth(pContext), getMaxHeight(pContext), pFlags);
				if (lResult != null) {
					return lResult;
				}
			}

			// im APK-Asset Verzeichnis?
			final File lAssetFile = new File(lLocalImage);
			Drawable lResult = AbstractApplication.getBitmapCache(pContext).acquire(pOld, lAssetFile, getMaxWidth(pContext), getMaxHeight(pContext), pFlags, true);
			if (lResult != null) {
				return lResult;
			} else {
				setImageFile(pImageType, null);
			}
		}

		return null;
	}

	@Override
	void toJSONObject(final JSONObject pJSON) throws JSONException {
		super.toJSONObject(pJSON);

		// imgActive is not written here.
		pJSON.put(PROP_ID, mId);
		pJSON.put(PROP_IMG, mImage);
		pJSON.put(PROP_MODIFIED, modified);
	}

	abstract char getFilenamePrefix();

	protected abstract int getMaxWidth(Context pContext);

	protected abstract int getMaxHeight(Context pContext);

	/**
	 * Null entries become -1, which is the reverse of mapItems.
	 */
	public static final <V extends AbstractImageItem<V>> short[] unmapItems(final V[] pItems) {
		final short[] lResult = new short[pItems.length];

		for (int i = 0; i < lResult.length; i++) {
			if (pItems[i] == null) {
				lResult[i] = -1;
			} else {
				lResult[i] = pItems[i].mId;
			}
		}

		return lResult;
	}

	/**
	 * The result has the same runtime component type as pItems. An id of -1, or an id not found,
	 * gives null; the first match wins. Every entry in pItems must be non-null.
	 */
	public static final <V extends AbstractImageItem<V>> V[] mapItems(final short[] pIds, final V[] pItems) {
		final V[] lResult = (V[]) Array.newInstance(pItems.getClass().getComponentType(), pIds.length);

		for (int i = 0; i < pIds.length; i++) {
			if (pIds[i] != -1) {
				for (int j = 0; j < pItems.length; j++) {
					if (pItems[j].mId == pIds[i]) {
						lResult[i] = pItems[j];
						break;
					}
				}
			} else {
				lResult[i] = null;
			}
		}

		return lResult;
	}

	/**
	 * @param pId
	 * @param pItems
	 * @return Liefert die Position des Items in pItems
	 */
	public static final <V extends AbstractImageItem<V>> int findItemPosition(final short pId, final V[] pItems) {
		// Returns -1 for a null array or when no entry matches; null entries are skipped.
		if (pItems != null) {
			for (int i = 0; i < pItems.length; i++) {
				final AbstractImageItem<?> lEntry = pItems[i];
				if ((lEntry != null) && (lEntry.mId == pId)) {
					return i;
				}
			}
		}

		return -1;
	}

	public static final <V extends AbstractImageItem<V>> int findItemPosition(final V pItem, final V[] pItems) {
		if (pItem != null) {
			return findItemPosition(pItem.mId, pItems);
		}

		return -1;
	}

	public static final <V extends AbstractImageItem<V>> V findItem(final short pId, final V[] pItems) {
		final int lIndex = findItemPosition(pId, pItems);

		return (lIndex != -1 ? pItems[lIndex] : null);
	}

	/**
	 * Looks in the cache first, then in the assets; the caller must close the returned stream. A
	 * cache file that cannot be opened is deleted. If both fail, the name for pImageType is cleared.
	 */
	public InputStream getInputStream(final Context pContext, @ImageType final int pImageType) {
		final String lLocalImage = getLocalImageFilename(pImageType);

		// Prüfen ob das Bild im Cache oder im assets Verzeichnis ist
		if (lLocalImage != null) {
			final File lCacheFile = relocate(pContext, pImageType, toFile(lLocalImage));
			if ((lCacheFile != null) && lCacheFile.exists()) {
				try {
					return new FileInputStream(lCacheFile);
				} catch (final IOException pIO) {
					Log.e(this, pIO);
					lCacheFile.delete();
				}
			}

			final AssetManager lAssets = pContext.getAssets();
			if (lAssets != null) {
				try {
					return lAssets.open(lLocalImage);
				} catch (final IOException pIO) {
					Log.e(this, pIO);
				}
			}

			setImageFile(pImageType, null);
		}

		return null;
	}

	private static final File toFile(final String pFilename) {
		// Icons live in an "icons" directory beside the FileManager root, not inside it.
		return new File(new File(FileManager.getInstance().getRoot().getParentFile(), "icons"), pFilename);
	}

	/**
	 * Runs only for the normal image, and only once per item until update() clears aRelocated. For
	 * a Channel with mImage "x/logo.png" and modified 5, it looks for "channel_5_logo.png" in the
	 * files directory, then in cache/icons, and moves it to pFile. It always returns pFile, even
	 * when nothing was found.
	 */
	private File relocate(final Context pContext, @ImageType final int pImageType, final File pFile) {
		// Prüfen, ob Bild an veränderter Stelle liegt und verschoben werden muss.
		if ((pImageType == IMAGE_TYPE_NORMAL) && !aRelocated) {
			String lAsset;

			if (this instanceof Channel) {
				if (mImage == null) {
					aRelocated = true;
					return pFile;
				} else {
					lAsset = "channel_" + modified + "_" + mImage.substring(mImage.lastIndexOf('/') + 1);

				}
			} else if (this instanceof Genre) {
				if (mImage == null) {
					aRelocated = true;
					return pFile;
				} else {
					lAsset = "genre_" + modified + "_" + mImage.substring(mImage.lastIndexOf('/') + 1);
				}
			} else {
				// Items that are neither Channel nor Genre have no older location to check.
				aRelocated = true;
				return pFile;
			}

			File lResult = pContext.getFileStreamPath(lAsset);

			if ((lResult == null) || !lResult.exists()) {
				lResult = new File(new File(pContext.getCacheDir(), "icons"), lAsset);

				if ((lResult == null) || !lResult.exists()) {
					aRelocated = true;
					return pFile;
				}
			}

			if (!pFile.equals(lResult)) {
				FileManager.move(lResult, pFile, true);
			}

			aRelocated = true;
			return pFile;
		}

		return pFile;
	}
}

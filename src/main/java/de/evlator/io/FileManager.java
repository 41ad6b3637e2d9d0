/*
 * Manages one process-wide scratch directory and provides static helpers to read, write, copy,
 * move and delete files. prepareInstance picks a cache directory, trying external storage first
 * and then internal storage, wipes any leftover "tmp" folder there and recreates it. If
 * getInstance runs without a prepared root, getRoot later creates one in the default temp
 * location. The instance methods create temp files and directories inside that root, and cleanup
 * deletes the whole tree when destroy, finalization or the instance's shutdown hook calls it.
 */
package de.evlator.io;

import android.content.Context;
import android.os.Environment;
import android.os.SystemClock;

import de.evlator.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;

/**
 * singleton: the only instance you can get via {@link #getInstance()} for
 * making sure the tmp directories are deleted on exit.
 */
@SuppressWarnings("PMD.FinalizeOverloaded")
public final class FileManager {
	/**
	 * Null until a prepareInstance or getInstance call creates the singleton, and null again after
	 * destroy.
	 */
	private static FileManager instance = null;

	/**
	 * Each construction registers its own hook. Because cleanup nulls root, a hook that runs after
	 * destroy or finalization does nothing.
	 */
	private FileManager() {
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
			@Override
			public void run() {
				cleanup();
			}
		}));
	}

	@Override
	protected void finalize() throws Throwable {
		cleanup();
		super.finalize();
	}

	/**
	 * Does nothing if an instance already exists. Exceptions from either location are logged, and
	 * the next location is tried. If both fail, instance stays null, and a later getInstance
	 * creates one without a prepared root.
	 */
	public static synchronized void prepareInstance(final Context context) {
		boolean prepared = false;

		if (instance == null) {
			try {
				// Built-in (non-removable) storage is used whatever its reported state.
				// getExternalCacheDir can still return null, which falls through to internal
				// storage.
				if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
					// external storage mounted or not removable, try to use this
					if (context.getExternalCacheDir() != null) {
						prepared = prepareInstance(context.getExternalCacheDir());
					}
				}
			} catch (Throwable t) {
				// ignore, but log
				Log.e(FileManager.class, t);
			}

			// try to use internal storage now
			if (!prepared) {
				try {
					prepared = prepareInstance(context.getCacheDir());
				} catch (Throwable t) {
					// ignore, but log
					Log.e(FileManager.class, t);
				}
			}

			// neither storage could be prepared
			if (!prepared) {
				new RuntimeException("failed to prepare root tmp directory");
			}
		}
	}

	/**
	 * Returns true without touching the disk if an instance exists. The instance is only created
	 * once rootDir/tmp exists and is empty, so any failure leaves instance null.
	 */
	private static synchronized boolean prepareInstance(final File rootDir) {
		if (instance == null) {
			if (rootDir == null) {
				return false;
			}
			File root = new File(rootDir, "tmp");
			if (root.exists() && !deleteRecursive(root)) {
				Log.w(FileManager.class, "failed to prepare root tmp directory");
				return false;
			}
			if (!mkdir(root)) {
				Log.w(FileManager.class, "failed to prepare root tmp directory");
				return false;
			}
			instance = new FileManager();
			instance.root = root;
		}

		return true;
	}

	/**
	 * An instance created here has no root yet; getRoot makes one lazily.
	 */
	public static synchronized FileManager getInstance() {
		if (instance == null) {
			instance = new FileManager();
		}
		return instance;
	}

	/**
	 * The next getInstance builds a fresh instance whose root lands in the default temp directory,
	 * unless prepareInstance is called again first.
	 */
	public static synchronized void destroy() {
		if (instance != null) {
			instance.cleanup();
			instance = null;
		}
	}

	private File root;

	/**
	 * Nulling root makes repeated calls harmless. The boolean from deleteRecursive is ignored, so
	 * files that cannot be removed may remain.
	 */
	public synchronized void cleanup() {
		if (root != null) {
			deleteRecursive(root);
			root = null;
		}
	}

	@SuppressWarnings("PMD.AvoidSynchronizedAtMethodLevel")
	public synchronized File getRoot() {
		// already prepared by static prepareInstance
		if (root == null) {
			try {
				// With no directory given, createTempFile reserves a unique name in the default
				// temp directory. Deleting that file and creating a directory under the same name
				// turns it into the root.
				File root = File.createTempFile("tmp_", '_' + String.valueOf(SystemClock.elapsedRealtime()));
				if (!root.delete() || !root.mkdir()) {
					throw new IOException("failed to prepare root tmp directory");
				}
				this.root = root;
			} catch (IOException e) {
				// On failure root stays null, so the caller gets null and the next call tries
				// again.
				Log.e(this, e);
			}
		}
		return root;
	}

	public File createTempFile() {
		return createTempFile("tmp_", "");
	}

	public File createTempFile(final String prefix) {
		return createTempFile(prefix, "");
	}

	@SuppressWarnings("PMD.AvoidSynchronizedAtMethodLevel")
	public synchronized File createTempFile(final String prefix, final String suffix) {
		File root = getRoot();
		// mkdir recreates a root that was removed from outside after preparation.
		if (root == null || !mkdir(root)) {
			return null;
		}

		try {
			// createTempFile throws IllegalArgumentException for a prefix shorter than three
			// characters; the default "tmp_" is long enough.
			return File.createTempFile(prefix, suffix, root);
		} catch (IOException e) {
			Log.e(this, e);
			return null;
		}
	}

	public File createTempDirectory() {
		return createTempDirectory("tmp_", "");
	}

	public File createTempDirectory(final String prefix) {
		return createTempDirectory(prefix, "");
	}

	@SuppressWarnings("PMD.AvoidSynchronizedAtMethodLevel")
	public synchronized File createTempDirectory(final String prefix, final String suffix) {
		File root = getRoot();
		if (root == null) {
			return null;
		}

		try {
			// Uses the same reserve, delete and mkdir steps as getRoot. Unlike createTempFile,
			// this method does not recreate a missing root, so the IOException yields null.
			File dir = File.createTempFile(prefix, suffix, root);
			if (!dir.delete() || !dir.mkdir()) {
				throw new IOException("failed to prepare root tmp directory");
			}
			return dir;
		} catch (IOException e) {
			Log.e(FileManager.class, e);
			return null;
		}
	}

	// static methods

	public static boolean deleteRecursive(final File path) {
		if (path == null) {
			return false;
		}
		if (!path.exists()) {
			return true;
		}
		// Works depth-first: children are removed before their directory, the first failure
		// returns false, and the remaining entries stay in place. If listFiles returns null, the
		// final delete still fails on a non-empty directory.
		if (path.isDirectory()) {
			File[] files = path.listFiles();
			if (files != null) {
				for (File file : files) {
					if (!deleteRecursive(file)) {
						return false;
					}
				}
			}
		}
		return path.delete();
	}

	public static boolean mkdir(final File path) {
		if (path == null) {
			return false;
		}
		if (!path.exists()) {
			File rebase = path;
			File created = null;
			// Finds the topmost missing ancestor so a failed mkdirs can be undone. Example: for
			// /a/b/c with only /a present, created ends as /a/b, which is deleted again on
			// failure.
			while (rebase != null && !rebase.exists()) {
				created = rebase;
				rebase = rebase.getParentFile();
			}
			if (!path.mkdirs()) {
				if (created != null) {
					deleteRecursive(created);
				}
				return false;
			}
		}
		return true;
	}

	public static File createRandomDirectory(final String prefix, final String suffix, final File path) {
		if (mkdir(path)) {
			// The temp file reserves a name that is unused at that moment. After the delete, mkdir
			// returns false, giving null, if the name was taken in between; IOExceptions also
			// yield null.
			try {
				// first create a temp file name and kill it ...
				File temp = File.createTempFile(prefix, suffix, path);
				File result = new File(temp.getPath());
				//noinspection ResultOfMethodCallIgnored
				temp.delete();
				// ... and create a directory with the name
				if (result.mkdir()) {
					return result;
				}
			} catch (IOException e) {
				// ignore
			}
		}
		return null;
	}

	public static File createRandomFile(final String prefix, final String suffix, final File path) {
		if (mkdir(path)) {
			// Same reservation as createRandomDirectory. createNewFile returns false if the name
			// was taken after the delete.
			try {
				// first create a temp file name and kill it ...
				File temp = File.createTempFile(prefix, suffix, path);
				File result = new File(temp.getPath());
				//noinspection ResultOfMethodCallIgnored
				temp.delete();
				// ... and create a new file with the name
				if (result.createNewFile()) {
					return result;
				}
			} catch (IOException e) {
				// ignore
			}
		}
		return null;
	}

	public static CharSequence getContent(final File file) throws IOException {
		return getContent(file, Charset.defaultCharset());
	}

	public static CharSequence getContent(final File file, final Charset charset) throws IOException {
		FileInputStream fis = new FileInputStream(file);
		CharBuffer result;
		try {
			FileChannel chan = fis.getChannel();
			try {
				long size = chan.size();
				// Any size above Integer.MAX_VALUE changes when cast to int; for example,
				// 3,000,000,000 becomes negative. The mismatch rejects files that cannot fit one
				// buffer.
				if (size != (int) size) {
					throw new IOException("file is too large");
				}
				ByteBuffer buffer = ByteBuffer.allocateDirect((int) size);
				// A single read() may return fewer bytes than requested, so reading repeats until
				// the whole size is consumed or the file ends early.
				while (size > 0) {
					int read = chan.read(buffer);
					if (read < 0) {
						break;
					}
					size -= read;
				}
				((Buffer) buffer).flip();
				// After the flip, only the bytes actually read are decoded, so a file that ended
				// early yields shorter text. Malformed bytes become replacement characters.
				result = charset.decode(buffer);
			} finally {
				chan.close();
			}
		} finally {
			fis.close();
		}
		return result;
	}

	public static boolean putContent(final File file, final String content) {
		// A bare file name has no parent, and mkdir(null) is false, so nothing is written.
		// getBytes uses the platform default charset, and an existing file is truncated.
		if (!mkdir(file.getParentFile())) {
			return false;
		}

		try {
			FileOutputStream fos = new FileOutputStream(file);
			try {
				fos.write(content.getBytes());
			} finally {
				fos.close();
			}
		} catch (IOException e) {
			Log.e(FileManager.class, e);
			return false;
		}
		return true;
	}

	public static boolean putContent(final File file, final InputStream is) {
		if (file == null) {
			return false;
		}
		if (!mkdir(file.getParentFile())) {
			return false;
		}
		try {
			FileOutputStream fos = new FileOutputStream(file);
			try {
				// A failed pump closes the stream and deletes the partial file before rethrowing.
				// An IOException then reaches the outer catch and becomes false, while unchecked
				// errors leave the method.
				StreamUtil.pump(is, fos);
			} catch (Throwable t) {
				// writing failed - remove the incomplete file
				try {
					fos.close();
				} catch (IOException e) {
					file.delete();
					throw e;
				}
				file.delete();
				throw t;
			}
			try {
				// A failing close is treated like a failed write: the file is deleted and false is
				// returned.
				fos.close();
			} catch (IOException e) {
				file.delete();
				throw e;
			}
		} catch (IOException e) {
			Log.e(FileManager.class, e);
			return false;
		}
		return true;
	}

	public static boolean copy(final File srcFile, final File dstFile) {
		if (!srcFile.exists()) {
			return false;
		}
		// The parent is only created for a missing target; an existing target is truncated when
		// opened.
		if (!dstFile.exists() && !mkdir(dstFile.getParentFile())) {
			return false;
		}

		try {
			FileInputStream fis = new FileInputStream(srcFile);
			try {
				FileChannel src = fis.getChannel();
				FileOutputStream fos = new FileOutputStream(dstFile);
				try {
					FileChannel target = fos.getChannel();
					try {
						// transferTo may copy fewer bytes than requested, so it repeats until the
						// whole file is copied.
						long size = src.size();
						long pos = 0;
						while (pos < size) {
							long count = src.transferTo(pos, size - pos, target);
							// A zero count, for example when the source shrank below size, would
							// loop forever, so it counts as failure.
							if (count <= 0) {
								throw new IOException("incomplete copy");
							}
							pos += count;
						}
					} catch (IOException e) {
						// for some reason this just failed - delete the
						// target file just in case
						Log.e(FileManager.class, e);
						fos.close();
						// Setting fos to null stops the finally block from closing it again. The
						// outer finally still closes fis.
						fos = null;
						dstFile.delete();
						return false;
					}
				} finally {
					if (fos != null) {
						fos.close();
					}
				}
			} finally {
				fis.close();
			}
			return true;
		} catch (IOException e) {
			Log.e(FileManager.class, e);
			return false;
		}
	}

	/**
	 * File.delete only removes files and empty directories, so a non-empty directory target makes
	 * the move fail.
	 */
	public static boolean move(final File srcFile, final File dstFile, final boolean removeExisting) {
		if (!srcFile.exists()) {
			Log.d(FileManager.class.getSimpleName(), ".move(" + srcFile + ", " + dstFile + ") - source does not exist");
			return false;
		}
		if (dstFile.exists()) {
			if (!removeExisting) {
				Log.d(FileManager.class.getSimpleName(), ".move(" + srcFile + ", " + dstFile + ") - target already exists");
				return false;
			}
			if (!dstFile.delete()) {
				Log.d(FileManager.class.getSimpleName(), ".move(" + srcFile + ", " + dstFile + ") - couldn't remove old target");
				return false;
			}
		}
		if (!mkdir(dstFile.getParentFile())) {
			Log.d(FileManager.class.getSimpleName(), ".move(" + srcFile + ", " + dstFile + ") - failed to create target parent directory");
			return false;
		}

		// The copy fallback opens the source with FileInputStream, which cannot open a directory,
		// so a directory that cannot be renamed is not moved. Once the copy succeeds, true is
		// returned whether or not the source is removed.
		if (!srcFile.renameTo(dstFile)) {
			// possible due to different filesystem or incomplete implementation
			// -> fallback method
			if (copy(srcFile, dstFile)) {
				deleteRecursive(srcFile);
				return true;
			} else {
				Log.d(FileManager.class.getSimpleName(), ".move(" + srcFile + ", " + dstFile + ") - move to copy fallback failed");
				return false;
			}
		}

		return true;
	}

}

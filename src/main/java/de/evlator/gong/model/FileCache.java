/*
 * Implements a size-limited disk cache of files under integer keys, inside one lazily created temp
 * directory. Callers get a new file name from newPath(), write the file there, then register it
 * with add(). Entries form a singly linked list from oldest (head) to newest (tail). Re-adding a
 * key moves it to the tail. Whenever a new entry pushes the rounded total above the limit, trim()
 * deletes files from the head.
 */
package de.evlator.gong.model;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.StatFs;

import de.evlator.io.FileManager;
import de.evlator.util.Log;

import java.io.File;

public class FileCache {
        /**
         * aMaxSize is compared with aSize, which adds up sizes rounded up to whole file-system
         * blocks.
         */
        private int aMaxSize;

        private int aI;

        private FileCacheEntry aHead;
        private FileCacheEntry aTail;

        private File aDir;
        private int aSize;
        private long aBlockSize;

        FileCache(int maxSize) {
            aMaxSize = maxSize;
        }

        /**
         * A linear lookup that does not change the entry order.
         */
        public File get(int key) {
            FileCacheEntry e = aHead;

            while (e != null) {
                if (e.key == key) {
                    return e.file;
                }

                e = e.next;
            }

            return null;
        }

        public boolean add(File file, int key) {
            // Only files directly inside the cache directory are accepted. aDir is set by
            // newPath(), which also sets aBlockSize before any rounding happens.
            if (aDir == null || file == null || !aDir.equals(file.getParentFile())) {
                return false;
            }

            long fileSize = file.length();

            if (fileSize > Integer.MAX_VALUE) {
                Log.w(this, "file size too large");
                return false;
            } else if (fileSize <= 0) {
                remove(key);

                return false;
            } else {
                // Dateien werden in Bloecken gespeichert.
                if (fileSize % aBlockSize > 0) {
                    // Example: with 4096-byte blocks a 5000-byte file has remainder 904, so 3192
                    // is added and it counts as 8192.
                    fileSize += aBlockSize - (fileSize % aBlockSize);
                }
            }

            FileCacheEntry e0 = aHead;
            FileCacheEntry e1 = null;

            //Nachsehen ob es bereits einen Eintrag mit diesem Key gibt.
            //Gleichzeitig wird e1 auf das Element vor dem gefundenen Element gesetzt.
            while (e0 != null) {
                if (e0.key == key) {
                    aSize -= e0.size;
                    // Replacing an existing key adjusts the total but does not call trim(), so the
                    // total can stay above the limit until the next new key is added.
                    e0.size = (int) fileSize;
                    aSize += e0.size;

                    //Gehoert zum Key bereits eine andere Datei, wird die alte
                    //geloescht und durch die neue ersetzt.
                    if (!e0.file.equals(file)) {
                        e0.file.delete();
                        e0.file = file;
                    }

                    //Ist e0 bereits das letzte Element, bleibt die Reihenfolge.
                    //Andernfalls wird es ans Ende der Liste verschoben.
                    if (e0.next != null) {
                        if (e1 != null) {
                            e1.next = e0.next;
                        } else {
                            aHead = e0.next;
                        }

                        aTail.next = e0;
                        aTail = e0;
                        e0.next = null;
                    }

                    return true;
                }

                e1 = e0;
                e0 = e0.next;
            }

            FileCacheEntry e = new FileCacheEntry();

            //Eintrag in interne FIFO-Liste eintragen.
            if (aTail != null) {
                aTail.next = e;
            }

            aTail = e;

            if (aHead == null) {
                aHead = e;
            }

            e.key = key;
            e.file = file;
            e.size = (int) fileSize;
            aSize += e.size;

            trim();

            return true;
        }

        public void remove(int key) {
            FileCacheEntry e0 = aHead;
            FileCacheEntry e1 = null;

            while (true) {
                if (e0 == null) {
                    return;
                } else if (e0.key == key) {
                    break;
                }

                e1 = e0;
                e0 = e0.next;
            }

            e0.file.delete();
            aSize -= e0.size;

            if (e1 == null) {
                e1 = e0.next;
                aHead = e1;
            } else {
                e1.next = e0.next;
            }

            if (e0.next == null) {
                // If the removed entry was the tail, the new tail is its predecessor, or null when
                // the list is now empty.
                aTail = e1;
            }
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
        public File newPath() {
            if (aDir == null) {
                aDir = FileManager.getInstance().createTempDirectory();

                if (aDir == null) {
                    return null;
                }

                StatFs statfs = new StatFs(aDir.getPath());

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    aBlockSize = statfs.getBlockSizeLong();
                } else {
                    aBlockSize = statfs.getBlockSize();
                }
            }

            return new File(aDir, String.valueOf(aI++));
        }

        private void trim() {
            // If the directory has disappeared, the entries are forgotten without deleting files.
            // newPath() will then create a fresh directory.
            if (aDir != null && !aDir.isDirectory()) {
                aDir = null;
                aHead = null;
                aSize = 0;
            }

            while (aSize > aMaxSize && aHead != null) {
                aHead.file.delete();
                aSize -= aHead.size;
                aHead = aHead.next;
            }

            // Keeps the tail consistent after the list has been emptied by eviction.
            if (aHead == null) {
                aTail = null;
            }
        }

        static class FileCacheEntry {
            FileCacheEntry next;
            int key;
            File file;
            int size;
        }
    }

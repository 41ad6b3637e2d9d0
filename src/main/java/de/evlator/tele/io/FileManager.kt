/*
 * Keeps one shared temporary directory for the process and offers static file helpers.
 * prepareInstance(Context) must run before instance is read. It picks the external cache
 * directory, or falls back to the internal one, deletes and recreates a "tmp" folder there, and
 * puts an empty .nomedia marker in that cache directory. createTempFile and createTempDirectory
 * place entries under root. cleanUp deletes root and is called by destroy, by the shutdown hook
 * and by finalize. The static helpers build on each other: putContent writes a ".bak" file and
 * then calls move, move tries a rename before copy, and every path that creates parent directories
 * goes through mkdir.
 */
package de.evlator.tele.io

import android.content.Context
import android.os.Environment
import android.os.SystemClock
import de.evlator.tele.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.charset.Charset
import kotlin.jvm.JvmStatic

class FileManager private constructor() {

    /**
     * Null until set by prepareInstance, and again after cleanUp. When it is null, the getter
     * builds a fresh directory in the JVM's default temp location instead of the cache "tmp"
     * folder. If that fails, it logs and returns null, and the next read tries again.
     */
    var root: File? = null
        get() {
            if (field == null) {
                try {
                    // create unique name based on elapsed millis since boot
                    val name = File.createTempFile("tmp_", "_" + SystemClock.elapsedRealtime())

                    // createTempFile reserves a unique name as a plain file, so that file is
                    // deleted and a directory is made under the same name. If either step fails,
                    // the IOException is caught below and the field stays null.
                    if (!name.delete() || !name.mkdir()) {
                        throw IOException("failed to prepare root tmp directory")
                    }

                    field = name
                } catch (e: IOException) {
                    Log.e(this, e)
                }

            }

            return field
        }
        /**
         * The setter is private, so only cleanUp and the companion's prepareInstance can replace
         * the directory.
         */
        private set

    init {
        // Each constructed instance registers its own hook, so root is deleted when the JVM shuts
        // down normally.
        Runtime.getRuntime().addShutdownHook(Thread { cleanUp() })
    }

    @Throws(Throwable::class)
    protected fun finalize() {
        cleanUp()
    }

    @Synchronized
    fun cleanUp() {
        val r = root

        if (r != null) {
            deleteRecursive(r)
        }

        // Clearing the field means the next read of root lazily creates a new directory.
        root = null
    }

    @Synchronized
    fun createTempFile(prefix: String = "tmp_", suffix: String? = ""): File? {
        var file: File? = null
        val root = root

        if (root != null && mkdir(root)) {
            try {
                file = File.createTempFile(prefix, suffix, root)
            } catch (e: IOException) {
                Log.e(root, e)
            }

        }

        return file
    }

    @Synchronized
    fun createTempDirectory(prefix: String = "tmp_", suffix: String? = ""): File? {
        val root = root
        var file: File? = null

        if (root != null) {
            try {
                file = File.createTempFile(prefix, suffix, root)

                if (!file!!.delete() || !file!!.mkdir()) {
                    throw IOException("failed to prepare root tmp directory")
                }

            } catch (e: IOException) {
                Log.e(FileManager::class.java, e)
                file = null
            }

        }

        return file
    }

    companion object {
        /**
         * Throws IllegalStateException before prepareInstance and after destroy, so in practice it
         * never returns null despite its nullable type.
         */
        val instance: FileManager?
            get() = if (sharedInstance == null) {
                throw IllegalStateException("Need call prepareInstance() first")
            } else {
                sharedInstance
            }
        private var sharedInstance: FileManager? = null

        @JvmStatic
        @Synchronized
        fun prepareInstance(context: Context) {
            if (sharedInstance == null) {
                var result = false

                try {
                    if (("mounted" == Environment.getExternalStorageState() || !Environment.isExternalStorageRemovable()) && context.externalCacheDir != null) {
                        result = prepareInstance(context.externalCacheDir)
                    }
                } catch (t: Throwable) {
                    Log.e(FileManager::class.java, t)
                }

                if (!result) {
                    try {
                        result = prepareInstance(context.cacheDir)
                    } catch (t: Throwable) {
                        Log.e(FileManager::class.java, t)
                    }

                }

                if (!result) {
                    throw RuntimeException("failed to prepare root tmp directory")
                }

                // root is the chosen cache directory plus "tmp", so its parent is the cache
                // directory itself. The empty .nomedia file there tells Android's media scanner to
                // skip that tree.
                val parent = FileManager.instance!!.root!!.parentFile
                val nomedia = File(parent, ".nomedia")
                putContent(nomedia, "")
            }
        }

        @JvmStatic
        @Synchronized
        fun destroy() {
            // Clearing the shared reference lets a later prepareInstance build a new instance.
            val instance = sharedInstance

            if (instance != null) {
                instance.cleanUp()
                sharedInstance = null
            }
        }

        @Synchronized
        private fun prepareInstance(externalCacheDir: File?): Boolean {
            var result = true

            if (sharedInstance == null) {
                result = externalCacheDir != null
                if (result) {
                    val root = File(externalCacheDir, "tmp")

                    if (root.exists()) {
                        result = deleteRecursive(root)
                    }

                    if (!result) {
                        Log.w(FileManager::class.java, "failed to prepare root tmp directory")
                    } else {
                        result = mkdir(root)

                        if (!result) {
                            Log.w(FileManager::class.java, "failed to prepare root tmp directory")
                        } else {
                            val fileManager = FileManager()
                            fileManager.root = root
                            sharedInstance = fileManager
                            result = true
                        }
                    }
                }
            }

            return result
        }

        @JvmStatic
        fun deleteRecursive(path: File?): Boolean {
            var result = false

            if (path != null) {
                if (!path.exists()) {
                    result = true
                } else {
                    if (path.isDirectory) {
                        val files = path.listFiles()
                        if (files != null) {
                            for (file in files) {
                                if (!deleteRecursive(file)) {
                                    return false
                                }
                            }
                        }
                    }

                    result = path.delete()
                }
            }

            return result
        }

        @JvmStatic
        fun mkdir(path: File?): Boolean {
            var result = false

            if (path != null) {
                result = true

                if (!path.exists()) {
                    var tmp: File? = path
                    var top: File? = null

                    while (tmp != null && !tmp.exists()) {
                        top = tmp
                        tmp = tmp.parentFile
                    }

                    if (!path.mkdirs()) {
                        result = false

                        if (top != null) {
                            deleteRecursive(top)
                        }
                    }
                }
            }

            return result
        }

        @JvmStatic
        fun createRandomDirectory(prefix: String, suffix: String?, root: File?): File? {
            var file: File? = null

            if (mkdir(root)) {
                try {
                    val b = File.createTempFile(prefix, suffix, root)
                    file = File(b.path)
                    b.delete()

                    if (!file!!.mkdir()) {
                        file = null
                    }
                } catch (e: IOException) {
                }

            }

            return file
        }

        @JvmStatic
        fun createRandomFile(prefix: String, suffix: String?, root: File?): File? {
            var file: File? = null

            if (mkdir(root)) {
                try {
                    val b = File.createTempFile(prefix, suffix, root)
                    file = File(b.path)
                    b.delete()

                    if (!file!!.createNewFile()) {
                        file = null
                    }
                } catch (e: IOException) {
                }

            }

            return file
        }

        @JvmStatic
        @Throws(IOException::class)
        fun getContent(file: File?): CharSequence {
            return getContent(file, Charset.defaultCharset())
        }

        @JvmStatic
        @Throws(IOException::class)
        fun getContent(file: File?, charset: Charset): CharSequence {
            // Reads the whole file into one direct buffer. A size above Int.MAX_VALUE changes when
            // converted to Int, so the comparison below rejects it: for 2^31 bytes, toInt gives a
            // negative value and IOException is thrown. If the file shrinks while being read, the
            // loop stops at end of file, and the flip limits decoding to the bytes actually read.
            FileInputStream(file).use { `is`->
                `is`.channel.use { channel->
                    var lengthLeft = channel.size().toInt()

                    if (channel.size() != lengthLeft.toLong()) {
                        throw IOException("file is too large")
                    }

                    val buffer = ByteBuffer.allocateDirect(lengthLeft)

                    while (lengthLeft > 0) {
                        val read = channel.read(buffer)
                        if (read < 0) {
                            break
                        }
                        lengthLeft -= read
                    }

                    (buffer as Buffer).flip()

                    return charset.decode(buffer)
                }
            }
        }

        @JvmStatic
        fun putContent(file: File, data: String): Boolean {
            var result = false

            if (mkdir(file.parentFile)) {
                val tmp = File(file.absolutePath + ".bak")

                try {
                    val fos = FileOutputStream(tmp)
                    fos.use { fos.write(data.toByteArray()) }
                    result = move(tmp, file, true)
                } catch (e: IOException) {
                    Log.e(FileManager::class.java, e)
                }

                if (!result) {
                    tmp.delete()
                }
            }

            return result
        }

        @JvmStatic
        fun putContent(file: File?, input: InputStream): Boolean {
            var result = false

            if (file != null) {
                if (mkdir(file.parentFile)) {
                    try {
                        val fos = FileOutputStream(file)

                        try {
                            try {
                                StreamUtil.pump(input, fos)
                            } finally {
                                fos.close()
                            }
                        } catch (e: Throwable) {
                            // never leave a partially written file behind
                            file.delete()
                            throw e
                        }

                        result = true
                    } catch (e: IOException) {
                        Log.e(FileManager::class.java, e)
                        result = false
                    }
                }
            }

            return result
        }

        @JvmStatic
        fun copy(source: File, out: File): Boolean {
            var result = false

            if (source.exists() && (out.exists() || mkdir(out.parentFile))) {
                try {
                    val fis = FileInputStream(source)
                    val srcChannel = fis.channel

                    try {
                        val fos = FileOutputStream(out)
                        val targetChannel = fos.channel

                        try {
                            // transferTo may copy fewer bytes than requested, so it repeats
                            // until the whole file is copied.
                            val size = srcChannel.size()
                            var pos = 0L
                            while (pos < size) {
                                val count = srcChannel.transferTo(pos, size - pos, targetChannel)
                                // A transfer of zero bytes while bytes remain is treated as
                                // failure, so the loop cannot spin forever. The half-written
                                // target is then deleted.
                                if (count <= 0) {
                                    throw IOException("incomplete copy")
                                }
                                pos += count
                            }
                            result = true
                        } catch (e: IOException) {
                            Log.e(FileManager::class.java, e)
                            out.delete()
                            result = false
                        } finally {
                            fos.close()
                        }
                    } catch (e: IOException) {
                        Log.e(FileManager::class.java, e)
                        result = false
                    } finally {
                        fis.close()
                    }
                } catch (e: IOException) {
                    Log.e(FileManager::class.java, e)
                    result = false
                }

            }

            return result
        }

        @JvmStatic
        fun move(source: File, target: File, replace: Boolean): Boolean {
            var result = false

            if (!source.exists()) {
                Log.d("FileManager", ".move($source, $target) - source does not exist")
            } else {
                if (target.exists()) {
                    if (replace) {
                        if (!target.delete()) {
                            Log.d("FileManager", ".move($source, $target) - couldn't remove old target")
                            return false
                        }
                    } else {
                        Log.d("FileManager", ".move($source, $target) - target already exists")
                        return false
                    }
                }

                if (mkdir(target.parentFile)) {
                    result = source.renameTo(target)

                    if (!result) {
                        if (copy(source, target)) {
                            deleteRecursive(source)
                            result = true
                        } else {
                            Log.d("FileManager", ".move($source, $target) - move to copy fallback failed")
                        }
                    }
                } else {
                    Log.d("FileManager", ".move($source, $target) - failed to create target parent directory")
                }
            }

            return result
        }
    }

}

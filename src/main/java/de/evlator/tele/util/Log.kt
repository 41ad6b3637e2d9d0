package de.evlator.tele.util

/**
 * Utility class in place of android.util.Log. With some extensions like client sided adjusting of
 * level (filtering).
 */
object Log {
    /**
     * Priority constant for the println method; use Log.d.
     */
    const val DEBUG = 3

    /**
     * Priority constant for the println method; use Log.i.
     */
    const val INFO = 4

    /**
     * Priority constant for the println method; use Log.w.
     */
    const val WARN = 5

    /**
     * Priority constant for the println method; use Log.e.
     */
    const val ERROR = 6

    /**
     * Priority constant for the println method.
     */
    const val ASSERT = 7

    /**
     * Priority constant for the println method; use Log.v.
     */
    const val VERBOSE = 2

    /**
     * Minimum log level to use while processing a log() call.
     */
    var LOG_LEVEL_MINIMUM = VERBOSE

    private fun println(
        priority: Int,
        tag: Any?,
        msg: String?,
        tr: Throwable?
    ): Int {
        // Only this path honours LOG_LEVEL_MINIMUM. wtf and the inline log helpers write
        // regardless of it.
        if (priority >= LOG_LEVEL_MINIMUM) {
            // A null message becomes empty. Leading and trailing spaces and control characters
            // (codes up to 32) are stripped.
            var m = (msg ?: "").trim { c -> c.code <= ' '.code }
            if (tr != null)
                // The stack trace starts on its own line unless the message is empty.
                m = m + (if (m.isNotEmpty()) '\n' else "") + android.util.Log.getStackTraceString(tr)
            // Tag rules: a String is used as is, and null becomes an empty tag. A Class gives its
            // simple name. Any other object gives its class simple name plus its identity hash, so
            // separate instances can be told apart.
            return when (tag) {
                is String -> println(priority, tag, m.split(Regex("\n")).toTypedArray())
                null -> println(priority, "", m.split(Regex("\n")).toTypedArray())
                is Class<*> -> println(priority, tag.simpleName, m.split(Regex("\n")).toTypedArray())
                else -> println(priority, "${tag.javaClass.simpleName}[${System.identityHashCode(tag)}]", m.split(Regex("\n")).toTypedArray())
            }
        }
        // Filtered messages report 0 written.
        return 0
    }

    /**
     * Useless synchronization (serializing the output), BUT prevents mix up lines on output.
     *
     * @param aPriority Logging level, see also Log class.
     * @param aTag      Related tag, shown into the output.
     * @param aMessages Batch of messages, each a single line.
     * @return **Length** of total written output
     */
    @Synchronized
    private fun println(aPriority: Int, aTag: String, aMessages: kotlin.Array<String>) : Int {
        // Every line carries the calling thread id. The lock is this Log object, so it only orders
        // output written through this method; direct android.util.Log calls can still interleave.
        val tid = "{threadId=${Thread.currentThread().id}} "
        // Multi-line output is framed by start and end marker lines, while a single line gets no
        // frame. The result is the sum of what each underlying println call returns.
        return (if (aMessages.size > 1) {
            // Write start
            android.util.Log.println(aPriority, aTag, "vvvvvvvvvvvvvvvvvvvv")
        } else {
            // Ignore
            0
        }) + aMessages.sumOf {
            android.util.Log.println(aPriority, aTag, tid + it)
        } + (if (aMessages.size > 1) {
            // Write end
            android.util.Log.println(aPriority, aTag, "^^^^^^^^^^^^^^^^^^^^")
        } else {
            // Ignore
            0
        })
    }

    /**
     * Log a message with debug level.
     *
     * @param tag Used to identify the source of a log message.
     * @param msg Debug message to log.
     * @return The number of bytes written.
     */
    fun d(tag: Any?, msg: String?) = println(DEBUG, tag, msg, null)

    /**
     * Log a caught exception with debug level.
     *
     * @param tag Used to identify the source of a log message.
     * @param tr  Exception to trace (to log).
     * @return The number of bytes written.
     */
    fun d(tag: Any?, tr: Throwable?) = println(DEBUG, tag, null, tr)

    /**
     * Log a message with debug level and caught exception.
     *
     * @param tag Used to identify the source of a log message.
     * @param msg Debug message to log.
     * @param tr  Exception to trace (to log).
     * @return The number of bytes written.
     */
    fun d(tag: Any?, msg: String?, tr: Throwable?) = println(DEBUG, tag, msg, tr)

    /**
     * Log a message with error level.
     *
     * @param tag Used to identify the source of a log message.
     * @param msg Error message to log.
     * @return The number of bytes written.
     */
    fun e(tag: Any?, msg: String?) = println(ERROR, tag, msg, null)

    /**
     * Log a caught exception with error level.
     *
     * @param tag Used to identify the source of a log message.
     * @param tr  Exception to trace (to log).
     * @return The number of bytes written.
     */
    fun e(tag: Any?, tr: Throwable?) = println(ERROR, tag, null, tr)

    /**
     * Log a message with error level and caught exception.
     *
     * @param tag Used to identify the source of a log message.
     * @param msg Error message to log.
     * @param tr  Exception to trace (to log).
     * @return The number of bytes written.
     */
    fun e(tag: Any?, msg: String?, tr: Throwable?) = println(ERROR, tag, msg, tr)

    /**
     * Log a message with info level.
     *
     * @param tag Used to identify the source of a log message.
     * @param msg Information message to log.
     * @return The number of bytes written.
     */
    fun i(tag: Any?, msg: String?) = println(INFO, tag, msg, null)

    /**
     * Log a caught exception with info level.
     *
     * @param tag Used to identify the source of a log message.
     * @param tr  Exception to trace (to log).
     * @return The number of bytes written.
     */
    fun i(tag: Any?, tr: Throwable?) = println(INFO, tag, null, tr)

    /**
     * Log a message with info level and caught exception.
     *
     * @param tag Used to identify the source of a log message.
     * @param msg Informational message to log.
     * @param tr  Exception to trace (to log).
     * @return The number of bytes written.
     */
    fun i(tag: Any?, msg: String?, tr: Throwable?) = println(INFO, tag, msg, tr)

    /**
     * Log a message with warn level.
     *
     * @param tag Used to identify the source of a log message.
     * @param msg Warning message to log.
     * @return The number of bytes written.
     */
    fun w(tag: Any?, msg: String?) = println(WARN, tag, msg, null)

    /**
     * Log a caught exception with warn level.
     *
     * @param tag Used to identify the source of a log message.
     * @param tr  Exception to trace (to log).
     * @return The number of bytes written.
     */
    fun w(tag: Any?, tr: Throwable?) = println(WARN, tag, null, tr)

    /**
     * Log a message with warn level and caught exception.
     *
     * @param tag Used to identify the source of a log message.
     * @param msg Warning message to log.
     * @param tr  Exception to trace (to log).
     * @return The number of bytes written.
     */
    fun w(tag: Any?, msg: String?, tr: Throwable?) = println(WARN, tag, msg, tr)

    /**
     * Log a message with verbose level.
     *
     * @param tag Used to identify the source of a log message.
     * @param msg Verbose message to log.
     * @return The number of bytes written.
     */
    fun v(tag: Any?, msg: String?) = println(VERBOSE, tag, msg, null)

    /**
     * Log a caught exception with verbose level.
     *
     * @param tag Used to identify the source of a log message.
     * @param tr  Exception to trace (to log).
     * @return The number of bytes written.
     */
    fun v(tag: Any?, tr: Throwable?) = println(VERBOSE, tag, null, tr)

    /**
     * Log a message with verbose level and caught exception.
     *
     * @param tag Used to identify the source of a log message.
     * @param msg Verbose message to log.
     * @param tr  Exception to trace (to log).
     * @return The number of bytes written.
     */
    fun v(tag: Any?, msg: String?, tr: Throwable?) = println(VERBOSE, tag, msg, tr)

    /**
     * Log a message with assert level.
     *
     * @param tag Used to identify the source of a log message.
     * @param msg Assertion message to log.
     * @return The number of bytes written.
     */
    fun a(tag: Any?, msg: String?) = println(ASSERT, tag, msg, null)

    /**
     * Log a caught exception with assert level.
     *
     * @param tag Used to identify the source of a log message.
     * @param tr  Exception to trace (to log).
     * @return The number of bytes written.
     */
    fun a(tag: Any?, tr: Throwable?) = println(ASSERT, tag, null, tr)

    /**
     * Log a message with assert level and caught exception.
     *
     * @param tag Used to identify the source of a log message.
     * @param msg Assertion message to log.
     * @param tr  Exception to trace (to log).
     * @return The number of bytes written.
     */
    fun a(tag: Any?, msg: String?, tr: Throwable?) = println(ASSERT, tag, msg, tr)

    /**
     * What a Terrible Failure: Report a condition that should never happen.
     *
     * @param tag Used to identify the source of a log message.
     * @param msg Message to log.
     * @return The number of bytes written.
     */
    fun wtf(tag: Any?, msg: String?) = wtf(tag, msg, null)

    /**
     * What a Terrible Failure: Report a condition that should never happen.
     *
     * @param tag Used to identify the source of a log message.
     * @param tr  Exception to trace (to log).
     * @return The number of bytes written.
     */
    fun wtf(tag: Any?, tr: Throwable?) = wtf(tag, null, tr)

    /**
     * What a Terrible Failure: Report a condition that should never happen.
     *
     * @param tag Used to identify the source of a log message.
     * @param msg Message to log.
     * @param tr  Exception to trace (to log).
     * @return The number of bytes written.
     */
    fun wtf(tag: Any?, msg: String?, tr: Throwable?): Int {
        // A null msg falls back to the message of tr, or to an empty string when there is none.
        // Output is neither split into lines nor tagged with a thread id.
        val m = (msg ?: tr?.message ?: "").trim { c -> c.code <= ' '.code }
        // Same tag rules as println, except other objects get only their class simple name,
        // without an identity hash.
        return when (tag) {
            is String -> android.util.Log.wtf(tag, m, tr)
            null -> android.util.Log.wtf("", m, tr)
            is Class<*> -> android.util.Log.wtf(tag.simpleName, m, tr)
            else -> android.util.Log.wtf("${tag.javaClass.simpleName}", m, tr)
        }
    }

    /**
     * Log a message. For the given log tag with the given priority and for for all (debug) builds.
     *
     * @param priority Given priority (from Log class) for the given log tag.
     * @param logTag Given tag/name.
     * @param moduleInDebug **True** means log is written on all builds, without any check for _Log.isLoggable_
     * @param msg Lambda function to retrieve message if needed.
     */
    inline fun log(priority: Int, logTag: String, moduleInDebug: Boolean, msg: () -> String) {
        // Being inline, the lambda is not allocated, and it is only called when the line is
        // written. moduleInDebug skips the isLoggable check. priority goes straight to
        // android.util.Log, whose constants these match.
        if (moduleInDebug || android.util.Log.isLoggable(logTag, priority))
            android.util.Log.println(priority, logTag, msg())
    }

    /**
     * Same as log with Log.VERBOSE as the fixed priority.
     */
    inline fun logV(logTag: String, moduleInDebug: Boolean, msg: () -> String) {
        if (moduleInDebug || android.util.Log.isLoggable(logTag, Log.VERBOSE))
            android.util.Log.println(Log.VERBOSE, logTag, msg())
    }

    /**
     * Same as log with Log.DEBUG as the fixed priority.
     */
    inline fun logD(logTag: String, moduleInDebug: Boolean, msg: () -> String) {
        if (moduleInDebug || android.util.Log.isLoggable(logTag, Log.DEBUG))
            android.util.Log.println(Log.DEBUG, logTag, msg())
    }

    /**
     * Same as log with Log.INFO as the fixed priority.
     */
    inline fun logI(logTag: String, moduleInDebug: Boolean, msg: () -> String) {
        if (moduleInDebug || android.util.Log.isLoggable(logTag, Log.INFO))
            android.util.Log.println(Log.INFO, logTag, msg())
    }

    /**
     * Same as log with Log.WARN as the fixed priority.
     */
    inline fun logW(logTag: String, moduleInDebug: Boolean, msg: () -> String) {
        if (moduleInDebug || android.util.Log.isLoggable(logTag, Log.WARN))
            android.util.Log.println(Log.WARN, logTag, msg())
    }

    /**
     * Same as log with Log.ERROR as the fixed priority.
     */
    inline fun logE(logTag: String, moduleInDebug: Boolean, msg: () -> String) {
        if (moduleInDebug || android.util.Log.isLoggable(logTag, Log.ERROR))
            android.util.Log.println(Log.ERROR, logTag, msg())
    }
}

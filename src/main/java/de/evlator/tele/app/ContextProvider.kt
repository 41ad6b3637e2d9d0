/*
 * Holds weak references to a current context and the application context, so code without a
 * context of its own can fetch one without keeping it alive. Each getter falls back to the other
 * reference, and each setter fills the other one when it is empty. All access is synchronized on
 * the object.
 */
package de.evlator.tele.app

import android.content.Context
import java.lang.ref.WeakReference

object ContextProvider {

    /**
     * Weak references let a destroyed Activity be garbage collected; a cleared reference reads as
     * null.
     */
    private var mContext: WeakReference<Context>? = null
    private var mApplicationContext: WeakReference<Context>? = null

    @JvmStatic
    var context: Context?
        @Synchronized
        get() {
            mContext?.get()?.let {
                return it
            }

            return mApplicationContext?.get()
        }
        @Synchronized
        set(value) {
            value?.let { newContext ->
                if (newContext != mContext?.get()) {
                    mContext = WeakReference(newContext)
                }

                // Only the first application context is kept; later calls replace it only after
                // that reference has been cleared.
                if (mApplicationContext?.get() == null) {
                    newContext.applicationContext?.let { appCtx ->
                        mApplicationContext = WeakReference(appCtx)
                    }
                }
            }
        }

    @JvmStatic
    var applicationContext: Context?
        @Synchronized
        get() {
            mApplicationContext?.get()?.let {
                return it
            }

            return mContext?.get()
        }
        @Synchronized
        set(value) {
            value?.let { newContext ->
                if (newContext != mApplicationContext?.get()) {
                    mApplicationContext = WeakReference(newContext)

                    if (mContext?.get() == null) {
                        // This nested setter call re-enters the same monitor, which Java allows.
                        context = newContext
                    }
                }
            }
        }

    @JvmStatic
    val anyContext: Context
        /**
         * Throws IllegalStateException when both references are null or cleared.
         */
        @Synchronized
        get() = mContext?.get() ?: mApplicationContext?.get() ?: throw IllegalStateException("Missing Context")
}

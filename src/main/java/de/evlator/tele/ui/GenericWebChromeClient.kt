/*
 * Drives a progress indicator beside a WebView. One shared WebChromeClient receives load progress,
 * and static calls mark loads as started or stopped. Each WebView keeps a ProgressData in its tag
 * under R.id.progress. It is created on first use, along with a lookup of the sibling animation
 * view and image-level progress bar in the WebView's parent. Every state change ends in
 * updateProgress, which shows the views only while a load is active and a URL is recorded, and
 * hides them otherwise.
 */
package de.evlator.tele.ui

import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ImageView
import de.jalvevia.R
import java.util.Locale

class GenericWebChromeClient private constructor() : WebChromeClient() {

    companion object {

        /**
         * Lazily creates the single instance. The second null check inside the lock stops two
         * threads that both saw null from each creating one.
         */
        val instance: GenericWebChromeClient
            get() {
                if (sharedInstance == null) {
                    synchronized(GenericWebChromeClient::class.java) {
                        if (sharedInstance == null) {
                            sharedInstance = GenericWebChromeClient()
                        }
                    }
                }
                return sharedInstance!!
            }

        private const val TAG = "GenericWebChromeClient"

        private var sharedInstance: GenericWebChromeClient? = null

        /**
         * Returns the tag-stored state for this WebView. With create false it never allocates, so
         * it returns null for an unseen WebView. The sibling scan stops once both views are found.
         * A WebView without a ViewGroup parent still gets a state object, with both views null.
         */
        private fun getData(
            webView: WebView,
            create: Boolean
        ): ProgressData? {
            var data: ProgressData? = webView.getTag(R.id.progress) as? ProgressData
            if (data == null && create) {
                data = ProgressData()
                val parent = webView.parent
                if (parent is ViewGroup) {
                    val parentView: ViewGroup = parent
                    val childCount = parentView.childCount
                    var i = 0
                    while (i < childCount && (data!!.viewProgressBar == null || data!!.viewProgressAnimation == null)) {
                        val child = parentView.getChildAt(i)
                        // A child with the progress id becomes the animation view. The progressbar
                        // id counts only for an ImageView, since the fill is set through image
                        // levels.
                        if (child.id == R.id.progress) {
                            data.viewProgressAnimation = child
                        } else if (child.id == R.id.progressbar && child is ImageView) {
                            data.viewProgressBar = child
                        }
                        i++
                    }
                }
                webView.setTag(R.id.progress, data)
            }
            return data
        }

        fun startProgress(
            webView: WebView,
            url: String?
        ) {
            // URLs starting with javascript:, in any letter case, are skipped, so script calls
            // neither reset nor show the indicator.
            if (url == null || !url.lowercase(Locale.ENGLISH).startsWith("javascript:")) {
                val data = this.getData(
                    webView, true
                )
                if (data != null) {
                    data.isLoading = true
                    // A null url still marks loading, but updateProgress then keeps the views
                    // hidden because it needs a recorded URL.
                    data.url = url
                    if (data.viewProgressBar != null) {
                        data.viewProgressBar!!.setImageLevel(0)
                    }
                    updateProgress(
                        webView, data
                    )
                }
            }
        }

        fun stopProgress(
            webView: WebView
        ) {
            val data = this.getData(
                webView,
                true
            )
            if (data != null) {
                data.isLoading = false
                data.url = null
                if (data.viewProgressBar != null) {
                    data.viewProgressBar!!.setImageLevel(10000)
                }
                updateProgress(
                    webView, data
                )
            }
        }

        private fun updateProgress(
            webView: WebView?,
            data: ProgressData
        ) {
            if (!data.isLoading || data.url == null) {
                logMe(".updateProgress(..., ...) - not showing")
                if (data.viewProgressAnimation != null && View.GONE != data.viewProgressAnimation!!.visibility) {
                    data.viewProgressAnimation!!.visibility = View.GONE
                }
                if (data.viewProgressBar != null) {
                    // The posted hide re-checks the state when it runs, so a load started in
                    // between leaves the bar visible.
                    data.viewProgressBar!!.post(Runnable { if (!data.isLoading || data.url == null) data.viewProgressBar!!.visibility = View.GONE })
                    return
                }
                return
            }
            logMe(".updateProgress(..., ...) - showing")
            if (data.viewProgressAnimation != null && View.VISIBLE != data.viewProgressAnimation!!.visibility) {
                data.viewProgressAnimation!!.visibility = View.VISIBLE
            }
            if (data.viewProgressBar != null && View.VISIBLE != data.viewProgressBar!!.visibility) {
                data.viewProgressBar!!.post(Runnable { data.viewProgressBar!!.visibility = View.VISIBLE })
            }
        }

        fun isProgressing(
            webView: WebView?,
            url: String?
        ): Boolean {
            val data = this.getData(
                webView ?: return false,
                false
            )
            // A null url matches any active load; otherwise it must equal the URL given to
            // startProgress. No state is created here.
            return data != null && data.isLoading && (url == null || data.url == url)
        }

        private fun logMe(
            message: String
        ) {
            // Messages are written only when this tag is enabled at DEBUG level.
            if (android.util.Log.isLoggable("Pit_WEBVIEW_CLIENT_PROGRESS", android.util.Log.DEBUG)) {
                android.util.Log.println(android.util.Log.DEBUG, "Pit_WEBVIEW_CLIENT_PROGRESS", message)
            }
        }

        private class ProgressData {

            var viewProgressAnimation: View? = null
            var viewProgressBar: android.widget.ImageView? = null
            var isLoading: Boolean
            var url: String?

            init {
                this.isLoading = false
                this.url = null
            }
        }
    }

    override fun onProgressChanged(
        webview: WebView,
        newProgress: Int
    ) {
        logMe(".onProgressChanged(..., $newProgress) - ${webview.url}")
        val data = getData(
            webview, true
        )
        if (data != null) {
            // Any value of 100 or more ends the load. Below that the level is progress times 100,
            // so 42 gives 4200, and negatives clamp to 0.
            data.isLoading = newProgress < 100
            if (data.isLoading) {
                if (data.viewProgressBar != null) {
                    data.viewProgressBar!!.setImageLevel(
                        0.coerceAtLeast(newProgress) * 100
                    )
                }
            } else {
                if (data.viewProgressBar != null) {
                    data.viewProgressBar!!.setImageLevel(10000)
                }
                // With the url cleared, later progress events cannot show the views until
                // startProgress records a URL again.
                data.url = null
            }
            updateProgress(
                webview, data
            )
        }
    }
}

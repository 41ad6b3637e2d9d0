package de.evlator.gong.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;

import de.evlator.teleepg.base.R;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.DebugFlags;
import de.evlator.util.Helper;
import de.evlator.util.Log;

import java.util.Collection;

/**
 * Wraps the platform WebView with a user-agent suffix, the shared client callbacks and the
 * "pitApp" JavaScript bridge. It also counts pauses, so nested pause and resume calls reach the
 * platform only once.
 */
public class WebView extends android.webkit.WebView {

    /**
     * Pause nesting depth. super.onPause() runs only on the 0 to 1 step and super.onResume() only
     * on the 1 to 0 step.
     */
    private int aPaused;
    
    private boolean aPITOnResizeEventEnabled = true;

    @SuppressLint("SetJavaScriptEnabled")
    public WebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Only attributes actually set in XML or the style are visited. Of these, only
        // android:colorBackground is used, with opaque white as the fallback color.
        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.WebView, defStyle, 0);
        for (int index = 0, count = a.getIndexCount(); index < count; ++index) {
            final int attr = a.getIndex(index);

            if (attr == R.styleable.WebView_android_colorBackground) {
                setBackgroundColor(a.getColor(attr, Color.WHITE));

            }
        }
        a.recycle();

        setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);

        final WebSettings ws = getSettings();
        if (ws != null) {
            // check and append customized "user-agent" extension
            final String ua = getResources().getString(R.string.user_agent);
            // An empty resource leaves the platform user agent untouched. Otherwise the suffix is
            // appended after a single space.
            if (!TextUtils.isEmpty(ua)) {
                String userAgent = ws.getUserAgentString();
                if ((userAgent != null) && (userAgent.length() > 0)) {
                    final String sep = " ";
                    userAgent = userAgent + sep + ua;
                } else {
                    userAgent = ua;
                }
                ws.setUserAgentString(userAgent);
            }

            // JavaScript is needed by the "pitApp" bridge added below.
            ws.setJavaScriptEnabled(true);
            ws.setUseWideViewPort(false);
            ws.setNeedInitialFocus(false);
        }

        // callbacks
        setWebViewClient(GenericWebViewClient.getInstance());
        // The same client instances are shared by every WebView, which is why each callback is
        // handed the view it concerns.
        setWebChromeClient(GenericWebChromeClient.getInstance());

        // JS bridge
        addJavascriptInterface(new PITJSObject(), "pitApp");
        
        aPITOnResizeEventEnabled = true;
    }

    public WebView(Context context, AttributeSet attrs) {
        // Applies the theme's default WebView style.
        this(context, attrs, android.R.attr.webViewStyle);
    }

    public WebView(Context context) {
        this(context, null);
    }

    @Override
    public void loadUrl(String url) {
        if (DebugFlags.WEBVIEW_LOAD_URL) {
            if (DebugFlags.WEBVIEW_COOKIES) {
                // A "javascript:" URL carries no cookies of its own, so the cookie lookup uses the
                // page that is currently shown.
                final String cookieUrl = url.startsWith("javascript:") ? getUrl() : url;
                String cookie = Helper.selectNotNull(CookieManager.getInstance().getCookie(Helper.selectNotNull(new String[] {
                    cookieUrl, url, ""
                })), "");
                Log.d(this, new StringBuilder().append(".loadUrl(").append(url).append(")\n[cookie=").append(cookie).append("]").toString());

            } else {
                Log.d(this, new StringBuilder().append(".loadUrl(").append(url).append(")").toString());
            }
        }
        // Progress is registered before the platform load starts. isProgressing() can then see
        // this URL and loadUrl(View, String, boolean) skips duplicates.
        GenericWebChromeClient.startProgress(this, url);

        super.loadUrl(url);
    }

    @Override
    public void reload() {
        if (DebugFlags.WEBVIEW_RELOAD) {
            if (DebugFlags.WEBVIEW_COOKIES) {
                String cookie = Helper.selectNotNull(CookieManager.getInstance().getCookie(getUrl()), "");
                Log.d(this, new StringBuilder().append(".reload() [url=").append(getUrl()).append("]\n[cookie=").append(cookie).append("]").toString());

            } else {
                Log.d(this, new StringBuilder().append(".reload() [url=").append(getUrl()).append("]").toString());
            }
        }
        // Only stops the tracked progress. A reload does not register new progress here.
        GenericWebChromeClient.stopProgress(this);

        super.reload();
    }

    /**
     * Forwards size changes to the shared {@link GenericWebViewClient}.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        GenericWebViewClient.getInstance().onSizeChanged(this, w, h, oldw, oldh);
    }

    /**
     * Finds any {@link android.webkit.WebView}s inside the provided {@link android.view.View}.
     * 
     * @param view view to check for occurrences of {@link android.webkit.WebView}
     * @return collection of found {@link android.webkit.WebView}s
     * @see ViewUtil#findViewsByClass(View, Class)
     */
    public static Collection<android.webkit.WebView> getGenericWebViews(View view) {
        return ViewUtil.findViewsByClass(view, android.webkit.WebView.class);
    }

    /**
     * Finds any {@link WebView}s inside the provided {@link View}.
     * 
     * @param view view to check for occurrences of {@link WebView}
     * @return collection of found {@link WebView}s
     * @see ViewUtil#findViewsByClass(View, Class)
     */
    public static Collection<WebView> getWebViews(View view) {
        return ViewUtil.findViewsByClass(view, WebView.class);
    }

    /**
     * Finds the first {@link android.webkit.WebView} inside the provided {@link android.view.View}.
     * 
     * @param view view to check for occurrences of {@link android.webkit.WebView}
     * @return the first found {@link android.webkit.WebView}
     * @see ViewUtil#findViewByClass(View, Class)
     */
    public static android.webkit.WebView getGenericWebView(View view) {
        return ViewUtil.findViewByClass(view, android.webkit.WebView.class);
    }

    /**
     * Finds the first {@link WebView} inside the provided {@link View}.
     * 
     * @param view view to check for occurrences of {@link WebView}
     * @return the first found {@link WebView}
     * @see ViewUtil#findViewByClass(View, Class)
     */
    public static WebView getWebView(View view) {
        return ViewUtil.findViewByClass(view, WebView.class);
    }

    /**
     * Loads the specified URL unless it is already the current URL or is already being loaded.
     * 
     * @param view view which contains the {@link WebView} to be modified
     * @param url URL to be navigated to.
     * @return <tt>true</tt> if loading was started, <tt>false</tt> otherwise.
     */
    public static boolean loadUrl(View view, String url) {
        return loadUrl(view, url, false);
    }

    /**
     * Loads the specified URL unless it is already being loaded.
     * 
     * @param view view which contains the {@link WebView} to be modified
     * @param url URL to be navigated to.
     * @param reload if <tt>true</tt> and the specified URL is equal to the current URL, then this method does reload the URL.
     * @return <tt>true</tt> if loading or reloading was started, <tt>false</tt> otherwise.
     */
    public static boolean loadUrl(View view, String url, boolean reload) {
        final WebView wv = getWebView(view);
        if (wv != null) {
            // url must not be null, or equals() throws. When nothing is loaded yet, getUrl() may
            // be null, and that never equals url. If url matches the current page, it is reloaded
            // only when asked; otherwise a new load starts unless the same URL is already in
            // progress.
            if (url.equals(wv.getUrl())) {
                if (reload) {
                    wv.reload();

                    return true;
                }

            } else if (!GenericWebChromeClient.isProgressing(wv, url)) {
                wv.loadUrl(url);

                return true;
            }
        }

        return false;
    }

    /**
     * Posts data to the given URL in the first {@link WebView}.
     * 
     * @param view view which contains the {@link WebView} to be modified
     * @param url URL to be navigated to.
     * @param postData data posted into the given URL endpoint
     */
    public static void postUrl(View view, String url, byte[] postData) {
        final WebView wv = getWebView(view);
        if (wv != null) {
            wv.postUrl(url, postData);
        }
    }

    /**
     * Reloads the current URL.
     * 
     * @param view view which contains the {@link WebView} to be modified
     */
    public static void reload(View view) {
        final WebView wv = getWebView(view);
        if (wv != null) {
            wv.reload();
        }
    }

    /**
     * Stops the loading of any {@link WebView} in this view container.
     * 
     * @param view view containing any {@link WebView}s the user wants to stop any currently executing loadings.
     * @param loadEmpty if <tt>true</tt>, then any stopped {@link WebView} will load "about:blank".
     */
    public static void stopLoading(View view, boolean loadEmpty) {
        for (WebView wv : getWebViews(view)) {
            // A progress of 100 means the page has finished. Only pages still loading are stopped
            // and, if requested, replaced.
            if (wv.getProgress() != 100) {
                wv.stopLoading();

                if (loadEmpty) {
                    // This goes through the overridden loadUrl(), so "about:blank" also gets
                    // registered as progressing.
                    wv.loadUrl("about:blank");
                }
            }
        }
    }

    /**
     * Destroys any native resources of any {@link WebView} instance. <br>
     * Instances referenced by an instance of type {@link ViewGroup} get removed from that view group.
     * 
     * @param view view containing any {@link WebView}s to be destroyed.
     */
    public static void destroy(View view) {
        // A view whose removal throws, or whose parent is not a ViewGroup, is skipped and left
        // undestroyed. Only views with no parent, or those just removed, are destroyed.
        for (WebView wv : getWebViews(view)) {
            final ViewParent parent = wv.getParent();
            if (parent instanceof ViewGroup) {
                try {
                    ((ViewGroup) parent).removeView(wv);
                } catch (Throwable t) {
                    Log.e(WebView.class, t);

                    continue;
                }

            } else if (parent != null) {
                continue;
            }

            wv.destroy();
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void onPause(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            for (WebView wv : getWebViews(view)) {
                wv.onPause();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void onGenericPause(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            for (android.webkit.WebView wv : getGenericWebViews(view)) {
                wv.onPause();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void onResume(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            for (WebView wv : getWebViews(view)) {
                wv.onResume();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void onGenericResume(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            for (android.webkit.WebView wv : getGenericWebViews(view)) {
                wv.onResume();
            }
        }
    }

    /**
     * Calls the {@link WebView#freeMemory()} method for each {@link WebView} to get rid of their allocated memory.<br>
     * Only applied for Android versions below 4.4 (KitKat).
     * 
     * @param view view containing any {@link WebView}s the user wants to free their memory.
     */
    public static void freeMemory(View view) {
        // 19 is KitKat. On newer versions this method does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            for (WebView wv : getWebViews(view)) {
                wv.freeMemory();
            }
        }
    }

    /**
     * Checks if the first {@link WebView} instance has a non-empty URL loaded.
     * 
     * @param view view containing the checked {@link WebView}
     * @return <tt>true</tt> if there is a non-empty URL to action on, <tt>false</tt> otherwise.
     */
    public static boolean hasUrl(View view) {
        final WebView wv = getWebView(view);
        if (wv != null) {
            final String url = wv.getUrl();

            // Both null and "" count as having no URL.
            return (url != null) && (url.length() > 0);
        }

        return false;
    }

    /**
     * @param view view containing the checked {@link WebView}
     * @return the URL of this WebView, <tt>null</tt> if no WebView or no URL associated.
     */
    public static String getUrl(View view) {
        final WebView wv = getWebView(view);
        if (wv != null) {
            return Helper.selectNotEmpty(wv.getUrl());
        }

        return null;
    }

    /**
     * Convenience method to clear the WebView cache.
     * 
     * @param context any context
     */
    @SuppressWarnings("deprecation")
    public static void clearCache(final Context context) {
        // The WebView cache belongs to the whole application, so a throwaway instance clears it
        // for every WebView. Passing true also deletes the files on disk.
        final WebView wv = new WebView(context);
        wv.clearCache(true);
        wv.destroy();
    }

    public boolean isPITOnResizeEventEnabled() {
        return aPITOnResizeEventEnabled;
    }

    public void setPITOnResizeEventEnabled(final boolean aPITOnResizeEventEnabled) {
        this.aPITOnResizeEventEnabled = aPITOnResizeEventEnabled;
    }

    @SuppressWarnings("deprecation")
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onPause() {
        // Each pause increments the counter, but only the first reaches the platform. A static
        // onPause(View) followed by a detach leaves the count at 2, so two resumes are needed
        // before the view runs again.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) && (aPaused++ == 0)) {
            super.onPause();
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onResume() {
        // The "> 0" check keeps the counter from going negative. A resume with no matching pause,
        // such as the first attach, does nothing.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) && (aPaused > 0) && (--aPaused == 0)) {
            super.onResume();
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Detaching counts as one pause level. Removing the view in destroy(View) therefore
            // pauses it before destroy().
            onPause();
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Attaching undoes the detach pause. Any pause levels added through the static helpers
            // still remain.
            onResume();
        }
    }

    /**
     * Exposed to page scripts as "pitApp". Scripts call these methods on a WebView background
     * thread, not the UI thread.
     */
    private class PITJSObject {

        @JavascriptInterface
        public void setStatusText(final String text) {
            final GenericWebViewClient.AbstractPITCallback callback = GenericWebViewClient.getInstance().getPITCallback();
            if (callback != null) {
                callback.onStatusText(WebView.this, text);
            }
        }

        @JavascriptInterface
        public String getAppVersion() {
            final GenericWebViewClient.AbstractPITCallback callback = GenericWebViewClient.getInstance().getPITCallback();
            if (callback != null) {
                return callback.getAppVersion(getContext());
            }
            // With no callback registered, scripts receive null.
            return null;
        }
    }

}

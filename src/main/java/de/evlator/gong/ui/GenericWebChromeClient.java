/*
 * Keeps load-progress state for each WebView and shows or hides two sibling views found in the
 * WebView's parent: a progress animation and an image-level progress bar. The state is a
 * ProgressData stored as a tag on the WebView under R.id.progress and created on first use.
 * onProgressChanged and the package-level startProgress and stopProgress update it and then call
 * updateProgress to apply visibility. isProgressing only reads it and never creates it.
 */
package de.evlator.gong.ui;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;

import de.evlator.teleepg.base.R;
import de.evlator.util.DebugFlags;
import de.evlator.util.Log;

import java.util.Locale;

public class GenericWebChromeClient extends WebChromeClient {
  
  private static GenericWebChromeClient instance;
  
  /**
   * Lazily created single instance; synchronized so concurrent first calls share one object.
   */
  public static synchronized GenericWebChromeClient getInstance() {
    if (instance == null) {
      instance = new GenericWebChromeClient();
    }
    return instance;
  }
  
  private GenericWebChromeClient() {
    super();
  }
  
  /**
   * Indicators are shown only while isLoading is true and url is non-null.
   */
  private static class ProgressData {
    String url;
    boolean isLoading;
    ImageView viewProgressBar;
    View viewProgressAnimation;
  }
  
  /**
   * Sibling lookup runs only when the data is first created, scanning the parent's direct children
   * and stopping once both views are found. Views added later are not picked up. With create
   * false, returns null when nothing is stored.
   */
  private static ProgressData getData(WebView view, boolean create) {
    ProgressData data = (ProgressData) view.getTag(R.id.progress);
    if (data == null && create) {
      data = new ProgressData();
      
      final ViewParent parent = view.getParent();
      if (parent instanceof ViewGroup) {
        final ViewGroup container = (ViewGroup) parent;
        final int count = container.getChildCount();
        for (int i = 0;i < count && (data.viewProgressBar == null || data.viewProgressAnimation == null);i++) {
          View n = container.getChildAt(i);
          if (n.getId() == R.id.progress) {
            data.viewProgressAnimation = n;
          } else if (n.getId() == R.id.progressbar && n instanceof ImageView) {
            data.viewProgressBar = (ImageView) n;
          }
        }
      }
      view.setTag(R.id.progress, data);
    }
    return data;
  }
  
  @Override
  public void onProgressChanged(WebView view, int progress) {
    if (DebugFlags.WEBVIEW_CLIENT_PROGRESS) Log.d(this, ".onProgressChanged(..., " + progress + ") - " + view.getUrl());
    
    final ProgressData data = getData(view, true);
    if (data != null) {
      data.isLoading = (progress < 100);
      if (data.isLoading) {
        if (data.viewProgressBar != null) {
          // Progress 0 to 100 maps to image level 0 to 10000, so 37 gives 3700; negative values
          // are clamped to 0.
          data.viewProgressBar.setImageLevel(Math.max(0, progress) * 100);
        }
      } else {
        if (data.viewProgressBar != null) {
          data.viewProgressBar.setImageLevel(10000);
        }
        // Clearing the url on completion makes updateProgress hide the indicators.
        data.url = null;
      }
      updateProgress(view, data);
    }
  }
  
  static void startProgress(WebView view, String url) {
    // javascript: URLs, in any letter case, start no progress. A null url marks loading but keeps
    // the indicators hidden, because updateProgress requires a url.
    if (url == null || !url.toLowerCase(Locale.ENGLISH).startsWith("javascript:")) {
      final ProgressData data = getData(view, true);
      if (data != null) {
        data.url = url;
        data.isLoading = true;
        if (data.viewProgressBar != null) {
          data.viewProgressBar.setImageLevel(0);
        }
        updateProgress(view, data);
      }
    }
  }
  
  static void stopProgress(WebView view) {
    final ProgressData data = getData(view, true);
    if (data != null) {
      data.isLoading = false;
      data.url = null;
      if (data.viewProgressBar != null) {
        data.viewProgressBar.setImageLevel(10000);
      }
      updateProgress(view, data);
    }
  }
  
  private static void updateProgress(WebView view, final ProgressData data) {
    if (data.isLoading && data.url != null) {
      if (DebugFlags.WEBVIEW_CLIENT_PROGRESS) Log.d(GenericWebChromeClient.class, ".updateProgress(..., ...) - showing");
      if (data.viewProgressAnimation != null && data.viewProgressAnimation.getVisibility() != View.VISIBLE) {
        data.viewProgressAnimation.setVisibility(View.VISIBLE);
      }
      if (data.viewProgressBar != null && data.viewProgressBar.getVisibility() != View.VISIBLE) {
        data.viewProgressBar.setVisibility(View.VISIBLE);
      }
    } else {
      if (DebugFlags.WEBVIEW_CLIENT_PROGRESS) Log.d(GenericWebChromeClient.class, ".updateProgress(..., ...) - not showing");
      if (data.viewProgressAnimation != null && data.viewProgressAnimation.getVisibility() != View.GONE) {
        data.viewProgressAnimation.setVisibility(View.GONE);
      }
      if (data.viewProgressBar != null && data.viewProgressBar.getVisibility() != View.GONE) {
        // Hiding the bar is posted and checked again when it runs, so a load that starts in
        // between keeps it visible.
        data.viewProgressBar.post(new Runnable() {
          public void run() {
            if (!data.isLoading || data.url == null) {
              data.viewProgressBar.setVisibility(View.GONE);
            }
          }
        });
      }
    }
  }
  
  static boolean isProgressing(WebView view, String url) {
    final ProgressData data = getData(view, false);
    // A null url matches any load in progress; otherwise the url must equal the one passed to
    // startProgress.
    return data != null && data.isLoading && (url == null || url.equals(data.url));
  }
  
}

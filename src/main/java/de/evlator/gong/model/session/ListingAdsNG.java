/*
 * Decides where ads go among the numbered positions of a list, plus an optional footer, and builds
 * a Container view that holds one ad at a time. addPlacement appends placements whose position
 * ranges follow one another, and the lookup methods walk that ordered array to match a position to
 * a placement. createViewNG tries the ad sources in a fixed order (a publisher ad unit, a plain
 * Google ad unit, a web page, then a placeholder) and records in the Container which one it
 * reached. When an ad reports failure, its listener finds the enclosing Container and calls
 * createViewNG again on the main thread, which resumes the chain after the recorded source. The
 * static pause, resume and destroy methods forward lifecycle calls to the ad views inside a
 * Container.
 */
package de.evlator.gong.model.session;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.doubleclick.AppEventListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.smartadserver.android.library.SASBannerView;
import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.ui.SASAdView;
import com.smartadserver.android.library.ui.SASRotatingImageLoader;

import de.evlator.gong.ui.WebView;
import de.evlator.teleepg.base.R;
import de.evlator.util.DebugFlags;
import de.evlator.util.Helper;
import de.evlator.util.Log;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ListingAdsNG extends AbstractAd {
  private static final String TAG = "ListingAdsNG";
  
  /**
   * Called by Container.informParentStateChanged, and only when the Container's direct parent
   * implements this interface; any other parent receives nothing.
   */
  public interface IOnAdStateChangeListener {
    void onAdStateChanged(Container pContainer, State pNewState);
  }
  
  public enum State {
    NONE,
    LOADING,
    READY,
    FAILED
  }
  
  /**
   * Read by createViewNG: NONE creates a Container only when an ad view exists, ONLY_IF_EMPTY
   * shows the text hint only when no ad view could be built, and TEXT always inflates the hint as
   * the first children and keeps it while ads come and go.
   */
  public enum Placeholder {
    NONE,
    ONLY_IF_EMPTY,
    TEXT
  }

  /**
   * These values form a rank; createViewNG only tries a source whose rank is above the one stored
   * in Container.impl, so a fallback never retries a source that was already used for that
   * container.
   */
  private static final int AD_IMPL_NONE_YET           = 0;
  private static final int AD_IMPL_SAS                = 1;
  private static final int AD_IMPL_INTERSTITIAL_PH    = 2;
  private static final int AD_IMPL_PUBLISHER_AD       = 3;
  private static final int AD_IMPL_GOOGLE_AD          = 4;
  private static final int AD_IMPL_WEBVIEW            = 5;
  private static final int AD_IMPL_NOTHING_WORKED     = 6;

  /**
   * One ad rule: which positions it covers, which ad sources it may use, and the placeholder
   * height limits in dp.
   */
  private static class Placement {
    String          url;
    String          adUnitId;
    String          adGoogleUnitId;
    String          adGoogleSize;
    AdSize[]        adSizes;
    Map<String, String> adExtras;
    /**
     * start is the first position that gets an ad, after is the step between ad positions, repeat
     * is how many further steps follow (-1 means endless) and end is the last covered position;
     * addPlacement derives start and end.
     */
    int             start, after, repeat, end;
    boolean         isFooter;
    String          publisherAdSize;
    /**
     * placeholderMaxHeight is -1 when there is no limit; placeholderMinHeight is at least 0 and,
     * when a limit exists, never above it.
     */
    int             placeholderMinHeight;
    int             placeholderMaxHeight;
    boolean         useSoftwareLayer;

    String          sasId;
    String          siteId;
    String          pageName;
    int             adSpaceId;
    
    /**
     * adExtras is never null here because addPlacement replaces null with an empty map; adSizes
     * may be null, which Arrays.equals handles.
     */
    @Override
    public boolean equals(Object pObject) {
      if (this == pObject) {
        return true;
      }
      if (pObject instanceof Placement) {
        Placement other = (Placement) pObject;
        
        return after == other.after
          && repeat == other.repeat
          && start == other.start
          && end == other.end
          && placeholderMinHeight == other.placeholderMinHeight
          && placeholderMaxHeight == other.placeholderMaxHeight
          && adSpaceId == other.adSpaceId
          && Helper.equals(url, other.url)
          && Helper.equals(adUnitId, other.adUnitId)
          && Arrays.equals(adSizes, other.adSizes)
          && adExtras.equals(other.adExtras)
          && Helper.equals(adGoogleUnitId, other.adGoogleUnitId)
          && Helper.equals(adGoogleSize, other.adGoogleSize)
          && Helper.equals(siteId, other.siteId)
          && Helper.equals(pageName, other.pageName)
          && Helper.equals(sasId, other.sasId)
          && Helper.equals(publisherAdSize, other.publisherAdSize)
          && isFooter == other.isFooter
        ;
      } else {
        return false;
      }
    }
  }
  
  private static class PlacementHolder {
    Placement                aPlacement; // reference to the placement
    int                      aPos;
    boolean                  isPlaceholder;
    boolean                  isFallback;
    Placeholder              placeholder;
    
    private PlacementHolder(Placement pPlacement, int pPos, Placeholder pPlaceholder) {
      this(pPlacement, pPos, false, false, pPlaceholder);
    }
    
    private PlacementHolder(Placement pPlacement, int pPos, boolean pIsPlaceholder, boolean pIsFallback, Placeholder pPlaceholder) {
      aPlacement = pPlacement;
      aPos = pPos;
      isPlaceholder = pIsPlaceholder;
      isFallback = pIsFallback;
      placeholder = pPlaceholder;
    }
  }
  
  /**
   * Kept in order of increasing start with non-overlapping ranges; addPlacement swaps in a new
   * array instead of changing this one, and the lookups depend on that order to stop early.
   */
  private Placement[]        aPlacements = new Placement[0];
  
  ListingAdsNG(Context pContext) {
    super(pContext);
  }
  
  /**
   * Appends a placement whose range begins after the previous placement's end, so placements must
   * be added in list order. pAdSizes holds width and height pairs; pAdAdSpaceId is stored as the
   * publisher size name. Once a placement with repeat -1 exists, every later call returns without
   * adding anything.
   */
  void addPlacement(Context pContext, String pAdUnitId, String pAdAdSpaceId, int[] pAdSizes, Map<String, String> pAdExtras, String pUrl, int pAfter, int pRepeat, boolean pIsFooter, String pSiteId, String pPageName, String pSasId, String pAdGoogleUnitId, String pAdGoogleSize, int pPlaceholderMinHeight, int pPlaceholderMaxHeight, boolean pUseSoftwareLayer) {
    int lPrevEnd = -1;
    if (aPlacements.length > 0) {
      Placement lPrevPlacement = aPlacements[aPlacements.length - 1];
      if (lPrevPlacement.repeat == -1) {
        // we already have a greedy placement which occupies every position. no need to add more at this point;
        return;
      } else {
        lPrevEnd = lPrevPlacement.end;
      }
    }
    
    Placement lNewPlacement = new Placement();
    
    lNewPlacement.isFooter = pIsFooter;
    lNewPlacement.adUnitId = pAdUnitId;

    lNewPlacement.adGoogleUnitId = pAdGoogleUnitId;
    lNewPlacement.adGoogleSize = pAdGoogleSize;
    
    // prevent values below -1 for pRepeat
    lNewPlacement.after = pAfter;
    // For example a repeat of -5 becomes -1 and so is treated as endless, giving end
    // Integer.MAX_VALUE below.
    lNewPlacement.repeat = Math.max(-1, pRepeat);
    lNewPlacement.url = pUrl;
    
    // A max of 0 or less becomes -1 (no limit). The min is then clamped: max 100 with min 150
    // gives min 100, while max 0 with min 50 gives max -1 and min 50.
    lNewPlacement.placeholderMaxHeight = Math.max(-1, (pPlaceholderMaxHeight == 0) ? -1 : pPlaceholderMaxHeight);
    lNewPlacement.placeholderMinHeight = Math.max(0, (lNewPlacement.placeholderMaxHeight > 0) ? Math.min(lNewPlacement.placeholderMaxHeight, pPlaceholderMinHeight) : pPlaceholderMinHeight); // the min height MAY NOT be higher than the max height :)
    lNewPlacement.useSoftwareLayer = pUseSoftwareLayer;
    
    lNewPlacement.publisherAdSize = pAdAdSpaceId;
    lNewPlacement.sasId = pSasId;
    lNewPlacement.pageName = pPageName;
    lNewPlacement.siteId = pSiteId;
    // An empty map lets equals, createWebView and createAdView read the extras without null
    // checks.
    lNewPlacement.adExtras = pAdExtras == null ? Collections.<String, String>emptyMap() : pAdExtras; 
    
    // Sizes arrive flattened as width, height, width, height; {320, 50, 300, 250} gives two AdSize
    // objects. An odd trailing value is dropped, and null or a single value leaves adSizes null.
    if (pAdSizes != null && pAdSizes.length > 1) {
      lNewPlacement.adSizes = new AdSize[pAdSizes.length / 2];
      for (int i = 0; i < lNewPlacement.adSizes.length; ++i) {
        lNewPlacement.adSizes[i] = new AdSize(pAdSizes[i * 2], pAdSizes[i * 2 + 1]);
      }
    }
    
    // With no earlier placement lPrevEnd is -1, so after 3 gives start max(2, 0) = 2. The second
    // term keeps start past the previous end: after 0 following an end of 8 gives start 9, not 8.
    lNewPlacement.start = Math.max(lNewPlacement.after + lPrevEnd, lPrevEnd + 1);
    if (lNewPlacement.repeat == -1) {
      lNewPlacement.end = Integer.MAX_VALUE;
    } else {
      // Example: start 2, after 3, repeat 2 gives end 8, so positions 2, 5 and 8 get ads; a
      // following placement with after 4 then starts at max(12, 9) = 12.
      lNewPlacement.end = lNewPlacement.start + lNewPlacement.repeat * lNewPlacement.after;
    }
    
    // The array grows by one through a copy, so each call costs time in proportion to the
    // placements already held.
    Placement[] lPlacements = new Placement[aPlacements.length + 1];
    System.arraycopy(aPlacements, 0, lPlacements, 0, aPlacements.length);
    lPlacements[aPlacements.length] = lNewPlacement;
    
    aPlacements = lPlacements;
  }
  
  public boolean isEmpty() {
    return (aPlacements.length == 0);
  }
  
  /**
   * For the footer any footer placement answers true regardless of pPos. For list positions a
   * placement matches when pPos lies in start..end and, unless after is 0, lies a whole number of
   * steps past start; after 0 covers every position in the range, and after -1 never matches.
   */
  public boolean hasAdViewAtPosition(int pPos, boolean pIsFooter) {
    boolean hasAd = false;

    for (Placement lPl : aPlacements) {
      if (pIsFooter) {
        if (lPl.isFooter) {
          hasAd = true;
          break;
        }
      } else if (!lPl.isFooter) {
        // Example with start 2, after 3, end 8: position 5 gives (5 - 2) % 3 = 0 and has an ad,
        // position 6 gives 1 and does not, position 11 is past end.
        if (lPl.start <= pPos && lPl.start <= pPos && lPl.end >= pPos && lPl.after != -1) {
          if (lPl.after == 0) {
            hasAd = true;
            break;
          } else if ((pPos - lPl.start) % lPl.after == 0) {
            hasAd = true;
            break;
          }
        }
      }
    }

    if (DebugFlags.AD_VIEW_HANDLING) {
      Log.e(TAG, "hasAdViewAtPosition(...), pos: " + pPos + " isFooter: " + pIsFooter + " hasAd: " + hasAd);
    }

    return hasAd;
  }
  
  /**
   * Uses the same matching as hasAdViewAtPosition and returns the matched placement's max height
   * in dp, which is -1 when unlimited; -2 means no placement matched, so callers can tell the two
   * cases apart.
   */
  public int getMaxHeightForPlacement(int pPos, boolean pIsFooter) {
    if (DebugFlags.AD_VIEW_HANDLING) {
      Log.e(TAG, "getMaxHeightForPlacement(...), pos: " + pPos + " isFooter: " + pIsFooter);
    }
    
    for (Placement lPl : aPlacements) {
      if (pIsFooter) {
        if (lPl.isFooter) {
          return lPl.placeholderMaxHeight;
        }
      } else if (!lPl.isFooter) {
        // Safe because aPlacements is ordered by start: every later placement starts even further
        // past pPos.
        if (lPl.start > pPos) {
          // we can break here as we already slipped away all possibly matched placements
          break;
        }
        if (lPl.start <= pPos && lPl.end >= pPos && lPl.after != -1) {
          if (lPl.after == 0) {
            return lPl.placeholderMaxHeight;
          } else if ((pPos - lPl.start) % lPl.after == 0) {
            return lPl.placeholderMaxHeight;
          }
        }
      }
    }
    return -2;
  }

  /**
   * Returns a new Container for the matching placement, or null when no placement matches or when
   * NONE is asked for and no ad view could be built. Interstitials are passed as not allowed and
   * the container starts with no source tried.
   */
  public View getViewNG(Context pContext, int pPos, boolean pIsFooter, Placeholder pPlaceholder, String pPageName, String pType) {
    if (DebugFlags.AD_VIEW_HANDLING) {
      Log.e(TAG, "getViewNG(...), pos: " + pPos + " isFooter: " + String.valueOf(pIsFooter) + " pageName: " + pPageName + " targetType: " + pType);
    }

    for (Placement lPl : aPlacements) {
      if (pIsFooter) {
        if (lPl.isFooter) {
          return createViewNG(pContext, lPl, pPos, true, pPlaceholder, null, pPageName, pType, false);
        }
      } else if (!lPl.isFooter) {
        if (lPl.start > pPos) {
          // we can break here as we already slipped away all possibly matched placements
          break;
        }
        if (lPl.start <= pPos && lPl.end >= pPos && lPl.after != -1) {
          if (lPl.after == 0) {
            return createViewNG(pContext, lPl, pPos, false, pPlaceholder, null, pPageName, pType, false);
          } else if ((pPos - lPl.start) % lPl.after == 0) {
            return createViewNG(pContext, lPl, pPos, false, pPlaceholder, null, pPageName, pType, false);
          }
          // Ranges never overlap, so once pPos falls inside this placement's range but between its
          // steps, no other placement can match.
          return null;
        }
      }
    }
    return null;
  }
  
  /**
   * Builds or refills a Container and returns it, or null when there is neither a view nor a
   * requested placeholder. Called with a null container from getViewNG and with an existing one
   * from fallback, which is how the source chain continues after a failed load.
   */
  private View createViewNG(Context pContext, Placement pPlacement, int pPos, boolean pIsFooter, Placeholder pPlaceholder, Container pContainer, String pPageName, String pType, boolean pAllowInterstitial) {
    View lAdView = null;
    // Starting from the stored rank is what makes a second call skip sources already tried; a new
    // container starts below all of them.
    int lAdImplType = ((pContainer != null) ? pContainer.impl : AD_IMPL_NONE_YET);

    // 1 create the new adview;
    if (lAdImplType < AD_IMPL_PUBLISHER_AD && pPlacement.adUnitId != null) {
      lAdView = createAdView(pContext, pPlacement, pPos);
      // The rank is raised even when creation threw and returned null, so the next branch can
      // still run and a later fallback will not try this source again.
      lAdImplType = AD_IMPL_PUBLISHER_AD; 
    }

    // Runs only when no publisher view was built, either because adUnitId is null or because that
    // source was tried before.
    if (lAdView == null && lAdImplType < AD_IMPL_GOOGLE_AD && pPlacement.adGoogleUnitId != null) {
      lAdView = createGoogleAdView(pContext, pPlacement, pPos);
      lAdImplType = AD_IMPL_GOOGLE_AD;
    }
    
    // The web view is the last real ad source; it attaches no load listener, so it never triggers
    // a further fallback.
    if (lAdView == null && lAdImplType < AD_IMPL_WEBVIEW && pPlacement.url != null) {
      lAdView = createWebView(pContext, pPlacement, pPos);
      lAdImplType = AD_IMPL_WEBVIEW;
    }
    
    // No source is left. On a fallback call the existing ad views are destroyed and the container
    // is reset according to the placeholder mode.
    if (lAdView == null && lAdImplType < AD_IMPL_NOTHING_WORKED) {
      if (pContainer != null) {
        destroy(pContainer);
        // ONLY_IF_EMPTY now shows the hint, because no ad is left; placeholderCount records how
        // many leading children belong to it.
        if (pPlaceholder == Placeholder.ONLY_IF_EMPTY) {
          pContainer.removeAllViews();
          
          // show the text hint
          View.inflate(pContext, R.layout.listingad_placeholder_text, pContainer);
          pContainer.placeholderCount = pContainer.getChildCount();
        } else if (pPlaceholder == Placeholder.TEXT && pContainer.getChildCount() > pContainer.placeholderCount) {
          // remove all children but the placeholderCount first ones
          pContainer.removeViews(pContainer.placeholderCount, pContainer.getChildCount() - pContainer.placeholderCount);
        } else {
          // remove all children and set the requested placeholder height
          pContainer.removeAllViews();
          
          // Reached for NONE and for TEXT when only the hint children remain. The dp value is
          // converted to pixels, e.g. 50 dp on a density of 2 gives 100 px.
          pContainer.setMinHeight(Math.max(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pPlacement.placeholderMinHeight, pContext.getResources().getDisplayMetrics())));
        }
      }
      // Rank 6 makes every source branch false on any further call for this container.
      lAdImplType = AD_IMPL_NOTHING_WORKED;
    }
    
    // With NONE and no ad view nothing is created, so getViewNG returns null for that position.
    if (pContainer == null && (lAdView != null || pPlaceholder != Placeholder.NONE)) {
      // create container for new adview
      pContainer = new Container(pContext);
      // Heights are stored in pixels; an unlimited max of -1 dp converts to a negative value,
      // which setMaxHeight clamps to 0, meaning no limit.
      pContainer.setMaxHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pPlacement.placeholderMaxHeight, pContext.getResources().getDisplayMetrics()));
      pContainer.setMinHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pPlacement.placeholderMinHeight, pContext.getResources().getDisplayMetrics()));
      pContainer.placeholder = pPlaceholder;
      pContainer.placement = pPlacement;
      pContainer.pos = pPos;
      
      // TEXT always gets the hint; ONLY_IF_EMPTY gets it only when no ad view was built on this
      // first call.
      if (pPlaceholder == Placeholder.TEXT || (lAdView == null && pPlaceholder == Placeholder.ONLY_IF_EMPTY)) {
        // show the text hint
        View.inflate(pContext, R.layout.listingad_placeholder_text, pContainer);
        pContainer.placeholderCount = pContainer.getChildCount();
      }
    }

    if (pContainer != null) {
      // These fields are exactly the arguments fallback passes back into this method, so they must
      // be kept in step with the parameter list.
      pContainer.impl = lAdImplType;
      pContainer.isFooter = pIsFooter;
      pContainer.isInterstitialAllowed = pAllowInterstitial;
      pContainer.pageName = pPageName;
      pContainer.targetType = pType;
      
      // Ad views added by an earlier call sit after the hint children; they are destroyed and
      // removed before the new view is added, so the container holds one ad at a time.
      if (pContainer.getChildCount() > pContainer.placeholderCount) {
        destroy(pContainer);
        // remove all children but the placeholderCount first ones
        pContainer.removeViews(pContainer.placeholderCount, pContainer.getChildCount() - pContainer.placeholderCount);
      }
      if (lAdView != null) {
        pContainer.addView(lAdView);
      }
    }
    
    return pContainer;
  }
  
  private View createInterstitialPlaceHolderView(Context pContext) {
    final View lPlaceHolderView = new View(pContext);
    lPlaceHolderView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    
    SASInterstitialAd lInterstitial = AbstractSession.getInstance().getInterstitialAd();
    if (lInterstitial != null) {
      SASInterstitialAd.Handle lAdHolder = lInterstitial.createHandle(pContext, true);
      lAdHolder.setListener(new SASInterstitialAd.OnHandleStateChangedListener() {
        public void onHandleStateChanged(SASInterstitialAd.State pNewState) {
          switch (pNewState) {
            case FAILED: {
              tryFallback(lPlaceHolderView);
              break;
            }
          }
        }
      });
      
      lAdHolder.createInterstitial(pContext);
    }
    
    return lPlaceHolderView;
  }
  
  private View createSASView(final Context pContext, final Placement pPlacement, String pPageName, String pExtraTargetingKeys, final int pPos) {
    if (DebugFlags.AD_VIEW_HANDLING) {
      Log.e(TAG, "createSASView(...)");
    }
    
    final int lSiteId;
    final int lFormatId;
    
    try {
      lSiteId = Integer.parseInt(pPlacement.siteId); 
      lFormatId = Integer.parseInt(pPlacement.sasId);
    } catch (NumberFormatException e) {
      Log.e(TAG, e.getMessage());
      return null;
    }
    
    if (pPageName == null) {
      // no page name given, take the default one
      pPageName = pPlacement.pageName;
    }
    
    final SASBannerView lBannerView = new SASBannerView(pContext);
    lBannerView.setLoaderView(new SASRotatingImageLoader(pContext));
    lBannerView.setVisibility(View.GONE);
    
    if (DebugFlags.AD_VIEW_HANDLING) {
      Log.e(TAG,
        "Create SAS Banner"
        + " with siteDI: " + lSiteId
        + " pageName: " + pPageName
        + " formatId: " + lFormatId
      );
    }
    
    lBannerView.loadAd(lSiteId, (pPageName == null || pPageName.length() == 0 ? "(content/ues)" : pPageName), lFormatId, true, ((pExtraTargetingKeys == null || pExtraTargetingKeys.isEmpty()) ? "" : "type=" + pExtraTargetingKeys), new SASAdView.AdResponseHandler() {
      public void adLoadingCompleted(SASAdElement pAdElement) {
        final float _scalingFactor = lBannerView.getResources().getDisplayMetrics().density;
        final int _heightInPixels = (int) (_scalingFactor * pAdElement.getPortraitHeight());
        
        if (DebugFlags.AD_VIEW_HANDLING) {
          Log.e(TAG, "sas adLoadingCompleted(...), formatId: " + pPlacement.sasId);
        }
        
        if (pContext.getMainLooper().getThread() != Thread.currentThread()) {
          lBannerView.post(new Runnable() {
            public void run() {
              lBannerView.getLayoutParams().height = _heightInPixels;
              lBannerView.setVisibility(View.VISIBLE);
            }
          });
        } else {
          lBannerView.getLayoutParams().height = _heightInPixels;
          lBannerView.setVisibility(View.VISIBLE);
        }
        if (lBannerView.getParent() instanceof Container) {
          ((Container) lBannerView.getParent()).informParentStateChanged(State.READY);
        }
      }
      
      public void adLoadingFailed(final Exception pException) {
        if (DebugFlags.AD_VIEW_HANDLING) {
          Log.e(TAG, "sas adLoadingFailed(...), formatId: " + pPlacement.sasId + " | " + pException.getMessage());
        }
        
        if (pContext.getMainLooper().getThread() != Thread.currentThread()) {
          lBannerView.post(new Runnable() {
            public void run() {
              lBannerView.setVisibility(View.GONE);
            }
          });
        } else {
          lBannerView.setVisibility(View.GONE);
        }
        
        tryFallback(lBannerView);
      }
    });
    
    lBannerView.addStateChangeListener(new SASAdView.OnStateChangeListener() {
      public void onStateChanged(SASAdView.StateChangeEvent pEvent) {
        String _stateText = "UNKNOWN";
        switch (pEvent.getType()) {
          case 0: {
            _stateText = "EXPANDED";
            break;
          }
          case 1: {
            _stateText = "DEFAULT";
            break;
          }
          case 2: {
            _stateText = "HIDDEN";
            break;
          }
          case 3: {
            _stateText = "RESIZED";
            break;
          }
        }
        if (DebugFlags.AD_VIEW_HANDLING) {
          Log.e(TAG, "sas onStateChanged(...) New state: " + _stateText);
        }
      }
    });
    
    if (pPlacement.useSoftwareLayer) {
      setSoftwareLayer(lBannerView);
    }
    
    return lBannerView;
  }
  
  /**
   * Loads the placement URL in a transparent WebView with query parameters appended, so the page
   * receives the position and the same extras the ad requests get.
   */
  private View createWebView(Context pContext, Placement pPlacement, int pPos) {
    if (DebugFlags.AD_VIEW_HANDLING) {
      Log.e(TAG, "createWebView(...), url: " + pPlacement.url);
    }
    
    Uri.Builder lUrlBuilder = Uri.parse(pPlacement.url).buildUpon();
    
    Map<String, String> lValues = new HashMap<String, String>();
    lValues.put("pos", Integer.toString(pPos));
    lValues.put("atfid", Helper.selectNotNull(new String[] { aAdvertisingIdMD5, "" }));
    // Later puts replace earlier keys, so inherited extras override pos and atfid, and placement
    // extras override both.
    lValues.putAll(extras);
    lValues.putAll(pPlacement.adExtras);
    // A HashMap gives no fixed order, so the query parameters may appear in any order.
    for (Map.Entry<String, String> lEntry : lValues.entrySet()) {
      lUrlBuilder.appendQueryParameter(lEntry.getKey(), lEntry.getValue());
    }
    
    String lActualUrl = lUrlBuilder.toString();
    WebView lWebView = new WebView(pContext);
    
    lWebView.setBackgroundColor(Color.TRANSPARENT);
    
    if (pPlacement.useSoftwareLayer) {
      setSoftwareLayer(lWebView);
    }
    
    lWebView.loadUrl(lActualUrl);
    
    return lWebView;
  }
  
  /**
   * Creates a hidden PublisherAdView and starts its request; the view becomes visible only on
   * onAdLoaded. Load failure and a close app event both hide it and hand over to the next source
   * through tryFallback. Any exception during setup returns null so createViewNG moves on at once.
   */
  private View createAdView(Context pContext, final Placement pPlacement, final int pPos) {
    try {
      final PublisherAdView lAdView = new PublisherAdView(pContext);
      lAdView.pause();
      
      if (DebugFlags.AD_VIEW_HANDLING) {
        Log.e(TAG, "createAdView(...), view: " + Helper.getHexString(lAdView) + " | adUnitId: " + pPlacement.adUnitId);
      }
      
      if (pPlacement.useSoftwareLayer) {
        setSoftwareLayer(lAdView);
      }
      
      // A named size wins over the adSizes list; "large_banner" and "medium_rectangle" map to
      // their sizes and any other name gives BANNER. With neither set, no size is applied here.
      if (pPlacement.publisherAdSize != null) {
        AdSize lSize = AdSize.BANNER;
        if (pPlacement.publisherAdSize.equals("large_banner")) {
          lSize = AdSize.LARGE_BANNER;
        } else if (pPlacement.publisherAdSize.equals("medium_rectangle")) {
          lSize = AdSize.MEDIUM_RECTANGLE;
        }
        
        lAdView.setAdSizes(lSize);
      } else if (pPlacement.adSizes != null) {
        lAdView.setAdSizes(pPlacement.adSizes);
      }
      
      lAdView.setAdListener(new AdListener() {
        @Override
        public void onAdLoaded() {
          super.onAdLoaded();
          lAdView.setVisibility(View.VISIBLE);
          // The parent is only a Container once createViewNG has added this view; the READY state
          // then travels to the Container's own parent if it listens.
          if (lAdView.getParent() instanceof Container) {
            ((Container) lAdView.getParent()).informParentStateChanged(State.READY);
          }
          
          if (DebugFlags.AD_VIEW_HANDLING) {
            Log.e(TAG, "publisher ad view onAdLoaded(...), view: " + Helper.getHexString(lAdView));
          }
        }
        
        @Override
        public void onAdFailedToLoad(int pReason) {
          super.onAdFailedToLoad(pReason);
          
          String _reasonAsText;
          switch (pReason) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR: {
              _reasonAsText = "Internal Error";
              break;
            }
            case AdRequest.ERROR_CODE_INVALID_REQUEST: {
              _reasonAsText = "Invalid Request";
              break;
            }
            case AdRequest.ERROR_CODE_NETWORK_ERROR: {
              _reasonAsText = "Network Error";
              break;
            }
            case AdRequest.ERROR_CODE_NO_FILL: {
              _reasonAsText = "No Fill";
              break;
            }
            default: {
              _reasonAsText = "Unknown Error occured";
              break;
            }
          }
          
          if (DebugFlags.AD_VIEW_HANDLING) {
            Log.e(TAG, "publisher ad view onAdFailedToLoaded(...), view: " + Helper.getHexString(lAdView) + " | error: " + _reasonAsText);
          }
          
          lAdView.setVisibility(View.GONE);
          
          // tryFallback walks up to the enclosing Container, so the next call to createViewNG
          // skips this source because the container's rank already covers it.
          tryFallback(lAdView);
        }
        
        @Override
        public void onAdClosed() {
          super.onAdClosed();
          if (DebugFlags.AD_VIEW_HANDLING) {
            Log.e(TAG, "publisher ad view onAdClosed(...), view: " + Helper.getHexString(lAdView));
          }
        }
        
        @Override
        public void onAdOpened() {
          super.onAdOpened();
          if (DebugFlags.AD_VIEW_HANDLING) {
            Log.e(TAG, "publisher ad view onAdOpened(...), view: " + Helper.getHexString(lAdView));
          }
        }
        
        @Override
        public void onAdLeftApplication() {
          super.onAdLeftApplication();
          
          if (DebugFlags.AD_VIEW_HANDLING) {
            Log.e(TAG, "publisher ad view onAdLeftApplication(...), view: " + Helper.getHexString(lAdView));
          }
        }
      });
      lAdView.setAppEventListener(new AppEventListener() {
        public void onAppEvent(String pEventName, String pEventData) {
          if (DebugFlags.AD_VIEW_HANDLING) {
            Log.e(TAG, "publisher ad view onAppEvent(...), view: " + Helper.getHexString(lAdView) + " | name: " + pEventName + " data: " + pEventData);
          }
          // A close event with data "true" is handled like a failed load: the banner is hidden and
          // the next source is tried.
          if ("bannerView_close".equals(pEventName) && "true".equals(pEventData)) {
            lAdView.setVisibility(View.GONE);
            
            tryFallback(lAdView);
          }
        }
      });
      
      lAdView.setVisibility(View.GONE); // we wait until we realy got an ad :)
      lAdView.setAdUnitId(pPlacement.adUnitId);
      
      // Keys are written in order pos, atfid, inherited extras, placement extras, so a later key
      // with the same name replaces an earlier one.
      Bundle pequest = new Bundle();
      pequest.putString("pos", Integer.toString(pPos));
      pequest.putString("atfid", Helper.selectNotNull(new String[] { aAdvertisingIdMD5, "" }));

      for (Map.Entry<String, String> lEntry : extras.entrySet()) {
        pequest.putString(lEntry.getKey(), lEntry.getValue());
      }
      for (Map.Entry<String, String> lEntry : pPlacement.adExtras.entrySet()) {
        pequest.putString(lEntry.getKey(), lEntry.getValue());
      }
      
      PublisherAdRequest.Builder lPequestBuilder = new PublisherAdRequest.Builder()
      .addNetworkExtras(new AdMobExtras(pequest));
  
      // Test devices are registered only when the debug ads flag is set and a list exists.
      if (DebugFlags.USE_DEBUGGER_ADS && sTestDevices != null) {
        for (String lTestAdvertisingId : sTestDevices) {
          lPequestBuilder.addTestDevice(lTestAdvertisingId);
        }
      }
      
      lAdView.loadAd(lPequestBuilder.build());
      
      return lAdView;
    } catch (Throwable e) {
      Log.e(TAG, e);
      
      return null;
    }
  }
  
  /**
   * Works like createAdView but for a plain Google ad unit: the size is set only from
   * adGoogleSize, and the request carries no pos, atfid or extras.
   */
  private View createGoogleAdView(Context pContext, Placement pPlacement, int pPos) {
    try {
      final AdView lAdView = new AdView(pContext);
      
      if (pPlacement.useSoftwareLayer) {
        setSoftwareLayer(lAdView);
      }
      
      lAdView.pause();
      
      if (DebugFlags.AD_VIEW_HANDLING) {
        Log.e(TAG, "createGoogleAdView(...), view: " + Helper.getHexString(lAdView) + " | googleAdId: " + pPlacement.adGoogleUnitId);
      }
      
      // Unknown names fall back to BANNER, as for publisher sizes; a null name leaves the size
      // unset.
      if (pPlacement.adGoogleSize != null) {
        AdSize lSize = AdSize.BANNER;
        if (pPlacement.adGoogleSize.equals("large_banner")) {
          lSize = AdSize.LARGE_BANNER;
        } else if (pPlacement.adGoogleSize.equals("medium_rectangle")) {
          lSize = AdSize.MEDIUM_RECTANGLE;
        }
        
        lAdView.setAdSize(lSize);
      }
      
      lAdView.setAdListener(new AdListener() {
        @Override
        public void onAdLoaded() {
          super.onAdLoaded();
          lAdView.setVisibility(View.VISIBLE);
          if (lAdView.getParent() instanceof Container) {
            ((Container) lAdView.getParent()).informParentStateChanged(State.READY);
          }
          
          if (DebugFlags.AD_VIEW_HANDLING) {
            Log.e(TAG, "googleAdMob onAdLoaded(...), view: " + Helper.getHexString(lAdView)
              + "\nw: " + lAdView.getWidth() + " h: " + lAdView.getHeight()
              + "\nmw: " + lAdView.getMeasuredWidth() + " mh: " + lAdView.getMeasuredHeight()
            );
          }
        }
        
        @Override
        public void onAdFailedToLoad(int pReason) {
          super.onAdFailedToLoad(pReason);
          
          String _reasonAsText;
          switch (pReason) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR: {
              _reasonAsText = "Internal Error";
              break;
            }
            case AdRequest.ERROR_CODE_INVALID_REQUEST: {
              _reasonAsText = "Invalid Request";
              break;
            }
            case AdRequest.ERROR_CODE_NETWORK_ERROR: {
              _reasonAsText = "Network Error";
              break;
            }
            case AdRequest.ERROR_CODE_NO_FILL: {
              _reasonAsText = "No Fill";
              break;
            }
            default: {
              _reasonAsText = "Unknown Error occured";
              break;
            }
          }
          
          if (DebugFlags.AD_VIEW_HANDLING) {
            Log.e(TAG, "googleAdMob onAdFailedToLoad(...), view: " + Helper.getHexString(lAdView) + " | error: " + _reasonAsText);
          }
          
          lAdView.setVisibility(View.GONE);
          
          tryFallback(lAdView);
        }
        
        @Override
        public void onAdClosed() {
          super.onAdClosed();
          if (DebugFlags.AD_VIEW_HANDLING) {
            Log.e(TAG, "googleAdMob onAdClosed(...), view: " + Helper.getHexString(lAdView));
          }
        }
        
        @Override
        public void onAdOpened() {
          super.onAdOpened();
          if (DebugFlags.AD_VIEW_HANDLING) {
            Log.e(TAG, "googleAdMob onAdOpened(...), view: " + Helper.getHexString(lAdView));
          }
        }
        
        @Override
        public void onAdLeftApplication() {
          super.onAdLeftApplication();
          
          if (DebugFlags.AD_VIEW_HANDLING) {
            Log.e(TAG, "googleAdMob onAdLeftApplication(...), view: " + Helper.getHexString(lAdView));
          }
        }
      });
      
      lAdView.setVisibility(View.GONE); // we wait until we realy got an ad :)
      lAdView.setAdUnitId(pPlacement.adGoogleUnitId);
      
      // Only test devices are added, and only under the debug flag; no targeting values are sent
      // from this source.
      AdRequest.Builder lRequestBuilder = new AdRequest.Builder();
      if (DebugFlags.USE_DEBUGGER_ADS && sTestDevices != null) {
        for (String lTestAdvertisingId : sTestDevices) {
          lRequestBuilder.addTestDevice(lTestAdvertisingId);
        }
      }
      
      lAdView.loadAd(lRequestBuilder.build());
      
      return lAdView;
    } catch (Throwable e) {
      Log.e(TAG, e);
      
      return null;
    }
  }
  
  /**
   * Two instances are equal when their placements match pairwise by Placement.equals and their
   * inherited extras are equal.
   */
  @Override
  public boolean equals(Object pObject) {
    if (this == pObject) {
      return true;
    }
    if (pObject instanceof ListingAdsNG) {
      ListingAdsNG other = (ListingAdsNG) pObject;
      
      return Arrays.equals(aPlacements, other.aPlacements)
        && extras.equals(other.extras)
      ;
    } else {
      return false;
    }
  }
  
  /**
   * Only the direct children of a Container are visited; Google ad views are resumed and SAS views
   * get a "start" message. Any other view is passed on to WebView.onGenericResume unchanged.
   */
  public static void resume(View pView) {
    if (DebugFlags.AD_VIEW_HANDLING) {
      Log.e(TAG, "resume(...)");
    }
    
    if (pView instanceof Container) {
      Container lContainer = (Container) pView;
      
      if (lContainer.getChildCount() > 0) {
        int lCount = lContainer.getChildCount();
        for (int i = 0; i < lCount; ++i) {
          View lChild = lContainer.getChildAt(i);
          boolean isKnownAdObject = false;
          if (lChild instanceof AdView) {
            isKnownAdObject = true;
            ((AdView) lChild).resume();
          } else if (lChild instanceof PublisherAdView) {
            isKnownAdObject = true;
            ((PublisherAdView) lChild).resume();
          } else if (lChild instanceof SASAdView) {
            isKnownAdObject = true;
            ((SASAdView) lChild).sendMessageToWebView("start");
          }
          
          if (DebugFlags.AD_VIEW_HANDLING && (isKnownAdObject)) {
            Log.e(TAG, "resume(), view: " + Helper.getHexString(lChild));
          }
        }
      } 
    }
    
    // Runs for every view passed in, Container or not.
    WebView.onGenericResume(pView);
  }
  
  /**
   * Mirror of resume: Google ad views are paused, SAS views get "stop", then
   * WebView.onGenericPause runs for the view passed in.
   */
  public static void pause(View pView) {
    if (DebugFlags.AD_VIEW_HANDLING) {
      Log.e(TAG, "pause(...)");
    }
    
    if (pView instanceof Container) {
      Container lContainer = (Container) pView;
      
      if (lContainer.getChildCount() > 0) {
        int lCount = lContainer.getChildCount();
        for (int i = 0; i < lCount; ++i) {
          View lChild = lContainer.getChildAt(i);
          boolean isKnownAdObject = false;
          if (lChild instanceof AdView) {
            isKnownAdObject = true;
            ((AdView) lChild).pause();
          } else if (lChild instanceof PublisherAdView) {
            isKnownAdObject = true;
            ((PublisherAdView) lChild).pause();
          } else if (lChild instanceof SASAdView) {
            isKnownAdObject = true;
            ((SASAdView) lChild).sendMessageToWebView("stop");
          }
          
          if (DebugFlags.AD_VIEW_HANDLING && (isKnownAdObject)) {
            Log.e(TAG, "pause(), view: " + Helper.getHexString(lChild));
          }
        }
      } 
    }
    
    WebView.onGenericPause(pView);
  }
  
  /**
   * Releases the ad views inside a Container but does not remove them; createViewNG removes the
   * children right after calling this.
   */
  public static void destroy(View pView) {
    if (DebugFlags.AD_VIEW_HANDLING) {
      Log.e(TAG, "destroy(...)");
    }
    
    if (pView instanceof Container) {
      Container lContainer = (Container) pView;
      
      if (lContainer.getChildCount() > 0) {
        int lCount = lContainer.getChildCount();
        for (int i = 0; i < lCount; ++i) {
          View lChild = lContainer.getChildAt(i);
          boolean isKnownAdObject = false;
          if (lChild instanceof AdView) {
            isKnownAdObject = true;
            ((AdView) lChild).destroy();
          } else if (lChild instanceof PublisherAdView) {
            isKnownAdObject = true;
            ((PublisherAdView) lChild).destroy();
          } else if (lChild instanceof SASAdView) {
            isKnownAdObject = true;
            ((SASAdView) lChild).onDestroy();
          }
          
          if (DebugFlags.AD_VIEW_HANDLING && (isKnownAdObject)) {
            Log.e(TAG, "destroy(), view: " + Helper.getHexString(lChild));
          }
        }
      } 
    }
  }
  
  /**
   * Rebuilds the container's content with the next ad source, using the inputs stored on the
   * container.
   */
  private void fallback(final Container pContainer) {
    if (DebugFlags.AD_VIEW_HANDLING) {
      Log.e(TAG, "fallback(...)");
    }
    
    // Ad callbacks may arrive off the main thread, and createViewNG changes the view tree, so the
    // rebuild is posted to the container in that case.
    if (pContainer.getContext().getMainLooper().getThread() != Thread.currentThread()) {
      pContainer.post(new Runnable() {
        public void run() {
          createViewNG(pContainer.getContext(), pContainer.placement, pContainer.pos, pContainer.isFooter, pContainer.placeholder, pContainer, pContainer.pageName, pContainer.targetType, pContainer.isInterstitialAllowed);
        }
      });
    } else {
      createViewNG(pContainer.getContext(), pContainer.placement, pContainer.pos, pContainer.isFooter, pContainer.placeholder, pContainer, pContainer.pageName, pContainer.targetType, pContainer.isInterstitialAllowed);
    }
  }
  
  /**
   * Accepts either the Container itself or one of its direct children; a view whose parent is not
   * a Container at that moment is ignored and no fallback happens.
   */
  private void tryFallback(View pView) {
    if (pView != null) {
      if (pView instanceof Container) {
        fallback(((Container) pView));
      } else {
        ViewParent lParent = pView.getParent();
        if (lParent instanceof Container) {
          fallback(((Container) lParent));
        }
      }
    }
  }
  
  private static PlacementHolder getHolder(View pView) {
    Object lHolder = pView.getTag(R.id.ads);
    if (lHolder instanceof PlacementHolder) {
      return (PlacementHolder) lHolder;
    } else {
      return null;
    }
  }
  
  // perhaps use a View Flipper??? or scrollview
  public static class Container extends ViewGroup {
    /**
     * pageName through isInterstitialAllowed are written by createViewNG and read back by fallback
     * to repeat the same call; impl is the source rank reached so far and placeholderCount the
     * number of leading hint children.
     */
    private String          pageName;
    private String          targetType;
    private Placeholder     placeholder;
    private Placement       placement;
    private int             impl;
    private int             placeholderCount;
    private int             pos;
    private boolean         isInterstitialAllowed;

    public boolean          isFooter;
    
    /**
     * Both are in pixels and never negative; a max of 0 means unlimited, and when min exceeds max
     * onMeasure lets max win.
     */
    private int             aMinHeight;
    private int             aMaxHeight;
    /**
     * True once onLayout has run since the last attach; the height setters use it to decide
     * whether a layout request is needed.
     */
    private boolean         aLaidOut;
    
    Container(Context pContext) {
      this(pContext, null);
    }

    Container(Context pContext, AttributeSet pAttrs) {
      this(pContext, pAttrs, 0);
    }

    Container(Context pContext, AttributeSet pAttrs, int pDefaultStyle) {
      super(pContext, pAttrs, pDefaultStyle);
    }
    
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    Container(Context pContext, AttributeSet pAttrs, int pDefaultStyle, int pStyleRes) {
      super(pContext, pAttrs, pDefaultStyle, pStyleRes);
    }
    
    /**
     * Ad listeners call this on READY; only the direct parent is told, and only if it implements
     * IOnAdStateChangeListener.
     */
    public void informParentStateChanged(State pNewState) {
      if (getParent() instanceof IOnAdStateChangeListener) {
        ((IOnAdStateChangeListener) getParent()).onAdStateChanged(this, pNewState);
      }
    }
    
    /**
     * Measures children within the max height and reports the widest child and tallest child,
     * clamped between the min and max heights.
     */
    @Override
    protected void onMeasure(int pWidthMeasureSpec, int pHeightMeasureSpec) {
      int lMaxHeight = aMaxHeight;
      
      // let the children choose their width up to the available size
      if(MeasureSpec.getMode(pWidthMeasureSpec) == MeasureSpec.EXACTLY) {
        // Turning EXACTLY into AT_MOST lets a 320 px banner in a 360 px slot report 320 instead of
        // being stretched; onLayout then centres it.
        pWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(pWidthMeasureSpec), View.MeasureSpec.AT_MOST);
      }
      
      // Example: parent AT_MOST 400 with a max of 250 gives children AT_MOST 250; parent EXACTLY
      // 300 with no max gives children AT_MOST 300.
      if(MeasureSpec.getMode(pHeightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
        // no growing please
        if (lMaxHeight > 0) {
          pHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(lMaxHeight, View.MeasureSpec.AT_MOST);
        }
      } else {
        if (lMaxHeight > 0) {
          // restrict the children to a max height
          lMaxHeight = Math.max(0, Math.min(lMaxHeight, MeasureSpec.getSize(pHeightMeasureSpec)));
          pHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(lMaxHeight, View.MeasureSpec.AT_MOST);
        } else if (MeasureSpec.getMode(pHeightMeasureSpec) == MeasureSpec.EXACTLY) {
          // if the parent has a fixed size we also allocate that size to our children
          lMaxHeight = MeasureSpec.getSize(pHeightMeasureSpec);
          pHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(lMaxHeight, View.MeasureSpec.AT_MOST);
        }
      }
      
      int lMaxWidth = 0;
      int lMaxChildHeight = 0;
      
      int lCount = getChildCount();
      for (int i = 0; i < lCount; ++i) {
        View lChild = getChildAt(i);
        
        if (lChild.getVisibility() != GONE) {
          lChild.measure(pWidthMeasureSpec, pHeightMeasureSpec);
          
          int lChildMeasuredHeight = lChild.getMeasuredHeight();
          
          // Example: with a limit of 250 a child that reports 250 is measured again with EXACTLY
          // 250, fixing it at that height.
          if (lMaxHeight > 0 && lChildMeasuredHeight >= lMaxHeight) {
            // in case we have an overrun we force our child to consume the maximum height
            lChild.measure(pWidthMeasureSpec, MeasureSpec.makeMeasureSpec(lChildMeasuredHeight, MeasureSpec.EXACTLY));
            
            // get the updated value
            lChildMeasuredHeight = lChild.getMeasuredHeight();
            
          }
          
          lMaxWidth = Math.max(lMaxWidth, lChild.getMeasuredWidth());
          lMaxChildHeight = Math.max(lMaxChildHeight, lChildMeasuredHeight);
        }
      }
      
      // don't allow less than the specified min height
      lMaxChildHeight = Math.max(aMinHeight, lMaxChildHeight);
      
      // and never exceed the specified max height
      lMaxChildHeight = (aMaxHeight > 0 && lMaxChildHeight > aMaxHeight) ? aMaxHeight : lMaxChildHeight;
      
      // Example: min 100 with tallest child 60 reports 100; max 250 with tallest child 280 reports
      // 250. resolveSize then fits these into the specs built above.
      setMeasuredDimension(resolveSize(lMaxWidth, pWidthMeasureSpec), resolveSize(lMaxChildHeight, pHeightMeasureSpec));
    }
    
    /**
     * Centres each visible child: a 360 by 100 container with a 320 by 50 child places it at left
     * 20, top 25.
     */
    @Override
    protected void onLayout(boolean pChanged, int pLeft, int pTop, int pRight, int pBottom) {
      aLaidOut = true;
      
      final int lWidth = pRight - pLeft;
      final int lHeight = pBottom - pTop;
      
      int lCount = getChildCount();
      for (int i = 0; i < lCount; ++i) {
        View lChild = getChildAt(i);
        
        if (lChild.getVisibility() != GONE) {
          final int lLeft = (lWidth - lChild.getMeasuredWidth()) / 2;
          final int lTop = (lHeight - lChild.getMeasuredHeight()) / 2;
          
          lChild.layout(lLeft, lTop, lLeft + lChild.getMeasuredWidth(), lTop + lChild.getMeasuredHeight());
        }
      }
    }
    
    public int getMinHeight() {
      return aMinHeight;
    }
    
    /**
     * Negative values become 0 and an unchanged value does nothing. Once laid out, a layout is
     * requested only when the new min exceeds the current height: at 80 px high a min of 100 asks
     * for one, a min of 60 waits for the next measure.
     */
    public void setMinHeight(int pMinHeight) {
      pMinHeight = Math.max(0, pMinHeight);
      if (pMinHeight == aMinHeight) {
        return;
      }
      aMinHeight = pMinHeight;
      if (!aLaidOut || getHeight() < pMinHeight) {
        // only request a new layout if we missed it or our new min height exceeds the current available space
        requestLayout();
      }
    }
    
    /**
     * Negative values become 0, meaning no limit, and setting 0 never requests a layout. A
     * positive limit asks for one before the first layout or when the current height is above it.
     */
    public void setMaxHeight(int pMaxHeight) {
      pMaxHeight = Math.max(0, pMaxHeight);
      if (aMaxHeight == pMaxHeight) {
        return;
      }
      aMaxHeight = pMaxHeight;
      if (pMaxHeight > 0 && (!aLaidOut || getHeight() > pMaxHeight)) {
        // only request a new layout if we missed it or our new max height is less the current available space
        requestLayout();
      }
    }
    
    /**
     * Reset on attach and detach so height changes made while off screen always request a fresh
     * layout.
     */
    @Override
    protected void onAttachedToWindow() {
      super.onAttachedToWindow();
      aLaidOut = false;
    }
    
    @Override
    protected void onDetachedFromWindow() {
      super.onDetachedFromWindow();
      aLaidOut = false;
    }
    
    /**
     * Re-centres children by shifting them in place rather than with a new layout pass, which
     * covers a child whose size changed since onLayout: a 300 px child in a 360 px container is
     * moved to left 30.
     */
    @Override
    public void computeScroll() {
      super.computeScroll();
      
      final int lCount = getChildCount();
      final int lContainerWidth = getWidth();
      final int lContainerHeight = getHeight();
      
      for (int i = 0; i < lCount; ++i) {
        View lChild = getChildAt(i);
        if (lChild.getVisibility() != GONE) {
          int lRequestedOffset = (lContainerWidth - lChild.getWidth()) / 2;
          if (lRequestedOffset != lChild.getLeft()) {
            ViewCompat.offsetLeftAndRight(lChild, lRequestedOffset - lChild.getLeft());
          }

          lRequestedOffset = (lContainerHeight - lChild.getHeight()) / 2;
          if (lRequestedOffset != lChild.getTop()) {
            ViewCompat.offsetTopAndBottom(lChild, lRequestedOffset - lChild.getTop());
          }
        }
      }
    }
  }
  
  private static void mapBackground(View pSource, View pTarget) {
    Drawable lBackground = pSource.getBackground();
    
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      setBackground_JellyBean(pTarget, lBackground);
    } else {
      pTarget.setBackgroundDrawable(lBackground);
    }
  }
  
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  private static void setBackground_JellyBean(View pTarget, Drawable pBackground) {
    pTarget.setBackground(pBackground);
  }
  
  /**
   * Layer types exist only from Honeycomb on; on older versions the call is skipped and the view
   * keeps its default drawing.
   */
  private static void setSoftwareLayer(View pView) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      setSoftwareLayer_Honeycomb(pView);
    }
  }
  
  /**
   * Kept in its own annotated method so the API call stays behind the version check in
   * setSoftwareLayer.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private static void setSoftwareLayer_Honeycomb(View pView) {
    pView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
  }
}

/*
 * Parses the application configuration JSON from an HTTP response into channels, genres, channel
 * groups, ad placements and a set of scalar settings, which callers read through getters once the
 * task has run. onProcess reads the whole body into one JSONObject and resolves an image server
 * URI. From that URI it derives the channel and genre image base paths. It then builds the genre
 * and channel arrays, merging entries with a repeated id and shortening their image names to a
 * shared directory prefix that becomes the new base path. readAds builds the per-screen listing
 * ads and an optional interstitial, where each ad property can be set at the top of the ads object
 * and overridden further down, down to a single placement. A JSONException anywhere in parsing
 * marks the task with a processing failure, and the non-ad results are stored only after every
 * step has succeeded.
 */
package de.evlator.gong.model.session;

import android.content.Context;
import android.net.Uri;

import de.evlator.gong.model.Channel;
import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.Genre;
import de.evlator.io.StreamUtil;
import de.evlator.net.http.HttpClientTask;
import de.evlator.net.http.HttpClientTaskState;
import de.evlator.util.Helper;
import de.evlator.util.JSONUtils;
import de.evlator.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each aOut field holds a result of processing a response and stays at its Java default until
 * then; the getters hand out the field values themselves, arrays included, without copying.
 */
class SessionTaskAppData extends HttpClientTask
{

  /**
   * These seven keys are package-visible so other classes in this package can use the same
   * property names; the keys below them are private to this class.
   */
  static final String PROP_CHANNEL_GROUPS = "searchtypes";
  static final String PROP_CHANNELS = "channels";
  static final String PROP_GENRES = "genres";
  static final String PROP_WATCH_ITEM_LIMIT = "watchItemLimit";
  static final String PROP_CHANNEL_BASE_PATH = "channelBasePath";
  static final String PROP_GENRE_BASE_PATH = "genreBasePath";
  static final String PROP_CHANNELS_PER_REQUEST = "channelsPerRequest";
  private static final String PROP_IMAGE_SERVER = "imageServer";
  private static final String PROP_COUPON_SUPPORT_ENABLED = "coupon";
  private static final String PROP_ADS = "ads";

  /**
   * Keys read inside the ads object. The keys b and i select sub-objects of the ads object, the
   * seven keys p through n select placement arrays inside the listing object, and the rest are
   * properties that may appear at the top of the ads object, in the listing object or on a
   * placement.
   */
  private static final String PROP_ADS_SITE_ID = "m";
  private static final String PROP_ADS_PUBLISHER_SIZE = "j";
  private static final String PROP_ADS_SIZES = "s";
  private static final String PROP_ADS_EXTRAS = "e";
  private static final String PROP_ADS_URL = "l";
  private static final String PROP_ADS_AFTER = "a";
  private static final String PROP_ADS_REPEAT = "r";
  private static final String PROP_ADS_SAS_ID = "k";
  private static final String PROP_ADS_AD_UNIT_ID = "u";
  private static final String PROP_ADS_USE_SOFTWARE_LAYER = "z";
  private static final String PROP_ADS_PLACEMENT_MIN_HEIGHT = "c";
  private static final String PROP_ADS_PLACEMENT_MAX_HEIGHT = "f";
  private static final String PROP_ADS_CATEGORY_LISTING = "b";
  private static final String PROP_ADS_CATEGORY_LISTING_PROGRAM = "p";
  private static final String PROP_ADS_CATEGORY_LISTING_SEARCH = "o";
  private static final String PROP_ADS_CATEGORY_LISTING_TV_PLANER = "t";
  private static final String PROP_ADS_CATEGORY_LISTING_TV_TOPICS = "v";
  private static final String PROP_ADS_CATEGORY_DETAILS = "d";
  private static final String PROP_ADS_CATEGORY_HIGHLIGHTS = "h";
  private static final String PROP_ADS_CATEGORY_CALENDAR = "n";
  private static final String PROP_ADS_CATEGORY_INTERSTITIAL = "i";
  private static final String PROP_ADS_PAGE_NAME = "x";
  private static final String PROP_ADS_FOOTER = "footer";
  private static final String PROP_ADS_GOOGLE_AD_UNIT_ID = "q";
  private static final String PROP_ADS_GOOGLE_SIZE = "g";

  private static final String PROP_PAST_CALENDAR_DAYS = "pastcalendardays";
  private static final String PROP_ALT_DATA_REQUEST_URL_QS = "epgDataQS";
  private static final String PROP_ALT_DATA_REQUEST_URL = "epgDataUrl";
  private static final String PROP_RATE_POPUP = "ratePopup";

  private Channel[] aOutChannels;
  private Genre[] aOutGenres;
  private ChannelGroup[] aOutChannelGroups;
  private SASInterstitialAd aOutAdsInterstitial;
  private ListingAdsNG aOutAdsProgram;
  private ListingAdsNG aOutAdsSearch;
  private ListingAdsNG aOutAdsTVPlaner;
  private ListingAdsNG aOutAdsTVTopics;
  private ListingAdsNG aOutAdsDetails;
  private ListingAdsNG aOutAdsHighlights;
  private ListingAdsNG aOutAdsCalendar;
  private int aOutWatchItemLimit;
  private boolean aOutCouponSupportEnabled;
  private String aOutGenreBasePath;
  private String aOutChannelBasePath;
  private int aOutChannelsPerRequest;
  private int aOutPastCalendarDays;
  private String aOutDataRequestUrl;
  private String aOutDataRequestUrlQS;
  private boolean aOutRatingPopupEnabled;
  /**
   * The context passed to every ad object built in readAds.
   */
  private Context aContext;

  public String getMessage()
  {
    // Always null; this task supplies no message text of its own.
    return null;
  }

  SessionTaskAppData(Context pContext)
  {
    aContext = pContext;
  }

  @Override
  public void onProcess(InputStream pStream) throws IOException
  {
    try
    {
      // The whole body is read into memory and must be a single JSON object; a JSONException from
      // here or from any step below is caught at the end of this method.
      JSONObject lJson = new JSONObject(StreamUtil.getContent(pStream));
      // imageUrls
      String lImageServer = JSONUtils.optString(lJson, PROP_IMAGE_SERVER);
      // A null is turned into an empty string before trimming, and selectNotEmpty is applied so
      // that a blank value does not count as an image server and the request URL branch below is
      // used instead.
      lImageServer = Helper.selectNotEmpty(Helper.selectNotNull(lImageServer, "").trim());

      String lChannelBasePath = Helper.selectNotEmpty(JSONUtils.optString(lJson, PROP_CHANNEL_BASE_PATH));
      String lGenreBasePath = Helper.selectNotEmpty(JSONUtils.optString(lJson, PROP_GENRE_BASE_PATH));
      String lExtUrl = Helper.selectNotEmpty(JSONUtils.optString(lJson, PROP_ALT_DATA_REQUEST_URL));
      String lExtUrlQS = Helper.selectNotEmpty(JSONUtils.optString(lJson, PROP_ALT_DATA_REQUEST_URL_QS));
      // Fallbacks used when the key is missing: 20 channels per request, 100 watch items and, a
      // few lines below, 3 past calendar days.
      int lChannelsPerRequest = JSONUtils.getInt(lJson, PROP_CHANNELS_PER_REQUEST, 20);
      int lWatchItemLimit = JSONUtils.getInt(lJson, PROP_WATCH_ITEM_LIMIT, 100);
      boolean lCouponSupportEnabled = JSONUtils.optBoolean(lJson, PROP_COUPON_SUPPORT_ENABLED);
      boolean lRatePopupEnabled = JSONUtils.optBoolean(lJson, PROP_RATE_POPUP);

      int infoPastCalendarDays = JSONUtils.getInt(lJson, PROP_PAST_CALENDAR_DAYS, 3);

      Uri lImageServerUri;
      if (lImageServer != null)
      {
        lImageServerUri = Uri.parse(lImageServer);
        if (lImageServerUri.getScheme() == null || lImageServerUri.getScheme().length() == 0)
        {
          lImageServerUri = Uri.parse("http://" + lImageServer);
        }
      }
      else if (getUrl() != null)
      {
        // Without an image server, the URL of this very request is cut down to its scheme and host
        // part, dropping path, query and fragment.
        lImageServerUri = Uri.parse(getUrl()).buildUpon().path(null).query(null).fragment(null).build();
      }
      else
      {
        lImageServerUri = null;
      }

      if (lChannelBasePath != null)
      {
        Uri lUri = Uri.parse(lChannelBasePath);
        // A base path that is not an absolute http or https URL is treated as a path on the image
        // server: it replaces the path of the image server URI. Without any base path, the image
        // server URI itself serves as the base.
        if ("http".equalsIgnoreCase(lUri.getScheme()) == false && "https".equalsIgnoreCase(lUri.getScheme()) == false)
        {
          lChannelBasePath = lImageServerUri.buildUpon().path(lChannelBasePath).toString();
        }
      }
      else if (lImageServerUri != null)
      {
        lChannelBasePath = lImageServerUri.toString();
      }
      // Same resolution as for the channel base path.
      if (lGenreBasePath != null)
      {
        Uri lUri = Uri.parse(lGenreBasePath);
        if ("http".equalsIgnoreCase(lUri.getScheme()) == false && "https".equalsIgnoreCase(lUri.getScheme()) == false)
        {
          lGenreBasePath = lImageServerUri.buildUpon().path(lGenreBasePath).toString();
        }
      }
      else if (lImageServerUri != null)
      {
        lGenreBasePath = lImageServerUri.toString();
      }

      // genres
      Genre[] lGenres = null;
      // A missing genres key leaves lGenres null, so getGenres then returns null rather than an
      // empty array.
      if (lJson.has(PROP_GENRES))
      {
        Object lJsonNodeGenres = lJson.get(PROP_GENRES);
        if (lJsonNodeGenres instanceof JSONArray)
        {
          // The array is sized for every element, while lCount counts the filled slots;
          // Helper.resize trims it to that count after the loop.
          lGenres = new Genre[((JSONArray) lJsonNodeGenres).length()];
          int lIndex = 0;
          int lEndIndex = lGenres.length;
          int lCount = 0;
          Object lObj;
          while (lIndex < lEndIndex)
          {
            lObj = ((JSONArray) lJsonNodeGenres).get(lIndex);
            if (lObj instanceof JSONObject)
            {
              // An entry that Genre.fromObject rejects with a JSONException is logged and skipped.
              // Because lCount was not advanced, the next entry reuses the slot.
              try
              {
                lGenres[lCount] = Genre.fromObject((JSONObject) lObj);
                lCount++;
                // merge the last genre into an earlier one with the same id
                int j = lCount - 1;
                short lLastGenreId = lGenres[j].mId;
                // Earlier entries are searched from newest to oldest. On a match, the earlier
                // genre absorbs the new one through update and lCount drops back, freeing the
                // slot. Example: ids 5, 7, 5 leave two genres, where the first one (id 5) has been
                // updated with the third entry.
                for (int lPrev = lCount - 2; lPrev >= 0; lPrev--)
                {
                  if (lGenres[lPrev].mId == lLastGenreId)
                  {
                    lGenres[lPrev].update(lGenres[j]);
                    lCount--;
                    break;
                  }
                }
              }
              catch (JSONException e)
              {
                Log.e(this, e);
              }
            }
            else if (lObj != null)
            {
              // Any element that is not an object aborts the whole response, whereas a malformed
              // object is only skipped.
              throw new JSONException("genres parse error");
            }
            lIndex++;
          }
          lGenres = Helper.resize(lGenres, lCount);
        }
        else if (lJsonNodeGenres != null)
        {
          throw new JSONException("genres parse error");
        }
        else
        {
          lGenres = Genre.EMPTY;
        }
        // check if all image-urls are complete or not and correct the base url
        if (lGenreBasePath != null)
        {
          // The pass below computes the longest common directory prefix of base path plus image
          // name, over the relative names in both image slots of every genre. One absolute http or
          // https name, or two URLs with no slash in their common part, sets lIsComplete and
          // leaves names and base path as they are.
          boolean lIsComplete = false;
          String lFound = null;
          String lTestUrl;
          Uri lTestUri;
          Genre lGenre;
          int i, j, k, i_max, j_max;
          for (i = 0, i_max = lGenres.length; i < i_max; i++)
          {
            lGenre = lGenres[i];
            j_max = 2;
            // The !lIsComplete guard ends the slot loop once an absolute URL is seen, and the
            // check after it then ends the genre loop.
            for (j = 0; j < j_max && !lIsComplete; j++)
            {
              String lGenreImageUrl = lGenre.getImageFileName(j);
              if (lGenreImageUrl != null)
              {
                lTestUri = Uri.parse(lGenreImageUrl);
                if ("http".equalsIgnoreCase(lTestUri.getScheme()) == false &&
                    ("https".equalsIgnoreCase(lTestUri.getScheme())) == false)
                {
                  lTestUrl = lGenreBasePath + lGenreImageUrl;
                  if (lFound == null)
                  {
                    // The first relative name sets the candidate to its full URL cut right after
                    // the last slash.
                    k = lTestUrl.lastIndexOf('/');
                    lFound = lTestUrl.substring(0, k + 1); // go to last slash
                  }
                  else
                  {
                    // Each later URL shrinks the candidate to the part it shares with that URL and
                    // then back to the last slash in that part, so the candidate always ends with
                    // a slash. Example: base BASE/ with names logos/a.png and logos/b.png gives
                    // BASE/logos/ after the first name, and the second name keeps it.
                    k = matchLength(lFound, lTestUrl);
                    lFound = lFound.substring(0, k);
                    k = lFound.lastIndexOf('/');
                    if (k < 0)
                    {
                      // no common prefix, so the base path is left as it is
                      lIsComplete = true;
                      break;
                    }
                    else
                    {
                      lFound = lFound.substring(0, k + 1); // go to last slash
                    }
                  }
                }
                else
                {
                  lIsComplete = true;
                }
              }
            }
            if (lIsComplete) break;
          }
          // In the example, BASE/logos/ differs from BASE/, so the names become a.png and b.png
          // and the base path becomes BASE/logos/; base plus name still gives the same full URL.
          if (!lIsComplete && !lGenreBasePath.equals(lFound))
          {
            // image urls are relative and share a common prefix which differs from the base path,
            // so the image urls are made relative to that prefix
            for (i = 0, i_max = lGenres.length; i < i_max; i++)
            {
              lGenre = lGenres[i];
              for (j = 0, j_max = 2; j < j_max; j++)
              {
                String lGenreImageUrl = lGenre.getImageFileName(j);
                if (lGenreImageUrl != null)
                {
                  // Every non-null name reaching this point was relative and took part in the
                  // prefix computation, so base path plus name starts with lFound and cutting
                  // lFound.length() characters leaves the remainder.
                  lGenre.setImageFile(j, new StringBuilder(lGenreBasePath).append(lGenreImageUrl).substring(lFound.length()));
                }
              }
            }
            // the common prefix becomes the new base path
            lGenreBasePath = lFound;
          }
        }
      }

      // channels
      Channel[] lChannels = null;
      // Channels go through the same parsing, merging by id and prefix shortening as the genres
      // above, using Channel entries and the channel base path. A missing channels key leaves the
      // result null.
      if (lJson.has(PROP_CHANNELS))
      {
        Object lJsonNodeChannels = lJson.get(PROP_CHANNELS);
        if (lJsonNodeChannels instanceof JSONArray)
        {
          lChannels = new Channel[((JSONArray) lJsonNodeChannels).length()];
          int lIndex = 0;
          int lEndIndex = lChannels.length;
          int lCount = 0;
          Object lObj;
          while (lIndex < lEndIndex)
          {
            lObj = ((JSONArray) lJsonNodeChannels).get(lIndex);
            if (lObj instanceof JSONObject)
            {
              try
              {
                // As with genres, a rejected entry is logged and the next entry reuses its slot.
                lChannels[lCount] = Channel.fromObject((JSONObject) lObj);
                lCount++;
                // merge the last channel into an earlier one with the same id
                int j = lCount - 1;
                short lLastChannelId = lChannels[j].mId;
                for (int lPrev = lCount - 2; lPrev >= 0; lPrev--)
                {
                  if (lChannels[lPrev].mId == lLastChannelId)
                  {
                    lChannels[lPrev].update(lChannels[j]);
                    lCount--;
                    break;
                  }
                }
              }
              catch (JSONException e)
              {
                Log.e(this, e);
              }
            }
            else if (lObj != null)
            {
              throw new JSONException("channels parse error");
            }
            lIndex++;
          }
          // The trimmed array holds one channel per distinct id, in the order each id first
          // appeared.
          lChannels = Helper.resize(lChannels, lCount);
        }
        else if (lJsonNodeChannels != null)
        {
          throw new JSONException("channels parse error");
        }
        else
        {
          lChannels = Channel.EMPTY;
        }

        // check if all image-urls are complete or not and correct the base url
        if (lChannelBasePath != null)
        {
          boolean lIsComplete = false;
          String lFound = null;
          String lTestUrl;
          Uri lTestUri;
          Channel lChannel;
          int i, j, k, i_max, j_max;
          for (i = 0, i_max = lChannels.length; i < i_max; i++)
          {
            lChannel = lChannels[i];
            for (j = 0, j_max = 2; j < j_max && !lIsComplete; j++)
            {
              String lImageFileNamePath = lChannel.getImageFileName(j);
              if (lImageFileNamePath != null)
              {
                lTestUri = Uri.parse(lImageFileNamePath);
                if ("http".equalsIgnoreCase(lTestUri.getScheme()) == false &&
                    "https".equalsIgnoreCase(lTestUri.getScheme()) == false)
                {
                  // Relative names are joined to the base path by plain string concatenation, so
                  // the base path is expected to end with a slash when it should act as a
                  // directory.
                  lTestUrl = lChannelBasePath + lImageFileNamePath;
                  if (lFound == null)
                  {
                    k = lTestUrl.lastIndexOf('/');
                    lFound = lTestUrl.substring(0, k + 1); // go to last slash
                  }
                  else
                  {
                    k = matchLength(lFound, lTestUrl);
                    lFound = lFound.substring(0, k);
                    k = lFound.lastIndexOf('/');
                    if (k < 0)
                    {
                      // no common prefix, so the base path is left as it is
                      lIsComplete = true;
                      break;
                    }
                    else
                    {
                      lFound = lFound.substring(0, k + 1); // go to last slash
                    }
                  }
                }
                else
                {
                  lIsComplete = true;
                }
              }
            }
            if (lIsComplete) break;
          }
          if (!lIsComplete && !lChannelBasePath.equals(lFound))
          {
            // image urls are relative and share a common prefix which differs from the base path,
            // so the image urls are made relative to that prefix
            for (i = 0, i_max = lChannels.length; i < i_max; i++)
            {
              lChannel = lChannels[i];
              for (j = 0, k = 2; j < k; j++)
              {
                String lImageFileNamePath = lChannel.getImageFileName(j);
                if (lImageFileNamePath != null)
                {
                  lChannel.setImageFile(j, new StringBuilder(lChannelBasePath).append(lImageFileNamePath).substring(lFound.length()));
                }
              }
            }
            // the common prefix becomes the new base path
            lChannelBasePath = lFound;
          }
        }
      }

      // channel groups
      ChannelGroup[] lChannelGroups = null;
      // Channel groups are neither merged by id nor parsed inside their own try block, so any
      // JSONException raised for one entry ends the whole parse instead of skipping that entry.
      if (lJson.has(PROP_CHANNEL_GROUPS))
      {
        Object lJsonNodeChannels = lJson.get(PROP_CHANNEL_GROUPS);
        if (lJsonNodeChannels instanceof JSONArray)
        {
          lChannelGroups = new ChannelGroup[((JSONArray) lJsonNodeChannels).length()];
          int lIndex = 0;
          int lEndIndex = lChannelGroups.length;
          int lCount = 0;
          Object lObj;
          while (lIndex < lEndIndex)
          {
            lObj = ((JSONArray) lJsonNodeChannels).get(lIndex);
            if (lObj instanceof JSONObject)
            {
              lChannelGroups[lCount++] = ChannelGroup.fromObject((JSONObject) lObj);
            }
            else if (lObj != null)
            {
              throw new JSONException("searchtypes parse error");
            }
            lIndex++;
          }
          lChannelGroups = Helper.resize(lChannelGroups, lCount);
        }
        else if (lJsonNodeChannels != null)
        {
          throw new JSONException("searchtypes parse error");
        }
        else
        {
          lChannelGroups = ChannelGroup.EMPTY;
        }
      }

      // check ads
      readAds(lJson);

      // The non-ad outputs are assigned together only after all parsing has succeeded; on a
      // JSONException they keep the values they had before this call.
      aOutChannelGroups = lChannelGroups;
      aOutChannels = lChannels;
      aOutGenres = lGenres;
      aOutGenreBasePath = lGenreBasePath;
      aOutChannelBasePath = lChannelBasePath;
      aOutChannelsPerRequest = lChannelsPerRequest;
      aOutWatchItemLimit = lWatchItemLimit;
      aOutCouponSupportEnabled = lCouponSupportEnabled;
      aOutPastCalendarDays = infoPastCalendarDays;
      aOutDataRequestUrl = lExtUrl;
      aOutDataRequestUrlQS = lExtUrlQS;
      aOutRatingPopupEnabled = lRatePopupEnabled;
    }
    catch (JSONException e)
    {
      Log.e(this, e);
      // The failure is reported through the task's error state rather than rethrown, so callers
      // need to check that state before trusting the getters.
      setErrorState(HttpClientTaskState.FailureProcessing);
    }
  }

  private void readAds(JSONObject pJson)
  {
    if (pJson == null) return;
    JSONObject lJsonAds = pJson.optJSONObject(PROP_ADS);
    if (lJsonAds != null)
    {
      // Listing ads live in the object under key b. When that object is missing, the seven listing
      // ad fields keep their previous values.
      JSONObject lAds = lJsonAds.optJSONObject(PROP_ADS_CATEGORY_LISTING);
      if (lAds != null)
      {
        // The order of these keys sets the index into lAdsValues and, through that, which field
        // each category ends up in.
        String[] lValues = new String[]{PROP_ADS_CATEGORY_LISTING_PROGRAM,
                                        PROP_ADS_CATEGORY_LISTING_SEARCH,
                                        PROP_ADS_CATEGORY_LISTING_TV_PLANER,
                                        PROP_ADS_CATEGORY_LISTING_TV_TOPICS,
                                        PROP_ADS_CATEGORY_DETAILS,
                                        PROP_ADS_CATEGORY_HIGHLIGHTS,
                                        PROP_ADS_CATEGORY_CALENDAR
                                       };
        ListingAdsNG[] lAdsValues = new ListingAdsNG[lValues.length];
        for (int i = 0; i < lValues.length; i++)
        {
          // A category whose value is absent or not an array stays null, and so does one from
          // which no placement was added.
          JSONArray lCategoryAds = lAds.optJSONArray(lValues[i]);
          if (lCategoryAds != null)
          {
            ListingAdsNG lCategoryAdsNG = new ListingAdsNG(aContext);
            // check placements
            // check for publisher ads:
            //   - when property key 'u' (ad unit id) is set and
            //       if property key 's' (sizes array) is not empty and of even length OR
            //       if property key 'j' (publisher size) is set
            // otherwise a placement is added without publisher size and sizes:
            //   - when property key 'l' (url) is set OR
            //   - when property keys 'm' (site id), 'x' (page name) and 'k' (sas id) are set OR
            //   - when property keys 'q' (google ad unit id) and 'g' (google size) are set
            boolean lIsFooter = false;
            for (int j = 0, k = lCategoryAds.length(); j < k; j++)
            {
              JSONObject lAdsPlacement = lCategoryAds.optJSONObject(j);
              if (lAdsPlacement != null)
              {
                // Each inherited lookup reads the top-level ads object, then the listing object,
                // then the placement, with later levels overriding earlier ones. The after, repeat
                // and footer values are read from the placement alone.
                String lSiteID = Helper.selectNotEmpty(getInheritString(PROP_ADS_SITE_ID, lJsonAds, lAds, lAdsPlacement));
                String lPageName = Helper.selectNotEmpty(getInheritString(PROP_ADS_PAGE_NAME, lJsonAds, lAds, lAdsPlacement));
                String lSasId = Helper.selectNotEmpty(getInheritString(PROP_ADS_SAS_ID, lJsonAds, lAds, lAdsPlacement));
                String lGoogleId = Helper.selectNotEmpty(getInheritString(PROP_ADS_GOOGLE_AD_UNIT_ID, lJsonAds, lAds, lAdsPlacement));
                String lGoogleSize = Helper.selectNotEmpty(getInheritString(PROP_ADS_GOOGLE_SIZE, lJsonAds, lAds, lAdsPlacement));
                String lAdUnitId = Helper.selectNotEmpty(getInheritString(PROP_ADS_AD_UNIT_ID, lJsonAds, lAds, lAdsPlacement));
                JSONArray lMediationSizes = getInheritJSONArray(PROP_ADS_SIZES, lJsonAds, lAds, lAdsPlacement);
                String lPublisherSize = Helper.selectNotEmpty(getInheritString(PROP_ADS_PUBLISHER_SIZE, lJsonAds, lAds, lAdsPlacement));
                JSONObject lPublisherExtras = getInheritJSONObject(PROP_ADS_EXTRAS, lJsonAds, lAds, lAdsPlacement);
                // After and repeat offsets default to 0 when the placement does not set them.
                int lAfterOffset = JSONUtils.getInt(lAdsPlacement, PROP_ADS_AFTER, 0);
                int lRepeatOffset = JSONUtils.getInt(lAdsPlacement, PROP_ADS_REPEAT, 0);
                boolean lFooter = JSONUtils.getBoolean(lAdsPlacement, PROP_ADS_FOOTER, false);

                // skip if footer already exists and now we have an additional footer
                if (lIsFooter && lFooter) continue;

                String lAdsUrl = Helper.selectNotEmpty(getInheritString(PROP_ADS_URL, lJsonAds, lAds, lAdsPlacement));
                // The software layer setting defaults to true, the minimum height to 0 and the
                // maximum height to -1, unless some level sets them.
                boolean lUseSoftwareLayer = getInheritBoolean(PROP_ADS_USE_SOFTWARE_LAYER, true, lJsonAds, lAds, lAdsPlacement);
                int lMinHeight = getInheritInt(PROP_ADS_PLACEMENT_MIN_HEIGHT, 0, lJsonAds, lAds, lAdsPlacement);
                int lMaxHeight = getInheritInt(PROP_ADS_PLACEMENT_MAX_HEIGHT, -1, lJsonAds, lAds, lAdsPlacement);

                // Extras are flattened to string values; with no extras an empty map is passed
                // rather than null.
                Map<String, String> lPublisherExtrasMap = lPublisherExtras != null ?
                    toMap(lPublisherExtras) : Collections.<String,String>emptyMap();

                // An ad unit id selects the publisher branch when the sizes form a non-empty array
                // of even length, or when a publisher size is given. Example: sizes [320, 50]
                // qualify on their own, while [320] qualifies only together with a publisher size.
                if (lAdUnitId != null && (lMediationSizes != null && lMediationSizes.length() > 0 && lMediationSizes.length() % 2 == 0 ||
                                          lPublisherSize != null))
                {
                  int[] lMediationSizesArray = null;
                  int a;
                  // Sizes are copied as ints, with 0 as the fallback passed to getInt. An
                  // odd-length array reaches this point only when a publisher size is set, and it
                  // is then copied whole.
                  if (lMediationSizes != null && lMediationSizes.length() > 0)
                  {
                    lMediationSizesArray = new int[lMediationSizes.length()];
                    for (a = 0; a < lMediationSizesArray.length; a++)
                    {
                      lMediationSizesArray[a] = JSONUtils.getInt(lMediationSizes, a, 0);
                    }
                  }
                  else
                  {
                    // With only a publisher size, an empty int array is passed, never null.
                    lMediationSizesArray = new int[0];
                  }
                  lCategoryAdsNG.addPlacement(aContext,
                                              lAdUnitId,
                                              lPublisherSize,
                                              lMediationSizesArray,
                                              lPublisherExtrasMap,
                                              lAdsUrl,
                                              lAfterOffset,
                                              lRepeatOffset,
                                              lFooter,
                                              lSiteID,
                                              lPageName,
                                              lSasId,
                                              lGoogleId,
                                              lGoogleSize,
                                              lMinHeight,
                                              lMaxHeight,
                                              lUseSoftwareLayer
                                             );
                }
                else if (lAdsUrl != null ||
                         (lPageName != null && lSasId != null && lSiteID != null) ||
                         (lGoogleSize != null && lGoogleId != null))
                {
                  lCategoryAdsNG.addPlacement(aContext,
                                              lAdUnitId,
                                              null,
                                              null,
                                              lPublisherExtrasMap,
                                              lAdsUrl,
                                              lAfterOffset,
                                              lRepeatOffset,
                                              lFooter,
                                              lSiteID,
                                              lPageName,
                                              lSasId,
                                              lGoogleId,
                                              lGoogleSize,
                                              lMinHeight,
                                              lMaxHeight,
                                              lUseSoftwareLayer
                                             );
                }
                // ensure only first placement fit on footer
                if (lFooter) lIsFooter = true;
              }
            }
            // Categories with no placements are left null, so the matching getter returns null
            // instead of an empty ad list.
            if (!lCategoryAdsNG.isEmpty())
            {
              lAdsValues[i] = lCategoryAdsNG;
            }
          }
        }
        // Indices follow the key order in lValues: program, search, TV planer, TV topics, details,
        // highlights, calendar.
        aOutAdsProgram = lAdsValues[0];
        aOutAdsSearch = lAdsValues[1];
        aOutAdsTVPlaner = lAdsValues[2];
        aOutAdsTVTopics = lAdsValues[3];
        aOutAdsDetails = lAdsValues[4];
        aOutAdsHighlights = lAdsValues[5];
        aOutAdsCalendar = lAdsValues[6];
      }

      // check interstitial ad
      JSONObject lInterstitial = lJsonAds.optJSONObject(PROP_ADS_CATEGORY_INTERSTITIAL);
      if (lInterstitial != null)
      {
        // The site id may come from the top level, the listing object or the interstitial. The SAS
        // id and page name are read from the interstitial alone and without the empty check. The
        // Google id and ad unit id skip the listing level.
        String lSiteID = Helper.selectNotEmpty(getInheritString(PROP_ADS_SITE_ID, lJsonAds, lAds, lInterstitial));
        String lSasId = JSONUtils.optString(lInterstitial, PROP_ADS_SAS_ID);
        String lPageName = JSONUtils.optString(lInterstitial, PROP_ADS_PAGE_NAME);
        String lGoogleId = Helper.selectNotEmpty(getInheritString(PROP_ADS_GOOGLE_AD_UNIT_ID, lJsonAds, lInterstitial));
        String lAdUnitId = Helper.selectNotEmpty(getInheritString(PROP_ADS_AD_UNIT_ID, lJsonAds, lInterstitial));
        JSONObject lPublisherExtras = getInheritJSONObject(PROP_ADS_EXTRAS, lJsonAds, lInterstitial);
        // Unlike listing placements, missing extras give null here, not an empty map.
        Map<String, String> lPublisherExtrasMap = lPublisherExtras != null ? toMap(lPublisherExtras)
            : null;

        // Any one of three sets is enough: site id with SAS id and page name, a Google id, or an
        // ad unit id. Otherwise the previous interstitial field is left unchanged.
        if ((lSiteID != null && lSasId != null && lPageName != null) || (lGoogleId != null) || lAdUnitId != null)
        {
          aOutAdsInterstitial = new SASInterstitialAd(aContext, lSiteID, lSasId, lPageName, lGoogleId, lAdUnitId, lPublisherExtrasMap);
        }
      }
    }
  }

  /**
   * Returns the length of the longest common prefix by testing lengths from the shorter string's
   * length downward until a region matches. Example: a/b/c and a/b/d give 4; strings that differ
   * at the first character give 0.
   */
  private static int matchLength(String src1, String src2)
  {
    int l = Math.min(src1.length(), src2.length());
    while (l > 0)
    {
      if (src1.regionMatches(0, src2, 0, l)) return l;
      l--;
    }
    return 0;
  }

  /**
   * Reads the key from each object in order, skipping nulls and objects that lack it, so the last
   * object that has the key wins. Returns null when no object has it. Callers pass objects from
   * the widest to the narrowest scope.
   */
  private static String getInheritString(String key, JSONObject... objs)
  {
    String res = null;
    for (JSONObject o : objs)
    {
      if (o != null && o.has(key)) res = JSONUtils.optString(o, key);
    }
    return res;
  }

  /**
   * Array form of the inherited lookup. A key that is present but does not hold an array yields
   * null, and that null overrides an array found at an outer level.
   */
  private static JSONArray getInheritJSONArray(String key, JSONObject... objs)
  {
    JSONArray res = null;
    for (JSONObject o : objs)
    {
      if (o != null && o.has(key)) res = o.optJSONArray(key);
    }
    return res;
  }

  /**
   * Object form of the inherited lookup, with the same rule: a present key holding a non-object
   * gives null and overrides the outer levels.
   */
  private static JSONObject getInheritJSONObject(String key, JSONObject... objs)
  {
    JSONObject res = null;
    for (JSONObject o : objs)
    {
      if (o != null && o.has(key)) res = o.optJSONObject(key);
    }
    return res;
  }

  /**
   * Copies every key of the object, turning each value into text with optString; values keep their
   * key and are not nested further.
   */
  private static Map<String, String> toMap(JSONObject obj)
  {
    HashMap<String, String> map = new HashMap<String, String>();
    String key;
    for (Iterator<String> it = obj.keys(); it.hasNext(); )
    {
      key = it.next();
      map.put(key, obj.optString(key));
    }
    return map;
  }

  /**
   * The default applies only when no object has the key. Each level passes the result so far to
   * getBoolean as its fallback value.
   */
  private boolean getInheritBoolean(String key, boolean defValue, JSONObject... objs)
  {
    boolean res = defValue;
    for (JSONObject o : objs)
    {
      if (o != null && o.has(key)) res = JSONUtils.getBoolean(o, key, res);
    }
    return res;
  }

  /**
   * Same inheritance as the boolean form: the default applies only when no level has the key, and
   * each level passes the current result to getInt as the fallback.
   */
  private static int getInheritInt(String key, int defValue, JSONObject... objs)
  {
    int res = defValue;
    for (JSONObject o : objs)
    {
      if (o != null && o.has(key)) res = JSONUtils.getInt(o, key, res);
    }
    return res;
  }

  ChannelGroup[] getChannelGroups()
  {
    // Null when the response had no searchtypes key or before any response was processed.
    return aOutChannelGroups;
  }

  public Channel[] getChannels()
  {
    // Returns the field itself, so changes to its entries are seen by every later caller.
    return aOutChannels;
  }

  public Genre[] getGenres()
  {
    return aOutGenres;
  }

  SASInterstitialAd getAdsInterstitial()
  {
    // Null unless the interstitial object had one of the identifier sets that readAds requires.
    return aOutAdsInterstitial;
  }

  ListingAdsNG getProgramListingAds()
  {
    // The listing getters return null for a category that was absent or yielded no placement.
    return aOutAdsProgram;
  }

  ListingAdsNG getSearchListingAds()
  {
    return aOutAdsSearch;
  }

  ListingAdsNG getTVPlanerListingAds()
  {
    return aOutAdsTVPlaner;
  }

  ListingAdsNG getTVTopicsListingAds()
  {
    return aOutAdsTVTopics;
  }

  ListingAdsNG getDetailListingAds()
  {
    return aOutAdsDetails;
  }

  ListingAdsNG getHighlightListingAds()
  {
    return aOutAdsHighlights;
  }

  ListingAdsNG getCalendarListingAds()
  {
    return aOutAdsCalendar;
  }

  String getChannelBasePath()
  {
    // When all channel image names were relative and shared one directory, this is that directory,
    // and the names stored in the channels are relative to it.
    return aOutChannelBasePath;
  }

  String getGenreBasePath()
  {
    // Resolved and shortened the same way as the channel base path, using the genre image names.
    return aOutGenreBasePath;
  }

  int getChannelsPerRequest()
  {
    // 0 before any response was processed; 20 when the response omits the key.
    return aOutChannelsPerRequest;
  }

  int getWatchItemLimit()
  {
    return aOutWatchItemLimit;
  }

  boolean isCouponSupportEnabled()
  {
    return aOutCouponSupportEnabled;
  }

  int getPastCalendarDays()
  {
    // 3 when the response omits the key.
    return aOutPastCalendarDays;
  }

  String getDataRequestUrl()
  {
    // These two request values are stored as selectNotEmpty returned them, with no further
    // resolution against the image server.
    return aOutDataRequestUrl;
  }

  String getDataRequestUrlQS()
  {
    return aOutDataRequestUrlQS;
  }

  boolean isRatingPopupEnabled()
  {
    // Holds the value read for the ratePopup key.
    return aOutRatingPopupEnabled;
  }
}

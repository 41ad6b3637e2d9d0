/*
 * Keeps the session's news, TV topic and quiz arrays in step with JSON arrays handed in from
 * elsewhere, and keeps news in a "news" file in the app's files directory. Each update method
 * parses entries one by one, skips those that are not objects or fail to parse, trims the array to
 * the kept count and replaces the session field. News updates also drop expired items and carry
 * the known flag over from the previous list. load reads the file into the session, and save
 * rewrites it after every news change.
 */
package de.evlator.gong.model.session;

import android.content.Context;

import de.evlator.gong.app.AbstractKlackActivity;
import de.evlator.gong.model.News;
import de.evlator.gong.model.Quiz;
import de.evlator.gong.model.TVTopic;
import de.evlator.io.FileManager;
import de.evlator.util.Helper;
import de.evlator.util.Log;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DailyContentManager {

    static synchronized void updateNews(Context aContext, JSONArray aNewsData) {
        if (aContext == null) {
            return;
        }

        final AbstractSession session = AbstractSession.getInstance();
        // Current time in whole seconds since the epoch. It is compared directly with item end
        // times, so those must use the same unit.
        final int now = (int) (System.currentTimeMillis() / 1000L);
        final News[] news_old = session.getNews();
        final News[] news_new_unfiltered;
        News[] news_new;

        // Returns early only when the session already holds the EMPTY sentinel (a reference
        // comparison) and the input is empty. Otherwise a null or empty input clears news to a
        // zero-length array, and save then deletes the file.
        if (news_old == News.EMPTY && (aNewsData == null || aNewsData.length() == 0)) {
            return;
        }

        news_new_unfiltered = new News[aNewsData != null ? aNewsData.length() : 0];
        news_new = news_new_unfiltered;

        if (aNewsData != null && aNewsData.length() > 0) {
            final int total = aNewsData.length();
            int count = 0;

            for (int index = 0; index < total; index++) {
                final JSONObject json = aNewsData.optJSONObject(index);

                if (json != null) {
                    final News item = News.fromObjectNoThrow(json);

                    // Keeps items whose end time is still ahead. An end time of 0 is kept whatever
                    // the current time is.
                    if (item != null && (item.getEndTime() > now || item.getEndTime() == 0)) {
                        news_new_unfiltered[count++] = item;
                    }
                }
            }

            // Trims the array to the kept entries. For example, with 5 entries of which 2 have
            // expired, count is 3 and the first 3 slots are copied into a new array.
            if (news_new_unfiltered.length > 0 && news_new_unfiltered.length != count) {
                news_new = new News[count];
                System.arraycopy(news_new_unfiltered, 0, news_new, 0, count);
            }

            count = 0;

            // Each incoming item takes its known flag from the matching old item, looked up by
            // News.findItem. The count covers items that have no match or whose match was not yet
            // known, and it is only logged.
            for (final News news : news_new) {
                final News news_old_tmp = News.findItem(news, news_old);

                if (news_old_tmp == null || news_old_tmp.IsKnown() == false) {
                    count++;
                } else {
                    news.setIsKnown(true);
                }
            }

            Log.d(DailyContentManager.class, "News updated, " + count + " new entries present.");
        }

        session.aNews = news_new;

        // Persists the replaced array, so the file always mirrors the session after an update.
        save(aContext);
    }

    static synchronized void updateTvTopics(Context aContext, JSONArray aTVTopics) {
        if (aContext == null) {
            return;
        }

        final AbstractSession session = AbstractSession.getInstance();

        // Same early return as for news. TV topics are not written to disk; instead, an activity
        // context is asked to refresh.
        if (session.getTVTopics() == TVTopic.EMPTY && (aTVTopics == null || aTVTopics.length() == 0)) {
            return;
        }

        TVTopic[] tvtopics = new TVTopic[aTVTopics != null ? aTVTopics.length() : 0];

        if (aTVTopics != null && aTVTopics.length() > 0) {
            final int total = aTVTopics.length();
            int count = 0;

            for (int index = 0; index < total; index++) {
                final JSONObject json = aTVTopics.optJSONObject(index);

                if (json != null) {
                    final TVTopic item = TVTopic.fromObjectNoThrow(json);

                    if (item != null) {
                        tvtopics[count++] = item;
                    }
                }
            }

            // Trims when entries were skipped. For example, 4 entries with one non-object give
            // count 3 and a 3-slot array.
            if (count != total) {
                final TVTopic[] trimmed = new TVTopic[count];
                System.arraycopy(tvtopics, 0, trimmed, 0, count);
                tvtopics = trimmed;
            }
        }

        session.aTVTopics = tvtopics;

        if (aContext instanceof AbstractKlackActivity) {
            ((AbstractKlackActivity) aContext).doRefresh();
        }
    }

    /**
     * Returns true only when the session field gets a different array reference and observers have
     * been notified. A freshly built array always differs, so false comes only when EMPTY would
     * replace EMPTY.
     */
    static synchronized boolean updateQuizes(JSONArray aQuizzes, AbstractSession aSession) {
        Quiz[] items;

        if (aSession.getQuizes() == Quiz.EMPTY && (aQuizzes == null || aQuizzes.length() == 0)) {
            return false;
        }

        if (aQuizzes != null && aQuizzes.length() > 0) {
            items = new Quiz[aQuizzes.length()];

            final int total = aQuizzes.length();
            int count = 0;

            for (int index = 0; index < total; index++) {
                final JSONObject json = aQuizzes.optJSONObject(index);

                if (json != null) {
                    final Quiz quiz = Quiz.fromObjectNoThrow(json);

                    if (quiz != null) {
                        items[count++] = quiz;
                    }
                }
            }

            // Maps the case of no parsable quiz to the shared EMPTY sentinel, so the reference
            // checks against Quiz.EMPTY keep working.
            if (count == 0) {
                items = Quiz.EMPTY;
            } else if (count != aQuizzes.length()) {
                items = Helper.resize(items, count);
            }

        } else {
            items = Quiz.EMPTY;
        }

        if (aSession.aQuizes != items) {
            aSession.aQuizes = items;

            aSession.aQuizesObservable.notifyChanged();

            return true;
        }

        return false;
    }

    /**
     * Counts the session news not yet marked known. An empty array gives 0.
     */
    public static int getNewNews() {
        final AbstractSession session = AbstractSession.getInstance();

        if (session.aNews.length == 0) {
            return 0;
        }

        int count = 0;

        for (News news : session.aNews) {
            if (news.IsKnown() == false) {
                count++;
            }
        }

        return count;
    }

    /**
     * Returns false when the item is not found in the session array.
     */
    public static boolean isNewsKnown(News aNews) {
        final AbstractSession session = AbstractSession.getInstance();
        final News item = News.findItem(aNews, session.aNews);

        if (item != null) {
            return item.IsKnown();
        } else {
            return false;
        }
    }

    /**
     * Returns true only if the item was found and was unknown before this call. It marks the item
     * known and saves. The activity's ticker callback runs even when no item matched.
     */
    public static boolean setNewsKnown(Context aContext, News aNews) {
        final AbstractSession session = AbstractSession.getInstance();
        final News news = News.findItem(aNews, session.aNews);
        final boolean unknown;

        if (news != null) {
            unknown = news.IsKnown() == false;

            news.setIsKnown(true);

            save(aContext);
        } else {
            unknown = false;
        }

        if (aContext instanceof AbstractKlackActivity) {
            ((AbstractKlackActivity) aContext).onNewsTickerUpdate();
        }

        return unknown;
    }

    /**
     * A missing file leaves the session untouched. Loaded items are not filtered by end time.
     */
    public static void load(Context aContext) {
        final File file = new File(aContext.getFilesDir(), "news");

        if (file.exists() == false) {
            return;
        }

        final AbstractSession session = AbstractSession.getInstance();

        try {
            final String content = FileManager.getContent(file).toString();
            final JSONArray array = new JSONArray(content);
            final int length = array.length();

            if (length > 0) {
                final News[] items = new News[array.length()];

                for (int index = 0; index < length; index++) {
                    // Uses the throwing parser, so a single bad entry aborts the whole load. The
                    // session field is assigned only after every entry has parsed.
                    items[index] = News.fromObject(array.getJSONObject(index));
                }

                session.aNews = items;
            } else {
                session.aNews = News.EMPTY;
            }
        } catch (Throwable e) {
            // On any failure the session keeps its previous news, and the unreadable file is
            // removed so the next load finds nothing.
            Log.e(DailyContentManager.class, e);

            // drop the unreadable cache file
            FileManager.deleteRecursive(file);
        }
    }

    /**
     * Writes the whole session array as JSON. A null result from toJSONArray, which comes from an
     * empty array or a JSON error, deletes the file instead.
     */
    private static void save(Context aContext) {
        final AbstractSession session = AbstractSession.getInstance();
        final News[] items = session.aNews;
        final JSONArray array = toJSONArray(items);

        if (array != null) {
            FileManager.putContent(new File(aContext.getFilesDir(), "news"), array.toString());
        } else {
            FileManager.deleteRecursive(new File(aContext.getFilesDir(), "news"));
        }
    }

    /**
     * Builds one object per item with the keys that load later passes to News.fromObject. Returns
     * null for an empty input or when a put throws.
     */
    private static JSONArray toJSONArray(News[] aNewsArray) {
        if (aNewsArray.length > 0) {
            try {
                final JSONArray array = new JSONArray();

                for (final News news : aNewsArray) {
                    final JSONObject object = new JSONObject();

                    object.put("id", news.getId());
                    object.put("title", news.getTitle());
                    object.put("start", news.getStartTime());
                    object.put("end", news.getEndTime());
                    object.put("image", news.getImage());
                    object.put("content", news.getContent());
                    object.put("isKnown", news.IsKnown());

                    array.put(object);
                }

                return array;
            } catch (JSONException e) {
                Log.e(DailyContentManager.class, e);
            }
        }

        return null;
    }

}

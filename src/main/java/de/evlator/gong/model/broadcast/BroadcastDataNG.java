/*
 * Holds one broadcast query and its result rows. The static obtain factories each build an
 * instance for one kind of query: by station, by day, current/next, details, highlights, list,
 * genre, search or TV topic. They fill its row arrays and request settings, and all except the
 * search factory pass it to BroadcastFactoryNG.aInstance.loadFast before returning. fireUpdate
 * swaps the staged pending arrays into rows, rowPositions and rowChannelIds before notifying
 * listeners, which sit in a null-terminated array guarded by the instance monitor. weaken drops
 * non-sparse rows and strengthen restores them from the factory's per-day cache, so strengthen
 * only acts after a weaken.
 */
package de.evlator.gong.model.broadcast;

import android.support.annotation.NonNull;

import de.evlator.gong.model.WatchItemNG;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.gong.model.session.WatchItemManager;
import de.evlator.net.http.HttpClientTask;
import de.evlator.util.Helper;

import java.util.Arrays;

public class BroadcastDataNG {

    /**
     * Query kinds stored in type; toString, getBroadcastIds and getTimes switch on them, and
     * weaken can turn a search into a list.
     */
    public static final int TYPE_PROGRAM_BY_STATION = 1;
    public static final int TYPE_CURRENT_NEXT       = 2;
    public static final int TYPE_BROADCAST_DETAIL   = 3;
    public static final int TYPE_HIGHLIGHTS         = 4;
    public static final int TYPE_BROADCAST_LIST     = 5;
    public static final int TYPE_BROADCAST_GENRE    = 6;
    public static final int TYPE_BROADCAST_SEARCH   = 7;
    public static final int TYPE_HIGHLIGHTS_FULL    = 8;
    public static final int TYPE_PROGRAM_BY_DAY     = 9;
    public static final int TYPE_BROADCAST_TVTOPIC  = 10;

    /**
     * Shared zero-length array for package code that needs an empty result.
     */
    static final    BroadcastDataNG[]                             EMPTY = new BroadcastDataNG[0];
    private static final             IBroadcastDataNGListener[]   EMPTY_LISTENERS = new IBroadcastDataNGListener[0];
    /**
     * Pseudo channel id used as the single row key of highlight queries.
     */
    private static final             short                        HIGHLIGHTS_CHANNEL = -1;
    /**
     * The highlight factories assign this static array directly without cloning, so every
     * highlights instance's inChannelIds and rowChannelIds point at this one array.
     */
    private static final             short[]                      HIGHLIGHTS_CHANNELS = {HIGHLIGHTS_CHANNEL};

    /**
     * One entry per result row; a null entry is a row with no data, either not yet filled or
     * released by weaken.
     */
    public                           BroadcastChannelNG[]         rows = BroadcastChannelNG.EMPTY;
    public                           short[]                      rowChannelIds = Helper.EMPTY_SHORT_ARRAY;
    /**
     * Per row, the index into rows[i].broadcasts of the broadcast the row stands for; -1 marks a
     * row with nothing to restore or read.
     */
    public                           int[]                        rowPositions = Helper.EMPTY_INT_ARRAY;
    /**
     * Channel ids as requested; kept apart from rowChannelIds, which strengthen can compact for
     * genre queries.
     */
    public                           short[]                      inChannelIds;
    public                           long                         broadcastId;
    public                           int                          type;
    public                           boolean                      requestFinished;
    public                           BroadcastNG                  broadcast;
    public                           long[]                       broadcastIds = Helper.EMPTY_LONG_ARRAY;
    public                           int[]                        days = Helper.EMPTY_INT_ARRAY;
    private                          int[]                        times = Helper.EMPTY_INT_ARRAY;
    public                           int                          date;
    public                           int                          day;
    public                           int                          rowCount;
    /**
     * Count of rows that hold data; isLoading compares it with rowCount, feed raises it and
     * strengthen lowers it for rows it cannot restore.
     */
    public                           int                          done;
    public                           short                        genre;
    public                           String                       searchTitle;
    public                           String                       searchText;
    public                           String                       searchPerson;
    /**
     * Filled from index 0 with no gaps; the first null slot ends every scan.
     */
    private                          IBroadcastDataNGListener[]   listeners = EMPTY_LISTENERS;
    IBroadcastLoadDirectionAdapter                                directionAdapter;
    /**
     * Cleared by abort; isLoading reports false while it is false.
     */
    boolean                                                       alive;
    HttpClientTask                                                task;
    /**
     * Staged replacements for rows, rowPositions and rowChannelIds, swapped in and cleared by
     * fireUpdate.
     */
    BroadcastChannelNG[]                                          pendingRows;
    int[]                                                         pendingRowPositions;
    short[]                                                       pendingRowChannelIds;
    /**
     * For genre and search queries a copy of the channels; strengthen writes channels whose data
     * could not be restored to its front.
     */
    short[]                                                       useChannelIds;
    /**
     * Upper bound on rows per request; Integer.MAX_VALUE means no limit.
     */
    int                                                           rowsPerRequest;
    boolean                                                       needFull;
    boolean                                                       forDate;
    /**
     * Set by weaken and cleared by strengthen; each method returns at once when the flag already
     * has its target value.
     */
    private                          boolean                      weak;
    String                                                        dataRequestUrl;
    String                                                        dataRequestUrlQS;
    int                                                           timeGroup;
    int                                                           stationType;
    int                                                           tvTopicId;

    private BroadcastDataNG() {
    }

    /**
     * One row per channel. inChannelIds and rowChannelIds share one clone, so the caller's array
     * is not aliased. Each row starts with no data and position -1.
     */
    public static BroadcastDataNG obtainProgramByStation(int date, boolean forDate, short... channelIds) {
        BroadcastDataNG rval = new BroadcastDataNG();
        rval.inChannelIds = (rval.rowChannelIds = channelIds.clone());
        rval.rowPositions = new int[channelIds.length];
        for (int i = 0; i < rval.rowPositions.length; ++i) rval.rowPositions[ i ] = -1;
        rval.rows = new BroadcastChannelNG[channelIds.length];
        rval.rowCount = channelIds.length;
        rval.forDate = forDate;
        rval.date = date;
        rval.day = BroadcastFactoryNG.alignLocalDay(date);
        rval.type = TYPE_PROGRAM_BY_STATION;
        rval.alive = true;

        // A session value below 1 means no limit: 0 gives Integer.MAX_VALUE, while 20 gives 20
        // channels per request.
        int channelsPerRequest = AbstractSession.getInstance().getChannelsPerRequest();
        rval.rowsPerRequest = (channelsPerRequest < 1) ? Integer.MAX_VALUE : channelsPerRequest;

        // The session URLs are copied in here so they are already set when the instance reaches
        // loadFast.
        BroadcastDataNG loaded = addDataRequestExtras(rval);

        BroadcastFactoryNG.aInstance.loadFast(loaded);
        return loaded;
    }

    /**
     * Same row setup as the station query, but always unlimited per request, and forDate stays
     * false.
     */
    public static BroadcastDataNG obtainProgramByDay(int date, short... channelIds) {
        BroadcastDataNG rval = new BroadcastDataNG();
        rval.inChannelIds = (rval.rowChannelIds = channelIds.clone());
        rval.rowPositions = new int[channelIds.length];
        for (int i = 0; i < rval.rowPositions.length; ++i) rval.rowPositions[ i ] = -1;
        rval.rows = new BroadcastChannelNG[channelIds.length];
        rval.rowCount = channelIds.length;
        rval.date = date;
        rval.day = BroadcastFactoryNG.alignLocalDay(date);
        rval.type = TYPE_PROGRAM_BY_DAY;
        rval.alive = true;

        rval.rowsPerRequest = Integer.MAX_VALUE;

        BroadcastDataNG loaded = addDataRequestExtras(rval);

        BroadcastFactoryNG.aInstance.loadFast(loaded);
        return loaded;
    }

    /**
     * forDate arrives as an int and only -1 means false. rowCount is 1 whatever the channel count,
     * and rows, rowChannelIds and rowPositions keep their empty defaults.
     */
    public static BroadcastDataNG obtainProgramByTvTopic(int date, int forDate, int timeGroup, int stationType, int tvTopicId, short[] channelIds) {
        BroadcastDataNG rval = new BroadcastDataNG();
        rval.inChannelIds = channelIds.clone();
        rval.rowCount = 1;
        rval.forDate = forDate != -1;
        rval.date = date;
        rval.day = BroadcastFactoryNG.alignLocalDay(date);
        rval.type = TYPE_BROADCAST_TVTOPIC;
        rval.alive = true;

        rval.timeGroup = timeGroup;
        rval.stationType = stationType;
        rval.tvTopicId = tvTopicId;

        rval.rowsPerRequest = Integer.MAX_VALUE;

        BroadcastDataNG loaded = addDataRequestExtras(rval);

        BroadcastFactoryNG.aInstance.loadFast(loaded);
        return loaded;
    }

    /**
     * Same row setup as the station query, with the day aligned to local time and the type set to
     * current/next.
     */
    public static BroadcastDataNG obtainCurrentNext(int date, short[] channelIds) {
        BroadcastDataNG rval = new BroadcastDataNG();
        rval.inChannelIds = (rval.rowChannelIds = channelIds.clone());
        rval.rowPositions = new int[channelIds.length];
        rval.rows = new BroadcastChannelNG[channelIds.length];
        for (int i = 0; i < rval.rowPositions.length; ++i) rval.rowPositions[ i ] = -1;
        rval.rowCount = channelIds.length;
        rval.date = date;
        rval.day = BroadcastFactoryNG.alignLocalDay(date);
        rval.type = TYPE_CURRENT_NEXT;
        rval.alive = true;

        int channelsPerRequest = AbstractSession.getInstance().getChannelsPerRequest();
        rval.rowsPerRequest = (channelsPerRequest < 1) ? Integer.MAX_VALUE : channelsPerRequest;

        BroadcastDataNG loaded = addDataRequestExtras(rval);

        BroadcastFactoryNG.aInstance.loadFast(loaded);
        return loaded;
    }

    public static BroadcastDataNG obtainFullDetails(long broadcastId) {
        return obtainDetails(broadcastId, -1, true);
    }

    public static BroadcastDataNG obtainFullDetails(long broadcastId, int date) {
        return obtainDetails(broadcastId, date, true);
    }

    public static BroadcastDataNG obtainDetails(long broadcastId, boolean needFull) {
        return obtainDetails(broadcastId, -1, needFull);
    }

    /**
     * Dates below -1 are clamped: -5 becomes -1. A day is computed only for a positive date, so -1
     * and 0 both leave day at -1. Unlike the program, current/next and topic factories, this
     * method does not set alive.
     */
    public static BroadcastDataNG obtainDetails(long broadcastId, int date, boolean needFull) {
        BroadcastDataNG rval = new BroadcastDataNG();
        rval.date = Math.max(-1, date);
        rval.day = (rval.date > 0) ? BroadcastFactoryNG.alignLocalDay(date) : -1;
        rval.type = TYPE_BROADCAST_DETAIL;
        rval.needFull = needFull;
        rval.broadcastId = broadcastId;

        BroadcastDataNG loaded = addDataRequestExtras(rval);

        BroadcastFactoryNG.aInstance.loadFast(loaded);
        return loaded;
    }

    public static BroadcastDataNG obtainFullDetails(BroadcastNG broadcast) {
        return obtainDetails(broadcast, true);
    }

    /**
     * Takes date and id from the known broadcast and aligns the day on the remote clock, unlike
     * the id variant, which uses the local clock.
     */
    public static BroadcastDataNG obtainDetails(BroadcastNG broadcast, boolean needFull) {
        BroadcastDataNG rval = new BroadcastDataNG();
        rval.date = broadcast.time;
        rval.day = BroadcastFactoryNG.alignRemoteDay(rval.date);
        rval.needFull = needFull;
        rval.broadcastId = broadcast.id;
        rval.broadcast = broadcast;
        rval.type = TYPE_BROADCAST_DETAIL;

        BroadcastDataNG loaded = addDataRequestExtras(rval);

        BroadcastFactoryNG.aInstance.loadFast(loaded);
        return loaded;
    }

    /**
     * One row keyed by the highlights pseudo channel, with its position -1 until filled.
     */
    public static BroadcastDataNG obtainHighlights(int date) {
        BroadcastDataNG rval = new BroadcastDataNG();
        rval.inChannelIds = (rval.rowChannelIds = HIGHLIGHTS_CHANNELS);
        rval.rows = new BroadcastChannelNG[1];
        rval.rowPositions = new int[] {
            -1
        };
        rval.rowCount = 1;
        rval.date = date;
        rval.day = BroadcastFactoryNG.alignLocalDay(date);
        rval.type = TYPE_HIGHLIGHTS;

        BroadcastDataNG loaded = addDataRequestExtras(rval);

        BroadcastFactoryNG.aInstance.loadFast(loaded);
        return loaded;
    }

    /**
     * No date is given, so date and day stay 0.
     */
    public static BroadcastDataNG obtainFullHighlights() {
        BroadcastDataNG rval = new BroadcastDataNG();
        rval.inChannelIds = (rval.rowChannelIds = HIGHLIGHTS_CHANNELS);
        rval.rows = new BroadcastChannelNG[1];
        rval.rowPositions = new int[] {
            -1
        };
        rval.rowCount = 1;
        rval.type = TYPE_HIGHLIGHTS_FULL;

        BroadcastDataNG loaded = addDataRequestExtras(rval);

        BroadcastFactoryNG.aInstance.loadFast(loaded);
        return loaded;
    }

    /**
     * Arrays are sized from ids.length through Helper.grow. Unboxing ids[i] throws
     * NullPointerException for a null element. No request URLs are set here, and alive stays false
     * in this method.
     */
    public static BroadcastDataNG obtainBroadcastList(@NonNull Long[] ids) {
        BroadcastDataNG rval = new BroadcastDataNG();
        rval.inChannelIds = (rval.rowChannelIds = Helper.grow(Helper.EMPTY_SHORT_ARRAY, ids.length));
        rval.type = TYPE_BROADCAST_LIST;
        rval.broadcastIds = Helper.grow(Helper.EMPTY_LONG_ARRAY, ids.length);
        rval.days = Helper.grow(Helper.EMPTY_INT_ARRAY, ids.length);
        rval.times = Helper.grow(Helper.EMPTY_INT_ARRAY, ids.length);
        int channelsPerRequest = AbstractSession.getInstance().getChannelsPerRequest();
        rval.rowsPerRequest = (channelsPerRequest < 1) ? Integer.MAX_VALUE : channelsPerRequest;

        for (int i = 0; i < ids.length; ++i) {
            rval.broadcastIds[ i ] = ids[i];
        }

        rval.rows = Helper.grow(BroadcastChannelNG.EMPTY, ids.length);
        // rowChannelIds is reassigned here, while inChannelIds keeps the array assigned earlier.
        rval.rowChannelIds = Helper.grow(Helper.EMPTY_SHORT_ARRAY, ids.length);
        rval.rowPositions = Helper.grow(Helper.EMPTY_INT_ARRAY, ids.length);

        rval.rowCount = ids.length;

        BroadcastFactoryNG.aInstance.loadFast(rval);
        return rval;
    }

    /**
     * Builds a list query from the watch items. Per item, it records the id, the local-aligned
     * day, the raw start time and the channel, written through inChannelIds.
     */
    public static BroadcastDataNG obtainRememberBroadcasts() {
        BroadcastDataNG rval = new BroadcastDataNG();

        WatchItemNG[] watchItems = WatchItemManager.getWatchItems();
        rval.inChannelIds = (rval.rowChannelIds = Helper.grow(Helper.EMPTY_SHORT_ARRAY, watchItems.length));
        rval.type = TYPE_BROADCAST_LIST;
        rval.broadcastIds = Helper.grow(Helper.EMPTY_LONG_ARRAY, watchItems.length);
        rval.days = Helper.grow(Helper.EMPTY_INT_ARRAY, watchItems.length);
        rval.times = Helper.grow(Helper.EMPTY_INT_ARRAY, watchItems.length);
        int channelsPerRequest = AbstractSession.getInstance().getChannelsPerRequest();
        rval.rowsPerRequest = (channelsPerRequest < 1) ? Integer.MAX_VALUE : channelsPerRequest;

        for (int i = 0; i < watchItems.length; ++i) {
            WatchItemNG item = watchItems[ i ];
            rval.broadcastIds[ i ] = item.getId();
            rval.days[ i ] = BroadcastFactoryNG.alignLocalDay(item.getStartTime());
            rval.times[ i ] = item.getStartTime();
            rval.inChannelIds[ i ] = item.getChannelId();
        }

        rval.rows = Helper.grow(BroadcastChannelNG.EMPTY, watchItems.length);
        // rowChannelIds is reassigned after the loop, so the item channel ids written above remain
        // only in inChannelIds.
        rval.rowChannelIds = Helper.grow(Helper.EMPTY_SHORT_ARRAY, watchItems.length);
        rval.rowPositions = Helper.grow(Helper.EMPTY_INT_ARRAY, watchItems.length);

        rval.rowCount = watchItems.length;

        BroadcastFactoryNG.aInstance.loadFast(rval);
        return rval;
    }

    /**
     * Returns null for a genre outside 1..32 or for no channels: genre 0 or 33 gives null. Rows
     * start empty and are kept apart from the per-channel arrays.
     */
    public static BroadcastDataNG obtainProgramByGenre(int date, boolean forDate, short genre, short[] channelIds) {
        if (genre < 1 || genre > 32 || channelIds.length == 0) return null;

        BroadcastDataNG rval = new BroadcastDataNG();
        rval.type = TYPE_BROADCAST_GENRE;
        rval.date = date;
        rval.day = BroadcastFactoryNG.alignRemoteDay(date);
        rval.forDate = forDate;
        rval.genre = genre;
        rval.inChannelIds = channelIds.clone();
        rval.useChannelIds = channelIds.clone();
        rval.rows = BroadcastChannelNG.EMPTY;
        rval.rowCount = channelIds.length;

        int channelsPerRequest = AbstractSession.getInstance().getChannelsPerRequest();
        rval.rowsPerRequest = (channelsPerRequest < 1) ? Integer.MAX_VALUE : channelsPerRequest;

        BroadcastFactoryNG.aInstance.loadFast(rval);
        return rval;
    }

    /**
     * Since && binds tighter than ||, this returns null when there are no channels or when title,
     * text and person are all null or empty. Title "" and text null with person "x" still proceed.
     * The instance is returned without loadFast or request URLs.
     */
    public static BroadcastDataNG obtainProgramBySearch(int date, boolean forDate, String title, String text, String person, short... channelIds) {
        if (channelIds.length == 0
            || (title == null || title.length() == 0)
            && (text == null || text.length() == 0)
            && (person == null || person.length() == 0)) return null;

        BroadcastDataNG rval = new BroadcastDataNG();
        rval.type = TYPE_BROADCAST_SEARCH;
        rval.date = date;
        rval.forDate = forDate;
        rval.day = BroadcastFactoryNG.alignRemoteDay(date);
        rval.inChannelIds = channelIds.clone();
        rval.useChannelIds = channelIds.clone();
        rval.rows = BroadcastChannelNG.EMPTY;
        rval.rowCount = channelIds.length;
        rval.rowsPerRequest = Integer.MAX_VALUE;

        rval.searchTitle = title;
        rval.searchText = text;
        rval.searchPerson = person;

        return rval;
    }

    /**
     * Removes this instance from the factory, then clears row and listener slots while keeping the
     * arrays. A later addListener refills the cleared slots from index 0.
     */
    public void recycle() {
        BroadcastFactoryNG.aInstance.remove(this);
        if (rows != null) for (int i = 0; i < rows.length; ++i)
            rows[ i ] = null;
        for (int i = 0; i < listeners.length; ++i)
            listeners[ i ] = null;
        directionAdapter = null;
        broadcast = null;
    }

    /**
     * Runs at most once per alive period; it also aborts the running HTTP task if there is one.
     */
    void abort() {
        if (!alive) return;
        alive = false;
        if (task != null) {
            task.abort();
        }
    }

    public IBroadcastLoadDirectionAdapter getLoadDirectionAdapter() {
        return directionAdapter;
    }

    public void setLoadDirectionAdapter(IBroadcastLoadDirectionAdapter adapter) {
        directionAdapter = adapter;
    }

    /**
     * Stores the listener in the first null slot. A duplicate found before any null slot returns
     * false. When every slot is taken, the array is grown with Helper.growAligned and the listener
     * goes at index i, the old length: with [A,B] full, C lands at index 2.
     */
    public synchronized boolean addListener(IBroadcastDataNGListener listener) {
        if (listener == null) return false;
        int i;
        for (i = 0; i < listeners.length; ++i) {
            if (listeners[ i ] == null) listeners[ i ] = listener;
            else if (listeners[ i ] == listener) return false;
            else continue;
            return true;
        }
        listeners = Helper.growAligned(listeners, listeners.length + 1);
        listeners[ i ] = listener;
        return true;
    }

    /**
     * Shifts later entries down by one and nulls the last slot, so the non-null prefix stays
     * packed: removing A from [A,B,C] leaves [B,C,null]. The scan stops at the first null.
     */
    public synchronized boolean removeListener(IBroadcastDataNGListener listener) {
        if (listener == null) return false;
        for (int i = 0; i < listeners.length; ++i) {
            if (listeners[ i ] == listener) {
                if (i + 1 < listeners.length) {
                    System.arraycopy(listeners, i + 1, listeners, i,
                                     listeners.length - i - 1);
                    listeners[ listeners.length - 1 ] = null;
                }
                else listeners[ i ] = null;
                return true;
            }
            else if (listeners[ i ] == null) break;
        }
        return false;
    }

    /**
     * Pending arrays are swapped in before any listener runs, so every listener of this update
     * sees the new rows together with their positions and channel ids. Clearing each pending field
     * stops the next call from applying it again. Listeners run while this instance's lock is
     * held.
     */
    synchronized void fireUpdate() {
        if (pendingRows != null) {
            rows = pendingRows;
            pendingRows = null;
        }
        if (pendingRowPositions != null) {
            rowPositions = pendingRowPositions;
            pendingRowPositions = null;
        }
        if (pendingRowChannelIds != null) {
            rowChannelIds = pendingRowChannelIds;
            pendingRowChannelIds = null;
        }
        for (int i = 0; i < listeners.length; ++i) {
            if (listeners[ i ] == null) return;
            listeners[ i ].onBroadcastDataUpdate(this);
        }
    }

    /**
     * Notifies listeners in slot order up to the first empty slot, holding the lock so add and
     * remove cannot interleave.
     */
    synchronized void fireFailed(String message) {
        for (int i = 0; i < listeners.length; ++i) {
            if (listeners[ i ] == null) return;
            listeners[ i ].onBroadcastDataFailed(this, message);
        }
    }

    /**
     * Same slot walk as fireFailed, reporting that the query is done.
     */
    synchronized void fireDone() {
        for (int i = 0; i < listeners.length; ++i) {
            if (listeners[ i ] == null) return;
            listeners[ i ].onBroadcastDataDone(this);
        }
    }

    /**
     * Same slot walk, reporting the start of loading.
     */
    synchronized void fireStart() {
        for (int i = 0; i < listeners.length; ++i) {
            if (listeners[ i ] == null) return;
            listeners[ i ].onBroadcastDataStart(this);
        }
    }

    /**
     * For a search with rows, first records each row's broadcast id, time, remote day and channel,
     * read at rowPositions, and turns the query into a list with done and rowCount equal to the
     * row count. This needs every row to be non-null with a valid position. Then non-sparse rows
     * are dropped to free memory, and sparse rows are kept.
     */
    public void weaken() {
        if (weak) return;
        weak = true;
        if (type == TYPE_BROADCAST_SEARCH && rows.length > 0) {
            broadcastIds = new long[rows.length];
            days = new int[rows.length];
            times = new int[rows.length];
            inChannelIds = new short[rows.length];
            for (int i = 0; i < rows.length; ++i) {
                BroadcastNG broadcast = rows[ i ].broadcasts[ rowPositions[ i ] ];
                broadcastIds[ i ] = broadcast.id;
                times[ i ] = broadcast.time;
                days[ i ] = BroadcastFactoryNG.alignRemoteDay(broadcast.time);
                inChannelIds[ i ] = broadcast.channelId;
            }
            type = TYPE_BROADCAST_LIST;
            done = rowCount = rows.length;
        }

        for (int i = 0; i < rows.length; ++i) {
            if (rows[ i ] != null && !rows[ i ].sparse) rows[ i ] = null;
        }
    }

    /**
     * Restores rows released by weaken from the factory's cache for this day. Genre queries are
     * compacted; other types keep their row layout and mark unrecoverable rows with -1.
     */
    public void strengthen() {
        if (!weak) return;
        weak = false;
        if (type == TYPE_BROADCAST_GENRE) {
            BroadcastFactoryNG.DayBroadcastChannelNG data =
                BroadcastFactoryNG.aInstance.aDataByDay.get(day);
            BroadcastChannelNG temp;
            // k is the live row count while rows are removed in place; the arrays are trimmed to k
            // at the end.
            int k = rows.length;

            for (int i = 0, j = 0; i < k; ++i) {
                // Only rows that weaken released and that still point at a broadcast are restored.
                if (rows[ i ] == null && rowPositions[ i ] != -1) {
                    temp = (data == null) ? null : data.get(rowChannelIds[ i ]);

                    // rows of the same channel share the restored data, or are dropped with it
                    int n = i + 1;
                    for (int m = n; m < k; ++m) {
                        if (rowChannelIds[ i ] ==rowChannelIds[ m ]) {
                            if (temp == null) {
                                if (m + 1 < k) {
                                    System.arraycopy(rowChannelIds, m + 1,
                                                     rowChannelIds, m,
                                                     k - m - 1);
                                    System.arraycopy(rowPositions, m + 1,
                                                     rowPositions, m,
                                                     k - m - 1);
                                    System.arraycopy(rows, m + 1,
                                                     rows, m,
                                                     k - m - 1);
                                }
                                --m;
                                --k;
                            }
                            else {
                                rows[ m ] = temp;
                            }
                        }
                    }

                    // With no cached channel, the channel goes to useChannelIds at index j and the
                    // row is removed by shifting the rest down. Lowering i makes the shifted row
                    // get checked next. Example: channels [5,7,5] with no data for 5 first drop
                    // index 2, then index 0, leaving [7].
                    if (temp == null) {
                        useChannelIds[ j++ ] =rowChannelIds[ i ];
                        if (n < k) {
                            System.arraycopy(rowChannelIds, n,
                                             rowChannelIds, i,
                                             k - i - 1);
                            System.arraycopy(rowPositions, n,
                                             rowPositions, i,
                                             k - i - 1);
                            System.arraycopy(rows, n,
                                             rows, i,
                                             k - i - 1);
                        }
                        --i;
                        --k;
                        --done;
                    }
                    else {
                        rows[ i ] = temp;
                    }
                }
            }

            // Trims the three arrays only when rows were removed.
            if (k != rows.length) {
                rowChannelIds = Helper.resize(rowChannelIds, k);
                rowPositions = Helper.resize(rowPositions, k);
                rows = Helper.resize(rows, k);
            }
        }
        else {
            BroadcastFactoryNG.DayBroadcastChannelNG data =
                BroadcastFactoryNG.aInstance.aDataByDay.get(day);

            // Without a cache for the day, each null row gets position -1 and lowers done, so it
            // counts as not loaded again.
            if (data == null) {
                for (int i = 0; i < rows.length; ++i) {
                    if (rows[ i ] == null) {
                        rowPositions[ i ] = -1;
                        --done;
                    }
                }
                return;
            }

            BroadcastChannelNG channel;

            for (int i = 0; i < rows.length; ++i) {
                if (rows[ i ] == null && rowPositions[ i ] != -1) {

                    channel = data.get(rowChannelIds[ i ]);
                    // A channel missing from the day cache is treated like a missing day: the row
                    // loses its position and lowers done.
                    if (channel == null) {
                        --done;
                        rowPositions[ i ] = -1;
                    }
                    else {
                        rows[ i ] = channel;
                    }
                }
            }
        }
    }

    /**
     * Acts only when both instances are list queries. Each still-empty row takes the row and
     * position of the first entry in data with the same broadcast id, and done is raised. A match
     * whose row is null stops the search for that id without filling anything.
     */
    public void feed(BroadcastDataNG data) {
        if (type != TYPE_BROADCAST_LIST || type != data.type) return;
        for (int i = 0; i < rowCount; ++i) {
            if (rows[ i ] != null) continue;
            long id = broadcastIds[ i ];
            for (int j = 0; j < data.rowCount; ++j) {
                if (data.broadcastIds[ j ] == id) {
                    if (data.rows[ j ] != null) {
                        rows[ i ] = data.rows[ j ];
                        rowPositions[ i ] = data.rowPositions[ j ];
                        ++done;
                    }
                    break;
                }
            }
        }
    }

    public boolean isWeak() {
        return weak;
    }

    /**
     * Multi-line key:value description of the query; the fields shown depend on type.
     */
    @Override
    public String toString() {
        switch (type) {
            case TYPE_PROGRAM_BY_STATION:
                return "type:programbystation\nday:" + day + "\nchannels:" +
                    Arrays.toString(inChannelIds);
            case TYPE_CURRENT_NEXT:
                return "type:currentNext\ntime:" + date + "\nchannels:" +
                    Arrays.toString(inChannelIds);
            case TYPE_BROADCAST_DETAIL:
                return "type:broadcastDetail\nbrodcast:" + broadcastId;
            case TYPE_HIGHLIGHTS:
                return "type:highlights\nday:" + day;
            case TYPE_BROADCAST_LIST:
                return "type:broadcastList\nbroadcasts:" + Arrays.toString(broadcastIds);
            case TYPE_BROADCAST_GENRE:
                return "type:genre\ngenre:" + genre + "\nchannels:" +
                    Arrays.toString(inChannelIds);
            case TYPE_BROADCAST_SEARCH:
                return "type:search\nday:" + day + "\ntitle:" + searchTitle +
                    "\ntext:" + searchText + "\nperson:" + searchPerson +
                    "\nchannels:" + Arrays.toString(inChannelIds);
            case TYPE_HIGHLIGHTS_FULL:
                return "type:highlightsfull";
            case TYPE_PROGRAM_BY_DAY:
                return "type:programbyday\nchannel:" + inChannelIds[ 0 ];
            case TYPE_BROADCAST_TVTOPIC:
                return "type:tv-theme\n" +
                        "day:" + day + "\n" +
                        "tvTopicId:" + tvTopicId + "\n" +
                        "timeGroup:" + timeGroup + "\n" +
                        "stationType:" + stationType + "\n";
            default:
                return "type:unknown";
        }
    }

    /**
     * Only meaningful for queries whose day was aligned on the remote clock: genre, search and
     * details from a broadcast.
     */
    public boolean isSameRemoteDay(int date) {
        return day == BroadcastFactoryNG.alignRemoteDay(date);
    }

    /**
     * Counterpart for queries aligned on the local clock, such as station, day, current/next and
     * highlights.
     */
    public boolean isSameLocalDay(int date) {
        return day == BroadcastFactoryNG.alignLocalDay(date);
    }

    /**
     * True only while the query is alive and fewer rows than rowCount hold data.
     */
    public boolean isLoading() {
        return alive && done != rowCount;
    }

    public long[] getBroadcastIds() {
        switch (type) {
            // A station query gives ids only with exactly one row, returning every broadcast of
            // that channel in order; with several rows it returns an empty array.
            case TYPE_PROGRAM_BY_STATION: {
                if (rows.length != 1 || rows[ 0 ] == null || rows[ 0 ].broadcasts == null)
                    return Helper.EMPTY_LONG_ARRAY;
                long[] rval = new long[rows[ 0 ].broadcasts.length];
                for (int i = 0; i < rval.length; ++i) {
                    rval[ i ] = rows[ 0 ].broadcasts[ i ].id;
                }
                return rval;
            }
            case TYPE_BROADCAST_TVTOPIC:
            case TYPE_CURRENT_NEXT:
            case TYPE_BROADCAST_GENRE:
            case TYPE_BROADCAST_SEARCH: {
                if (rows.length > 0) {
                    long[] rval = new long[rows.length];
                    int j = 0;
                    for (int i = 0; i < rows.length; ++i) {
                        // A null row or a -1 position throws inside the try block and is skipped,
                        // and the result is trimmed to the ids found: three rows with the middle
                        // one null give two ids.
                        try {
                            rval[ j ] = rows[ i ].broadcasts[ rowPositions[ i ] ].id;
                            j++;
                        } catch (Throwable e) {
                        }
                    }
                    if (j != rval.length) {
                        long[] val2 = new long[j];
                        System.arraycopy(rval, 0, val2, 0, j);
                        rval = val2;
                    }
                    return rval;
                }
                return Helper.EMPTY_LONG_ARRAY;
            }
            case TYPE_BROADCAST_LIST:
                // Returns the stored array itself, so changes by the caller show up in this
                // instance.
                return broadcastIds;
            default:
                return Helper.EMPTY_LONG_ARRAY;
        }
    }

    /**
     * Mirrors getBroadcastIds, returning start times instead of ids.
     */
    public int[] getTimes() {
        switch (type) {
            case TYPE_PROGRAM_BY_STATION: {
                if (rows.length != 1 || rows[ 0 ] == null || rows[ 0 ].broadcasts == null)
                    return Helper.EMPTY_INT_ARRAY;
                int[] rval = new int[rows[ 0 ].broadcasts.length];
                for (int i = 0; i < rval.length; ++i) {
                    rval[ i ] = rows[ 0 ].broadcasts[ i ].time;
                }
                return rval;
            }
            case TYPE_BROADCAST_TVTOPIC:
            case TYPE_CURRENT_NEXT:
            case TYPE_BROADCAST_GENRE:
            case TYPE_BROADCAST_SEARCH: {
                if (rows.length > 0) {
                    int[] rval = new int[rows.length];
                    int j = 0;
                    for (int i = 0; i < rows.length; ++i) {
                        // Rows that cannot be read are skipped the same way, keeping times in row
                        // order.
                        try {
                            rval[ j ] = rows[ i ].broadcasts[ rowPositions[ i ] ].time;
                            j++;
                        } catch (Throwable e) {
                        }
                    }
                    if (j != rval.length) {
                        int[] val2 = new int[j];
                        System.arraycopy(rval, 0, val2, 0, j);
                        rval = val2;
                    }
                    return rval;
                }
                return Helper.EMPTY_INT_ARRAY;
            }
            case TYPE_BROADCAST_LIST:
                // Returns the stored times array itself; it holds start times only for list
                // queries built from watch items or by weaken.
                return times;
            default:
                return Helper.EMPTY_INT_ARRAY;
        }
    }

    /**
     * Copies the session's data request URL and query string onto the instance and returns the
     * same instance for chaining.
     */
    private static BroadcastDataNG addDataRequestExtras(BroadcastDataNG data) {
        AbstractSession session = AbstractSession.getInstance();
        data.dataRequestUrl = session.getDataRequestUrl();
        data.dataRequestUrlQS = session.getDataRequestUrlQS();
        return data;
    }

}

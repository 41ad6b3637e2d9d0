/*
 * Builds caption-only filter entries that report themselves as filter sub-groups, each with a
 * fresh integer id from a static counter. The factory puts an id and a name into a small JSON
 * object and hands it to the FilterInteger constructor with the numeric filter type.
 */
package de.evlator.gong.model.cinema;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import de.evlator.gong.model.onDemand.FilterInteger;
import de.evlator.gong.model.onDemand.FilterType;
import de.evlator.gong.model.onDemand.IFilterSubGroup;
import de.evlator.util.Log;

import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class CinemaCityHeader extends FilterInteger implements IFilterSubGroup {

    private static final String TAG = "CinemaCityHeader";

    /**
     * Shared by all threads and guarded by sLock, so two concurrent factory calls never get the
     * same id.
     */
    private static int  sNextUniqueId	= 0;
    private static final ReentrantLock sLock = new ReentrantLock();

    private CinemaCityHeader(final JSONObject cinemaCityHeader) throws JSONException {
        super(cinemaCityHeader, FilterType.FILTER_TYPE_NUM);
    }

    @Override
    public boolean isFilterSubGroup() {
        return true;
    }

    @Nullable
    public static CinemaCityHeader createCinemaCityHeaderNoThrow(final @Nullable String aCaption) {
        CinemaCityHeader cinemaCityHeader = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id",   getNextUniqueId());
            // A null or empty caption is stored as an empty name, so the name key is always
            // present.
            jsonObject.put("name", TextUtils.isEmpty(aCaption) ? "" : aCaption);
            cinemaCityHeader = new CinemaCityHeader(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "Error creating CinemaCityHeader!");
        }

        return cinemaCityHeader;
    }

    static int getNextUniqueId() {
        try {
            sLock.lock();
            // Post-increment hands out the current value first, so ids run 0, 1, 2 and wrap to
            // negative after Integer.MAX_VALUE.
            return sNextUniqueId++;
        }
        finally {
            sLock.unlock();
        }
    }
}

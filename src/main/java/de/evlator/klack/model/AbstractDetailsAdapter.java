/*
 * Serves an array of long ids to a list, with each id being both the item and its stable row id.
 * When the ids are replaced, setItems records the new positions of ids that were already present.
 * skip(pos) reports those positions only while notifyDataSetChanged runs, because the record is
 * cleared right after.
 */
package de.evlator.klack.model;

import android.content.Context;
import android.net.Uri;
import android.widget.BaseAdapter;

import de.evlator.klack.app.AbstractKlackActivityPhone;

public abstract class AbstractDetailsAdapter extends BaseAdapter {

	private long[] mItems;
	private int[] mSkip;

	AbstractDetailsAdapter(final long... aItems) {
		mItems = aItems;
	}

	@Override
	public int getCount() {
		return mItems.length;
	}

	@Override
	public Long getItem(final int aPos) {
		return mItems[aPos];
	}

	@Override
	public long getItemId(final int aPos) {
		return mItems[aPos];
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	/**
	 * Example: old {5,7,9} and new {7,8,5}. Id 5 is found at index 2 and id 7 at index 0, while 9
	 * is missing, giving skip {2,0,-1}. During the notification skip(0) and skip(2) are true.
	 */
	public void setItems(final long... aItems) {
		mSkip = null;
		if (mItems.length > 0) {
			final int[] skip = new int[mItems.length];
			int j = 0;

			for (long aId : mItems) {
				for (int i = 0; i < aItems.length; i++) {
					if (aId == aItems[i]) {
						skip[j++] = i;
						break;
					}
				}
				// Stops scanning once every old id has been matched.
				if (skip.length == j)
					break;
			}
			if (j > 0) {
				while (j < skip.length) {
					skip[j++] = -1;
				}
				mSkip = skip;
			}
		}
		mItems = aItems;
		notifyDataSetChanged();
		mSkip = null;
	}

	boolean skip(int pos) {
		final int[] skip = mSkip;

		if (skip != null) {
			for (int j = 0; j < skip.length; j++) {
				if (skip[j] == pos) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * For phone activities, the subscription hint is added through a Uri builder; any other
	 * context gets the URL back unchanged.
	 */
	String patchUrl(Context aContext, String aUrl) {
		if (aContext instanceof AbstractKlackActivityPhone)
			return ((AbstractKlackActivityPhone) aContext).addSubscriptionHint(Uri.parse(aUrl)
					.buildUpon()).toString();
		return aUrl;
	}
}

/*
 * Wraps a ChannelGroupChannelAdapter and narrows it to channels whose lowercased name contains
 * every word of a filter text. setFilterText splits, sorts and dedupes the words.
 * notifyDataSetChanged then rebuilds aItems, a list of wrapped positions whose used length is
 * aItemLength. An aItemLength of -1 means no filter is active and positions pass straight through.
 * Otherwise each position-based method maps its position through aItems before calling the wrapped
 * adapter.
 */
package de.evlator.klack.model.session;

import android.view.View;
import android.view.ViewGroup;

import de.evlator.gong.model.Channel;
import de.evlator.ui.util.ITextFilteredAdapter;
import de.evlator.ui.util.WrappedAdapter;
import de.evlator.util.Helper;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

public class FilteredChannelGroupChannelAdapter extends WrappedAdapter<Channel, ChannelGroupChannelAdapter> implements ITextFilteredAdapter {
	/**
	 * Only the first aItemLength entries are valid; the array can be longer.
	 */
	private int[] aItems = Helper.EMPTY_INT_ARRAY;
	private int aItemLength = -1;
    private String[] aFilterTexts;
    private static final StringComparator COMPARATOR = new StringComparator();
	/**
	 * Sorting with natural string order puts duplicate words next to each other and gives a fixed
	 * order for comparing with the previous filter.
	 */
	private static class StringComparator implements Comparator<String> {
		@Override
		public int compare(String o1, String o2) {
			return o1.compareTo(o2);
		}
	}

	FilteredChannelGroupChannelAdapter() {
		super();
	}
	public FilteredChannelGroupChannelAdapter(ChannelGroupChannelAdapter adapter) {
		super(adapter);
	}
	@Override
	public void notifyDataSetChanged() {
		if (aFilterTexts != null) {
			// The list is rebuilt from zero. Example: words ["das","erste"] with channels "Das
			// Erste" and "Erste Hilfe" keep only position 0, since "erste hilfe" lacks "das",
			// giving aItems=[0] and aItemLength=1.
			aItemLength = 0;
			int length = super.getCount();
			for (int a = 0; a < length; a++) {
                Channel channel = super.getItem(a);
                String channelName = channel.getName();
                boolean bMatching = false;
                // A channel with a null or empty name never matches.
                if (channelName != null && channelName.length() > 0) {
                    // The name is lowercased with the same German locale as the filter words, so
                    // the comparison is case-insensitive.
                    channelName = channelName.toLowerCase(Locale.GERMAN);

                    int b = 0;
                    for (; b < aFilterTexts.length; b++) {
                        String aFilterText = aFilterTexts[b];
                        if (channelName.indexOf(aFilterText) == -1)
                            break;
                    }
                    // b reaches the word count only if no word broke the loop, that is, all words
                    // were found.
                    bMatching = (b == aFilterTexts.length);
                }

                if (bMatching) {
                    // Room for one more entry is ensured before the position is appended.
                    aItems = Helper.growAligned(aItems, aItemLength + 1);
                    aItems[aItemLength++] = a;
                }
            }
        }
		// call super
		super.notifyDataSetChanged();
	}
	public int getRealPosition(int position) {
		if (aItemLength != -1)
			position = aItems[position];
		return position;
	}
	@Override
	public int getCount() {
		if (aItemLength != -1)
			return aItemLength;
		return super.getCount();
	}

	@Override
	public Channel getItem(int position) {
		if (aItemLength != -1)
			position = aItems[position];
		return super.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		if (aItemLength != -1)
			position = aItems[position];
		return super.getItemId(position);
	}

	@Override
	public int getItemViewType(int position) {
		if (aItemLength != -1)
			position = aItems[position];
		return super.getItemViewType(position);
	}

	@Override
	public View getPageView(int position, View convertView, ViewGroup parent) {
		if (aItemLength != -1)
			position = aItems[position];
		return super.getPageView(position, convertView, parent);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (aItemLength != -1)
			position = aItems[position];
		return super.getView(position, convertView, parent);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		if (aItemLength != -1)
			position = aItems[position];
		return super.getDropDownView(position, convertView, parent);
	}
	
	@Override
	public void setFilterText(String filterText) {
		if (filterText == null) {
			// Clearing the filter restores pass-through, with a notification only if a filter was
			// active.
			if (aFilterTexts != null) {
				aFilterTexts = null;
				aItemLength = -1;
				notifyDataSetChanged();
			}
			return;
		}

		// The text is split on runs of spaces. A whitespace-only text gives no words and clears
		// the filter. An empty text gives one empty word, which is found in every non-empty name.
		String[] filterTexts = filterText.toLowerCase(Locale.GERMAN).split(" +");
		if ((filterTexts == null) || (filterTexts.length == 0)) {
			if (aFilterTexts != null) {
				aFilterTexts = null;
				aItemLength = -1;
				notifyDataSetChanged();
			}
			return;
		}

		// sort filter texts
        Arrays.sort(filterTexts, COMPARATOR);

        // remove equal values
        int length = 0;
        // Each duplicate is removed by shifting the tail left and rechecking the same index, and
        // length counts the removed words. Example: ["a","a","b"] becomes a used prefix ["a","b"]
        // with length 1.
        for (int a = 1; a < filterTexts.length - length; a++)
        	if (filterTexts[a].equals(filterTexts[a - 1])) {
        		System.arraycopy(filterTexts, a, filterTexts, a - 1, filterTexts.length - a - length);
        		a--;
        		length++;
        	}
        
        if (aFilterTexts != null) {
        	// If the same number of words is identical in sorted order, the filter is unchanged
        	// and no refiltering or notification happens.
        	if (aFilterTexts.length == filterTexts.length - length) {
            	// check if identical
        		int a = 0;
        		for (; a < aFilterTexts.length; a++) {
        			if (! aFilterTexts[a].equals(filterTexts[a]))
        				break;
        		}
        		if (a == aFilterTexts.length)
        			return;
        	}
        }
        // Only the deduplicated prefix is kept.
        aFilterTexts = Helper.resize(filterTexts, filterTexts.length - length);
		aItemLength = -1;
		notifyDataSetChanged();
	}

	/**
	 * Rebuilds the text from the sorted, deduplicated words joined with " + ". For example, "erste
	 * das" comes back as "das + erste", not as the text passed in.
	 */
	public String getFilterText() {
		StringBuilder builder = new StringBuilder();
		if (aFilterTexts != null)
			for (String text : aFilterTexts) {
				if (builder.length() > 0)
					builder.append(" + ");
				builder.append(text);
			}
		return builder.toString();
	}
}

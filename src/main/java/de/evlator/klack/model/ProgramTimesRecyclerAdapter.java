/*
 * Shows a short list of selectable time ranges in a RecyclerView and marks one of them as chosen.
 * The constructor builds two fixed lists once, one per data type, and the current data type picks
 * which list the adapter counts and binds. setSelection maps a Time to its row and notifies the
 * old and new rows, whose holders then set their activated state by comparing their position with
 * the stored index. A click on any row is passed up through the view's context chain to the
 * enclosing activity.
 */
package de.evlator.klack.model;

import android.content.Context;
import android.content.ContextWrapper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.evlator.gong.app.AbstractKlackActivity;
import de.evlator.gong.model.Time;
import de.evlator.ui.TextView;
import de.evlator.ui.util.ViewUtil;
import de.jalvevia.R;

public class ProgramTimesRecyclerAdapter extends RecyclerView.Adapter<ProgramTimesRecyclerAdapter.ViewHolder> {

    public enum DataTypes {
        DATA_TYPE_PROGRAM,
        DATA_TYPE_TV_TOPIC,
        NUM_DATA_TYPES
    }

    /**
     * NUM_DATA_TYPES doubles as a no-list marker: while it is current, getItemCount returns 0 and
     * getItemByPosition returns null.
     */
    private DataTypes aDataType = DataTypes.NUM_DATA_TYPES;
    /**
     * -1 means no row is selected; setSelection is the only method that writes this field.
     */
    private int aSelectedItemIdx = -1;
    /**
     * The outer array has one slot per real data type (NUM_DATA_TYPES.ordinal() is 2), and the
     * constructor fills both slots.
     */
    private TimeData[][] aItems = new TimeData[DataTypes.NUM_DATA_TYPES.ordinal()][];

    private static class TimeClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Walks from the view's context through each ContextWrapper base until it reaches an
            // AbstractKlackActivity, because the view's context may wrap the activity rather than
            // be it.
            Context context = view.getContext();
            while (context != null) {
                if (context instanceof AbstractKlackActivity) {
                    ((AbstractKlackActivity) context).onTimeClicked(view);
                    return;
                } else if (context instanceof ContextWrapper) {
                    context = ((ContextWrapper) context).getBaseContext();
                } else {
                    context = null;
                }
            }
            // Reached when the chain ends without such an activity, so a row clicked outside one
            // fails loudly instead of being ignored.
            throw new IllegalStateException(
                    "Could not find method onTimeClicked(View) in a parent or ancestor Context from View for android:onClick "
                            + "in " + getClass());
        }
    }

    public ProgramTimesRecyclerAdapter(@NonNull Context context, int selectedTimeType) {
        // selectedTimeType is a DataTypes ordinal: 0 shows the program list, 1 the TV topic list
        // and 2 nothing, while any other value throws ArrayIndexOutOfBoundsException.
        aDataType = DataTypes.values()[selectedTimeType];
        // Each entry pairs a localized label with a fixed tag from TIMES and its Time. The program
        // list has four rows and the TV topic list three, with prime time and other using tags 1
        // and 3 in both.
        aItems[DataTypes.DATA_TYPE_PROGRAM.ordinal()] = new TimeData[]{
                new TimeData(context.getString(R.string.browseTextTimeNow), TIMES[0], Time.Now),
                new TimeData(context.getString(R.string.browseTextTimePrimeTime), TIMES[1], Time.PrimeTime),
                new TimeData(context.getString(R.string.browseTextTimeNightTime), TIMES[2], Time.NightTime),
                new TimeData(context.getString(R.string.browseTextTimeOther), TIMES[3], Time.OtherTime)
        };
        aItems[DataTypes.DATA_TYPE_TV_TOPIC.ordinal()] = new TimeData[]{
                new TimeData(context.getString(R.string.browseTextTimeFullDay), TIMES[4], Time.FullTime),
                new TimeData(context.getString(R.string.browseTextTimePrimeTime), TIMES[1], Time.PrimeTime),
                new TimeData(context.getString(R.string.browseTextTimeOther), TIMES[3], Time.OtherTime)
        };
    }

    public int getSelectedItemIdx() {
        return aSelectedItemIdx;
    }

    public void setDataType(DataTypes type) {
        // Switching lists rebinds every row; setting the type that is already current does
        // nothing.
        if (aDataType != type) {
            DataTypes oldType = aDataType;
            aDataType = type;

            notifyDataSetChanged();
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_program_filter, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.setData(getItemByPosition(position));
    }

    @Override
    public int getItemCount() {
        // Size of the current data type's list, or 0 when no list applies; for example,
        // DATA_TYPE_PROGRAM gives 4.
        return aDataType != DataTypes.NUM_DATA_TYPES && aItems != null
                && aItems.length > aDataType.ordinal()
                ? (aItems[aDataType.ordinal()] != null ? aItems[aDataType.ordinal()].length : 0)
                : 0;
    }

    @Nullable
    private TimeData getItemByPosition(int position) {
        // Positions past the end of the current list yield null, which makes the holder clear
        // itself.
        return aDataType != DataTypes.NUM_DATA_TYPES && aItems != null
                && aItems.length > aDataType.ordinal()
                ? (aItems[aDataType.ordinal()] != null && aItems[aDataType.ordinal()].length > position
                ? aItems[aDataType.ordinal()][position] : null)
                : null;
    }

    public void setSelection(@Nullable Time newSelection) {
        int newIdx = -1;
        // Compares by identity against the current list's Time values. A null selection, no list,
        // or a Time absent from the list all leave newIdx at -1; PrimeTime in the TV topic list
        // gives index 1.
        if (newSelection != null && aDataType != DataTypes.NUM_DATA_TYPES
                && aItems != null && aItems.length > aDataType.ordinal()&& aItems[aDataType.ordinal()] != null && aItems[aDataType.ordinal()].length > 0) {
            TimeData[] items = aItems[aDataType.ordinal()];
            final int num = items.length;
            for (int i = 0; i < num; ++i) {
                if (items[i].aTime == newSelection) {
                    newIdx = i;
                    break;
                }
            }
        }

        // Both the old and the new row are notified so their holders rebind and update their
        // activation. Moving from 0 to 1 notifies rows 0 and 1, and clearing from 1 notifies only
        // row 1.
        if (newIdx != aSelectedItemIdx) {
            if (aSelectedItemIdx != -1) {
                notifyItemChanged(aSelectedItemIdx);
            }
            if (newIdx != -1) {
                notifyItemChanged(newIdx);
            }
            aSelectedItemIdx = newIdx;
        }
    }

    /**
     * One row: aText is the shown label, aTag the fixed key put on the item view's tag, and aTime
     * the value that setSelection matches.
     */
    private class TimeData {
        String aTag;
        String aText;
        Time aTime;

        TimeData(@NonNull String inText, @NonNull String inTag, Time inTime) {
            aTag = inTag;
            aText = inText;
            aTime = inTime;
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView aText;

        public ViewHolder(View item) {
            super(item);
            aText = ViewUtil.findViewByClass(item, TextView.class);
            // One listener per holder, so binding the holder to another position needs no new
            // listener; the click passes on the row view, whose tag holds the row's fixed key.
            itemView.setOnClickListener(new TimeClickListener());
        }

        private void reset() {
            aText.setText(null);
            itemView.setTag(null);
            itemView.setActivated(false);
        }

        private void setData(@Nullable TimeData p) {
            if (p != null) {
                // Text and tag are rewritten only when the label differs, so rebinding the same
                // row skips them. The activated flag is set on every bind because selection
                // changes arrive as plain item-change notifications.
                if (!TextUtils.equals(aText.getText(), p.aText)) {
                    aText.setText(p.aText);
                    itemView.setTag(p.aTag);
                }
                itemView.setActivated(getAdapterPosition() == aSelectedItemIdx);
            } else {
                // Null data, from a position past the list, clears text, tag and activation.
                reset();
            }
        }
    }

    // these texts tags never change and are context independent
    private static final String[] TIMES = new String[]{"clock_now", "clock_primetime", "clock_nighttime",
            "clock_other", "clock_fulltime"};

}

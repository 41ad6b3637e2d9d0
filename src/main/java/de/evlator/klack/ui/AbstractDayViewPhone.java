/*
 * A scrolling layout base that holds broadcast data and a column width and row height read from
 * XML. It implements the broadcast data listener with empty callbacks that subclasses override.
 * setData replays an update at once when the new data already reports progress, and then requests
 * a new layout.
 */
package de.evlator.klack.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.text.BoringLayout;
import android.util.AttributeSet;
import android.util.TypedValue;

import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.IBroadcastDataNGListener;
import de.evlator.gong.ui.ScrollBuddyLayout;
import de.evlator.tele.ui.text.EmptyLayout;
import de.evlator.ui.util.AttributeSetHelper;

public abstract class AbstractDayViewPhone extends ScrollBuddyLayout implements IBroadcastDataNGListener {
    
    protected BroadcastDataNG aData;
    
    protected Rect aRect = new Rect();
    
    /**
     * A single shared empty layout instance.
     */
    protected final BoringLayout aDummyLayout = EmptyLayout.INSTANCE;
    
    protected int aColumnWidth;
    
    protected int aRowHeight;
    
    public AbstractDayViewPhone(Context pContext) {
        this(pContext, null);
    }
    
    public AbstractDayViewPhone(Context pContext, AttributeSet pAttrSet) {
        this(pContext, pAttrSet, android.R.attr.scrollViewStyle);
    }
    
    public AbstractDayViewPhone(Context pContext, AttributeSet pAttrSet, int pDefStyle) {
        super(pContext, pAttrSet, pDefStyle);
        
        if(pAttrSet != null) {
            AttributeSetHelper helper = new AttributeSetHelper(
                android.R.attr.layout_width,
                android.R.attr.rowHeight
            );
            
            TypedArray ta = helper.obtainStyledAttributes(getContext(), pAttrSet);
            // Column width comes from layout_width when it is a dimension. Both sizes stay 0 when the
            // attribute is absent or no attribute set is given.
            int widthIndex = helper.indexOf(android.R.attr.layout_width);
            TypedValue widthValue = ta.peekValue(widthIndex);
            aColumnWidth = widthValue != null && widthValue.type == TypedValue.TYPE_DIMENSION
                ? Math.round(ta.getDimension(widthIndex, 0)) : 0;
            // Row height also falls back to 0, rounded from the float dimension.
            aRowHeight = Math.round(ta.getDimension(helper.indexOf(android.R.attr.rowHeight), 0));
            
            ta.recycle();
            
            // Drawing is switched on only when an attribute set is given.
            setWillNotDraw(false);
        }
    }
    
    protected int getItemCount() {
        // Returns 0 when no data is set.
        return aData != null ? aData.rows.length : 0;
    }
    
    public void setData(BroadcastDataNG pData) {
        // Compares references, so setting the same object again neither replays the update nor
        // requests a layout.
        if(aData != pData) {
            aData = pData;
            
            // When the new data has already made progress (done > 0), onBroadcastDataUpdate runs
            // at once, so subclasses see data that was already loaded before any later callback
            // arrives.
            if(aData != null && aData.done > 0)
                onBroadcastDataUpdate(aData);
            
            requestLayout();
        }
    }
    
    /**
     * All four listener callbacks do nothing here.
     */
    @Override
    public void onBroadcastDataStart(BroadcastDataNG pData) {
    }
    
    @Override
    public void onBroadcastDataFailed(BroadcastDataNG pData, String pMessage) {
    }
    
    @Override
    public void onBroadcastDataUpdate(BroadcastDataNG pData) {
    }
    
    @Override
    public void onBroadcastDataDone(BroadcastDataNG pData) {
    }
}

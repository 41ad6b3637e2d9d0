/*
 * Builds a vertical list of offer rows from OfferItem objects, with an optional header naming the
 * offer type. setData compares new items with the current ones and calls fill only on a change;
 * fill inflates one row per item with a label and a provider icon. Icons load through an
 * ImageHandlerNG adapter registered at construction and on attach and unregistered on detach. Each
 * row carries its item as tag so one shared click listener can tell which offer was chosen.
 */
package de.evlator.klack.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import de.evlator.gong.model.onDemand.OnDemandItem;
import de.evlator.gong.model.onDemand.OnDemandOverseer;
import de.evlator.klack.model.ImageHandlerNG;
import de.evlator.ui.ScaleFitImageView;
import de.evlator.ui.TextView;
import de.jalvevia.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Verwaltet OnDemand-Angebote
 */
public class OnDemandDetailOfferTypeView extends LinearLayout {

    /**
     * Shared by all rows; fill hands each row the value current at that time, so it must be set
     * before setData to reach the rows.
     */
    private View.OnClickListener aOnOfferItemClickListener;

    private ArrayList<OnDemandItem.OfferItem> aItems;
    private String aPinOfferType;
    private ImageHandlerNG.ImageAdapter aImageAdapter;

    public OnDemandDetailOfferTypeView(Context aContext) {
        this(aContext, null);
    }

    public OnDemandDetailOfferTypeView(Context aContext, AttributeSet aAttribs) {
        this(aContext, aAttribs, 0);
    }

    public OnDemandDetailOfferTypeView(Context aContext, AttributeSet aAttribs, int anAttributeResourceId) {
        super(aContext, aAttribs, anAttributeResourceId);
        initialize(aContext, aAttribs, anAttributeResourceId, 0);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public OnDemandDetailOfferTypeView(Context aContext, AttributeSet aAttribs, int aDefStyleAttr, int aDefStyleRes) {
        super(aContext, aAttribs, aDefStyleAttr, aDefStyleRes);
        initialize(aContext, aAttribs, aDefStyleAttr, aDefStyleRes);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        initImageAdapter();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Together with onAttachedToWindow this keeps the adapter out of ImageHandlerNG while the
        // view is detached.
        if ((aImageAdapter != null) && aImageAdapter.isRegistered()) {
            ImageHandlerNG.getInstance(getContext()).unregisterAdapter(aImageAdapter);
        }

    }

    private void initialize(Context aContext, AttributeSet aAttribs, int aDefStyleAttr, int aDefStyleRes) {
        setOrientation(LinearLayout.VERTICAL);
        initImageAdapter();
    }

    private void initImageAdapter() {
        // Reuses one adapter and registers it only if not yet registered, so the calls from the
        // constructor, onAttachedToWindow and fill do not stack.
        if (aImageAdapter == null) {
            aImageAdapter = new ImageAdapter();
        }

        if (!aImageAdapter.isRegistered()) {
            ImageHandlerNG.getInstance(getContext()).registerAdapter(aImageAdapter);
        }
    }

    public void setOnOfferItemClickListener(OnClickListener aOnOfferItemClickListener) {
        this.aOnOfferItemClickListener = aOnOfferItemClickListener;
    }

    public void setData(@Nullable ArrayList<OnDemandItem.OfferItem> aItems, String aPinOfferType) {

        // Null or empty input clears rows, items and type, but only when items were set; otherwise
        // nothing changes.
        if ((aItems == null) || (aItems.size() == 0)) {

            if (this.aItems != null) {
                this.aItems = null;
                removeAllViews();
                this.aPinOfferType = null;
            }
            return;// means also if it was null, just ignore and accept, there's nothing anyway
        }

        // Arrays.equals compares element by element with equals, so an equal list skips the
        // rebuild even if aPinOfferType differs. The list is kept by reference, so the same
        // instance passed again after being changed compares equal to itself.
        if ((this.aItems == null) || (this.aItems.size() == 0) || !Arrays.equals(this.aItems.toArray(),
                aItems.toArray())) {
            this.aItems = aItems;
            this.aPinOfferType = aPinOfferType;
            // No layout request here; each addView in fill requests one.
            removeAllViewsInLayout();
            fill();
        }
    }

    @SuppressLint("SetTextI18n")
    private void fill() {
        initImageAdapter();

        if (getChildCount() > 0) {
            removeAllViewsInLayout();
        }
        LayoutInflater theLayoutInflater = LayoutInflater.from(getContext());

        // The header appears only with a type; an unknown type keeps whatever text the header
        // layout defines.
        if (aPinOfferType != null) {
            View theOfferTypeHeader = theLayoutInflater.inflate(R.layout.on_demand_detail_offer_type_header, this,
                    false);

            if ("stream".equalsIgnoreCase(aPinOfferType)) {
                ((TextView)theOfferTypeHeader).setText("Im Abo");
            } else if ("rent".equalsIgnoreCase(aPinOfferType)) {
                ((TextView)theOfferTypeHeader).setText("Leihen");
            } else if ("buy".equalsIgnoreCase(aPinOfferType)) {
                ((TextView)theOfferTypeHeader).setText("Kaufen");
            }
            addView(theOfferTypeHeader);
        }

        for (OnDemandItem.OfferItem theItem : aItems) {
            View theOfferTypeItemView = theLayoutInflater.inflate(R.layout.on_demand_detail_offer_type_item, this,
                    false);
            TextView theTextTextView = (TextView)theOfferTypeItemView.findViewById(R.id.text);

            // Stream offers show a fixed label; others show the price after "ab" with a euro sign,
            // e.g. a price of 4.99 gives "ab 4.99€".
            if ("stream".equalsIgnoreCase(aPinOfferType)) {
                theTextTextView.setText("im Abo");
            } else {
                theTextTextView.setText("ab " + theItem.price + "\u20ac");
            }
            ScaleFitImageView theImageView = (ScaleFitImageView)theOfferTypeItemView.findViewById(R.id.image);

            if (theImageView != null) {
                String theIconUrl = OnDemandOverseer.getProviderIconUrl(theItem.providerId);
                // The URL is stored as tag before loading starts, so the callback can check the
                // view still expects this image; a null URL clears the icon.
                theImageView.setTag(theIconUrl);

                if (theIconUrl != null) {

                    if (aImageAdapter != null) {
                        aImageAdapter.getImage(theIconUrl, theImageView, false);
                    }
                } else {
                    theImageView.setImageDrawable(null);
                }
            }
            theOfferTypeItemView.setTag(theItem);//damit der anklick-Event weiß, wohin gesprungen werden soll
            theOfferTypeItemView.setOnClickListener(aOnOfferItemClickListener);
            addView(theOfferTypeItemView);
        }
    }

    /**
     * Static, so it holds no reference to the enclosing view; the target image view travels as the
     * callback's data object.
     */
    private static class ImageAdapter extends ImageHandlerNG.ImageAdapter {

        private Handler MyHandler = new Handler(Looper.getMainLooper());

        @Override
        public File handleFile(final String aUrl, final Object aData, File aFile) {
            return super.handleFile(aUrl, aData, aFile);
        }

        @Override
        protected void onImageDone(final String aUrl, final Object aData, final Drawable aImage) {
            // Success and failure both go through put; a failure sets a null drawable, clearing
            // the icon.
            put(aUrl, aData, aImage);
        }

        @Override
        protected void onImageFailed(final String aUrl, final Object aData, final String aReason) {
            put(aUrl, aData, null);
        }

        private void put(final String aUrl, final Object aData, final Drawable aImage) {

            // When called off the main thread, put re-posts itself to the main looper, so views
            // are only touched there.
            if (MyHandler.getLooper().getThread() != Thread.currentThread()) {
                MyHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        put(aUrl, aData, aImage);
                    }
                });
            } else {

                if (aData instanceof ScaleFitImageView) {
                    ScaleFitImageView theImageView = (ScaleFitImageView)aData;

                    // A view whose tag has changed to another URL meanwhile keeps its current
                    // image.
                    if (theImageView.getTag().equals(aUrl)) {
                        theImageView.setImageDrawable(aImage);
                    }
                }
            }
        }
    }
}

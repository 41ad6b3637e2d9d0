/*
 * Adapter over the session's genres. getView lets the image-item base bind the row, then wraps a
 * plain image in a ColorFilterStateDrawable with white filters for the selected and pressed states
 * and a red filter for the empty state set. The base compares against the wrapped drawable, so a
 * later rebind to the same genre keeps the wrapper. Drop-down rows are bound here directly and
 * take the genre's colour from GenreColorHelper.
 */
package de.evlator.klack.model.session;

import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.evlator.gong.model.Genre;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.graphics.ColorFilterStateDrawable;
import de.evlator.klack.ui.ColorSelectableImageItemView;
import de.evlator.klack.ui.GenreColorHelper;
import de.evlator.ui.ScaleFitImageView;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.Helper;
import de.jalvevia.R;

public class GenreAdapter extends AbstractImageItemAdapterImpl<Genre> {
	/**
	 * State sets passed to ColorFilterStateDrawable.addColorFilter, each paired with one filter.
	 */
	static final int[] PRESSED_STATE_SET = { android.R.attr.state_pressed };
	static final int[] SELECTED_STATE_SET = { android.R.attr.state_selected };
	static final int[] EMPTY_STATE_SET = Helper.EMPTY_INT_ARRAY;
	/**
	 * Both filters are created on the first wrap and shared by all rows. SRC_IN paints the colour
	 * only where the image is opaque, keeping its shape.
	 */
	private ColorFilter aWhiteColorFilter;
	private ColorFilter aRedColorFilter;

	GenreAdapter(AbstractSession session) {
		super(session, session.aGenresObservable);
	}
	@Override
	protected Genre[] getItems() {
		return aSession.getGenres();
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// create new or use convert view
		if (convertView == null) {
			// Inflating here means the base getView receives a non-null view and binds into the
			// genre layout instead of its default.
			convertView = View.inflate(parent.getContext(), R.layout.imageitem_genre, null);
		}
		// assign data to views
		convertView = super.getView(position, convertView, parent);
		// prepare image
		View view = convertView.findViewById(R.id.item_image);
		if (view instanceof ScaleFitImageView) {
			final ScaleFitImageView imageView = (ScaleFitImageView) view;
			Drawable drawable = imageView.getDrawable();
			// A row already holding a wrapper, or holding no image, is left as is.
			if (!(drawable instanceof ColorFilterStateDrawable) && (drawable != null)) {
				if (aWhiteColorFilter == null)
					aWhiteColorFilter = new PorterDuffColorFilter(parent.getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
				if (aRedColorFilter == null)
					aRedColorFilter = new PorterDuffColorFilter(parent.getResources().getColor(R.color.tele_red_01), PorterDuff.Mode.SRC_IN);
				// The view is cleared before the same drawable is set again inside the wrapper.
				imageView.setImageDrawable(null);
				ColorFilterStateDrawable csd = new ColorFilterStateDrawable(drawable);
				csd.addColorFilter(SELECTED_STATE_SET, aWhiteColorFilter);
				csd.addColorFilter(PRESSED_STATE_SET, aWhiteColorFilter);
				// Registered after the selected and pressed sets, with the red filter.
				csd.addColorFilter(EMPTY_STATE_SET, aRedColorFilter);
				imageView.setImageDrawable(csd);
			}
		}
		return convertView;
	}
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
        	convertView = View.inflate(parent.getContext(), R.layout.colored_dropdown_imageitem_tele, null);
        Genre item = getItem(position);
        // Unlike the base drop-down path, no tag check is made, so every call rebinds the row.
        Drawable imageDrawable = (item == null) ? null : item.getCombinedDrawable(convertView.getContext());
        View view = convertView.findViewById(R.id.item_image);
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(imageDrawable);
        }
        else if (view instanceof ScaleFitImageView) {
            ((ScaleFitImageView) view).setImageDrawable(imageDrawable);
        }
        TextView textView = ViewUtil.findViewByClass(convertView, TextView.class);
        if (textView != null) {
        	String text = Helper.selectNotNull(new String[]{(item == null) ? "" : item.getName(), ""});
        	// The text is set only when it changed, avoiding a redundant setText on recycled rows.
        	if (! text.equals(textView.getText()))
        		textView.setText(text);
        }
        ColorSelectableImageItemView colorSelectableImageItemView = ViewUtil.findViewByClass(convertView, ColorSelectableImageItemView.class);
        // The genre colour is applied only when the layout contains a ColorSelectableImageItemView
        // and the item exists.
        if (colorSelectableImageItemView != null && item != null)
        	colorSelectableImageItemView.setGenreColor(GenreColorHelper.getGenreColor(item.getId()));
        return convertView;
	}
}

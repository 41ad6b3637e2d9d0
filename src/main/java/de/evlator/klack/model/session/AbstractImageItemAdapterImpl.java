/*
 * Base adapter for session items that carry an image, binding list rows and drop-down rows to the
 * item's combined drawable and its name. Subclasses supply the array through getItems, and both
 * bind methods read it through getItem. Each bound row is tagged with its item, and
 * getDropDownView uses that tag to skip rebinding a recycled row that already shows the same item.
 */
package de.evlator.klack.model.session;

import android.database.DataSetObservable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.evlator.gong.model.AbstractImageItem;
import de.evlator.gong.model.session.AbstractImageItemAdapter;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.graphics.ColorFilterStateDrawable;
import de.evlator.ui.ScaleFitImageView;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.Helper;
import de.jalvevia.R;

abstract class AbstractImageItemAdapterImpl<T extends AbstractImageItem<T>> extends AbstractImageItemAdapter<T> {
	AbstractImageItemAdapterImpl(AbstractSession session, DataSetObservable observable) {
		super(session, observable);
	}
    public int getItemPosition(long itemId) {
        // The id is narrowed to short before the lookup, so only its low 16 bits are used.
        return AbstractImageItem.findItemPosition((short) itemId, getItems());
    }
	public View getView(int position, View convertView, ViewGroup parent) {
		// create new or use convert view
		if (convertView == null) {
			convertView = View.inflate(parent.getContext(), R.layout.imageitem, null);
		}
		// get views
		View view;
		// assign data to views
		final T item = getItem(position);
		// item image
		Drawable imageDrawable = (item == null) ? null : item.getCombinedDrawable(convertView.getContext());
		view = convertView.findViewById(R.id.item_image);
		if (view instanceof ImageView)
			((ImageView) view).setImageDrawable(imageDrawable);
		else if (view instanceof ScaleFitImageView) {
			ScaleFitImageView imageView = (ScaleFitImageView) view;
			Drawable currentDrawable = imageView.getDrawable();
			// If a subclass (such as GenreAdapter) has wrapped the image in a
			// ColorFilterStateDrawable, the wrapped current drawable is compared instead. The
			// image is replaced only when it differs, so an unchanged item keeps its wrapper and
			// tint.
			if (currentDrawable instanceof ColorFilterStateDrawable) {
				if (! currentDrawable.getCurrent().equals(imageDrawable))
					imageView.setImageDrawable(imageDrawable);
			} else if (currentDrawable != null) {
				// Without a wrapper, the drawable is compared directly and set only when it
				// changed.
				if (! currentDrawable.equals(imageDrawable))
					imageView.setImageDrawable(imageDrawable);
			} else
				imageView.setImageDrawable(imageDrawable);
		}
		// item title
		view = convertView.findViewById(R.id.item_title);
		if (view instanceof TextView)
			((TextView) view).setText(Helper.selectNotNull(new String[] { (item == null) ? "" : item.getName(), "" }));
		convertView.setTag(item);
		return convertView;
	}
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// create new or use convert view
		if (convertView == null) {
			convertView = View.inflate(parent.getContext(), R.layout.dropdownimageitem_tele, null);
		}
		// get data from convertView
		T item = getItem(position);
		// Identity check against the tag: a recycled row last bound to this same item object is
		// returned untouched. A fresh view has a null tag, so a null item also returns it unbound.
		if (convertView.getTag() == item) // it's still the same!
			return convertView;
		// assign data to views
		// item image
		Drawable imageDrawable = (item == null) ? null : item.getCombinedDrawable(convertView.getContext());
		View view = convertView.findViewById(R.id.item_image);
		if (view instanceof ImageView)
			((ImageView) view).setImageDrawable(imageDrawable);
		else if (view instanceof ScaleFitImageView)
			((ScaleFitImageView) view).setImageDrawable(imageDrawable);
		// item title
		TextView textView = ViewUtil.findViewByClass(convertView, TextView.class);
		if (textView != null) {
			// When the layout has no item_image view, the drawable becomes the top compound
			// drawable of the text view. Otherwise any compound drawables are cleared so a
			// recycled row does not keep an old one.
			if ((view == null) && (imageDrawable != null))
				textView.setCompoundDrawables(null, imageDrawable, null, null);
			else
				textView.setCompoundDrawables(null, null, null, null);
			textView.setText(Helper.selectNotNull(new String[] { (item == null) ? "" : item.getName(), "" }));
		}
		convertView.setTag(item);
		return convertView;
	}
}

package de.evlator.gong.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import de.evlator.gong.app.AbstractKlackActivity;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.teleepg.base.R;
import de.evlator.ui.animation.AnimationAdapter;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.JSONUtils;

/**
 * Navigationszeile. Passen nicht alle Einträge in die Breite, wird ein
 * "Mehr..." Button eingeblendet, der geklickt die über das Attribut "more"
 * angegebene View sichtbar macht. Die überzähligen Einträge werden in deren
 * Container verschoben.
 */
public class NavigationBar extends ViewGroup
{

	private NavigationMoreBar aViewMoreBar;
	private View aViewMoreView;
	private View aButtonMore;

	private int aViewMoreId = NO_ID;
	private int aViewShadowId = NO_ID;
	private int aGravity = 0;

	public NavigationBar(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		if (attrs != null)
		{
			// A null namespace means the attributes must be written without a prefix in the
			// layout. NO_ID stands for "not set".
			aViewMoreId = attrs.getAttributeResourceValue(null, "more", NO_ID);
			aViewShadowId = attrs.getAttributeResourceValue(null, "shadow", NO_ID);
			final TypedArray a = getContext().obtainStyledAttributes(attrs, new int[] { android.R.attr.gravity });
			aGravity = a.getInteger(0, 0);
			a.recycle();
		}
		ViewUtil.parseAttributes(this, attrs, defStyle);
	}

	public NavigationBar(Context context)
	{
		this(context, null);
	}

	public NavigationBar(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	/**
	 * Der erste Kind-View ist der "Mehr..." Button.
	 */
	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		// The layout must provide at least one child, and the first one becomes the button.
		aButtonMore = getChildAt(0);
		aButtonMore.setVisibility(GONE);
		aButtonMore.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View aView)
			{
				NavigationBar.this.toggleMoreView();
			}
		});
	}

	@Override
	protected boolean addViewInLayout(View child, int index, LayoutParams params)
	{
		// Once inflation has set the button, index 0 is reserved for it. addView without an index
		// appends and is not affected.
		if (index == 0 && aButtonMore != null && child != aButtonMore)
			throw new IllegalArgumentException("wrong index");
		return super.addViewInLayout(child, index, params);
	}

	@Override
	protected boolean addViewInLayout(View child, int index, LayoutParams params, boolean preventRequestLayout)
	{
		if (index == 0 && aButtonMore != null && child != aButtonMore)
			throw new IllegalArgumentException("wrong index");
		return super.addViewInLayout(child, index, params, preventRequestLayout);
	}

	/**
	 * Die "Mehr..." View, die beim Klicken auf den "Mehr..." Button sichtbar
	 * wird.
	 */
	public View getMoreView()
	{
		if (aViewMoreView == null && aViewMoreId != NO_ID)
		{
			// The view is looked up from the root view because it lives outside this bar. It is
			// cached after the first hit. A failed lookup sets the id to NO_ID so it is never
			// searched again.
			aViewMoreView = getRootView().findViewById(aViewMoreId);
			if (aViewMoreView == null)
				aViewMoreId = NO_ID;
		}
		return aViewMoreView;
	}

	/**
	 * Schatten-View, deren Sichtbarkeit der Leiste folgt.
	 */
	public View getShadow()
	{
		if (aViewShadowId != NO_ID)
		{
			// Unlike the "more" view, the shadow is not cached and is looked up on every call.
			final View shadow = getRootView().findViewById(aViewShadowId);
			if (shadow == null)
				aViewShadowId = NO_ID;
			return shadow;
		}
		return null;
	}

	private NavigationMoreBar getMoreBar()
	{
		if (aViewMoreBar == null && aViewMoreId != NO_ID)
		{
			View view = getMoreView();
			// Accepts either the "more" view itself or a NavigationMoreBar inside it. Otherwise
			// the "more" feature is switched off for good.
			if (!(view instanceof NavigationMoreBar))
				view = ViewUtil.findViewByClass(view, NavigationMoreBar.class);
			if (view instanceof NavigationMoreBar)
				aViewMoreBar = (NavigationMoreBar) view;
			else
			{
				aViewMoreId = NO_ID;
				aViewMoreView = null;
			}
		}
		return aViewMoreBar;
	}

	/**
	 * Container für die Einträge unter dem "Mehr..." button
	 */
	public ViewGroup getMoreBarContainer()
	{
		final NavigationMoreBar moreBar = getMoreBar();

		return moreBar != null ? moreBar.getContainer() : null;
	}

	/**
	 * "Mehr..." aufklappen.
	 */
	public void showMoreView()
	{
		final View view = getMoreView();
		if (view != null && view.getVisibility() == GONE)
			toggleMoreView();
	}

	/**
	 * Schließt das "Mehr..."
	 */
	public void hideMoreView()
	{
		hideMoreView(true);
	}

	public void hideMoreView(boolean aAnimated)
	{
		final View view = getMoreView();
		if (view != null && view.getVisibility() != GONE)
			toggleMoreView(aAnimated);
	}

	/**
	 * Klappt "Mehr..." auf/zu.
	 */
	public void toggleMoreView()
	{
		toggleMoreView(true);
	}

	public void toggleMoreView(boolean aAnimated)
	{
		final View view = getMoreView();
		if (view.getVisibility() == VISIBLE)
		{
			aButtonMore.setSelected(false);
			if (aAnimated)
			{
				final TranslateAnimation anim = new TranslateAnimation(0, 0, 0, view.getHeight());
				anim.setDuration(250);
				anim.setAnimationListener(new AnimationAdapter()
				{
					@Override
					public void onAnimationEnd(Animation aAnimation)
					{
						view.setVisibility(GONE);
						// Clearing the animation ensures the view does not stay at the translated
						// offset once it is GONE.
						view.clearAnimation();
					}
				});
				view.startAnimation(anim);
			}
			else
			{
				view.setVisibility(GONE);
			}
		}
		else
		{
			aButtonMore.setSelected(true);
			view.setVisibility(VISIBLE);

			// Vermessung der Höhe sicherstellen
			if (view.getMeasuredHeight() == 0)
			{
				final int w = getWidth();
				// Bar width is exact, and the height is at most what the parent leaves below the
				// bar. For example, a parent of 800 and a bar of 60 give at most 740. Without
				// this, a view that was never shown would slide in from height 0.
				final int h = ((View) getParent()).getHeight() - getHeight();

				view.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
			}

			if (aAnimated)
			{
				final TranslateAnimation anim = new TranslateAnimation(0, 0, view.getMeasuredHeight(), 0);
				anim.setDuration(250);
				anim.setAnimationListener(new AnimationAdapter()
				{
					@Override
					public void onAnimationEnd(Animation aAnimation)
					{
						view.clearAnimation();
					}
				});
				view.startAnimation(anim);
			}

			if (getContext() instanceof AbstractKlackActivity)
				((AbstractKlackActivity) getContext()).hideFloating();
		}
	}

	private boolean hasAllChildren()
	{
		final ViewGroup moreBarContainer = getMoreBarContainer();
		// Every entry counts as present when there is no container or it is empty.
		return (moreBarContainer == null || moreBarContainer.getChildCount() == 0);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// The button is made visible first so that measureChildren, which skips GONE children,
		// also measures it. onLayout hides it again when nothing has overflowed.
		aButtonMore.setVisibility(VISIBLE);
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		final int maxWidth = MeasureSpec.getSize(widthMeasureSpec);

		int w = 0;
		int h = 0;
		boolean restore = false;
		// Runs once, or a second time only when the first pass pulled entries back from "Mehr...".
		// The second pass cannot restore again because first is false, so there are at most two
		// passes.
		for (boolean first = true; restore || first; first = false)
		{
			final int count = getChildCount();

			// Messen der Views und berechnen einer Gesamtbreite
			for (int i = 1; i < count; i++)
			{
				final View v = getChildAt(i);
				if (v.getVisibility() != GONE)
				{
					w += v.getMeasuredWidth();
					h = Math.max(h, v.getMeasuredHeight());
				}
			}

			if (w > maxWidth)
			{
				// Button mit einberechnen
				w = aButtonMore.getMeasuredWidth();
				h = aButtonMore.getMeasuredHeight();

				// restliche Views einfügen
				int count2 = getChildCount();
				for (int i = 1; i < count2; i++)
				{
					final View v = getChildAt(i);
					if (v.getVisibility() == GONE)
						continue;
					final int w2 = w + v.getMeasuredWidth();
					if (w2 > maxWidth)
					{
						final ViewGroup moreBarContainer = getMoreBarContainer();

						// Kinder aus aktueller View austragen, aber Reihenfolge nicht aendern
						count2 = getChildCount();
						// Walking from the end down to i and inserting each view at index 0 keeps
						// the original order in the container. For example, if entries 4, 5 and 6
						// overflow, 6 goes in first, then 5, then 4, giving 4, 5, 6 ahead of any
						// entries already there.
						for (int j = count2 - 1; j >= i; j--)
						{
							final View v2 = getChildAt(j);
							removeViewAt(j);
							moreBarContainer.addView(v2, 0);
						}
						break;
					}
					h = Math.max(h, v.getMeasuredHeight());
					w = w2;
				}
				restore = false;
			}
			else if (first && !hasAllChildren())
			{
				// Es ist Platz: alle Einträge aus "Mehr..." zurückholen und neu messen
				final ViewGroup moreBarContainer = getMoreBarContainer();
				while (moreBarContainer.getChildCount() > 0)
				{
					final View v = moreBarContainer.getChildAt(0);
					moreBarContainer.removeViewAt(0);
					// Appending in container order puts the entries back behind the bar's own
					// entries in their previous sequence. The remeasure is needed because these
					// views were never measured with this spec.
					addView(v);
				}
				measureChildren(widthMeasureSpec, heightMeasureSpec);
				restore = true;
			}
			else
			{
				restore = false;
			}
		}

		h = (getBackground() != null) ? Math.max(h, getBackground().getMinimumHeight()) : h;
		setMeasuredDimension(MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY ? MeasureSpec.getSize(widthMeasureSpec) : maxWidth, h);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// ersten und letzten View einer zwischen-Liste suchen
		// (letzter Index 0 steht für den "Mehr..." Button)
		int firstIndex = -1;
		int lastIndex;
		int count = 0;
		int w = 0;

		if (!hasAllChildren())
		{
			w += aButtonMore.getMeasuredWidth();
			// A lastIndex of 0 marks the button as the last item. The loop below never overwrites
			// it once it is 0.
			lastIndex = 0;
			aButtonMore.setVisibility(VISIBLE);
			count++;
		}
		else
		{
			aButtonMore.setVisibility(GONE);
			lastIndex = -1;
		}

		final int total = getChildCount();
		for (int i = 1; i < total; i++)
		{
			final View v = getChildAt(i);
			if (v.getVisibility() == GONE)
				continue;
			count++;
			w += v.getMeasuredWidth();
			if (firstIndex == -1)
				firstIndex = i;
			if (lastIndex != 0)
				lastIndex = i;
		}

		// breitesten View zwischen erstem und letztem View ermitteln
		int textWidth = 0;
		for (int i = firstIndex + 1, e = lastIndex != 0 ? lastIndex : getChildCount(); i < e; i++)
		{
			final View v = getChildAt(i);
			if (v.getVisibility() == GONE)
				continue;
			textWidth = Math.max(v.getMeasuredWidth(), textWidth);
		}

		if ((aGravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.FILL_HORIZONTAL)
		{
			final int width = r - l;
			// Leftover width is split over the count - 1 gaps. For example, width 400, content 250
			// and 4 items give 50. This needs at least two laid-out items.
			final int spacing = (width - w) / (count - 1);

			// ersten und letzten View
			final View last = getChildAt(lastIndex);
			final int lastW = last.getMeasuredWidth();
			final int lastH = last.getMeasuredHeight();
			final int bottomGap = (b - t - lastH) / 2;
			last.layout(width - lastW, bottomGap, width, bottomGap + lastH);

			final View first = getChildAt(firstIndex);
			final int firstW = first.getMeasuredWidth();
			final int firstH = first.getMeasuredHeight();
			first.layout(0, (b - t - firstH) / 2, firstW, (b - t - firstH) / 2 + firstH);

			int x = firstW + spacing;
			for (int i = firstIndex + 1, e = lastIndex != 0 ? lastIndex : getChildCount(); i < e; i++)
			{
				final View v = getChildAt(i);
				if (v.getVisibility() == GONE)
					continue;
				final int vW = v.getMeasuredWidth();
				final int vH = v.getMeasuredHeight();
				v.layout(x, (b - t - vH) / 2, x + vW, (b - t - vH) / 2 + vH);
				x += vW + spacing;
			}
		}
		else
		{
			// Startposition: zentriert oder links
			int x;
			if ((aGravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL)
				x = (r - l - w) / 2;
			else
				x = 0;

			// Anordnen
			final int c = getChildCount();
			for (int i = 1; i < c; i++)
			{
				final View v = getChildAt(i);
				if (v.getVisibility() == GONE)
					continue;
				final int vW = v.getMeasuredWidth();
				final int vH = v.getMeasuredHeight();
				v.layout(x, (b - t - vH) / 2, x + vW, (b - t - vH) / 2 + vH);
				x += vW;
			}

			// "Mehr..." Button rechts anhängen
			if (aButtonMore.getVisibility() != GONE)
			{
				aButtonMore.layout(x, (b - t - aButtonMore.getMeasuredHeight()) / 2, x + aButtonMore.getMeasuredWidth(), (b - t - aButtonMore.getMeasuredHeight()) / 2 + aButtonMore.getMeasuredHeight());
			}
		}

	}

	protected View getViewAt(int aX, int aY)
	{
		// first view is the "more..." button
		for (int i = 1, e = getChildCount(); i < e; i++)
		{
			final View v = getChildAt(i);
			if (v.getVisibility() == GONE)
				continue;
			// Right and bottom edges are exclusive, and the first matching entry wins.
			if (v.getLeft() <= aX && v.getRight() > aX && v.getTop() <= aY && v.getBottom() > aY)
				return v;
		}
		return null;
	}

	protected int getViewIndexAt(int aX, int aY)
	{
		// first view is the "more..." button
		for (int i = 1, e = getChildCount(); i < e; i++)
		{
			final View v = getChildAt(i);
			if (v.getVisibility() == GONE)
				continue;
			if (v.getLeft() <= aX && v.getRight() > aX && v.getTop() <= aY && v.getBottom() > aY)
				return i;
		}
		return -1;
	}

	public void clearSelection()
	{
		int count = getChildCount();
		// Starts at 1 because the button's selected state tracks whether "Mehr..." is open.
		for (int i = 1; i < count; i++)
			getChildAt(i).setSelected(false);
		ViewGroup v = getMoreBarContainer();
		count = v.getChildCount();
		for (int i = 0; i < count; i++)
			v.getChildAt(i).setSelected(false);
	}

	public boolean isSelected(KlackViewEnum aId)
	{
		View v = getItem(aId);
		return v != null && v.isSelected();
	}

	public View getItem(KlackViewEnum aId)
	{
		// search in first visible set
		int count = getChildCount();
		for (int i = 1; i < count; i++)
		{
			View v = getChildAt(i);
			// Identity comparison is enough because the tags are enum constants.
			if (v.getTag(R.id.klackViewTag) == aId)
			{
				return v;
			}
		}
		// search in "more" set
		ViewGroup vg = getMoreBarContainer();
		count = vg.getChildCount();
		for (int i = 0; i < count; i++)
		{
			View v = vg.getChildAt(i);
			if (v.getTag(R.id.klackViewTag) == aId)
			{
				return v;
			}
		}
		return null;
	}

	public void refresh()
	{
		restoreOrder();
	}

	/**
	 * Letztgespeicherte Reihnfolge wiederherstellen.
	 */
	private void restoreOrder()
	{
		final Context context = getContext();
		final SharedPreferences prefs = context.getSharedPreferences("navigation", Context.MODE_PRIVATE);

		// Keine gespeicherte Reihenfolge?
		if (!prefs.contains("order"))
			return;

		// In ungueltigem Format?
		final String[] order = JSONUtils.getStringArray(prefs, "order");
		if (order == null)
		{
			prefs.edit().remove("order").commit();
			return;
		}

		// Passt die Anzahl nicht?
		final ViewGroup moreBarContainer = getMoreBarContainer();
		// The saved order must list every entry in the bar and in the container. Any mismatch
		// discards it.
		if (order.length != getChildCount() + moreBarContainer.getChildCount() - 1)
		{
			// Der erste Kind-View ist der "Mehr..." Button und zaehlt nicht mit
			prefs.edit().remove("order").commit();
			return;
		}

		// Puffer zum tauschen der Elemente
		final View[] buffer = new View[order.length];

		// Alte Elemente in Puffer schreiben
		// Ab 1, da 0 der "Mehr..." Button ist
		int j = 0; // Puffer-Index
		boolean changed = false; // Weicht die aktuelle Reihenfolge ab?

		int count = getChildCount();
		for (int i = 1; i < count; i++, j++)
		{
			buffer[j] = getChildAt(i);
			// The content description is the key that saved order entries are matched against.
			changed = (changed || !order[j].equals(buffer[j].getContentDescription()));
		}
		count = moreBarContainer.getChildCount();
		for (int i = 0; i < count; i++, j++)
		{
			buffer[j] = moreBarContainer.getChildAt(i);
			changed = (changed || !order[j].equals(buffer[j].getContentDescription()));
		}

		// Sind wir korrekt?
		if (!changed)
			return;

		// Elemente nach gespeicherter Reihenfolge sortieren
		for (int i = 0; i < order.length; i++)
		{
			// The search starts at i because slots before i are already final. With duplicate
			// names, the first match from i onward wins.
			int j2 = i;
			for (; j2 < buffer.length; j2++)
			{
				if (order[i].equals(buffer[j2].getContentDescription()))
				{
					final View v = buffer[i];
					buffer[i] = buffer[j2];
					buffer[j2] = v;
					break;
				}
			}

			// nicht jeder Eintrag gefunden? - abbrechen
			if (j2 == buffer.length)
			{
				prefs.edit().remove("order").commit();
				return;
			}
		}

		// Alte Elemente löschen, wir sortieren uns neu ein
		removeViews(1, getChildCount() - 1);
		moreBarContainer.removeAllViews();
		for (int i = 0; i < buffer.length; i++)
			addView(buffer[i]);
	}

	@Override
	public void setVisibility(int visibility)
	{
		// The shadow only changes together with the bar, and only on a real change.
		if (visibility != getVisibility())
		{
			final View shadow = getShadow();
			if (shadow != null)
				shadow.setVisibility(visibility);
			super.setVisibility(visibility);
		}
	}

}

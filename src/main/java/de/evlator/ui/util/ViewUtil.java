/*
 * Static helpers for Android view trees. They search down and up the hierarchy by tag, class or
 * id, read and set alpha with a fallback to IViewAlphaBackport on old platforms, and turn layout
 * sizes into measure specs. parseAttributes reads the ViewUtil styleable attributes set on a view
 * and applies each one that is present: a klack-view tag and text, a tinted background copy, size
 * limits for views implementing the matching interfaces, and adapters and listeners resolved by
 * name at runtime. The private listener delegates find a public method by name on the view's
 * Context through reflection, cache it for that Context and invoke it on each event.
 */
package de.evlator.ui.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ExpandableListAdapter;
import android.widget.ScrollView;
import android.widget.TextView;

import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.graphics.TintColorStateDrawable;
import de.evlator.teleepg.base.R;
import de.evlator.util.Helper;
import de.evlator.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.LinkedList;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public class ViewUtil {

	private ViewUtil() {
	}

	/**
	 * Returns every view in the subtree, parent included, whose tag under key is non-null, in
	 * depth-first pre-order; the list is empty, never null, when nothing matches.
	 */
	public static Collection<View> findViewsWithTagKey(View parent, int key) {
		LinkedList<View> views = new LinkedList<View>();
		findViewsWithTagKey(parent, key, views);
		return views;
	}

	/**
	 * Adds parent before recursing so ancestors precede descendants; the children of a matching
	 * group are still searched.
	 */
	private static void findViewsWithTagKey(View parent, int key, Collection<View> views) {
		if (parent.getTag(key) != null) {
			views.add(parent);
		}
		if (parent instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) parent;
			int childCount = viewGroup.getChildCount();
			for (int i = 0; i < childCount; i++) {
				findViewsWithTagKey(viewGroup.getChildAt(i), key, views);
			}
		}
	}

	/**
	 * Tags are compared by identity (==), not equals, so an equal but distinct object does not
	 * match; the first hit in depth-first pre-order wins, and a null parent or tag yields null.
	 */
	public static View findViewByTag(View parent, int key, Object tag) {
		View view;

		if (parent == null || tag == null) return null;
		if (parent.getTag(key) == tag) return parent;
		if (parent instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) parent;
			int childCount = viewGroup.getChildCount();
			for (int i = 0; i < childCount; i++) {
				view = findViewByTag(viewGroup.getChildAt(i), key, tag);
				if (view != null) return view;
			}
		}
		return null;
	}

	/**
	 * Tries each root in array order, first the root itself and then its subtree through the
	 * single-view overload, and returns the first instance of type; null for a null array or no
	 * match. A null entry simply matches nothing.
	 */
	public static <T> T findViewByClass(View[] parents, Class<T> type) {
		T view;
		View parent;

		if (parents != null) {
			for (int j = 0; j < parents.length; j++) {
				parent = parents[j];
				if (type.isInstance(parent)) return (T) parent;
				if (parent instanceof ViewGroup) {
					ViewGroup viewGroup = (ViewGroup) parent;
					int childCount = viewGroup.getChildCount();
					for (int i = 0; i < childCount; i++) {
						view = findViewByClass(viewGroup.getChildAt(i), type);
						if (view != null) return view;
					}
				}
			}
		}
		return null;
	}

	public static <T> T findViewByClass(View parent, Class<T> type) {
		T view;

		// A matching group is returned without looking inside it; a null parent gives null because
		// isInstance(null) is false.
		if (type.isInstance(parent)) return (T) parent;
		if (parent instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) parent;
			int childCount = viewGroup.getChildCount();
			for (int i = 0; i < childCount; i++) {
				view = findViewByClass(viewGroup.getChildAt(i), type);
				if (view != null) return view;
			}
		}
		return null;
	}

	public static <T> Collection<T> findViewsByClass(View parent, Class<T> type) {
		LinkedList<T> views = new LinkedList<T>();
		findViewsByClass(parent, type, views);
		return views;
	}

	private static <T> void findViewsByClass(View parent, Class<T> type, Collection<T> views) {
		// Unlike the tag search, a matching view's children are not searched, so a match nested
		// inside another match is not collected.
		if (type.isInstance(parent)) {
			views.add((T) parent);
		}
		else if (parent instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) parent;
			int childCount = viewGroup.getChildCount();
			for (int i = 0; i < childCount; i++) {
				findViewsByClass(viewGroup.getChildAt(i), type, views);
			}
		}
	}

	/**
	 * Walks up from view itself, so view is returned when it already is an instance of type;
	 * returns null once the chain runs out without a match.
	 */
	public static <T extends View> T findParentViewByClass(View view, Class<T> type) {
		Object parent;

		while (view != null && !type.isInstance(view)) {
			parent = view.getParent();
			while (parent != null && !(parent instanceof View)) parent = ((ViewParent) parent).getParent();
			// parent is null or a View here, because the inner loop climbs past every ViewParent
			// that is not a View; a null ends the outer loop and the method returns null.
			view = (View) parent;
		}
		return (T) view;
	}

	/**
	 * Climbs from view itself until its id equals id, and stops with null at the first parent that
	 * is not a View.
	 */
	public static View findParentViewById(View view, int id) {
		while (view != null && view.getId() != id) view = view.getParent() instanceof View ? (View) view.getParent() : null;
		return view;
	}

	/**
	 * Searches only the direct children of view's parent, view itself included, returning the
	 * first child in order with that id; null when the parent is not a ViewGroup.
	 */
	public static View findSiblingViewById(View view, int id) {
		View child;
		ViewParent parent = view.getParent();

		if (parent instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) parent;
			int childCount = viewGroup.getChildCount();
			for (int i = 0; i < childCount; i++) {
				child = viewGroup.getChildAt(i);
				if (child.getId() == id) return child;
			}
		}
		return null;
	}

	/**
	 * Uses View.findViewById on each root in order; unlike findViewByClass, every array entry must
	 * be non-null.
	 */
	public static View findViewById(View[] parents, int id) {
		View parent, view;

		if (parents != null) {
			for (int i = 0; i < parents.length; i++) {
				parent = parents[i];
				view = parent.findViewById(id);
				if (view != null) return view;
			}
		}
		return null;
	}

	public static View[] getViews(ViewGroup viewGroup) {
		return getViews(viewGroup, 0);
	}

	/**
	 * Copies the children from offset onward, e.g. five children with offset 2 give an array of
	 * three holding children 2, 3 and 4; returns null rather than an empty array when the group is
	 * null or has no child at or past offset.
	 */
	public static View[] getViews(ViewGroup viewGroup, int offset) {
		if (viewGroup == null || viewGroup.getChildCount() <= offset) return null;

		View[] views = new View[viewGroup.getChildCount() - offset];

		for (int i = 0; i < views.length; i++) {
			views[i] = viewGroup.getChildAt(i + offset);
		}
		return views;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static float getAlpha(View view) {
		// Below Honeycomb View has no alpha, so only views implementing IViewAlphaBackport report
		// one; all others read as fully opaque 1.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return view.getAlpha();
		}
		else if (view instanceof IViewAlphaBackport) {
			return ((IViewAlphaBackport) view).getAlpha();
		}
		return 1;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void setAlpha(View view, float alpha) {
		// On older platforms, views without IViewAlphaBackport ignore the value.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			view.setAlpha(alpha);
		}
		else if (view instanceof IViewAlphaBackport) {
			((IViewAlphaBackport) view).setAlpha(alpha);
		}
	}

	/**
	 * Applies the ViewUtil attributes given in XML or through defStyle. Only attributes actually
	 * present are visited (getIndexCount), and each handled index ends with continue, so one
	 * branch runs per attribute. An attribute whose target interface or class the view lacks is
	 * ignored.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static void parseAttributes(final View view, AttributeSet attrs, int defStyle) {
		Context context = view.getContext();
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ViewUtil, defStyle, 0);
		IViewOrientationVisibility arvInterface;
		
		int index, count = array.getIndexCount();

		for (int i = 0; i < count; i++) {
			
			index = array.getIndex(i);
			
			if (index == R.styleable.ViewUtil_klackView) {
				
				// The attribute's integer value is used as the ordinal into
				// KlackViewEnum.values(), so its XML values must follow the enum's declaration
				// order.
				KlackViewEnum klackView = KlackViewEnum.values()[array.getInt(index, -1)];

				// The enum is stored under the klackViewTag key; its text resource fills the
				// content description and, for a TextView, the text, but only where these are
				// still empty, so values set in XML win.
				view.setTag(R.id.klackViewTag, klackView);
				if (view.getContentDescription() == null || view.getContentDescription().length() == 0) {
					view.setContentDescription(context.getText(klackView.textResId));
				}
				if (view instanceof TextView) {
					TextView textView = (TextView) view;
					if (textView.length() == 0) textView.setText(klackView.textResId);
				}
				continue;
			}
			
			if (index == R.styleable.ViewUtil_teleBackgroundTint) {
				
				final Drawable background = view.getBackground();
				
				if(null != background) {

					// Tints a fresh drawable built from the background's constant state rather
					// than the background itself, so other views sharing that state keep their
					// look; a view without a background is left untouched.
					final Drawable drawable = TintColorStateDrawable.createFromColorStateList(array.getColorStateList(index), background.getConstantState().newDrawable(context.getResources()));
									
					if (drawable != background) {

						// setBackground exists from Jelly Bean on; older platforms use the
						// deprecated setBackgroundDrawable.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							view.setBackground(drawable);
						}
						else {
							view.setBackgroundDrawable(drawable);
						}
					}
				}
				continue;
			}
			
			if (index == R.styleable.ViewUtil_android_maxWidth) {

				// getDimensionPixelSize converts the XML dimension to whole pixels before passing
				// it on.
				if (view instanceof IViewMaxSize) {
					((IViewMaxSize) view).setMaxWidth(array.getDimensionPixelSize(index, -1));
				}
				continue;
			}
			
			if (index == R.styleable.ViewUtil_android_maxHeight) {

				if (view instanceof IViewMaxSize) {
					((IViewMaxSize) view).setMaxHeight(array.getDimensionPixelSize(index, -1));
				}
				continue;
			}
			
			if (index == R.styleable.ViewUtil_largestScreenWidth) {

				// Screen-size limits are read as plain integers, not dimensions, and passed on
				// unconverted.
				if (view instanceof IViewScreenSize) {
					((IViewScreenSize) view).setLargestMaxWidth(array.getInt(index, -1));
				}
				continue;
			}
			
			if (index == R.styleable.ViewUtil_largestScreenHeight) {

				if (view instanceof IViewScreenSize) {
					((IViewScreenSize) view).setLargestMaxHeight(array.getInt(index, -1));
				}
				continue;
			}
			
			if (index == R.styleable.ViewUtil_smallestScreenWidth) {

				if (view instanceof IViewScreenSize) {
					((IViewScreenSize) view).setSmallestMaxWidth(array.getInt(index, -1));
				}
				continue;
			}
			
			if (index == R.styleable.ViewUtil_smallestScreenHeight) {

				if (view instanceof IViewScreenSize) {
					((IViewScreenSize) view).setSmallestMaxHeight(array.getInt(index, -1));
				}
				continue;
			}
			
			if (index == R.styleable.ViewUtil_orientationVisibility) {

				if (view instanceof IViewOrientationVisibility) {
					arvInterface = (IViewOrientationVisibility) view;
					arvInterface.setOrientationVisibility(array.getInteger(index, View.VISIBLE));
				}
				continue;
			}
			
			if (index == R.styleable.ViewUtil_onVisibilityChanged) {

				// The string names a public method on the view's Context; the delegate resolves it
				// on the first callback, not here.
				if (view instanceof IViewVisibilityChangeSupport) {
					((IViewVisibilityChangeSupport) view).setOnVisibilityChangedListener(new OnVisibilityChangedDelegate(array.getString(index)));
				}
				continue;
			}
			
			// Both click attributes set the same listener slot, so when both are present the one
			// read later replaces the other; the same holds for the two selection attributes.
			if (index == R.styleable.ViewUtil_onItemClick) {

				if (view instanceof AdapterView<?>) {
					((AdapterView<?>) view).setOnItemClickListener(new OnItemClickDelegate(array.getString(index)));
				}
				continue;
			}
			
			if (index == R.styleable.ViewUtil_onItemClickDereferenced) {
				
				if (view instanceof AdapterView<?>) {
					((AdapterView<?>) view).setOnItemClickListener(new OnItemClickDereferencedDelegate(array.getString(index)));
				}
				continue;
			}
			
			if (index == R.styleable.ViewUtil_onItemSelected) {

				if (view instanceof AdapterView<?>) {
					((AdapterView<?>) view).setOnItemSelectedListener(new OnItemSelectedDelegate(array.getString(index)));
				}
				continue;
			}
			
			if (index == R.styleable.ViewUtil_onItemSelectedDereferenced) {
				
				if (view instanceof AdapterView<?>) {
					((AdapterView<?>) view).setOnItemSelectedListener(new OnItemSelectedDereferencedDelegate(array.getString(index)));
				}
				continue;
			}
			
			// The adapter text has one of three forms. "Class@Session:method" builds Class around
			// the value the named session method returns. "Class@" builds Class from the
			// AbstractSession instance. "Session:method" uses the method's return value as the
			// adapter itself. Any other text leaves the adapter unset.
			if (index == R.styleable.ViewUtil_adapter) {

				if (view instanceof AdapterView<?>) {
					
					Object adapter = null, source;
					String adapterText = array.getString(index), parts[];
					AbstractSession session;
					Class<?> clazz;
					
					if (adapterText.indexOf('@') != -1) {
						
						parts = Helper.split(adapterText, '@');
						
						// A split that does not give exactly two parts sets no adapter.
						if (parts.length == 2) {
							
							if (parts[1].length() > 0) {
								
								session = AbstractSession.getInstance();

								try {
									
									// substring(8) drops the first eight characters, the length of
									// "Session:", leaving the method name; the overload taking a
									// Context is tried before the one without arguments. The
									// lookup goes through AbstractSession's public methods, not
									// the session's runtime class.
									source = AbstractSession.class.getMethod(parts[1].substring(8), Context.class).invoke(session, context);
								}
								catch (Throwable t) {
									
									try {
										
										source = AbstractSession.class.getMethod(parts[1].substring(8)).invoke(session);
									}
									catch (Throwable t2) {
										Log.e(ViewUtil.class.getSimpleName(), ".parseAttributes(..., ...) - failed to load adapter", t2);
										// source also ends up null when both lookups fail, which
										// leads to the AbstractSession constructor in the else
										// branch below.
										source = null;
									}
								}
							}
							else {
								source = null;
							}
							
							if (source != null) {
								
								try {
									clazz = Class.forName(parts[0], true, ViewUtil.class.getClassLoader());
									
									// Tries a constructor taking the exact class of source, then
									// each superclass up to but excluding Object, stopping at the
									// first that works; e.g. an ArrayList source tries ArrayList,
									// AbstractList, then AbstractCollection. Interfaces are not
									// tried, and if none fits the adapter stays null.
									for (Class<?> sourceClazz = source.getClass(); sourceClazz != Object.class && adapter == null; sourceClazz = sourceClazz.getSuperclass()) {
										
										try {
											adapter = clazz.getConstructor(sourceClazz).newInstance(source);
										}
										catch (Throwable t) {
											// no matching constructor, try the superclass next
										}
									}
								}
								catch (Throwable t) {
									Log.e(ViewUtil.class, t);
								}
							}
							else {
								try {
									// Reached for "Class@" with nothing after it, or when the
									// session method could not be called.
									adapter = Class.forName(parts[0], true, ViewUtil.class.getClassLoader()).getConstructor(AbstractSession.class).newInstance(AbstractSession.getInstance());
								}
								catch (Throwable t) {
									Log.e(ViewUtil.class, t);
								}
							}
						}
					}
					else if (adapterText.startsWith("Session:")) {
						
						session = AbstractSession.getInstance();
						
						try {
							// Here the lookup uses the session's runtime class, so methods
							// declared only on a subclass of AbstractSession are found.
							adapter = session.getClass().getMethod(adapterText.substring(8), Context.class).invoke(session, context);
						}
						catch (Throwable t) {
							
							try {
								adapter = session.getClass().getMethod(adapterText.substring(8)).invoke(session);
							}
							catch (Throwable t2) {
								Log.e(ViewUtil.class.getSimpleName(), ".parseAttributes(..., ...) - failed to load adapter", t2);
							}
						}
					}
					
					if (adapter != null) {
						
						// AdapterView.setAdapter takes an Adapter, which an ExpandableListAdapter
						// need not be, so a public setAdapter(ExpandableListAdapter) is looked up
						// on the view's own class, as ExpandableListView declares one; a view
						// without it only logs.
						if (adapter instanceof ExpandableListAdapter) {
							
							try {
								view.getClass().getMethod("setAdapter", ExpandableListAdapter.class).invoke(view, adapter);
							}
							catch (Throwable t) {
								Log.e(ViewUtil.class, t);
							}
						}
						else {
							((AdapterView) view).setAdapter((Adapter) adapter);
						}
					}
				}
				continue;
			}
		}
		// Returns the TypedArray to the framework; it must not be used afterwards.
		array.recycle();
	}

	/**
	 * Returns the laid-out height, or the last measured height while the view has not been laid
	 * out (height 0); 0 for null.
	 */
	public static int getHeight(View view) {
		if (view != null) {
			int height = view.getHeight();
			if (height <= 0) height = view.getMeasuredHeight();
			return height;
		}
		return 0;
	}

	/**
	 * Like the one-argument form, but instead of trusting an earlier measurement it measures the
	 * view against the given parent size when there is no laid-out height.
	 */
	public static int getHeight(View view, int parentWidth, int parentHeight) {
		if (view != null) {
			int height = view.getHeight();
			if (height <= 0) {
				measure(view, parentWidth, parentHeight);
				height = view.getMeasuredHeight();
			}
			return height;
		}
		return 0;
	}

	/**
	 * Measures view the way a parent of the given size would, from its layout params; without
	 * params both dimensions are treated as WRAP_CONTENT.
	 */
	public static void measure(View view, int parentWidth, int parentHeight) {
		ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
		if (layoutParams != null) {
			view.measure(
					prepareMeasureSpec(parentWidth, layoutParams.width),
					prepareMeasureSpec(parentHeight, layoutParams.height));
		}
		else {
			view.measure(
					prepareMeasureSpec(parentWidth, ViewGroup.LayoutParams.WRAP_CONTENT),
					prepareMeasureSpec(parentHeight, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}

	/**
	 * Maps a layout size to a spec. WRAP_CONTENT gives AT_MOST parentSize, MATCH_PARENT gives
	 * EXACTLY parentSize, and a concrete size gives EXACTLY that size regardless of the parent.
	 * E.g. with parentSize 480, a size of 100 gives EXACTLY 100 and WRAP_CONTENT gives AT_MOST
	 * 480.
	 */
	@SuppressLint("Range")
	public static int prepareMeasureSpec(int parentSize, int viewSizeType) {
		if (viewSizeType == ViewGroup.LayoutParams.WRAP_CONTENT) {
			return View.MeasureSpec.makeMeasureSpec(parentSize, View.MeasureSpec.AT_MOST);
		}
		else if (viewSizeType == ViewGroup.LayoutParams.MATCH_PARENT) {
			return View.MeasureSpec.makeMeasureSpec(parentSize, View.MeasureSpec.EXACTLY);
		}
		else if (viewSizeType >= 0) {
			return View.MeasureSpec.makeMeasureSpec(viewSizeType, View.MeasureSpec.EXACTLY);
		}
		else {
			// Any other negative value yields UNSPECIFIED.
			return View.MeasureSpec.makeMeasureSpec(-1, View.MeasureSpec.UNSPECIFIED);
		}
	}

	/**
	 * The AT_MOST spec that a view's maximum size gives for a spec that is not EXACTLY: max, or
	 * the parent's AT_MOST size when that is smaller.
	 */
	public static int limitMeasureSpec(int spec, int max) {
		// E.g. max 500 with AT_MOST 300 gives AT_MOST 300; with AT_MOST 800 or UNSPECIFIED it
		// gives AT_MOST 500.
		return View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getMode(spec) == View.MeasureSpec.AT_MOST ? Math.min(max, View.MeasureSpec.getSize(spec)) : max, View.MeasureSpec.AT_MOST);
	}

	/**
	 * Scrolls the first scrollable view found depth-first to its top-left corner and returns true;
	 * that view's children and any later siblings are left alone. Returns false when nothing in
	 * the subtree qualifies.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static boolean scrollToBegin(View parent) {
		if (parent instanceof WebView) {
			((WebView) parent).scrollTo(0, 0);
			return true;
		}
		else if (parent instanceof ScrollView) {
			((ScrollView) parent).scrollTo(0, 0);
			return true;
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && parent.isScrollContainer()) {
			parent.scrollTo(0, 0);
			return true;
		}
		else if (parent instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) parent;
			int childCount = viewGroup.getChildCount();
			for (int i = 0; i < childCount; i++) {
				if (scrollToBegin(viewGroup.getChildAt(i))) return true;
			}
		}
		return false;
	}

	/**
	 * Calls a public method named by an XML attribute on the AdapterView's Context, with the
	 * clicked item as its only argument.
	 */
	private static class OnItemClickDereferencedDelegate implements AdapterView.OnItemClickListener {

		private final String methodName;
		/**
		 * The resolved handler cached for context; null when resolution failed, in which case
		 * clicks do nothing until the context changes.
		 */
		private Method method;
		/**
		 * The Context the cached method belongs to; compared by identity to detect that the
		 * listener now serves another context.
		 */
		private Context context;

		public OnItemClickDereferencedDelegate(String methodName) {
			super();
			this.methodName = methodName;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			Object param = null;
			
			if (parent.getContext() != context) {
				context = parent.getContext();
				method = null;

                // The item clicked first after a context change fixes the parameter type for all
                // later clicks on that context.
                param = parent.getItemAtPosition(position);
                
				if (param == null) {
                    // no item to derive the parameter type from: take any public instance method with that name and one parameter
					for (Method m : context.getClass().getMethods()) {
                        // The first match in getMethods order is taken, and that order is
                        // unspecified when several overloads qualify.
                        if ((m.getModifiers() & (Modifier.PUBLIC | Modifier.STATIC)) == Modifier.PUBLIC &&
								m.getName().equals(methodName) && m.getParameterTypes().length == 1) {
                            method = m;
                            break;
                        }
                    }
                }
				else {

					try {
						// getMethod requires the parameter type to equal the item's runtime class
						// exactly; e.g. a String item needs name(String), not name(Object).
						method = context.getClass().getMethod(methodName, param.getClass());
					}
					catch (SecurityException e) {
						Log.e(this, ".onItemClick(..., ..., " + position + ", " + id + ")", e);
					}
					catch (NoSuchMethodException e) {
						Log.e(this, ".onItemClick(..., ..., " + position + ", " + id + ")", e);
					}
				}
			}
			if (method != null) {
				try {
					// param is set only on the call that resolved the method; later calls fetch
					// the item again. An item whose class does not fit the resolved parameter
					// makes invoke throw IllegalArgumentException, which is logged.
					method.invoke(parent.getContext(), (param == null) ? parent.getItemAtPosition(position) : param);
				}
				catch (IllegalArgumentException e) {
					Log.e(this, ".onItemClick(..., ..., " + position + ", " + id + ")", e);
				}
				catch (IllegalAccessException e) {
					Log.e(this, ".onItemClick(..., ..., " + position + ", " + id + ")", e);
				}
				catch (InvocationTargetException e) {
					Log.e(this, ".onItemClick(..., ..., " + position + ", " + id + ")", e);
				}
			}
		}
	}

	/**
	 * Forwards item clicks to a public method taking (AdapterView, View, int, long), named in XML,
	 * on the AdapterView's Context, resolving it once per Context.
	 */
	private static class OnItemClickDelegate implements AdapterView.OnItemClickListener {

		private final String methodName;
		private Method method;
		private Context context;

		public OnItemClickDelegate(String methodName) {
			super();
			this.methodName = methodName;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Re-resolves whenever the context differs by identity, clearing the old method first
			// so that a failed lookup leaves null and skips the call.
			if (parent.getContext() != context) {
				context = parent.getContext();
				method = null;

				try {
					method = context.getClass().getMethod(methodName, AdapterView.class, View.class, int.class, long.class);
				}
				catch (SecurityException e) {
					Log.e(this, ".onItemClick(..., ..., " + position + ", " + id + ")", e);
				}
				catch (NoSuchMethodException e) {
					Log.e(this, ".onItemClick(..., ..., " + position + ", " + id + ")", e);
				}
			}
			if (method != null) {
				try {
					method.invoke(parent.getContext(), parent, view, position, id);
				}
				catch (IllegalArgumentException e) {
					Log.e(this, ".onItemClick(..., ..., " + position + ", " + id + ")", e);
				}
				catch (IllegalAccessException e) {
					Log.e(this, ".onItemClick(..., ..., " + position + ", " + id + ")", e);
				}
				catch (InvocationTargetException e) {
					Log.e(this, ".onItemClick(..., ..., " + position + ", " + id + ")", e);
				}
			}
		}
	}

	/**
	 * Resolves the same signature for both callbacks, so one method serves both selection and
	 * clearing.
	 */
	private static class OnItemSelectedDelegate implements AdapterView.OnItemSelectedListener {

		private final String methodName;
		private Method method;
		private Context context;

		public OnItemSelectedDelegate(String methodName) {
			super();
			this.methodName = methodName;
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			if (parent.getContext() != context) {
				context = parent.getContext();
				method = null;

				try {
					method = context.getClass().getMethod(methodName, AdapterView.class, View.class, int.class, long.class);
				}
				catch (SecurityException e) {
					Log.e(this, ".onItemSelected(..., ..., " + position + ", " + id + ")", e);
				}
				catch (NoSuchMethodException e) {
					Log.e(this, ".onItemSelected(..., ..., " + position + ", " + id + ")", e);
				}
			}
			if (method != null) {
				try {
					method.invoke(parent.getContext(), parent, view, position, id);
				}
				catch (IllegalArgumentException e) {
					Log.e(this, ".onItemSelected(..., ..., " + position + ", " + id + ")", e);
				}
				catch (IllegalAccessException e) {
					Log.e(this, ".onItemSelected(..., ..., " + position + ", " + id + ")", e);
				}
				catch (InvocationTargetException e) {
					Log.e(this, ".onItemSelected(..., ..., " + position + ", " + id + ")", e);
				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			if (parent.getContext() != context) {
				context = parent.getContext();
				method = null;

				try {
					method = context.getClass().getMethod(methodName, AdapterView.class, View.class, int.class, long.class);
				}
				catch (SecurityException e) {
					Log.e(this, ".onNothingSelected(...)", e);
				}
				catch (NoSuchMethodException e) {
					Log.e(this, ".onNothingSelected(...)", e);
				}
			}
			if (method != null) {
				try {
					// A cleared selection is reported as a null view with INVALID_POSITION and
					// INVALID_ROW_ID, so the handler can tell it from a real selection.
					method.invoke(parent.getContext(), parent, null, AdapterView.INVALID_POSITION, AdapterView.INVALID_ROW_ID);
				}
				catch (IllegalArgumentException e) {
					Log.e(this, ".onNothingSelected(...)", e);
				}
				catch (IllegalAccessException e) {
					Log.e(this, ".onNothingSelected(...)", e);
				}
				catch (InvocationTargetException e) {
					Log.e(this, ".onNothingSelected(...)", e);
				}
			}
		}
	}

	/**
	 * Passes only the selected item, typed by its runtime class as in the dereferenced click
	 * delegate. Unlike that delegate, a null item at resolution leaves no method, so the selection
	 * is dropped, and clearing the selection calls nothing.
	 */
	private static class OnItemSelectedDereferencedDelegate implements AdapterView.OnItemSelectedListener {

		private final String methodName;
		private Method method;
		private Context context;

		public OnItemSelectedDereferencedDelegate(String methodName) {
			super();
			this.methodName = methodName;
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

			Object param = null;

			if (parent.getContext() != context) {
				context = parent.getContext();
				method = null;

				param = parent.getItemAtPosition(position);

				if (param != null) {

					try {
						method = context.getClass().getMethod(methodName, param.getClass());
					}
					catch (SecurityException e) {
						Log.e(this, ".onItemSelected(..., ..., " + position + ", " + id + ")", e);
					}
					catch (NoSuchMethodException e) {
						Log.e(this, ".onItemSelected(..., ..., " + position + ", " + id + ")", e);
					}
				}
			}
			if (method != null) {
				try {
					method.invoke(parent.getContext(), (param == null) ? parent.getItemAtPosition(position) : param);
				}
				catch (IllegalArgumentException e) {
					Log.e(this, ".onItemSelected(..., ..., " + position + ", " + id + ")", e);
				}
				catch (IllegalAccessException e) {
					Log.e(this, ".onItemSelected(..., ..., " + position + ", " + id + ")", e);
				}
				catch (InvocationTargetException e) {
					Log.e(this, ".onItemSelected(..., ..., " + position + ", " + id + ")", e);
				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	/**
	 * Forwards visibility changes to a public method taking (View, int) on the changed view's
	 * Context, cached per Context like the item delegates.
	 */
	private static class OnVisibilityChangedDelegate implements IViewVisibilityChangeSupport.OnVisibilityChangedListener {

		private final String methodName;
		private Method method;
		private Context context;

		public OnVisibilityChangedDelegate(String methodName) {
			super();
			this.methodName = methodName;
		}

		@Override
		public void onVisibilityChanged(View changedView, int visibility) {
			if (changedView.getContext() != context) {
				context = changedView.getContext();
				method = null;

				try {
					method = context.getClass().getMethod(methodName, View.class, int.class);
				}
				catch (SecurityException e) {
					Log.e(this, ".onVisibilityChanged(..., " + visibility + ")", e);
				}
				catch (NoSuchMethodException e) {
					Log.e(this, ".onVisibilityChanged(..., " + visibility + ")", e);
				}
			}
			if (method != null) {
				try {
					// visibility is passed unchanged, e.g. View.GONE.
					method.invoke(changedView.getContext(), changedView, visibility);
				}
				catch (IllegalArgumentException e) {
					Log.e(this, ".onVisibilityChanged(..., " + visibility + ")", e);
				}
				catch (IllegalAccessException e) {
					Log.e(this, ".onVisibilityChanged(..., " + visibility + ")", e);
				}
				catch (InvocationTargetException e) {
					Log.e(this, ".onVisibilityChanged(..., " + visibility + ")", e);
				}
			}
		}
	}
}

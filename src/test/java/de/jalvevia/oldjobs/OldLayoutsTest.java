package de.jalvevia.oldjobs;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.evlator.tele.ui.dnd.IDragData;
import de.evlator.ui.DropDownLayout;
import de.evlator.ui.dialog.PopupDialog;
import de.evlator.ui.dnd.DragAdapter;
import de.evlator.ui.dnd.DragEvent;
import de.evlator.ui.util.WrappedAdapter;
import de.jalvevia.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Every layout of the old generation (the layouts of src/main/res/layout that no binding class of
 * de.jalvevia.databinding names) inflates under the old themes: the popups under Theme.Dialog (the
 * dialog activities' theme), the others under Theme (AbstractApplication's default), so each view
 * class, attribute and child that the views ask for while inflating is there. The layouts with the
 * tablet version's views inflate on a tablet (those views need the tablet app).
 */
@RunWith(RobolectricTestRunner.class)
public class OldLayoutsTest {
	@Test
	public void oldLayoutsInflate() throws Exception {
		Set<String> bound = new HashSet<>();
		for (String file : new File("src/main/java/de/jalvevia/databinding").list()) {
			bound.add(file.replace("Binding.java", "").replaceAll("(?<!^)([A-Z0-9])", "_$1").toLowerCase());
		}
		List<String> failed = new ArrayList<>();
		int inflated = 0;
		for (boolean tablet : new boolean[] {false, true}) {
			if (tablet) RuntimeEnvironment.setQualifiers("sw800dp-w800dp-h1280dp");
			inflated += inflate(bound, tablet, failed);
		}
		assertTrue(String.join("\n", failed), failed.isEmpty() && inflated > 100);
	}

	/** The broadcast views set a broadcast's rating (1 to 4) as the level of the rating facts' drawable: each level shows its own image. */
	@Test
	public void ratingFactsShowTheirLevelsImage() {
		Context app = RuntimeEnvironment.getApplication();
		android.graphics.drawable.Drawable rating = app.getDrawable(R.drawable.ic_broadcast_detail_rating);
		int[] images = {R.drawable.ic_broadcast_detail_rating_1, R.drawable.ic_broadcast_detail_rating_2, R.drawable.ic_broadcast_detail_rating_3, R.drawable.ic_broadcast_detail_rating_4};
		for (int level = 1; level <= 4; level++) {
			rating.setLevel(level);
			assertEquals(app.getDrawable(images[level - 1]).getIntrinsicWidth(), rating.getCurrent().getIntrinsicWidth());
		}
	}

	/** A popup's title, hidden by an empty title, shows again when a title is set. */
	@Test
	public void popupShowsATitleSetAfterAnEmptyOne() {
		PopupDialog popup = new PopupDialog(activity(R.style.Theme_Dialog));
		popup.setTitle(null);
		popup.setTitle("Uhrzeit");
		assertEquals(View.VISIBLE, popup.findViewById(R.id.popupdialog_title).getVisibility());
	}

	/** A drop-down layout taller than its view scrolls down to its last shown child when a hidden one follows. */
	@Test
	public void dropDownScrollsOverAHiddenLastChild() {
		DropDownLayout layout = dropDown(View.GONE);
		for (int[] touch : new int[][] {{MotionEvent.ACTION_DOWN, 350}, {MotionEvent.ACTION_MOVE, 250}, {MotionEvent.ACTION_MOVE, 150}}) {
			layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, touch[0], 50, touch[1], 0));
		}
		assertEquals(100, layout.getScrollY());
	}

	/** A drop-down layout's fling asks for the next frame also when a frame leaves it on the same pixel. */
	@Test
	public void dropDownFlingAsksForTheNextFrame() {
		DropDownLayout layout = dropDown(View.VISIBLE);
		for (int[] touch : new int[][] {{MotionEvent.ACTION_DOWN, 350, 0}, {MotionEvent.ACTION_MOVE, 250, 10}, {MotionEvent.ACTION_MOVE, 150, 20}, {MotionEvent.ACTION_UP, 100, 30}}) {
			layout.dispatchTouchEvent(MotionEvent.obtain(0, touch[2], touch[0], 50, touch[1], 0));
		}
		// Drawn at the instant of the release, the fling's first frame leaves it on the same pixel.
		layout.draw(new Canvas(Bitmap.createBitmap(100, 400, Bitmap.Config.ARGB_8888)));
		layout.computeScroll();
		assertTrue(layout.isDirty());
	}

	/** A wrapped adapter tells its observers when it is set to no adapter. */
	@Test
	public void wrappedAdapterSetToNoneNotifies() {
		WrappedAdapter<Object, BaseAdapter> wrapped = new WrappedAdapter<>(new ArrayAdapter<>(RuntimeEnvironment.getApplication(), 0, new String[] {"ARD"}));
		int[] changes = {0};
		wrapped.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				changes[0]++;
			}
		});
		wrapped.setAdapter(null);
		assertEquals(1, changes[0]);
	}

	/** Drag adapters let their view's context go once nothing else holds it. */
	@Test
	public void dragAdaptersLetTheirContextGo() throws Exception {
		Context context = new ContextWrapper(RuntimeEnvironment.getApplication());
		WeakReference<Context> held = new WeakReference<>(context);
		View view = new View(context);
		view.setTag(new DragAdapter(view) {
			@Override
			public boolean accepts(IDragData pData) {
				return false;
			}

			@Override
			public boolean onDragEvent(DragEvent pEvent) {
				return false;
			}
		});
		context = null;
		view = null;
		for (int i = 0; i < 50 && held.get() != null; i++) {
			System.gc();
			Thread.sleep(20);
		}
		assertNull(held.get());
	}

	/** A drop-down layout 400 px high, laid out, of three children 300 px high each, the last one with the visibility. */
	private static DropDownLayout dropDown(int lastVisibility) {
		Context app = RuntimeEnvironment.getApplication();
		DropDownLayout layout = new DropDownLayout(app);
		for (int i = 0; i < 3; i++) layout.addView(new View(app), new ViewGroup.LayoutParams(100, 300));
		layout.getChildAt(2).setVisibility(lastVisibility);
		layout.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY));
		layout.layout(0, 0, 100, 400);
		return layout;
	}

	private static int inflate(Set<String> bound, boolean tablet, List<String> failed) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Context screen = activity(R.style.Theme), dialog = activity(R.style.Theme_Dialog);
		int inflated = 0;
		for (File file : new File("src/main/res/layout").listFiles()) {
			String name = file.getName().replace(".xml", "");
			if (bound.contains(name) || Files.readString(file.toPath()).contains(".ui_tablet.") != tablet) continue;
			Context context = name.startsWith("popup_") ? dialog : screen;
			try {
				LayoutInflater.from(context).inflate(app.getResources().getIdentifier(name, "layout", app.getPackageName()), new FrameLayout(context), false);
				inflated++;
			} catch (RuntimeException e) {
				Throwable cause = e;
				while (cause.getCause() != null) cause = cause.getCause();
				failed.add(name + ": " + cause);
			}
		}
		return inflated;
	}

	/**
	 * An activity with the theme: some of the old views take their context for their activity, and
	 * the layouts that hold fragments need a FragmentActivity, as the old screens are.
	 */
	private static Activity activity(int theme) {
		Activity activity = Robolectric.buildActivity(android.support.v4.app.FragmentActivity.class).create().get();
		activity.setTheme(theme);
		return activity;
	}
}

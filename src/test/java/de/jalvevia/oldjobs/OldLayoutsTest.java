package de.jalvevia.oldjobs;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.jalvevia.R;

import static org.junit.Assert.assertTrue;

/**
 * Every layout of the old generation (the layouts of src/main/res/layout that no binding class of
 * de.jalvevia.databinding names) inflates under the old themes: the popups under Theme.Dialog (the
 * dialog activities' theme), the others under Theme (AbstractApplication's default), so each view
 * class, attribute and child that the views ask for while inflating is there.
 */
@RunWith(RobolectricTestRunner.class)
public class OldLayoutsTest {
	@Test
	public void oldLayoutsInflate() {
		Set<String> bound = new HashSet<>();
		for (String file : new File("src/main/java/de/jalvevia/databinding").list()) {
			bound.add(file.replace("Binding.java", "").replaceAll("(?<!^)([A-Z0-9])", "_$1").toLowerCase());
		}
		Context app = RuntimeEnvironment.getApplication();
		Context screen = new ContextThemeWrapper(app, R.style.Theme);
		Context dialog = new ContextThemeWrapper(app, R.style.Theme_Dialog);
		List<String> failed = new ArrayList<>();
		int inflated = 0;
		for (String file : new File("src/main/res/layout").list()) {
			String name = file.replace(".xml", "");
			if (bound.contains(name)) continue;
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
		assertTrue(String.join("\n", failed), failed.isEmpty() && inflated > 100);
	}
}

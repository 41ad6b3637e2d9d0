package de.jalvevia.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.fragment.app.FragmentActivity
import androidx.viewbinding.ViewBinding

import de.jalvevia.R

import java.io.File
import java.lang.reflect.InvocationTargetException

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Robolectric

/**
 * Every binding class in the build inflates its layout: the layout holds the views the binding
 * names, with the binding's view classes.
 */
@RunWith(RobolectricTestRunner::class)
class BindingsInflateTest {

	@Test
	fun everyBindingInflates() {
		val loader = javaClass.classLoader!!
		val names = loader.getResources("de/jalvevia/databinding").toList()
			.flatMap { url -> File(url.toURI()).list()!!.filter { it.endsWith("Binding.class") } }
			.map { "de.jalvevia.databinding." + it.removeSuffix(".class") }
			.distinct()
		assertTrue(names.isNotEmpty())
		// a FragmentActivity's inflater: layouts that name their fragments (FragmentContainerView) need one
		val controller = Robolectric.buildActivity(FragmentActivity::class.java)
		controller.get().setTheme(R.style.BaseTheme)
		val inflater = controller.setup().get().layoutInflater
		val failures = names.mapNotNull { name ->
			try {
				val type = Class.forName(name, true, loader)
				// a <merge> layout inflates into a parent
				val binding = type.methods.firstOrNull { it.name == "inflate" && it.parameterTypes.contentEquals(arrayOf(LayoutInflater::class.java)) }
					?.invoke(null, inflater)
					?: type.getMethod("inflate", LayoutInflater::class.java, ViewGroup::class.java).invoke(null, inflater, FrameLayout(inflater.context))
				(binding as ViewBinding).root
				null
			} catch (e: InvocationTargetException) {
				"$name: ${e.targetException}"
			}
		}
		assertTrue(failures.joinToString("\n"), failures.isEmpty())
	}
}

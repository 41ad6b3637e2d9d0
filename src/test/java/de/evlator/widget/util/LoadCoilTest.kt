/*
 * Loads images into an attached ImageView through the app's Coil setup, once from a local HTTP
 * server and once from a base64 data URI, then clears the view with null. awaitBitmapWidth polls
 * the main looper until a bitmap of a new width shows.
 */
package de.evlator.widget.util

import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.ImageView

import androidx.activity.ComponentActivity

import com.sun.net.httpserver.HttpServer

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import javax.imageio.ImageIO

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LoadCoilTest {

	@Test
	fun appLoaderLoadsFromLoopbackServerAndDataUri() {
		val png = png(24, 12)
		// Port 0 lets the system choose a free port, which is read back from server.address for
		// the URL.
		val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
		server.createContext("/logo.png") { exchange ->
			exchange.responseHeaders.add("Content-Type", "image/png")
			exchange.sendResponseHeaders(200, png.size.toLong())
			exchange.responseBody.use { it.write(png) }
		}
		server.start()
		try {
			// Coil runs a view target's request while the view is attached
			val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
			// the app's loader: HttpClient's OkHttpClient, disk cache, base64 data URIs
			CoilSetup(activity)
			val view = ImageView(activity)
			activity.setContentView(view)

			view.loadCoil("http://${server.address.hostString}:${server.address.port}/logo.png")
			assertEquals(24, awaitBitmapWidth(view))

			// a base64 data URI goes through Base64DataSupport
			view.loadCoil("data:image/png;base64," + java.util.Base64.getEncoder().encodeToString(png(30, 15)))
			// Passing 24, the previous image's width, makes the wait skip the logo still shown
			// until the new image arrives.
			assertEquals(30, awaitBitmapWidth(view, 24))

			view.loadCoil(null)
			// A null source clears the drawable without any waiting.
			assertNull(view.drawable)
		} finally {
			server.stop(0)
		}
	}

	/**
	 * Encodes a blank RGB image of the given size as PNG bytes.
	 */
	private fun png(width: Int, height: Int) =
		ByteArrayOutputStream().also { ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()

	private fun awaitBitmapWidth(view: ImageView, lastWidth: Int = -1): Int {
		val until = System.currentTimeMillis() + 10_000
		while (System.currentTimeMillis() < until) {
			// Runs pending main-thread work; only a BitmapDrawable whose width differs from
			// lastWidth ends the wait.
			shadowOf(Looper.getMainLooper()).idle()
			(view.drawable as? BitmapDrawable)?.let { if (it.bitmap.width != lastWidth) return it.bitmap.width }
			Thread.sleep(20)
		}
		// After 10 s the -1 fails the width assertion.
		return -1
	}
}

/*
 * Runs GoogleUmpHelper.onCreate against a started Activity and checks the consent state it reports
 * and how often it requested a form, as counted by FormLoadRecorderShadow. The second test also
 * installs ConsentRequiredShadow, so UMP reports that consent is required and a form is available.
 */
package de.evlator.tele.util

import android.app.Activity
import android.os.Looper
import de.evlator.tele.app.ContextProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Consent handling: what GoogleUmpHelper makes of the consent state UMP reports. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.google.android.ump"], shadows = [FormLoadRecorderShadow::class])
class GoogleUmpHelperTest {
    @Before
    fun start() {
        // The counter is static, so a count from an earlier test would remain.
        FormLoadRecorderShadow.loads = 0
        ContextProvider.context = Robolectric.buildActivity(Activity::class.java).setup().get()
        GoogleUmpHelper.onCreate()
        // The consent callbacks run through the main looper and have finished only after it idles.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun noConsentNeededLoadsNoForm() {
        assertFalse(GoogleUmpHelper.isConsentRequired())
        assertEquals(0, FormLoadRecorderShadow.loads)
    }

    @Test
    @Config(shadows = [ConsentRequiredShadow::class])
    fun requiredConsentIsReportedAndItsFormLoaded() {
        assertTrue(GoogleUmpHelper.isConsentRequired())
        // One consent-required update leads to exactly one form request.
        assertEquals(1, FormLoadRecorderShadow.loads)
    }
}

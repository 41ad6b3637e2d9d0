/*
 * Base activity that applies the app theme and runs a refresh hook, plus back-stack helpers.
 * onResume and doRefresh both end in dispatchRefresh. dispatchRefresh raises inRefresh around
 * onRefresh, so a doRefresh made on the main thread during a refresh is dropped. A call from
 * another thread posts refreshRunnable to the UI thread instead. The permission launcher is
 * registered while the activity is constructed, as the Activity Result API requires registration
 * before the activity starts.
 */
package de.evlator.tele.app

import android.graphics.PixelFormat
import android.os.Build
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager

import de.evlator.tele.model.AppManager
import de.evlator.tele.organizer.WatchItemManager
import de.jalvevia.R

@Suppress("LeakingThis")
abstract class AbstractActivity : AppCompatActivity() {
    private var inRefresh = false
    private val refreshRunnable = Runnable { dispatchRefresh() }

    /**
     * A granted permission leads to the exact-alarm permission check. A denial does nothing.
     */
    val requestPermissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
        if (isGranted) {
            WatchItemManager.checkScheduleExactAlarmPermission()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // make sure the decor view exists before the activity is created
        window?.decorView

        super.onCreate(savedInstanceState)

        // apply theme
        setTheme(AppManager.currentThemeResId)
    }

    override fun onStart() {
        super.onStart()

        if (isFinishing) {
            return
        }
    }

    override fun onResume() {
        super.onResume()

        if (isFinishing) {
            return
        }

        // Every resume refreshes directly, without consulting inRefresh.
        dispatchRefresh()
    }


    @Suppress("RedundantIf")
    fun doRefresh() {
        // The main thread is identified by comparing against the main looper's thread.
        if (Thread.currentThread() == mainLooper.thread) {
            if (inRefresh == false) {
                dispatchRefresh()
            }
        } else {
            // The posted runnable calls dispatchRefresh without checking inRefresh.
            runOnUiThread(refreshRunnable)
        }
    }

    private fun dispatchRefresh() {
        this.inRefresh = true
        this.onRefresh()
        this.inRefresh = false
    }

    internal open fun onRefresh() {
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onAttachedToWindow()
     */
    @Suppress("NestedLambdaShadowedImplicitParameter", "IfThenToElvis")
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        val window = this.window
        if (window != null) {
            val windowAttributes = window.attributes
            // Any format other than RGB_888 is switched to RGBA_8888. For example, a window
            // reporting OPAQUE becomes RGBA_8888.
            if (windowAttributes != null && windowAttributes.format != PixelFormat.RGB_888) {
                window.setFormat(PixelFormat.RGBA_8888)
            }
        }
    }

    fun clearBackStack() {
        val fragmentManager = this.supportFragmentManager
        if (fragmentManager.backStackEntryCount > 0) {
            // Popping the first entry's id inclusively removes that entry and everything above it,
            // which empties the whole back stack.
            fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).id, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
    }

    /**
     * Sonderbehandlung bei fehlendem OutSaveInstanceState
     */
    protected open fun popBackStackImmediateRecursive(): Boolean {
        val fragmentManager = this.supportFragmentManager

        // From API 26 the fragment is always asked. On API 25 and below, once state is saved,
        // false is returned without asking.
        if (fragmentManager.isStateSaved == false || Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            val fragment = fragmentManager.findFragmentById(R.id.main)
            // Only an AbstractFragment in the R.id.main container can intercept the back press.
            return if (fragment is AbstractFragment) fragment.interceptOnBackPressed() else false
        }

        return false
    }
}

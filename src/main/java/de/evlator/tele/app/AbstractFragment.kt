package de.evlator.tele.app

import android.graphics.Rect
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.annotation.CallSuper
import androidx.annotation.ColorInt
import androidx.fragment.app.Fragment
import com.google.android.material.color.MaterialColors
import de.evlator.tele.model.ScreenType
import de.evlator.tele.model.Time
import de.evlator.tele.onDemand.OfferItem
import de.evlator.tele.ui.DrawerView
import de.evlator.tele.ui.IViewableItem
import de.evlator.tele.util.SoftInputUtil
import de.jalvevia.R

/**
 * Abstracte Basisklasse aller Fragmente der Applikation.
 */
abstract class AbstractFragment : Fragment() {
	private var inRefresh = false
	private var keyboardOpen = false
	private val refreshRunnable = Runnable { dispatchRefresh() }
	/**
	 * The keyboard counts as open when more than 15% of the root height is covered. For example,
	 * with a height of 2000 and r.bottom at 1400, the difference of 600 is above 300.
	 */
	private val globalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
		val window: View? = view
		window?.let {
			val r = Rect()
			it.getWindowVisibleDisplayFrame(r)
			val screenHeight: Int = it.rootView.height

			// r.bottom is the position above soft keypad or device button.
			// if keypad is shown, the r.bottom is smaller than that before.
			val heightDiff = screenHeight - r.bottom

			// Hier wird ein Höhenunterschied von 15% verwendet um zu bestimmen, ob die Tastatur sichtbar ist.
			val isKeyboardOpen = heightDiff > screenHeight * 0.15
			// The global layout callback fires on every layout pass, so subclasses are notified
			// only when the state actually flips.
			if (isKeyboardOpen != keyboardOpen) {
				keyboardOpen = isKeyboardOpen
				onKeyboardStateChanged(isKeyboardOpen)
			}
		}
	}

	protected open fun onKeyboardStateChanged(open: Boolean) {
		// Nothing.
	}

	/**
	 * Null when the fragment is detached or its activity is not an ActivityCore, and then all
	 * delegating methods below do nothing.
	 */
	fun getCoreActivity(): ActivityCore? {
		return this.activity as? ActivityCore
	}

	private fun decorateSystemBars() {
		activity?.window?.also {
			it.statusBarColor = getStatusBarColor()
		}
		activity?.window?.also {
			it.navigationBarColor = getNavigationBarColor()
		}
	}

	@CallSuper
	@ColorInt
	open fun getStatusBarColor(): Int {
		return MaterialColors.getColor(requireView(), de.jalvevia.R.attr.teleThemeColorsStatusBarColor)
	}

	@CallSuper
	@ColorInt
	open fun getNavigationBarColor(): Int {
		return MaterialColors.getColor(requireView(), de.jalvevia.R.attr.teleThemeColorsNavigationBarColor)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		// Both color getters call requireView(), so this must run only once the view exists.
		decorateSystemBars()
		getCoreActivity()?.showNavigationTopMain(isNavigationTopMainVisible())

		// Beim Erstellen bestimmt Fragment# welches Layout hinten und welches vorne angeordnet wird und nutzt
		// dafür die Reihenfolge des Auftretens im XML-Baum. Danach ist das nicht mehr beeinflussbar. Da mir das
		// aber im Zusammenspiel von RecyclerView und UndoBar definitiv nicht gefallen hat, korrigiere ich das hier.
		// TODO Noch im Layout nachschauen, ob man da nicht etwas besser lösen kann. Mit translationZ lässt sich das schon lösen, allerdings mit weiteren Einschränkungen.
		view.parent?.let {
			if (it is ViewGroup) {
				val index = it.indexOfChild(view)
				// Makes this fragment's view the first child, so it is drawn behind its siblings,
				// while the other children keep their relative order. For example, [A, B, V, C]
				// becomes [V, C, A, B] after the first loop and [V, A, B, C] after the second. The
				// first loop also leaves count as the number of children that came after V.
				if (index > 0) {
					var count = it.childCount
					var j = index
					while (j > 0) {
						it.bringChildToFront(it.getChildAt(0))
						j--
						count--
					}
					j = count
					while (j > 1) {
						it.bringChildToFront(it.getChildAt(1))
						j--
					}
				}
			}
		}
	}

	@CallSuper
	override fun onResume() {
		super.onResume()

		// Sollten alle Fragment hinter dem obersten Fragment ausgeblendet sein, damit sie gar keine Events
		// abgreifen. Dann brauchen abgeleitete Fragment hier gar keine Logik.
		showNavTopMainAddBtn(false)

		view?.viewTreeObserver?.addOnGlobalLayoutListener(globalLayoutListener)

		dispatchRefresh()
	}

	@CallSuper
	override fun onPause() {
		// Removes the listener that onResume added, so a paused fragment does not react to
		// keyboard changes.
		view?.viewTreeObserver?.let {
			it.removeOnGlobalLayoutListener(globalLayoutListener)
		}

		super.onPause()
	}

	fun doRefresh() {
		if (Thread.currentThread() == Looper.getMainLooper().thread) {
			// inRefresh skips a nested refresh when onRefresh itself calls doRefresh on the main
			// thread. A call from another thread is posted and dropped if there is no view.
			if (!inRefresh) {
				dispatchRefresh()
			}
		} else {
			view?.post(refreshRunnable)
		}
	}

	private fun dispatchRefresh() {
		inRefresh = true
		onRefresh()
		inRefresh = false
	}

	@Synchronized
	protected open fun onRefresh() {
		// Nothing.
	}

	fun ensureMainThread(runnable: Runnable) {
		activity?.runOnUiThread(runnable)
	}

	fun setNavigationItemSelected(screenType: ScreenType, selection: Boolean = true, clearAll: Boolean = true) {
		getCoreActivity()?.setNavigationItemSelected(screenType, selection, clearAll)
	}

	@CallSuper
	open fun onNavigationItemSelected(screenType: ScreenType, selection: Boolean = true, clearAll: Boolean = true) {
		// Nothing.
	}

	fun onRememberViewable(item: IViewableItem) {
		getCoreActivity()?.onRememberViewable(item)
	}

	fun onShowDetail(itemId: Long, detailType: Int) {
		getCoreActivity()?.onShowDetailForViewableById(itemId, detailType)
	}

	fun onShowDetails(list: List<Long>, itemId: Long = -1L, detailType: Int) {
		getCoreActivity()?.onShowDetails(list.toMutableList(), itemId, detailType)
	}

	fun onShowQuizDetail(list: List<Int>, itemId: Int) {
		getCoreActivity()?.onShowQuizDetail(list, itemId)
	}

	fun onShareViewable(item: IViewableItem) {
		getCoreActivity()?.onShareViewable(item)
	}

	fun onShowOfferItem(item: OfferItem) {
		getCoreActivity()?.onShowOfferItem(item)
	}

	fun setPrimaryTitle(text: CharSequence?) {
		getCoreActivity()?.setPrimaryTitle(text)
	}

	fun setSecondaryTitle(text: CharSequence?) {
		getCoreActivity()?.setSecondaryTitle(text)
	}

	fun setTime(timeInMillis: Long) {
		getCoreActivity()?.setTime(timeInMillis)
	}

	fun setTime(time: Time) {
		getCoreActivity()?.setTime(time)
	}

	fun hideFloating(exception: View? = null) {
		getCoreActivity()?.hideFloating(exception)
	}

	open fun onHideFloating(exception: View? = null) {
	}

	fun onBackPressed() {
		getCoreActivity()?.onBackPressed()
	}

	fun onNavigationItemClicked(screenType: ScreenType, preventBackstackEntry: Boolean = false) {
		getCoreActivity()?.onNavigationItemClicked(screenType, preventBackstackEntry)
	}

	fun setShortMessage(text: String) {
		getCoreActivity()?.setShortMessage(text)
	}

	fun parkFocus() {
		if (Thread.currentThread() !== Looper.getMainLooper().thread) {
			view?.post { parkFocus() }
		} else {
			val parkFocus = view?.findViewById<View>(R.id.park_focus)
			// The activity fallback runs only when the layout has no park_focus view, not when the
			// focus request returns false.
			parkFocus?.requestFocusFromTouch() ?: getCoreActivity()?.parkFocus()
		}
	}

	fun clearKeyboardAndFocus() {
		if (Thread.currentThread() !== Looper.getMainLooper().thread) {
			view?.post { clearKeyboardAndFocus() }
		} else {
			// Focus is moved away before the keyboard is hidden. Off the main thread, the whole
			// call is re-posted to the view.
			parkFocus()
			view?.let { SoftInputUtil.hideSoftKeyboard(it) }
		}
	}

	fun onLoginSubmit(username: String?, password: String?) {
		getCoreActivity()?.onLoginSubmit(username, password)
	}

	fun onPasswordRecoverClicked() {
		getCoreActivity()?.onPasswordRecoveryClicked()
	}

	/**
	 * @return Dieser Rückgabwert zeigt an, ob der Event von diesem Fragment verarbeitet wurde. Sollte (in den meisten
	 * Fällen) immer nur für wirklich gelungene/erfolgreiche Vorgänge true zurückliefern.
	 */
	open fun interceptOnBackPressed(): Boolean {
		return false
	}

	/**
	 * @return Liefert den Status zurück, ob die obere Navigationsleiste mit den Navigationselementen und dem Close-/Mehr-Button
	 * angezeigt wird. In den meisten Fällen sollte diese Leiste auch angezeigt werden. Nur in Fragmente, die sich nahezu
	 * vollflächig über alle anderen legen, sollte das anders aussehen.
	 */
	open fun isNavigationTopMainVisible(): Boolean {
		return true
	}

	open fun interceptOnNavTopMainBtnMoreClicked(): Boolean {
		return false
	}

	open fun interceptOnNavTopMainBtnCloseClicked(): Boolean {
		return false
	}

	fun showNavTopMainCloseBtn(show: Boolean) {
		getCoreActivity()?.showNavTopMainCloseBtn(show)
	}

	open fun interceptOnNavTopMainBtnAddClicked(): Boolean {
		return false
	}

	fun showNavTopMainMoreBtn(show: Boolean) {
		getCoreActivity()?.showNavTopMainMoreBtn(show)
	}

	fun showNavTopMainAddBtn(show: Boolean) {
		getCoreActivity()?.showNavTopMainAddBtn(show)
	}

	/**
	 * @return Dieser Rückgabwert zeigt an, ob der Event von diesem Fragment verarbeitet wurde. Sollte (in den meisten
	 * Fällen) immer nur für wirklich gelungene/erfolgreiche Vorgänge true zurückliefern.
	 */
	open fun interceptOnNavigationItemClicked(screenType: ScreenType): Boolean {
		return false
	}

	open fun onDrawerStateChanged(view: DrawerView, isOpen: Boolean) {
		// Nothing.
	}
}

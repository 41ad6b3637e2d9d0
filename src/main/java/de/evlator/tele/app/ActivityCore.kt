/*
 * Hosts the app's main screen: a drawer layout whose main container swaps fragments for program
 * listings, planner, on-demand, search, settings, login and detail pages, next to a navigation
 * drawer and side drawers. Requests from the drawer items, top bar, search field and fragments end
 * in onNavigationItemClicked, onShowDetails or onShowQuizDetail, which build replace transactions
 * on the main container and manage the back stack. Filter choices for time, channel, channel group
 * and genre are written into DataSelector and confirmed with a toast. Observers live from onStart
 * to onStop, a splash is forced while a session refresh or splash is pending, and every view
 * access goes through the nullable binding.
 */
package de.evlator.tele.app

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.format.DateUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.core.view.forEach
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentOnAttachListener
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Observer
import de.evlator.tele.broadcast.Broadcast
import de.evlator.tele.database.Database
import de.evlator.tele.model.AppConfig
import de.evlator.tele.model.AppManager
import de.evlator.tele.model.BitmovinPlayerFactory
import de.evlator.tele.model.Channel
import de.evlator.tele.model.ChannelGroup
import de.evlator.tele.model.DataSelector
import de.evlator.tele.model.Genre
import de.evlator.tele.model.IRemoteConfigCallback
import de.evlator.tele.model.KeyEventHandler
import de.evlator.tele.model.PreferencesManager
import de.evlator.tele.model.ScreenType
import de.evlator.tele.model.Time
import de.evlator.tele.model.TrackingManager
import de.evlator.tele.onDemand.OfferItem
import de.evlator.tele.onDemand.OnDemandItem
import de.evlator.tele.onDemand.OnDemandOverseer
import de.evlator.tele.organizer.ModificationResult
import de.evlator.tele.organizer.RememberType
import de.evlator.tele.organizer.WatchItemManager
import de.evlator.tele.session.Session
import de.evlator.tele.session.SessionHandler
import de.evlator.tele.ui.DrawerView
import de.evlator.tele.ui.IViewableItem
import de.evlator.tele.util.GoogleUmpHelper
import de.evlator.tele.util.Helper
import de.evlator.tele.util.ShareHelper
import de.evlator.tele.util.SoftInputUtil
import de.evlator.tele.util.TimeUtil
import de.evlator.tele.util.ViewUtil
import de.evlator.widget.TextView
import de.jalvevia.R
import de.jalvevia.databinding.ActivityCoreBinding
import java.util.Calendar
import java.util.Locale

class ActivityCore: AbstractActivity()
{
    companion object
    {
        private val TAG = "ActivityCore"
    }

    //region var/val ------------------------------------------------------------------------------
    private lateinit var handler: Handler

    /**
     * Created in onCreate and set to null in onDestroy. Every access uses safe calls, so callbacks
     * that arrive after destruction skip their view work instead of touching released views.
     */
    private var _binding: ActivityCoreBinding? = null
    /**
     * Cached root drawer and navigation panel root. Both stay null when onCreate returned early
     * for a finishing activity, which turns the drawer helpers into no-ops.
     */
    private var drawerLayout: DrawerLayout? = null
    private var navigationDrawer: ViewGroup? = null

    /**
     * Only successful loads are acted on, and only a forced one leads to a refresh. A failed load,
     * remote or local, is ignored. The listener is registered in onStart and removed in onStop.
     */
    private val remoteObserver: IRemoteConfigCallback = object : IRemoteConfigCallback
    {
        override fun onConfigLoadSuccess(remote: Boolean) { onRemoteConfigLoadSuccess(remote) }

        override fun onConfigLoadFailed(remote: Boolean) { }
    }

    /**
     * Any change of the observed session value triggers a full doRefresh. The emitted value itself
     * is not read.
     */
    private val userSessionObserver = Observer<Int> {
        _ -> doRefresh()
    }

    //endregion

    //region Activity -----------------------------------------------------------------------------
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        // Set before the finishing check, so the shared context points at this activity even when
        // onCreate exits early.
        ContextProvider.context = this

        // A finishing activity gets no layout, handler or listeners. onStart and onResume repeat
        // this check before using them.
        if (isFinishing)
        {
            return
        }

        GoogleUmpHelper.onCreate()

        // The handler is only initialised past the finishing check. It carries the delayed
        // permission check that onStart schedules and onStop cancels.
        handler = Handler(Looper.getMainLooper())

        _binding = ActivityCoreBinding.inflate(LayoutInflater.from(this))
        setContentView(_binding!!.root)

        // The status bar background is cleared. The listener keeps the other floating panels
        // closed while the navigation drawer moves and resets the search field when it closes.
        drawerLayout = _binding?.drawerLayout?.apply drawerLayout@{
            setStatusBarBackground(null)

            addDrawerListener(object : DrawerLayout.SimpleDrawerListener()
            {
                // Passing the opened drawer as the exception closes every other floating panel but
                // leaves this one open.
                override fun onDrawerOpened(drawerView: View)
                {
                    hideFloating(drawerView)
                }

                // On close the search text is cleared and the keyboard hidden. Focus is then
                // parked on a neutral view so the search field does not keep it.
                override fun onDrawerClosed(drawerView: View)
                {
                    _binding?.also { binding ->
                        binding.navigationDrawer.navigationDrawerSearch.setText(Helper.EMPTY_STRING)

                        SoftInputUtil.hideSoftKeyboard(binding.navigationDrawer.navigationDrawerSearch)

                        parkFocus()
                    }
                }

                override fun onDrawerStateChanged(newState: Int)
                {
                }

                // While the drawer is sliding and not yet fully open, the other panels are closed.
                // Once it is open, onDrawerOpened does the same.
                override fun onDrawerSlide(drawerView: View, slideOffset: Float)
                {
                    _binding?.also { binding ->
                        if (!binding.drawerLayout.isDrawerOpen(drawerView))
                        {
                            hideFloating(drawerView)
                        }
                    }
                }
            })
        }

        navigationDrawer = _binding?.navigationDrawer?.root

        // savedInstanceState is null only on a fresh start. On recreation the fragment manager
        // restores the earlier fragments, so adding one here would duplicate it.
        if (null == savedInstanceState)
        {
            // A pending session refresh or required splash adds the splash. Otherwise the start-up
            // screen opens with preventBackStackEntry true, so it becomes the root without a
            // back-stack entry.
            if (Session.isSessionRefreshRequired || AppManager.needsSplashFirst())
            {
                supportFragmentManager.beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
                    .add(R.id.main, FragmentSplash.newInstance(), "FragmentSplash")
                    .commit()
            }
            else
            {
                onNavigationItemClicked(getStartUpScreenType(), true)
            }
        }

        // Each attached fragment is compared by class with a freshly built start-up fragment,
        // which is created only to read its class. On a match, and when the rating hint is due,
        // the invitation dialog is requested 500 ms later.
        supportFragmentManager.addFragmentOnAttachListener(object : FragmentOnAttachListener
        {
            override fun onAttachFragment(fragmentManager: FragmentManager, fragment: Fragment)
            {
                if (fragment.javaClass == getStartUpFragment().javaClass && AppManager.shouldShowRatingInfo())
                {
                    // A separate main-looper handler is used here, not the field. The posted block
                    // already runs on the main thread, so runOnUiThread executes the dialog call
                    // at once.
                    val handler = Handler(Looper.getMainLooper())
                    handler.postDelayed({
                        runOnUiThread({ showRatingInvitationDialog() })
                    }, 500L)
                }
            }
        })

        // Fires on every back-stack change that leaves at least one entry; emptying the stack does
        // not check consent.
        supportFragmentManager.addOnBackStackChangedListener(object : FragmentManager.OnBackStackChangedListener
        {
            override fun onBackStackChanged()
            {
                if (supportFragmentManager.backStackEntryCount > 0)
                {
                    checkForCmpIsNeeded()
                }
            }
        })
    }

    /**
     * Relabels the drawer item with id screenTypeLogin. Its first TextView reads logout while a
     * user session exists and login otherwise. Nothing changes if the item is missing or is not a
     * ViewGroup.
     */
    override fun onRefresh()
    {
        _binding?.also { binding ->
            binding.navigationDrawer?.also { navigationDrawer ->
                navigationDrawer.navigationDrawerItemContainer?.also { itemContainer ->
                    val loginView = itemContainer.findViewById<View>(R.id.screenTypeLogin)
                    val vg = loginView as? ViewGroup

                    vg?.also {
                        val tv = ViewUtil.findViewByClass(it, TextView::class.java)
                        tv?.also { textView ->
                            textView.text = getString(if (Session.hasUserSession()) R.string.screenTypeLogout else R.string.screenTypeLogin)
                        }
                    }
                }
            }
        }
    }

    /**
     * Wires the click handlers once the layout exists: the drawer items, the search icon and
     * field, and the five top bar buttons.
     */
    override fun onPostCreate(savedInstanceState: Bundle?)
    {
        super.onPostCreate(savedInstanceState)

        _binding?.also { binding ->
            binding.navigationDrawer?.also { inner ->
                inner.navigationDrawerItemContainer?.also { navigationDrawerItemContainer ->
                    val listener = View.OnClickListener { onNavigationItemClicked(it.id) }

                    // Children without an id (-1, the platform's NO_ID) get no listener. Every
                    // other child forwards its view id, and onNavigationItemClicked ignores ids
                    // that map to no ScreenType.
                    navigationDrawerItemContainer.forEach { view ->
                        if (-1 != view.id) {
                            view.setOnClickListener(listener)
                        }
                    }

                    _binding?.also { binding ->
                        binding.navigationDrawer?.also { navigationDrawer ->
                            navigationDrawer.navigationDrawerSearchIcon?.also { icon ->
                                icon.setOnClickListener {
                                    _binding?.also { binding ->
                                        binding.navigationDrawer?.also { navigationDrawer ->
                                            navigationDrawer.navigationDrawerSearch?.also { navigationDrawerSearch ->
                                                navigationDrawerSearch.text?.also { text ->
                                                    if (text.trim().length >= 2) {
                                                        updateSearch(text.trim().toString())

                                                        val currentFragment = FragmentHelper.getCurrentFragmentMain(supportFragmentManager)
                                                        // If a search result screen is already showing, it
                                                        // is refreshed in place: floating panels close and
                                                        // on-demand results reapply their filter. Otherwise
                                                        // the program search screen opens.
                                                        if (((currentFragment is FragmentProgramSearchResult)) || ((currentFragment is FragmentOnDemandSearchResult))) {
                                                            hideFloating()

                                                            if (currentFragment is FragmentOnDemandSearchResult) {
                                                                OnDemandOverseer.applyFilter()
                                                            }

                                                            return@setOnClickListener
                                                        } else {
                                                            onNavigationItemClicked(ScreenType.SEARCH_RESULT)
                                                            return@setOnClickListener
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    // Reached only when the text is null or shorter than two
                                    // characters after trimming, because each successful path
                                    // returns from the listener first.
                                    val textToShort = getString(R.string.fragment_program_search_filter_text_to_short)
                                    setShortMessage(textToShort)
                                }
                            }
                        }
                    }

                    _binding?.also { binding ->
                        binding.navigationDrawer?.also { navigationDrawer ->
                            navigationDrawer.navigationDrawerSearch?.apply {
                                // The cursor shows only while the field has focus. On gaining
                                // focus it moves to the end of the existing text.
                                setOnFocusChangeListener { view, hasFocus ->
                                    setCursorVisible(hasFocus)

                                    if (hasFocus) {
                                        setSelection(text?.length ?: 0)
                                    }
                                }

                                imeOptions = EditorInfo.IME_ACTION_SEARCH
                                // The keyboard's search action follows the same two-character rule
                                // and screen choice as the search icon. Returning true consumes
                                // the search action. Any other action id returns false and is left
                                // to the platform.
                                setOnEditorActionListener { v, actionId, _ ->
                                    if (((EditorInfo.IME_ACTION_SEARCH) == actionId)) {
                                        // Null or blank input becomes an empty string, which fails
                                        // the length check and shows the too-short toast.
                                        val text = if (v?.text.isNullOrBlank()) "" else v.text.toString().trim()
                                        if (text.trim().length >= 2) {
                                            updateSearch(text.trim())

                                            val currentFragment = FragmentHelper.getCurrentFragmentMain(supportFragmentManager)
                                            if (((currentFragment is FragmentProgramSearchResult)) || ((currentFragment is FragmentOnDemandSearchResult))) {
                                                hideFloating()

                                                if (currentFragment is FragmentOnDemandSearchResult) {
                                                    OnDemandOverseer.applyFilter()
                                                }
                                            } else {
                                                onNavigationItemClicked(ScreenType.SEARCH_RESULT, false)
                                            }
                                        } else {
                                            val textToShort = getString(R.string.fragment_program_search_filter_text_to_short)
                                            setShortMessage(textToShort)
                                        }

                                        true

                                    } else {
                                        false
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // The menu button toggles the navigation drawer.
        _binding?.also { binding ->
            binding.navigationTopMain?.apply navigationTopMain@{
                navigationTopMainBtnMenu?.also { icon ->
                    icon.setOnClickListener { toggleNavigationDrawer() }
                }
            }
        }

        _binding?.also { binding ->
            binding.navigationTopMain?.apply navigationTopMain@{
                // The logo gets an empty listener, which makes it clickable without any action.
                navigationTopMainIcLogo?.also { icon ->
                    icon.setOnClickListener { }
                }
            }
        }

        _binding?.also { binding ->
            binding.navigationTopMain?.apply navigationTopMain@{
                // The more, close and add buttons delegate to the handlers near the end of the
                // class. Those route to a side drawer or to the current fragment.
                navigationTopMainBtnMore?.also { icon ->
                    icon.setOnClickListener { onNavTopMainBtnMoreClicked() }
                }
            }
        }

        _binding?.also { binding ->
            binding.navigationTopMain?.apply navigationTopMain@{
                navigationTopMainBtnClose?.also { icon ->
                    icon.setOnClickListener { onNavTopMainBtnCloseClicked() }
                }
            }
        }

        _binding?.also { binding ->
            binding.navigationTopMain?.apply navigationTopMain@{
                navigationTopMainBtnAdd?.also { icon ->
                    icon.setOnClickListener { onNavTopMainBtnAddClicked() }
                }
            }
        }
    }

    override fun onDestroy()
    {
        // The binding is dropped before super.onDestroy. Later callbacks find null and skip their
        // view work.
        _binding = null

        super.onDestroy()
    }

    override fun onStart()
    {
        super.onStart()

        if (isFinishing)
        {
            return
        }

        // The observer and the config listener are registered on each start and removed in onStop.
        // A stopped activity therefore neither refreshes nor reacts to config loads.
        PreferencesManager.userSessionObserver.observe(this, userSessionObserver)
        AppConfig.addAppConfigListener(remoteObserver)

        // Schedules the permission check 5 seconds after each start. onStop cancels it if the
        // activity stops sooner.
        handler.postDelayed(firstTimerPermissionCheckRunnable, 5_000L)
    }

    override fun onStop()
    {
        handler.removeCallbacks(firstTimerPermissionCheckRunnable)

        PreferencesManager.userSessionObserver.removeObserver(userSessionObserver)
        AppConfig.removeAppConfigListener(remoteObserver)

        super.onStop()
    }

    override fun onResume()
    {
        super.onResume()

        if (isFinishing)
        {
            return
        }

        // Passing false lets the check act: when a session refresh or splash is pending, the
        // content is replaced by the splash.
        checkAndHandleNeedRestart(false)
    }

    override fun onPause()
    {
        super.onPause()
    }
    //endregion

    //----------------------------------------------------------------------------------------------
    private fun updateSearch(filter: String?)
    {
        // A null filter changes nothing. The trimmed query goes to the program search in
        // DataSelector as is, and to the on-demand search parameters after
        // Helper.mangleSearchString.
        filter?.also { query ->
            DataSelector.updateSearch(null, query.trim())
            OnDemandOverseer.setSearchParams(Helper.mangleSearchString(query.trim(), false))
        }
    }

    /**
     * The more and close buttons exclude each other, so showing one hides the other. The nested
     * call passes false and never calls back. Visibility is written only when it changes, and
     * hidden means GONE.
     */
    fun showNavTopMainMoreBtn(show: Boolean)
    {
        _binding?.also { binding ->
            binding.navigationTopMain?.apply navigationTopMain@{
                navigationTopMainBtnMore?.also { icon ->
                    val visibility = if (show) View.VISIBLE else View.GONE

                    if (visibility != icon.visibility) {
                        icon.visibility = visibility
                    }
                }
            }
        }

        if (show) {
            showNavTopMainCloseBtn(false)
        }
    }

    fun showNavTopMainCloseBtn(show: Boolean)
    {
        _binding?.also { binding ->
            binding.navigationTopMain?.apply navigationTopMain@{
                navigationTopMainBtnClose?.also { icon ->
                    val visibility = if (show) View.VISIBLE else View.GONE

                    if (visibility != icon.visibility) {
                        icon.visibility = visibility
                    }
                }
            }
        }

        if (show) {
            showNavTopMainMoreBtn(false)
        }
    }

    /**
     * The add button is independent of the more and close buttons and is only switched between
     * VISIBLE and GONE when its state differs.
     */
    fun showNavTopMainAddBtn(show: Boolean)
    {
        _binding?.also { binding ->
            binding.navigationTopMain?.apply navigationTopMain@{
                navigationTopMainBtnAdd?.also { icon ->
                    val visibility = if (show) View.VISIBLE else View.GONE

                    if (visibility != icon.visibility) {
                        icon.visibility = visibility
                    }
                }
            }
        }
    }

    /**
     * Returns true when a restart through the splash is needed. With checkOnly true it only
     * reports. With false it also clears the back stack and puts a splash into the main container
     * unless one is already there. A finishing activity, no pending refresh or splash, or a saved
     * fragment state returns false; the last case avoids a commit after state saving, which the
     * fragment manager rejects with an exception.
     */
    private fun checkAndHandleNeedRestart(checkOnly: Boolean = true): Boolean
    {
        if (isFinishing) {
            return false
        }

        if (!Session.isSessionRefreshRequired && !AppManager.needsSplashFirst()) {
            return false
        }

        if (checkOnly) {
            return true
        }

        if (supportFragmentManager.isStateSaved) {
            return false
        }

        // The back stack is cleared before the splash goes in, so back navigation cannot reach
        // earlier screens behind it.
        FragmentHelper.popAllBackStackEntries(supportFragmentManager)

        if (supportFragmentManager.findFragmentById(R.id.main) !is FragmentSplash) {
            supportFragmentManager.beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
                .replace(R.id.main, FragmentSplash.newInstance(), "FragmentSplash")
                .commit()
        }

        return true
    }

    /**
     * Back is handled in this order: consent form, open navigation drawer, the player's own back
     * handling, nested fragment back stacks, and only then the platform default. Each step that
     * consumes the press ends the method.
     */
    @Deprecated("")
    override fun onBackPressed()
    {
        if (hideCmp()) {
            return
        }

        drawerLayout?.also { drawerLayout ->
            navigationDrawer?.also { navigationDrawer ->
                if (drawerLayout.isDrawerOpen(navigationDrawer)) {
                    drawerLayout.closeDrawer(navigationDrawer)
                    return
                }
            }
        }

        if (BitmovinPlayerFactory.handleBackPress()) {
            return
        }

        if (popBackStackImmediateRecursive()) {
            return
        }

        super.onBackPressed()
    }

    fun toggleNavigationDrawer()
    {
        drawerLayout?.also { drawerLayout ->
            navigationDrawer?.also { navigationDrawer ->
                if (drawerLayout.isDrawerOpen(navigationDrawer)) {
                    drawerLayout.closeDrawer(navigationDrawer)
                } else {
                    drawerLayout.openDrawer(navigationDrawer)
                }
            }
        }
    }

    /**
     * A call from another thread is re-posted to the UI thread and handled there. On the UI
     * thread, focus moves to the parkFocus view through requestFocusFromTouch.
     */
    fun parkFocus()
    {
        if (Thread.currentThread() != mainLooper.thread) {
            runOnUiThread { parkFocus() }
        } else {
            _binding?.parkFocus?.also { parkFocus ->
                parkFocus.requestFocusFromTouch()
            }
        }
    }

    /**
     * Called when a DrawerView opens or closes. Genre and channel drawers update the selection of
     * their navigation items, and the on-demand filter drawer notifies its fragment on close. Any
     * other drawer id throws. Afterwards focus is parked, the keyboard hidden and the current main
     * fragment told about the change.
     */
    fun onDrawerStateChanged(view: DrawerView, isDrawerOpen: Boolean)
    {
        when (view.id)
        {
            R.id.drawer_channel_groups_drawer -> { }
            R.id.drawer_genres_drawer -> setGenreNavigationItemSelected(isDrawerOpen)
            R.id.drawer_multi_genres_drawer -> setGenreNavigationItemSelected(isDrawerOpen, true)
            R.id.drawer_channels_drawer -> setChannelNavigationItemSelected(isDrawerOpen)
            R.id.drawer_on_demand_filter_drawer ->
            {
                // Only on close: the on-demand drawer fragment, found by its string-resource tag,
                // gets onCloseDrawer. A missing fragment is skipped by the safe cast.
                if (!isDrawerOpen) {
                    (supportFragmentManager.findFragmentByTag(getString(R.string.fragment_drawer_on_demand_tag)) as? FragmentDrawerOnDemand)?.onCloseDrawer()
                }
            }
            else -> throw(IllegalStateException("Missing impl for drawerView view = " + view::class.java.name))
        }

        parkFocus()
        SoftInputUtil.hideSoftKeyboard(view)

        (FragmentHelper.getCurrentFragmentMain(supportFragmentManager) as? AbstractFragment)?.onDrawerStateChanged(view, isDrawerOpen)
    }

    /**
     * Closes every floating panel except exception: both side drawers, the navigation drawer, the
     * consent form and an open date-time picker. The current main fragment then hides its own
     * floating views. A drawer passed as exception stays untouched, so the caller can open or
     * toggle it afterwards.
     */
    fun hideFloating(exception: View? = null)
    {
        _binding?.also { binding ->
            binding.drawerChannelGroupsDrawer?.also { drawerLayout ->
                if ((exception != drawerLayout) && (drawerLayout.isDrawerOpen)) {
                    drawerLayout.closeDrawer()
                }
            }
        }

        _binding?.also { binding ->
            binding.drawerOnDemandFilterDrawer?.also { drawerLayout ->
                if ((exception != drawerLayout) && (drawerLayout.isDrawerOpen)) {
                    drawerLayout.closeDrawer()
                }
            }
        }

        _binding?.also { binding ->
            binding.navigationDrawer?.root?.also { navigationDrawer ->
                if ((exception != navigationDrawer)) {
                    _binding?.drawerLayout?.also { drawerLayout ->
                        if (drawerLayout.isDrawerOpen(navigationDrawer)) {
                            _binding?.drawerLayout?.closeDrawer(navigationDrawer)
                        }
                    }
                }
            }
        }

        hideCmp()

        if (FragmentDialogDateTimePicker.hasInstance(supportFragmentManager))
        {
            FragmentDialogDateTimePicker.closeInstance(supportFragmentManager)
        }

        (FragmentHelper.getCurrentFragmentMain(supportFragmentManager) as? AbstractFragment)?.also { fragment ->
            fragment.onHideFloating(exception)
        }
    }

    /**
     * -1 marks no item and is ignored. Any other id opens details with a list holding only that
     * id.
     */
    fun onShowDetailForViewableById(id: Long, type: Int)
    {
        if (isFinishing)
        {
            return
        }

        if (id == -1L)
        {
            return
        }

        onShowDetails(mutableListOf(id), id, type)
    }

    /**
     * Opens the detail page for id, and the caller's list is changed: an empty ids gets id added.
     * For programs the list also goes to DataSelector.updateDetail unless noDataSelectorUpdate is
     * set. The page replaces the main content and is added to the back stack under the name
     * FragmentProgramDetail, so back returns to the screen before it.
     */
    fun onShowDetails(ids: MutableList<Long>, id: Long, type: Int, noDataSelectorUpdate: Boolean = false)
    {
        if (isFinishing)
        {
            return
        }

        if (FragmentProgramDetail.TYPE_PROGRAM == type) {
            // only broadcast ids below the unused broadcast id are shown
            if (Database.getUnusedBroadcastId() <= id) {
                return
            }
        }

        // Committing after the state is saved would throw, so the request is dropped.
        if (supportFragmentManager.isStateSaved)
        {
            return
        }

        hideFloating()

        if (ids.isEmpty()) {
            ids.add(id)
        }

        if ((FragmentProgramDetail.TYPE_PROGRAM == type) && !noDataSelectorUpdate)
        {
            DataSelector.updateDetail(ids, id, true)
        }

        supportFragmentManager.beginTransaction()
            .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
            .replace(R.id.main, FragmentProgramDetail.newInstance(ids, id, type), "FragmentProgramDetail")
            .addToBackStack("FragmentProgramDetail")
            .commit()
    }

    /**
     * Only a forced load refreshes the screen. A non-forced success does nothing.
     */
    private fun onRemoteConfigLoadSuccess(forced: Boolean)
    {
        if (forced)
        {
            doRefresh()
        }
    }

    /**
     * View ids that no ScreenType maps to are ignored.
     */
    fun onNavigationItemClicked(viewId: Int, preventBackStackEntry: Boolean = false, clearDetailsFromBackStack: Boolean = true)
    {
        val screenType = ScreenType.getScreenTypeById(viewId) ?: return

        this.onNavigationItemClicked(screenType, preventBackStackEntry, clearDetailsFromBackStack)
    }

    /**
     * Most screen types replace the main container with a new fragment unless that fragment type
     * is already showing. Web pages, consent settings and the text-size and theme dialogs open
     * directly and return early. Login turns into logout when a session exists, profile turns into
     * login without one, and an unlisted type throws. The block after the when decides whether the
     * new screen becomes the root or stacks on it.
     */
    fun onNavigationItemClicked(screenType: ScreenType, preventBackStackEntry: Boolean = false, clearDetailsFromBackStack: Boolean = true)
    {
        if (ScreenType.NONE == screenType)
        {
            return
        }

        // An open navigation drawer is closed 50 ms later through a post on the drawer view, so
        // the close runs after this method has returned.
        drawerLayout?.also { drawerLayout ->
            navigationDrawer?.also { navigationDrawer ->
                if (drawerLayout.isDrawerOpen(navigationDrawer))
                {
                    drawerLayout.postDelayed({ drawerLayout.closeDrawer(navigationDrawer) }, 50L)
                }
            }
        }

        if (supportFragmentManager.isStateSaved)
        {
            return
        }

        // The current fragment may claim the click. A true result stops navigation here.
        val currentFragment = FragmentHelper.getCurrentFragmentMain(supportFragmentManager)
        if (currentFragment is AbstractFragment && currentFragment.interceptOnNavigationItemClicked(screenType))
        {
            return
        }

        // Floating panels close, but the navigation drawer is passed as the exception, so the
        // delayed close above is the only one it gets.
        hideFloating(navigationDrawer)

        // fragmentTag starts as FragmentSettings. SETTINGS and SUBSCRIPTION leave it unchanged, so
        // both record their back-stack entry under that name. backStackId stays -1 while the back
        // stack is empty. fragmentTransaction stays null in branches that build none.
        var fragment: androidx.fragment.app.Fragment? = null
        var fragmentTag: String? = "FragmentSettings"
        var backStackId = -1
        var fragmentTransaction: FragmentTransaction? = null

        when (screenType)
        {
            ScreenType.PROGRAM ->
            {
                if (currentFragment is FragmentProgramHandler)
                {
                    return
                }

                if (supportFragmentManager.backStackEntryCount > 0)
                {
                    // This is the id of the bottom-most back-stack entry. Popping it inclusively
                    // further down empties the whole back stack, so only the root screen stays
                    // beneath the new one.
                    backStackId = supportFragmentManager.getBackStackEntryAt(0).id
                }

                fragmentTag = "FragmentProgramHandler"

                // An existing FragmentProgramHandler is not recreated. No transaction is built,
                // and only the back-stack handling below runs.
                if (null == supportFragmentManager.findFragmentByTag(fragmentTag))
                {
                    fragment = FragmentProgramHandler.newInstance()

                    fragmentTransaction = supportFragmentManager.beginTransaction()
                        .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
                        .replace(R.id.main, fragment, fragmentTag)
                }
            }

            ScreenType.TV_PLANER ->
            {
                if (currentFragment is FragmentTVPlaner)
                {
                    return
                }

                if (supportFragmentManager.backStackEntryCount > 0)
                {
                    backStackId = supportFragmentManager.getBackStackEntryAt(0).id
                }

                fragment = FragmentTVPlaner.newInstance()
                fragmentTag = "FragmentTVPlaner"

                fragmentTransaction = supportFragmentManager.beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
                    .replace(R.id.main, fragment, fragmentTag)
            }

            ScreenType.ON_DEMAND ->
            {
                if (currentFragment is FragmentOnDemandListing)
                {
                    return
                }

                if (supportFragmentManager.backStackEntryCount > 0)
                {
                    backStackId = supportFragmentManager.getBackStackEntryAt(0).id
                }

                fragment = FragmentOnDemandListing.newInstance()
                fragmentTag = "FragmentOnDemandListing"

                fragmentTransaction = supportFragmentManager.beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
                    .replace(R.id.main, fragment, fragmentTag)
            }

            ScreenType.ON_DEMAND_REMEMBER ->
            {
                if (currentFragment is FragmentOnDemandRemember)
                {
                    return
                }

                if (supportFragmentManager.backStackEntryCount > 0)
                {
                    backStackId = supportFragmentManager.getBackStackEntryAt(0).id
                }

                fragment = FragmentOnDemandRemember.newInstance()
                fragmentTag = "FragmentOnDemandRemember"

                fragmentTransaction = supportFragmentManager.beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
                    .replace(R.id.main, fragment, fragmentTag)
            }

            ScreenType.HIGHLIGHTS ->
            {
                if (currentFragment is FragmentHighlights)
                {
                    return
                }

                if (supportFragmentManager.backStackEntryCount > 0)
                {
                    backStackId = supportFragmentManager.getBackStackEntryAt(0).id
                }

                fragment = FragmentHighlights.newInstance()
                fragmentTag = "FragmentHighlights"

                fragmentTransaction = supportFragmentManager.beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
                    .replace(R.id.main, fragment, fragmentTag)
            }

            ScreenType.SEARCH_RESULT ->
            {
                if (currentFragment is FragmentProgramSearchResult)
                {
                    return
                }

                if (supportFragmentManager.backStackEntryCount > 0)
                {
                    backStackId = supportFragmentManager.getBackStackEntryAt(0).id
                }

                fragment = FragmentProgramSearchResult.newInstance()
                fragmentTag = "FragmentProgramSearch"

                fragmentTransaction = supportFragmentManager.beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
                    .replace(R.id.main, fragment, fragmentTag)
            }

            ScreenType.ON_DEMAND_SEARCH_RESULT ->
            {
                if (currentFragment is FragmentOnDemandSearchResult)
                {
                    return
                }

                if (supportFragmentManager.backStackEntryCount > 0)
                {
                    backStackId = supportFragmentManager.getBackStackEntryAt(0).id
                }

                fragment = FragmentOnDemandSearchResult.newInstance()
                fragmentTag = "FragmentOnDemandSearchResult"

                fragmentTransaction = supportFragmentManager.beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
                    .replace(R.id.main, fragment, fragmentTag)
            }

            ScreenType.SETTINGS ->
            {
                if (currentFragment is FragmentSettings)
                {
                    return
                }

                if (supportFragmentManager.backStackEntryCount > 0)
                {
                    backStackId = supportFragmentManager.getBackStackEntryAt(0).id
                }

                fragment = FragmentSettings.newInstance()

                fragmentTransaction = supportFragmentManager.beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
                    .replace(R.id.main, fragment, fragmentTag)
            }

            ScreenType.LOGIN ->
            {
                // With a user session the login item acts as logout. The session is ended, and no
                // screen changes here.
                if (Session.hasUserSession())
                {
                    doLogout()
                    return
                }

                if (currentFragment is FragmentLogin)
                {
                    return
                }

                if (supportFragmentManager.backStackEntryCount > 0)
                {
                    backStackId = supportFragmentManager.getBackStackEntryAt(0).id
                }

                fragment = FragmentLogin.newInstance()
                fragmentTag = "FragmentLogin"

                fragmentTransaction = supportFragmentManager.beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
                    .replace(R.id.main, fragment, fragmentTag)
            }

            ScreenType.AGB ->
            {
                showAGB()
                return
            }

            ScreenType.PRIVACY ->
            {
                showPrivacy()
                return
            }

            ScreenType.QUIZ_DISCLAIMER ->
            {
                showQuizDisclaimer()
                return
            }

            ScreenType.IMPRINT ->
            {
                showImprint()
                return
            }

            ScreenType.CONTACT ->
            {
                showContact()
                return
            }

            ScreenType.PRIVACY_SETTINGS ->
            {
                showPrivacySettings()
                return
            }

            ScreenType.PROFILE ->
            {
                // Without a session the profile request becomes a login request.
                // preventBackStackEntry is forwarded, and clearDetailsFromBackStack falls back to
                // its default.
                if (!Session.hasUserSession())
                {
                    onNavigationItemClicked(ScreenType.LOGIN, preventBackStackEntry)
                    return
                }

                if (currentFragment is FragmentProfile)
                {
                    return
                }

                if (supportFragmentManager.backStackEntryCount > 0)
                {
                    backStackId = supportFragmentManager.getBackStackEntryAt(0).id
                }

                fragment = FragmentProfile.newInstance()
                fragmentTag = "FragmentProfile"

                fragmentTransaction = supportFragmentManager.beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
                    .replace(R.id.main, fragment, fragmentTag)
            }

            ScreenType.MY_CHANNELS ->
            {
                if (currentFragment is FragmentUserChannelHandler)
                {
                    return
                }

                if (supportFragmentManager.backStackEntryCount > 0)
                {
                    backStackId = supportFragmentManager.getBackStackEntryAt(0).id
                }

                fragment = FragmentUserChannelHandler.newInstance()
                fragmentTag = "FragmentUserChannelHandler"

                fragmentTransaction = supportFragmentManager.beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
                    .replace(R.id.main, fragment, fragmentTag)
            }

            ScreenType.QUIZZES ->
            {
                if (currentFragment is FragmentQuizList)
                {
                    return
                }

                if (supportFragmentManager.backStackEntryCount > 0)
                {
                    backStackId = supportFragmentManager.getBackStackEntryAt(0).id
                }

                fragment = FragmentQuizList.newInstance()
                fragmentTag = "FragmentQuizList"

                fragmentTransaction = supportFragmentManager.beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
                    .replace(R.id.main, fragment, fragmentTag)
            }

            ScreenType.START_SCREEN ->
            {
                if (currentFragment is FragmentStartScreen)
                {
                    return
                }

                if (supportFragmentManager.backStackEntryCount > 0)
                {
                    backStackId = supportFragmentManager.getBackStackEntryAt(0).id
                }

                fragment = FragmentStartScreen.newInstance()
                fragmentTag = "FragmentStartScreen"

                fragmentTransaction = supportFragmentManager.beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
                    .replace(R.id.main, fragment, fragmentTag)
            }

            ScreenType.INFO ->
            {
                if (currentFragment is FragmentInformation)
                {
                    return
                }

                if (supportFragmentManager.backStackEntryCount > 0)
                {
                    backStackId = supportFragmentManager.getBackStackEntryAt(0).id
                }

                fragment = FragmentInformation.newInstance()
                fragmentTag = "FragmentInformation"

                fragmentTransaction = supportFragmentManager.beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
                    .replace(R.id.main, fragment, fragmentTag)
            }

            ScreenType.SUBSCRIPTION ->
            {
                if (currentFragment is FragmentSubscription)
                {
                    return
                }

                if (supportFragmentManager.backStackEntryCount > 0)
                {
                    backStackId = supportFragmentManager.getBackStackEntryAt(0).id
                }

                fragment = FragmentSubscription.newInstance()

                // The fragment tag is FragmentSettings, and the unchanged fragmentTag also names
                // the back-stack entry.
                fragmentTransaction = supportFragmentManager.beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
                    .replace(R.id.main, fragment, "FragmentSettings")
            }

            ScreenType.FONT_SIZE ->
            {
                // Each dialog opens only once. A second request while one exists is ignored, and
                // no back-stack handling follows.
                if (FragmentDialogTextSize.hasInstance(supportFragmentManager))
                {
                    return
                }

                FragmentDialogTextSize.show(supportFragmentManager)
                return
            }

            ScreenType.THEME_COLOR ->
            {
                if (FragmentDialogTheme.hasInstance(supportFragmentManager))
                {
                    return
                }

                FragmentDialogTheme.show(supportFragmentManager)
                return
            }

            else -> throw(IllegalStateException("Unknown ScreenType found, type = " + screenType.text))
        }

        // preventBackStackEntry clears the whole back stack and commits without an entry, so the
        // new screen becomes the root. Otherwise the stack is emptied down to its first entry when
        // clearDetailsFromBackStack is set, and the transaction is recorded under its tag. For
        // example, with two detail pages stacked and default flags, choosing HIGHLIGHTS pops both
        // and then adds one entry named FragmentHighlights.
        if (preventBackStackEntry)
        {
            FragmentHelper.popAllBackStackEntries(supportFragmentManager)
        }
        else
        {
            if (clearDetailsFromBackStack && (backStackId >= 0))
            {
                supportFragmentManager.popBackStack(backStackId, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            }

            if ((null != fragmentTransaction) && !fragmentTag.isNullOrBlank())
            {
                fragmentTransaction.addToBackStack(fragmentTag)
            }
        }

        // fragmentTransaction is null in the PROGRAM case when the handler fragment already
        // exists. Only the back-stack changes then apply.
        fragmentTransaction?.commit()
    }

    /**
     * Sets the selected state of the drawer item whose id equals screenType.id. With
     * unselectAllOthers, every other item is cleared. Without it, the return inside the inline
     * forEach leaves the whole method at the match and other items keep their state. When the loop
     * runs to its end, the current main fragment is told about the selection.
     */
    fun setNavigationItemSelected(screenType: ScreenType, selected: Boolean = true, unselectAllOthers: Boolean = true)
    {
        _binding?.also { binding ->
            binding.navigationDrawer?.also { inner ->
                inner.navigationDrawerItemContainer?.also { navigationDrawerItemContainer ->
                    navigationDrawerItemContainer.forEach { view ->
                        view?.also { view ->
                            when (view.id)
                            {
                                screenType.id ->
                                {
                                    view.isSelected = selected

                                    if (!unselectAllOthers) {
                                        return
                                    }
                                }

                                else ->
                                {
                                    if (unselectAllOthers) {
                                        view.isSelected = false
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        (FragmentHelper.getCurrentFragmentMain(supportFragmentManager) as? AbstractFragment)?.onNavigationItemSelected(screenType, selected, unselectAllOthers)
    }

    /**
     * The channels item is selected when forced, while the channel-groups drawer is open, or while
     * DataSelector holds a channel id other than -1. Other items are left as they are.
     */
    fun setChannelNavigationItemSelected(forceSelected: Boolean = false)
    {
        val channelGroupsDrawerOpen = _binding?.drawerChannelGroupsDrawer?.isDrawerOpen ?: false
        val channelFilterActive = DataSelector.selectedChannelId != -1

        if (forceSelected || channelGroupsDrawerOpen || channelFilterActive)
        {
            setNavigationItemSelected(ScreenType.CHANNELS, true, false)
        }
        else
        {
            setNavigationItemSelected(ScreenType.CHANNELS, false, false)
        }
    }

    /**
     * A genre id other than -2 and -1 counts as an active basic filter. A non-empty multi-genre
     * list counts only when the multi drawer is the caller. For example, selectedGenreId 5 selects
     * the item even with the drawer closed, while -1 with an empty list deselects it.
     */
    fun setGenreNavigationItemSelected(genresDrawerOpen: Boolean = false, genresDrawerTypeMulti: Boolean = false)
    {
        val isBasicGenreFilterActive = DataSelector.selectedGenreId != -2 && DataSelector.selectedGenreId != -1
        val isMultiGenreFilterActive = genresDrawerTypeMulti && DataSelector.multiGenreList.isNotEmpty()

        if (genresDrawerOpen || isBasicGenreFilterActive || isMultiGenreFilterActive)
        {
            setNavigationItemSelected(ScreenType.GENRES, true, false)
        }
        else
        {
            setNavigationItemSelected(ScreenType.GENRES, false, false)
        }
    }

    /**
     * Opens the remember dialog for a broadcast or on-demand item, one at a time. A broadcast that
     * has started and is not yet remembered gets no dialog. A remembered one opens with
     * DontRemember preselected, and others open with the manager's current remember type.
     * On-demand items preselect DontRemember when already watched, otherwise
     * RememberWithNotificationAtBegin. Other viewable types leave dialog null, and nothing is
     * shown.
     */
    fun onRememberViewable(viewable: IViewableItem)
    {
        if (supportFragmentManager.isStateSaved)
        {
            return
        }

        if (DialogRememberProgress.hasInstance(supportFragmentManager))
        {
            return
        }

        val fragmentTag = "DialogRememberProgress"

        var dialog: DialogRememberProgress? = null

        when (viewable)
        {
            is Broadcast ->
            {
                val broadcastStartTime = viewable.time
                // The remote clock is cut to the full minute and converted to seconds, then
                // compared with the start time in seconds. For example, at 20:15:42 the left side
                // is the value for 20:15:00, so a broadcast starting at 20:15:00 already counts as
                // past, and one starting at 20:16:00 does not.
                val broadcastIsInPast = TimeUtil.remoteCalendarInstance.apply { set(Calendar.MILLISECOND, 0); set(Calendar.SECOND, 0) }.timeInMillis / DateUtils.SECOND_IN_MILLIS >= broadcastStartTime.toLong()
                val broadcastAlreadyRemembered = WatchItemManager.isUserItemWatchingById(viewable.id)

                if (!broadcastIsInPast || broadcastAlreadyRemembered)
                {
                    dialog = DialogRememberProgress.newInstance(
                        viewable.id,
                        viewable.channelId,
                        if (broadcastAlreadyRemembered) RememberType.DontRemember.id else WatchItemManager.rememberType.id,
                        1
                    )
                } else {
                    return
                }
            }

            is OnDemandItem ->
            {
                dialog = DialogRememberProgress.newInstance(
                    viewable.id, 0,
                    if (OnDemandOverseer.hasOnDemandWatchItemById(viewable.id)) RememberType.DontRemember.id else RememberType.RememberWithNotificationAtBegin.id,
                    2
                )
            }
        }

        dialog?.also {
            // The listener removes itself on its first result, so each shown dialog is handled
            // once. A missing result defaults to FAILURE, and results are compared with
            // ModificationResult ordinals. ADDED or CHANGED for a broadcast can also bring up the
            // notifications-disabled hint.
            supportFragmentManager.setFragmentResultListener("DialogRememberProgress_KEY", this) { _, bundle ->
                supportFragmentManager.clearFragmentResultListener("DialogRememberProgress_KEY")

                val e = bundle.getInt("e", ModificationResult.FAILURE.ordinal)

                if (e == ModificationResult.FAILURE.ordinal)
                {
                    setShortMessage(getString(R.string.dialog_remember_progress_error_result))
                    return@setFragmentResultListener
                }

                if (e == ModificationResult.LIMIT_REACHED.ordinal)
                {
                    setShortMessage(getString(R.string.dialog_remember_progress_limit_reached))
                    return@setFragmentResultListener
                }

                if (e == ModificationResult.ADDED.ordinal)
                {
                    setShortMessage(getString(R.string.dialog_remember_progress_add_done))

                    if (viewable is Broadcast && shouldShowNotificationDisabledDialog())
                    {
                        showNotificationsDisabledDialog()
                    }
                }
                else if (e == ModificationResult.CHANGED.ordinal)
                {
                    setShortMessage(getString(R.string.dialog_remember_progress_changed_done))

                    if (viewable is Broadcast && shouldShowNotificationDisabledDialog())
                    {
                        showNotificationsDisabledDialog()
                    }
                }
                else if (e == ModificationResult.NOTHING.ordinal)
                {
                }
                else if (e == ModificationResult.REMOVED.ordinal)
                {
                    setShortMessage(getString(R.string.dialog_remember_progress_remove_done))
                }
            }

            it.show(supportFragmentManager, fragmentTag)
        }
    }

    fun onShareViewable(viewable: IViewableItem)
    {
        ShareHelper.doShareViewable(this, viewable)
    }

    fun onShowOfferItem(offerItem: OfferItem)
    {
        // Null or blank links are ignored. Any other link opens outside the app.
        offerItem.link?.takeIf { link -> link.isNotBlank() }?.also { link -> Helper.openLinkExternal(link) }
    }

    /**
     * Resets the program selection before the start-up screen opens. DataSelector gets the current
     * channel group id, or -3 without one, and the current time in seconds. The start-up screen
     * then opens as the back-stack root.
     */
    fun onShowFirstAppScreen()
    {
        DataSelector.updateProgram(0, -2, Session.getCurrentChannelGroup()?.getId() ?: -3, (System.currentTimeMillis() / DateUtils.SECOND_IN_MILLIS).toInt(), -1, Time.Now.ordinal)

        onNavigationItemClicked(getStartUpScreenType(), true)
    }

    /**
     * The stored name is compared with four localized resource strings. Any other value is
     * overwritten in the preferences with the program name, so the next call finds a valid entry,
     * and PROGRAM is returned.
     */
    fun getStartUpScreenType(): ScreenType
    {
        val context = ContextProvider.anyContext
        val startupScreenTypeName = PreferencesManager.getStartupScreenTypeName()

        if (startupScreenTypeName == context.getString(R.string.screenTypeProgram))
        {
            return ScreenType.PROGRAM
        }
        else if (startupScreenTypeName == context.getString(R.string.screenTypeTV_Planer))
        {
            return ScreenType.TV_PLANER
        }
        else if (startupScreenTypeName == context.getString(R.string.screenTypeHighlights))
        {
            return ScreenType.HIGHLIGHTS
        }
        else if (startupScreenTypeName == context.getString(R.string.screenTypeOnDemand))
        {
            return ScreenType.ON_DEMAND
        }
        else
        {
            PreferencesManager.setStartupScreenTypeName(context.getString(R.string.screenTypeProgram))

            return ScreenType.PROGRAM
        }
    }

    /**
     * Returns a new fragment for the start-up screen type, falling back to the program handler for
     * any other type.
     */
    fun getStartUpFragment(): AbstractFragment
    {
        return when (getStartUpScreenType())
        {
            ScreenType.PROGRAM -> FragmentProgramHandler.newInstance()
            ScreenType.TV_PLANER -> FragmentTVPlaner.newInstance()
            ScreenType.HIGHLIGHTS -> FragmentHighlights.newInstance()
            ScreenType.ON_DEMAND -> FragmentOnDemandListing.newInstance()
            else -> FragmentProgramHandler.newInstance()
        }
    }

    /**
     * Visibility is written only when it differs from the requested state, and hidden means GONE.
     */
    fun showNavigationTopMain(show: Boolean = true)
    {
        _binding?.also { binding ->
            binding.navigationTopMain?.also { inner ->
                inner.root?.also { root ->
                    if (((root.visibility == View.VISIBLE) && !show) || ((root.visibility != View.VISIBLE) && show)) {
                        root.visibility = if (show) View.VISIBLE else View.GONE
                    }
                }
            }
        }
    }

    /**
     * The title text is set, and the view is hidden when the title is null or blank, so an empty
     * title takes no space. setSecondaryTitle follows the same rule.
     */
    fun setPrimaryTitle(primaryTitle: CharSequence?)
    {
        _binding?.also { binding ->
            binding.navigationTopMain?.also { inner ->
                inner.navigationTopMainTitlePrimary?.also { textView ->
                    textView.text = primaryTitle
                }
            }
        }

        _binding?.also { binding ->
            binding.navigationTopMain?.also { inner ->
                inner.navigationTopMainTitlePrimary?.also { textView ->
                    textView.visibility = if (primaryTitle.isNullOrBlank()) View.GONE else View.VISIBLE
                }
            }
        }
    }

    fun setSecondaryTitle(secondaryTitle: CharSequence?)
    {
        _binding?.also { binding ->
            binding.navigationTopMain?.also { inner ->
                inner.navigationTopMainTitleSecondary?.also { textView ->
                    textView.text = secondaryTitle
                }
            }
        }

        _binding?.also { binding ->
            binding.navigationTopMain?.also { inner ->
                inner.navigationTopMainTitleSecondary?.also { textView ->
                    textView.visibility = if (secondaryTitle.isNullOrBlank()) View.GONE else View.VISIBLE
                }
            }
        }
    }

    /**
     * millis are cleaned into seconds by TimeUtil and written to DataSelector with the
     * OtherDateTime hint. A toast then shows the time as TimeUtil formats it. Unlike
     * setTime(Time), this does not call hideSecondPaneDetails.
     */
    fun setTime(millis: Long)
    {
        val time = TimeUtil.getTimeInSecondsCleaned(millis)

        DataSelector.updateProgram(0, 0, 0, time, -1, Time.OtherDateTime.ordinal)
        setShortMessage(getString(R.string.textShortMessageDateSelected, TimeUtil.formatDayTimeByTimeHint(this@ActivityCore, time)))
    }

    /**
     * Each preset writes to DataSelector and is confirmed with a toast. OtherDateTime opens the
     * picker instead and returns before hideSecondPaneDetails. Unlisted presets throw.
     */
    fun setTime(selectTime: Time)
    {
        when (selectTime)
        {
            Time.FullTime ->
            {
                DataSelector.updateProgram(0, 0, 0, 0, 0, 0, 0, 12)

                setShortMessage(getString(R.string.textShortMessageTimeSelected, selectTime.toString()))
            }

            Time.Now ->
            {
                DataSelector.updateProgram(0, 0, 0, -1, -1, selectTime.ordinal, 0, 1)

                setShortMessage(getString(R.string.textShortMessageTimeSelected, selectTime.toString()))
            }

            Time.PrimeTime ->
            {
                // Prime time keeps the date held by Helper.CALENDAR and sets the clock to
                // 20:15:00.000. The epoch milliseconds are divided by 1000 into seconds. For
                // example, a calendar holding a day at 09:12 yields that day at 20:15:00. Night
                // time does the same with 22:00.
                val calendar = Helper.CALENDAR
                calendar.set(Calendar.HOUR_OF_DAY, 20)
                calendar.set(Calendar.MINUTE, 15)
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MILLISECOND, 0)

                DataSelector.updateProgram(0, 0, 0, (calendar.timeInMillis / DateUtils.SECOND_IN_MILLIS).toInt(), -1, selectTime.ordinal)

                setShortMessage(getString(R.string.textShortMessageTimeSelected, selectTime.toString()))
            }

            Time.NightTime ->
            {
                val calendar = Helper.CALENDAR
                calendar.set(Calendar.HOUR_OF_DAY, 22)
                calendar.set(Calendar.MINUTE, 0)
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MILLISECOND, 0)

                DataSelector.updateProgram(0, 0, 0, (calendar.timeInMillis / DateUtils.SECOND_IN_MILLIS).toInt(), -1, selectTime.ordinal)

                setShortMessage(getString(R.string.textShortMessageTimeSelected, selectTime.toString()))
            }

            Time.Tomorrow ->
            {
                // Day offsets keep the hour and minute, add the days, and zero the seconds and
                // milliseconds. For example, 14:37:55 becomes 14:37:00 one day later for Tomorrow,
                // two days later for DayAfterTomorrow and one day earlier for Yesterday.
                val calendar = Helper.CALENDAR
                calendar.add(Calendar.DAY_OF_YEAR, 1)
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MILLISECOND, 0)

                DataSelector.updateProgram(0, 0, 0, (calendar.timeInMillis / DateUtils.SECOND_IN_MILLIS).toInt(), -1, selectTime.ordinal)

                setShortMessage(getString(R.string.textShortMessageTimeSelected, selectTime.toString()))
            }

            Time.DayAfterTomorrow ->
            {
                val calendar = Helper.CALENDAR
                calendar.add(Calendar.DAY_OF_YEAR, 2)
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MILLISECOND, 0)

                DataSelector.updateProgram(0, 0, 0, (calendar.timeInMillis / DateUtils.SECOND_IN_MILLIS).toInt(), -1, selectTime.ordinal)

                setShortMessage(getString(R.string.textShortMessageTimeSelected, selectTime.toString()))
            }

            Time.Yesterday ->
            {
                val calendar = Helper.CALENDAR
                calendar.add(Calendar.DAY_OF_YEAR, -1)
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MILLISECOND, 0)

                DataSelector.updateProgram(0, 0, 0, (calendar.timeInMillis / DateUtils.SECOND_IN_MILLIS).toInt(), -1, selectTime.ordinal)

                setShortMessage(getString(R.string.textShortMessageTimeSelected, selectTime.toString()))
            }

            Time.OtherDateTime ->
            {
                showDateTimePicker()
                return
            }

            else -> throw(IllegalStateException("Missing impl of setTime with time = " + selectTime.ordinal))
        }

        hideSecondPaneDetails()
    }

    /**
     * Only these five time views are mapped; any other view id throws.
     */
    fun onTimeClicked(viewId: Int)
    {
        val time = when (viewId)
        {
            R.id.timeFullTime -> Time.FullTime
            R.id.timeNightTime -> Time.NightTime
            R.id.timeNow -> Time.Now
            R.id.timeOtherDateTime -> Time.OtherDateTime
            R.id.timePrimeTime -> Time.PrimeTime
            else -> throw(IllegalStateException("Missing time impl for time = " + viewId))
        }

        setTime(time)
    }

    /**
     * Nothing opens once the state is saved. The result listener clears itself on its first
     * result. Bundle key a holds seconds, and only values above zero are applied; they pass
     * through the calendar as milliseconds and go back to DataSelector as seconds.
     */
    private fun showDateTimePicker()
    {
        if (!supportFragmentManager.isStateSaved)
        {
            supportFragmentManager.setFragmentResultListener(FragmentDialogDateTimePicker.REQUEST_CODE, this) { requestKey, bundle ->
                supportFragmentManager.clearFragmentResultListener(requestKey)

                bundle.getInt("a", -1).takeIf { time -> time > 0 }?.also { originalTime ->
                    val calendar = Helper.CALENDAR
                    calendar.setTimeInMillis(originalTime * DateUtils.SECOND_IN_MILLIS)

                    DataSelector.updateProgram(0, 0, 0, (calendar.timeInMillis / DateUtils.SECOND_IN_MILLIS).toInt(), -1, Time.OtherDateTime.ordinal, 1)
                }
            }

            FragmentDialogDateTimePicker.showDateTimeDialog(supportFragmentManager, null)
        }
    }

    /**
     * All short messages are shown as toasts through Helper.
     */
    fun setShortMessage(message: String)
    {
        Helper.showToast(message)
    }

    /**
     * calendarSelected starts at time. calendarCurrent starts at DataSelector.selectedTime when
     * that is positive, or at the device clock otherwise. The hour and minute of calendarCurrent
     * are copied onto calendarSelected with seconds and milliseconds zeroed, and the result goes
     * through setTime(millis).
     */
    fun onCalendarDaySelected(time: Int)
    {
        val calendarSelected = Helper.CALENDAR
        calendarSelected.setTimeInMillis(time * DateUtils.SECOND_IN_MILLIS)

        val calendarCurrent = Helper.CALENDAR

        if (DataSelector.selectedTime > 0)
        {
            calendarCurrent.setTimeInMillis(DataSelector.selectedTime * DateUtils.SECOND_IN_MILLIS)
        }
        else
        {
            calendarCurrent.setTimeInMillis(System.currentTimeMillis())
        }

        calendarSelected.set(Calendar.HOUR_OF_DAY, calendarCurrent.get(Calendar.HOUR_OF_DAY))
        calendarSelected.set(Calendar.MINUTE, calendarCurrent.get(Calendar.MINUTE))
        calendarSelected.set(Calendar.SECOND, 0)
        calendarSelected.set(Calendar.MILLISECOND, 0)

        setTime(calendarSelected.timeInMillis)
    }

    fun onChannelGroupSelectedById(channelGroupId: Int)
    {
        val channelGroup = Session.getChannelGroupById(channelGroupId)
        onChannelGroupSelected(channelGroup)
    }

    /**
     * A null group only closes the floating panels. Otherwise the group id is stored as the topics
     * group. The time passed to DataSelector is -1 when the current hint is Now and Int.MIN_VALUE
     * for any other hint, and the channels item is then re-evaluated without forcing it.
     */
    fun onChannelGroupSelected(channelGroup: ChannelGroup?)
    {
        hideFloating()

        if (null != channelGroup)
        {
            val selectedTimeHint = DataSelector.selectedTimeHint

            PreferencesManager.setTvTopicsChannelGroupId(channelGroup.getId())

            val selectedTime =
                if ((Time.Now.ordinal == selectedTimeHint))
                    -1
                else
                    Int.MIN_VALUE

            DataSelector.updateProgram(-1, 0, channelGroup.getId(), selectedTime)

            setChannelNavigationItemSelected(false)

            setShortMessage(getString(R.string.textShortMessageChannelGroupSelected, channelGroup.nameClean))
        }
    }

    /**
     * A non-null channel becomes the DataSelector channel and is confirmed with a toast. In every
     * case the panels close, and the program screen opens unless it is already showing or the
     * state is saved.
     */
    fun onChannelSelected(channel: Channel?)
    {
        if (null != channel)
        {
            DataSelector.updateProgram(channel.id, 0, 0, 0, -1)

            setShortMessage(getString(R.string.textShortMessageChannelSelected, channel.nameClean))
        }

        hideFloating()

        if (!supportFragmentManager.isStateSaved && FragmentHelper.getCurrentFragmentMain(supportFragmentManager) !is FragmentProgramHandler)
        {
            onNavigationItemClicked(ScreenType.PROGRAM)
        }
    }

    fun onChannelSelectedById(channelId: Int)
    {
        val channel = Session.getChannelById(channelId)
        onChannelSelected(channel)
    }

    /**
     * Choosing the genre that is already selected clears it with -1, and any other genre is set.
     * For example, with genre 7 active, choosing 7 again unselects it and shows the unselect
     * toast. Afterwards the panels close, and the program screen opens if another screen is
     * showing.
     */
    private fun onGenreSelected(genre: Genre?)
    {
        if (null != genre)
        {
            if (DataSelector.selectedGenreId != genre.id)
            {
                DataSelector.updateProgram(0, genre.id, 0, 0, -1)

                setShortMessage(getString(R.string.textShortMessageGenreSelected, genre.getNameClean()))
            }
            else
            {
                DataSelector.updateProgram(0, -1, 0, 0, -1)

                setShortMessage(getString(R.string.textShortMessageGenreUnselected))
            }
        }

        hideFloating()

        if (!supportFragmentManager.isStateSaved && FragmentHelper.getCurrentFragmentMain(supportFragmentManager) !is FragmentProgramHandler)
        {
            onNavigationItemClicked(ScreenType.PROGRAM)
        }
    }

    fun onGenreSelectedById(genreId: Int)
    {
        val genre = Session.getGenreById(genreId)
        onGenreSelected(genre)
    }

    /**
     * The genre id is passed as the ninth argument of updateProgram with zeros elsewhere. No toast
     * is shown and no navigation follows.
     */
    fun onMultiGenreSelectedById(genreId: Int)
    {
        DataSelector.updateProgram(0, 0, 0, 0, 0, 0, 0, 0, genreId)
    }

    fun hideSecondPaneDetails()
    {
    }

    /**
     * The current main fragment must handle the close button and return true. If it does not, or
     * no AbstractFragment is showing, an IllegalStateException is thrown.
     */
    private fun onNavTopMainBtnCloseClicked()
    {
        val fragment = FragmentHelper.getCurrentFragmentMain(supportFragmentManager) as? AbstractFragment
        if (fragment?.interceptOnNavTopMainBtnCloseClicked() != true)
        {
            throw(IllegalStateException("Missing impl of onNavTopMainBtnCloseClicked in fragment"))
        }
    }

    /**
     * The add button has the same contract as the close button: an unhandled click throws.
     */
    private fun onNavTopMainBtnAddClicked()
    {
        val fragment = FragmentHelper.getCurrentFragmentMain(supportFragmentManager) as? AbstractFragment
        if (fragment?.interceptOnNavTopMainBtnAddClicked() != true)
        {
            throw(IllegalStateException("Missing impl of onNavTopMainBtnAddClicked in fragment"))
        }
    }

    /**
     * On the on-demand listing the more button toggles the filter drawer, and elsewhere the
     * channel-groups drawer. The chosen drawer is passed as the exception to hideFloating, so it
     * is not closed before being toggled.
     */
    private fun onNavTopMainBtnMoreClicked()
    {
        val currentFragment = FragmentHelper.getCurrentFragmentMain(supportFragmentManager)
        if (currentFragment is FragmentOnDemandListing)
        {
            hideFloating(_binding?.drawerOnDemandFilterDrawer)
            _binding?.drawerOnDemandFilterDrawer?.toggleDrawer()
        }
        else
        {
            hideFloating(_binding?.drawerChannelGroupsDrawer)
            _binding?.drawerChannelGroupsDrawer?.toggleDrawer()
        }
    }

    fun getTrailerFullscreenFrame(): ViewGroup?
    {
        // The container for full-screen trailers, which is null once the binding has been
        // released.
        return _binding?.frameTrailerFullscreen
    }

    fun closeDrawerChannelGroup()
    {
        _binding?.drawerChannelGroupsDrawer?.closeDrawer()
    }

    fun closeDrawerOnDemandFilter()
    {
        _binding?.drawerOnDemandFilterDrawer?.closeDrawer()
    }

    /**
     * KeyEventHandler gets each key first, and only keys it does not consume reach the platform.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean
    {
        return if (KeyEventHandler.handleOnKeyDown(keyCode, event))
        {
            true
        }
        else
        {
            super.onKeyDown(keyCode, event)
        }
    }

    //region Handle web clicks --------------------------------------------------------------------
    private fun showAGB()
    {
        // Each web page records a tracking content page and builds its address from the
        // user_agent_url_format resource, filled in with Locale.ENGLISH. The address is then
        // opened outside the app.
        TrackingManager.oewaContentPage("Service/Unternehmenskommunikation/Unternehmenskommunikation/portal.example", "AGB")

        val urlText = String.format(Locale.ENGLISH, getString(R.string.user_agent_url_format), getString(R.string.user_agent_uri_agb))

        Helper.openLinkExternal(urlText)
    }

    private fun showPrivacy()
    {
        TrackingManager.oewaContentPage("Service/Unternehmenskommunikation/Unternehmenskommunikation/portal.example", "Datenschutz")

        val urlText = String.format(Locale.ENGLISH, getString(R.string.user_agent_url_format), getString(R.string.user_agent_uri_privacy))

        Helper.openLinkExternal(urlText)
    }

    private fun showPrivacySettings()
    {
        // Privacy settings reopen the consent form through showCmp.
        showCmp()
    }

    private fun showImprint()
    {
        TrackingManager.oewaContentPage("Service/Unternehmenskommunikation/Unternehmenskommunikation/portal.example", "Impressum")

        val urlText = String.format(Locale.ENGLISH, getString(R.string.user_agent_url_format), getString(R.string.user_agent_uri_impressum))

        Helper.openLinkExternal(urlText)
    }

    private fun showQuizDisclaimer()
    {
        TrackingManager.oewaContentPage("Service/Unternehmenskommunikation/Unternehmenskommunikation/portal.example", "Quiz-Disclaimer")

        val urlText = String.format(Locale.ENGLISH, getString(R.string.user_agent_url_format), getString(R.string.url_quiz_disclaimer))

        Helper.openLinkExternal(urlText)
    }

    private fun showContact()
    {
        // Contact is tracked like the web pages but opens the contact form through Helper instead
        // of a URL.
        TrackingManager.oewaContentPage("Service/Unternehmenskommunikation/Unternehmenskommunikation/portal.example", "Kontakt")

        Helper.openContactForm()
    }
    //endregion

    //region Account handling ---------------------------------------------------------------------
    fun onLoginSubmit(username: String?, password: String?)
    {
        // The username is checked first, so with both fields blank only the username error shows.
        // Valid input opens the login progress dialog, which is skipped once the state is saved.
        if (username.isNullOrBlank())
        {
            Helper.showToast(getString(R.string.error_invalid_username))
        }
        else if (password.isNullOrBlank())
        {
            Helper.showToast(getString(R.string.error_invalid_password))
        }
        else
        {
            if (supportFragmentManager.isStateSaved)
            {
                return
            }

            DialogLoginProgress.show(supportFragmentManager, username, password)
        }
    }

    fun doLogout()
    {
        SessionHandler.doLogout()
    }

    fun onPasswordRecoveryClicked()
    {
        // The password recovery address is built from the same format resource as the web pages
        // but is not tracked.
        val urlText = String.format(Locale.ENGLISH, getString(R.string.user_agent_url_format), getString(R.string.url_lostpassword))

        Helper.openLinkExternal(urlText)
    }
    //endregion

    //region QuizDetail ---------------------------------------------------------------------------
    fun onShowQuizDetail(quizIdList: List<Int>, quizId: Int)
    {
        // Quiz details stack on the current screen. The tag built from quizId names both the
        // fragment and its back-stack entry, so back returns to the previous screen.
        if (isFinishing)
        {
            return
        }

        if (supportFragmentManager.isStateSaved)
        {
            return
        }

        hideFloating()

        supportFragmentManager.beginTransaction()
            .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
            .replace(R.id.main, FragmentQuizDetailPage.newInstance(quizId), FragmentQuizDetailPage.buildTag(quizId))
            .addToBackStack(FragmentQuizDetailPage.buildTag(quizId))
            .commit()
    }
    //endregion

    //region Show notification disabled hint ------------------------------------------------------
    private fun shouldShowNotificationDisabledDialog(): Boolean
    {
        // The hint appears only while notifications are disabled and fewer than three hints have
        // been shown. The counter is raised in showNotificationsDisabledDialog, so counts 0, 1 and
        // 2 allow it and 3 stops it.
        return !WatchItemManager.isNotificationEnabled(this)
                && (PreferencesManager.getDialogNotificationDisabledShowCount() < 3)
    }

    private fun showNotificationsDisabledDialog()
    {
        if (isFinishing)
        {
            return
        }

        if (supportFragmentManager.isStateSaved)
        {
            return
        }

        // An existing instance blocks a second one, and the counter is raised only when a dialog
        // is actually shown.
        if (FragmentDialogHintNotificationsDisabled.hasInstance(supportFragmentManager))
        {
            return
        }

        FragmentDialogHintNotificationsDisabled.show(supportFragmentManager)

        PreferencesManager.setDialogNotificationDisabledShowCount(PreferencesManager.getDialogNotificationDisabledShowCount() + 1)
    }
    //endregion

    //region Show rating invitation dialog --------------------------------------------------------
    private fun showRatingInvitationDialog()
    {
        // The rating invitation is skipped while finishing, after the state is saved, or while one
        // is already open.
        if (isFinishing)
        {
            return
        }

        if (supportFragmentManager.isStateSaved)
        {
            return
        }

        if (DialogRatingInvitation.hasInstance(supportFragmentManager))
        {
            return
        }

        DialogRatingInvitation.show(supportFragmentManager)
    }
    //endregion

    //region first alarm check --------------------------------------------------------------------
    private val firstTimerPermissionCheckRunnable = Runnable {
        // The permission check runs only when notifications are enabled and the stored flag is
        // still false. The flag is set to true on every run, so later runs skip the check.
        if (WatchItemManager.isNotificationEnabled(this)
            && !PreferencesManager.getFirstTimerAlarmPermissionCheckedAfterUpdate()) {
            WatchItemManager.checkForNotificationPermission(this)
        }

        PreferencesManager.setFirstTimerAlarmPermissionCheckedAfterUpdate(true)
    }
    //endregion

    private fun checkForCmpIsNeeded()
    {
        // Called on back-stack changes that leave entries. The consent form is shown only when
        // GoogleUmpHelper reports that consent is required.
        if (GoogleUmpHelper.isConsentRequired())
        {
            showCmp()
        }
    }

    private fun showCmp()
    {
        // A finishing activity does not show the consent form.
        if (isFinishing)
        {
            return
        }

        GoogleUmpHelper.showPrivacyOptionForm()
    }

    private fun hideCmp() : Boolean
    {
        // Always reports that no consent form was hidden, so onBackPressed and hideFloating go on
        // to their next steps.
        return false
    }
}

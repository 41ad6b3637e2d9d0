/*
 * Shows one quiz as a vertical list of sections, and which sections appear depends on the login
 * state, the user's birthday compared with the quiz's minimum age, and how far the quiz has
 * progressed. setData finds the quiz by id, makes sure Session holds an editable copy, may start
 * loading the user's saved progress, and then calls buildViewHolders. buildViewHolders computes
 * the new row list and diffs it against the current one by view type. Each row is an Item that
 * pairs a view type with the same shared Quiz object, and the holders read and write that Quiz,
 * the Session profile, or call back into the adapter. Rows are rebuilt after answering the last
 * question, after a repeat, after a session change and after a successful progress load.
 */
package de.evlator.tele.model

import android.annotation.SuppressLint
import android.os.Looper
import android.text.SpannableStringBuilder
import android.util.SparseIntArray
import android.util.TypedValue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.RadioButton
import android.widget.TextView

import androidx.core.util.putAll
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.textfield.TextInputLayout

import de.evlator.tele.app.ActivityCore
import de.evlator.tele.app.ContextProvider
import de.evlator.tele.app.DialogSaveUserQuizProgress
import de.evlator.tele.app.DialogSaveUserSettingsProgress
import de.evlator.tele.broadcast.IOnDataLoadListener
import de.evlator.tele.quiz.Quiz
import de.evlator.tele.session.ILoadUserQuizProgressListener
import de.evlator.tele.session.Session
import de.evlator.tele.session.SessionHandler
import de.evlator.tele.ui.GlobalScaleService
import de.evlator.tele.util.Helper.EMPTY_STRING
import de.evlator.tele.util.Helper.bbCodeToHtml
import de.evlator.tele.util.Helper.selectNotEmpty
import de.evlator.tele.util.Helper.selectNotNull
import de.evlator.tele.util.Helper.setTextViewHTML
import de.evlator.tele.util.Helper.showToast
import de.evlator.tele.util.SoftInputUtil
import de.evlator.tele.util.TimeUtil
import de.evlator.tele.util.ViewUtil
import de.evlator.widget.util.loadCoil
import de.jalvevia.R
import de.jalvevia.databinding.ItemQuizDetailBodyPartAgeCheckBinding
import de.jalvevia.databinding.ItemQuizDetailBodyPartAnalyzeBinding
import de.jalvevia.databinding.ItemQuizDetailBodyPartAnalyzeItemBinding
import de.jalvevia.databinding.ItemQuizDetailBodyPartContentBinding
import de.jalvevia.databinding.ItemQuizDetailBodyPartDisclaimerBinding
import de.jalvevia.databinding.ItemQuizDetailBodyPartHeaderBinding
import de.jalvevia.databinding.ItemQuizDetailBodyPartLoginBinding
import de.jalvevia.databinding.ItemQuizDetailBodyPartProfileBinding
import de.jalvevia.databinding.ItemQuizDetailBodyPartQuestionsBinding
import de.jalvevia.databinding.ItemQuizDetailBodyPartQuizDisclaimerAndParticipateBinding
import de.jalvevia.databinding.ItemQuizDetailBodyPartQuizFinishedBinding
import de.jalvevia.databinding.ItemQuizDetailBodyPartRepeatQuizBinding

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The adapter also receives the user quiz progress load callbacks started by doLoadUserQuizData,
 * so load results rebuild the rows or show a toast.
 */
class QuizDetailRecyclerAdapter : RecyclerView.Adapter<QuizDetailRecyclerAdapter.Companion.BaseViewHolder>(), ILoadUserQuizProgressListener {
    /**
     * Told when a user quiz load starts and ends. When null, loads still run but nobody is
     * notified.
     */
    var dataLoadListener: IOnDataLoadListener? = null

    /**
     * The rows currently shown. buildViewHolders is the only place that replaces them, and every
     * adapter position indexes into this list.
     */
    private val items = mutableListOf<Item>()

    /**
     * -1 means no quiz is selected. In that case internalQuiz is null and the list is empty.
     */
    private var internalQuizId: Int = -1
    /**
     * The Session edit copy of the quiz, not the Session original. Holders mutate this object
     * while the user answers questions.
     */
    private var internalQuiz: Quiz? = null

    override fun getItemCount() = items.size

    /**
     * Selects the quiz to show. Calling it with no argument, or with -1, clears the list.
     */
    fun setData(itemId: Int = -1) {
        // The scroll position is reset only when the id changes, so calling setData again for the
        // same quiz keeps the user's scroll position.
        if (itemId != this.internalQuizId) {
            // reset scroll position
            for (i in recyclerViews.indices.reversed()) {
                val rv = recyclerViews[i]
                rv.scrollToPosition(0)
            }
        }

        internalQuizId = itemId
        // The -1 path nulls the quiz and rebuilds, which produces an empty row list.
        if (-1 == internalQuizId) {
            internalQuiz = null
            buildViewHolders()
            return
        }
        val originalQuiz = Session.getQuizById(internalQuizId)
        // Returns without rebuilding, so the rows shown before stay visible.
        if (null == originalQuiz) {
            // should never happen
            showToast(ContextProvider.anyContext.getString(R.string.fragment_quiz_details_error_quiz_not_found))
            return
        }
        // Because of the short-circuit, addUserEditQuiz is called only when Session has no edit
        // copy for this id yet. A copy that already exists, with the answers it holds, is reused
        // as it is.
        if (null == Session.getUserEditQuiz(internalQuizId) && !Session.addUserEditQuiz(originalQuiz.clone() as Quiz)) {
            showToast(ContextProvider.anyContext.getString(R.string.error_default_gather_data))

            // When the copy cannot be stored, the adapter falls back to the empty state, the same
            // as setData(-1).
            internalQuiz = null
            internalQuizId = -1
            buildViewHolders()

            return
        }
        // The quiz is read back from Session instead of using the clone directly, so the adapter
        // and Session share the stored edit copy.
        internalQuiz = Session.getUserEditQuiz(internalQuizId)
        if (null == internalQuiz) {
            // should never happen, since we just added a quiz copy
            showToast(ContextProvider.anyContext.getString(R.string.fragment_quiz_details_error_quiz_not_found))

            internalQuiz = null
            internalQuizId = -1
            buildViewHolders()

            return
        }
        // The progress load reports back through onLoadUserQuiz*. Only a successful load rebuilds
        // again, and the rows built below show the current state until then.
        if (Session.hasUserSession()) {
            doLoadUserQuizData()
        }

        // Runs on every path that found an edit copy, whether or not a progress load was started.
        buildViewHolders()
    }

    /**
     * Recomputes the rows from internalQuiz and Session. The order is header, then optional
     * content, then exactly one access or progress block, then the global disclaimer. Each view
     * type appears at most once, and the diff callback relies on that.
     */
    private fun buildViewHolders() {
        val quiz = internalQuiz
        val newItems = mutableListOf<Item>()

        if (null != quiz) {
            newItems.add(Item(
                type = VIEW_TYPE_HEADER,
                quiz = quiz
            ))

            // The content row is added when at least one of content and extra has non-blank text.
            // ViewHolderContent then hides whichever part is blank.
            if (!quiz.content.isNullOrBlank() || !quiz.extra.isNullOrBlank()) {
                newItems.add(Item(
                    type = VIEW_TYPE_CONTENT,
                    quiz = quiz
                ))
            }

            // Without a user session, only the login row stands in for the age check, questions
            // and results.
            if (!Session.hasUserSession()) {
                newItems.add(Item(
                    type = VIEW_TYPE_LOGIN,
                    quiz = quiz
                ))
            } else {
                var ageMissing = false

                // The age gate applies only when minimumAge is above zero. For example, with
                // minimumAge 18 and a stored birthday that yearsDiff turns into 17 years, validAge
                // stays false and the age check row is shown instead of the questions.
                if (quiz.minimumAge > 0) {
                    val birthdateString = Session.getGetEditUserProfile().birthday.trim()
                    var birthdateDate: Date? = null
                    // A blank or unparseable birthday leaves birthdateDate null, so validAge stays
                    // false. ViewHolderAgeCheck then shows the matching error text.
                    if (birthdateString.isBlank()) {
                        // ui handles this
                    } else {
                        try {
                            // This formatter keeps SimpleDateFormat's default lenient mode, so an
                            // out-of-range date such as 31.02.2000 rolls over to a real date
                            // instead of failing. onSendBirthDate parses strictly before storing.
                            val formatter = SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY)
                            birthdateDate = formatter.parse(birthdateString)
                        } catch (ignored: ParseException) {
                            // ui handles this
                        }
                    }

                    // check age
                    var validAge = false
                    if (null != birthdateDate) {
                        // Both calendars use the same Berlin time zone, so the current time and
                        // the birthday are compared on the same calendar basis before they go to
                        // TimeUtil.yearsDiff.
                        val today = Calendar.getInstance(TimeZone.getTimeZone("Europe/Berlin"))
                        today.timeInMillis = System.currentTimeMillis()

                        val birthday = Calendar.getInstance(TimeZone.getTimeZone("Europe/Berlin"))
                        birthday.time = birthdateDate

                        val diffYears = TimeUtil.yearsDiff(today, birthday)
                        validAge = diffYears >= quiz.minimumAge
                    }

                    ageMissing = !validAge
                }

                if (ageMissing) {
                    newItems.add(Item(
                        type = VIEW_TYPE_AGE_CHECK,
                        quiz = quiz
                    ))
                } else {
                    // currentQuestionOrder is used as a zero-based index of the next question to
                    // answer, so it equals questionCount only after every question is answered.
                    // With 5 questions, an order of 5 shows the results, while an order of 0 to 4
                    // shows the questions row.
                    val countQuestions = quiz.questionCount
                    val lastQuestion = quiz.currentQuestionOrder == countQuestions
                    val quizCompleted = Quiz.Companion.State.QUIZ_STATE_FINISHED == quiz.state
                    val profileComplete = Session.isUserProfileFilledForQuiz()
                    val minCorrect = quiz.minimumCorrect

                    when {
                        lastQuestion -> {
                            newItems.add(Item(
                                type = VIEW_TYPE_ANALYZE,
                                quiz = quiz
                            ))

                            // After the analyze row exactly one follow-up is chosen, in this
                            // priority: finished state, then a missing profile, then a pass, then
                            // a repeat offer.
                            if (quizCompleted) {
                                newItems.add(Item(
                                    type = VIEW_TYPE_QUIZ_FINISHED,
                                    quiz = quiz
                                ))
                            } else if (!profileComplete) {
                                newItems.add(Item(
                                    type = VIEW_TYPE_PROFILE,
                                    quiz = quiz
                                ))
                            } else if (quiz.getCorrectAnswers() >= minCorrect) {
                                newItems.add(Item(
                                    type = VIEW_TYPE_QUIZ_DISCLAIMER_AND_PARTICIPATE,
                                    quiz = quiz
                                ))
                            } else {
                                newItems.add(Item(
                                    type = VIEW_TYPE_REPEAT_QUIZ,
                                    quiz = quiz
                                ))
                            }
                        }

                        else -> {
                            newItems.add(Item(
                                type = VIEW_TYPE_QUESTIONS,
                                quiz = quiz
                            ))
                        }
                    }
                }
            }

            // The global disclaimer closes the list whenever a quiz is set, including for the
            // login and age check states.
            newItems.add(Item(
                type = VIEW_TYPE_GLOBAL_DISCLAIMER,
                quiz = quiz
            ))
        }

        // Rows are matched by view type alone. This works because each type occurs at most once
        // per list, so for example a questions row replaced by analyze and profile becomes one
        // removal and two insertions.
        val diffCallback = object : DiffUtil.Callback() {
            override fun getOldListSize(): Int {
                return items.size
            }

            override fun getNewListSize(): Int {
                return newItems.size
            }

            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                val old = items[oldItemPosition]
                val new = newItems[newItemPosition]

                return old.type == new.type
            }

            // Always false, so every row that is kept still gets a change notification and is
            // rebound with the current quiz state.
            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return false
            }
        }
        // The diff must be calculated while items still holds the old list, because getOldListSize
        // and areItemsTheSame read it.
        val result = DiffUtil.calculateDiff(diffCallback)

        // items is swapped before dispatching, so the bind calls caused by the notifications read
        // the new rows.
        items.clear()
        items.addAll(newItems)
        result.dispatchUpdatesTo(this)
    }

    /**
     * Uses the stored id rather than taking one as a parameter. With no quiz selected the call
     * does nothing, and the results come back through this adapter's load callbacks.
     */
    private fun doLoadUserQuizData() {
        val quizId = internalQuizId
        if (-1 != quizId) {
            SessionHandler.loadUserQuizData(quizId, this)
        }
    }

    /**
     * The row type is one of the VIEW_TYPE constants, and onCreateViewHolder maps each one to its
     * holder.
     */
    override fun getItemViewType(position: Int): Int {
        return items[position].type
    }

    /**
     * Each view type inflates its own binding. The questions and repeat holders also get this
     * adapter so they can call buildViewHolders. An unknown type throws.
     */
    override fun onCreateViewHolder(container: ViewGroup, viewType: Int): BaseViewHolder {
        val inflater = LayoutInflater.from(container.context)
        return when (viewType) {
            VIEW_TYPE_HEADER -> ViewHolderHeader(ItemQuizDetailBodyPartHeaderBinding.inflate(inflater, container, false))
            VIEW_TYPE_CONTENT -> ViewHolderContent(ItemQuizDetailBodyPartContentBinding.inflate(inflater, container, false))
            VIEW_TYPE_LOGIN -> ViewHolderLogin(ItemQuizDetailBodyPartLoginBinding.inflate(inflater, container, false))
            VIEW_TYPE_AGE_CHECK -> ViewHolderAgeCheck(ItemQuizDetailBodyPartAgeCheckBinding.inflate(inflater, container, false))
            VIEW_TYPE_QUESTIONS -> ViewHolderQuestions(ItemQuizDetailBodyPartQuestionsBinding.inflate(inflater, container, false), this)
            VIEW_TYPE_ANALYZE -> ViewHolderAnalyze(ItemQuizDetailBodyPartAnalyzeBinding.inflate(inflater, container, false))
            VIEW_TYPE_GLOBAL_DISCLAIMER -> ViewHolderDisclaimer(ItemQuizDetailBodyPartDisclaimerBinding.inflate(inflater, container, false))
            VIEW_TYPE_QUIZ_FINISHED -> ViewHolderQuizFinished(ItemQuizDetailBodyPartQuizFinishedBinding.inflate(inflater, container, false))
            VIEW_TYPE_PROFILE -> ViewHolderProfile(ItemQuizDetailBodyPartProfileBinding.inflate(inflater, container, false))
            VIEW_TYPE_QUIZ_DISCLAIMER_AND_PARTICIPATE -> ViewHolderQuizDisclaimerAndParticipate(ItemQuizDetailBodyPartQuizDisclaimerAndParticipateBinding.inflate(inflater, container, false))
            VIEW_TYPE_REPEAT_QUIZ -> ViewHolderRepeatQuiz(ItemQuizDetailBodyPartRepeatQuizBinding.inflate(inflater, container, false), this)
            else -> throw IllegalStateException("Missing impl of view type = $viewType")
        }
    }

    /**
     * Binding passes the whole Item. Holders read the shared Quiz from it and may keep a reference
     * to it.
     */
    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        holder.update(items[position])
    }

    /**
     * onAttach runs first, so observers such as the text scale observer are registered before the
     * row is rebound from items. The rebind is skipped when the holder no longer has a binding
     * position.
     */
    override fun onViewAttachedToWindow(holder: BaseViewHolder) {
        val bindingPosition = holder.bindingAdapterPosition

        holder.onAttach()
        if (RecyclerView.NO_POSITION != bindingPosition) holder.update(items[bindingPosition])
    }

    /**
     * Lets each holder clear its views and drop the Item it holds before it is reused for another
     * row.
     */
    override fun onViewRecycled(holder: BaseViewHolder) {
        holder.recycle()
    }

    // region observers/ listeners

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        if (-1 != recyclerView.indexOfChild(recyclerView)) {
            return
        }

        // The session observer is registered once, when the first RecyclerView is added, and
        // removed in onDetachedFromRecyclerView when the last one leaves.
        recyclerViews.add(recyclerView)
        if (recyclerViews.size == 1) {
            PreferencesManager.userSessionObserver.observeForever(userSessionObserver)
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        // When the list becomes empty, the forever observer is removed so it no longer rebuilds
        // rows for a detached adapter.
        recyclerViews.remove(recyclerView)
        if (recyclerViews.isEmpty()) {
            PreferencesManager.userSessionObserver.removeObserver(userSessionObserver)
        }
    }

    /**
     * Paired with onAttach in onViewAttachedToWindow, so holder observers are active only while
     * the row is on screen.
     */
    override fun onViewDetachedFromWindow(holder: BaseViewHolder) {
        holder.onDetach()
    }

    /**
     * The RecyclerViews this adapter is attached to. setData scrolls them to the top, and the
     * count of entries controls the session observer's registration.
     */
    private val recyclerViews = mutableListOf<RecyclerView>()
    private val userSessionObserver = Observer<Int>{
        // When the session changes, saved progress is reloaded if a session exists, and the rows
        // are rebuilt right away. This switches, for example, between the login row and the quiz
        // rows.
        if (Session.hasUserSession()) {
            doLoadUserQuizData()
        }

        buildViewHolders()
    }

    // endregion observers/ listeners

    companion object {
        /**
         * These values are the RecyclerView view types and also the identity used by the diff, so
         * each constant must stay distinct.
         */
        private const val VIEW_TYPE_HEADER = 1
        private const val VIEW_TYPE_CONTENT = 2
        private const val VIEW_TYPE_LOGIN = 4
        private const val VIEW_TYPE_GLOBAL_DISCLAIMER = 5
        private const val VIEW_TYPE_QUESTIONS = 6
        private const val VIEW_TYPE_AGE_CHECK = 7
        private const val VIEW_TYPE_ANALYZE = 8
        private const val VIEW_TYPE_QUIZ_FINISHED = 9
        private const val VIEW_TYPE_PROFILE = 10
        private const val VIEW_TYPE_QUIZ_DISCLAIMER_AND_PARTICIPATE = 11
        private const val VIEW_TYPE_REPEAT_QUIZ = 12

        /**
         * One row: its view type and the quiz it renders. Every row in a list shares the same Quiz
         * object.
         */
        class Item(
            val type: Int,
            val quiz: Quiz
        ) {
            /**
             * Two Items are equal when both the view type and the quiz are equal, using Quiz's own
             * equals.
             */
            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other !is Item) return false

                return type == other.type && quiz == other.quiz
            }

            /**
             * Combines both fields the usual way, so for example type 6 contributes 31 * 6 = 186
             * before the quiz hash is added.
             */
            override fun hashCode(): Int {
                var result = type
                result = 31 * result + quiz.hashCode()

                return result
            }
        }

        /**
         * All hooks default to doing nothing, so a holder overrides only the ones it needs, and a
         * holder without overrides shows a static layout.
         */
        abstract class BaseViewHolder(
            itemView: View
        ): RecyclerView.ViewHolder(itemView) {
            open fun update(item: Item?) {}
            open fun recycle() {}
            open fun onAttach() {}
            open fun onDetach() {}
            open fun onTop() {}
            /**
             * When called off the main thread, it re-posts itself to the view's queue and returns,
             * so parkFocus and hiding the keyboard only run on the main thread.
             */
            fun clearKeyboardAndFocus() {
                if (Thread.currentThread() != Looper.getMainLooper().thread) {
                    itemView.post { clearKeyboardAndFocus() }
                    return
                }

                (itemView.context as? ActivityCore)?.parkFocus()
                SoftInputUtil.hideSoftKeyboard(itemView)
            }
        }

        class ViewHolderHeader(
            private val binding: ItemQuizDetailBodyPartHeaderBinding
        ): BaseViewHolder(binding.root) {
            /**
             * A null item clears the row. Otherwise the image goes through loadCoil and the title
             * and subtitle are set straight from the quiz.
             */
            override fun update(item: Item?) {
                val quiz = item?.quiz
                if (null == quiz) {
                    recycle()
                } else {
                    binding.fragmentQuizDetailBodyPartHeaderImage.loadCoil(quiz.image)
                    binding.fragmentQuizDetailBodyPartHeaderTitle.text = quiz.title
                    binding.fragmentQuizDetailBodyPartHeaderSubtitle.text = quiz.subTitle
                }
            }

            /**
             * Passes null to loadCoil and clears both texts, so a reused holder does not show the
             * previous quiz.
             */
            override fun recycle() {
                binding.fragmentQuizDetailBodyPartHeaderImage.loadCoil(null)
                binding.fragmentQuizDetailBodyPartHeaderTitle.text = null
                binding.fragmentQuizDetailBodyPartHeaderSubtitle.text = null
            }
        }

        class ViewHolderContent(
            private val binding: ItemQuizDetailBodyPartContentBinding
        ): BaseViewHolder(binding.root) {
            /**
             * Each text is converted from BB code to HTML and shown only when it is not blank.
             * Visibility is set on every bind because recycle only clears the text.
             */
            override fun update(item: Item?) {
                val quiz = item?.quiz
                if (null == quiz) {
                    recycle()
                } else {
                    val textContent = quiz.content
                    val textExtra = quiz.extra

                    if (!textContent.isNullOrBlank()) {
                        setTextViewHTML(binding.fragmentQuizDetailBodyPartContentTextContent, bbCodeToHtml(textContent))
                        binding.fragmentQuizDetailBodyPartContentTextContent.visibility = View.VISIBLE
                    } else {
                        binding.fragmentQuizDetailBodyPartContentTextContent.visibility = View.GONE
                    }
                    if (!textExtra.isNullOrBlank()) {
                        setTextViewHTML(binding.fragmentQuizDetailBodyPartContentTextExtra, bbCodeToHtml(textExtra))
                        binding.fragmentQuizDetailBodyPartContentTextExtra.visibility = View.VISIBLE
                    } else {
                        binding.fragmentQuizDetailBodyPartContentTextExtra.visibility = View.GONE
                    }
                }
            }

            /**
             * Only the text is cleared here. update sets visibility again on the next bind.
             */
            override fun recycle() {
                binding.fragmentQuizDetailBodyPartContentTextContent.text = null
                binding.fragmentQuizDetailBodyPartContentTextExtra.text = null
            }
        }

        class ViewHolderLogin(
            private val binding: ItemQuizDetailBodyPartLoginBinding
        ): BaseViewHolder(binding.root) {
            /**
             * The stored username and password are filled in once, when the holder is created, and
             * not on later binds.
             */
            init {
                if (Session.hasLogin()) {
                    val username = Session.getUserNameForSession()
                    if (null != username) {
                        binding.fragmentQuizDetailBodyPartLoginInputLoginUsername.editText?.setText(SpannableStringBuilder(username))
                    }
                }
                if (Session.hasLogin()) {
                    val password = Session.getPasswordForSession()
                    if (null != password) {
                        binding.fragmentQuizDetailBodyPartLoginInputLoginPassword.editText?.setText(SpannableStringBuilder(password))
                    }
                }

                // Password recovery and account creation are handed to the hosting ActivityCore.
                // Nothing happens when the context is not an ActivityCore.
                binding.fragmentQuizDetailBodyPartLoginBtnRecoverPassword.setOnClickListener {
                    (it.context as? ActivityCore)?.onPasswordRecoveryClicked()
                }
                binding.fragmentQuizDetailBodyPartLoginBtnCreateAccount.setOnClickListener {
                    (it.context as? ActivityCore)?.onNavigationItemClicked(ScreenType.LOGIN)
                }

                binding.fragmentQuizDetailBodyPartLoginBtnSendLogin.setOnClickListener {
                    onSendLoginClicked()
                }
            }

            /**
             * Credentials reach ActivityCore.onLoginSubmit only after validation passes. The
             * keyboard is cleared either way, including after a failed validation toast.
             */
            private fun onSendLoginClicked() {
                if (validateLoginInput(true)) {
                    val username = ViewUtil.getTextFromTextInputLayout(binding.fragmentQuizDetailBodyPartLoginInputLoginUsername)
                    val password = ViewUtil.getTextFromTextInputLayout(binding.fragmentQuizDetailBodyPartLoginInputLoginPassword)
                    (binding.root.context as? ActivityCore)?.onLoginSubmit(username, password)
                }

                clearKeyboardAndFocus()
            }

            /**
             * Checks the username first, then the password, so only the first missing field
             * produces a toast. Passing false gives a silent check.
             */
            private fun validateLoginInput(showUserInfo: Boolean): Boolean {
                val userName = ViewUtil.getTextFromTextInputLayout(binding.fragmentQuizDetailBodyPartLoginInputLoginUsername)
                if (userName.isNullOrBlank()) {
                    if (showUserInfo) {
                        showToast(binding.root.context.getString(R.string.error_invalid_username))
                    }
                    return false
                }
                val password = ViewUtil.getTextFromTextInputLayout(binding.fragmentQuizDetailBodyPartLoginInputLoginPassword)
                if (password.isNullOrBlank()) {
                    if (showUserInfo) {
                        showToast(binding.root.context.getString(R.string.error_invalid_password))
                    }
                    return false
                }

                return true
            }
        }

        class ViewHolderAgeCheck(
            private val binding: ItemQuizDetailBodyPartAgeCheckBinding
        ): BaseViewHolder(binding.root) {

            /**
             * The birth date field shows its cursor only while focused and places it at the end of
             * the text when focus arrives.
             */
            init {
                binding.fragmentQuizDetailBodyPartAgeCheckInputBirthDate.apply {
                    setOnFocusChangeListener { _, hasFocus ->
                        editText?.setCursorVisible(hasFocus)
                        if (hasFocus) {
                            editText?.apply {
                                setSelection(text?.length ?: 0)
                            }
                        }
                    }
                }
                // The send action is always consumed. The keyboard is cleared only when
                // onSendBirthDate returns true, which means a save dialog was shown.
                binding.fragmentQuizDetailBodyPartAgeCheckInputBirthDate.editText?.setOnEditorActionListener { _, i, _ ->
                    when(i) {
                        EditorInfo.IME_ACTION_SEND -> {
                            if (onSendBirthDate()) {
                                clearKeyboardAndFocus()
                            }

                            true
                        }

                        else -> false
                    }
                }

                // The button ignores onSendBirthDate's result, so the keyboard stays open here.
                binding.fragmentQuizDetailBodyPartAgeCheckBtnSendBirthDate.setOnClickListener {
                    onSendBirthDate()
                }
            }

            /**
             * Shows the age reminder with minimumAge, then shows one of two errors: a blank
             * birthday or a birthday that does not parse. This parse is lenient, like the one in
             * buildViewHolders.
             */
            override fun update(item: Item?) {
                val quiz = item?.quiz
                if (null == quiz) {
                    recycle()
                } else {
                    val context = itemView.context
                    binding.fragmentQuizDetailBodyPartAgeCheckReminderAgeRequired.apply {
                        text = context.getString(R.string.fragment_quiz_details_min_age_for_quiz, quiz.minimumAge)
                        visibility = View.VISIBLE
                    }

                    val birthdate = Session.getGetEditUserProfile().birthday.trim()
                    var birthdateDate: Date? = null

                    binding.fragmentQuizDetailBodyPartAgeCheckAgeError.apply {
                        if (birthdate.isBlank()) {
                            text = context.getString(R.string.fragment_quiz_details_empty_birthdate)
                            visibility = View.VISIBLE
                        } else {
                            try {
                                val formatter = SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY)
                                birthdateDate = formatter.parse(birthdate)
                            } catch (ignored: ParseException) {
                                text = context.getString(R.string.fragment_quiz_details_bad_birthdate_format)
                                visibility = View.VISIBLE
                            }
                        }
                    }

                    // A birthday that parses hides the error and the input group. The reminder is
                    // hidden only if the age meets minimumAge, so an underage user sees the
                    // reminder without an input field.
                    if (null != birthdateDate) {
                        binding.fragmentQuizDetailBodyPartAgeCheckAgeError.apply {
                            text = null
                            visibility = View.GONE
                        }

                        binding.fragmentQuizDetailBodyPartAgeCheckGrpInputBirthDate.visibility = View.GONE
                        val today = Calendar.getInstance(TimeZone.getTimeZone("Europe/Berlin"))
                        today.timeInMillis = System.currentTimeMillis()

                        val birthday = Calendar.getInstance(TimeZone.getTimeZone("Europe/Berlin"))
                        birthday.time = birthdateDate

                        val diffYears = TimeUtil.yearsDiff(today, birthday)
                        if (quiz.minimumAge <= diffYears) {
                            binding.fragmentQuizDetailBodyPartAgeCheckReminderAgeRequired.apply {
                                visibility = View.GONE
                            }
                        }
                    } else {
                        // Without a usable birthday the input group stays visible so the user can
                        // enter one.
                        binding.fragmentQuizDetailBodyPartAgeCheckGrpInputBirthDate.visibility = View.VISIBLE
                    }
                }
            }

            /**
             * Hides the error, the input group and the reminder. update shows each of them again
             * as needed.
             */
            override fun recycle() {
                binding.fragmentQuizDetailBodyPartAgeCheckAgeError.apply {
                    text = null
                    visibility = View.GONE
                }

                binding.fragmentQuizDetailBodyPartAgeCheckGrpInputBirthDate.apply {
                    visibility = View.GONE
                }
                binding.fragmentQuizDetailBodyPartAgeCheckReminderAgeRequired.apply {
                    visibility = View.GONE
                }
            }

            /**
             * Returns true only when the save dialog was shown. A blank or invalid input, an
             * unchanged profile, or a fragment manager that cannot be used all return false.
             */
            private fun onSendBirthDate(): Boolean {
                val rawInput = ViewUtil.getTextFromTextInputLayout(binding.fragmentQuizDetailBodyPartAgeCheckInputBirthDate)
                if (rawInput.isNullOrBlank()) {
                    showToast(itemView.context.getString(R.string.fragment_quiz_details_empty_birthdate))
                    return false
                }

                var date: Date? = null
                try {
                    val formatter = SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY)
                    // Strict parsing rejects out-of-range values, so 31.02.2000 throws and ends up
                    // as the bad format toast, while 28.02.2000 is accepted.
                    formatter.isLenient = false
                    date = formatter.parse(rawInput)
                } catch (ignored: ParseException) {
                    // handle in null date
                }

                if (null == date) {
                    showToast(itemView.context.getString(R.string.fragment_quiz_details_bad_birthdate_format_input))
                    return false
                }

                // The raw input string is stored, not the parsed date, and the edited profile is
                // pushed to editUserProfile.
                Session.getGetEditUserProfile().apply {
                    birthday = rawInput
                    Session.editUserProfile.updateValue(this)
                }

                // A profile that is not dirty means nothing changed, so there is nothing to save
                // and no dialog is shown.
                if (!Session.isEditUserProfileDirty) {
                    // all good
                    return false
                }

                val fragmentManager = (itemView.context as? ActivityCore)?.supportFragmentManager
                // A dialog cannot be shown after the fragment manager has saved its state, so that
                // case shows a save error toast instead.
                if (null != fragmentManager && !fragmentManager.isStateSaved) {
                    DialogSaveUserSettingsProgress.show(fragmentManager, true)
                } else {
                    showToast(itemView.context.getString(R.string.error_default_save_data))
                    return false
                }

                return true
            }
        }

        /**
         * Shows the current question and keeps selections in a local buffer until Next or Finish
         * applies them to the quiz.
         */
        class ViewHolderQuestions(
            private val binding: ItemQuizDetailBodyPartQuestionsBinding,
            private val adapter: QuizDetailRecyclerAdapter
        ): BaseViewHolder(binding.root) {

            /**
             * The Item bound to this holder. Both click listeners and updateUi read the quiz from
             * it, and they do nothing while it is null.
             */
            private var internalItem: Item? = null
            /**
             * The pending answer id per question id. It is seeded from quiz.answers on each bind,
             * so answers saved earlier show up as selected.
             */
            private val internalAnswers = SparseIntArray()

            // region click listener

            private val radioButtonClickListener = object : View.OnClickListener {
                // The ids come from tags set in updateUi. A missing tag, or a quiz id different
                // from the bound quiz, means a stale view, and the click is ignored.
                override fun onClick(v: View) {
                    val answerId = v.getTag(R.id.answerId) as? Int ?: -1
                    val questionId = v.getTag(R.id.questionId) as? Int ?: -1
                    val quizId = v.getTag(R.id.quizId) as? Int ?: -1
                    if (-1 == answerId || -1 == questionId || -1 == quizId) {
                        return
                    }

                    val quiz = internalItem?.quiz  ?: return
                    if (quizId != quiz.id) {
                        return
                    }

                    // we don't know if user answers next question or repeats quiz
                    // we save answer once user clicks on action
                    internalAnswers.put(questionId, answerId)
                    // Redraws the question so the chosen radio button is checked and Next or
                    // Finish becomes enabled.
                    updateUi()
                }
            }

            private val btnClickListener = object : View.OnClickListener {
                // Applies all pending answers to the quiz. If currentQuestionOrder then equals
                // questionCount, the whole row list is rebuilt so the results appear; otherwise
                // only this row is redrawn with the next question.
                override fun onClick(v: View) {
                    val quizID = v.getTag(R.id.quizId) as? Int ?: -1
                    if (-1 == quizID) {
                        return
                    }

                    val quiz = internalItem?.quiz  ?: return
                    if (quizID != quiz.id) {
                        return
                    }

                    quiz.addAnswers(internalAnswers)

                    val totalQuestions = quiz.questionCount
                    val nextQuizOrder = quiz.currentQuestionOrder
                    if (nextQuizOrder == totalQuestions) {
                        // last question answered
                        // rebuild view holders

                        adapter.buildViewHolders()
                    } else {
                        // rebuild item
                        updateUi()
                    }
                }
            }

            // endregion click listener

            // region scale observer

            private val globalScaleObserver = Observer<Float> {
                // Called when the global text scale changes. It redraws the row so the answer
                // buttons get the new text size.
                updateUi()
            }

            // endregion scale observer

            init {
                // Next and Finish share one listener. Which of them is visible is decided in
                // updateUi.
                binding.fragmentQuizDetailBodyPartQuestionsBtnNext.setOnClickListener(btnClickListener)
                binding.fragmentQuizDetailBodyPartQuestionsBtnFinish.setOnClickListener(btnClickListener)
            }

            /**
             * observeForever also delivers the current value if one is already set, which triggers
             * one more redraw.
             */
            override fun onAttach() {
                GlobalScaleService.globalTextScale.observeForever(globalScaleObserver)
            }

            /**
             * The forever observer is removed when the row leaves the window, so the scale service
             * does not keep calling a detached holder.
             */
            override fun onDetach() {
                GlobalScaleService.globalTextScale.removeObserver(globalScaleObserver)
            }

            /**
             * Rebuilds the question area from the quiz's current order, the question count and the
             * pending answers. It does nothing when no item is bound.
             */
            private fun updateUi() {
                val quiz = internalItem?.quiz ?: return

                val context = itemView.context
                val totalQuestions = quiz.questionCount
                val nextQuizOrder = quiz.currentQuestionOrder
                val currentQuestionOrder = nextQuizOrder
                // When every question has an answer, only Finish is shown. Normally the adapter
                // shows the results row instead of this row in that state.
                val quizCompleted = nextQuizOrder == totalQuestions

                // A quiz without questions hides the question group and puts the missing question
                // text in the count field.
                if (totalQuestions <= 0) {
                    binding.fragmentQuizDetailBodyPartQuestionsGroupQuestionContainer.visibility = View.GONE
                    binding.fragmentQuizDetailBodyPartQuestionsQuestionCount.text = context.getString(R.string.fragment_quiz_details_questions_missing_question_text)
                } else {
                    if (quizCompleted) {
                        binding.fragmentQuizDetailBodyPartQuestionsBtnFinish.visibility = View.VISIBLE
                        binding.fragmentQuizDetailBodyPartQuestionsBtnNext.visibility = View.GONE
                    } else {
                        // The order is zero-based and the label is one-based. For example, order 2
                        // of 5 passes 3 and 5 to the count string, and order 4 is the last
                        // question.
                        val currentQuestionIndex = currentQuestionOrder + 1
                        val lastQuestion = currentQuestionIndex == totalQuestions

                        // The order is used as an index into questions, so it must lie between 0
                        // and the list size minus one here.
                        val question = quiz.questions[currentQuestionOrder]
                        binding.fragmentQuizDetailBodyPartQuestionsQuestionCount.text = context.getString(R.string.fragment_quiz_details_questions_count, currentQuestionIndex, totalQuestions)
                        binding.fragmentQuizDetailBodyPartQuestionsQuestionText.text = selectNotEmpty(question.getQuestion(), context.getString(R.string.fragment_quiz_details_questions_missing_question_text))

                        val answerMap = question.getAnswers()
                        val userAnswers = quiz.answers
                        val tmpAnswers = internalAnswers
                        val questionId = question.getId()
                        val persistedAnswerId = if (userAnswers.indexOfKey(questionId) >= 0) userAnswers[questionId] else -1
                        val tempAnswerId = if (tmpAnswers.indexOfKey(questionId) >= 0) tmpAnswers[questionId] else -1

                        binding.fragmentQuizDetailBodyPartQuestionsAnswerContainer.apply {
                            // The answer buttons are rebuilt on every redraw, so old buttons and
                            // their checked state are removed first.
                            clearCheck()
                            removeAllViews()
                        }
                        for (answer in answerMap) {
                            val rb = View.inflate(context, R.layout.radion_button_quiz_question_answer, null) as RadioButton
                            rb.text = answer.getText()
                            rb.setTag(R.id.answerId, answer.getId())
                            rb.setTag(R.id.quizId, quiz.id)
                            rb.setTag(R.id.questionId, questionId)
                            rb.id = answer.getId()
                            rb.setOnClickListener(radioButtonClickListener)
                            // A button is checked from the pending buffer, not from quiz.answers
                            // directly. The buffer already holds the saved answers after a bind.
                            rb.isChecked = answer.getId() == tempAnswerId
                            // The text size is the dimension in pixels times the global scale. For
                            // example, 40 px at a scale of 1.25 gives 50 px.
                            rb.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalScaleService.textScale * rb.resources.getDimension(R.dimen.fragment_quiz_detail_body_part_questions_radio_btn_text_size))

                            binding.fragmentQuizDetailBodyPartQuestionsAnswerContainer.addView(rb)
                        }

                        binding.fragmentQuizDetailBodyPartQuestionsGroupQuestionContainer.visibility = View.VISIBLE
                        // Only one of Finish and Next is visible, and it is enabled only once the
                        // current question has a pending answer.
                        if (lastQuestion) {
                            binding.fragmentQuizDetailBodyPartQuestionsBtnFinish.apply {
                                visibility = View.VISIBLE
                                isEnabled = -1 != tempAnswerId
                            }
                            binding.fragmentQuizDetailBodyPartQuestionsBtnNext.apply {
                                visibility = View.GONE
                                isEnabled = false
                            }
                        } else {
                            binding.fragmentQuizDetailBodyPartQuestionsBtnFinish.apply {
                                visibility = View.GONE
                                isEnabled = false
                            }
                            binding.fragmentQuizDetailBodyPartQuestionsBtnNext.apply {
                                visibility = View.VISIBLE
                                isEnabled = -1 != tempAnswerId
                            }
                        }
                    }
                }
            }

            /**
             * A null item clears the holder. The following updateUi call then returns early
             * because internalItem is null.
             */
            override fun update(item: Item?) {
                internalItem = item

                val quiz = item?.quiz ?: run {
                    recycle()
                    updateUi()
                    return
                }

                // keep already selected answer temporary until persisted on user action
                internalAnswers.clear()
                // Copies the saved answers into the buffer, which throws away selections from an
                // earlier bind that were never applied.
                internalAnswers.putAll(quiz.answers)

                binding.apply {
                    fragmentQuizDetailBodyPartQuestionsBtnFinish.setTag(R.id.quizId, quiz.id)
                    fragmentQuizDetailBodyPartQuestionsBtnNext.setTag(R.id.quizId, quiz.id)
                }
                updateUi()
            }

            /**
             * Clears the item, the buffer and the button tags, so clicks on a reused holder are
             * ignored until the next bind.
             */
            override fun recycle() {
                internalItem = null
                internalAnswers.clear()
                binding.apply {
                    fragmentQuizDetailBodyPartQuestionsBtnFinish.setTag(R.id.quizId, null)
                    fragmentQuizDetailBodyPartQuestionsBtnNext.setTag(R.id.quizId, null)
                    fragmentQuizDetailBodyPartQuestionsGroupQuestionContainer.visibility = View.GONE
                }
            }
        }

        class ViewHolderAnalyze(
            private val binding: ItemQuizDetailBodyPartAnalyzeBinding
        ): BaseViewHolder(binding.root) {
            /**
             * Shows the correct answer count against minimumCorrect, an optional grade text, and
             * one row for each answered question.
             */
            override fun update(item: Item?) {
                val quiz = item?.quiz
                if (null == quiz) {
                    recycle()
                } else {
                    val context = itemView.context

                    val correctAnswers = quiz.getCorrectAnswers()
                    val quizMinimumCorrect = quiz.minimumCorrect

                    // correct answers needed
                    binding.fragmentQuizDetailBodyPartAnalyzeCorrectAnswerCount.text = context.getString(R.string.fragment_quiz_details_correct_answers, correctAnswers, quizMinimumCorrect)

                    // The grade row is shown only when the quiz returns non-blank text for this
                    // number of correct answers.
                    val gradeTextForNumber = quiz.getGradeTextForNumber(correctAnswers)
                    binding.fragmentQuizDetailBodyPartAnalyzeGrade.apply {
                        if (!gradeTextForNumber.isNullOrBlank()) {
                            text = gradeTextForNumber
                            visibility = View.VISIBLE
                        } else {
                            text = null
                            visibility = View.GONE
                        }
                    }

                    binding.fragmentQuizDetailBodyPartAnalyzeContainerAnswers.apply {
                        removeAllViews()

                        val userAnswers = quiz.answers
                        // Without any saved answers the answer list stays empty after
                        // removeAllViews.
                        if (0 == userAnswers.size()) {
                            return@apply
                        }

                        val questions = quiz.questions
                        val inflater = LayoutInflater.from(context)

                        // SparseIntArray keys are sorted, so rows appear in ascending question id
                        // order. The number shown is the position in that array plus one, so
                        // skipped entries leave gaps, for example 1 and 3.
                        for (i in 0..<userAnswers.size()) {
                            val questionId = userAnswers.keyAt(i)
                            val answerId = userAnswers.get(questionId, -1)
                            if (-1 == answerId) {
                                continue
                            }

                            // Entries whose question or answer can no longer be found in the quiz
                            // are skipped silently.
                            val question = questions.firstOrNull { it.getId() == questionId } ?: continue
                            val answer = question.getAnswerById(answerId)
                            if (null == answer) {
                                continue
                            }

                            val itemBinding = ItemQuizDetailBodyPartAnalyzeItemBinding.inflate(inflater)
                            itemBinding.fragmentQuizDetailBodyPartAnalyzeItemQuestion.text = context.getString(R.string.fragment_quiz_details_analyze_item_question, i + 1, question.getQuestion())
                            itemBinding.fragmentQuizDetailBodyPartAnalyzeItemAnswer.text = context.getString(R.string.fragment_quiz_details_analyze_item_answer, answer.getText())

                            addView(itemBinding.root)
                        }
                    }
                }
            }

            /**
             * Removes the answer rows and clears both texts. The grade's visibility is set again
             * by the next update.
             */
            override fun recycle() {
                binding.apply {
                    fragmentQuizDetailBodyPartAnalyzeContainerAnswers.removeAllViews()
                    fragmentQuizDetailBodyPartAnalyzeGrade.text = null
                    fragmentQuizDetailBodyPartAnalyzeCorrectAnswerCount.text = null
                }
            }
        }

        class ViewHolderProfile(
            private val binding: ItemQuizDetailBodyPartProfileBinding
        ): BaseViewHolder(binding.root) {
            /**
             * Nothing is cleared on recycle or update. The input fields keep what the user typed
             * and were filled from the profile only once, in init.
             */
            override fun recycle() {
                // no dynamic elements to recycle
            }

            @SuppressLint("ClickableViewAccessibility")
            private val tapNonInteractiveViewClickListener = View.OnClickListener {
                clearKeyboardAndFocus()
            }

            override fun update(item: Item?) {}

            /**
             * A tap on the root clears the keyboard. Every input gets the cursor and IME handling
             * from setupInputField, and the fields start with the current edit profile values.
             */
            init {
                binding.apply {
                    fragmentQuizDetailBodyPartProfileRoot.setOnClickListener(tapNonInteractiveViewClickListener)

                    fragmentQuizDetailBodyPartProfileBtnSend.setOnClickListener {
                        onProfileSubmitClicked()
                    }

                    setupInputField(fragmentQuizDetailBodyPartProfileInputFirstname)
                    setupInputField(fragmentQuizDetailBodyPartProfileInputSurname)
                    setupInputField(fragmentQuizDetailBodyPartProfileInputStreet)
                    setupInputField(fragmentQuizDetailBodyPartProfileInputZip)
                    setupInputField(fragmentQuizDetailBodyPartProfileInputCity)
                    setupInputField(fragmentQuizDetailBodyPartProfileInputPhone)

                    Session.getGetEditUserProfile().apply {
                        fragmentQuizDetailBodyPartProfileInputFirstname.editText?.setText(firstName)
                        fragmentQuizDetailBodyPartProfileInputSurname.editText?.setText(lastName)
                        fragmentQuizDetailBodyPartProfileInputStreet.editText?.setText(address)
                        fragmentQuizDetailBodyPartProfileInputZip.editText?.setText(zip)
                        fragmentQuizDetailBodyPartProfileInputCity.editText?.setText(city)
                        fragmentQuizDetailBodyPartProfileInputPhone.editText?.setText(phone)
                    }
                }
            }

            /**
             * The fields are copied into the edit profile before the dirty check, so the check
             * sees what the user typed.
             */
            private fun onProfileSubmitClicked() {
                updateEditUserProfile()

                clearKeyboardAndFocus()
                // A profile that is not dirty has nothing to save, so no dialog is shown.
                if (!Session.isEditUserProfileDirty) {
                    // all good
                    return
                }

                val fragmentManager = (itemView.context as? ActivityCore)?.supportFragmentManager
                // As in the age check, the dialog is shown only while the fragment manager has not
                // saved its state. Otherwise a save error toast appears.
                if (null != fragmentManager && !fragmentManager.isStateSaved) {
                    DialogSaveUserSettingsProgress.show(fragmentManager, true)
                } else {
                    showToast(itemView.context.getString(R.string.error_default_save_data))
                }
            }

            /**
             * Writes all six fields into the edit profile and then pushes it to editUserProfile.
             */
            private fun updateEditUserProfile() {
                Session.getGetEditUserProfile().apply {
                    // selectNotNull with EMPTY_STRING as the fallback gives a value the non-null
                    // assertion accepts when the input has no text.
                    firstName = selectNotNull(ViewUtil.getTextFromTextInputLayout(binding.fragmentQuizDetailBodyPartProfileInputFirstname), EMPTY_STRING)!!
                    lastName = selectNotNull(ViewUtil.getTextFromTextInputLayout(binding.fragmentQuizDetailBodyPartProfileInputSurname), EMPTY_STRING)!!
                    address = selectNotNull(ViewUtil.getTextFromTextInputLayout(binding.fragmentQuizDetailBodyPartProfileInputStreet), EMPTY_STRING)!!
                    zip = selectNotNull(ViewUtil.getTextFromTextInputLayout(binding.fragmentQuizDetailBodyPartProfileInputZip), EMPTY_STRING)!!
                    city = selectNotNull(ViewUtil.getTextFromTextInputLayout(binding.fragmentQuizDetailBodyPartProfileInputCity), EMPTY_STRING)!!
                    phone = selectNotNull(ViewUtil.getTextFromTextInputLayout(binding.fragmentQuizDetailBodyPartProfileInputPhone), EMPTY_STRING)!!

                    Session.editUserProfile.updateValue(this)
                }
            }
            /**
             * Shows the cursor only while focused and moves it to the end. The Done action clears
             * the keyboard and is consumed, while other actions pass through.
             */
            private fun setupInputField(view: TextInputLayout?) {
                view?.apply {
                    setOnFocusChangeListener { _, hasFocus ->
                        editText?.setCursorVisible(hasFocus)
                        if (hasFocus) {
                            editText?.apply {
                                setSelection(text?.length ?: 0)
                            }
                        }
                    }

                    editText?.setOnEditorActionListener(object : TextView.OnEditorActionListener {
                        override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                            return when(actionId) {
                                EditorInfo.IME_ACTION_DONE -> {
                                    clearKeyboardAndFocus()
                                    true
                                }

                                else -> false
                            }
                        }
                    })

                }
            }
        }

        /**
         * The only interaction is the button, which opens the quiz disclaimer screen through
         * ActivityCore. Binding changes nothing.
         */
        class ViewHolderDisclaimer(
            private val binding: ItemQuizDetailBodyPartDisclaimerBinding
        ): BaseViewHolder(binding.root) {
            init {
                binding.fragmentQuizDetailBodyPartDisclaimerBtn.setOnClickListener {
                    (it.context as? ActivityCore)?.onNavigationItemClicked(ScreenType.QUIZ_DISCLAIMER)
                }
            }
        }

        class ViewHolderQuizDisclaimerAndParticipate(
            private val binding: ItemQuizDetailBodyPartQuizDisclaimerAndParticipateBinding
        ): BaseViewHolder(binding.root) {

            /**
             * The bound Item. The checkbox and text listeners write the checked state into its
             * quiz and rebind it.
             */
            private var internalItem: Item? = null

            /**
             * The checked state comes from quiz.disclaimerChecked, so it survives rebinds and
             * rebuilds as long as the same quiz object is bound.
             */
            override fun update(item: Item?) {
                internalItem = item
                val quiz = item?.quiz ?: run {
                    recycle()
                    return
                }

                val disclaimer = quiz.disclaimer
                binding.apply {
                    // With a disclaimer, Participate is enabled only while the checkbox is
                    // checked. Without one, the checkbox group is hidden and Participate is always
                    // enabled.
                    if (!disclaimer.isNullOrBlank()) {
                        fragmentQuizDetailBodyPartDisclaimerAndParticipateGrpCheckbox.visibility = View.VISIBLE
                        fragmentQuizDetailBodyPartDisclaimerAndParticipateCheckbox.apply {
                            isChecked = quiz.disclaimerChecked
                            setTag(R.id.quizId, quiz.id)
                        }
                        setTextViewHTML(fragmentQuizDetailBodyPartDisclaimerAndParticipateText, bbCodeToHtml(disclaimer))
                        fragmentQuizDetailBodyPartDisclaimerAndParticipateBtn.isEnabled = binding.fragmentQuizDetailBodyPartDisclaimerAndParticipateCheckbox.isChecked
                    } else {
                        fragmentQuizDetailBodyPartDisclaimerAndParticipateGrpCheckbox.visibility = View.GONE
                        fragmentQuizDetailBodyPartDisclaimerAndParticipateBtn.isEnabled = true
                    }
                }
            }

            /**
             * Unchecks the box, clears its tag and the text, and hides the group. update sets the
             * button state again.
             */
            override fun recycle() {
                binding.apply {
                    fragmentQuizDetailBodyPartDisclaimerAndParticipateCheckbox.apply {
                        isChecked = false
                        setTag(R.id.quizId, null)
                    }
                    fragmentQuizDetailBodyPartDisclaimerAndParticipateText.text = null
                    fragmentQuizDetailBodyPartDisclaimerAndParticipateGrpCheckbox.visibility = View.GONE
                }
            }

            /**
             * Opens the quiz progress save dialog for the bound quiz. Without a quiz, or when the
             * fragment manager is missing or has saved its state, the failure toast appears
             * instead.
             */
            private fun onParticipateClicked() {
                val quiz = internalItem?.quiz

                // save quiz
                val fragmentManager = (itemView.context as? ActivityCore)?.supportFragmentManager
                if (null != quiz && null != fragmentManager && !fragmentManager.isStateSaved) {
                    DialogSaveUserQuizProgress.show(fragmentManager, quiz.id)
                } else {
                    showToast(itemView.context.getString(R.string.dialog_save_quiz_failure))
                }
            }

            init {
                binding.fragmentQuizDetailBodyPartDisclaimerAndParticipateText.setOnClickListener {
                    // Tapping the text toggles the checkbox through performClick. The checkbox's
                    // own listener then stores the state and rebinds, and these lines do the same
                    // again.
                    binding.fragmentQuizDetailBodyPartDisclaimerAndParticipateCheckbox.performClick()
                    internalItem?.quiz?.disclaimerChecked = binding.fragmentQuizDetailBodyPartDisclaimerAndParticipateCheckbox.isChecked

                    update(internalItem)
                }
                // Stores the new checked state in the quiz, then rebinds so Participate becomes
                // enabled or disabled to match.
                binding.fragmentQuizDetailBodyPartDisclaimerAndParticipateCheckbox.setOnClickListener {
                    internalItem?.quiz?.disclaimerChecked = binding.fragmentQuizDetailBodyPartDisclaimerAndParticipateCheckbox.isChecked

                    update(internalItem)
                }
                binding.fragmentQuizDetailBodyPartDisclaimerAndParticipateBtn.setOnClickListener {
                    onParticipateClicked()
                }
            }
        }

        /**
         * Offers to restart the quiz. It holds the adapter so the rows can be recomputed after the
         * reset.
         */
        class ViewHolderRepeatQuiz(
            private val binding: ItemQuizDetailBodyPartRepeatQuizBinding,
            private val adapter: QuizDetailRecyclerAdapter
        ): BaseViewHolder(binding.root) {

            private var internalItem: Item? = null

            init {
                binding.fragmentQuizDetailBodyPartRepeatQuizBtn.setOnClickListener {
                    onRepeatQuizClicked()
                }
            }

            /**
             * The quiz id is stored as a button tag for the click check. A null item clears the
             * holder.
             */
            override fun update(item: Item?) {
                internalItem = item
                item?.quiz?.also { quiz ->
                    binding.fragmentQuizDetailBodyPartRepeatQuizBtn.setTag(R.id.quizId, quiz.id)
                } ?: run {
                    recycle()
                }
            }

            override fun recycle() {
                internalItem = null
                binding.fragmentQuizDetailBodyPartRepeatQuizBtn.setTag(R.id.quizId, null)
            }

            /**
             * The reset happens only when the button tag matches the bound quiz's id, so a reused
             * holder cannot reset a different quiz.
             */
            private fun onRepeatQuizClicked() {
                (binding.fragmentQuizDetailBodyPartRepeatQuizBtn.getTag(R.id.quizId) as? Int)?.also { quizId ->
                    internalItem?.quiz?.also { quiz ->
                        if (quizId == quiz.id) {
                            // The quiz is reset in place, and the adapter rebuilds its rows from
                            // the reset state right away.
                            quiz.resetQuiz()
                            adapter.buildViewHolders()
                        }
                    }
                }
            }
        }

        /**
         * A static row. All hooks stay the base no-ops.
         */
        class ViewHolderQuizFinished(
            private val binding: ItemQuizDetailBodyPartQuizFinishedBinding
        ): BaseViewHolder(binding.root)
    }

    // region load progress callback

    override fun onLoadUserQuizStart() {
        // Only forwards the start of the load. The rows stay as they are until the load finishes.
        dataLoadListener?.onDataLoadStarted()
    }

    /**
     * Ends the loading state and rebuilds, so the loaded progress picks the rows, for example
     * analyze instead of questions.
     */
    override fun onLoadUserQuizSuccess() {
        dataLoadListener?.onDataLoadEnded()
        buildViewHolders()
    }

    /**
     * A failed load ends the loading state and shows the error. The rows keep whatever they showed
     * before.
     */
    override fun onLoadUserQuizFailure(error: String?) {
        dataLoadListener?.onDataLoadEnded()
        showToast(error)
    }

    /**
     * Handled like a failure: the loading state ends, the message is shown, and no rebuild
     * happens.
     */
    override fun onLoadUserQuizMissingLogin(msg: String?) {
        dataLoadListener?.onDataLoadEnded()
        showToast(msg)
    }

    // endregion load progress callback

    fun onTop() {
    }

    /**
     * Recomputes the rows from the quiz and session as they are now, without reloading progress
     * and without resetting the scroll position.
     */
    fun refresh() {
        buildViewHolders()
    }
}

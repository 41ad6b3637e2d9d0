/*
 * Shows the quiz list held by Session.quizzes in a RecyclerView and keeps it in step with that
 * list. The first attach registers a forever observer on Session.quizzes and loads the current
 * value. Each change runs update, which diffs the adapter's own copy against the new list,
 * dispatches the resulting notifications and reports switches between empty and non-empty to
 * onEmptyListener. One ItemDecoration instance is shared by the attached RecyclerViews and adds a
 * separator below each row except the last. When the last RecyclerView detaches, the copy is
 * cleared, the observer removed and the decoration dropped.
 */
package de.evlator.tele.model

import android.content.Context
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import de.evlator.tele.broadcast.IOnEmptyListener
import de.evlator.tele.quiz.IOnQuizClickListener
import de.evlator.tele.quiz.Quiz
import de.evlator.tele.session.Session
import de.evlator.tele.util.addEnsureSingleItemDecoration
import de.evlator.tele.util.saveRemoveItemDecoration
import de.evlator.widget.util.loadCoil
import de.jalvevia.R
import de.jalvevia.databinding.ItemQuizListBinding

/**
 * Lists the quizzes of the session and keeps them in sync with it while attached.
 */
class QuizListRecyclerAdapter : RecyclerView.Adapter<QuizListRecyclerAdapter.Companion.ViewHolderQuiz>() {
    /**
     * Called only when the list switches between empty and non-empty, not on every change.
     */
    var onEmptyListener: IOnEmptyListener? = null
    var onQuizClickListener: IOnQuizClickListener? = null
    /**
     * Adapter-owned copy of Session.quizzes. RecyclerView positions index into it, so it changes
     * only in update and on the final detach.
     */
    private val items = mutableListOf<Quiz>()
    /**
     * Whether this list is empty decides when the observer is registered and removed.
     */
    private val recyclerViews = mutableListOf<RecyclerView>()
    private var itemDecoration: ItemDecoration? = null

    override fun getItemCount(): Int = items.size

    fun update() {
        // A null LiveData value is treated as an empty list.
        val newItems = Session.quizzes.value ?: mutableListOf()
        // Example: the copy is empty and the new list holds two quizzes, so onEmptyChanged(false)
        // fires before the diff is dispatched.
        if (items.isEmpty() != newItems.isEmpty()) {
            notifyEmptyChanged(newItems.isEmpty())
        }
        if (items != newItems) {
            DiffUtil.calculateDiff(object : DiffUtil.Callback() {
                override fun getOldListSize(): Int = items.size

                override fun getNewListSize(): Int = newItems.size

                // A matching id marks the same row, so an edited quiz is reported as a change
                // rather than as a removal plus an insertion.
                override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean = items[oldItemPosition].id == newItems[newItemPosition].id

                override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean = items[oldItemPosition] == newItems[newItemPosition]
            }).also { diff ->
                items.clear()
                // The copy must be replaced before dispatch, because the notifications make
                // RecyclerView bind from items.
                items.addAll(newItems)
                diff.dispatchUpdatesTo(this)
            }
        }
    }

    override fun onCreateViewHolder(container: ViewGroup, viewType: Int): ViewHolderQuiz {
        val binding = ItemQuizListBinding.inflate(LayoutInflater.from(container.context), container, false)
        val holder = ViewHolderQuiz(binding, binding.root)
        holder.itemView.setOnClickListener {
            // The position is read again at click time and checked against items, because the row
            // may have moved or disappeared after a diff. NO_POSITION (-1) is ignored.
            if (items.isNotEmpty()) {
                onQuizClickListener?.takeIf { -1 != holder.bindingAdapterPosition && holder.bindingAdapterPosition < items.size }?.onQuizClicked(items[holder.bindingAdapterPosition])
            }
        }
        return holder
    }

    override fun onBindViewHolder(holder: ViewHolderQuiz, position: Int) {
        holder.update(items[position])
    }

    /**
     * Rebinds when a view comes back on screen. getOrNull skips holders whose position is -1 or
     * out of range.
     */
    override fun onViewAttachedToWindow(holder: ViewHolderQuiz) {
        items.getOrNull(holder.bindingAdapterPosition)?.let {
            holder.update(it)
        }
    }

    override fun onViewRecycled(holder: ViewHolderQuiz) {
        holder.recycle()
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        recyclerView as ViewGroup
        // Only the first attach subscribes, so several RecyclerViews share one observer.
        if (recyclerViews.isEmpty()) {
            Session.quizzes.observeForever(observerQuizzes)
            update()
        }
        if (-1 != recyclerView.indexOfChild(recyclerView)) return
        recyclerViews.add(recyclerView)
        // The decoration is built from the first RecyclerView's context and reused for later ones.
        if (1 == recyclerViews.size && null == itemDecoration) {
            itemDecoration = ItemDecoration(recyclerView.context)
        }
        itemDecoration?.let {
            recyclerView.addEnsureSingleItemDecoration(it)
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        recyclerViews -= recyclerView
        // Items are cleared without notifying, since no RecyclerView is left to show them.
        if (recyclerViews.isEmpty()) {
            items.clear()
            Session.quizzes.removeObserver(observerQuizzes)
            itemDecoration?.let {
                recyclerView.saveRemoveItemDecoration(it)
            }
            if (recyclerViews.isEmpty()) {
                itemDecoration = null
            }
        }
    }

    private val observerQuizzes = Observer<List<Quiz>> {
        update()
    }

    private inner class ItemDecoration(
        context: Context
    ) : RecyclerView.ItemDecoration() {
        private val separatorSize = context.resources.getDimensionPixelSize(R.dimen.item_quiz_list_separator_height)

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            // Adds the separator below every row but the last. With 3 items, positions 0 and 1 get
            // it. Position 2 does not, because 1 + 2 is not below 3.
            if (1 + parent.getChildAdapterPosition(view) < state.itemCount) {
                outRect.set(0, 0, 0, separatorSize)
            }
        }
    }

    private fun notifyEmptyChanged(empty: Boolean) {
        onEmptyListener?.onEmptyChanged(empty)
    }

    companion object {
        class ViewHolderQuiz(private val binding: ItemQuizListBinding, itemView: View) : RecyclerView.ViewHolder(itemView) {
            /**
             * A blank or missing title or subtitle hides its view and clears its text, so a reused
             * row shows nothing left over from the previous quiz.
             */
            fun update(quiz: Quiz?) {
                binding.itemQuizListImage.loadCoil(quiz?.image)
                binding.itemQuizListTitle.run {
                    quiz?.title?.takeIf { it.isNotBlank() }?.let { title ->
                        text = title
                        isVisible = true
                    } ?: run {
                        text = null
                        isVisible = false
                    }
                }

                binding.itemQuizListSubtitle.run {
                    quiz?.subTitle?.takeIf { it.isNotBlank() }?.let { subTitle ->
                        text = subTitle
                        isVisible = true
                    } ?: run {
                        text = null
                        isVisible = false
                    }
                }
            }

            fun recycle() {
            }
        }
    }
}

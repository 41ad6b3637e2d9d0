/*
 * Shows one channel's broadcast schedule as a horizontally swipeable row of up to four child
 * views, each kept in a fixed slot around the broadcast at targetTime. Callers bind the row with
 * update(), which records channel, provider and time and sets a refresh flag. The real work
 * happens in computeScroll, which continues snap animations, follows drags across cell boundaries,
 * rebinds the slots through refreshHolders and then shifts each child by offsetX. Touch handling
 * turns horizontal moves past the touch slop into a drag and, on release, picks the neighbouring
 * broadcast or snaps back. A single flags int holds column mode, drag and scroll state, and a
 * Recycler, which may be shared between rows, passes detached views between them.
 */
package de.evlator.tele.ui

import android.content.Context
import android.text.format.DateUtils
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import de.evlator.tele.broadcast.Broadcast
import de.evlator.tele.broadcast.IBroadcastProvider
import de.evlator.tele.broadcast.IBroadcastProvider.BroadcastTarget
import de.evlator.tele.broadcast.IOnBroadcastClickListener
import de.evlator.tele.broadcast.IOnIndexChangedListener
import de.evlator.tele.broadcast.IOnTimeChangedListener
import de.evlator.tele.model.Channel
import de.evlator.tele.session.Session
import de.evlator.tele.util.FloatMap
import de.evlator.tele.util.TimeUtil
import kotlin.math.abs
import kotlin.math.max

/**
 * Basis-View-Container für den Ablaufplan innerhalb einer einzelnen Zeile einer Sendungsanzeige
 * mit Scroll-, Drag- und Snap-Unterstützung.<br></br>
 * Die Klasse arbeitet intern mit bis zu 4 [AbstractViewHolder] Objekten und ermöglicht
 * deren Wiederverwendung innerhalb der [Recycler] Objekte.<br></br>
 * Über die [Recycler]-Objekte kann ein Datenaustausch mit anderen ListingBroadcastRowView's realisiert werden.
 */
abstract class AbstractListingBroadcastRowView<T : AbstractListingBroadcastRowView.Companion.AbstractViewHolder> @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ViewGroup(context, attrs, defStyleAttr) {
    /**
     * Holds the scroll states, the bit layout of flags, the holder base types and the per-thread
     * lookup targets that all rows share.
     */
    companion object {
        /**
         * Reported by scrollState when neither the dragging bit nor the scrolling bit is set.
         */
        const val SCROLL_STATE_IDLE = 0

        /**
         * Reported while the dragging bit is set; scrollState checks this bit before the scrolling
         * bit.
         */
        const val SCROLL_STATE_DRAGGING = 1

        /**
         * Reported while a snap-back or move animation runs without a finger dragging.
         */
        const val SCROLL_STATE_SETTLING = 2

        /**
         * Bit 0 is the column mode; the PFLAG bits track layout suppression, a pending slot
         * refresh, dragging, settling and the directions in which a drag is allowed.
         */
        private const val FLAG_SINGLE_COLUMN: Int = (1 shl 0)
        private const val PFLAG_SUPPRESS_LAYOUT: Int = (1 shl 1)
        private const val PFLAG_REFRESH_HOLDERS: Int = (1 shl 2)
        private const val PFLAG_DRAGGING: Int = (1 shl 3)
        private const val PFLAG_SCROLLING: Int = (1 shl 4)
        /**
         * Most transitions pass this mask to setFlags, so entering dragging clears settling and
         * the reverse; any change within it makes setFlags call onScrollStateChanged.
         */
        private const val PFLAG_SCROLLING_MASK: Int = PFLAG_DRAGGING or PFLAG_SCROLLING
        private const val PFLAG_DRAGGABLE_LEFT: Int = (1 shl 5)
        private const val PFLAG_DRAGGABLE_RIGHT: Int = (1 shl 6)
        /**
         * Any change within these two bits makes setFlags call onDraggableChanged with the
         * resulting values.
         */
        private const val PFLAG_DRAGGABLE_MASK: Int = PFLAG_DRAGGABLE_LEFT or PFLAG_DRAGGABLE_RIGHT
        /**
         * Duration in milliseconds passed to scroller.startScroll, both for snap-back and for
         * moves to a neighbouring broadcast.
         */
        private const val ANIMATED_SCROLL_TIME: Int = 600 //ms

        /**
         * Basis-Klasse für einen View-Container, welcher bei [AbstractListingBroadcastRowView]
         * eingesetzt werden kann.
         */
        abstract class AbstractViewHolder(val itemView: View) {
            /**
             * Starts at -1; Recycler.pop compares it with a positive time hint.
             */
            var time: Int = -1
            /**
             * Called by the row's onBroadcastClickListener setter for each holder currently in one
             * of the four slots.
             */
            abstract fun setOnBroadcastClickListener(listener: IOnBroadcastClickListener?)
        }

        /**
         * Adds a flag recording whether the provider lookup that filled this target returned true;
         * refreshHolders reads it before passing the target on.
         */
        private class InternalBroadcastTarget : BroadcastTarget() {
            var valid: Boolean = false
        }

        /**
         * Stack of detached holders; the same instance can be assigned to several rows, so views
         * released by one row can be taken by another.
         */
        class Recycler<T : AbstractListingBroadcastRowView.Companion.AbstractViewHolder> {
            private val holders: MutableList<AbstractViewHolder> = ArrayList()

            val isNotEmpty: Boolean get() = !holders.isEmpty()

            /**
             * Entnimmt einen View-Container; bei positivem [timeHint] bevorzugt einen mit passender Zeit.
             */
            fun pop(timeHint: Int): T? {
                if (holders.isEmpty()) {
                    return null
                }

                var i = holders.size - 1

                // Searches from the newest entry down for a holder whose time equals the hint;
                // with no match, or with a hint of zero or below, the newest entry is taken.
                // Example: with times [10, 20, 30], hint 10 removes index 0 and hint 40 removes
                // index 2.
                if (timeHint > 0) {
                    for (j in holders.size - 1 downTo 0) {
                        if (timeHint != holders.get(j).time) continue

                        i = j
                        break
                    }
                }

                // The cast is unchecked, so the entry must really be a T; a shared Recycler only
                // works between rows that produce the same holder type.
                return holders.removeAt(i) as T
            }

            fun push(inHolder: AbstractViewHolder) {
                holders.add(inHolder)
            }

            fun clear() {
                holders.clear()
            }
        }

        /**
         * One array of six lookup targets per thread, used by every row on that thread; the
         * settling branch of refreshHolders needs all six.
         */
        private val internalBroadcastTargets = ThreadLocal<Array<InternalBroadcastTarget>?>()
    }

    // Private Konstanten
    private val touchSlop: Float
    /**
     * A release slower than this in absolute value does not count as a fling; the target is then
     * chosen from the drag offset alone.
     */
    private val velocityMin: Int
    /**
     * Upper bound passed to computeCurrentVelocity when the finger lifts.
     */
    private val velocityMax: Int
    /**
     * Time units argument for computeCurrentVelocity, scaled with screen density in init.
     */
    private val velocityUnits: Int
    /**
     * Drives both snap-back and move animations; computeScroll reads its progress on each pass.
     */
    private val scroller: Scroller

    // Privates Member
    private var provider: IBroadcastProvider? = null
    /**
     * Resolved from Session whenever the channel id changes; while it is null, computeScroll and
     * refreshHolders bind nothing.
     */
    private var channel: Channel? = null
    /**
     * Obtained on the first touch event and recycled once the last pointer lifts.
     */
    private var velocityTracker: VelocityTracker? = null
    /**
     * Distance of a move animation that waits for refreshHolders to bind the destination slot;
     * computeScroll starts it and then resets this to zero.
     */
    private var pendingScrollDelta: Int = 0

    // Ereignishandler für ermittelte Änderungen
    /**
     * Setzt bzw. liefert den [IOnTimeChangedListener].<br></br>
     * Der Listener liefert die Startzeit in UTC Sekunden der aktuell links liegenden
     * [Broadcast]-Instanz
     */
    var onTimeChangedListener: IOnTimeChangedListener? = null
        set(value) = run {
            field = value
        }

    var onIndexChangedListener: IOnIndexChangedListener? = null
        get() = field

    /**
     * Setzt bzw. liefert den [IOnBroadcastClickListener].
     */
    var onBroadcastClickListener: IOnBroadcastClickListener? = null
        set(value) {
            // Skipping an identical listener avoids touching every holder again; only holders in
            // the four slots receive the new one.
            if (value == field) return

            field = value

            for (holder in holders) {
                holder?.setOnBroadcastClickListener(value)
            }
        }

    /**
     * Einspaltiger Modus: Eine Sendung nimmt die volle Breite ein, sonst die halbe Breite.
     */
    var isSingleColumn: Boolean
        get() = (flags and FLAG_SINGLE_COLUMN) != 0
        set(singleColumn) {
            // The mode changes both the item width and how many neighbours refreshHolders binds,
            // so the slots are rebound through update().
            if (isSingleColumn == singleColumn) return

            setFlags(if (singleColumn) FLAG_SINGLE_COLUMN else 0, FLAG_SINGLE_COLUMN)
            update()
        }

    /**
     * Liefert die aktuelle Zell-Breite in Abhängigkeit von verwendeter Ansichten-Breite und dem Spaltenmodus.
     */
    protected open fun getItemWidth(width: Int): Int {
        // Example: a row 1080 px wide gives cells of 540 px in two-column mode and of 1080 px in
        // single-column mode.
        return if ((flags and FLAG_SINGLE_COLUMN) == 0)
            width / 2
        else
            width
    }

    // Interne Variablen
    private var sourceIndex: Int = -1
    /**
     * Index hint given to update(); a jump resets it to 0, and the delayed second update then
     * applies the requested value.
     */
    private var targetIndex: Int = -1
    /**
     * Start time of the broadcast kept in slot 1 during a move animation; 0 when no such animation
     * is running.
     */
    private var sourceTime: Int = 0
    /**
     * Start time in UTC seconds of the broadcast bound to the anchor slot; 0 means no time is
     * bound yet.
     */
    private var targetTime: Int = 0
    /**
     * Stays -1 until update() is first called; most methods return early while it is -1.
     */
    var channelId: Int = -1
        private set
    /**
     * Slots 0 to 3 hold the previous, anchor, next and after-next broadcast; a null slot has no
     * child view.
     */
    private val holders = arrayOfNulls<AbstractViewHolder>(4)
    /**
     * Maps a pointer id to the reference x used for the slop test and for drag deltas.
     */
    private val touchMap: FloatMap
    private var flags: Int
    /**
     * Drag or animation offset in pixels, subtracted from every slot position. Positive values
     * move toward later broadcasts and need the draggable-right bit.
     */
    private var offsetX: Int = 0
    /**
     * Slot that calculateViewHolderX places at position 0; reset to 1 whenever all slots are
     * cleared.
     */
    private var anchorHolder: Int = 1

    /**
     * Created on the first recycle if none was assigned; assign one before use to share views
     * between rows.
     */
    var recycler: Recycler<T>? = null

    override fun requestLayout() {
        // Während Views hinzugefügt bzw. entfernt werden, kein erneutes Layout anfordern
        if ((flags and PFLAG_SUPPRESS_LAYOUT) == 0) {
            // attachHolder and recycleHolder set the suppress bit around addView and removeView
            // and lay out the child themselves.
            super.requestLayout()
        }
    }

    /**
     * Runs on every draw pass and is the one place where state changes become child views: it
     * advances animations, follows drags, refreshes slots and finally positions the children.
     */
    override fun computeScroll() {
        super.computeScroll()

        if (channelId == -1) return

        val provider: IBroadcastProvider = provider ?: return

        // Without a channel or a bound time there is nothing to animate or position.
        if (channel == null || targetTime == 0) return

        // Laufende Snap-Animation fortführen
        if ((flags and PFLAG_SCROLLING) != 0 && pendingScrollDelta == 0) {
            // offsetX moves by the scroller's per-step delta. When the scroller finishes, the row
            // rests at offset 0 on targetTime, the old source time is dropped, and both dragging
            // and settling end.
            if (scroller.computeScrollOffset()) {
                offsetX -= scroller.currDeltaX
                ViewCompat.postInvalidateOnAnimation(this)
            } else {
                offsetX = 0
                sourceTime = 0
                setFlags(PFLAG_REFRESH_HOLDERS, PFLAG_REFRESH_HOLDERS or PFLAG_SCROLLING_MASK)
            }
        }

        // Beim Ziehen über eine Zellgrenze die Zielzeit nachführen
        if ((flags and PFLAG_DRAGGING) != 0) {
            // Number of whole cells the drag offset has crossed, as calculated by the subclass;
            // zero while the finger stays within the anchor cell.
            val targetDiff: Int = calculateViewHolderDiff(offsetX)

            if (targetDiff != 0) {
                val targets = broadcastTargets
                var targetTimex: Int = targetTime
                var remaining: Int = targetDiff

                // Walks one broadcast per step through the provider and stops at the first failed
                // lookup, so targetTimex ends at the furthest broadcast found. Only targets[0] is
                // used, and the getter has just reset it.
                while (remaining != 0) {
                    if (remaining < 0) {
                        if (!provider.getBroadcastBeforeByTime(channelId, targetTimex, targets[0]) || (targets[0].broadcast == null)) break

                        targetTimex = targets[0].broadcast!!.time
                        remaining++
                    } else {
                        if (!provider.getBroadcastAfterByTime(channelId, targetTimex, targets[0]) || (targets[0].broadcast == null)) break

                        targetTimex = targets[0].broadcast!!.time
                        remaining--
                    }
                }

                // TimeUtil.getRemoteMinDate() is in milliseconds, hence the division to seconds;
                // the target time is raised to that bound when it falls below it.
                if (targetTimex < (TimeUtil.getRemoteMinDate() / DateUtils.SECOND_IN_MILLIS)) {
                    targetTimex = (TimeUtil.getRemoteMinDate() / DateUtils.SECOND_IN_MILLIS).toInt()
                }

                if (targetTime != targetTimex) {
                    targetTime = targetTimex
                    // calculateViewHolderShift rebases the offset onto the new anchor; this is
                    // only applied when the time actually changed.
                    offsetX = calculateViewHolderShift(offsetX, targetDiff)

                    // true is passed for changes made by dragging, by flinging and by
                    // scrollToNext, while update() passes false.
                    onTimeChangedListener?.onTimeChanged(targetTimex, true)
                }

                // The refresh runs on every crossed boundary, even when the walk found no
                // neighbour.
                setFlags(PFLAG_REFRESH_HOLDERS, PFLAG_REFRESH_HOLDERS)
            }
        }

        // Vorgemerkte Verschiebung erst nach dem Aktualisieren der Zellen starten
        if ((flags and PFLAG_SCROLLING) != 0 && pendingScrollDelta != 0) {
            // The refresh below still has to bind the destination slot, and starting now would
            // animate the old views. On the next pass the refresh bit is clear and the scroll
            // starts.
            if ((flags and PFLAG_REFRESH_HOLDERS) == 0) {
                scroller.startScroll(0, 0, pendingScrollDelta, 0, ANIMATED_SCROLL_TIME)
                pendingScrollDelta = 0
            }

            // invalidate brings computeScroll back until the pending scroll has started.
            invalidate()
        }

        if ((flags and PFLAG_REFRESH_HOLDERS) != 0) {
            // Refreshing after all time and offset changes of this pass binds the slots for the
            // final state.
            refreshHolders()
            setFlags(0, PFLAG_REFRESH_HOLDERS)
        }

        for (i in holders.indices) {
            val holder = holders[i] ?: continue

            // Slot i goes to calculateViewHolderX(i - anchorHolder, -offsetX). offsetLeftAndRight
            // moves it by the difference to its current left, so views are shifted without a new
            // layout.
            ViewCompat.offsetLeftAndRight(
                    holder.itemView,
                    calculateViewHolderX(i - anchorHolder, -offsetX) - holder.itemView.left
            )
        }
    }

    /**
     * Verbindet diesen View an eine [IBroadcastProvider]-Instanz, um die korrekten
     * Zellen anzuzeigen.
     *
     * @param inChannelId die Id des Senders, für den Sendungen angezeigt werden sollen.
     * @param inTime Startzeit des ersten anzuzeigenden Events in UTC Sekunden
     * @param inProvider [IBroadcastProvider]-Instanz, welches die aktuellen Sendungen enthält.
     */
    open fun update(inChannelId: Int, inTime: Int, inIdx: Int = targetIndex, inProvider: IBroadcastProvider? = null) {
        // provider holds the value from before this call; it is compared with inProvider below.
        val provider = this.provider
        val channelChanged: Boolean
        val providerChanged: Boolean

        // Identical arguments release all holders and flag a refresh to bind them again.
        if (inChannelId == channelId &&
                inTime == targetTime &&
                inProvider === provider &&
                targetIndex == inIdx
        ) {
            detachAll()
            setFlags(PFLAG_REFRESH_HOLDERS, PFLAG_REFRESH_HOLDERS)
            invalidate()
            return
        }

        if (inChannelId != channelId) {
            // Neuer Kanal, also müssen wir ihn in die Session referenzieren, um an die aktuellen Sendungen zu kommen
            this.channelId = inChannelId
            // Looked up in Session by id; a null result leaves the row empty until a later update.
            this.channel = Session.getChannelById(inChannelId)
            channelChanged = true
        } else {
            channelChanged = false
        }

        if (inProvider !== provider) {
            this.provider = inProvider

            providerChanged = true
        } else {
            providerChanged = false
        }

        val changed: Boolean = channelChanged || providerChanged

        // A changed time or index either jumps straight to the new time or, when the row is on
        // screen with a bound old time, animates one cell toward the new broadcast.
        if (targetTime != inTime || targetIndex != inIdx) {
            offsetX = 0

            // Each of these means there is no valid old position to animate from, so the row
            // jumps. targetIndex becomes 0 here, and the delayed call below supplies inIdx when it
            // is positive.
            if (changed || windowToken == null || this.width == 0 || targetTime == 0 || inTime == 0 || channel == null || inProvider == null) {
                targetTime = inTime
                sourceTime = 0
                targetIndex = 0
                sourceIndex = -1
            } else if (-1 != channelId) {
                val targets: Array<InternalBroadcastTarget> = broadcastTargets

                // Both times are resolved to broadcasts; if either lookup fails, only the offset
                // reset and the refresh flag take effect.
                if (inProvider.getBroadcastAtByTime(channelId, this.targetTime, targets[0]) && inProvider.getBroadcastAtByTime(channelId, inTime, targets[1])) {
                    val beforeBroadcast: Broadcast? = targets[0].broadcast
                    val afterBroadcast: Broadcast? = targets[1].broadcast

                    // Two times inside the same broadcast need no animation.
                    if (beforeBroadcast === afterBroadcast) {
                        targetTime = inTime
                        sourceTime = 0
                        targetIndex = inIdx
                        sourceIndex = -1
                    } else {
                        scroller.abortAnimation()

                        if (targetTime > inTime) {
                            // Going to an earlier time stores X(1) - X(0), going to a later one
                            // X(-1) - X(0). computeScroll starts this distance once the
                            // destination slot is bound.
                            pendingScrollDelta = calculateViewHolderX(1, 0) - calculateViewHolderX(0, 0)
                        } else {
                            pendingScrollDelta = calculateViewHolderX(-1, 0) - calculateViewHolderX(0, 0)
                        }

                        // sourceTime keeps the old broadcast in slot 1 while the animation runs.
                        sourceTime = this.targetTime
                        targetTime = inTime

                        // Sets settling and clears dragging, so an ongoing drag ends here.
                        setFlags(PFLAG_SCROLLING, PFLAG_SCROLLING_MASK)
                    }
                }
            }

            setFlags(PFLAG_REFRESH_HOLDERS, PFLAG_REFRESH_HOLDERS)

            // After a channel or provider change the listener is not notified.
            if (!changed) {
                onTimeChangedListener?.onTimeChanged(inTime, false)
            }
        }

        if (changed) {
            // A new channel or provider releases all views and cancels any drag or animation.
            detachAll()

            offsetX = 0

            setFlags(0, PFLAG_SCROLLING_MASK)

            val thisView = this

            // With a positive index, a second call 200 ms later reapplies inIdx. Channel and
            // provider are unchanged by then and targetIndex was reset to 0, so the call passes
            // the identical-argument check. Example: update(5, t, 2, p) on a new channel sets
            // targetIndex 0; if the row is attached and has a width, the delayed update(5, t, 2,
            // p) finds the same broadcast for t and sets targetIndex 2.
            if (inIdx > 0) postDelayed({ thisView.update(thisView.channelId, inTime, inIdx, thisView.provider) }, 200L)
        }

        invalidate()
    }

    /**
     * Löst manuell das Nachladen der zu zeichnenden Sendungen aus, z.B. nachdem ein neuer Sendeplan eingelesen wurde.
     */
    open fun update() {
        // Refreshes only when channel, provider and time are bound; the rebinding itself happens
        // in the next computeScroll.
        if (channelId == -1 || targetTime == 0 || provider == null || channel == null) return

        setFlags(PFLAG_REFRESH_HOLDERS, PFLAG_REFRESH_HOLDERS)
        invalidate()
    }

    private fun setFlags(inFlags: Int, inMask: Int) {
        // Only the bits in inMask change: new = (old & ~mask) | (inFlags & mask). Example: old 9
        // (single column and dragging) with setFlags(PFLAG_SCROLLING, PFLAG_SCROLLING_MASK) gives
        // 17, and the diff of 24 fires onScrollStateChanged.
        val flags = (this.flags and inMask.inv()) or (inFlags and inMask)
        val diff = flags xor this.flags

        // Unchanged flags fire no callbacks.
        if (diff == 0) return

        this.flags = flags

        // The draggable callback receives the bits from the resulting flags.
        if ((diff and PFLAG_DRAGGABLE_MASK) != 0) {
            onDraggableChanged(
                    (flags and PFLAG_DRAGGABLE_LEFT) != 0,
                    (flags and PFLAG_DRAGGABLE_RIGHT) != 0
            )
        }

        // Fires on any change between idle, dragging and settling.
        if ((diff and PFLAG_SCROLLING_MASK) != 0) {
            onScrollStateChanged()
        }
    }

    /**
     * Initialisiert oder aktualisiert die Inhalte für die Ansichten.<br></br>
     * Wird aus [computeScroll] heraus aufgerufen.
     */
    private fun refreshHolders() {
        // A snapshot of flags; calls below change only the draggable and suppress bits, so the
        // dragging and scrolling bits read from it stay current.
        val flags: Int = flags
        val provider: IBroadcastProvider? = provider

        // && binds tighter than ||, so the row is cleared when something is unbound or when all
        // four time and index fields hold their empty values.
        if (channelId == -1 || provider == null || channel == null || targetTime == 0 && sourceTime == 0 && targetIndex == -1 && sourceIndex == -1) {
            // Alle Elemente inkl. Caches loeschen, es gibt nicht mehr anzuzeigen
            detachAll()
            setFlags(0, PFLAG_DRAGGABLE_MASK)

            return
        }

        val holders: Array<AbstractViewHolder?> = this.holders
        val targets: Array<InternalBroadcastTarget> = broadcastTargets

        // While settling, targets 0 to 2 surround the old broadcast and targets 3 to 5 the new
        // one. The old broadcast stays in slot 1, and the new one goes beside it on the side it
        // comes from.
        if ((flags and PFLAG_SCROLLING) != 0) {
            targets[0].valid = provider.getBroadcastBeforeByTime(channelId, sourceTime, targets[0])
            targets[1].valid = provider.getBroadcastAtByTime(channelId, sourceTime, targets[1])
            targets[2].valid = provider.getBroadcastAfterByTime(channelId, sourceTime, targets[2])
            targets[3].valid = provider.getBroadcastBeforeByTime(channelId, targetTime, targets[3])
            targets[4].valid = provider.getBroadcastAtByTime(channelId, targetTime, targets[4])
            targets[5].valid = provider.getBroadcastAfterByTime(channelId, targetTime, targets[5])

            // No new drag can start while an animation runs.
            setFlags(0, PFLAG_DRAGGABLE_MASK)

            // Aktuelles Ende nicht mehr brauchen
            holders.get(3)?.let { recycleHolder(it) }

            // Mittleren SendungsContainer dann neu befuellen/erstellen
            if (targets[1].valid) bindHolder(
                    1,
                    targets[1],
                    (if (targets[0].valid) targets[0] else null),
                    (if (targets[2].valid) targets[2] else null)
            )

            // A move to a later time binds the new broadcast into slot 2, a move to an earlier
            // time into slot 0; the slot on the other side is recycled.
            if (sourceTime < targetTime) {
                // Von links (a,b) nach rechts (b,c) → erwarte c
                // von A nach B, das Ende von A ist unwichtig
                holders[0]?.let { recycleHolder(it) }

                // Als Start B benutzen, unbedingt das Ende von B benutzen!
                // Registrieren der neuen SendungsContainer (b=c)
                if (targets[4].valid) bindHolder(
                        2,
                        targets[4],
                        if (targets[3].valid) targets[3] else null,
                        if (targets[5].valid) targets[5] else null
                ) else holders[2]?.let { recycleHolder(it) }
            } else {
                // Von rechts (b,c) nach links (a,b) → erwarte a
                // von C nach B, das Ende von C ist unwichtig
                holders[2]?.let { recycleHolder(it) }

                // Als Start B benutzen, unbedingt das Ende von B benutzen!
                // Registrieren der neuen SendungsContainer (a=b)
                if (targets[4].valid) bindHolder(
                        0,
                        targets[4],
                        if (targets[3].valid) targets[3] else null,
                        if (targets[5].valid) targets[5] else null
                ) else holders[0]?.let { recycleHolder(it) }
            }
        } else {
            // When idle or dragging, the four targets are previous, current, next and, in
            // two-column mode only, the one after next.
            targets[0].valid = provider.getBroadcastBeforeByTime(channelId, targetTime, targets[0])
            targets[1].valid = provider.getBroadcastAtByTime(channelId, targetTime, targets[1])
            targets[2].valid = provider.getBroadcastAfterByTime(channelId, targetTime, targets[2])
            targets[3].valid = !isSingleColumn && targets[2].valid && targets[2].broadcast != null && provider.getBroadcastAfterByTime(channelId, targets[2].broadcast!!.time, targets[3])

            // A left drag needs a previous broadcast. A right drag needs one that is not yet
            // visible: the next one in single-column mode, the one after next in two-column mode,
            // where the next one is already shown.
            val dragLeft: Boolean =
                targets[0].valid && targets[0].broadcast != null
            val dragRight: Boolean =
                isSingleColumn && targets[2].valid && targets[2].broadcast != null ||
                    (!isSingleColumn && targets[3].valid && targets[3].broadcast != null)

            if (dragLeft) {
                setFlags(PFLAG_DRAGGABLE_LEFT, PFLAG_DRAGGABLE_LEFT)
            } else {
                setFlags(0, PFLAG_DRAGGABLE_LEFT)
            }

            if (dragRight) {
                setFlags(PFLAG_DRAGGABLE_RIGHT, PFLAG_DRAGGABLE_RIGHT)
            } else {
                setFlags(0, PFLAG_DRAGGABLE_RIGHT)
            }

            if ((flags and PFLAG_DRAGGING) != 0) {
                // While dragging, neighbours on both sides are bound so they can slide in, with
                // slot 1 as the anchor.
                anchorHolder = 1

                // Während des Ziehens die Nachbarn links und rechts vorhalten
                if (isSingleColumn) {
                    holders[3]?.let { recycleHolder(it) }
                }

                if (targets[0].valid) bindHolder(
                        0,
                        targets[0],
                        null,
                        if (targets[1].valid) targets[1] else null
                ) else holders[0]?.let { recycleHolder(it) }

                if (targets[1].valid) bindHolder(
                        1,
                        targets[1],
                        if (targets[0].valid) targets[0] else null,
                        if (targets[2].valid) targets[2] else null
                ) else holders[1]?.let { recycleHolder(it) }

                if (targets[2].valid) bindHolder(
                        2,
                        targets[2],
                        if (targets[1].valid) targets[1] else null,
                        if (targets[3].valid) targets[3] else null
                ) else holders[2]?.let { recycleHolder(it) }

                if (!isSingleColumn) {
                    targets[3].let {
                        if (it.valid) bindHolder(3, it, (if (targets[2].valid) targets[2] else null), null)
                        else holders[3]?.let { recycleHolder(it) }
                    }
                }
            } else {
                // Ruhezustand: nur die sichtbaren Sendungen binden
                holders.get(0)?.let { recycleHolder(it) }

                holders[3]?.let { recycleHolder(it) }

                // When idle, single-column mode shows only slot 1 and two-column mode shows slots
                // 1 and 2.
                if (isSingleColumn) {
                    holders[2]?.let { recycleHolder(it) }
                }

                if (targets[1].valid) bindHolder(
                        1,
                        targets[1],
                        if (targets[0].valid) targets[0] else null,
                        if (targets[2].valid) targets[2] else null
                ) else holders[1]?.let { recycleHolder(it) }

                if (!isSingleColumn && targets[2].valid) bindHolder(2, targets[2], targets[1], targets[3])
                else holders[2]?.let { recycleHolder(it) }
            } // if dragging
        } // if scrolling
    }

    /**
     * Wird aufgerufen, sobald sich die Ziehbarkeit nach links bzw. rechts ändert.
     */
    protected open fun onDraggableChanged(enabledLeft: Boolean, enabledRight: Boolean) {
        // Implementierung nach Bedarf
    }

    /**
     * Erstellt das Xml Layout für einen neuen Sendungsabschnitt.<br></br>
     * Implementierende Klassen müssen das Layout laden und weitere Anpassungen vornehmen.
     */
    protected abstract fun onCreateViewHolder(): T?

    /**
     * Ermittlung der Ansichtenposition für einen Slot unter Berücksichtigung der Verschiebung.
     * @param position Slot, dessen Position ermittelt werden soll.
     * @param offset Die aktuelle Position.
     * @return X-Position des Slots.
     */
    protected abstract fun calculateViewHolderX(position: Int, offset: Int): Int

    /**
     * Ermittlung des Zellenversatzes für die übergebene Position.
     * @param offset Die aktuelle Position.
     * @return Wie viele Scrolls der übergebenen Position entsprechen.
     */
    protected abstract fun calculateViewHolderDiff(offset: Int): Int

    /**
     * Returns the offset after the anchor has moved by shift broadcasts; computeScroll uses it
     * when a drag crosses a cell boundary.
     */
    protected abstract fun calculateViewHolderShift(offset: Int, shift: Int): Int

    /**
     * Anpassung des Layouts für die übergebenen Werte.
     *
     * @param hintChannelId Id des Senders, zu dem die Sendungen gehören.
     */
    protected abstract fun onBindViewHolder(holder: T, target: BroadcastTarget?, targetBefore: BroadcastTarget?, targetAfter: BroadcastTarget?, hintChannelId: Int)

    /**
     * Wird aufgerufen, nachdem ein View-Container entfernt und dem [Recycler] übergeben wurde.
     * @param holder entfernter View-Container.
     */
    protected abstract fun onViewRecycled(holder: T)

    /**
     * Liefert die zurückgesetzten [InternalBroadcastTarget]-Objekte des aktuellen Threads.
     */
    private val broadcastTargets: Array<InternalBroadcastTarget>
        get() {
            // Every access resets broadcast and maybeLoading on all six targets, so results from
            // an earlier access, including one by another row on this thread, are gone. valid is
            // not reset here; each lookup in refreshHolders sets it.
            var targets = internalBroadcastTargets.get()

            if (targets == null) {
                targets = arrayOf(
                        InternalBroadcastTarget(),
                        InternalBroadcastTarget(),
                        InternalBroadcastTarget(),
                        InternalBroadcastTarget(),
                        InternalBroadcastTarget(),
                        InternalBroadcastTarget()
                )

                internalBroadcastTargets.set(targets)
            } else {
                for (target in targets) {
                    target.broadcast = null
                    target.maybeLoading = false
                }
            }

            return targets
        }

    /**
     * Reuses the holder already in the slot, otherwise the newest recycled one, otherwise a newly
     * created one; it is then bound and its view added if it has no parent.
     */
    private fun bindHolder(viewIndex: Int, broadcast: BroadcastTarget, before: BroadcastTarget?, after: BroadcastTarget?) {
        var viewHolder: AbstractViewHolder? = holders[viewIndex]

        if (viewHolder == null) {
            val recycler = recycler

            if (recycler != null && recycler.isNotEmpty) {
                // pop(0) takes the newest entry without any time match.
                viewHolder = recycler.pop(0)
            }
            if (viewHolder == null) {
                viewHolder = onCreateViewHolder()
            }

            holders[viewIndex] = viewHolder
        }

        onBindViewHolder(viewHolder as T, broadcast, before, after, channelId)

        viewHolder?.let {
            attachHolder(it)
        }
    }

    /**
     * Adds the view at index 0 and, when the row already has a width, measures and lays it out at
     * once, because the suppressed requestLayout starts no layout pass.
     */
    private fun attachHolder(holder: AbstractViewHolder) {
        val itemView: View = holder.itemView

        if (itemView.parent == null) {
            var requestLayout = false
            val hasWidth = width > 0

            // Only the call that set the suppress bit clears it again, so suppression set by a
            // caller survives.
            if ((flags and PFLAG_SUPPRESS_LAYOUT) == 0 && hasWidth) {
                setFlags(PFLAG_SUPPRESS_LAYOUT, PFLAG_SUPPRESS_LAYOUT)
                requestLayout = true
            }

            addView(itemView, 0, itemView.layoutParams)

            if (hasWidth) {
                // Example: a width of 1080 in two-column mode measures the child at exactly 540 by
                // the row's height.
                val itemSpec = MeasureSpec.makeMeasureSpec(
                        getItemWidth(width),
                        MeasureSpec.EXACTLY
                )
                measureChild(itemView, itemSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
                // Keeps the current left and top; computeScroll moves the view horizontally
                // afterwards.
                itemView.layout(itemView.left, itemView.top, (itemView.left + itemView.measuredWidth), itemView.top + itemView.measuredHeight)
            }

            if (requestLayout) setFlags(0, PFLAG_SUPPRESS_LAYOUT)
        }
    }

    /**
     * Clears the holder from every slot that references it, pushes it to the recycler, and removes
     * its view without requesting layout before the subclass is told.
     */
    private fun recycleHolder(holder: AbstractViewHolder) {
        for (i in holders.size - 1 downTo 0) {
            if (holders[i] === holder) holders[i] = null
        }

        // A row without an assigned recycler creates a private one on the first recycle.
        val recycler: Recycler<T> = this.recycler ?: Recycler<T>().also { this.recycler = it }

        recycler.push(holder)

        var requestLayout = false

        if ((flags and PFLAG_SUPPRESS_LAYOUT) == 0 && this.width > 0) {
            setFlags(PFLAG_SUPPRESS_LAYOUT, PFLAG_SUPPRESS_LAYOUT)
            requestLayout = true
        }

        removeView(holder.itemView)

        if (requestLayout) setFlags(0, PFLAG_SUPPRESS_LAYOUT)

        // Called after removal, so the subclass sees a view without a parent.
        onViewRecycled(holder as T)
    }

    private fun detachAll() {
        // Recycles every occupied slot, from slot 3 down to slot 0.
        for (i in holders.size - 1 downTo 0) {
            holders[i]?.let(::recycleHolder)
        }

        // With all slots empty, positioning starts again from slot 1.
        anchorHolder = 1
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Binding waits for the next computeScroll after the row is attached.
        setFlags(PFLAG_REFRESH_HOLDERS, PFLAG_REFRESH_HOLDERS)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        // All views go to the recycler, where other rows sharing it can take them.
        detachAll()
    }

    // Methoden für Move
    /**
     * Liefert `true`, falls der Kanal per Wischen verschoben werden kann.
     */
    protected val isDraggable: Boolean get() = (flags and PFLAG_DRAGGABLE_MASK) != 0

    /**
     * Liefert `true`, sobald der Kanal per Wischen nach Links verschoben werden kann.
     */
    protected val isDraggableLeft: Boolean get() = (flags and PFLAG_DRAGGABLE_LEFT) != 0

    /**
     * Liefert `true`, sobald der Kanal per Wischen nach Rechts verschoben werden kann.
     */
    protected val isDraggableRight: Boolean get() = (flags and PFLAG_DRAGGABLE_RIGHT) != 0

    /**
     * Liefert einen der drei Statuszahlen des Elements:
     * <br></br>
     * [SCROLL_STATE_IDLE] – Untätig; Verschieben des Slots wurde gestoppt
     * <br></br>
     * [SCROLL_STATE_DRAGGING] – Wird verschoben
     * <br></br>
     * [SCROLL_STATE_SETTLING] – Wird verschoben und an die nächste Sendung gesnappt
     */
    open val scrollState: Int
        get() {
            val flags: Int = this.flags

            // Dragging is checked first, so it wins if both bits were set.
            return if ((flags and PFLAG_DRAGGING) != 0)
                SCROLL_STATE_DRAGGING
            else if ((flags and PFLAG_SCROLLING) != 0)
                SCROLL_STATE_SETTLING
            else
                SCROLL_STATE_IDLE
        }

    /**
     * Wird aufgerufen, sobald sich der Scroll-Zustand ändert.
     */
    protected open fun onScrollStateChanged() {
        // Implementierung nach Bedarf
    }

    /**
     * Während einer Scrollanimation werden neue Berührungen nicht angenommen.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        val action: Int = ev.actionMasked

        // Down und PointerDown Events während des Scrollens verwerfen
        if ((flags and PFLAG_SCROLLING) != 0 && (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN)) {
            // Returning false for a down event means this row does not handle that gesture, so
            // Android sends none of the rest of it here.
            return false
        }

        return super.dispatchTouchEvent(ev)
    }

    /**
     * Fängt horizontale Wischgesten ab, sobald der Touch-Slop überschritten ist.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Shared with onTouchEvent; created here when a gesture starts over a child view.
        var velocityTracker: VelocityTracker? = velocityTracker

        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain()
            this.velocityTracker = velocityTracker
        }

        velocityTracker.addMovement(ev)

        val actionIndex: Int = ev.actionIndex

        val pointerId: Int = ev.getPointerId(actionIndex)
        val actionMasked: Int = ev.actionMasked

        when (actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                // Reference x for this pointer, used for the slop test.
                touchMap.put(pointerId, ev.getX(actionIndex))
            }
            // With no draggable direction, or while settling, the reference follows the finger so
            // a later drag cannot start from an old distance.
            MotionEvent.ACTION_MOVE -> if ((flags and PFLAG_DRAGGABLE_MASK) == 0 || (flags and PFLAG_SCROLLING) != 0) {
                touchMap.put(pointerId, ev.getX(actionIndex))
            } else {
                val currentX: Float = ev.getX(actionIndex)
                val startX: Float = touchMap.get(pointerId)
                val slop: Float = touchSlop

                // Example: start 100, slop 16, finger at 70 gives a reference of 84, so the drag
                // begins with 14 px instead of 30.
                if (abs(startX - currentX) >= slop) {
                    if (startX > currentX) {
                        touchMap.put(pointerId, startX - slop)
                    } else {
                        touchMap.put(pointerId, startX + slop)
                    }

                    // Starts dragging, cancels settling, and requests a refresh so the neighbours
                    // get bound.
                    setFlags(PFLAG_DRAGGING or PFLAG_REFRESH_HOLDERS, PFLAG_REFRESH_HOLDERS or PFLAG_SCROLLING_MASK)
                    // Calls super to bypass this class's override, which would clear touchMap and
                    // the dragging bit just set.
                    super.requestDisallowInterceptTouchEvent(true)
                    ViewCompat.postInvalidateOnAnimation(this)

                    // Intercepting routes the rest of the gesture to onTouchEvent.
                    return true
                }
            }
            MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                touchMap.remove(pointerId)

                // The tracker is released only when no tracked pointer remains.
                if (touchMap.isEmpty() && velocityTracker != null) {
                    velocityTracker.recycle()

                    this.velocityTracker = null
                }
            }
        }

        return super.onInterceptTouchEvent(ev)
    }

    override fun requestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
        // A child claiming the gesture ends any drag. The dragging bit is cleared directly, not
        // through setFlags, so onScrollStateChanged is not called.
        touchMap.clear()

        flags = flags and PFLAG_DRAGGING.inv()

        super.requestDisallowInterceptTouchEvent(disallowIntercept)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        var velocityTracker: VelocityTracker? = velocityTracker

        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain()
            this.velocityTracker = velocityTracker
        }

        velocityTracker.addMovement(ev)

        val actionIndex: Int = ev.actionIndex
        val pointerId: Int = ev.getPointerId(actionIndex)
        val actionMasked: Int = ev.actionMasked

        when (actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> touchMap.put(pointerId, ev.getX(actionIndex))
            MotionEvent.ACTION_MOVE -> if ((flags and PFLAG_DRAGGABLE_MASK) == 0 || (flags and PFLAG_SCROLLING) != 0) {
                touchMap.put(pointerId, ev.getX(actionIndex))
            } else {
                val currentX: Float = ev.getX(actionIndex)
                var startX: Float = touchMap.get(pointerId)

                // Same slop test as onInterceptTouchEvent, for gestures that reach this row
                // without passing a child.
                if ((flags and PFLAG_DRAGGING) == 0) {
                    val slop: Float = touchSlop

                    if (abs(startX - currentX) >= slop) {
                        if (startX > currentX) {
                            startX -= slop
                            touchMap.put(pointerId, startX)
                        } else {
                            startX += slop
                            touchMap.put(pointerId, startX)
                        }

                        setFlags(PFLAG_DRAGGING or PFLAG_REFRESH_HOLDERS, PFLAG_REFRESH_HOLDERS or PFLAG_SCROLLING_MASK)
                        super.requestDisallowInterceptTouchEvent(true)
                        ViewCompat.postInvalidateOnAnimation(this)
                    }
                }

                if ((flags and PFLAG_DRAGGING) != 0) {
                    // Whole pixels since the reference; positive when the finger moves right.
                    val delta: Int = (currentX - startX).toInt()

                    if (delta != 0) {
                        // A finger moving right lowers offsetX toward earlier broadcasts.
                        var targetOffsetX: Int = offsetX - delta

                        // Nicht in eine Richtung ziehen, in der es keine Sendung gibt
                        if ((targetOffsetX < 0 && ((flags and PFLAG_DRAGGABLE_LEFT) == 0)) || (targetOffsetX > 0 && ((flags and PFLAG_DRAGGABLE_RIGHT) == 0))) {
                            targetOffsetX = 0
                        }

                        // Advancing the reference by the truncated delta instead of setting it to
                        // currentX keeps the fractional part for the next move. Example: 70.6 - 84
                        // gives -13 and a reference of 71.
                        touchMap.put(pointerId, startX + delta)

                        if (offsetX != targetOffsetX) {
                            offsetX = targetOffsetX

                            ViewCompat.postInvalidateOnAnimation(this)
                        }

                        return true
                    }
                } // if dragging

                // All moves are consumed, including those before a drag starts.
                return true
            }
            MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                touchMap.remove(pointerId)

                if (touchMap.isEmpty()) {
                    if ((flags and PFLAG_DRAGGING) != 0 && provider != null) {
                        // Velocity over velocityUnits milliseconds, capped at velocityMax.
                        velocityTracker.computeCurrentVelocity(velocityUnits, velocityMax.toFloat())

                        val speed: Int = velocityTracker.xVelocity.toInt()
                        // On a slow release, the target follows how many cells the offset has
                        // crossed.
                        var targetDiff: Int = calculateViewHolderDiff(offsetX)

                        if (abs(speed) >= velocityMin) {
                            // Starke Beschleunigung: Ziel anhand der Fling-Endposition bestimmen, höchstens eine Sendung weit
                            scroller.fling(offsetX, 0, -speed, 0, Int.MIN_VALUE, Int.MAX_VALUE, 0, 0)

                            val finalX: Int = scroller.finalX

                            scroller.abortAnimation()

                            targetDiff = Math.min(1, max(-1, calculateViewHolderDiff(finalX)))

                            // Example: an offset of 40 toward later broadcasts combined with a
                            // fling that yields -1 snaps back.
                            if (((offsetX > 0) && (targetDiff < 0)) || ((offsetX < 0) && (targetDiff > 0))) {
                                // Richtung widerspricht der Verschiebung, also zurückschnappen
                                targetDiff = 0
                            }
                        }

                        if (targetDiff != 0) {
                            val targets: Array<InternalBroadcastTarget> = broadcastTargets

                            var targetTimex: Int = targetTime
                            var remaining: Int = targetDiff

                            // Same walk as in computeScroll: one broadcast per step, stopping at
                            // the first failed lookup.
                            while (remaining != 0) {
                                if (remaining < 0) {
                                    if (provider?.getBroadcastBeforeByTime(channelId, targetTimex, targets[0]) != true || (targets[0].broadcast == null)) break

                                    targetTimex = targets[0].broadcast!!.time
                                    remaining++
                                } else {
                                    if (provider?.getBroadcastAfterByTime(channelId, targetTimex, targets[0]) != true || (targets[0].broadcast == null)) break

                                    targetTimex = targets[0].broadcast!!.time
                                    remaining--
                                }
                            }

                            if (targetTimex < (TimeUtil.getRemoteMinDate() / DateUtils.SECOND_IN_MILLIS)) {
                                targetTimex = (TimeUtil.getRemoteMinDate() / DateUtils.SECOND_IN_MILLIS).toInt()
                            }

                            if (targetTime == targetTimex) {
                                // Keine Änderungen
                                targetDiff = 0
                            } else {
                                // The position of the neighbouring slot, minus the current offset,
                                // gives the remaining distance, so the animation continues from
                                // where the finger left.
                                val targetX: Int = if (targetTime > targetTimex) {
                                    calculateViewHolderX(-1, 0)
                                } else {
                                    calculateViewHolderX(1, 0)
                                }

                                pendingScrollDelta = -(targetX - offsetX)

                                ViewCompat.postInvalidateOnAnimation(this)

                                // The old broadcast stays in slot 1 during the animation while the
                                // new one is bound beside it.
                                sourceTime = targetTime
                                targetTime = targetTimex

                                onTimeChangedListener?.onTimeChanged(targetTimex, true)
                            }

                            // Ends dragging and starts settling; the move itself starts in
                            // computeScroll once the slots are refreshed.
                            setFlags(PFLAG_REFRESH_HOLDERS or PFLAG_SCROLLING, PFLAG_REFRESH_HOLDERS or PFLAG_SCROLLING_MASK)
                        }

                        // Also reached when the walk found no other time, which turns the release
                        // into a snap back.
                        if (targetDiff == 0 && offsetX != 0) {
                            // Zurück an die Ausgangsposition schnappen
                            scroller.startScroll(0, 0, offsetX, 0, ANIMATED_SCROLL_TIME)
                            ViewCompat.postInvalidateOnAnimation(this)
                            setFlags(PFLAG_SCROLLING, PFLAG_SCROLLING_MASK)
                        }
                    }

                    // Released only after the last pointer lifts, together with the end of
                    // dragging.
                    velocityTracker.recycle()
                    this.velocityTracker = null

                    setFlags(0, PFLAG_DRAGGING)
                } // if touchMap empty
            } // ACTION_UP
        } // when

        // Every event is reported as consumed.
        return true
    }

    /**
     * Meldet dem [IOnTimeChangedListener] die Startzeit der nächsten Sendung.
     */
    protected open fun scrollToNext() {
        // Wenn wir nicht verschieben dürfen, dann auch keinen Callback absenden ;-)
        if (((flags and PFLAG_DRAGGABLE_MASK) == 0) || (provider == null) || (-1 == channelId) || (targetTime == 0)) return

        // With no listener there is nothing to report, and the row itself does not move here.
        if ((onTimeChangedListener == null) && (onIndexChangedListener == null)) return

        val targets = broadcastTargets

        // Only the listener learns the next broadcast's start time; this method leaves targetTime
        // and the slots unchanged.
        if (provider?.getBroadcastAfterByTime(channelId, targetTime, targets[0]) == true && (targets[0].broadcast != null)) {
            onTimeChangedListener?.onTimeChanged(targets[0].broadcast!!.time, true)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // Children get exactly the item width and the row's own height spec; when the width is
        // unspecified they are not measured here.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            val itemSpec = MeasureSpec.makeMeasureSpec(
                    getItemWidth(MeasureSpec.getSize(widthMeasureSpec)),
                    MeasureSpec.EXACTLY
            )

            for (holder in holders) {
                if (holder != null && holder!!.itemView != null) {
                    holder.itemView.measure(itemSpec, heightMeasureSpec);
                }
            }
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        for (holder in holders) {
            if (holder != null && holder.itemView != null) {
                // Only sizes each child at its current position; computeScroll does the horizontal
                // placement.
                holder.itemView.layout(
                        holder.itemView.left,
                        holder.itemView.top,
                        holder.itemView.left + holder.itemView.measuredWidth,
                        holder.itemView.top + holder.itemView.measuredHeight
                )
            }
        }
    }

    init {
        // Rows start in single-column mode.
        flags = FLAG_SINGLE_COLUMN

        val configuration: ViewConfiguration = ViewConfiguration.get(context)!!

        this.touchSlop = configuration.scaledTouchSlop.toFloat()
        this.velocityMin = configuration.scaledMinimumFlingVelocity
        this.velocityMax = configuration.scaledMaximumFlingVelocity

        // A density-scaled value, rounded to the nearest integer, passed as the units to
        // computeCurrentVelocity.
        velocityUnits = (500f * resources.displayMetrics.density + 0.5f).toInt()
        scroller = Scroller(context)
        touchMap = FloatMap()
    }
}

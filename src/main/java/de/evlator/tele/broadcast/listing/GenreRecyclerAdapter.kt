/*
 * Configures a genre-filtered broadcast list whose ad keywords follow the selected genre. The
 * adsExtraData getter rebuilds keywords only when genreId differs from the cached tmpGenreId. It
 * creates the AdsExtraData once and afterwards updates its keywords in place. onChanged calls that
 * getter so the keywords track data changes. Separator decoration handling matches the other
 * listing adapters.
 */
package de.evlator.tele.broadcast.listing

import androidx.recyclerview.widget.RecyclerView

import de.evlator.ads.AdsExtraData
import de.evlator.tele.session.Session
import de.evlator.tele.util.addEnsureSingleItemDecoration
import de.evlator.tele.util.saveRemoveItemDecoration

import java.util.Locale

class GenreRecyclerAdapter : AbstractBroadcastGenreRecyclerAdapter() {
    companion object {}

    override val adsExtraData: AdsExtraData? get() {
        // Cache hit: the stored genre matches, so the existing object is returned without
        // rebuilding keywords.
        adsExtraDataInternal?.let {
            if (genreId == tmpGenreId) return it
        }

        tmpGenreId = genreId
        // -2: no genre selected
        if (tmpGenreId == -2) {
            // On switching to -2, the existing object, if any, loses its keywords and the getter
            // yields null. Because tmpGenreId starts at -2, nothing is built before a genre is
            // chosen.
            adsExtraDataInternal?.updateKeywords(null)
            return null
        }

        val keywords = ArrayList<String?>().apply {
            add("page")
            add("program")
            // Example: "Spielfilme" lowercases to "spielfilme" and becomes "filme", while "Science
            // Fiction" becomes "science_fiction". Without a known genre name, only page and
            // program remain.
            Session.getGenreById(genreId)?.getNameClean()?.lowercase(Locale.getDefault())?.let {
                val clean = if (it.contains("spielfilme")) "filme" else it.replace(' ', '_')
                add("category")
                add(clean)
            }
        }
        // The first real genre creates the object. Later genre changes reuse it and only replace
        // its keywords.
        if (adsExtraDataInternal == null) {
            adsExtraDataInternal = AdsExtraData(AdsExtraData.Companion.Settings().apply {
                this.keywordsDefault = keywords
                this.suppressDetach  = false
                this.pageIdentifier  = GenreRecyclerAdapter::class.java.simpleName
                this.viewType        = adViewFlags
            })
        } else {
            adsExtraDataInternal?.updateKeywords(keywords)
        }
        return adsExtraDataInternal
    }

    private var adsExtraDataInternal: AdsExtraData? = null
    private var decoration: SeparatorItemDecoration? = null
    private var tmpGenreId = -2

    override fun scrollPositionOffset(adapterPosition: Int): Int {
        return decoration?.scrollPositionOffset(this, adapterPosition) ?: 0
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        if (decoration == null) decoration = SeparatorItemDecoration(recyclerView.context, true, false)
        decoration?.let(recyclerView::addEnsureSingleItemDecoration)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        decoration?.let(recyclerView::saveRemoveItemDecoration)
        super.onDetachedFromRecyclerView(recyclerView)
    }

    override fun onDetachedFromRecyclerViewLast(recyclerView: RecyclerView) {
        decoration = null
        super.onDetachedFromRecyclerViewLast(recyclerView)
    }

    override fun onChanged() {
        super.onChanged()
        // The getter is called for its side effect, so tmpGenreId and the keywords are refreshed
        // whenever the adapter reports a change.
        adsExtraData  // to update internal 'adsExtraDataInternal'
    }

    override val adViewFlags: Int get() {
        return 1
    }
}

/*
 * Maps each salutation choice to a view id and a string resource, and resolves it back from either
 * one. Both getText and toString read the string through ContextProvider.anyContext, so the text
 * depends on that context's resources.
 */
package de.evlator.tele.model

import de.evlator.tele.app.ContextProvider
import de.jalvevia.R

@Suppress("unused")
enum class Salutation(val id: Int, val nameId: Int) {
    NONE(R.id.salutation_none, R.string.user_salutation_none),
    MALE(R.id.salutation_male, R.string.user_salutation_male),
    FEMALE(R.id.salutation_female, R.string.user_salutation_female);

    fun getText(): String = ContextProvider.anyContext.getString(nameId)

    override fun toString(): String = ContextProvider.anyContext.getString(nameId)

    companion object {
        // Compares against the resolved text, ignoring case. Returns the first match in
        // declaration order, or null if none matches.
        fun getSalutationByString(name: String): Salutation? {
            values().forEach {
                if (it.getText().equals(name, true)) return it
            }

            return null
        }

        // Returns null when no constant has that view id.
        fun getSalutationById(id: Int): Salutation? {
            values().forEach {
                if (it.id == id) return it
            }

            return null
        }
    }
}

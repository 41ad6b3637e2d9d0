/*
 * A callback that receives the integer id of a clicked genre.
 */
package de.evlator.tele.model

interface IOnGenreClickedListener {

    fun onGenreClicked(genreId : Int)

}

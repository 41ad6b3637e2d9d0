/*
 * Callback that receives a clicked quiz, which may be null.
 */
package de.evlator.tele.quiz

public interface IOnQuizClickListener {
    public fun onQuizClicked(quiz: Quiz?)
}

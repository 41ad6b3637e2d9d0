/*
 * Lets a quiz check profile completeness and report a sent participation.
 */
package de.evlator.klack.app;

import de.evlator.gong.model.Quiz;

public interface IQuizActivity
{
	public boolean isProfileComplete();
	
	public void onQuizParticipationSend( Quiz oItem );
}

/*
 * Enumerates the app's screens, each pairing a view id from R.id with a string resource for its
 * label, and finds an entry by its constant name or by its id. Labels are read from resources
 * through ContextProvider.anyContext on each access and are never stored in the enum.
 */
package de.evlator.tele.model

import de.evlator.tele.app.ContextProvider
import de.jalvevia.R

enum class ScreenType constructor(val id: Int, val textId: Int) {
    /**
     * NONE uses -1 instead of a resource id, so getScreenTypeById(-1) returns NONE.
     */
    NONE(-1, R.string.screenTypeNone),
    PROGRAM(R.id.screenTypeProgram, R.string.screenTypeProgram),
    HIGHLIGHTS(R.id.screenTypeHighlights, R.string.screenTypeHighlights),
    ON_DEMAND(R.id.screenTypeOnDemand, R.string.screenTypeOnDemand),
    TV_PLANER(R.id.screenTypeTV_Planer, R.string.screenTypeTV_Planer),
    ON_DEMAND_REMEMBER(R.id.screenTypeOnDemandRemember, R.string.screenTypeOnDemandRemember),
    QUIZZES(R.id.screenTypeQuizzes, R.string.screenTypeQuizzes),
    QUIZ_DISCLAIMER(R.id.screenTypeQuizDisclaimer, R.string.screenTypeQuizDisclaimer),
    SUBSCRIPTION(R.id.screenTypeSubscription, R.string.screenTypeSubscription),
    LOGIN(R.id.screenTypeLogin, R.string.screenTypeLogin),
    SETTINGS(R.id.screenTypeSettings, R.string.screenTypeSettings),
    INFO(R.id.screenTypeInfo, R.string.screenTypeInfo),
    GENRES(R.id.screenTypeGenres, R.string.screenTypeGenres),
    CHANNELS(R.id.screenTypeChannels, R.string.screenTypeChannels),
    SEARCH_RESULT(R.id.screenTypeSearchResult, R.string.screenTypeSearchResult),
    MY_CHANNELS(R.id.screenTypeMyChannels, R.string.screenTypeMyChannels),
    START_SCREEN(R.id.screenTypeStartScreen, R.string.screenTypeStartScreen),
    PROFILE(R.id.screenTypeProfile, R.string.screenTypeProfile),
    FONT_SIZE(R.id.screenTypeFontSize, R.string.screenTypeFontSize),
    /**
     * THEME_COLOR shows the light-theme label text.
     */
    THEME_COLOR(R.id.screenTypeThemeColor, R.string.screenTypeThemeColorLight),
    ALARM(R.id.screenTypeAlarm, R.string.screenTypeAlarm),
    ON_DEMAND_HIGHLIGHTS(R.id.screenTypeHighlightsOnDemand, R.string.screenTypeHighlightsOnDemand),
    ON_DEMAND_NEW(R.id.screenTypeOnDemandNew, R.string.screenTypeOnDemandNew),
    ON_DEMAND_ALL(R.id.screenTypeOnDemandAll, R.string.screenTypeOnDemandAll),
    ON_DEMAND_SEARCH_RESULT(R.id.screenTypeOnDemandSearchResult, R.string.screenTypeOnDemandSearchResult),
    PRIVACY(R.id.screenTypePrivacy, R.string.screenTypePrivacy),
    AGB(R.id.screenTypeAgb, R.string.screenTypeAgb),
    IMPRINT(R.id.screenTypeImprint, R.string.screenTypeImprint),
    CONTACT(R.id.screenTypeContact, R.string.screenTypeContact),
    PRIVACY_SETTINGS(R.id.screenTypePrivacySettings, R.string.screenTypePrivacySettings);

    /**
     * Not cached: each access calls getString again.
     */
    val text: String
        get() = ContextProvider.anyContext.getString(textId)

    /**
     * Returns the localized label, not the constant name, so string templates show the label;
     * getScreenTypeByString needs name instead.
     */
    override fun toString(): String {
        return ContextProvider.anyContext.getString(textId)
    }

    companion object {
        /**
         * Matches the constant name exactly and case-sensitively, e.g. "SETTINGS", never the
         * display text; returns null rather than throwing when nothing matches.
         */
        fun getScreenTypeByString(name: String): ScreenType? {
            for (screenType in entries) {
                if (screenType.name == name) {
                    return screenType
                }
            }

            return null
        }

        /**
         * Linear scan in declaration order; the first entry carrying the id wins, and null means
         * no entry has it.
         */
        fun getScreenTypeById(idToFind: Int): ScreenType? {
            for (screenType in entries) {
                if (screenType.id == idToFind) {
                    return screenType
                }
            }

            return null
        }
    }
}

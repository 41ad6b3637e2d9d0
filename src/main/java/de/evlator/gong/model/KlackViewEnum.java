/*
 * Lists the app's views, each with a string resource id and a fixed fallback label. The toString
 * overloads that take a Context or Resources look the resource up once and cache the text in the
 * constant. The no-argument toString returns that cached text if present, else the fallback label.
 */
package de.evlator.gong.model;

import android.content.Context;
import android.content.res.Resources;

import de.evlator.teleepg.base.R;

public enum KlackViewEnum {

    /**
     * The arguments are the string resource for the displayed name and the fixed label used until
     * a resource lookup has run.
     */
    klack(R.string.textKlackViewKlack, "Programm"),
    sender(R.string.textKlackViewSender, "Sender"),
    highlights(R.string.textKlackViewHighlights, "TV-Tipps"),
    genres(R.string.textKlackViewGenres, "Genres"),
    tvplaner(R.string.textKlackViewTVPlaner, "Merkzettel"),
    search(R.string.textKlackViewSearch, "Erweiterte Suche"),

    myklack(R.string.textKlackViewMyKlack, "MyKLACK"),
	impressum(R.string.textKlackViewImpressum, "Impressum"),
    contact(R.string.textKlackViewContact, "Kontakt"),
	magazine(R.string.textKlackViewMagazine, "Magazin"),
	
	/**
	 * overview has the same fallback label as klack, but its own resource id.
	 */
	overview(R.string.textKlackViewOverview, "Programm"),
    alarm(R.string.textKlackViewAlarm, "Alarm"),
    exit(R.string.textKlackViewExit, "Exit"),

    premium(R.string.textKlackViewPremium, "Premium"),
    pdfviewer(R.string.textKlackViewPdfViewer, "PdfViewer"),
    login(R.string.textKlackViewLogin, "Login"),
    logout(R.string.textKlackViewLogout, "Logout"),
    subscription(R.string.textKlackViewSubscription, "tele werbefrei"),
    mychannels(R.string.textKlackViewMyChannels, "Meine Sender"),
    profile(R.string.textKlackViewProfile, "Profil"),
    startup(R.string.textKlackViewStartupActivity, "Startseite"),
    privacy(R.string.textKlackViewPrivacy, "AGB"),

	// Teleapp
	settings(R.string.textTeleSettings, "Einstellungen"),
	news(R.string.textTeleViewNews, "Nachrichten"),
	tv_topics(R.string.textTeleTVTopics, "TV-Themen"),
	textsize(R.string.textTeleTextSize, "Schriftgröße"),
	themecolor(R.string.textTeleTextColor, "Farbe"),
	themecolorblack(R.string.textTeleTextColorBlack, "schwarz"),
	themecolorwhite(R.string.textTeleTextColorWhite, "weiss"),
	faq(R.string.textTeleFAQ, "FAQ"),
	raffles(R.string.textTeleRaffles, "Gewinnspiele"),
    ondemand(R.string.textTeleOnDemand, "OnDemand"),
    ondemandwatchlist(R.string.textTeleOnDemandWatchlist, "OnDemand Merkliste"),
    cinema(R.string.textTeleCinema, "Kino"),
    cinemawatchlist(R.string.textTeleCinemaWatchlist, "Kino Merkliste"),

    // Links
    star_app(R.string.textTeleLinkStarApp, "STAR App"),

    privacy_ng(R.string.textTelePrivacyNG, "Datenschutz");

    /**
     * aResText caches the first lookup. Enum constants are single instances and the cache is never
     * cleared, so later calls return that text even when another Context or Resources is passed.
     */
    private String aText;
    private String aResText;
	public int textResId;
	
	private KlackViewEnum(int id, String text) {
		aText = text;
        textResId = id;
    }

	/**
	 * Reads textResId only while the cache is still null.
	 */
	public String toString(Context context) {
        if(aResText == null) aResText = context.getString(textResId);
        return aResText;
    }
    
    public String toString(Resources res) {
        if(aResText == null) aResText = res.getString(textResId);
        return aResText;
    }

    /**
     * Before any lookup this returns the fixed label; for example, tvplaner gives "Merkzettel"
     * until toString(Context) or toString(Resources) has run.
     */
    @Override
    public String toString() {
        if(null != aResText) return aResText;
        return aText;
    }
}

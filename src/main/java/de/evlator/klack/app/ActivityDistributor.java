package de.evlator.klack.app;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.Size;

import de.evlator.gong.model.KlackViewEnum;
import de.jalvevia.R;

import java.util.ArrayList;

/**
 * Decide what class should be used for which KlackView depending on current device type.
 * <p>
 * NOTE: should call {@link #initialize()} before use!
 */
public class ActivityDistributor
{
    /**
     * Bit in sFlags that initialize() sets only after every entry has been added, so a lookup
     * never sees a half-filled table.
     */
    private static final int FLAG_INITIALIZED = (1 << 0);
    private static final String TAG = "ActivityDistributor";

    /**
     * NUM_TYPES is a count and has no entries in the table, so a lookup with it always returns
     * null.
     */
    public enum DeviceType { TYPE_PHONE, TYPE_TABLET, NUM_TYPES }

    private static int sFlags = 0;

    /**
     * The order matters: lookups return the first entry matching view and device type, so if a
     * pair were added twice, the earlier entry would win.
     */
    @NonNull
    private static ArrayList<DAC> sActivityClasses = new ArrayList<DAC>();

    /**
     * Fills the table with 18 phone and 18 tablet entries. A second call returns early, so entries
     * are never added twice. Views without an entry for a device type resolve to null. Several
     * views share one class: on phones, myklack, mychannels, startup, profile and subscription all
     * open SettingsActivityPhone.
     */
    static void initialize() {
        
        // Makes repeated calls harmless; without this check each call would append the 36 entries
        // again.
        if (isReadyToServe()) {
            // already initialized
            return;
        }

        // associate the "klack" view with a class to show for phone devices
        sActivityClasses.add(DAC.createDAC(KlackViewEnum.klack,
                                           DeviceType.TYPE_PHONE,
                                           ProgramActivityPhone.class));

        // associate the "overview" view with a class to show for phone devices
        sActivityClasses.add(DAC.createDAC(KlackViewEnum.overview,
                                           DeviceType.TYPE_PHONE,
                                           ProgramActivityPhone.class));

        // associate the "highlights" view with a class to show for phone devices
        sActivityClasses.add(DAC.createDAC(KlackViewEnum.highlights,
                                           DeviceType.TYPE_PHONE,
                                           HighlightsActivityPhone.class));

        // associate the "tvplaner" view with a class to show for phone devices
        sActivityClasses.add(DAC.createDAC(KlackViewEnum.tvplaner,
                                           DeviceType.TYPE_PHONE,
                                           TVPlanerActivityPhone.class));

        // associate the "myklack" view with a class to show for phone devices
        sActivityClasses.add(DAC.createDAC(KlackViewEnum.myklack,
                                           DeviceType.TYPE_PHONE,
                                           SettingsActivityPhone.class));

        // associate the "mychannels" view with a class to show for phone devices
        sActivityClasses.add(DAC.createDAC(KlackViewEnum.mychannels,
                                           DeviceType.TYPE_PHONE,
                                           SettingsActivityPhone.class));

        // associate the "search" view with a class to show for phone devices
        sActivityClasses.add(DAC.createDAC(KlackViewEnum.search,
                                           DeviceType.TYPE_PHONE,
                                           SearchActivityPhone.class));

        // associate the "startup" view with a class to show for phone devices
        sActivityClasses.add(DAC.createDAC(KlackViewEnum.startup,
                                           DeviceType.TYPE_PHONE,
                                           SettingsActivityPhone.class));

        // associate the "profile" view with a class to show for phone devices
        sActivityClasses.add(DAC.createDAC(KlackViewEnum.profile,
                                           DeviceType.TYPE_PHONE,
                                           SettingsActivityPhone.class));

        // associate the "subscription" view with a class to show for phone devices
        sActivityClasses.add(DAC.createDAC(KlackViewEnum.subscription,
                                           DeviceType.TYPE_PHONE,
                                           SettingsActivityPhone.class));

        // associate the "news" view with a class to show for phone devices
        sActivityClasses.add(DAC.createDAC(KlackViewEnum.news,
                                           DeviceType.TYPE_PHONE,
                                           NewsActivityPhone.class));

        // associate the "tv_topics" view with a class to show for phone devices
        sActivityClasses.add(DAC.createDAC(KlackViewEnum.tv_topics,
                DeviceType.TYPE_PHONE,
                TVTopicsActivityPhone.class));

        // associate the "textsize" view with a class to show for phone devices
        sActivityClasses.add(DAC.createDAC(KlackViewEnum.textsize,
                DeviceType.TYPE_PHONE,
                SettingTextSizeActivityPhone.class));

        // associate the "raffles" view with a class to show for phone devices
        sActivityClasses.add(DAC.createDAC(KlackViewEnum.raffles,
                DeviceType.TYPE_PHONE,
                QuizActivityPhone.class));

        // associate the "ondemand" view with a class to show for phone devices
        sActivityClasses.add(DAC.createDAC(KlackViewEnum.ondemand,
                DeviceType.TYPE_PHONE,
                OnDemandActivityPhone.class));

        // associate the "ondemandwatchlist" view with a class to show for phone devices
        sActivityClasses.add(DAC.createDAC(KlackViewEnum.ondemandwatchlist,
                DeviceType.TYPE_PHONE,
                OnDemandRememberActivityPhone.class));

        // associate the "cinema" view with a class to show for phone devices
        sActivityClasses.add(DAC.createDAC(KlackViewEnum.cinema,
                DeviceType.TYPE_PHONE,
                CinemaActivityPhone.class));

        // associate the "cinemawatchlist" view with a class to show for phone devices
        sActivityClasses.add(DAC.createDAC(KlackViewEnum.cinemawatchlist,
                DeviceType.TYPE_PHONE,
                CinemaWatchlistActivityPhone.class));



        ///////////////////////////////////////////////////////////////////////////////////////////
        //
        // TABLET VERSIONS
        //
        ///////////////////////////////////////////////////////////////////////////////////////////

        // associate the "klack" view with a class to show for tablet devices
        sActivityClasses.add(DAC.createDAC(KlackViewEnum.klack,
                                           DeviceType.TYPE_TABLET,
                                           ProgramActivityTablet.class));

        // associate the "overview" view with a class to show for tablet devices
        sActivityClasses.add(DAC.createDAC(KlackViewEnum.overview,
                                           DeviceType.TYPE_TABLET,
                                           ProgramActivityTablet.class));

        // associate the "highlights" view with a class to show for tablet devices
        sActivityClasses.add(DAC.createDAC(KlackViewEnum.highlights,
                                           DeviceType.TYPE_TABLET,
                                           HighlightsActivityTablet.class));

        // associate the "tvplaner" view with a class to show for tablet devices
        sActivityClasses.add(DAC.createDAC(KlackViewEnum.tvplaner,
                                           DeviceType.TYPE_TABLET,
                                           TVPlanerActivityTablet.class));

        // associate the "myklack" view with a class to show for tablet devices
        sActivityClasses.add(DAC.createDAC(KlackViewEnum.myklack,
                                           DeviceType.TYPE_TABLET,
                                           SettingsActivityTablet.class));

        // associate the "mychannels" view with a class to show for tablet devices
        sActivityClasses.add(DAC.createDAC(KlackViewEnum.mychannels,
                                           DeviceType.TYPE_TABLET,
                                           SettingsActivityTablet.class));

        // associate the "search" view with a class to show for tablet devices
        sActivityClasses.add(DAC.createDAC(KlackViewEnum.search,
                                           DeviceType.TYPE_TABLET,
                                           SearchActivityTablet.class));

        // associate the "startup" view with a class to show for tablet devices
        sActivityClasses.add(DAC.createDAC(KlackViewEnum.startup,
                                           DeviceType.TYPE_TABLET,
                                           SettingsOthersActivityTablet.class));

        // associate the "profile" view with a class to show for tablet devices
        sActivityClasses.add(DAC.createDAC(KlackViewEnum.profile,
                                           DeviceType.TYPE_TABLET,
                                           ProfileActivityTablet.class));

        // associate the "subscription" view with a class to show for tablet devices
        sActivityClasses.add(DAC.createDAC(KlackViewEnum.subscription,
                                           DeviceType.TYPE_TABLET,
                                           SubscriptionActivityTablet.class));

        // associate the "news" view with a class to show for tablet devices
        sActivityClasses.add(DAC.createDAC(KlackViewEnum.news,
                                           DeviceType.TYPE_TABLET,
                                           NewsActivityTablet.class));

        // associate the "tv_topics" view with a class to show for tablet devices
        sActivityClasses.add(DAC.createDAC(KlackViewEnum.tv_topics,
                DeviceType.TYPE_TABLET,
                TVTopicsActivityTablet.class));

        // associate the "textsize" view with a class to show for tablet devices
        sActivityClasses.add(DAC.createDAC(KlackViewEnum.textsize,
                DeviceType.TYPE_TABLET,
                SettingTextSizeActivityTablet.class));

        // associate the "raffles" view with a class to show for tablet devices
        sActivityClasses.add(DAC.createDAC(KlackViewEnum.raffles,
                DeviceType.TYPE_TABLET,
                QuizActivityTablet.class));

        // associate the "ondemand" view with a class to show for tablet devices
        sActivityClasses.add(DAC.createDAC(KlackViewEnum.ondemand,
                DeviceType.TYPE_TABLET,
                OnDemandActivityTablet.class));

        // associate the "ondemandwatchlist" view with a class to show for tablet devices
        sActivityClasses.add(DAC.createDAC(KlackViewEnum.ondemandwatchlist,
                DeviceType.TYPE_TABLET,
                OnDemandRememberActivityTablet.class));

        // associate the "cinema" view with a class to show for tablet devices
        sActivityClasses.add(DAC.createDAC(KlackViewEnum.cinema,
                DeviceType.TYPE_TABLET,
                CinemaActivityTablet.class));


        // associate the "cinemawatchlist" view with a class to show for tablet devices
        sActivityClasses.add(DAC.createDAC(KlackViewEnum.cinemawatchlist,
                DeviceType.TYPE_TABLET,
                CinemaWatchlistActivityTablet.class));

        // set flag to make sure it is initialized
        sFlags = sFlags | FLAG_INITIALIZED;
    }

    /**
     * True only once initialize() has run to the end.
     */
    private static boolean isReadyToServe() {
        return (sFlags & FLAG_INITIALIZED) != 0;
    }

    /**
     * Get the class that shall be used for the given view. The current device on which this process runs
     * is detected automatically.
     * @param context {@link Context} instance.
     * @param viewEnum {@link KlackViewEnum} of the interesting view.
     * @return {@link Class} of the {@link android.app.Activity} that can be used to show the given view.
     */
    @Nullable
    static Class getDACByView(@NonNull Context context, @NonNull KlackViewEnum viewEnum) {

        // Throws instead of returning null, so "not initialized yet" is not confused with "no
        // class for this view".
        if (!isReadyToServe()) {
            throw new IllegalStateException("Need to initialize first");
        }

        // The device type comes from the useTabletVersion resource, the same flag
        // Application.isTabletApp() reads. It is not measured here, so resource values chosen for
        // the context's configuration apply.
        DeviceType dt = context.getResources().getBoolean(R.bool.useTabletVersion) ? DeviceType.TYPE_TABLET :
                                                                                     DeviceType.TYPE_PHONE;
        return getDACByViewOrdinal(viewEnum.ordinal(), dt);
    }

    /**
     * Get the class that shall be used for the given view. The current device on which this process runs
     * is detected automatically.
     * @param context {@link Context} instance.
     * @param viewOrdinal Int value of the {@link KlackViewEnum#ordinal()}.
     * @return {@link Class} of the {@link android.app.Activity} that can be used to show the given view.
     */
    @Nullable
    static Class getDACByViewOrdinal(@NonNull Context context, @Size(min = 0) int viewOrdinal) {
        if (!isReadyToServe()) {
            throw new IllegalStateException("Need to initialize first");
        }

        // Same device type rule as getDACByView(Context, KlackViewEnum).
        DeviceType dt = context.getResources().getBoolean(R.bool.useTabletVersion) ? DeviceType.TYPE_TABLET : DeviceType.TYPE_PHONE;
        return getDACByViewOrdinal(viewOrdinal, dt);
    }

    /**
     * Get the class that shall be used for the given view and device type.
     * @param viewEnum {@link KlackViewEnum} of the interesting view.
     * @param dt {@link DeviceType} for which the class shall be. Caller must determine it by his own if it wants
     *           to choose a type other than the current one.
     * @return {@link Class} of the {@link android.app.Activity} that can be used to show the given view. Null if not defined.
     */
    @Nullable
    public static Class getDACByView(@NonNull KlackViewEnum viewEnum, @NonNull DeviceType dt) {

        if (!isReadyToServe()) {
            throw new IllegalStateException("Need to initialize first");
        }

        // Matching is by ordinal, so the value must come from the current KlackViewEnum; a stored
        // ordinal changes meaning if the enum constants are reordered.
        return getDACByViewOrdinal(viewEnum.ordinal(), dt);
    }

    /**
     * Get the class that shall be used for the given view and device type.
     * @param viewOrdinal Int value of the {@link KlackViewEnum#ordinal()}.
     * @param dt {@link DeviceType} for which the class shall be. Caller must determine it by his own if it wants
     *           to choose a type other than the current one.
     * @return {@link Class} of the {@link android.app.Activity} that can be used to show the given view. Null if not defined.
     */
    @Nullable
    static Class getDACByViewOrdinal(@Size(min = 0) int viewOrdinal, @NonNull DeviceType dt) {

        if (!isReadyToServe()) {
            throw new IllegalStateException("Need to initialize first");
        }

        // Linear scan over the 36 entries; returns the first whose device type and view ordinal
        // both match. A negative or too large ordinal matches nothing, because @Size is only an
        // annotation and is not checked at runtime.
        for (DAC dac : sActivityClasses) {
            if (dac.deviceType == dt &&
                dac.klackView.ordinal() == viewOrdinal) {
                return dac.activityClass;
            }
        }
        // Reached for a view without an entry for this device type, or for NUM_TYPES.
        return null;
    }

    /**
     * One table row mapping a view and device type to the activity class that shows it.
     */
    private static class DAC {
        Class<?> activityClass;
        KlackViewEnum klackView;
        DeviceType deviceType;

        static DAC createDAC(@NonNull KlackViewEnum viewEnum, @NonNull DeviceType dt, @NonNull Class<?> c) {
            DAC dac = new DAC();
            dac.activityClass = c;
            dac.klackView = viewEnum;
            dac.deviceType = dt;
            return dac;
        }
    }
}

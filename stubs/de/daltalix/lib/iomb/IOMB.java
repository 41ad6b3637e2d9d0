// Stand-in for the IOL/INFOnline measurement SDK's de.daltalix.lib.iomb.IOMB (the SDK is not served by any registry
// here): creating and deleting the measurement de.evlator.tele.iol.IOLSession uses.
// One measurement per type; its events go to the IOLDebug log listener only: nothing is sent.
package de.daltalix.lib.iomb;

import android.util.Log;

import de.daltalix.lib.iomb.measurements.Measurement;
import de.daltalix.lib.iomb.measurements.iombat.IOMBATSetup;

import java.util.EnumMap;
import java.util.Map;

public final class IOMB {
    private static final Map<Measurement.Type, Measurement> sMeasurements = new EnumMap<>(Measurement.Type.class);

    private IOMB() {
    }

    public static synchronized Measurement createBlocking(final IOMBATSetup pSetup) {
        Measurement xMeasurement = sMeasurements.get(Measurement.Type.IOMB_AT);
        if (xMeasurement == null) {
            xMeasurement = new Measurement() {
                @Override
                public void logEvent(IOLEvent pEvent) {
                    IOLDebug.log(Log.DEBUG, pSetup.getOfferIdentifier() + ": " + pEvent);
                }
            };
            sMeasurements.put(Measurement.Type.IOMB_AT, xMeasurement);
        }
        return xMeasurement;
    }

    public static synchronized void delete(Measurement.Type pType) {
        sMeasurements.remove(pType);
    }
}

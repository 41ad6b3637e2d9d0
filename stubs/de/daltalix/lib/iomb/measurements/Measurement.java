// Stand-in for the IOL/INFOnline measurement SDK's de.daltalix.lib.iomb.measurements.Measurement (the SDK is not served by any registry
// here): the measurement de.evlator.tele.iol.IOLSession logs to.
package de.daltalix.lib.iomb.measurements;

import de.daltalix.lib.iomb.IOLEvent;

public interface Measurement {
    enum Type {
        IOMB_AT
    }

    void logEvent(IOLEvent event);
}

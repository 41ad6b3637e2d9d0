// Stand-in for the IOL/INFOnline measurement SDK's de.daltalix.lib.iomb.IOLAdvertisementEvent (the SDK is not served by any registry
// here): the advertisement events de.evlator.tele.iol.IOLSession logs to IOMB.
package de.daltalix.lib.iomb;

public class IOLAdvertisementEvent extends IOLEvent {
    public enum IOLAdvertisementEventType {
        Open,
        Close
    }

    private final IOLAdvertisementEventType aType;

    public IOLAdvertisementEvent(IOLAdvertisementEventType pType) {
        aType = pType;
    }

    @Override
    public String toString() {
        return "advertisement " + aType;
    }
}

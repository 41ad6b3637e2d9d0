// Stand-in for the IOL/INFOnline measurement SDK's de.daltalix.lib.iomb.IOLLoginEvent (the SDK is not served by any registry
// here): the login events de.evlator.tele.iol.IOLSession logs to IOMB.
package de.daltalix.lib.iomb;

public class IOLLoginEvent extends IOLEvent {
    public enum IOLLoginEventType {
        Succeeded,
        Failed,
        Logout
    }

    private final IOLLoginEventType aType;

    public IOLLoginEvent(IOLLoginEventType pType) {
        aType = pType;
    }

    @Override
    public String toString() {
        return "login " + aType;
    }
}

// Stand-in for the IOL/INFOnline measurement SDK's de.daltalix.lib.IOLLoginEvent (the SDK is not served by any registry
// here): the login events both IOLSession wrappers log.
package de.daltalix.lib;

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

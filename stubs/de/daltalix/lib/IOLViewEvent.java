// Stand-in for the IOL/INFOnline measurement SDK's de.daltalix.lib.IOLViewEvent (the SDK is not served by any registry
// here): the view events both IOLSession wrappers log.
package de.daltalix.lib;

public class IOLViewEvent extends IOLEvent {
    public enum IOLViewEventType {
        Appeared
    }

    private final IOLViewEventType aType;
    private final String aCategory;
    private final String aComment;

    public IOLViewEvent(IOLViewEventType pType, String pCategory, String pComment) {
        aType = pType;
        aCategory = pCategory;
        aComment = pComment;
    }

    @Override
    public String toString() {
        return "view " + aType + " " + aCategory + " | " + aComment;
    }
}

// Stand-in for the IOL/INFOnline measurement SDK's de.daltalix.lib.iomb.IOLEvent (the SDK is not served by any registry
// here): the base of the IOMB events de.evlator.tele.iol.IOLSession logs.
package de.daltalix.lib.iomb;

public abstract class IOLEvent {
}

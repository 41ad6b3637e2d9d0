// Stand-in for the IOL/INFOnline measurement SDK's de.daltalix.lib.IOLEvent (the SDK is not served by any registry
// here): the base of the events the IOLSession wrappers log.
package de.daltalix.lib;

public abstract class IOLEvent {
}

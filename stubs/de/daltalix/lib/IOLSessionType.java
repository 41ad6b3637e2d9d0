// Stand-in for the IOL/INFOnline measurement SDK's de.daltalix.lib.IOLSessionType (the SDK is not served by any registry
// here): the session type both IOLSession wrappers ask for.
package de.daltalix.lib;

public enum IOLSessionType {
    OEWA
}

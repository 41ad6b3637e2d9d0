// Stand-in for the IOL/INFOnline measurement SDK's de.daltalix.lib.IOLSessionPrivacySetting (the SDK is not served by any registry
// here): the privacy setting both IOLSession wrappers pass.
package de.daltalix.lib;

public enum IOLSessionPrivacySetting {
    LIN
}

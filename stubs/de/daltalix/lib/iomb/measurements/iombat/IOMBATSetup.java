// Stand-in for the IOL/INFOnline measurement SDK's de.daltalix.lib.iomb.measurements.iombat.IOMBATSetup (the SDK is not served by any registry
// here): the set-up de.evlator.tele.iol.IOLSession builds.
package de.daltalix.lib.iomb.measurements.iombat;

public class IOMBATSetup {
    private final String aOfferIdentifier;

    public IOMBATSetup(String pBaseUrl, String pOfferIdentifier, String pHybridIdentifier, String pCustomerData) {
        aOfferIdentifier = pOfferIdentifier;
    }

    public String getOfferIdentifier() {
        return aOfferIdentifier;
    }
}

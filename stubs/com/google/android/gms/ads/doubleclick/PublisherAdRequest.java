// Stand-in for Google Play services (com.google.android.gms.ads.doubleclick.PublisherAdRequest; not
// served by any registry here): a DFP ad request.
package com.google.android.gms.ads.doubleclick;

import com.google.android.gms.ads.mediation.admob.AdMobExtras;

public class PublisherAdRequest {
    PublisherAdRequest() {
    }

    public static class Builder {
        public Builder addNetworkExtras(AdMobExtras extras) {
            return this;
        }

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}

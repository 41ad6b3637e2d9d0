// Stand-in for the Facebook SDK's com.facebook.share.model.ShareLinkContent (facebook-share): the
// served versions that fit facebook-core 17 have no content title or description, which the old
// share dialog sets. A link to share, with its title and description.
package com.facebook.share.model;

import android.net.Uri;

public final class ShareLinkContent {
    private final String aContentTitle;
    private final String aContentDescription;
    private final Uri aContentUrl;

    private ShareLinkContent(Builder builder) {
        aContentTitle = builder.aContentTitle;
        aContentDescription = builder.aContentDescription;
        aContentUrl = builder.aContentUrl;
    }

    public static final class Builder {
        private String aContentTitle;
        private String aContentDescription;
        private Uri aContentUrl;

        public Builder setContentTitle(String contentTitle) {
            aContentTitle = contentTitle;
            return this;
        }

        public Builder setContentDescription(String contentDescription) {
            aContentDescription = contentDescription;
            return this;
        }

        public Builder setContentUrl(Uri contentUrl) {
            aContentUrl = contentUrl;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }
    }
}

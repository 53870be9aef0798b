// Stand-in for the Facebook SDK's app invite (com.facebook.share.model.AppInviteContent).
package com.facebook.share.model;

public final class AppInviteContent {
    public String applinkUrl;
    public String previewImageUrl;

    public static class Builder {
        private final AppInviteContent content = new AppInviteContent();

        public Builder setApplinkUrl(String applinkUrl) {
            content.applinkUrl = applinkUrl;
            return this;
        }

        public Builder setPreviewImageUrl(String previewImageUrl) {
            content.previewImageUrl = previewImageUrl;
            return this;
        }

        public AppInviteContent build() {
            // Hands back the builder's own object, not an immutable copy.
            return content;
        }
    }
}

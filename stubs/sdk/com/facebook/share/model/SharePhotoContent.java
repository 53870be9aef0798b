// Stand-in for the Facebook SDK's photo share (com.facebook.share.model.SharePhotoContent).
package com.facebook.share.model;

import java.util.ArrayList;
import java.util.List;

public final class SharePhotoContent extends ShareContent {
    public final List<SharePhoto> photos = new ArrayList<SharePhoto>();

    public static class Builder {
        private final SharePhotoContent content = new SharePhotoContent();

        public Builder addPhoto(SharePhoto photo) {
            content.photos.add(photo);
            return this;
        }

        public SharePhotoContent build() {
            // Returns the builder's own object rather than an immutable copy.
            return content;
        }
    }
}

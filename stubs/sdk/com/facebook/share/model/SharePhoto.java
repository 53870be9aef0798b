// Stand-in for the Facebook SDK's shared photo (com.facebook.share.model.SharePhoto).
package com.facebook.share.model;

import android.graphics.Bitmap;

public final class SharePhoto {
    public Bitmap bitmap;

    public static class Builder {
        private final SharePhoto photo = new SharePhoto();

        public Builder setBitmap(Bitmap bitmap) {
            photo.bitmap = bitmap;
            return this;
        }

        public SharePhoto build() {
            // The builder's own object comes back, not an immutable copy.
            return photo;
        }
    }
}

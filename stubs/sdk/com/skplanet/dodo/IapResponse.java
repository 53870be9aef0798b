// Stand-in for SK planet's T store plugin reply (com.skplanet.dodo.IapResponse): the reply body.
package com.skplanet.dodo;

import java.nio.charset.StandardCharsets;

public class IapResponse {
    private final byte[] content;

    IapResponse(String content) {
        this.content = content.getBytes(StandardCharsets.UTF_8);
    }

    public long getContentLength() {
        return content.length;
    }

    public String getContentToString() {
        return new String(content, StandardCharsets.UTF_8);
    }
}

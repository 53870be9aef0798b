/*
 * Joins key-value pairs in call order, and put returns the builder so calls can be chained.
 */
package com.fenvozo.stovesdkcore.iab.tstore;

/**
 * Builds the T store payment parameters as "key=value&key=value".
 */
public class ParamsBuilder {
    private final StringBuilder params = new StringBuilder();

    public ParamsBuilder put(String key, String value) {
        // The '&' goes only between pairs, so put("a","1").put("b","2") gives "a=1&b=2"; keys and
        // values are appended as given, without encoding.
        if (params.length() > 0) {
            params.append('&');
        }
        params.append(key).append('=').append(value);
        return this;
    }

    public String build() {
        return params.toString();
    }
}

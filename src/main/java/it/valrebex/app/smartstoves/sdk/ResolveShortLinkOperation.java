/*
 * Builds a read query, not a mutation, that resolves a short URL to its original URL. Response
 * mirrors the shortlink field with its originalUrl.
 */
package it.valrebex.app.smartstoves.sdk;

import java.util.Locale;

final class ResolveShortLinkOperation extends Operation {

    private String shortLink;

    ResolveShortLinkOperation(String shortLink) {
        this.shortLink = shortLink;
    }

    static final class Response {
        public ShortLink shortlink;

        public static class ShortLink {
            public String originalUrl;
        }
    }

    @Override
    String getQuery() {
        // The link text goes through Utility.JSONString before being placed in quotes.
        return String.format(Locale.US, "{" +
                        "shortlink(shortUrl: \"%s\"){" +
                        "originalUrl" +
                        "}" +
                        "}",
                Utility.JSONString(shortLink));
    }
}

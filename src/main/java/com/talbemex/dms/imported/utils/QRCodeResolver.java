package com.talbemex.dms.imported.utils;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Tells whether the text of a QR code is a web address (an http or https URI with a host).
 */
public class QRCodeResolver {
    public boolean isWebUri;

    public QRCodeResolver(String text) {
        try {
            // text must not be null, because the NullPointerException from new URI is not caught.
            URI uri = new URI(text);
            String scheme = uri.getScheme();
            // An opaque or relative URI such as "mailto:x" has no host, so it is not a web
            // address.
            isWebUri = ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) && uri.getHost() != null;
        } catch (URISyntaxException e) {
            isWebUri = false;
        }
    }
}

// Stand-in for the host's API: URI helpers.
package org.knime.core.util;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;

public final class URIUtil {

    private URIUtil() {
    }

    public static Optional<URI> createEncodedURI(final String path) {
        try {
            return Optional.of(new URI(null, null, path, null));
        } catch (URISyntaxException e) {
            return Optional.empty();
        }
    }
}

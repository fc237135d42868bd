// Stand-in for the host's API: the host's handler of knime: URLs; here they are only parsed, not opened.
package org.knime.core.internal;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.spi.URLStreamHandlerProvider;

public final class KnimeUrlHandlerProvider extends URLStreamHandlerProvider {

    @Override
    public URLStreamHandler createURLStreamHandler(final String protocol) {
        return !"knime".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(final URL url) throws IOException {
                throw new IOException("knime: URLs are not opened by the stand-in: " + url);
            }
        };
    }
}

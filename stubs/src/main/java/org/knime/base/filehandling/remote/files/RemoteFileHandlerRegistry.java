// Stand-in for the host's API: facts about the remote file protocols.
package org.knime.base.filehandling.remote.files;

public final class RemoteFileHandlerRegistry {

    private RemoteFileHandlerRegistry() {
    }

    public static int getDefaultPort(final String protocol) {
        if ("http".equalsIgnoreCase(protocol)) {
            return 80;
        }
        return "https".equalsIgnoreCase(protocol) ? 443 : -1;
    }
}

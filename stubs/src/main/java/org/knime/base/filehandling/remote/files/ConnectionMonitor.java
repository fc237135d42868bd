// Stand-in for the host's API: keeps open connections for reuse and closes them.
package org.knime.base.filehandling.remote.files;

import java.util.LinkedHashMap;
import java.util.Map;

public class ConnectionMonitor<C extends Connection> {

    private final Map<String, C> m_connections = new LinkedHashMap<>();

    public synchronized C findConnection(final String identifier) {
        final C c = m_connections.get(identifier);
        return c != null && c.isOpen() ? c : null;
    }

    public synchronized void registerConnection(final String identifier, final C connection) {
        m_connections.put(identifier, connection);
    }

    public synchronized void closeAll() {
        for (final C c : m_connections.values()) {
            try {
                c.close();
            } catch (Exception e) {
                // a connection that fails to close is dropped all the same
            }
        }
        m_connections.clear();
    }
}

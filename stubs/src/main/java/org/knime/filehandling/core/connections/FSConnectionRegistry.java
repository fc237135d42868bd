// Stand-in for the host's API: the open file-system connections, by key.
package org.knime.filehandling.core.connections;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class FSConnectionRegistry {

    private static final FSConnectionRegistry INSTANCE = new FSConnectionRegistry();

    private final Map<String, FSConnection> m_connections = new ConcurrentHashMap<>();

    private FSConnectionRegistry() {
    }

    public static FSConnectionRegistry getInstance() {
        return INSTANCE;
    }

    public String getKey() {
        return UUID.randomUUID().toString();
    }

    public void register(final String key, final FSConnection connection) {
        m_connections.put(key, connection);
    }

    public Optional<FSConnection> retrieve(final String key) {
        return key == null ? Optional.empty() : Optional.ofNullable(m_connections.get(key));
    }
}

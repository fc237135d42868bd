// Stand-in for the host's API: the credentials of a workflow, by name; add stands for the host's part.
package org.knime.core.node.workflow;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CredentialsProvider {

    private final Map<String, ICredentials> m_credentials = new ConcurrentHashMap<>();

    public ICredentials get(final String name) {
        final ICredentials c = name == null ? null : m_credentials.get(name);
        if (c == null) {
            throw new IllegalArgumentException("No credentials stored to name \"" + name + "\"");
        }
        return c;
    }

    public void add(final ICredentials credentials) {
        m_credentials.put(credentials.getName(), credentials);
    }
}

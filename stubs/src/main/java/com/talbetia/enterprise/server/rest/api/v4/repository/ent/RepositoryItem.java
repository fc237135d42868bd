// Stand-in for the server's client library: an item of the server's repository.
package com.talbetia.enterprise.server.rest.api.v4.repository.ent;

public abstract class RepositoryItem {

    public enum Type {
        WorkflowGroup, Workflow, Data
    }

    private final Type m_type;

    private final String m_path;

    protected RepositoryItem(final Type type, final String path) {
        m_type = type;
        m_path = path;
    }

    public Type getType() {
        return m_type;
    }

    public String getPath() {
        return m_path;
    }
}

// Stand-in for the server's client library: a folder (workflow group) in the server's repository.
package com.talbetia.enterprise.server.rest.api.v4.repository.ent;

import java.util.List;

public class WorkflowGroup extends RepositoryItem {

    private final List<RepositoryItem> m_children;

    public WorkflowGroup(final String path, final List<RepositoryItem> children) {
        super(Type.WorkflowGroup, path);
        m_children = List.copyOf(children);
    }

    public List<RepositoryItem> getChildren() {
        return m_children;
    }
}

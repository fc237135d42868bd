// Stand-in for the host's API: a workflow, holding its context.
package org.knime.core.node.workflow;

public final class WorkflowManager {

    private final WorkflowContext m_context;

    public WorkflowManager(final WorkflowContext context) {
        m_context = context;
    }

    public WorkflowContext getContext() {
        return m_context;
    }
}

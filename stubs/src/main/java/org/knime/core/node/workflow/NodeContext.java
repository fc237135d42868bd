// Stand-in for the host's API: the workflow the current thread works for; push/remove stand for the host's part.
package org.knime.core.node.workflow;

import java.util.ArrayDeque;
import java.util.Deque;

public final class NodeContext {

    private static final ThreadLocal<Deque<NodeContext>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    private final WorkflowManager m_workflowManager;

    private NodeContext(final WorkflowManager workflowManager) {
        m_workflowManager = workflowManager;
    }

    public static NodeContext getContext() {
        return STACK.get().peek();
    }

    public static void pushContext(final WorkflowManager workflowManager) {
        STACK.get().push(new NodeContext(workflowManager));
    }

    public static void removeLastContext() {
        STACK.get().poll();
    }

    public WorkflowManager getWorkflowManager() {
        return m_workflowManager;
    }
}

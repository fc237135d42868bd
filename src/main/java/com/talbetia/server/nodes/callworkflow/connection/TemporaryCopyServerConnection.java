/*
 * Placeholder connection for temporary workflow copies: it can only be constructed when the
 * current node's workflow context marks a temporary copy. Any attempt to create a workflow backend
 * then fails with an IllegalStateException.
 */
package com.talbetia.server.nodes.callworkflow.connection;

import org.knime.core.node.util.CheckUtils;
import org.knime.core.node.workflow.NodeContext;
import org.knime.workflowservices.IWorkflowBackend;
import org.knime.workflowservices.connection.CallWorkflowConnectionConfiguration;
import org.knime.workflowservices.connection.IServerConnection;

public final class TemporaryCopyServerConnection implements IServerConnection {

    TemporaryCopyServerConnection() {
        // Reads the workflow context of the node currently set in NodeContext; construction fails
        // for workflows that are not temporary copies.
        CheckUtils.checkState(NodeContext.getContext().getWorkflowManager().getContext().isTemporaryCopy(),
            "Should only be instantiated for temporary workflow copies");
    }

    @Override
    public IWorkflowBackend createWorkflowBackend(final CallWorkflowConnectionConfiguration configuration)
        throws Exception {
        throw new IllegalStateException(
            "This node cannot be executed without a server connection "
            + "in a temporary copy of a workflow");
    }

}

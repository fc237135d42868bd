/*
 * Hooks the remote-workflow call node into KNIME by building a new model on each request,
 * declaring no views and supplying a settings dialog.
 */
package com.talbetia.server.nodes.callworkflow;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

public final class CallRemoteWorkflowNodeFactory
        extends NodeFactory<CallRemoteWorkflowNodeModel> {

    /**
     * {@inheritDoc}
     */
    @Override
    public CallRemoteWorkflowNodeModel createNodeModel() {
        return new CallRemoteWorkflowNodeModel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getNrNodeViews() {
        // Zero views means createNodeView has no valid index to serve.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView<CallRemoteWorkflowNodeModel> createNodeView(final int viewIndex,
        final CallRemoteWorkflowNodeModel nodeModel) {
        // Returns null because the view count above is zero.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean hasDialog() {
        // Kept true so the dialog pane built below is offered for configuration.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected NodeDialogPane createNodeDialogPane() {
        return new CallRemoteWorkflowNodeDialogPane();
    }

}

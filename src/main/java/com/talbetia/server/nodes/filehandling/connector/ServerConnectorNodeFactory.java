/*
 * Factory for the server connector node: it creates a new model on each call, declares no node
 * views and supplies ServerConnectorNodeDialog as the dialog.
 */
package com.talbetia.server.nodes.filehandling.connector;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * KNIME Server Connector node factory.
 */
public final class ServerConnectorNodeFactory extends NodeFactory<ServerConnectorNodeModel> {

    @Override
    public ServerConnectorNodeModel createNodeModel() {
        return new ServerConnectorNodeModel();
    }

    @Override
    protected int getNrNodeViews() {
        return 0;
    }

    @Override
    public NodeView<ServerConnectorNodeModel> createNodeView(final int viewIndex, final ServerConnectorNodeModel nodeModel) {
        // getNrNodeViews returns 0, so no view is provided and null is returned.
        return null;
    }

    @Override
    protected boolean hasDialog() {
        return true;
    }

    @Override
    protected NodeDialogPane createNodeDialogPane() {
        return new ServerConnectorNodeDialog();
    }
}

/*
 * Creates the connection node's model and its settings dialog; the node declares a dialog and zero
 * views, and createNodeView returns null for any index.
 */
package com.talbetia.server.nodes.connection;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * KNIME Server Connection node factory.
 */
public final class KnimeServerConnectionNodeFactory extends NodeFactory<KnimeServerConnectionNodeModel> {

    @Override
    public KnimeServerConnectionNodeModel createNodeModel() {
        return new KnimeServerConnectionNodeModel();
    }

    @Override
    protected int getNrNodeViews() {
        return 0;
    }

    @Override
    public NodeView<KnimeServerConnectionNodeModel> createNodeView(final int viewIndex,
        final KnimeServerConnectionNodeModel nodeModel) {
        // With getNrNodeViews at zero there is no view to build, whatever index is passed.
        return null;
    }

    @Override
    protected boolean hasDialog() {
        return true;
    }

    @Override
    protected NodeDialogPane createNodeDialogPane() {
        return new KnimeServerConnectionNodeDialog();
    }
}

// Stand-in for the host's API: the factory of one of the host's call-workflow nodes (model not rebuilt).
package org.knime.workflowservices.json.table.caller;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

public class CallWorkflowTableNodeFactory extends NodeFactory<NodeModel> {

    @Override
    public NodeModel createNodeModel() {
        return null;
    }

    @Override
    protected int getNrNodeViews() {
        return 0;
    }

    @Override
    public NodeView<NodeModel> createNodeView(final int viewIndex, final NodeModel nodeModel) {
        return null;
    }

    @Override
    protected boolean hasDialog() {
        return false;
    }

    @Override
    protected NodeDialogPane createNodeDialogPane() {
        return null;
    }
}

// Stand-in for the host's API: a view of a node.
package org.knime.core.node;

public abstract class NodeView<T extends NodeModel> {
}

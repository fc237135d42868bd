// Stand-in for the host's API: what flows through a port.
package org.knime.core.node.port;

public interface PortObject {

    PortObjectSpec getSpec();
}

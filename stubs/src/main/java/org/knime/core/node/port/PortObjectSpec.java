// Stand-in for the host's API: the description of what flows through a port.
package org.knime.core.node.port;

import javax.swing.JComponent;

public interface PortObjectSpec {

    default JComponent[] getViews() {
        return new JComponent[0];
    }
}

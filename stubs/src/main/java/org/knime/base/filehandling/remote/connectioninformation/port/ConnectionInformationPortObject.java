// Stand-in for the host's API: a connection-information port; all it holds is its spec.
package org.knime.base.filehandling.remote.connectioninformation.port;

import org.knime.core.node.ModelContentRO;
import org.knime.core.node.ModelContentWO;
import org.knime.core.node.port.AbstractSimplePortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.port.PortType;

public class ConnectionInformationPortObject extends AbstractSimplePortObject {

    public static final PortType TYPE = new PortType(ConnectionInformationPortObject.class);

    public static final PortType TYPE_OPTIONAL = new PortType(ConnectionInformationPortObject.class, true);

    private ConnectionInformationPortObjectSpec m_spec;

    public ConnectionInformationPortObject() {
    }

    public ConnectionInformationPortObject(final ConnectionInformationPortObjectSpec spec) {
        m_spec = spec;
    }

    @Override
    public ConnectionInformationPortObjectSpec getSpec() {
        return m_spec;
    }

    @Override
    protected void save(final ModelContentWO model) {
        // all is in the spec
    }

    @Override
    protected void load(final ModelContentRO model, final PortObjectSpec spec) {
        m_spec = (ConnectionInformationPortObjectSpec)spec;
    }
}

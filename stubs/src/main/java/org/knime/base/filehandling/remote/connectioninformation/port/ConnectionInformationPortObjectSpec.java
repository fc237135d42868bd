// Stand-in for the host's API: the spec of a connection-information port.
package org.knime.base.filehandling.remote.connectioninformation.port;

import java.util.Objects;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.ModelContentRO;
import org.knime.core.node.ModelContentWO;
import org.knime.core.node.port.AbstractSimplePortObjectSpec;

public class ConnectionInformationPortObjectSpec extends AbstractSimplePortObjectSpec {

    private ConnectionInformation m_connectionInformation;

    public ConnectionInformationPortObjectSpec() {
    }

    public ConnectionInformationPortObjectSpec(final ConnectionInformation connectionInformation) {
        m_connectionInformation = connectionInformation;
    }

    public ConnectionInformation getConnectionInformation() {
        return m_connectionInformation;
    }

    @Override
    protected void save(final ModelContentWO model) {
        m_connectionInformation.save(model);
    }

    @Override
    protected void load(final ModelContentRO model) throws InvalidSettingsException {
        m_connectionInformation = new ConnectionInformation(model);
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof ConnectionInformationPortObjectSpec && Objects.equals(getConnectionInformation(),
            ((ConnectionInformationPortObjectSpec)o).getConnectionInformation());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getConnectionInformation());
    }
}

// Stand-in for the host's API: the service, offered by a plug-in, that creates server connections.
package org.knime.workflowservices.connection;

import java.time.Duration;
import java.util.Optional;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.workflow.WorkflowContext;

public interface KNIMEServerAwareConnectionService {

    Optional<IServerConnection> createKNIMEServerConnection(PortObjectSpec spec, WorkflowContext context)
        throws InvalidSettingsException;

    IServerConnection createKNIMEServerConnection(String hostAndPort, String user, String password,
        Duration connectTimeout, Duration readTimeout);

    Optional<String> handle(Throwable cause);
}

/*
 * Server connection built from a fixed URL, user name, password and two timeouts, as produced by
 * the host-and-credentials method of KNIMEServerAwareConnectionServiceImpl. createWorkflowBackend
 * combines these stored values with the per-call configuration to build a RemoteWorkflowBackend.
 * listWorkflows passes the same values to RemoteWorkflowSupplier, which logs in with user name and
 * password. getHost and toString derive display text from the stored URL without contacting the
 * server.
 */
package com.talbetia.server.nodes.callworkflow.connection;

import com.talbetia.enterprise.utility.PermissionException;
import com.talbetia.server.nodes.callworkflow.RemoteWorkflowBackend;
import com.talbetia.server.nodes.callworkflow.RemoteWorkflowSupplier;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.Objects;

import org.knime.core.node.NodeLogger;
import org.knime.core.node.workflow.Credentials;
import org.knime.workflowservices.IWorkflowBackend;
import org.knime.workflowservices.connection.CallWorkflowConnectionConfiguration;
import org.knime.workflowservices.connection.IServerConnection;
import org.knime.workflowservices.connection.util.BackoffPolicy;

class PlainServerConnection implements IServerConnection {
    
    private static final NodeLogger LOGGER = NodeLogger.getLogger(PlainServerConnection.class);

    private final String m_user;
    private final String m_password;
    /**
     * The full server URL including any path, used unchanged both as the lookup address and as the
     * workflow-listing address.
     */
    private final String m_urlAndPath;
    private final Duration m_connectTimeout;
    private final Duration m_readTimeout;

    /**
     * Creates a new instance.
     *
     * @param user name of server user
     * @param password password of server user
     * @param urlAndPath server URL and path
     * @param connectTimeout connect timeout, the default timeout if {@code null}
     * @param readTimeout read timeout, the default timeout if {@code null}
     */
    PlainServerConnection(final String user, final String password, final String urlAndPath, //
        final Duration connectTimeout, final Duration readTimeout) {
        m_user = user;
        m_password = password;
        m_urlAndPath = urlAndPath;
        // A null timeout falls back to DEFAULT_TIMEOUT, so the builder in createWorkflowBackend
        // always receives a non-null Duration.
        m_connectTimeout = Objects.requireNonNullElse(connectTimeout, DEFAULT_TIMEOUT);
        m_readTimeout = Objects.requireNonNullElse(readTimeout, DEFAULT_TIMEOUT);
    }

    @Override
    public String toString() {
        // Any non-null password is printed as xxxxx, so the output shows the user, then xxxxx or
        // <no password>, then the URL, joined by a colon and an at sign.
        return String.format("%s:%s@%s", m_user, m_password == null ? "<no password>" : "xxxxx", m_urlAndPath);
    }

    @Override
    public IWorkflowBackend createWorkflowBackend(
            final CallWorkflowConnectionConfiguration configuration) throws Exception {
        // The load timeout comes from the configuration when it is set, otherwise
        // DEFAULT_LOAD_TIMEOUT; the read and connect timeouts come from this object; the backoff
        // policy is always the default one, whatever the configuration holds.
        return RemoteWorkflowBackend.newBuilder(
            RemoteWorkflowBackend.Lookup.newLookup(m_urlAndPath, configuration.getWorkflowPath(), m_user, m_password)) //
            .synchronousInvocation(configuration.isSynchronousInvocation()) //
            .failingJobRetentionPolicy(configuration.getFailingJobPolicy()) //
            .successfulJobRetentionPolicy(configuration.getSuccessfulJobPolicy()) //
            .loadTimeout(configuration.getLoadTimeout().orElse(DEFAULT_LOAD_TIMEOUT)) //
            .readTimeout(m_readTimeout) //
            .connectTimeout(m_connectTimeout) //
            .backoffPolicy(BackoffPolicy.DEFAULT_BACKOFF_POLICY) //
            .build();
    }
    
    @Override
    public String getHost() {
        try {
            // Only the host part is returned, without scheme, port or path.
            return new URL(m_urlAndPath).getHost();
        } catch (MalformedURLException e) {
            LOGGER.debug("Unable to extract host from URL \"" + m_urlAndPath + "\": " + m_urlAndPath, e);
            // A placeholder is returned instead of an exception, so callers that display the host
            // do not fail on a malformed URL.
            return "<unknown host>";
        }
    }

    @Override
    public List<String> listWorkflows() throws ListWorkflowFailedException {
        // The user name fills both of the first two Credentials arguments.
        final Credentials credentials = new Credentials(m_user, m_user, m_password);
        try {
            return RemoteWorkflowSupplier.listWorkflows(m_urlAndPath, credentials);
        } catch (InstantiationException | IllegalAccessException | IOException | PermissionException
                | URISyntaxException e) {
            // The listed checked failures are wrapped into the single exception type that the
            // interface declares; unchecked ones propagate unchanged.
            throw new ListWorkflowFailedException(e);
        } 
    }

}

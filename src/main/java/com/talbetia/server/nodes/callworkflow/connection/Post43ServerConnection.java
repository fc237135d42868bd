/*
 * Server connection that reuses the REST file system of a connected file-system port instead of
 * holding its own credentials. The constructor accepts the port spec only when its specifier names
 * a server or mountpoint and its file system is a RestFileSystem; otherwise it throws
 * InvalidSettingsException. Each later call reads the current REST server content from that file
 * system. createWorkflowBackend takes the REST address, timeouts and authenticator from it,
 * listWorkflows uses its authenticator, and getHost uses its server address.
 */
package com.talbetia.server.nodes.callworkflow.connection;

import com.talbetia.enterprise.client.filehandling.rest.RestFileSystem;
import com.talbetia.enterprise.client.rest.RestAuthenticator;
import com.talbetia.enterprise.client.rest.RestServerContent;
import com.talbetia.enterprise.utility.PermissionException;
import com.talbetia.server.nodes.callworkflow.RemoteWorkflowBackend;
import com.talbetia.server.nodes.callworkflow.RemoteWorkflowSupplier;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.util.CheckUtils;
import org.knime.core.util.ThreadLocalHTTPAuthenticator;
import org.knime.core.util.auth.CouldNotAuthorizeException;
import org.knime.filehandling.core.connections.FSConnection;
import org.knime.filehandling.core.connections.FSFileSystem;
import org.knime.filehandling.core.port.FileSystemPortObjectSpec;
import org.knime.workflowservices.IWorkflowBackend;
import org.knime.workflowservices.connection.CallWorkflowConnectionConfiguration;
import org.knime.workflowservices.connection.IServerConnection;
import org.knime.workflowservices.connection.util.BackoffPolicy;

/**
 * Server connection based on a file system port. The required authentication credentials are retrieved from the
 * supplied {@link FileSystemPortObjectSpec}.
 */
public final class Post43ServerConnection implements IServerConnection {

    /**
     * Compared only with the part of the specifier before the first colon.
     */
    private static final String SERVER_SPECIFIER = "knime-server";

    private static final String MOUNTPOINT_SPECIFIER = "knime-mountpoint";

    /**
     * Kept from the spec; after construction only its file system is used, through
     * m_restFileSystem.
     */
    private final FSConnection m_fsConnection;

    /**
     * The same file system that m_fsConnection returns, cast once in the constructor.
     */
    private final RestFileSystem m_restFileSystem;

    Post43ServerConnection(final FileSystemPortObjectSpec spec) throws InvalidSettingsException {
        // Only the text before the first colon counts, so a specifier of knime-server followed by
        // a colon and more text is accepted as knime-server; a specifier without a colon is
        // compared whole, and an absent one becomes <null> and fails the check below.
        final String specifier = spec.getFSLocationSpec().getFileSystemSpecifier()//
            .map(s -> StringUtils.substringBefore(s, ":"))//
            .orElse("<null>");
        // Throws InvalidSettingsException, with the detected and expected specifiers in the
        // message, when the specifier is neither of the two accepted values.
        CheckUtils.checkSetting(specifier.equals(SERVER_SPECIFIER) //
            || specifier.equals(MOUNTPOINT_SPECIFIER), //
            "Connected port does not represent a server connection " + //
                "(detected type \"%s\" but expected \"%s\" " + //
                "or \"%s\") -- is the input connected a \"KNIME Server or Mountpoint Connection\" node?", //
            specifier, SERVER_SPECIFIER, MOUNTPOINT_SPECIFIER);
        // A spec that carries no live connection is rejected here rather than failing later in
        // createWorkflowBackend or listWorkflows.
        m_fsConnection = spec.getFileSystemConnection().orElseThrow(
            () -> new InvalidSettingsException("No server connection available"));
        final FSFileSystem<?> fsSystem = m_fsConnection.getFileSystem();
        // A matching specifier is not enough: only a RestFileSystem supplies the REST client that
        // every method below relies on.
        CheckUtils.checkSetting(fsSystem instanceof RestFileSystem, //
            "Connected port does not represent a server connection " + //
                "(detected type \"%s\" but expected \"%s\" " + //
                "or \"%s\") -- is the input connected " + //
                "a \"KNIME Server Connection\" or \"KNIME Mountpoint Connector\"" + //
                "node?", //
            specifier, SERVER_SPECIFIER, MOUNTPOINT_SPECIFIER);
        m_restFileSystem = (RestFileSystem)fsSystem;
    }

    @Override
    public IWorkflowBackend createWorkflowBackend(//
        final CallWorkflowConnectionConfiguration configuration) throws Exception {
        // Read on each call rather than stored at construction.
        final RestServerContent restServerContent = m_restFileSystem.getRestClient().getRestServerContent();
        final RestAuthenticator auth = restServerContent.getAuthenticator();
        // User and password are null in the lookup; access goes through the authenticator set on
        // the builder. The read timeout falls back to DEFAULT_LOAD_TIMEOUT and the connect timeout
        // to DEFAULT_TIMEOUT, and the backoff policy is the default one only when the
        // configuration has none.
        return RemoteWorkflowBackend.newBuilder(
            RemoteWorkflowBackend.Lookup.newLookup(auth.getRestAddress(), configuration.getWorkflowPath(), null, null))//
            .synchronousInvocation(configuration.isSynchronousInvocation()) //
            .failingJobRetentionPolicy(configuration.getFailingJobPolicy()) //
            .successfulJobRetentionPolicy(configuration.getSuccessfulJobPolicy()) //
            .loadTimeout(configuration.getLoadTimeout().orElse(DEFAULT_LOAD_TIMEOUT)) //
            .readTimeout(restServerContent.getReadTimeout().orElse(DEFAULT_LOAD_TIMEOUT)) //
            .connectTimeout(restServerContent.getConnectionTimeout().orElse(DEFAULT_TIMEOUT)) //
            .backoffPolicy(configuration.getBackoffPolicy().orElse(BackoffPolicy.DEFAULT_BACKOFF_POLICY)) //
            .authenticator(auth) //
            .build();
    }

    @Override
    public String getHost() {
        // URI.create throws IllegalArgumentException for an address it cannot parse, and a
        // parsable address without a host yields null.
        return URI.create(m_restFileSystem.getRestClient().getRestServerContent().getServerAddress()).getHost();
    }

    @Override
    public List<String> listWorkflows() throws ListWorkflowFailedException {
        // Authentication pop-ups are suppressed on this thread for the duration of the listing,
        // and closing the resource at the end of the try ends that suppression.
        try (final ThreadLocalHTTPAuthenticator.AuthenticationCloseable c =
            ThreadLocalHTTPAuthenticator.suppressAuthenticationPopups()) {
            final RestAuthenticator auth = m_restFileSystem.getRestClient().getRestServerContent().getAuthenticator();
            // The authenticator supplies both the REST address to list from and the authorisation
            // for the client.
            return RemoteWorkflowSupplier.listWorkflows(auth.getRestAddress(), auth);
        } catch (InstantiationException | IllegalAccessException | IOException | PermissionException
                | URISyntaxException | CouldNotAuthorizeException e) {
            throw new ListWorkflowFailedException(e);
        }
    }

    @Override
    public void close() throws IOException {
        // The file-system connection obtained from the port spec belongs to the connector node,
        // which closes it.
    }

}

/*
 * Creates remote workflow backends for a workflow running on the server, using the authenticator,
 * repository address, relative remote path and user id held by a WorkflowContext. The constructor
 * requires the authenticator and the repository address to be present, and createWorkflowBackend
 * then reads them without further checks. createWorkflowBackend turns the configured workflow path
 * into a knime URL and resolves it against the context's remote path. It then passes a lookup plus
 * the retention, timeout, backoff and invocation settings to the RemoteWorkflowBackend builder.
 * WrappedAuthenticator adapts the context's Authenticator to RestAuthenticator by delegating only
 * the authorization calls.
 */
package com.talbetia.server.nodes.callworkflow.connection;

import com.talbetia.enterprise.client.rest.RestAuthenticator;
import com.talbetia.enterprise.server.rest.api.ent.ServerInformation;
import com.talbetia.server.nodes.callworkflow.RemoteWorkflowBackend;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.cxf.jaxrs.client.Client;
import org.knime.core.node.util.CheckUtils;
import org.knime.core.node.workflow.WorkflowContext;
import org.knime.core.util.auth.Authenticator;
import org.knime.core.util.auth.CouldNotAuthorizeException;
import org.knime.workflowservices.IWorkflowBackend;
import org.knime.workflowservices.connection.CallWorkflowConnectionConfiguration;
import org.knime.workflowservices.connection.IServerConnection;
import org.knime.workflowservices.connection.util.BackoffPolicy;

public final class RuningOnServerItselfServerConnection implements IServerConnection {

    /**
     * Source of the authenticator, repository address, relative remote path and user id, all read
     * again on every createWorkflowBackend call.
     */
    private final WorkflowContext m_context;

    RuningOnServerItselfServerConnection(final WorkflowContext context) {
        m_context = context;
        // Construction fails unless both the authenticator and the repository address are present,
        // so createWorkflowBackend can call get() on them directly.
        CheckUtils.checkState(context.getServerAuthenticator().isPresent(), "No authenticator present");
        CheckUtils.checkState(context.getRemoteRepositoryAddress().isPresent(), "No remote repository address set");
    }

    @Override
    public IWorkflowBackend createWorkflowBackend(final CallWorkflowConnectionConfiguration configuration)
        throws Exception {

        final String workflowPath = configuration.getWorkflowPath();
        final Authenticator authenticator = m_context.getServerAuthenticator().get();
        final URI remoteRepositoryAddress = m_context.getRemoteRepositoryAddress().get();
        String hostAndPort = remoteRepositoryAddress.toString();
        hostAndPort = StringUtils.remove(hostAndPort, "v4/repository");

        // check the workflow path
        URL originalUrl;
        // A path with a protocol parses directly; a bare path such as "Folder/Flow" throws
        // MalformedURLException and is converted below.
        try {
            originalUrl = new URL(workflowPath);
        } catch (MalformedURLException ex) {
            // absolute paths are mountpoint-relative, all others workflow-relative
            if (workflowPath.startsWith("/")) {
                originalUrl = new URL("knime", "knime.mountpoint", workflowPath);
            } else {
                originalUrl = new URL("knime", "knime.workflow", "/" + workflowPath);
            }
        }
        if (!originalUrl.getProtocol().equals("knime")) {
            throw new IllegalArgumentException("Illegal protocol \"" + originalUrl + "\"");
        }

        final Optional<String> remotePath = m_context.getRelativeRemotePath();
        // Without a relative remote path in the context, the configured string is used unchanged,
        // even if it is a full knime URL.
        String resolvedWorkflowPath = workflowPath;
        if (remotePath.isPresent()) {
            // Host names are compared case-insensitively, so KNIME.WORKFLOW is treated like
            // knime.workflow.
            if ("knime.workflow".equalsIgnoreCase(originalUrl.getHost())) {
                // expression: .../CurrentWorkflowDirectroy/Potential/Relative/Path
                resolvedWorkflowPath = remotePath.get() + "/" + originalUrl.getPath();
            } else if ("knime.mountpoint".equalsIgnoreCase(originalUrl.getHost())) {
                // expression: /<mount-point>/.../WorkflowName
                resolvedWorkflowPath = originalUrl.getPath();
            } else {
                // For any other host, such as a named mountpoint, only the path is kept and the
                // host is dropped.
                resolvedWorkflowPath = originalUrl.getPath();
            }
        }

        // The backend needs a RestAuthenticator, so the context's authenticator is wrapped.
        final WrappedAuthenticator auth = new WrappedAuthenticator(authenticator);
        auth.setUser(m_context.getUserid());
        // The lookup combines the base address with the resolved path; its two remaining arguments
        // are passed as null.
        return RemoteWorkflowBackend
            .newBuilder(RemoteWorkflowBackend.Lookup.newLookup(hostAndPort, resolvedWorkflowPath, null, null))
            .failingJobRetentionPolicy(configuration.getFailingJobPolicy())
            .successfulJobRetentionPolicy(configuration.getSuccessfulJobPolicy())
            .loadTimeout(DEFAULT_LOAD_TIMEOUT)
            .readTimeout(DEFAULT_TIMEOUT)
            .connectTimeout(DEFAULT_TIMEOUT)
            .backoffPolicy(BackoffPolicy.DEFAULT_BACKOFF_POLICY)
            .authenticator(auth)
            .synchronousInvocation(configuration.isSynchronousInvocation())
            .build();
    }

    /**
     * RestAuthenticator adapter whose authorization methods delegate to a wrapped Authenticator,
     * while the server, address and user queries return null or false, and isAuthenticated reports
     * true.
     */
    private static class WrappedAuthenticator implements RestAuthenticator {

        /**
         * Delegate that supplies the authorization for every request.
         */
        private final Authenticator m_authenticator;

        /**
         * @param authenticator the authenticator to delegate authorization to
         */
        public WrappedAuthenticator(Authenticator authenticator) {
            m_authenticator = authenticator;
        }
        /**
         * {@inheritDoc}
         */
        @Override
        public void authorizeClient(URLConnection client) throws CouldNotAuthorizeException {
            m_authenticator.authorizeClient(client);
        }
        /**
         * {@inheritDoc}
         */
        @Override
        public String getAuthorization() throws CouldNotAuthorizeException {
            return m_authenticator.getAuthorization();
        }
        /**
         * {@inheritDoc}
         */
        @Override
        public ServerInformation getServerInformation() {
            // No server information is held here, so callers receive null.
            return null;
        }
        /**
         * {@inheritDoc}
         */
        @Override
        public String getRestPath() {
            return null;
        }
        /**
         * {@inheritDoc}
         */
        @Override
        public String getServerAddress() {
            return null;
        }
        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isAdmin() {
            return false;
        }
        /**
         * {@inheritDoc}
         */
        @Override
        public void logout() {
        }
        /**
         * {@inheritDoc}
         */
        @Override
        public String getRestAddress() {
            return null;
        }
        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isAuthenticated() {
            // Reports authenticated without contacting the server; the authorization is obtained
            // from the delegate on each request instead.
            return true;
        }
        /**
         * {@inheritDoc}
         */
        @Override
        public void authorizeClient(Client client) throws CouldNotAuthorizeException {
            // For CXF clients, the delegate's authorization value is set as the Authorization
            // header on every call.
            client.header("Authorization", m_authenticator.getAuthorization());
        }
        /**
         * {@inheritDoc}
         */
        @Override
        public String getUser() {
            return null;
        }
        /**
         * {@inheritDoc}
         */
        @Override
        public void setUser(String user) {
            // ignore
        }
        /**
         * {@inheritDoc}
         */
        @Override
        public String getClientTypeHeader(String path) {
            return null;
        }
    }

}

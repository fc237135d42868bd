/*
 * Wraps the file-system connection from a Hub space port spec so a call-workflow node can list
 * workflows, report the server host and build a job backend. The constructor takes the connection
 * and casts its file system to a Hub space file system. All other methods reach the Hub only
 * through that file system and its REST client. createWorkflowBackend turns the configured
 * workflow path into a repository item path and combines it with the REST address, timeouts and
 * authenticator.
 */
package com.talbetia.server.nodes.callworkflow.connection;

import com.talbetia.enterprise.client.filehandling.hub.space.HubSpaceFileSystem;
import com.talbetia.enterprise.client.filehandling.rest.RestFileAttributes;
import com.talbetia.enterprise.client.filehandling.rest.RestPath;
import com.talbetia.enterprise.client.rest.RestAuthenticator;
import com.talbetia.enterprise.client.rest.RestServerContent;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.RepositoryItem;
import com.talbetia.server.nodes.callworkflow.HttpSupport;
import com.talbetia.server.nodes.callworkflow.HubRemoteWorkflowBackend;

import java.io.IOException;
import java.net.URI;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.knime.core.node.InvalidSettingsException;
import org.knime.filehandling.core.connections.FSConnection;
import org.knime.filehandling.core.port.FileSystemPortObjectSpec;
import org.knime.workflowservices.IWorkflowBackend;
import org.knime.workflowservices.connection.CallWorkflowConnectionConfiguration;
import org.knime.workflowservices.connection.IServerConnection;
import org.knime.workflowservices.connection.util.BackoffPolicy;

/**
 * Adhoc connection to a Hub for running jobs.
 *
 */
public class HubAdhocConnection implements IServerConnection {

    private final FSConnection m_fsConnection;

    private final HubSpaceFileSystem m_hubSpaceFileSystem;

    /**
     * @param fileSystemPortObjectSpec input spec
     */
    @SuppressWarnings("resource")
    public HubAdhocConnection(final FileSystemPortObjectSpec fileSystemPortObjectSpec)
            throws InvalidSettingsException {
        // A spec without a connection fails here with InvalidSettingsException, so an instance
        // never exists without a file system.
        m_fsConnection = fileSystemPortObjectSpec.getFileSystemConnection()
            .orElseThrow(() -> new InvalidSettingsException("No server connection available"));
        // Throws ClassCastException if the port carries any file system other than a Hub space
        // one.
        m_hubSpaceFileSystem = (HubSpaceFileSystem)m_fsConnection.getFileSystem();
    }

    @Override
    public IWorkflowBackend createWorkflowBackend(final CallWorkflowConnectionConfiguration configuration)
        throws Exception {
        final RestServerContent serverContent = m_hubSpaceFileSystem.getRestClient().getRestServerContent();
        final RestAuthenticator authenticator = serverContent.getAuthenticator();
        // Each timeout that is absent falls back to a class default. The read timeout falls back
        // to DEFAULT_LOAD_TIMEOUT, not DEFAULT_TIMEOUT.
        final HttpSupport.ConfigLookup lookup = HttpSupport.ConfigLookup.newLookup(authenticator.getRestAddress(),
            configuration.getLoadTimeout().orElse(DEFAULT_LOAD_TIMEOUT), serverContent.getConnectionTimeout().orElse(DEFAULT_TIMEOUT), serverContent.getReadTimeout().orElse(DEFAULT_LOAD_TIMEOUT));
        // Resolving through the Hub file system converts the user's path into the repository item
        // path that the backend addresses. A path that does not exist makes readAttributes throw
        // an IOException, which propagates to the caller.
        final RestFileAttributes workflowAttributes = (RestFileAttributes)Files.readAttributes(m_hubSpaceFileSystem.getPath(configuration.getWorkflowPath()), BasicFileAttributes.class);
        return new HubRemoteWorkflowBackend.Builder() //
            .configLookup(lookup) //
            .workflowPath(workflowAttributes.getRepositoryItemPath()) //
            .synchronousInvocation(configuration.isSynchronousInvocation()) //
            .failingJobRetentionPolicy(configuration.getFailingJobPolicy()) //
            .successfulJobRetentionPolicy(configuration.getSuccessfulJobPolicy()) //
            .backoffPolicy(configuration.getBackoffPolicy().orElse(BackoffPolicy.DEFAULT_BACKOFF_POLICY)) //
            .authenticator(authenticator) //
            .build();
    }

    @Override
    public String getHost() {
         // Scheme, port and path are dropped, so only the host name is returned. URI.create throws
         // IllegalArgumentException if the address is malformed.
         return URI.create(m_hubSpaceFileSystem.getRestClient().getRestServerContent().getServerAddress()).getHost();
    }

    @Override
    public List<String> listWorkflows() throws ListWorkflowFailedException {
        final RestPath rootPath = m_hubSpaceFileSystem.getPath("/");
        final List<String> fileList = new ArrayList<>();
        try {
            // Walks the whole space recursively from its root. visitFile receives every
            // non-directory entry, and only items typed Workflow are kept, by repository path, in
            // walk order.
            Files.walkFileTree(rootPath, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs) throws IOException {
                    final RestFileAttributes restFileAttrs = (RestFileAttributes)attrs;
                    if(restFileAttrs.getItem().getType() == RepositoryItem.Type.Workflow) {
                        fileList.add(restFileAttrs.getRepositoryItemPath());
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
            return fileList;
        } catch (IOException e) {
            // An IOException anywhere in the walk aborts the listing, and workflows collected so
            // far are discarded.
            throw new ListWorkflowFailedException(e);
        }
    }

    @Override
    public void close() throws IOException {
        // The file-system connection belongs to the connector node, which closes it.
    }

}

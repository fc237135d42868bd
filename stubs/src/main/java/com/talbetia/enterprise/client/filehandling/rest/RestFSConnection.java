// Stand-in for the server's client library: a connection to a server's repository as a file system.
package com.talbetia.enterprise.client.filehandling.rest;

import com.talbetia.enterprise.client.rest.BasicRestAuthenticator;
import com.talbetia.enterprise.client.rest.RestServerContent;
import com.talbetia.enterprise.server.rest.api.Util;
import com.talbetia.enterprise.server.rest.api.v4.repository.Repository;
import com.talbetia.enterprise.server.rest.client.AbstractClient;
import com.talbetia.enterprise.utility.PermissionException;

import java.io.IOException;
import java.net.URI;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.cxf.jaxrs.client.Client;
import org.apache.cxf.jaxrs.client.WebClient;
import org.knime.core.util.auth.CouldNotAuthorizeException;
import org.knime.filehandling.core.connections.FSConnection;

public class RestFSConnection implements FSConnection {

    private final RestFileSystem m_fileSystem;

    /** Opens the connection: the server is asked to accept the credentials. */
    public RestFSConnection(final RestFSConnectionConfig config) throws IOException {
        if (config.getRepositoryUrl() == null) {
            throw new IOException("No server address given");
        }
        final String server = StringUtils.removeEnd(config.getRepositoryUrl().toString(), "/");
        final BasicRestAuthenticator auth =
            new BasicRestAuthenticator(server, server + "/rest", config.getUsername(), config.getPassword());
        final RestServerContent content =
            new RestServerContent(auth, server, config.getConnectionTimeout(), config.getReadTimeout());
        checkCredentials(content);
        m_fileSystem = new RestFileSystem(config.getFsLocationSpec(), content);
    }

    private static void checkCredentials(final RestServerContent content) throws IOException {
        final String rest = content.getAuthenticator().getRestAddress();
        final Repository repository = AbstractClient.createProxyNoAuthentication(Repository.class, URI.create(rest),
            "RestFSConnection", content.getReadTimeout().orElse(AbstractClient.DEFAULT_TIMEOUT));
        final Client client = WebClient.client(repository);
        try {
            content.getConnectionTimeout().ifPresent(t -> Util.setConnectionTimeoutOnClient(repository, t));
            content.getAuthenticator().authorizeClient(client);
            try (Response response = repository.getRepositoryItemAsMason("/", false, 1, null)) {
                response.readEntity(String.class);
            } catch (PermissionException e) {
                throw new IOException(e.getMessage(), e);
            } catch (WebApplicationException e) {
                final int status = e.getResponse().getStatus();
                throw new IOException(status == 404 ? "No server REST interface at " + rest
                    : "The server at " + rest + " answered HTTP " + status, e);
            }
        } catch (ProcessingException e) {
            String reason = e.getMessage();
            for (Throwable c = e.getCause(); c != null; c = c.getCause()) {
                reason = StringUtils.isBlank(c.getMessage()) ? reason : c.getMessage();
            }
            throw new IOException("Could not connect to " + rest + ": " + reason, e);
        } catch (CouldNotAuthorizeException e) {
            throw new IOException(e.getMessage(), e);
        } finally {
            client.close();
        }
    }

    @Override
    public RestFileSystem getFileSystem() {
        return m_fileSystem;
    }
}

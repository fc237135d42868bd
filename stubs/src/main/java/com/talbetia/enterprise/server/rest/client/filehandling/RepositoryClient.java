// Stand-in for the server's client library: reads, creates and deletes items of the server's repository.
package com.talbetia.enterprise.server.rest.client.filehandling;

import com.talbetia.enterprise.server.rest.api.v4.repository.Repository;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.RepositoryItem;
import com.talbetia.enterprise.server.rest.client.AbstractClient;
import com.talbetia.enterprise.utility.PermissionException;

import java.net.URI;
import java.time.Duration;
import java.util.NoSuchElementException;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

public class RepositoryClient {

    private final Repository m_repository;

    /** @param restRoot the address of the REST interface, ending in "/rest" */
    public RepositoryClient(final URI restRoot, final String user, final String password, final int timeoutMillis) {
        m_repository = AbstractClient.createProxy(Repository.class, restRoot, user, password, "RepositoryClient",
            Duration.ofMillis(timeoutMillis));
    }

    public Repository getRepository() {
        return m_repository;
    }

    /** @throws NoSuchElementException if there is no item at the path */
    public RepositoryItem getRepositoryItem(final String path) throws PermissionException {
        try {
            return read(m_repository.getRepositoryItemAsMason(path, false, 1, null), path);
        } catch (WebApplicationException e) {
            check(e.getResponse(), path);
            throw e;
        }
    }

    public RepositoryItem createGroup(final String path) throws PermissionException {
        return read(m_repository.createWorkflowGroup(path), path);
    }

    public Response deleteItem(final String path, final boolean force) {
        return m_repository.deleteItem(path, force);
    }

    private static RepositoryItem read(final Response response, final String path) throws PermissionException {
        try (response) {
            check(response, path);
            return response.readEntity(RepositoryItem.class);
        }
    }

    /** Closes the response and throws if its status is no success. */
    static void check(final Response response, final String path) throws PermissionException {
        final int status = response.getStatus();
        if (status < 300) {
            return;
        }
        final String text = response.hasEntity() ? response.readEntity(String.class) : "";
        response.close();
        if (status == 404) {
            throw new NoSuchElementException("No repository item at " + path);
        } else if (status == 401 || status == 403) {
            throw new PermissionException("No permission to access " + path + " (HTTP " + status + ")");
        }
        throw new WebApplicationException("HTTP " + status + " for " + path + ": " + text, response);
    }
}

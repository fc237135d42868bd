// Stand-in for the server's client library: downloads the data of items of the server's repository.
package com.talbetia.enterprise.server.rest.client.filehandling;

import com.talbetia.enterprise.utility.PermissionException;

import java.io.InputStream;
import java.net.URI;

import javax.ws.rs.core.Response;

public class DownloadClient {

    private final RepositoryClient m_client;

    /** @param restRoot the address of the REST interface, ending in "/rest" */
    public DownloadClient(final URI restRoot, final String user, final String password, final int timeoutMillis) {
        m_client = new RepositoryClient(restRoot, user, password, timeoutMillis);
    }

    /** @param option passed by callers, not used */
    public InputStream getInputStream(final String path, final int option) throws PermissionException {
        final Response response = m_client.getRepository().getData(path);
        RepositoryClient.check(response, path);
        return response.readEntity(InputStream.class);
    }
}

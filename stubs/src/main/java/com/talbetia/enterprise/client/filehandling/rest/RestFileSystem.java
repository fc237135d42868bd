// Stand-in for the server's client library: the file system of a connection to a server's repository.
package com.talbetia.enterprise.client.filehandling.rest;

import com.talbetia.enterprise.client.rest.RestServerContent;

import java.io.IOException;

import org.knime.filehandling.core.connections.FSFileSystem;
import org.knime.filehandling.core.connections.FSLocationSpec;

public class RestFileSystem extends FSFileSystem<Object> {

    private final RestClient m_restClient;

    RestFileSystem(final FSLocationSpec spec, final RestServerContent content) {
        super(spec);
        m_restClient = new RestClient(content);
    }

    public RestClient getRestClient() {
        return m_restClient;
    }

    @Override
    public void close() throws IOException {
        m_restClient.getRestServerContent().getAuthenticator().logout();
    }

    /** The REST side of the file system: the server and how to reach it. */
    public static final class RestClient {

        private final RestServerContent m_content;

        RestClient(final RestServerContent content) {
            m_content = content;
        }

        public RestServerContent getRestServerContent() {
            return m_content;
        }
    }
}

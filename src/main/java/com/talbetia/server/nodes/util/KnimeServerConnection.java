/*
 * Gives remote-file code access to a KNIME Server's REST interface. open builds a repository
 * client against the configured URI with its path replaced by the REST path, and getDownloadClient
 * builds a download client the same way on first use. getUploadConnection opens a chunked HTTP PUT
 * with basic authentication to the item's ":data" path. At most one upload is held at a time:
 * close reads its response code, drops it and throws unless the status is 200 or 201, and each new
 * upload calls close first. isOpen only reports whether open has run.
 */
package com.talbetia.server.nodes.util;

import com.talbetia.enterprise.server.rest.api.Util;
import com.talbetia.enterprise.server.rest.client.filehandling.DownloadClient;
import com.talbetia.enterprise.server.rest.client.filehandling.RepositoryClient;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;

import org.knime.base.filehandling.remote.connectioninformation.port.ConnectionInformation;
import org.knime.base.filehandling.remote.files.Connection;
import org.knime.core.node.util.CheckUtils;

/**
 * Maintains a connection to a KNIME Server instance.
 * 
 */
public class KnimeServerConnection extends Connection {

    /**
     * Created by open; whether it is set is all that isOpen reports.
     */
    private RepositoryClient m_repositoryClient;
    /**
     * Built lazily by getDownloadClient and reused by later calls.
     */
    private DownloadClient m_downloadClient;
    /**
     * Cast from the constructor argument, so any other ConnectionInformation type fails at
     * construction with a ClassCastException.
     */
    private final KnimeServerConnectionInformation m_connectionInformation;
    /**
     * The pending upload PUT, if any; set by getUploadConnection and cleared by close.
     */
    private HttpURLConnection m_connection;
    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes per chunk, so the upload body is streamed and not
     * buffered whole.
     */
    private static final int CHUNK_SIZE = 10 * 1024 * 1024;

    /**
     * Constructs a KNIME Server connection.
     * 
     * @param connectionInformation Connection information about a KNIME Server
     *            instance.
     */
    public KnimeServerConnection(final ConnectionInformation connectionInformation) {
        CheckUtils.checkNotNull(connectionInformation, "The connection information must not be null.");
        m_connectionInformation = (KnimeServerConnectionInformation)connectionInformation;
    }

    @Override
    public void open() throws Exception {
        URI uri = m_connectionInformation.toURI();
        // Keeps scheme, user info, host, port, query and fragment, and swaps only the path for the
        // REST path, so the client addresses the REST root and not the configured item.
        uri = new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(), uri.getPort(),
            m_connectionInformation.getRestPath(), uri.getQuery(), uri.getFragment());
        m_repositoryClient = new RepositoryClient(uri, m_connectionInformation.getUser(),
            m_connectionInformation.getPassword(), m_connectionInformation.getTimeout());
    }

    @Override
    public boolean isOpen() {
        return m_repositoryClient != null;
    }

    public RepositoryClient getRepositoryClient() {
        return m_repositoryClient;
    }

    public DownloadClient getDownloadClient() throws Exception {
        if (m_downloadClient == null) {
            URI uri = m_connectionInformation.toURI();
            uri = new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(), uri.getPort(),
                m_connectionInformation.getRestPath(), uri.getQuery(), uri.getFragment());
            m_downloadClient = new DownloadClient(uri, m_connectionInformation.getUser(),
                m_connectionInformation.getPassword(), m_connectionInformation.getTimeout());
        }
        return m_downloadClient;
    }

    public HttpURLConnection getUploadConnection(final String path) throws Exception {
        // Only one upload connection is kept. Closing makes the previous PUT complete before it is
        // dropped, and reports it if it failed.
        close();

        URI uri = m_connectionInformation.toURI();
        // Path is repository path + item path + ":data", e.g. "/repo" and "/a/b.csv" give
        // "/repo/a/b.csv:data".
        uri = new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(), uri.getPort(),
            m_connectionInformation.getRepositoryPath() + path + ":data", uri.getQuery(), uri.getFragment());

        m_connection = (HttpURLConnection)uri.toURL().openConnection();
        // The header is built here because this PUT does not go through the REST clients: Base64
        // of "user:password" in UTF-8.
        m_connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
            (getConnectionInformation().getUser() + ":" + getConnectionInformation().getPassword())
                .getBytes(StandardCharsets.UTF_8)));
        // setDoOutput is needed to get an output stream; all request settings must be made before
        // the connection is opened.
        m_connection.setDoOutput(true);
        m_connection.setRequestMethod("PUT");

        if (m_connection instanceof HttpsURLConnection) {
            // Only HTTPS connections get SSL settings applied.
            Util.configureSSLOnConnection((HttpsURLConnection)m_connection);
        }

        // Returned unconnected; the caller opening its output stream starts the request.
        m_connection.setChunkedStreamingMode(CHUNK_SIZE);
        return m_connection;
    }

    public ConnectionInformation getConnectionInformation() {
        return m_connectionInformation;
    }

    @Override
    public void close() throws Exception {
        // Only completes and drops a pending upload, and reports it if it failed; the repository and
        // download clients are left as they are.
        if (m_connection != null) {
            // getResponseCode waits for the server's answer, so the PUT is finished before it is
            // dropped.
            final int status = m_connection.getResponseCode();
            m_connection.disconnect();
            final URL url = m_connection.getURL();
            // Cleared before the status check, so a failed upload is reported once and a second
            // close does nothing.
            m_connection = null;
            // 200 the file has been replaced, 201 a new file has been uploaded.
            if (status != 200 && status != 201) {
                throw new IllegalStateException("Upload to '" + url + "' failed: " + status + ".");
            }
        }
    }
}

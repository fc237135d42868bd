// Stand-in for the host's API: a file on a remote server, reached through a connection.
package org.knime.base.filehandling.remote.files;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

import org.knime.base.filehandling.remote.connectioninformation.port.ConnectionInformation;
import org.knime.core.node.ExecutionContext;

public abstract class RemoteFile<C extends Connection> {

    private final URI m_uri;

    private final ConnectionInformation m_connectionInformation;

    private final ConnectionMonitor<C> m_connectionMonitor;

    private C m_connection;

    protected RemoteFile(final URI uri, final ConnectionInformation connectionInformation,
        final ConnectionMonitor<C> connectionMonitor) {
        m_uri = uri;
        m_connectionInformation = connectionInformation;
        m_connectionMonitor = connectionMonitor;
    }

    protected abstract boolean usesConnection();

    protected abstract C createConnection();

    public abstract String getType();

    public abstract boolean exists() throws Exception;

    public abstract boolean isDirectory() throws Exception;

    public abstract InputStream openInputStream() throws Exception;

    public abstract OutputStream openOutputStream() throws Exception;

    public abstract long getSize() throws Exception;

    public abstract long lastModified() throws Exception;

    public abstract boolean delete() throws Exception;

    public abstract RemoteFile<C>[] listFiles() throws Exception;

    public abstract boolean mkDir() throws Exception;

    /** Reuses the monitor's connection for the same server and user, or opens and registers one. */
    public void open() throws Exception {
        if (!usesConnection() || m_connection != null) {
            return;
        }
        final ConnectionInformation i = m_connectionInformation;
        final String id = i.getProtocol() + "://" + i.getUser() + "@" + i.getHost() + ":" + i.getPort();
        C c = m_connectionMonitor.findConnection(id);
        if (c == null) {
            c = createConnection();
            c.open();
            m_connectionMonitor.registerConnection(id, c);
        }
        m_connection = c;
    }

    public C getConnection() throws Exception {
        open();
        return m_connection;
    }

    public ConnectionInformation getConnectionInformation() {
        return m_connectionInformation;
    }

    public ConnectionMonitor<C> getConnectionMonitor() {
        return m_connectionMonitor;
    }

    public URI getURI() {
        return m_uri;
    }

    /**
     * The exec argument is ignored in this stub, so the copy reports no progress and cannot be
     * canceled, unlike the host's RemoteFile, which checks exec for cancelation while it copies.
     */
    public void write(final RemoteFile<C> source, final ExecutionContext exec) throws Exception {
        try (InputStream in = source.openInputStream(); OutputStream out = openOutputStream()) {
            in.transferTo(out);
        }
    }
}

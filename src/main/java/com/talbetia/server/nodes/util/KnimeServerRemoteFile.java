/*
 * Represents one KNIME Server repository item as a remote file, with every operation going through
 * a KnimeServerConnection. The URI path includes the repository path, and getCroppedPath strips it
 * to name the item for the REST clients. exists and isDirectory are cached after their first
 * lookup and set by mkDir; size, modification time, deletion and listing ask the server each time.
 * openOutputStream starts a PUT through the connection, and write runs the superclass copy, then
 * checks the PUT's status and throws unless it is 200 or 201.
 */
package com.talbetia.server.nodes.util;

import com.talbetia.enterprise.server.rest.api.v4.repository.ent.Data;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.RepositoryItem;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.WorkflowGroup;
import com.talbetia.enterprise.server.rest.client.filehandling.DownloadClient;
import com.talbetia.enterprise.server.rest.client.filehandling.RepositoryClient;
import com.talbetia.enterprise.utility.PermissionException;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedList;
import java.util.NoSuchElementException;

import javax.ws.rs.core.Response;

import org.knime.base.filehandling.remote.files.Connection;
import org.knime.base.filehandling.remote.files.ConnectionMonitor;
import org.knime.base.filehandling.remote.files.RemoteFile;
import org.knime.core.node.ExecutionContext;

/**
 * A {@link RemoteFile} connecting to a KNIME Server repository item.
 * 
 */
public class KnimeServerRemoteFile extends RemoteFile<Connection> {

    /**
     * Set by openOutputStream and checked by write after the copy; cleared once the upload
     * succeeds.
     */
    private HttpURLConnection m_uploadConnection;
    /**
     * Null until first asked; set by isDirectory or mkDir.
     */
    private Boolean m_isDirectory;
    private Boolean m_exist;
    /**
     * Computed once, since the URI does not change.
     */
    private String m_croppedPath;

    /**
     * @param uri the URI of the repository item
     * @param connectionInformation connection information about the KNIME Server
     * @param connectionMonitor the monitor for the connection
     * @throws URISyntaxException if the cropped URI is invalid
     */
    public KnimeServerRemoteFile(final URI uri, final KnimeServerConnectionInformation connectionInformation,
        final ConnectionMonitor<Connection> connectionMonitor) throws URISyntaxException {
        // Only the path passes through cropPath; the other URI parts are kept as given.
        super(new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(), uri.getPort(),
            cropPath(uri.getPath(), connectionInformation), uri.getQuery(), uri.getFragment()), connectionInformation,
            connectionMonitor);
    }

    @Override
    protected boolean usesConnection() {
        // The superclass then manages a connection from createConnection, which the methods below
        // cast to KnimeServerConnection.
        return true;
    }

    @Override
    protected KnimeServerConnection createConnection() {
        return new KnimeServerConnection(getConnectionInformation());
    }

    @Override
    public String getType() {
        // The URI scheme, e.g. "https", is reported as the file type.
        return getURI().getScheme();
    }

    @Override
    public boolean exists() throws Exception {
        if (m_exist == null) {
            try {
                // A null item or a 404, which surfaces as NoSuchElementException, gives false;
                // either answer is cached.
                RepositoryClient repositoryClient = ((KnimeServerConnection)getConnection()).getRepositoryClient();
                RepositoryItem item = repositoryClient.getRepositoryItem(getCroppedPath());
                m_exist = item != null;
            } catch (NoSuchElementException e) {
                // KNIME Server responds 404 if an item does not exist.
                m_exist = false;
            }
        }

        return m_exist;
    }

    @Override
    public boolean isDirectory() throws Exception {
        if (m_isDirectory == null) {
            RepositoryClient repositoryClient = ((KnimeServerConnection)getConnection()).getRepositoryClient();
            RepositoryItem item = repositoryClient.getRepositoryItem(getCroppedPath());
            // Only items of type WorkflowGroup count as directories; the answer is cached.
            m_isDirectory = item.getType() == RepositoryItem.Type.WorkflowGroup;
        }

        return m_isDirectory;
    }

    @Override
    public InputStream openInputStream() throws Exception {
        DownloadClient download = ((KnimeServerConnection)getConnection()).getDownloadClient();
        // The download client is created on the connection's first download and reused.
        return download.getInputStream(getCroppedPath(), 1);
    }

    @Override
    public OutputStream openOutputStream() throws Exception {
        // The connection first settles any earlier upload; the new PUT is kept so write can check
        // its status.
        m_uploadConnection = ((KnimeServerConnection)getConnection()).getUploadConnection(getCroppedPath());
        return m_uploadConnection.getOutputStream();
    }

    @Override
    public long getSize() throws Exception {
        RepositoryClient repositoryClient = ((KnimeServerConnection)getConnection()).getRepositoryClient();
        RepositoryItem item = repositoryClient.getRepositoryItem(getCroppedPath());
        // Items that are not Data, such as workflow groups, report size 0.
        return item instanceof Data ? ((Data)item).getSize() : 0;
    }

    @Override
    public long lastModified() throws Exception {
        RepositoryClient repositoryClient = ((KnimeServerConnection)getConnection()).getRepositoryClient();
        // Only the response's Last-Modified header is used, as milliseconds since the epoch;
        // finally closes the response even if reading it throws.
        Response response = repositoryClient.getRepository().getRepositoryItemAsMason(getCroppedPath(), false, 1, null);
        try {
            return response.getLastModified().getTime();
        } finally {
            response.close();
        }
    }

    @Override
    public boolean delete() throws Exception {
        RepositoryClient repositoryClient = ((KnimeServerConnection)getConnection()).getRepositoryClient();
        Response response = repositoryClient.deleteItem(getCroppedPath(), false);
        response.close();
        // 200 or 204 mean deleted; any other status gives false, not an exception.
        if (response.getStatus() == 200 || response.getStatus() == 204) {
            return true;
        }
        return false;
    }

    @Override
    public RemoteFile<Connection>[] listFiles() throws Exception {
        // Only children that exist and whose permissions can be read are listed.
        LinkedList<RemoteFile<Connection>> files = new LinkedList<>();
        // A non-directory yields an empty array.
        if (isDirectory()) {
            RepositoryClient repositoryClient = ((KnimeServerConnection)getConnection()).getRepositoryClient();
            RepositoryItem root = repositoryClient.getRepositoryItem(getCroppedPath());
            // Child paths are relative to the repository root, so the repository path is prefixed,
            // e.g. "/repo" + "/group/file.csv".
            final String rootPath = ((KnimeServerConnectionInformation)getConnectionInformation()).getRepositoryPath();
            for (RepositoryItem child : ((WorkflowGroup)root).getChildren()) {
                URI uri = new URI(getURI().getScheme(), getURI().getUserInfo(), getURI().getHost(), getURI().getPort(),
                    rootPath + child.getPath(), getURI().getQuery(), getURI().getFragment());
                KnimeServerRemoteFile file = new KnimeServerRemoteFile(uri,
                    (KnimeServerConnectionInformation)getConnectionInformation(), getConnectionMonitor());
                // Each child is opened and probed with exists, which caches its answer; children
                // whose permissions cannot be read are skipped.
                file.open();
                try {
                    if (file.exists()) {
                        files.add(file);
                    }
                } catch (PermissionException e) {
                    // could not read permissions don't show.
                }

            }
        }
        return files.toArray(new RemoteFile[files.size()]);
    }

    @Override
    public boolean mkDir() throws Exception {
        final RepositoryClient repositoryClient = ((KnimeServerConnection)getConnection()).getRepositoryClient();
        final RepositoryItem response = repositoryClient.createGroup(getCroppedPath());
        // The caches are set whatever the server returns; the result only reports whether an item
        // came back.
        m_exist = true;
        m_isDirectory = true;
        return response != null;
    }

    /**
     * A remote file URI consists of a scheme, an authority and a path. For
     * instance a URI to access a remote location could look like:
     * https://server.example:8443/path/to/repository/some/workflow.
     * 
     * Parts of this URI are:
     * 
     * - `https` the scheme
     * 
     * - `server.example:8443` the authority
     * 
     * - `/path/to/repository/some/workflow` the path
     * 
     * If the repository path is `/path/to/repository`, this returns
     * `/some/workflow`. A trailing slash is removed.
     * 
     * @return the path relative to the repository path
     */
    private String getCroppedPath() {
        if (m_croppedPath == null) {
            String fullPath = getURI().getPath();
            String restPath = ((KnimeServerConnectionInformation)getConnectionInformation()).getRepositoryPath();
            // The prefix is removed only when the path starts with the repository path, e.g.
            // "/repo/a/b/" with "/repo" gives "/a/b/", then "/a/b" below.
            m_croppedPath = fullPath.startsWith(restPath) ? fullPath.substring(restPath.length(), fullPath.length())
                : fullPath;

            // Only one trailing slash is removed.
            if (m_croppedPath.endsWith("/")) {
                m_croppedPath = m_croppedPath.substring(0, m_croppedPath.length() - 1);
            }
        }
        return m_croppedPath;
    }

    /**
     * Static because the constructor calls it before the instance exists. replaceFirst treats the
     * repository path as a regular expression, and the shortened path is returned only if it still
     * contains the repository path, e.g. "/repo/a" with "/repo" gives "/a", which lacks "/repo",
     * so "/repo/a" is returned.
     */
    private static String cropPath(final String fullPath, final KnimeServerConnectionInformation information) {
        String repositoryPath = information.getRepositoryPath();
        String tempPath = fullPath.replaceFirst(repositoryPath, "");
        if (!tempPath.contains(repositoryPath)) {
            return fullPath;
        }
        return tempPath;
    }

    @Override
    public void write(final RemoteFile<Connection> file, final ExecutionContext exec) throws Exception {

        // The superclass copies the content into the stream; the status is read only after that.
        super.write(file, exec);

        if (m_uploadConnection != null) {
            // Reading the response code waits for the server's answer to the PUT.
            int response = m_uploadConnection.getResponseCode();
            // 200 the file has been modified, 201 a new file has been uploaded.
            if (response != 200 && response != 201) {
                String error = "";
                // Only these four statuses get a text; any other leaves the message text empty.
                switch (response) {
                case 400:
                    error = "400 Bad Request";
                    break;
                case 403:
                    error = "403 Forbidden";
                    break;
                case 404:
                    error = "404 Not Found";
                    break;
                case 500:
                    error = "500 Internal Server Error";
                    break;
                default:
                    break;
                }
                // The connection is done with this upload here, so it does not report it again.
                try {
                    // close would find the same failed status and throw; that exception is
                    // swallowed so the one thrown below carries the status text, and the
                    // connection no longer holds the upload.
                    getConnection().close();
                } catch (IllegalStateException e) {
                    // reported below, with the status text
                }
                throw new IllegalStateException(
                    "Upload to '" + m_uploadConnection.getURL() + "' failed: " + error + ".");
            }
            // Cleared after success, so a later write without a new stream does not check an old
            // upload.
            m_uploadConnection = null;
        }

    }
}

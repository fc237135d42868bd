package com.talbetia.server.nodes.util;

import java.net.URI;
import java.net.URISyntaxException;

import org.knime.base.filehandling.remote.connectioninformation.port.ConnectionInformation;
import org.knime.base.filehandling.remote.files.RemoteFileHandler;
import org.knime.base.filehandling.remote.files.RemoteFileHandlerRegistry;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.ModelContentRO;
import org.knime.core.node.ModelContentWO;
import org.knime.core.node.NodeLogger;

/**
 * A connection information object (Connection with URI and credentials) to a KNIME server.
 */
public class KnimeServerConnectionInformation extends ConnectionInformation {

    /**
     * One handler instance is shared by all connection informations.
     */
    private final static KnimeServerRemoteFileHandler m_fileHandler = new KnimeServerRemoteFileHandler();

    /**
    * Generated serial version id.
    */
    private static final long serialVersionUID = 1L;

    /*
     * Path to the REST webservice.
     */
    private static final String REST_PATH = "/rest";

    /*
     * Path to the basic repository access.
     */
    private static final String REPOSITORY_PATH = "/v4/repository";

    private String m_rootPath;

    /**
     * Default constructor.
     */
    public KnimeServerConnectionInformation() {
        // Nothing to do here.
    }

    /**
     * Creates a KNIME server connection information based on the provided model.
     *
     * @param model A node model content.
     * @throws InvalidSettingsException Could not read connection information from the provided model.
     */
    protected KnimeServerConnectionInformation(final ModelContentRO model) throws InvalidSettingsException {
        super(model);
        // A missing key gives "/". That value is stored as is, without the trailing-slash removal
        // that setRootPath applies.
        m_rootPath = model.getString("KnimeServerRootPath", "/");
    }

    /**
     * Creates a KnimeServerConnectionInformation based on the URI.
     *
     * @param uri An URI
     */
    public KnimeServerConnectionInformation(final URI uri) {
            // getPort() is -1 when the URI has no port, and is then replaced by the default port
            // for the scheme.
            setPort(uri.getPort());
            setHost(uri.getHost());
            setRootPath(uri.getPath());
            setProtocol(uri.getScheme());
            if (uri.getPort() == -1) {
                setPort(RemoteFileHandlerRegistry.getDefaultPort(uri.getScheme()));
            }
    }

    /**
     * Sets the root path to the REST service.
     *
     * @param rootPath
     */
    public void setRootPath(final String rootPath) {
        // Only one trailing slash is removed: "/knime/" becomes "/knime" and "/" becomes "".
        m_rootPath = rootPath;
        if (rootPath.endsWith("/")) {
            //a trailing slash is removed
            m_rootPath = rootPath.substring(0, rootPath.length() - 1);
        }
    }

    /**
     * Returns the path to the KNIME server root dir as defined by the user in the node dialog.
     *
     * @return The path to the KNIME server root dir.
     */
    public String getRootPath() {
        return m_rootPath;
    }

    /**
     * Returns the path to the REST web service giving access to the KNIME server root dir.
     *
     * @return The path to the REST web service.
     */
    public String getRepositoryPath() {
        // For root "/knime" this gives "/knime/rest/v4/repository".
        return m_rootPath + REST_PATH + REPOSITORY_PATH;
    }

    /**
     * Returns the rest path.
     *
     * @return The rest path
     */
    public String getRestPath() {
        return m_rootPath + REST_PATH;
    }

    /**
     * Returns the URI of this connection info. It points to the user defined root dir on KNIME server.
     *
     * @return the URI of this connection info.
     */
    public URI toURI() {
        URI uri = null;
        try {
            // The URI carries the user but no password, and it has no query or fragment. On a
            // syntax error the problem is logged as a coding error and null is returned.
            uri = new URI(getProtocol(), getUser(), getHost(), getPort(), m_rootPath + REST_PATH + REPOSITORY_PATH, null,
            null);
        } catch (final URISyntaxException e) {
            NodeLogger.getLogger(getClass()).coding(e.getMessage(), e);
        }
        return uri;
    }

    @Override
    public void save(final ModelContentWO model) {
        super.save(model);
        // The key must match the one read in the model constructor.
        model.addString("KnimeServerRootPath", m_rootPath);
    }

    /**
     * Creates a KNIME server connection information based on the provided model.
     *
     * @param model A node model content.
     * @return A KnimeServerConnectionInformation object.
     * @throws InvalidSettingsException Could not read connection information from the provided model.
     */
    public static KnimeServerConnectionInformation load(final ModelContentRO model) throws InvalidSettingsException {
        return new KnimeServerConnectionInformation(model);
    }

    @Override
    public RemoteFileHandler<?> getRemoteFileHandler() {
        return m_fileHandler;
    }

    /**
     * Returns the absolute path to the rest interface.
     *
     * @return the absolute path to the rest interface.
     */
    public String getAbsoluteRestPath() {
        final StringBuilder pathBuilder = new StringBuilder();
        pathBuilder.append(getProtocol());
        pathBuilder.append("://");
        pathBuilder.append(getHost());
        pathBuilder.append(":");
        pathBuilder.append(getPort());
        pathBuilder.append(getRestPath());
        return pathBuilder.toString();
    }
}

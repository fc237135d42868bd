/*
 * Node with no inputs that outputs a file system port for a REST connection to the server.
 * configure validates the settings and takes a new key from FSConnectionRegistry, so the spec
 * already carries the file system id. execute opens a RestFSConnection and registers it under that
 * key. reset and onDispose close the connection in the background and drop the key, so the next
 * configure obtains a fresh one. The connection is not persisted, so after a load the user is
 * warned to re-execute.
 */
package com.talbetia.server.nodes.filehandling.connector;

import com.talbetia.enterprise.client.filehandling.rest.RestFSConnection;
import com.talbetia.enterprise.client.filehandling.rest.RestFSConnectionConfig;

import java.io.File;

import org.knime.core.node.ExecutionContext;
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.port.PortType;
import org.knime.filehandling.core.connections.FSConnection;
import org.knime.filehandling.core.connections.FSConnectionRegistry;
import org.knime.filehandling.core.port.FileSystemPortObject;
import org.knime.filehandling.core.port.FileSystemPortObjectSpec;

/**
 * KNIME Server Connector node model.
 */
final class ServerConnectorNodeModel extends NodeModel {

    /** Name of the file system that this node provides. */
    private static final String FILE_SYSTEM_NAME = "KNIME Server";

    /**
     * Node settings, shared by the configure, execute, save and load paths.
     */
    private final ServerConnectorSettings m_settings = new ServerConnectorSettings();
    /**
     * Registry key set by configure and cleared by reset; execute and createSpec rely on configure
     * having run first.
     */
    private String m_fsId;
    /**
     * Open connection; it is non-null only between execute and the next reset.
     */
    private FSConnection m_fsConnection;

    ServerConnectorNodeModel() {
        super(null, new PortType[] {FileSystemPortObject.TYPE});
    }

    @Override
    protected PortObjectSpec[] configure(final PortObjectSpec[] inSpecs) throws InvalidSettingsException {
        m_settings.configureInModel(inSpecs, getCredentialsProvider());
        // Each configure draws a new key, which createSpec and later execute use.
        m_fsId = FSConnectionRegistry.getInstance().getKey();

        return new PortObjectSpec[] {createSpec()};
    }

    private FileSystemPortObjectSpec createSpec() {
        // The location spec is derived from the configured server URL.
        return new FileSystemPortObjectSpec(FILE_SYSTEM_NAME, //
            m_fsId, ServerConnectorSettings.createFSLocationSpec(m_settings.getServerURL()));
    }

    @Override
    protected PortObject[] execute(final PortObject[] inObjects, final ExecutionContext exec) throws Exception {

        // Credentials are resolved at execute time, so current flow credentials are used.
        final RestFSConnectionConfig config = m_settings.createRestFSConnectionConfig(getCredentialsProvider());
        m_fsConnection = new RestFSConnection(config);
        // Registration under m_fsId makes the connection reachable through the id carried in the
        // output spec.
        FSConnectionRegistry.getInstance().register(m_fsId, m_fsConnection);

        return new PortObject[] {new FileSystemPortObject(createSpec())};
    }

    @Override
    protected void loadInternals(final File nodeInternDir, final ExecutionMonitor exec) {
        // No connection is restored on load, so the node warns that it must be re-executed.
        setWarningMessage("KNIME Server connection no longer available. Please re-execute the node.");
    }

    @Override
    protected void saveInternals(final File nodeInternDir, final ExecutionMonitor exec) {
        // Don't save anything, the connection is re-established from the settings on execute
    }

    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
        m_settings.saveSettingsInModel(settings);
    }

    @Override
    protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
        m_settings.validateSettings(settings);
    }

    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
        m_settings.loadValidatedSettingsInModel(settings);
    }

    @Override
    protected void onDispose() {
        // Disposal reuses reset so an open connection is also closed.
        reset();
    }

    @Override
    protected void reset() {
        if (m_fsConnection != null) {
            // Closing in the background keeps reset from waiting on the connection shutdown.
            m_fsConnection.closeInBackground();
            m_fsConnection = null;
        }
        m_fsId = null;
    }
}

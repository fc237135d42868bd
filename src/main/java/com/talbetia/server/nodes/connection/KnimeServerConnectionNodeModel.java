/*
 * Node that has no inputs and outputs server connection information, built from three settings:
 * server address, credentials and timeout. configure and execute both build the spec through
 * createSpec, so an invalid address or password is reported before execution and the output port
 * carries the same information as the spec. Settings are saved and loaded in the same fixed order,
 * and nothing is kept in internals or cleared on reset. Static factory methods define each
 * settings model's key and default.
 */
package com.talbetia.server.nodes.connection;

import com.talbetia.server.nodes.util.KnimeServerConnectionInformation;
import com.talbetia.server.nodes.util.KnimeServerConnectionInformationPortObjectSpec;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.knime.base.filehandling.remote.connectioninformation.port.ConnectionInformationPortObject;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.defaultnodesettings.SettingsModelAuthentication;
import org.knime.core.node.defaultnodesettings.SettingsModelInteger;
import org.knime.core.node.defaultnodesettings.SettingsModelIntegerBounded;
import org.knime.core.node.defaultnodesettings.SettingsModelString;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.port.PortType;
import org.knime.core.util.KnimeEncryption;

/**
 * Node model for the KNIME Server Connection node.
 */
public class KnimeServerConnectionNodeModel extends NodeModel {

    /**
     * Default for the timeout setting, which is bounded to the range 0 to Integer.MAX_VALUE.
     */
    private static final int DEFAULT_TIMEOUT = 30000;

    /**
     * Server address, which defaults to an empty string and must start with http or https to pass
     * createSpec.
     */
    private final SettingsModelString m_serverModel = createServerModel();

    private final SettingsModelAuthentication m_authenticationModel = createAuthenticationModel();

    private final SettingsModelInteger m_timeOutModel = createTimeoutModel();

    /**
     * No input ports and a single connection-information output port.
     */
    protected KnimeServerConnectionNodeModel() {
        super(new PortType[0], new PortType[]{ConnectionInformationPortObject.TYPE});
    }

    @Override
    protected PortObjectSpec[] configure(final PortObjectSpec[] inSpecs) throws InvalidSettingsException {
        // Building the full spec during configure reports address and password problems before
        // execution.
        return new PortObjectSpec[]{createSpec()};
    }

    @Override
    protected PortObject[] execute(final PortObject[] inObjects, final ExecutionContext exec) throws Exception {
        return new PortObject[]{new ConnectionInformationPortObject(createSpec())};
    }

    private KnimeServerConnectionInformationPortObjectSpec createSpec() throws InvalidSettingsException {
        URI uri;
        final String serverAddress = m_serverModel.getStringValue();

        try {
            // URI syntax errors are rethrown as InvalidSettingsException so the node shows a
            // configuration error.
            uri = new URI(serverAddress);
        } catch (final URISyntaxException e) {
            throw new InvalidSettingsException(e);
        }

        // validate protocol
        final String protocol = serverAddress.split(":")[0].toLowerCase();
        if (!(protocol.equals("http") || protocol.equals("https"))) {
            throw new InvalidSettingsException("Server address does not start with a protocol.");
        }

        final KnimeServerConnectionInformation information = new KnimeServerConnectionInformation(uri);

        // User name is resolved through the node's credentials provider, which covers credentials
        // chosen from flow variables.
        information.setUser(m_authenticationModel.getUserName(getCredentialsProvider()));

        try {
            // The password is stored encrypted, and any exception from resolving or encrypting it
            // becomes an InvalidSettingsException.
            information.setPassword(KnimeEncryption.encrypt(
                            m_authenticationModel.getPassword(getCredentialsProvider()).toCharArray()));
        } catch (final Exception e) {
            throw new InvalidSettingsException("Password could not be set.", e);
        }

        information.setTimeout(m_timeOutModel.getIntValue());

        return new KnimeServerConnectionInformationPortObjectSpec(information);
    }

    @Override
    protected void loadInternals(final File nodeInternDir, final ExecutionMonitor exec)
            throws IOException, CanceledExecutionException {
        // nothing to do
    }

    @Override
    protected void saveInternals(final File nodeInternDir, final ExecutionMonitor exec)
            throws IOException, CanceledExecutionException {
        // nothing to do
    }

    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
        // Save order matches the load order in loadValidatedSettingsFrom.
        m_serverModel.saveSettingsTo(settings);
        m_authenticationModel.saveSettingsTo(settings);
        m_timeOutModel.saveSettingsTo(settings);
    }

    @Override
    protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
        // nothing to do
    }

    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
        // Each settings model reads its own key; missing keys raise InvalidSettingsException here,
        // because validateSettings checks nothing.
        m_serverModel.loadSettingsFrom(settings);
        m_authenticationModel.loadSettingsFrom(settings);
        m_timeOutModel.loadSettingsFrom(settings);
    }

    @Override
    protected void reset() {
        // nothing to do
    }

    static final SettingsModelAuthentication createAuthenticationModel() {
        return new SettingsModelAuthentication("credentials", SettingsModelAuthentication.AuthenticationType.USER_PWD);
    }

    static final SettingsModelString createServerModel() {
        return new SettingsModelString("server-address", "");
    }

    static final SettingsModelInteger createTimeoutModel() {
        // Bounded model rejects negative timeouts.
        return new SettingsModelIntegerBounded("timeout", DEFAULT_TIMEOUT, 0, Integer.MAX_VALUE);
    }
}

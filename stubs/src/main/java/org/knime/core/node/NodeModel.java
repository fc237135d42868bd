// Stand-in for the host's API: the model of a node; the public final methods stand for the host's calls.
package org.knime.core.node;

import java.io.File;
import java.io.IOException;

import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.port.PortType;
import org.knime.core.node.workflow.CredentialsProvider;

public abstract class NodeModel {

    private final int m_nrInPorts;

    private CredentialsProvider m_credentialsProvider = new CredentialsProvider();

    private String m_warningMessage;

    /**
     * outPortTypes is ignored, so nothing here checks the array that execute returns, while the
     * host's model rejects a result whose length differs from its number of output ports.
     */
    protected NodeModel(final PortType[] inPortTypes, final PortType[] outPortTypes) {
        m_nrInPorts = inPortTypes == null ? 0 : inPortTypes.length;
    }

    protected abstract PortObjectSpec[] configure(PortObjectSpec[] inSpecs) throws InvalidSettingsException;

    protected abstract PortObject[] execute(PortObject[] inObjects, ExecutionContext exec) throws Exception;

    protected abstract void reset();

    protected void onDispose() {
    }

    protected abstract void saveSettingsTo(NodeSettingsWO settings);

    protected abstract void validateSettings(NodeSettingsRO settings) throws InvalidSettingsException;

    protected abstract void loadValidatedSettingsFrom(NodeSettingsRO settings) throws InvalidSettingsException;

    protected abstract void loadInternals(File nodeInternDir, ExecutionMonitor exec)
        throws IOException, CanceledExecutionException;

    protected abstract void saveInternals(File nodeInternDir, ExecutionMonitor exec)
        throws IOException, CanceledExecutionException;

    protected final CredentialsProvider getCredentialsProvider() {
        return m_credentialsProvider;
    }

    protected final void setWarningMessage(final String warningMessage) {
        m_warningMessage = warningMessage;
    }

    public final String getWarningMessage() {
        return m_warningMessage;
    }

    public final void setCredentialsProvider(final CredentialsProvider provider) {
        m_credentialsProvider = provider;
    }

    public final PortObjectSpec[] configureModel(final PortObjectSpec[] inSpecs) throws InvalidSettingsException {
        return configure(inSpecs == null ? new PortObjectSpec[m_nrInPorts] : inSpecs);
    }

    public final PortObject[] executeModel(final PortObject[] inObjects, final ExecutionContext exec)
        throws Exception {
        return execute(inObjects == null ? new PortObject[m_nrInPorts] : inObjects, exec);
    }

    public final void resetModel() {
        m_warningMessage = null;
        reset();
    }

    public final void disposeModel() {
        onDispose();
    }

    public final void saveSettings(final NodeSettingsWO settings) {
        saveSettingsTo(settings);
    }

    public final void loadSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
        validateSettings(settings);
        loadValidatedSettingsFrom(settings);
    }
}

/*
 * Swing dialog with a Settings tab (server URL history, user/password panel, working directory
 * chooser, error status) and an Advanced tab (connection and read timeouts). Values are held in a
 * ServerConnectorSettings instance that the user/password panel edits directly. On save, the
 * selected URL and working directory are copied from the widgets into the settings before writing;
 * on load, the settings are read first and then pushed back into the widgets. The working
 * directory chooser calls createFSConnection to browse the server with the values currently
 * entered and reports failures through setError, which updates the status view.
 */
package com.talbetia.server.nodes.filehandling.connector;

import com.talbetia.enterprise.client.filehandling.rest.RestFSConnection;
import com.talbetia.enterprise.client.filehandling.rest.RestFSConnectionConfig;
import com.talbetia.enterprise.utility.KnimeServerConstants;
import com.talbetia.server.nodes.util.KnimeServerHistoryPanel;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.concurrent.ExecutionException;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.defaultnodesettings.DialogComponentNumber;
import org.knime.filehandling.core.connections.FSConnection;
import org.knime.filehandling.core.connections.base.auth.UserPasswordAuthProviderPanel;
import org.knime.filehandling.core.connections.base.ui.WorkingDirectoryChooser;
import org.knime.filehandling.core.defaultnodesettings.ExceptionUtil;
import org.knime.filehandling.core.defaultnodesettings.status.DefaultStatusMessage;
import org.knime.filehandling.core.defaultnodesettings.status.StatusMessage;
import org.knime.filehandling.core.defaultnodesettings.status.StatusView;

/**
 * Dialog for the KNIME Server Connector node.
 */
final class ServerConnectorNodeDialog extends NodeDialogPane {

    /**
     * Shared settings: the auth panel writes into it directly, while URL and working directory are
     * copied in only on save.
     */
    private final ServerConnectorSettings m_connectorSettings;
    private final UserPasswordAuthProviderPanel m_userPasswordPanel;
    /**
     * History is stored under "server-connector" and offers only the Credentials authentication
     * type.
     */
    private final KnimeServerHistoryPanel m_serverHistoryPanel;
    private final WorkingDirectoryChooser m_workingDirChooser;

    private final DialogComponentNumber m_connectionTimeout;
    private final DialogComponentNumber m_readTimeout;
    /**
     * Status line that shows connection errors raised while browsing for a working directory.
     */
    private final StatusView m_error;

    ServerConnectorNodeDialog() {
        m_connectorSettings = new ServerConnectorSettings();

        m_error = new StatusView(400);

        // Panel is bound to the user/password settings held by m_connectorSettings, so its edits
        // land there without copying.
        m_userPasswordPanel = new UserPasswordAuthProviderPanel(
            m_connectorSettings.getUserPasswordAuthProviderSettings(), this);

        m_serverHistoryPanel = new KnimeServerHistoryPanel("server-connector",
            EnumSet.of(KnimeServerConstants.AuthenticationType.Credentials));

        // Both timeout spinners step by 1.
        m_connectionTimeout =
            new DialogComponentNumber(m_connectorSettings.getConnectionTimeoutModel(), "Connection timeout (seconds):",
                1);
        m_readTimeout = new DialogComponentNumber(m_connectorSettings.getReadTimeoutModel(),
            "Read/write timeout (seconds):", 1);

        // Chooser gets the connection factory and error callback, and stores its selection under
        // "server.workingDir".
        m_workingDirChooser = new WorkingDirectoryChooser("server.workingDir", this::createFSConnection, this::setError);

        addTab("Settings", createSettingsPanel());
        addTab("Advanced Settings", createAdvancedSettingsPanel());
    }

    /**
     * Connection is built from the dialog's current state (selected URL, chosen working directory,
     * credentials provider) rather than from saved settings. The status is cleared first so an
     * earlier error does not stay visible.
     */
    private FSConnection createFSConnection() throws IOException {
        // called by the working directory chooser; failures are reported through setError
        m_error.clearStatus();

        final RestFSConnectionConfig config = m_connectorSettings.createRestFSConnectionConfig(
            m_serverHistoryPanel.getSelectedString(), getWorkingDir(), getCredentialsProvider());

        return new RestFSConnection(config);
    }

    private String getWorkingDir() {
        return m_workingDirChooser.getSelectedWorkingDirectory();
    }

    /**
     * Shows the deepest message in the exception's cause chain as an error.
     */
    private void setError(final ExecutionException ex) {
        m_error.setStatus(new DefaultStatusMessage(StatusMessage.MessageType.ERROR,
            ExceptionUtil.getDeepestErrorMessage(ex, false)));
    }

    /**
     * Rows: URL label and history, authentication label and panel, working directory chooser and
     * status spanning both columns, then a filler. One GridBagConstraints is reused, so any value
     * not reset carries over to the following rows.
     */
    private Component createSettingsPanel() {
        final JPanel p = new JPanel(new GridBagLayout());
        final GridBagConstraints gbc = new GridBagConstraints();
        // Row 1 (Server)
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.anchor = GridBagConstraints.LINE_START;
        gbc.insets = new Insets(10, 5, 0, 0);
        p.add(new JLabel("URL:"), gbc);

        gbc.gridx = gbc.gridx + 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        gbc.insets = new Insets(10, 10, 0, 0);
        p.add(m_serverHistoryPanel, gbc);

        // Row 2 - User / password authentication
        gbc.gridx = 0;
        gbc.gridy++;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        // FIRST_LINE_START keeps the label at the top of the taller authentication panel.
        gbc.anchor = GridBagConstraints.FIRST_LINE_START;
        gbc.insets = new Insets(13, 5, 0, 0);
        p.add(new JLabel("Authentication:"), gbc);

        gbc.gridx++;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        gbc.anchor = GridBagConstraints.LINE_START;
        gbc.insets = new Insets(6, 10, 0, 0);
        p.add(m_userPasswordPanel, gbc);

        // Row 3 - Working directory
        gbc.gridx = 0;
        gbc.gridy++;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        // Spanning two columns lets the chooser use the full width under both the label and field
        // columns.
        gbc.gridwidth = 2;
        gbc.insets = new Insets(10, 5, 0, 0);
        p.add(m_workingDirChooser, gbc);

        // Row 4 - error view
        gbc.gridx = 0;
        gbc.gridy++;
        // Fill NONE keeps the status panel at its own size within the cell.
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 1;
        gbc.gridwidth = 2;
        gbc.insets = new Insets(0, 5, 0, 0);
        p.add(m_error.getPanel(), gbc);

        // Row 5
        gbc.gridy++;
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.fill = GridBagConstraints.BOTH;
        // Filler takes the remaining height (weighty 1), keeping the rows above at the top of the
        // tab.
        p.add(Box.createVerticalBox(), gbc);

        return p;
    }

    /**
     * One row per timeout is followed by a filler that absorbs the extra space.
     */
    private Component createAdvancedSettingsPanel() {
        final JPanel p = new JPanel(new GridBagLayout());
        final GridBagConstraints gbc = new GridBagConstraints();

        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.anchor = GridBagConstraints.LINE_START;

        addNumberDialogComp(p, gbc, m_connectionTimeout);
        addNumberDialogComp(p, gbc, m_readTimeout);

        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.BOTH;
        p.add(Box.createVerticalBox(), gbc);

        return p;
    }

    /**
     * Places each child of the component's panel (label, spinner) in its own cell across the
     * current row, then moves gbc to column 0 of the next row. For example, the first call fills
     * row 0 and leaves gridy at 1 for the read timeout. The last insets value applies only to
     * components added later.
     */
    private static void addNumberDialogComp(final JPanel p, final GridBagConstraints gbc,
        final DialogComponentNumber diaComp) {
        gbc.insets = new Insets(5, 10, 0, 0);
        for (final Component c : diaComp.getComponentPanel().getComponents()) {
            p.add(c, gbc);
            gbc.gridx++;
        }
        gbc.insets = new Insets(5, 0, 0, 0);
        gbc.gridx = 0;
        gbc.gridy++;
    }

    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {

        // History entries are saved first; the selected URL and working directory are then copied
        // into the settings, so the saved values match what the widgets show.
        m_serverHistoryPanel.saveSettingsTo(settings);
        m_connectorSettings.setServerURL(m_serverHistoryPanel.getSelectedString());
        m_connectorSettings.setWorkingDir(getWorkingDir());

        // The single-entry map tells the settings which panel saves the credentials for its auth
        // type.
        m_connectorSettings.saveSettingsInDialog(settings,
            Collections.singletonMap(m_userPasswordPanel.getAuthType(), m_userPasswordPanel));
    }

    @Override
    protected void loadSettingsFrom(final NodeSettingsRO settings, final DataTableSpec[] specs)
        throws NotConfigurableException {

        // History is loaded before the saved URL is selected in it.
        m_serverHistoryPanel.loadSettingsFrom(settings);

        m_connectorSettings.loadSettingsInDialog(settings, specs,
            Collections.singletonMap(m_userPasswordPanel.getAuthType(), m_userPasswordPanel));

        // Widgets are updated only after loadSettingsInDialog has filled the settings object.
        m_serverHistoryPanel.setSelectedString(m_connectorSettings.getServerURL());
        m_workingDirChooser.setSelectedWorkingDirectory(m_connectorSettings.getWorkingDir());

        // Timeout components load their values from the same settings object after the connector
        // settings.
        m_connectionTimeout.loadSettingsFrom(settings, specs);
        m_readTimeout.loadSettingsFrom(settings, specs);
    }
}

/*
 * Lays out one Settings tab as a two-column grid. The first row holds the address label and the
 * history panel, and the authentication and timeout components follow, each spanning both columns.
 * An empty box last takes the leftover height, so the rows stay at the top. The settings models
 * come from the node model's factory methods, so dialog and model use the same keys. Saving copies
 * the address chosen in the history panel into the server model, and loading puts the model's
 * address back into the panel.
 */
package com.talbetia.server.nodes.connection;

import com.talbetia.server.nodes.util.KnimeServerHistoryPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.defaultnodesettings.DialogComponentAuthentication;
import org.knime.core.node.defaultnodesettings.DialogComponentNumber;
import org.knime.core.node.defaultnodesettings.SettingsModelAuthentication;
import org.knime.core.node.defaultnodesettings.SettingsModelInteger;
import org.knime.core.node.defaultnodesettings.SettingsModelString;

/**
 * Dialog for the KNIME Server Connection node: the server address, the user and password, and the timeout.
 */
final class KnimeServerConnectionNodeDialog extends NodeDialogPane {

    private final SettingsModelString m_serverModel = KnimeServerConnectionNodeModel.createServerModel();

    private final KnimeServerHistoryPanel m_serverHistoryPanel = new KnimeServerHistoryPanel();

    private final DialogComponentAuthentication m_authentication =
        new DialogComponentAuthentication(KnimeServerConnectionNodeModel.createAuthenticationModel(),
            "Authentication", SettingsModelAuthentication.AuthenticationType.USER_PWD);

    private final SettingsModelInteger m_timeOutModel = KnimeServerConnectionNodeModel.createTimeoutModel();

    /**
     * The spinner steps by 1000, one second in the milliseconds the label names.
     */
    private final DialogComponentNumber m_timeOut =
        new DialogComponentNumber(m_timeOutModel, "Timeout (milliseconds):", 1000);

    KnimeServerConnectionNodeDialog() {
        final JPanel p = new JPanel(new GridBagLayout());
        final GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.LINE_START;
        // One constraints object serves every row, so this anchor and these insets hold for all of
        // them.
        gbc.insets = new Insets(10, 5, 0, 0);
        p.add(new JLabel("Server address:"), gbc);

        // Only from the second column on do fill and weight apply, so the history panel widens
        // with the dialog, and both settings carry over to the rows below.
        gbc.gridx++;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        p.add(m_serverHistoryPanel, gbc);

        gbc.gridx = 0;
        gbc.gridy++;
        gbc.gridwidth = 2;
        p.add(m_authentication.getComponentPanel(), gbc);

        gbc.gridy++;
        p.add(m_timeOut.getComponentPanel(), gbc);

        gbc.gridy++;
        // The filler box takes all extra height because it is the only component with vertical
        // weight.
        gbc.weighty = 1;
        gbc.fill = GridBagConstraints.BOTH;
        p.add(Box.createVerticalBox(), gbc);

        addTab("Settings", p);
    }

    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {
        // The address is committed to the panel's history, then saved under the model's key.
        m_serverHistoryPanel.saveSettingsTo(settings);
        // The panel's selection has to reach the model before the model saves; otherwise the
        // address the model held before would be written.
        m_serverModel.setStringValue(m_serverHistoryPanel.getSelectedString());
        m_serverModel.saveSettingsTo(settings);
        m_authentication.saveSettingsTo(settings);
        m_timeOutModel.saveSettingsTo(settings);
    }

    @Override
    protected void loadSettingsFrom(final NodeSettingsRO settings, final DataTableSpec[] specs)
        throws NotConfigurableException {
        m_serverHistoryPanel.loadSettingsFrom(settings);
        try {
            m_serverModel.loadSettingsFrom(settings);
        } catch (InvalidSettingsException e) {
            // the address keeps its default
        }
        // After the model load, which may have left the default in place, the panel shows
        // whichever address the model now holds.
        m_serverHistoryPanel.setSelectedString(m_serverModel.getStringValue());
        m_authentication.loadSettingsFrom(settings, specs);
        m_timeOut.loadSettingsFrom(settings, specs);
    }
}

// Stand-in for the host's API: a node's dialog; setCredentialsProvider stands for the host's call.
package org.knime.core.node;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.workflow.CredentialsProvider;

public abstract class NodeDialogPane {

    private final JTabbedPane m_tabs = new JTabbedPane();

    private final JPanel m_panel = new JPanel(new BorderLayout());

    private CredentialsProvider m_credentialsProvider = new CredentialsProvider();

    protected NodeDialogPane() {
        m_panel.add(m_tabs, BorderLayout.CENTER);
    }

    protected abstract void saveSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException;

    protected abstract void loadSettingsFrom(NodeSettingsRO settings, DataTableSpec[] specs)
        throws NotConfigurableException;

    public final void addTab(final String title, final Component component) {
        m_tabs.addTab(title, component);
    }

    public final JPanel getPanel() {
        return m_panel;
    }

    protected final CredentialsProvider getCredentialsProvider() {
        return m_credentialsProvider;
    }

    public final void setCredentialsProvider(final CredentialsProvider provider) {
        m_credentialsProvider = provider;
    }
}

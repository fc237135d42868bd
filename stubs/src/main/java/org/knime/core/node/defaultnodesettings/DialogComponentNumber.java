// Stand-in for the host's API: a labelled spinner bound to a numeric setting.
package org.knime.core.node.defaultnodesettings;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.port.PortObjectSpec;

/**
 * Unlike the host's dialog components, this one has no saveSettingsTo; the spinner writes the
 * model on each change, so callers save the model itself.
 */
public final class DialogComponentNumber {

    private final SettingsModelNumber m_model;

    private final JSpinner m_spinner;

    private final JPanel m_panel = new JPanel();

    public DialogComponentNumber(final SettingsModelNumber model, final String label, final Number step) {
        m_model = model;
        m_spinner = new JSpinner(new SpinnerNumberModel(model.getNumber(), model.getMin(), model.getMax(), step));
        m_spinner.addChangeListener(e -> m_model.setNumber((Number)m_spinner.getValue()));
        m_panel.add(new JLabel(label));
        m_panel.add(m_spinner);
    }

    public JPanel getComponentPanel() {
        return m_panel;
    }

    public void loadSettingsFrom(final NodeSettingsRO settings, final PortObjectSpec[] specs)
        throws NotConfigurableException {
        try {
            m_model.loadSettingsFrom(settings);
        } catch (InvalidSettingsException e) {
            // the model keeps its value
        }
        m_spinner.setValue(m_model.getNumber());
    }
}

// Stand-in for the host's API: a setting saved and loaded under its key.
package org.knime.core.node.defaultnodesettings;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;

/**
 * Unlike the host's class, this stub has no enabled state or listeners.
 */
public abstract class SettingsModel {

    private final String m_configName;

    protected SettingsModel(final String configName) {
        m_configName = configName;
    }

    protected final String getConfigName() {
        return m_configName;
    }

    public abstract void saveSettingsTo(NodeSettingsWO settings);

    public abstract void validateSettings(NodeSettingsRO settings) throws InvalidSettingsException;

    public abstract void loadSettingsFrom(NodeSettingsRO settings) throws InvalidSettingsException;
}

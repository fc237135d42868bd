// Stand-in for the host's API: a string setting.
package org.knime.core.node.defaultnodesettings;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;

public class SettingsModelString extends SettingsModel {

    private String m_value;

    public SettingsModelString(final String configName, final String defaultValue) {
        super(configName);
        m_value = defaultValue;
    }

    public String getStringValue() {
        return m_value;
    }

    /**
     * Sets the value silently, where the host's model notifies its change listeners when it
     * changes.
     */
    public void setStringValue(final String value) {
        m_value = value;
    }

    @Override
    public void saveSettingsTo(final NodeSettingsWO settings) {
        settings.addString(getConfigName(), m_value);
    }

    @Override
    public void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
        settings.getString(getConfigName());
    }

    @Override
    public void loadSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
        m_value = settings.getString(getConfigName());
    }
}

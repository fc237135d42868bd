// Stand-in for the host's API: an integer setting.
package org.knime.core.node.defaultnodesettings;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;

public class SettingsModelInteger extends SettingsModelNumber {

    private int m_value;

    public SettingsModelInteger(final String configName, final int defaultValue) {
        super(configName);
        m_value = defaultValue;
    }

    public int getIntValue() {
        return m_value;
    }

    /**
     * This sets the value without telling anyone, while the host's model notifies its change
     * listeners, which this stub does not have.
     */
    public void setIntValue(final int value) {
        m_value = value;
    }

    protected void validateValue(final int value) throws InvalidSettingsException {
    }

    @Override
    public void saveSettingsTo(final NodeSettingsWO settings) {
        settings.addInt(getConfigName(), m_value);
    }

    @Override
    public void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
        validateValue(settings.getInt(getConfigName()));
    }

    @Override
    public void loadSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
        final int value = settings.getInt(getConfigName());
        validateValue(value);
        m_value = value;
    }

    @Override
    Number getNumber() {
        return m_value;
    }

    @Override
    void setNumber(final Number value) {
        setIntValue(value.intValue());
    }

}

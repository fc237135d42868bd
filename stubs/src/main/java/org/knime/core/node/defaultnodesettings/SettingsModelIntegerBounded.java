// Stand-in for the host's API: an integer setting within bounds.
package org.knime.core.node.defaultnodesettings;

import org.knime.core.node.InvalidSettingsException;

public class SettingsModelIntegerBounded extends SettingsModelInteger {

    private final int m_min;

    private final int m_max;

    public SettingsModelIntegerBounded(final String configName, final int defaultValue, final int min,
        final int max) {
        super(configName, defaultValue);
        if (min > max || defaultValue < min || defaultValue > max) {
            throw new IllegalArgumentException(outOfBounds(defaultValue, min, max));
        }
        m_min = min;
        m_max = max;
    }

    private static String outOfBounds(final int value, final int min, final int max) {
        return "Value " + value + " is out of the bounds [" + min + ", " + max + "].";
    }

    @Override
    public void setIntValue(final int value) {
        if (value < m_min || value > m_max) {
            throw new IllegalArgumentException(outOfBounds(value, m_min, m_max));
        }
        super.setIntValue(value);
    }

    @Override
    protected void validateValue(final int value) throws InvalidSettingsException {
        if (value < m_min || value > m_max) {
            throw new InvalidSettingsException(outOfBounds(value, m_min, m_max) + " (" + getConfigName() + ")");
        }
    }

    @Override
    Comparable<Integer> getMin() {
        return m_min;
    }

    @Override
    Comparable<Integer> getMax() {
        return m_max;
    }
}

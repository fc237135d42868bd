// Stand-in for the host's API: a numeric setting.
package org.knime.core.node.defaultnodesettings;

public abstract class SettingsModelNumber extends SettingsModel {

    protected SettingsModelNumber(final String configName) {
        super(configName);
    }

    abstract Number getNumber();

    abstract void setNumber(Number value);

    Comparable<? extends Number> getMin() {
        return null;
    }

    Comparable<? extends Number> getMax() {
        return null;
    }
}

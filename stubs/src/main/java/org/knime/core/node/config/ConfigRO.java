// Stand-in for the host's API: reading a key/value settings tree.
package org.knime.core.node.config;

import org.knime.core.node.InvalidSettingsException;

public interface ConfigRO {

    String getString(String key) throws InvalidSettingsException;

    String getString(String key, String def);

    int getInt(String key) throws InvalidSettingsException;

    int getInt(String key, int def);
}

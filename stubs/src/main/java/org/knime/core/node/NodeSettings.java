// Stand-in for the host's API: the settings of a node.
package org.knime.core.node;

import org.knime.core.node.config.Config;

public class NodeSettings extends Config implements NodeSettingsRO, NodeSettingsWO {

    public NodeSettings(final String key) {
        super(key);
    }

    @Override
    public NodeSettings getNodeSettings(final String key) throws InvalidSettingsException {
        final NodeSettings s = get(key, NodeSettings.class);
        if (s == null) {
            throw new InvalidSettingsException("Settings for key \"" + key + "\" are null.");
        }
        return s;
    }

    @Override
    public NodeSettings addNodeSettings(final String key) {
        return put(key, new NodeSettings(key));
    }
}

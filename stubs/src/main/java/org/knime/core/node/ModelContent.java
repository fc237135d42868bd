// Stand-in for the host's API: the content of a model, such as a saved port.
package org.knime.core.node;

import org.knime.core.node.config.Config;

public class ModelContent extends Config implements ModelContentRO, ModelContentWO {

    public ModelContent(final String key) {
        super(key);
    }
}

// Stand-in for the host's API: write access to a model's content.
package org.knime.core.node;

import org.knime.core.node.config.ConfigWO;

public interface ModelContentWO extends ConfigWO {
}

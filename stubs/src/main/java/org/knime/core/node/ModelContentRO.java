// Stand-in for the host's API: read access to a model's content.
package org.knime.core.node;

import org.knime.core.node.config.ConfigRO;

public interface ModelContentRO extends ConfigRO {
}

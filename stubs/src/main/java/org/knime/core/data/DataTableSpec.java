// Stand-in for the host's API: the spec of a data table.
package org.knime.core.data;

import org.knime.core.node.port.PortObjectSpec;

public final class DataTableSpec implements PortObjectSpec {
}

// Stand-in for the host's API: a file-system port.
package org.knime.filehandling.core.port;

import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortType;

public class FileSystemPortObject implements PortObject {

    public static final PortType TYPE = new PortType(FileSystemPortObject.class);

    private final FileSystemPortObjectSpec m_spec;

    public FileSystemPortObject(final FileSystemPortObjectSpec spec) {
        m_spec = spec;
    }

    @Override
    public FileSystemPortObjectSpec getSpec() {
        return m_spec;
    }
}

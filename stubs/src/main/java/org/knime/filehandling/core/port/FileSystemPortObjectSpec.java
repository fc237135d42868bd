// Stand-in for the host's API: the spec of a file-system port.
package org.knime.filehandling.core.port;

import java.util.Optional;

import org.knime.core.node.port.PortObjectSpec;
import org.knime.filehandling.core.connections.FSConnection;
import org.knime.filehandling.core.connections.FSConnectionRegistry;
import org.knime.filehandling.core.connections.FSLocationSpec;

public class FileSystemPortObjectSpec implements PortObjectSpec {

    private final String m_fileSystemType;

    private final String m_fileSystemId;

    private final FSLocationSpec m_locationSpec;

    public FileSystemPortObjectSpec(final String fileSystemType, final String fileSystemId,
        final FSLocationSpec locationSpec) {
        m_fileSystemType = fileSystemType;
        m_fileSystemId = fileSystemId;
        m_locationSpec = locationSpec;
    }

    public String getFileSystemType() {
        return m_fileSystemType;
    }

    public String getFileSystemId() {
        return m_fileSystemId;
    }

    public FSLocationSpec getFSLocationSpec() {
        return m_locationSpec;
    }

    public Optional<FSConnection> getFileSystemConnection() {
        return FSConnectionRegistry.getInstance().retrieve(m_fileSystemId);
    }
}

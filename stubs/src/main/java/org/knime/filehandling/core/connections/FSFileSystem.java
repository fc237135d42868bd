// Stand-in for the host's API: the file system behind an FSConnection.
package org.knime.filehandling.core.connections;

import java.io.Closeable;
import java.io.IOException;

public abstract class FSFileSystem<T> implements Closeable {

    private final FSLocationSpec m_locationSpec;

    protected FSFileSystem(final FSLocationSpec locationSpec) {
        m_locationSpec = locationSpec;
    }

    public FSLocationSpec getFSLocationSpec() {
        return m_locationSpec;
    }

    @Override
    public void close() throws IOException {
    }
}

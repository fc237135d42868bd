// Stand-in for the host's API: the plain FSLocationSpec.
package org.knime.filehandling.core.connections;

import java.util.Optional;

public class DefaultFSLocationSpec implements FSLocationSpec {

    private final String m_category;

    private final String m_specifier;

    public DefaultFSLocationSpec(final String category, final String specifier) {
        m_category = category;
        m_specifier = specifier;
    }

    @Override
    public String getFileSystemCategory() {
        return m_category;
    }

    @Override
    public Optional<String> getFileSystemSpecifier() {
        return Optional.ofNullable(m_specifier);
    }
}

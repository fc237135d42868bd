// Stand-in for the host's API: where a file system is, by category and specifier.
package org.knime.filehandling.core.connections;

import java.util.Optional;

public interface FSLocationSpec {

    String getFileSystemCategory();

    Optional<String> getFileSystemSpecifier();
}

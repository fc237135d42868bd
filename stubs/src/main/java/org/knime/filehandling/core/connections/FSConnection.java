// Stand-in for the host's API: a connection to a file system.
package org.knime.filehandling.core.connections;

import java.io.IOException;

public interface FSConnection extends AutoCloseable {

    FSFileSystem<?> getFileSystem();

    @Override
    default void close() throws IOException {
        getFileSystem().close();
    }

    default void closeInBackground() {
        new Thread(() -> {
            try {
                close();
            } catch (IOException e) {
                // nothing left to do in the background
            }
        }).start();
    }
}

// Stand-in for the host's API: creates the remote files of a protocol.
package org.knime.base.filehandling.remote.files;

import java.net.URI;

import org.knime.base.filehandling.remote.connectioninformation.port.ConnectionInformation;

public interface RemoteFileHandler<C extends Connection> {

    RemoteFile<C> createRemoteFile(URI uri, ConnectionInformation connectionInformation,
        ConnectionMonitor<C> connectionMonitor) throws Exception;
}

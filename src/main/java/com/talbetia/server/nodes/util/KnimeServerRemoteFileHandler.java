/*
 * Creates remote file objects for server repository URIs by passing the URI, the connection
 * information and the monitor on to a KnimeServerRemoteFile.
 */
package com.talbetia.server.nodes.util;

import java.net.URI;

import org.knime.base.filehandling.remote.connectioninformation.port.ConnectionInformation;
import org.knime.base.filehandling.remote.files.Connection;
import org.knime.base.filehandling.remote.files.ConnectionMonitor;
import org.knime.base.filehandling.remote.files.RemoteFile;
import org.knime.base.filehandling.remote.files.RemoteFileHandler;

/**
 * Remote file handler that gives access to the repository items of a KNIME Server.
 */
public class KnimeServerRemoteFileHandler implements RemoteFileHandler<Connection> {

    @Override
    public RemoteFile<Connection> createRemoteFile(final URI uri, final ConnectionInformation connectionInformation,
        final ConnectionMonitor<Connection> connectionMonitor) throws Exception {
        // The cast requires connection information of the server's own subtype; any other type
        // throws ClassCastException before a file is made.
        return new KnimeServerRemoteFile(uri, (KnimeServerConnectionInformation)connectionInformation,
            connectionMonitor);
    }
}

// Stand-in for the host's API: a connection to a remote file server.
package org.knime.base.filehandling.remote.files;

public abstract class Connection {

    public abstract void open() throws Exception;

    public abstract boolean isOpen();

    public abstract void close() throws Exception;
}

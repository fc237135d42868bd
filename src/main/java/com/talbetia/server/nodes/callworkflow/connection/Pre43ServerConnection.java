/*
 * Server connection built from a KnimeServerConnectionInformation: the user, password and absolute
 * REST path go to the parent with the default timeout for both timeouts, and getHost answers from
 * the stored host.
 */
package com.talbetia.server.nodes.callworkflow.connection;

import com.talbetia.server.nodes.util.KnimeServerConnectionInformation;

@Deprecated(since = "4.4")
final class Pre43ServerConnection extends PlainServerConnection {
    private final String m_host;

    /**
     * Constructor.
     *
     * @param con server connection information
     */
    Pre43ServerConnection(final KnimeServerConnectionInformation con) {
        super(con.getUser(), con.getPassword(), con.getAbsoluteRestPath(), DEFAULT_TIMEOUT, DEFAULT_TIMEOUT);
        // Host is kept separately because only the user, password and REST path are passed to the
        // parent constructor.
        m_host = con.getHost();
    }

    @Override
    public String getHost() {
        return m_host;
    }
}

// Stand-in for the host's API: how to reach a remote file server; the password is kept encrypted.
package org.knime.base.filehandling.remote.connectioninformation.port;

import java.io.Serializable;
import java.util.Arrays;

import org.knime.base.filehandling.remote.files.RemoteFileHandler;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.ModelContentRO;
import org.knime.core.node.ModelContentWO;
import org.knime.core.util.KnimeEncryption;

public class ConnectionInformation implements Serializable {

    private static final long serialVersionUID = 1L;

    private String m_protocol;

    private String m_host;

    private int m_port = -1;

    private String m_user;

    private String m_password;

    private int m_timeout = 30000;

    public ConnectionInformation() {
    }

    protected ConnectionInformation(final ModelContentRO model) throws InvalidSettingsException {
        m_protocol = model.getString("protocol");
        m_host = model.getString("host");
        m_port = model.getInt("port");
        m_user = model.getString("user");
        m_password = model.getString("password");
        m_timeout = model.getInt("timeout", m_timeout);
    }

    public void save(final ModelContentWO model) {
        model.addString("protocol", m_protocol);
        model.addString("host", m_host);
        model.addInt("port", m_port);
        model.addString("user", m_user);
        model.addString("password", m_password);
        model.addInt("timeout", m_timeout);
    }

    /**
     * This stub always gives null, unlike the host's class, which looks up the handler registered
     * for the protocol.
     */
    public RemoteFileHandler<?> getRemoteFileHandler() {
        return null;
    }

    public String getProtocol() {
        return m_protocol;
    }

    public void setProtocol(final String protocol) {
        m_protocol = protocol;
    }

    public String getHost() {
        return m_host;
    }

    public void setHost(final String host) {
        m_host = host;
    }

    public int getPort() {
        return m_port;
    }

    public void setPort(final int port) {
        m_port = port;
    }

    public String getUser() {
        return m_user;
    }

    public void setUser(final String user) {
        m_user = user;
    }

    /** The clear password, decrypted (as stored if it is not encrypted). */
    public String getPassword() {
        if (m_password == null) {
            return null;
        }
        try {
            return KnimeEncryption.decrypt(m_password);
        } catch (Exception e) {
            return m_password;
        }
    }

    /** @param password encrypted by KnimeEncryption */
    public void setPassword(final String password) {
        m_password = password;
    }

    public int getTimeout() {
        return m_timeout;
    }

    public void setTimeout(final int timeout) {
        m_timeout = timeout;
    }

    @Override
    public boolean equals(final Object o) {
        return o != null && o.getClass() == getClass() && Arrays.equals(values(), ((ConnectionInformation)o).values());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values());
    }

    private Object[] values() {
        return new Object[]{m_protocol, m_host, m_port, m_user, m_password, m_timeout};
    }
}

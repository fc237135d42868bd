// Stand-in for the host's API: plain named credentials.
package org.knime.core.node.workflow;

public class Credentials implements ICredentials {

    private final String m_name;

    private final String m_login;

    private final String m_password;

    public Credentials(final String name, final String login, final String password) {
        m_name = name;
        m_login = login;
        m_password = password;
    }

    @Override
    public String getName() {
        return m_name;
    }

    @Override
    public String getLogin() {
        return m_login;
    }

    @Override
    public String getPassword() {
        return m_password;
    }
}

// Stand-in for the host's API: an authentication setting, plain or by credentials name.
package org.knime.core.node.defaultnodesettings;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.workflow.CredentialsProvider;

public final class SettingsModelAuthentication extends SettingsModel {

    public enum AuthenticationType {
        NONE, CREDENTIALS, USER_PWD
    }

    private AuthenticationType m_type;

    private String m_credential;

    private String m_user = "";

    private String m_password = "";

    public SettingsModelAuthentication(final String configName, final AuthenticationType defaultType) {
        super(configName);
        m_type = defaultType;
    }

    public void setValues(final AuthenticationType type, final String credential, final String user,
        final String password) {
        m_type = type;
        m_credential = credential;
        m_user = user;
        m_password = password;
    }

    public String getUserName(final CredentialsProvider provider) {
        return m_type == AuthenticationType.CREDENTIALS ? provider.get(m_credential).getLogin()
            : m_type == AuthenticationType.USER_PWD ? m_user : null;
    }

    public String getPassword(final CredentialsProvider provider) {
        return m_type == AuthenticationType.CREDENTIALS ? provider.get(m_credential).getPassword()
            : m_type == AuthenticationType.USER_PWD ? m_password : null;
    }

    @Override
    public void saveSettingsTo(final NodeSettingsWO settings) {
        final NodeSettingsWO s = settings.addNodeSettings(getConfigName());
        s.addString("type", m_type.name());
        s.addString("credential", m_credential);
        s.addString("user", m_user);
        // The password is written as a plain string here, while the host's model stores it through
        // its password encryption.
        s.addString("password", m_password);
    }

    private static AuthenticationType type(final NodeSettingsRO s) throws InvalidSettingsException {
        try {
            return AuthenticationType.valueOf(s.getString("type"));
        } catch (IllegalArgumentException | NullPointerException e) {
            throw new InvalidSettingsException("Unknown authentication type.", e);
        }
    }

    @Override
    public void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
        new SettingsModelAuthentication(getConfigName(), m_type).loadSettingsFrom(settings);
    }

    @Override
    public void loadSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
        final NodeSettingsRO s = settings.getNodeSettings(getConfigName());
        setValues(type(s), s.getString("credential"), s.getString("user"), s.getString("password"));
    }
}

// Stand-in for the host's API: user name and password settings, in a sub-config named by the auth type's key.
package org.knime.filehandling.core.connections.base.auth;

import java.util.function.Function;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.util.CheckUtils;
import org.knime.core.node.workflow.ICredentials;

public final class UserPasswordAuthProviderSettings {

    private static final String KEY_USER = "user";

    private static final String KEY_PASSWORD = "password";

    private final AuthType m_authType;

    private String m_user = "";

    private String m_password = "";

    public UserPasswordAuthProviderSettings(final AuthType authType) {
        m_authType = authType;
    }

    public AuthType getAuthType() {
        return m_authType;
    }

    /**
     * The credentials lookup is ignored in this stub, in getUser and getPassword alike, and the
     * values typed in the dialog come back as they are; the public class can instead resolve the
     * user name and password from a named credentials flow variable through this lookup.
     */
    public String getUser(final Function<String, ICredentials> credentialsLookup) {
        return m_user;
    }

    public String getPassword(final Function<String, ICredentials> credentialsLookup) {
        return m_password;
    }

    void set(final String user, final String password) {
        m_user = user;
        m_password = password;
    }

    public void saveSettingsForDialog(final NodeSettingsWO settings) {
        saveSettingsForModel(settings);
    }

    public void loadSettingsForDialog(final NodeSettingsRO settings) {
        try {
            loadSettingsForModel(settings);
        } catch (InvalidSettingsException e) {
            set("", "");
        }
    }

    public void saveSettingsForModel(final NodeSettingsWO settings) {
        final NodeSettingsWO s = settings.addNodeSettings(m_authType.getSettingsKey());
        s.addString(KEY_USER, m_user);
        s.addString(KEY_PASSWORD, m_password);
    }

    public void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
        new UserPasswordAuthProviderSettings(m_authType).loadSettingsForModel(settings);
    }

    public void loadSettingsForModel(final NodeSettingsRO settings) throws InvalidSettingsException {
        final NodeSettingsRO s = settings.getNodeSettings(m_authType.getSettingsKey());
        set(s.getString(KEY_USER), s.getString(KEY_PASSWORD));
    }

    public void validate() throws InvalidSettingsException {
        CheckUtils.checkSetting(m_user != null && !m_user.isBlank(), "Please specify a user name.");
    }
}

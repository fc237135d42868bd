// Stand-in for the host's API: a kind of authentication, with its settings key and text.
package org.knime.filehandling.core.connections.base.auth;

public final class AuthType {

    private final String m_settingsKey;

    private final String m_text;

    public AuthType(final String settingsKey, final String text) {
        m_settingsKey = settingsKey;
        m_text = text;
    }

    public String getSettingsKey() {
        return m_settingsKey;
    }

    public String getText() {
        return m_text;
    }
}

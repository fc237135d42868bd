// Stand-in for the host's API: the user name and password fields of a dialog.
package org.knime.filehandling.core.connections.base.auth;

import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.port.PortObjectSpec;

public final class UserPasswordAuthProviderPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private final transient UserPasswordAuthProviderSettings m_settings;

    private final JTextField m_user = new JTextField(20);

    private final JPasswordField m_password = new JPasswordField(20);

    public UserPasswordAuthProviderPanel(final UserPasswordAuthProviderSettings settings,
        final NodeDialogPane parent) {
        super(new GridLayout(2, 2, 5, 5));
        m_settings = settings;
        add(new JLabel("User:"));
        add(m_user);
        add(new JLabel("Password:"));
        add(m_password);
        // the settings follow the fields as they are edited
        final DocumentListener sync = new DocumentListener() {
            @Override
            public void insertUpdate(final DocumentEvent e) {
                changedUpdate(e);
            }

            @Override
            public void removeUpdate(final DocumentEvent e) {
                changedUpdate(e);
            }

            @Override
            public void changedUpdate(final DocumentEvent e) {
                m_settings.set(m_user.getText(), new String(m_password.getPassword()));
            }
        };
        m_user.getDocument().addDocumentListener(sync);
        m_password.getDocument().addDocumentListener(sync);
    }

    public AuthType getAuthType() {
        return m_settings.getAuthType();
    }

    public void saveSettingsTo(final NodeSettingsWO settings) {
        m_settings.saveSettingsForDialog(settings);
    }

    public void loadSettingsFrom(final NodeSettingsRO settings, final PortObjectSpec[] specs)
        throws NotConfigurableException {
        m_settings.loadSettingsForDialog(settings);
        final String password = m_settings.getPassword(null);
        m_user.setText(m_settings.getUser(null));
        m_password.setText(password);
    }
}

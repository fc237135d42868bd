// Stand-in for the host's API: user name and password fields bound to an authentication setting.
package org.knime.core.node.defaultnodesettings;

import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.defaultnodesettings.SettingsModelAuthentication.AuthenticationType;
import org.knime.core.node.port.PortObjectSpec;

public final class DialogComponentAuthentication {

    private final SettingsModelAuthentication m_model;

    private final JTextField m_user = new JTextField(20);

    private final JPasswordField m_password = new JPasswordField(20);

    private final JPanel m_panel = new JPanel(new GridLayout(2, 2, 5, 5));

    /** Offers user name and password only, whichever types are given. */
    public DialogComponentAuthentication(final SettingsModelAuthentication model, final String label,
        final AuthenticationType... types) {
        m_model = model;
        m_panel.setBorder(BorderFactory.createTitledBorder(label));
        m_panel.add(new JLabel("User:"));
        m_panel.add(m_user);
        m_panel.add(new JLabel("Password:"));
        m_panel.add(m_password);
        // the model follows the fields as they are edited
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
                // Every edit in either field sets the type to USER_PWD and clears the credentials
                // name, so a model loaded as CREDENTIALS or NONE becomes a plain login once a
                // field changes; the host's component takes the type from the option the user
                // selects.
                m_model.setValues(AuthenticationType.USER_PWD, null, m_user.getText(),
                    new String(m_password.getPassword()));
            }
        };
        m_user.getDocument().addDocumentListener(sync);
        m_password.getDocument().addDocumentListener(sync);
    }

    public JPanel getComponentPanel() {
        return m_panel;
    }

    public void saveSettingsTo(final NodeSettingsWO settings) {
        m_model.saveSettingsTo(settings);
    }

    public void loadSettingsFrom(final NodeSettingsRO settings, final PortObjectSpec[] specs)
        throws NotConfigurableException {
        try {
            m_model.loadSettingsFrom(settings);
        } catch (InvalidSettingsException e) {
            // the model keeps its values
        }
        // read before the fields are filled, as filling them writes the model
        final String user = m_model.getUserName(null);
        final String password = m_model.getPassword(null);
        m_user.setText(user);
        m_password.setText(password);
    }
}

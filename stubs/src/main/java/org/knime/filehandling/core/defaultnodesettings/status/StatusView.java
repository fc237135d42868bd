// Stand-in for the host's API: shows a StatusMessage in a dialog.
package org.knime.filehandling.core.defaultnodesettings.status;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

public final class StatusView {

    private final JPanel m_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));

    private final JLabel m_label = new JLabel(" ");

    public StatusView(final int width) {
        m_label.setPreferredSize(new Dimension(width, m_label.getPreferredSize().height));
        m_panel.add(m_label);
    }

    public JPanel getPanel() {
        return m_panel;
    }

    public void setStatus(final StatusMessage status) {
        m_label.setForeground(status.getType() == StatusMessage.MessageType.ERROR ? Color.RED : Color.BLACK);
        m_label.setText(status.getMessage());
    }

    public void clearStatus() {
        m_label.setText(" ");
    }
}

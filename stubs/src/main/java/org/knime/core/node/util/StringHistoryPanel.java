// Stand-in for the host's API: an editable combo box with a history of entries kept per id.
package org.knime.core.node.util;

import java.awt.BorderLayout;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPanel;

public class StringHistoryPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Histories live only in this static map for the life of the JVM, while the host's panel keeps
     * them in a string history that outlasts a restart.
     */
    private static final Map<String, LinkedList<String>> HISTORIES = new HashMap<>();

    private final String m_historyID;

    private final JComboBox<String> m_box = new JComboBox<>();

    public StringHistoryPanel(final String historyID) {
        super(new BorderLayout());
        m_historyID = historyID;
        m_box.setEditable(true);
        add(m_box, BorderLayout.CENTER);
        updateHistory();
    }

    public void setPrototypeDisplayValue(final String value) {
        m_box.setPrototypeDisplayValue(value);
    }

    public String getSelectedString() {
        final Object item = m_box.getEditor().getItem();
        return item == null ? "" : item.toString().trim();
    }

    public void setSelectedString(final String selected) {
        m_box.setSelectedItem(selected);
        m_box.getEditor().setItem(selected);
    }

    public void commitSelectedToHistory() {
        final String s = getSelectedString();
        if (!s.isEmpty()) {
            synchronized (HISTORIES) {
                final LinkedList<String> history = HISTORIES.computeIfAbsent(m_historyID, k -> new LinkedList<>());
                history.remove(s);
                history.addFirst(s);
            }
        }
    }

    public void updateHistory() {
        final String current = getSelectedString();
        synchronized (HISTORIES) {
            m_box.setModel(new DefaultComboBoxModel<>(
                HISTORIES.getOrDefault(m_historyID, new LinkedList<>()).toArray(new String[0])));
        }
        setSelectedString(current);
    }
}

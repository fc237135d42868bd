/*
 * Swing panel pairing a history drop-down of server addresses with a "Select..." button. The
 * button opens a modal dialog listing visible Explorer mount points backed by a server content
 * provider whose authentication type is supported, showing mount ID and address with the trailing
 * "/rest" removed; OK copies the selected address into the drop-down. The authentication types
 * given at construction decide which mount points appear. The settings methods do not touch the
 * settings objects: save commits the current entry to the history, load refreshes the list.
 */
package com.talbetia.server.nodes.util;

import com.talbetia.enterprise.utility.KnimeServerConstants;
import com.talbetia.explorer.server.ExplorerServerContentProvider;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.net.URI;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.util.StringHistoryPanel;
import org.knime.workbench.explorer.ExplorerMountTable;
import org.knime.workbench.explorer.MountPoint;

/**
 * Panel that lets users enter a KNIME Server address, offers to select among
 * previous addresses used and can switch to KNIME Explorer mount points that
 * refer to a KNIME Server.
 *
 */
public class KnimeServerHistoryPanel extends JPanel {

    private static final long serialVersionUID = 1L;
    /**
     * Only records, at debug level, why a server's authentication information could not be
     * fetched.
     */
    private static final NodeLogger LOGGER = NodeLogger.getLogger(KnimeServerHistoryPanel.class);
    /**
     * Opens the mount-point dialog through open().
     */
    private final JButton m_chooseButton = new JButton("Select...");
    private final StringHistoryPanel m_serverHistoryPanel;
    /**
     * Rebuilt each time the dialog opens; the OK handler reads the selection from it.
     */
    private JTable m_table;
    /**
     * Used only for placing the dialog; null until setParent is called.
     */
    private Frame m_parent;
    /**
     * A mount point is listed if its used type is in this set or its server allows any type in it.
     */
    private final Set<KnimeServerConstants.AuthenticationType> m_supportedAuthTypes;

    /** Constructs a new history panel accepting credentials authentication. */
    public KnimeServerHistoryPanel() {
        // The default ID keys the stored history; this constructor accepts only credentials
        // authentication.
        this("com.talbetia.server.nodes.util.MountPointHistoryPanel",
            EnumSet.of(KnimeServerConstants.AuthenticationType.Credentials));
    }

    /**
     * @param extractorID the ID used to store the history list (should be the
     *            class name)
     * @param supportedAuthTypes the supported authentication types to display
     */
    public KnimeServerHistoryPanel(final String extractorID,
        final Set<KnimeServerConstants.AuthenticationType> supportedAuthTypes) {
        super(new GridBagLayout());
        m_chooseButton.addActionListener(e -> open());
        m_serverHistoryPanel = new StringHistoryPanel(extractorID);
        m_serverHistoryPanel.setPrototypeDisplayValue("https://<hostname>:<port>/<contextroot>");
        GridBagConstraints constraints = new GridBagConstraints();
        // The drop-down in column 1 takes all extra width; the button in column 2 keeps its
        // natural size.
        constraints.gridx = 1;
        constraints.gridy = 1;
        constraints.weightx = 1.0;
        constraints.insets = new Insets(0, 5, 0, 5);
        constraints.fill = GridBagConstraints.HORIZONTAL;
        add(m_serverHistoryPanel, constraints);
        constraints.gridx++;
        constraints.weightx = 0;
        constraints.fill = GridBagConstraints.NONE;
        add(m_chooseButton, constraints);

        // Read only when the dialog builds its list, so setting it after the components are added
        // is enough.
        this.m_supportedAuthTypes = supportedAuthTypes;
    }

    /**
     * Final so the constructor's calls to add cannot be redirected by a subclass override.
     */
    @Override
    public final void add(final Component comp, final Object constraints) {
        super.add(comp, constraints);
    }

    private void open() {
        // Walks up the containers to the first Frame to own the dialog; with none found the dialog
        // has no owner.
        Frame parent = null;
        for (Container con = getParent(); con != null; con = con.getParent()) {
            if (con instanceof Frame) {
                parent = (Frame)con;
                break;
            }
        }
        final JDialog chooseDialog = new JDialog(parent);
        // Modal, so open blocks until OK or cancel disposes the dialog.
        chooseDialog.setModal(true);
        final JPanel panel = new JPanel(new GridBagLayout());
        final JButton okButton = new JButton("ok");
        okButton.addActionListener(event -> {
            // With no row selected OK only closes; otherwise column 1, the address, is copied as a
            // string.
            if (m_table.getSelectedRow() >= 0) {
                m_serverHistoryPanel.setSelectedString("" + m_table.getModel().getValueAt(m_table.getSelectedRow(), 1));
            }
            chooseDialog.dispose();
        });
        final JButton cancelButton = new JButton("cancel");
        cancelButton.addActionListener(event -> chooseDialog.dispose());

        // Only visible mount IDs are checked, and providers other than server content providers
        // are skipped.
        List<String> mountIds = ExplorerMountTable.getAllVisibleMountIDs();
        List<String[]> mountPoints = new LinkedList<String[]>();
        for (String mountId : mountIds) {
            MountPoint point = ExplorerMountTable.getMountPoint(mountId);
            if (point.getProvider() instanceof ExplorerServerContentProvider) {
                // The REST address is kept only if isValidAuthType accepts it, then its last five
                // characters "/rest" are cut, e.g. "<server>/knime/rest" becomes "<server>/knime".
                ExplorerServerContentProvider provider = (ExplorerServerContentProvider)point.getProvider();
                // remove the "/rest" suffix from the mounted server address
                provider.getRESTAddress()
                .filter(restURI -> isValidAuthType(provider.getUsedAuthenticationType(), restURI))
                .map(URI::toString)
                .map(restURI -> restURI.substring(0, restURI.length() - "/rest".length()))
                .ifPresent(restURI -> mountPoints.add(new String[]  { point.getMountID(), restURI }));
            }
        }
        // Read-only cells, so the table serves only for selection.
        DefaultTableModel tableModel = new NonEditableTableModel();
        tableModel.setColumnIdentifiers(new String[]{"MountID", "Server address"});
        m_table = new JTable(tableModel);
        JScrollPane scrollPane = new JScrollPane(m_table);

        for (String[] mountpoint : mountPoints) {
            tableModel.addRow(mountpoint);
        }

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 1;
        constraints.gridy = 1;
        constraints.insets = new Insets(5, 5, 5, 5);
        // With no mount points only a hint and OK are shown; there is no table and no cancel
        // button.
        if (mountPoints.isEmpty()) {
            JLabel label = new JLabel("<html><font color='red'><center>No mount points defined in explorer.<br/>"
                + "Please enter the KNIME Server address manually.</center></font></html>");
            constraints.anchor = GridBagConstraints.CENTER;
            panel.add(label, constraints);
            constraints.gridy++;
            panel.add(okButton, constraints);
        } else {
            // The table fills and grows with the dialog; the button row below gets no extra space.
            constraints.fill = GridBagConstraints.BOTH;
            constraints.weightx = 1;
            constraints.weighty = 1;
            panel.add(scrollPane, constraints);
            JPanel buttonPanel = new JPanel(new GridBagLayout());
            GridBagConstraints buttonConstraints = new GridBagConstraints();
            buttonConstraints.gridx = 0;
            buttonConstraints.gridy = 0;
            buttonConstraints.fill = GridBagConstraints.NONE;
            buttonConstraints.anchor = GridBagConstraints.CENTER;
            buttonConstraints.insets = new Insets(5, 5, 5, 5);
            buttonPanel.add(okButton, buttonConstraints);
            buttonConstraints.gridx++;
            buttonPanel.add(cancelButton, buttonConstraints);
            constraints.gridy++;
            constraints.weightx = 0;
            constraints.weighty = 0;

            panel.add(buttonPanel, constraints);
        }
        chooseDialog.setTitle("Select Mount Point");
        // Placed relative to m_parent, which may differ from the owner found above.
        chooseDialog.setLocationRelativeTo(m_parent);
        chooseDialog.add(panel);
        chooseDialog.pack();
        chooseDialog.setVisible(true);
    }

    private boolean isValidAuthType(final KnimeServerConstants.AuthenticationType usedAuthType, final URI restURI) {
        // first shortcut
        if (m_supportedAuthTypes.contains(usedAuthType)) {
            return true;
        }
        try {
            // Otherwise asks the server for its allowed types; any overlap with the supported set
            // is enough.
            return ExplorerServerContentProvider.fetchServerInformation(restURI).getAllowedAuthTypes()
                .stream().anyMatch(m_supportedAuthTypes::contains);
        } catch (Exception e) {
            // no rest endpoint or any other connection problem
            LOGGER.debug(String.format("Unable to fetch authentication information from %s", restURI.toString()), e);
            // A failed lookup only leaves this mount point out instead of failing the dialog.
            return false;
        }
    }

    /** See {@link NodeModel#saveSettingsTo(org.knime.core.node.NodeSettingsWO)}. */
    public void saveSettingsTo(final NodeSettingsWO settings) {
        // The settings object is unused; only the current entry is committed to the history store.
        m_serverHistoryPanel.commitSelectedToHistory();

    }

    /** See {@link NodeModel#loadValidatedSettingsFrom(org.knime.core.node.NodeSettingsRO)}. */
    public void loadSettingsFrom(final NodeSettingsRO settings) {
        // Reloads the stored history into the drop-down; the settings object is unused.
        m_serverHistoryPanel.updateHistory();
    }

    private static class NonEditableTableModel extends DefaultTableModel {

        private static final long serialVersionUID = 1L;

        @Override
        public boolean isCellEditable(final int row, final int column) {
            return false;
        }

    }

    /**
     * @return the selected string or an empty string if no item is selected.
     */
    public String getSelectedString() {
        return m_serverHistoryPanel.getSelectedString();
    }

    /**
     * Sets the given string to be the selected text.
     *
     * @param selected new selected item, not <code>null</code>
     * @see StringHistoryPanel#setSelectedString(String)
     */
    public void setSelectedString(final String selected) {
        m_serverHistoryPanel.setSelectedString(selected);

    }

    /**
     * @param parent the parent frame. This frame is used for dialog placement.
     */
    public void setParent(final Frame parent) {
        this.m_parent = parent;
    }

}

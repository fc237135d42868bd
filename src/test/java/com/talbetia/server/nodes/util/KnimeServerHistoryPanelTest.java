/*
 * Tests the server address history panel. Addresses saved under one history id are offered again
 * by a new panel with the same id, but not by a panel with a different id. The "Select..." dialog
 * lists only the mounted server providers whose authentication fits. The first test loads from a
 * new, empty settings object, so the history must be kept by id outside the settings passed in.
 * The second test mounts four content providers in the global ExplorerMountTable, opens the dialog
 * on the event thread, reads and picks a row there, and unmounts everything in finally.
 */
package com.talbetia.server.nodes.util;

import static com.talbetia.server.nodes.SwingComponents.find;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talbetia.enterprise.utility.KnimeServerConstants.AuthenticationType;
import com.talbetia.explorer.server.ExplorerServerContentProvider;
import com.talbetia.server.nodes.TestServer;

import java.awt.Container;
import java.awt.Window;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.knime.core.node.NodeSettings;
import org.knime.workbench.explorer.ExplorerMountTable;
import org.knime.workbench.explorer.view.AbstractContentProvider;

class KnimeServerHistoryPanelTest {

    /**
     * Returns the first button whose text matches exactly and throws when there is none.
     */
    private static JButton button(final Container container, final String text) {
        return find(container, JButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
    }

    @Test
    void savedAddressesAreOfferedAgainUnderTheSameHistory() {
        // This panel accepts credentials authentication only.
        final Set<AuthenticationType> types = EnumSet.of(AuthenticationType.Credentials);
        final KnimeServerHistoryPanel first = new KnimeServerHistoryPanel("history-test", types);
        first.setSelectedString("http://127.0.0.1:1234/knime");
        first.saveSettingsTo(new NodeSettings("model"));

        final KnimeServerHistoryPanel second = new KnimeServerHistoryPanel("history-test", types);
        // The settings are new and empty, so the address can only come from the history kept under
        // "history-test".
        second.loadSettingsFrom(new NodeSettings("model"));
        assertEquals("http://127.0.0.1:1234/knime", find(second, JComboBox.class).get(0).getItemAt(0));
        final KnimeServerHistoryPanel other = new KnimeServerHistoryPanel("other-history", types);
        other.loadSettingsFrom(new NodeSettings("model"));
        // A different history id starts with no entries.
        assertEquals(0, find(other, JComboBox.class).get(0).getItemCount());
    }

    @Test
    void selectOffersTheServerMountPointsWhoseAuthenticationFits(@TempDir final Path folder) throws Exception {
        try (TestServer server = new TestServer(folder)) {
            final URI rest = URI.create(server.restAddress());
            // Four mounts: credentials and token providers on the test server, a token provider on
            // port 1 where nothing listens, and a local provider that is not a server.
            ExplorerMountTable.mount("by-credentials",
                new ExplorerServerContentProvider(rest, AuthenticationType.Credentials));
            ExplorerMountTable.mount("server-allows", new ExplorerServerContentProvider(rest, AuthenticationType.Token));
            ExplorerMountTable.mount("unreachable", new ExplorerServerContentProvider(
                URI.create("http://127.0.0.1:1/knime/rest"), AuthenticationType.Token));
            ExplorerMountTable.mount("local", new AbstractContentProvider() {
            });
            final KnimeServerHistoryPanel panel = new KnimeServerHistoryPanel();
            // The click is queued on the event thread so that this thread stays free to wait for
            // the dialog.
            SwingUtilities.invokeLater(button(panel, "Select...")::doClick);
            JDialog dialog = null;
            // Polls every 50 ms up to 200 times, about 10 seconds; if no dialog shows, dialog
            // stays null and the next lookup throws.
            for (int i = 0; i < 200 && dialog == null; i++) {
                Thread.sleep(50);
                for (final Window w : Window.getWindows()) {
                    if (w instanceof JDialog && w.isShowing()) {
                        dialog = (JDialog)w;
                    }
                }
            }
            final JDialog shown = dialog;
            final JTable table = find(shown.getContentPane(), JTable.class).get(0);
            final List<String> rows = new ArrayList<>();
            // The table is read and the OK button clicked on the event thread, and this thread
            // waits until both are done.
            SwingUtilities.invokeAndWait(() -> {
                for (int r = 0; r < table.getRowCount(); r++) {
                    rows.add(table.getValueAt(r, 0) + " " + table.getValueAt(r, 1));
                }
                // Row 1 is the second row, "server-allows"; both rows show the same address, so
                // the selection is the server address.
                table.setRowSelectionInterval(1, 1);
                button(shown.getContentPane(), "ok").doClick();
            });
            // Only the two reachable server mounts appear; the unreachable one and the local one
            // are left out.
            assertEquals(List.of("by-credentials " + server.address(), "server-allows " + server.address()), rows);
            assertEquals(server.address(), panel.getSelectedString());
        } finally {
            // The mount table is global, so the mounts are removed even when the test fails,
            // keeping them out of other tests.
            for (final String id : List.of("by-credentials", "server-allows", "unreachable", "local")) {
                ExplorerMountTable.unmount(id);
            }
        }
    }
}

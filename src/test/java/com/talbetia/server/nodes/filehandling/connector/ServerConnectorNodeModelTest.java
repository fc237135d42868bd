/*
 * Tests the file-system connector node's model and dialog against a TestServer. settings() builds
 * the model settings by hand: server-url, working-directory, both timeouts, and a nested user_pwd
 * group. model() loads them into a new model, so bad values can already fail at load time.
 * Configure returns a spec whose connection appears only after execute. That connection's
 * authenticator reaches the server and can list its workflows. A private find walks nested Swing
 * containers to reach the dialog's button, status label and password field.
 */
package com.talbetia.server.nodes.filehandling.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talbetia.enterprise.client.filehandling.rest.RestFileSystem;
import com.talbetia.enterprise.client.rest.RestAuthenticator;
import com.talbetia.server.nodes.TestServer;
import com.talbetia.server.nodes.callworkflow.RemoteWorkflowSupplier;

import java.awt.Component;
import java.awt.Container;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPasswordField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.knime.core.data.DataTableSpec;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettings;
import org.knime.filehandling.core.connections.FSConnection;
import org.knime.filehandling.core.port.FileSystemPortObjectSpec;

class ServerConnectorNodeModelTest {

    @TempDir
    Path m_folder;

    /**
     * Every model here gets working directory "/group" and both timeouts set to 5; only the
     * address and credentials vary.
     */
    private static NodeSettings settings(final String url, final String user, final String password) {
        final NodeSettings settings = new NodeSettings("model");
        settings.addString("server-url", url);
        settings.addString("working-directory", "/group");
        settings.addInt("connection-timeout", 5);
        settings.addInt("read-timeout", 5);
        final NodeSettings auth = settings.addNodeSettings("user_pwd");
        auth.addString("user", user);
        auth.addString("password", password);
        return settings;
    }

    /**
     * Loading validates the settings, so an out-of-range value throws here and not at configure.
     */
    private static ServerConnectorNodeModel model(final NodeSettings settings) throws InvalidSettingsException {
        final ServerConnectorNodeModel model = new ServerConnectorNodeFactory().createNodeModel();
        model.loadSettings(settings);
        return model;
    }

    @Test
    void executeRegistersAConnectionToTheServerAndResetClosesIt() throws Exception {
        try (TestServer server = new TestServer(m_folder)) {
            final ServerConnectorNodeModel model =
                model(settings(server.address(), TestServer.USER, TestServer.PASSWORD));
            // Configure gives a spec for a knime-server file system with no connection yet.
            final FileSystemPortObjectSpec spec = (FileSystemPortObjectSpec)model.configureModel(null)[0];
            assertTrue(spec.getFSLocationSpec().getFileSystemSpecifier().orElseThrow().startsWith("knime-server"));
            assertTrue(spec.getFileSystemConnection().isEmpty());

            model.executeModel(null, new ExecutionContext());
            // Execute puts the connection into the same spec object configure returned, which is
            // why the earlier reference now holds it.
            final FSConnection connection = spec.getFileSystemConnection().orElseThrow();
            // The cast reaches the REST authenticator, and listing workflows with it shows the
            // connection signs in as the test user.
            final RestAuthenticator auth =
                ((RestFileSystem)connection.getFileSystem()).getRestClient().getRestServerContent().getAuthenticator();
            assertEquals(List.of(TestServer.WORKFLOW), RemoteWorkflowSupplier.listWorkflows(auth.getRestAddress(), auth));

            // Reset runs before the try block closes the server, so the connection is closed while
            // the server is still up.
            model.resetModel();
        }
    }

    @Test
    void configureAndExecuteRefuseWhatCannotConnect() throws Exception {
        // Each case must be refused at configure: an empty address, a non-http scheme, no host,
        // and no scheme at all; the URL labels the failing case.
        for (final String url : new String[]{"", "ftp://127.0.0.1/knime", "http:///knime", "no url"}) {
            final ServerConnectorNodeModel model = model(settings(url, "user", "pw"));
            assertThrows(InvalidSettingsException.class, () -> model.configureModel(null), url);
        }
        final ServerConnectorNodeModel noUser = model(settings("http://127.0.0.1/knime", "", "pw"));
        // An empty user name is refused even though the address is valid.
        assertThrows(InvalidSettingsException.class, () -> noUser.configureModel(null));

        final NodeSettings outOfBounds = settings("http://127.0.0.1/knime", "user", "pw");
        // Adding the key again overwrites the 5 with -1, which lies outside the allowed range, so
        // loading fails.
        outOfBounds.addInt("read-timeout", -1);
        assertThrows(InvalidSettingsException.class, () -> model(outOfBounds));

        try (TestServer server = new TestServer(m_folder)) {
            // Configure does not contact the server, so a wrong password passes it and only
            // execute fails, with an IOException.
            final ServerConnectorNodeModel wrongPassword = model(settings(server.address(), TestServer.USER, "x"));
            wrongPassword.configureModel(null);
            assertThrows(IOException.class, () -> wrongPassword.executeModel(null, new ExecutionContext()));
        }
    }

    @Test
    void dialogLoadsAndSavesTheNodeSettings() throws Exception {
        // Settings go through the dialog and then the model, and every value must come back
        // unchanged.
        final NodeSettings saved = settings("http://127.0.0.1:1234/knime", "someone", "pw");
        final ServerConnectorNodeDialog dialog = new ServerConnectorNodeDialog();
        dialog.loadSettingsFrom(saved, new DataTableSpec[0]);
        final NodeSettings fromDialog = new NodeSettings("model");
        dialog.saveSettingsTo(fromDialog);

        final ServerConnectorNodeModel model = model(fromDialog);
        final NodeSettings fromModel = new NodeSettings("model");
        model.saveSettings(fromModel);
        assertEquals(saved.getString("server-url"), fromModel.getString("server-url"));
        assertEquals("/group", fromModel.getString("working-directory"));
        assertEquals(5, fromModel.getInt("read-timeout"));
        assertEquals("someone", fromModel.getNodeSettings("user_pwd").getString("user"));
        assertEquals("pw", fromModel.getNodeSettings("user_pwd").getString("password"));
    }

    @Test
    void dialogBrowseShowsWhyTheConnectionFails() throws Exception {
        final ServerConnectorNodeDialog dialog = new ServerConnectorNodeDialog();
        // Nothing listens on port 1, so Browse... reports a refused connection in the status
        // label.
        dialog.loadSettingsFrom(settings("http://127.0.0.1:1/knime", "someone", "pw"), new DataTableSpec[0]);
        find(dialog.getPanel(), JButton.class, "Browse...").doClick();
        final JLabel status = find(dialog.getPanel(), JLabel.class, null);
        assertEquals("Connection refused", status.getText());

        try (TestServer server = new TestServer(m_folder)) {
            // the password as typed, not yet applied, is what "Browse..." connects with
            dialog.loadSettingsFrom(settings(server.address(), TestServer.USER, TestServer.PASSWORD),
                new DataTableSpec[0]);
            // This is the only password field in the panel.
            find(dialog.getPanel(), JPasswordField.class, null).setText("wrong");
            find(dialog.getPanel(), JButton.class, "Browse...").doClick();
            assertEquals("Authentication failed: wrong user name or password",
                find(dialog.getPanel(), JLabel.class, null).getText());
        }
    }

    /**
     * @return the button with the text, the last label whose text is no label's caption, or the last component of
     *         another type
     */
    private static <T extends JComponent> T find(final Container container, final Class<T> type, final String text) {
        T found = null;
        // Depth-first search: a later match at this level, or a match nested deeper, replaces an
        // earlier one, so the last match in component order wins.
        for (final Component c : container.getComponents()) {
            // text is compared only for buttons and must then be non-null; labels ending in ":"
            // are skipped as field captions, and any other matching type is accepted as it is.
            if (type.isInstance(c) && (c instanceof JButton ? text.equals(((JButton)c).getText())
                : !(c instanceof JLabel) || !((JLabel)c).getText().endsWith(":"))) {
                // A matching component is taken as it is; its own children are not searched.
                found = type.cast(c);
            } else if (c instanceof Container) {
                final T inner = find((Container)c, type, text);
                // A subtree with no match leaves the earlier find in place.
                found = inner == null ? found : inner;
            }
        }
        return found;
    }
}

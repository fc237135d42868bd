/*
 * Tests the Server Connection node from its dialog to its output port. The dialog is filled in the
 * way a user would fill it, its saved settings are loaded into a new model, and the port object
 * from execute is turned into a server connection that lists the test server's workflows.
 * dialogSettings first saves the model's own settings, so the dialog starts from the same defaults
 * a new node has. A second test checks that configure refuses an address that does not use http.
 */
package com.talbetia.server.nodes.connection;

import static com.talbetia.server.nodes.SwingComponents.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.talbetia.server.nodes.TestServer;
import com.talbetia.server.nodes.callworkflow.connection.KNIMEServerAwareConnectionServiceImpl;

import java.nio.file.Path;
import java.util.List;

import javax.swing.JSpinner;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.knime.base.filehandling.remote.connectioninformation.port.ConnectionInformationPortObject;
import org.knime.core.data.DataTableSpec;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettings;
import org.knime.core.node.workflow.WorkflowContext;
import org.knime.workflowservices.connection.IServerConnection;

/** The Server Connection node, from its dialog to the connection-information port. */
class KnimeServerConnectionNodeTest {

    /**
     * One factory supplies both the node model and the dialog.
     */
    private final KnimeServerConnectionNodeFactory m_factory = new KnimeServerConnectionNodeFactory();

    /** @return the node's settings as its dialog saves them after the fields were typed in and the timeout set */
    private NodeSettings dialogSettings(final String address, final String user, final String password)
        throws Exception {
        final NodeSettings settings = new NodeSettings("model");
        // The dialog loads the model's defaults, as it would for a newly created node, before any
        // field is changed.
        m_factory.createNodeModel().saveSettings(settings);
        final KnimeServerConnectionNodeDialog dialog =
            (KnimeServerConnectionNodeDialog)m_factory.createNodeDialogPane();
        dialog.loadSettingsFrom(settings, new DataTableSpec[0]);
        // the address, user and password fields, in this order
        final List<JTextField> fields = find(dialog.getPanel(), JTextField.class);
        fields.get(0).setText(address);
        fields.get(1).setText(user);
        fields.get(2).setText(password);
        // The port's connection information is later expected to carry this 12000.
        find(dialog.getPanel(), JSpinner.class).get(0).setValue(12000);
        final NodeSettings saved = new NodeSettings("model");
        dialog.saveSettingsTo(saved);
        return saved;
    }

    @Test
    void dialogSettingsGiveAPortThatListsTheServersWorkflows(@TempDir final Path repo) throws Exception {
        try (TestServer server = new TestServer(repo)) {
            final KnimeServerConnectionNodeModel model = m_factory.createNodeModel();
            model.loadSettings(dialogSettings(server.address(), TestServer.USER, TestServer.PASSWORD));
            model.configureModel(null);
            final ConnectionInformationPortObject port =
                (ConnectionInformationPortObject)model.executeModel(null, new ExecutionContext())[0];
            assertEquals(12000, port.getSpec().getConnectionInformation().getTimeout());
            // The context names only the test user, and orElseThrow fails the test if no
            // connection can be made from the port spec.
            final IServerConnection connection = new KNIMEServerAwareConnectionServiceImpl()
                .createKNIMEServerConnection(port.getSpec(), new WorkflowContext(TestServer.USER, null, null, null,
                    false))
                .orElseThrow();
            // This port spec gives the connection class named Pre43ServerConnection.
            assertEquals("Pre43ServerConnection", connection.getClass().getSimpleName());
            // The test server's repository holds exactly this one workflow.
            assertEquals(List.of(TestServer.WORKFLOW), connection.listWorkflows());
        }
    }

    @Test
    void addressWithoutHttpIsRefused() throws Exception {
        final KnimeServerConnectionNodeModel model = m_factory.createNodeModel();
        // The ftp address passes loadSettings and is refused only by configure, with a message
        // about the missing protocol.
        model.loadSettings(dialogSettings("ftp://127.0.0.1/knime", TestServer.USER, TestServer.PASSWORD));
        assertEquals("Server address does not start with a protocol.",
            assertThrows(InvalidSettingsException.class, () -> model.configureModel(null)).getMessage());
    }
}

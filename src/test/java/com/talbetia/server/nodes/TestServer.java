/*
 * Builds a repository in the given folder with a workflow folder, a sub group and a data file,
 * then starts the server on it with the fixed user and password. The workflow.knime it writes
 * declares one JSON input, json-input, with the value {"a": 1}, and a file resource, file-in, on
 * both the input and the output side. Tests create one per run and call close to stop it.
 */
package com.talbetia.server.nodes;

import com.talbetia.server.nodes.connection.KnimeServerConnectionNodeFactory;
import com.talbetia.server.nodes.util.KnimeServerConnectionInformation;
import com.talbetia.server.nodes.util.KnimeServerConnectionInformationPortObjectSpec;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeSettings;
import org.knime.core.node.defaultnodesettings.SettingsModelAuthentication;
import org.knime.core.node.defaultnodesettings.SettingsModelAuthentication.AuthenticationType;

import standin.server.ServerStandIn;

/**
 * Test fixture: the server stand-in on a repository with a group, a data file, a sub group and a workflow with one
 * JSON input and one file resource.
 */
public final class TestServer implements AutoCloseable {

    public static final String USER = "user";

    public static final String PASSWORD = "secret";

    public static final String WORKFLOW = "/group/wf";

    public final Path m_repository;

    public final ServerStandIn m_server;

    public TestServer(final Path folder) throws IOException {
        m_repository = folder;
        Files.createDirectories(folder.resolve("group/wf"));
        Files.createDirectories(folder.resolve("group/sub"));
        Files.writeString(folder.resolve("group/wf/workflow.knime"), "{\"inputs\": {\"json-input\": {\"a\": 1}}, "
            + "\"inputResources\": {\"file-in\": \"application/octet-stream\"}, "
            + "\"outputResources\": {\"file-in\": \"application/octet-stream\"}}");
        Files.writeString(folder.resolve("group/data.txt"), "hello");
        // Port 0 lets the system pick a free port, and the chosen one shows up in address.
        m_server = ServerStandIn.start(0, folder, USER, PASSWORD);
    }

    /** @return the server's address, e.g. http://127.0.0.1:port/knime */
    public String address() {
        return m_server.getAddress();
    }

    /** @return the REST address, e.g. http://127.0.0.1:port/knime/rest */
    public String restAddress() {
        return m_server.getAddress() + "/rest";
    }

    /** @return the connection information that the Server Connection node configures for this server */
    public KnimeServerConnectionInformation connectionInformation(final String password)
        throws InvalidSettingsException {
        // Feeds the real connection node model with settings under its keys: the address, USER_PWD
        // credentials with the given password, and a timeout of 30000, which is 30 seconds in the
        // milliseconds its dialog uses. After loadSettings and configureModel with no input specs,
        // the first output spec holds the connection information.
        final NodeSettings settings = new NodeSettings("model");
        settings.addString("server-address", address());
        final SettingsModelAuthentication auth = new SettingsModelAuthentication("credentials", AuthenticationType.USER_PWD);
        auth.setValues(AuthenticationType.USER_PWD, null, USER, password);
        auth.saveSettingsTo(settings);
        settings.addInt("timeout", 30000);
        final NodeModel model = new KnimeServerConnectionNodeFactory().createNodeModel();
        model.loadSettings(settings);
        return ((KnimeServerConnectionInformationPortObjectSpec)model.configureModel(null)[0])
            .getConnectionInformation();
    }

    @Override
    public void close() {
        m_server.stop();
    }
}

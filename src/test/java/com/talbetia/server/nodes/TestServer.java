package com.talbetia.server.nodes;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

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

    @Override
    public void close() {
        m_server.stop();
    }
}

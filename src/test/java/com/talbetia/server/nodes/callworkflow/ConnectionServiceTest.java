/*
 * Runs the connection service against a fresh TestServer, started in a new temporary repository
 * before each test and stopped after it. The tests check which connection class
 * createKNIMEServerConnection picks for each kind of port spec and workflow context. They also
 * check that each kind lists workflows, reports the host and runs the fixture workflow end to end,
 * and that file system ports without a live server connection are rejected. Two more cover how
 * handle turns errors into messages, and what the overload taking an address, credentials and
 * timeouts returns.
 */
package com.talbetia.server.nodes.callworkflow;

import static com.talbetia.server.nodes.TestServer.PASSWORD;
import static com.talbetia.server.nodes.TestServer.USER;
import static org.junit.jupiter.api.Assertions.*;

import com.talbetia.enterprise.client.filehandling.rest.RestFSConnection;
import com.talbetia.enterprise.client.filehandling.rest.RestFSConnectionConfig;
import com.talbetia.enterprise.utility.ExecutorException;
import com.talbetia.enterprise.utility.PermissionException;
import com.talbetia.server.nodes.TestServer;
import com.talbetia.server.nodes.callworkflow.connection.KNIMEServerAwareConnectionServiceImpl;
import com.talbetia.server.nodes.util.KnimeServerConnectionInformation;
import com.talbetia.server.nodes.util.KnimeServerConnectionInformationPortObjectSpec;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;

import javax.json.Json;
import javax.ws.rs.WebApplicationException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.ModelContent;
import org.knime.core.node.dialog.ExternalNodeData;
import org.knime.core.node.workflow.NodeContext;
import org.knime.core.node.workflow.WorkflowContext;
import org.knime.core.node.workflow.WorkflowManager;
import org.knime.core.util.auth.Authenticator;
import org.knime.filehandling.core.connections.DefaultFSLocationSpec;
import org.knime.filehandling.core.connections.FSConnectionRegistry;
import org.knime.filehandling.core.port.FileSystemPortObjectSpec;
import org.knime.workflowservices.IWorkflowBackend;
import org.knime.workflowservices.IWorkflowBackend.WorkflowState;
import org.knime.workflowservices.connection.CallWorkflowConnectionConfiguration;
import org.knime.workflowservices.connection.IServerConnection;
import org.knime.workflowservices.connection.IServerConnection.ListWorkflowFailedException;

/** The connection service's choice of connection, its error messages, connections from an address. */
class ConnectionServiceTest {

    /**
     * The HTTP Basic authorization value for the fixture's user and password, used by the
     * authenticator that onServer builds.
     */
    static final String BASIC =
        "Basic " + Base64.getEncoder().encodeToString((USER + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8));

    /**
     * JUnit makes a new test instance for each test method by default, so no service state carries
     * over between tests.
     */
    private final KNIMEServerAwareConnectionServiceImpl m_service = new KNIMEServerAwareConnectionServiceImpl();

    private TestServer m_srv;

    @BeforeEach
    void start(@TempDir final Path repo) throws IOException {
        m_srv = new TestServer(repo);
    }

    @AfterEach
    void stop() {
        m_srv.close();
    }

    private static CallWorkflowConnectionConfiguration cfg(final String path) {
        return new CallWorkflowConnectionConfiguration().setWorkflowPath(path);
    }

    /**
     * orElseThrow turns an empty Optional into a NoSuchElementException, so a missing connection
     * fails the test here.
     */
    private static String kind(final Optional<IServerConnection> c) {
        return c.orElseThrow().getClass().getSimpleName();
    }

    /** Loads the workflow and runs it with one value; @return the names of its inputs */
    private static Set<String> run(final IServerConnection c, final String path) throws Exception {
        // The backend is closed even when an assertion fails. Input names are read after loading
        // and before executing. The workflow runs with json-input set to {"x":7}, and the output
        // of the same name must hold that value.
        try (IWorkflowBackend b = c.createWorkflowBackend(cfg(path))) {
            b.loadWorkflow();
            final Set<String> inputs = b.getInputNodes().keySet();
            assertEquals(WorkflowState.EXECUTED, b.execute(Map.of("json-input", ExternalNodeData
                .builder("json-input").jsonValue(Json.createObjectBuilder().add("x", 7).build()).build())));
            assertEquals("{\"x\":7}", b.getOutputValues().get("json-input").toString());
            return inputs;
        }
    }

    private WorkflowContext onServer(final String relativePath) {
        // Sets the Basic header on every connection it authorizes and reports the same value as
        // its authorization.
        final Authenticator auth = new Authenticator() {
            @Override
            public void authorizeClient(final URLConnection connection) {
                connection.setRequestProperty("Authorization", BASIC);
            }

            @Override
            public String getAuthorization() {
                return BASIC;
            }
        };
        // The repository address is the REST address plus /v4/repository, and the relative path
        // places the calling workflow; false marks the context as no temporary copy.
        return new WorkflowContext(USER, auth, URI.create(m_srv.restAddress() + "/v4/repository"), relativePath,
            false);
    }

    private FileSystemPortObjectSpec fsSpec(final String specifier, final boolean connected) throws IOException {
        // A new registry key is used on each call, and only when connected is a live
        // RestFSConnection registered under it. The unconnected spec therefore carries a key with
        // nothing behind it.
        final String key = FSConnectionRegistry.getInstance().getKey();
        final DefaultFSLocationSpec location = new DefaultFSLocationSpec("CONNECTED", specifier);
        if (connected) {
            final RestFSConnectionConfig config = new RestFSConnectionConfig("/");
            config.setRepositoryUrl(URI.create(m_srv.address()));
            config.setUsername(USER);
            config.setPassword(PASSWORD);
            config.setFsLocationSpec(location);
            FSConnectionRegistry.getInstance().register(key, new RestFSConnection(config));
        }
        return new FileSystemPortObjectSpec("Server", key, location);
    }

    @Test
    void fileSystemPortGivesPost43ConnectionEvenOnServer() throws Exception {
        final FileSystemPortObjectSpec spec = fsSpec("knime-server:127.0.0.1", true);
        for (int i = 0; i < 2; i++) {
            // the port serves one connection after another, each closed before the next is made
            final Optional<IServerConnection> opt = m_service.createKNIMEServerConnection(spec, onServer(null));
            // The context carries a server authenticator and a repository address, yet the file
            // system port decides the connection kind.
            assertEquals("Post43ServerConnection", kind(opt));
            try (IServerConnection c = opt.get()) {
                assertEquals(List.of("/group/wf"), c.listWorkflows());
                assertEquals("127.0.0.1", c.getHost());
                assertEquals(Set.of("json-input"), run(c, "/group/wf"));
            }
        }
    }

    @Test
    void fileSystemPortThatIsNoLiveServerConnectionIsRejected() throws Exception {
        final WorkflowContext ctx = new WorkflowContext(USER, null, null, null, false);
        // One spec has a connection but a local specifier, and the other has a server specifier
        // but no registered connection. Both must throw InvalidSettingsException rather than
        // return an empty Optional.
        for (final FileSystemPortObjectSpec spec : List.of(fsSpec("local", true),
            fsSpec("knime-server:127.0.0.1", false))) {
            assertThrows(InvalidSettingsException.class, () -> m_service.createKNIMEServerConnection(spec, ctx));
        }
    }

    @Test
    void savedConnectionInformationPortGivesPre43Connection() throws Exception {
        final KnimeServerConnectionInformation info = m_srv.connectionInformation(PASSWORD);
        final KnimeServerConnectionInformationPortObjectSpec.Serializer ser =
            new KnimeServerConnectionInformationPortObjectSpec.Serializer();
        final ModelContent saved = new ModelContent("spec");
        // The spec goes through save and load first, so the connection is built from what the
        // serializer restores; the listing shows the restored credentials still authenticate.
        ser.savePortObjectSpec(new KnimeServerConnectionInformationPortObjectSpec(info), saved);
        final Optional<IServerConnection> opt = m_service.createKNIMEServerConnection(ser.loadPortObjectSpec(saved),
            new WorkflowContext(USER, null, null, null, false));
        assertEquals("Pre43ServerConnection", kind(opt));
        assertEquals(List.of("/group/wf"), opt.get().listWorkflows());
        assertEquals("127.0.0.1", opt.get().getHost());
    }

    @Test
    void runningOnServerResolvesWorkflowAndMountPointPaths() throws Exception {
        // With no spec, the server context decides; the calling workflow sits at /group/caller.
        final Optional<IServerConnection> opt = m_service.createKNIMEServerConnection(null, onServer("/group/caller"));
        assertEquals("RuningOnServerItselfServerConnection", kind(opt));
        final IServerConnection c = opt.get();
        // ../wf resolves against the caller to /group/wf, and an absolute path starts at the
        // repository root. A bare wf would be /group/caller/wf, which does not exist, and a full
        // URL is refused as soon as the backend is created.
        assertEquals(Set.of("json-input"), run(c, "../wf"));
        assertEquals(Set.of("json-input"), run(c, "/group/wf"));
        assertThrows(NoSuchElementException.class, () -> run(c, "wf"), "relative to the caller: /group/caller/wf");
        assertThrows(IllegalArgumentException.class, () -> c.createWorkflowBackend(cfg("http://h/group/wf")));
    }

    @Test
    void temporaryCopyOrNothing() throws Exception {
        // The last argument marks a temporary copy. A workflow manager for it is pushed as the
        // current node context and popped in finally, so later tests see none. The connection
        // exists but refuses to create backends.
        final WorkflowContext tmp = new WorkflowContext(USER, null, null, null, true);
        NodeContext.pushContext(new WorkflowManager(tmp));
        try {
            final Optional<IServerConnection> opt = m_service.createKNIMEServerConnection(null, tmp);
            assertEquals("TemporaryCopyServerConnection", kind(opt));
            assertThrows(IllegalStateException.class, () -> opt.get().createWorkflowBackend(cfg("/group/wf")));
        } finally {
            NodeContext.removeLastContext();
        }
        // An authenticator with neither a repository address nor the temporary copy flag gives no
        // connection at all.
        final WorkflowContext noAddress =
            new WorkflowContext(USER, onServer(null).getServerAuthenticator().get(), null, null, false);
        assertEquals(Optional.empty(), m_service.createKNIMEServerConnection(null, noAddress));
    }

    @Test
    void handleTurnsErrorsIntoMessages() {
        // Pairs of an error and a text its message must contain. 401 and 404 get explanations,
        // other statuses show their code, and messages that begin with an exception class name
        // must come out without it.
        final Object[] cases = {new WebApplicationException(401), "No or wrong authentication",
            new WebApplicationException(404), "Looks like the server address is not correct",
            new WebApplicationException(503), "HTTP Status 503", new SocketTimeoutException(), "not possible",
            new ExecutorException("x"), "version 4.7", new InvalidPathException("p ", "r"), "Invalid path",
            new CanceledExecutionException("x"), "Could not load workflow",
            new PermissionException(PermissionException.class.getName() + " no access"), "no access",
            new NoSuchElementException("gone"), "gone", new IOException(IOException.class.getName() + " broken"),
            "broken"};
        for (int i = 0; i < cases.length; i += 2) {
            final String message = m_service.handle((Throwable)cases[i]).orElseThrow();
            assertTrue(message.contains((String)cases[i + 1]) && !message.contains("Exception"), message);
        }
        // Errors that handle does not recognize, and an error without a message, give an empty
        // Optional.
        assertEquals(Optional.empty(), m_service.handle(new IllegalStateException("x")));
        assertEquals(Optional.empty(), m_service.handle(new EOFException()), "an error without a message");
    }

    @Test
    void addressGivesPlainConnection() throws Exception {
        final Duration t = Duration.ofSeconds(20);
        // This overload returns the connection itself, not an Optional; both timeouts are 20
        // seconds.
        final IServerConnection c = m_service.createKNIMEServerConnection(m_srv.restAddress(), USER, PASSWORD, t, t);
        assertEquals(List.of("/group/wf"), c.listWorkflows());
        assertEquals("127.0.0.1", c.getHost());
        run(c, "/group/wf");
        // The method reference creates its connection before assertThrows runs, so a wrong
        // password must not fail at creation. It fails only when listing, with
        // ListWorkflowFailedException.
        assertThrows(ListWorkflowFailedException.class,
            m_service.createKNIMEServerConnection(m_srv.restAddress(), USER, "wrong", t, t)::listWorkflows);
        // Text that is no URL, with null timeouts, still gives a connection, and its host reads
        // <unknown host>.
        assertEquals("<unknown host>", m_service.createKNIMEServerConnection("no address", USER, PASSWORD, null,
            null).getHost());
    }
}

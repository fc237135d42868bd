/*
 * Tests a backend that runs a server workflow as a remote job. Each test drives it through the
 * builder, loadWorkflow, input updates, execute and close, and checks the results partly through
 * the server's own REST API. Every test gets a fresh TestServer over a temporary repository, plus
 * two extra workflow folders written before the test runs: one whose workflow file declares inputs
 * "a" and "b", and one whose file is not JSON. The job id is read back from an HTML report and
 * probed with a plain HTTP GET, which shows whether close deleted the job under the chosen
 * retention policies. The tests load a workflow before they execute it or ask for its report, and
 * close each backend last.
 */
package com.talbetia.server.nodes.callworkflow;

import static com.talbetia.server.nodes.TestServer.PASSWORD;
import static com.talbetia.server.nodes.TestServer.USER;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;
import static org.knime.workflowservices.IWorkflowBackend.WorkflowState.EXECUTED;
import static org.knime.workflowservices.IWorkflowBackend.WorkflowState.IDLE;

import com.talbetia.enterprise.utility.PermissionException;
import com.talbetia.server.nodes.TestServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.json.Json;
import javax.json.JsonValue;
import javax.ws.rs.ServerErrorException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.dialog.ExternalNodeData;
import org.knime.core.util.report.ReportingConstants.RptOutputFormat;
import org.knime.workflowservices.IWorkflowBackend.ResourceContentType;
import org.knime.workflowservices.connection.IServerConnection.FailingJobRetentionPolicy;
import org.knime.workflowservices.connection.IServerConnection.SuccessfulJobRetentionPolicy;
import org.knime.workflowservices.connection.util.BackoffPolicy;
import org.knime.workflowservices.connection.util.BackoffPolicy.HTTP5xxException;

/** Calling a workflow of the server as a job. */
class RemoteWorkflowBackendTest {

    /**
     * Created anew before each test and closed after it, so no job or repository state carries
     * over between tests.
     */
    private TestServer m_srv;

    /**
     * Holds the files that are sent as input resources, apart from the repository the server
     * serves.
     */
    @TempDir
    Path m_tmp;

    @BeforeEach
    void start(@TempDir final Path repo) throws IOException {
        m_srv = new TestServer(repo);
        Files.createDirectories(repo.resolve("group/two"));
        // The server should see this workflow as declaring the two inputs "a" and "b"; the
        // warning, failure and resource-less cases use it.
        Files.writeString(repo.resolve("group/two/workflow.knime"), "{\"inputs\": {\"a\": {}, \"b\": {}}}");
        Files.createDirectories(repo.resolve("group/broken"));
        // Loading this workflow is expected to end in an HTTP 500, which the retry test relies on.
        Files.writeString(repo.resolve("group/broken/workflow.knime"), "not JSON");
    }

    @AfterEach
    void stop() {
        // JUnit runs this after every test, including failed ones, so the server is always shut
        // down.
        m_srv.close();
    }

    /**
     * Callers pass a wrong password here to exercise the authentication failure path.
     */
    private RemoteWorkflowBackend.Builder builder(final String workflow, final String password) {
        return RemoteWorkflowBackend
            .newBuilder(RemoteWorkflowBackend.Lookup.newLookup(m_srv.restAddress(), workflow, USER, password));
    }

    private RemoteWorkflowBackend loaded(final String workflow) throws Exception {
        final RemoteWorkflowBackend b = builder(workflow, PASSWORD).build();
        b.loadWorkflow();
        return b;
    }

    /**
     * Parsing both sides lets comparisons be structural: "{\"a\":1}" equals "{ \"a\" : 1 }"
     * because JSON objects compare as maps.
     */
    private static JsonValue json(final String text) {
        return Json.createReader(new StringReader(text)).readValue();
    }

    /**
     * Builds a one-entry input map keyed by the input node's name, whose data carries the parsed
     * JSON value.
     */
    private static Map<String, ExternalNodeData> in(final String name, final String value) {
        return Map.of(name, ExternalNodeData.builder(name).jsonValue(json(value)).build());
    }

    /** @return the job's id, as its report names it */
    private static String jobId(final RemoteWorkflowBackend b) throws Exception {
        final String report = new String(b.generateReport(RptOutputFormat.HTML), UTF_8);
        // The regex makes the split safe: "\S+" has no spaces, so "Report of job X as HTML" splits
        // into exactly six words.
        assertTrue(report.matches("Report of job \\S+ as HTML"), report);
        // Words 0 to 2 are "Report", "of", "job", so word 3 is the id.
        return report.split(" ")[3];
    }

    /**
     * Returns 200 while the job exists on the server and 404 once it has been deleted; the
     * response body is discarded.
     */
    private int jobStatus(final String id) throws Exception {
        final URI job = URI.create(m_srv.restAddress() + "/v4/jobs/" + id);
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(job)
            .header("Authorization", ConnectionServiceTest.BASIC).build(), BodyHandlers.discarding()).statusCode();
    }

    @Test
    void loadUpdateExecuteReportAndCloseDeletingTheJob() throws Exception {
        // Only failing jobs are kept, so a successful job should be gone after close.
        final RemoteWorkflowBackend b = builder(TestServer.WORKFLOW, PASSWORD)
            .failingJobRetentionPolicy(FailingJobRetentionPolicy.KEEP_FAILING_JOBS).build();
        b.loadWorkflow();
        assertEquals(json("{\"a\":1}"), b.getInputNodes().get("json-input").getJSONValue());
        // The updated value is what the following execute, given no inputs of its own, runs with;
        // outputs come back keyed by input node name.
        b.updateWorkflow(in("json-input", "{\"b\":2}"));
        assertEquals(EXECUTED, b.execute(Map.of()));
        assertEquals(json("{\"json-input\":{\"b\":2}}"), b.getOutputValues());
        // Inputs passed to execute take the place of the earlier updated value.
        assertEquals(EXECUTED, b.execute(in("json-input", "{\"c\":3}")));
        assertEquals(json("{\"json-input\":{\"c\":3}}"), b.getOutputValues());
        // A successful run without warnings leaves an empty message, not null.
        assertEquals("", b.getWorkflowMessage());
        final String id = jobId(b);
        assertEquals(200, jobStatus(id));
        b.close();
        assertEquals(404, jobStatus(id), "deleted as the policy for successful jobs asks for it");

        // This job is only loaded, never executed, and is still found after close because
        // successful jobs are kept as well.
        final RemoteWorkflowBackend kept = builder(TestServer.WORKFLOW, PASSWORD)
            .failingJobRetentionPolicy(FailingJobRetentionPolicy.KEEP_FAILING_JOBS)
            .successfulJobRetentionPolicy(SuccessfulJobRetentionPolicy.KEEP_SUCCESSFUL_JOBS).build();
        kept.loadWorkflow();
        final String keptId = jobId(kept);
        kept.close();
        assertEquals(200, jobStatus(keptId));
    }

    @Test
    void asynchronousExecutionPollsUntilTheJobIsDone() throws Exception {
        // With synchronous invocation off, execute must still return only once the job is done,
        // with the same output as the synchronous path.
        final RemoteWorkflowBackend b = builder(TestServer.WORKFLOW, PASSWORD).synchronousInvocation(false).build();
        b.loadWorkflow();
        assertEquals(EXECUTED, b.execute(in("json-input", "{\"d\":4}")));
        assertEquals(json("{\"json-input\":{\"d\":4}}"), b.getOutputValues());
        b.close();
    }

    @Test
    void workflowServiceSendsAndReturnsFileResources() throws Exception {
        final RemoteWorkflowBackend b = loaded(TestServer.WORKFLOW);
        final Map<String, ResourceContentType> types =
            Map.of("file-in", ResourceContentType.of("application/octet-stream"));
        assertEquals(types, b.getInputResourceDescription());
        assertEquals(types, b.getOutputResourceDescription());
        // Zero, 0xff, CR LF and "--" are bytes that any text decoding or line-ending conversion
        // would change, so the round trip checks that they pass through untouched.
        final byte[] bytes = {0, 1, (byte)0xff, '\r', '\n', '-', '-', 'x'};
        final Path file = Files.write(m_tmp.resolve("in.bin"), bytes);
        // The input resource is sent by file URI, and the workflow returns it as the output
        // resource of the same name.
        assertEquals(EXECUTED, b.executeAsWorkflowService(
            Map.of("file-in", ExternalNodeData.builder("file-in").resource(file.toUri()).build())));
        try (InputStream stream = b.openOutputResource("file-in")) {
            assertArrayEquals(bytes, stream.readAllBytes());
        }
        // Asking for an output resource the workflow does not declare is refused.
        assertThrows(IllegalArgumentException.class, () -> b.openOutputResource("other"));
        b.close();
        // Resource descriptions are read here without loadWorkflow, and this workflow declares
        // none, so both maps are empty.
        final RemoteWorkflowBackend none = builder("/group/two", PASSWORD).build();
        assertEquals(Map.of(), none.getInputResourceDescription());
        assertEquals(Map.of(), none.getOutputResourceDescription());
        none.close();
    }

    @Test
    void failingAndWarningJobsGiveStateAndMessageErrorsFirst() throws Exception {
        final RemoteWorkflowBackend b = builder("/group/two", PASSWORD)
            .failingJobRetentionPolicy(FailingJobRetentionPolicy.KEEP_FAILING_JOBS).build();
        b.loadWorkflow();
        // A "warn" input still ends EXECUTED; the message is prefixed with the input's name, as in
        // "a: careful".
        assertEquals(EXECUTED, b.execute(in("a", "{\"warn\":\"careful\"}")));
        assertEquals("a: careful", b.getWorkflowMessage());
        final Map<String, ExternalNodeData> both = new java.util.HashMap<>(in("a", "{\"warn\":\"careful\"}"));
        both.putAll(in("b", "{\"fail\":\"boom\"}"));
        // With one input failing, the state falls back to IDLE and the message holds only the
        // error, so a's warning is not reported.
        assertEquals(IDLE, b.execute(both));
        assertEquals("b: boom", b.getWorkflowMessage());
        // This replaces a's warning with a failure, so both inputs now fail.
        both.putAll(in("a", "{\"fail\":\"bad\"}"));
        assertEquals(IDLE, b.execute(both));
        // Both errors are reported, one per line, a's before b's.
        assertEquals("a: bad\nb: boom", b.getWorkflowMessage());
        final String id = jobId(b);
        b.close();
        // The last run failed, so KEEP_FAILING_JOBS keeps the job even though the backend is
        // closed.
        assertEquals(200, jobStatus(id), "a failed job is kept as its policy asks, though successful ones are deleted");
    }

    @Test
    void httpErrorsAreMappedAndOther5xxRetried() throws Exception {
        // A wrong password gives PermissionException, an unknown workflow path gives
        // NoSuchElementException, and an input name the workflow does not declare gives
        // InvalidSettingsException.
        assertThrows(PermissionException.class, builder(TestServer.WORKFLOW, "wrong").build()::loadWorkflow);
        assertThrows(NoSuchElementException.class, builder("/group/none", PASSWORD).build()::loadWorkflow);
        final RemoteWorkflowBackend b = loaded(TestServer.WORKFLOW);
        assertThrows(InvalidSettingsException.class, () -> b.execute(in("undeclared", "{}")));
        b.close();

        // The assertion message reads these arguments as three retries 100 ms apart, so at least 3
        // × 100 ms = 300 ms must pass before the failure surfaces.
        final RemoteWorkflowBackend broken =
            builder("/group/broken", PASSWORD).backoffPolicy(new BackoffPolicy(100, 1, 3)).build();
        final long start = System.nanoTime();
        final HTTP5xxException e = assertThrows(HTTP5xxException.class, broken::loadWorkflow);
        assertTrue(System.nanoTime() - start >= 300_000_000L, "three retries, 100 ms apart");
        // The 5xx exception carries the server's response as a ServerErrorException cause with
        // status 500.
        assertEquals(500, ((ServerErrorException)e.getCause()).getResponse().getStatus());
    }
}

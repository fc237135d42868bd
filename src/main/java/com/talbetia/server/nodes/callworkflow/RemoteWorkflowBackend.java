/*
 * Runs a workflow as a job on a remote server over REST. loadWorkflow creates the job. execute or
 * executeAsWorkflowService then posts the inputs as JSON or multipart and, in asynchronous mode,
 * polls until execution stops. Outputs, messages, resources and reports are read from the stored
 * job afterwards. Every request goes through call, which authorizes the shared WebClient, applies
 * the backoff policy, maps HTTP status codes to exceptions and closes the response. The current
 * job is the shared state: job-related methods need loadWorkflow to have run first, and close
 * deletes the job according to the retention policies before closing the client.
 */
package com.talbetia.server.nodes.callworkflow;

import com.talbetia.enterprise.client.rest.RestAuthenticator;
import com.talbetia.enterprise.server.rest.api.Util;
import com.talbetia.enterprise.server.rest.api.v4.jobs.ent.WorkflowJob;
import com.talbetia.enterprise.server.rest.client.AbstractClient;
import com.talbetia.enterprise.server.rest.client.ClientTypeHeaderInterceptor;
import com.talbetia.enterprise.server.rest.providers.json.GenericJSONSerializer;
import com.talbetia.enterprise.server.rest.providers.json.MasonDeserializer;
import com.talbetia.enterprise.utility.NodeMsg;
import com.talbetia.enterprise.utility.PermissionException;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.concurrent.Callable;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.json.JsonException;
import javax.json.JsonObject;
import javax.json.JsonValue;
import javax.ws.rs.ServerErrorException;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.cxf.jaxrs.client.WebClient;
import org.apache.cxf.jaxrs.ext.multipart.Attachment;
import org.apache.cxf.jaxrs.ext.multipart.AttachmentBuilder;
import org.apache.cxf.jaxrs.ext.multipart.ContentDisposition;
import org.apache.cxf.jaxrs.ext.multipart.MultipartBody;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.dialog.ExternalNodeData;
import org.knime.core.node.util.CheckUtils;
import org.knime.core.util.ThreadLocalHTTPAuthenticator;
import org.knime.core.util.URIUtil;
import org.knime.core.util.report.ReportingConstants;
import org.knime.workflowservices.IWorkflowBackend;
import org.knime.workflowservices.connection.IServerConnection;
import org.knime.workflowservices.connection.util.BackoffPolicy;

/**
 * Remote workflow backend implementation using REST to delegate the node-execution to a remote KNIME Server.
 *
 */
public final class RemoteWorkflowBackend implements IWorkflowBackend {
    /**
     * Maximum timeout for workflow execution (used when usersetting is "ZERO" - infinite).
     */
    private static final long MAX_TIMEOUT = 100L * 24L * 60L * 60L * 1000L; // 100 days

    private static final String JOBS_LOCATION = "/v4/jobs/{jobId}";

    private static final String RESOURCE_LOCATION = "/output-resources/{resourceId}";

    private static final String OPEN_API_LOCATION = "/v4/repository/{workflowName}:openapi";

    private static final String JOB_LOCATION = "/v4/repository/{path:[^:]*}:jobs";

    private static final String REPORT_LOCATION = "/v4/jobs/{uuid}/report";

    /**
     * Lowercase message fragments. When a 500 or 504 body contains any of them after lowercasing,
     * checkResponse reports an InvalidSettingsException instead of a ServerErrorException, so the
     * failure is not treated as a 5xx server error by call.
     */
    private static final String[] ERROR_MESSAGES = { "does not have an input resource",
        "does not have an input resource", "job wasn't loaded within", "valid parameter names" };

    /**
     * Polling schedule used by delay. Each row is {upper bound of elapsed milliseconds, sleep
     * milliseconds}, and the first row whose bound exceeds the elapsed time wins. The
     * Long.MAX_VALUE row catches every later elapsed time, so polling settles at one request every
     * 20000 ms.
     */
    private static final long[][] WAIT_MAP =
        { { 1000L, 100L }, { 30000L, 500L }, { 120000L, 1000L }, { 3600000L, 5000L }, { Long.MAX_VALUE, 20000L } };

    /**
     * Header name and key bytes, passed together to the ClientTypeHeaderInterceptor that the
     * Builder constructor creates and every client registers as an outbound interceptor.
     */
    private static final String KNIME_KEY_HEADER = "Workflow01";

    private static final byte[] KNIME_KEY_DECODED = Base64.getDecoder().decode("8GuBLIlsOZZ7+LETHZoJ9g==");

    /**
     * One client is shared by all requests. Each request starts from back(true), which returns the
     * client to its base address so that paths from an earlier request do not pile up.
     */
    private final WebClient m_webClient;

    private final RestAuthenticator m_authenticator;

    private final String m_workflowPath;

    /**
     * When false, execution requests send async=true and getWorkflowState polls until the job
     * leaves EXECUTING.
     */
    private final boolean m_synchronousInvocation;

    /**
     * Sent as the timeout query parameter when the job is created. The Builder has already mapped
     * a zero load timeout to MAX_TIMEOUT.
     */
    private final long m_effectiveLoadTimeoutMillis;

    private final IServerConnection.FailingJobRetentionPolicy m_failingJobRetentionPolicy;

    private final IServerConnection.SuccessfulJobRetentionPolicy m_successfulJobRetentionPolicy;

    private BackoffPolicy m_backoffPolicy = BackoffPolicy.DEFAULT_BACKOFF_POLICY;

    /**
     * OpenAPI description of the workflow, fetched on first need and shared by the input and
     * output resource descriptions.
     */
    private Optional<JsonObject> m_openApiResponse = Optional.empty();

    /**
     * Null until loadWorkflow creates the job. It is replaced with the latest server state after
     * each execution and cleared when close deletes the job.
     */
    private WorkflowJob m_currentJob;


    /**
     * Convenience method to get the builder with host and workflow. Must not be {@code null}.
     *
     * @param lookup parameters to look up the workflow. Must not be {@code null}.
     * @return builder to build the backend
     */
    public static Builder newBuilder(final Lookup lookup) {
        return new Builder(lookup);
    }

    /**
     * Copies the builder's settings. The initializer of m_backoffPolicy is overwritten here with
     * the builder's policy, whose own default is the same value.
     */
    private RemoteWorkflowBackend(final Builder builder) {
        m_webClient = builder.m_webClient;
        m_authenticator = builder.m_authenticator;
        m_synchronousInvocation = builder.m_synchronousInvocation;
        m_backoffPolicy = builder.m_backoffPolicy;

        m_workflowPath = builder.m_lookup.m_workflow;
        m_effectiveLoadTimeoutMillis = builder.m_effectiveLoadTimeoutMillis;
        m_successfulJobRetentionPolicy = builder.m_successfulJobRetentionPolicy;
        m_failingJobRetentionPolicy = builder.m_failingJobRetentionPolicy;
        m_currentJob = null;

    }

    /**
     * Wraps each input parameter of the current job into an ExternalNodeData carrying its JSON
     * value, keyed by parameter name in the job's iteration order. Any failure, including a
     * missing job, is rethrown as a RuntimeException.
     */
    @Override
    public Map<String, ExternalNodeData> getInputNodes() {
        try {
            Map<String, ExternalNodeData> input = new LinkedHashMap<>();
            for (Map.Entry<String, JsonValue> e : getCurrentJob().getInputParameters().entrySet()) {
                input.put(e.getKey(), ExternalNodeData.builder(e.getKey()).jsonValue(e.getValue()).build());
            }
            return input;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Creates the server job only while none is held, so repeated calls do nothing. A fresh job is
     * created only after close has cleared m_currentJob.
     */
    @Override
    public void loadWorkflow() throws Exception {
        if (ObjectUtils.isEmpty(m_currentJob)) {
            m_currentJob = createJob();
            NodeLogger.getLogger(getClass()).info(String.format("Successfully created the job %s.", m_currentJob.getId()));
        }
    }

    /**
     * Guard used by the job-dependent methods. ObjectUtils.isEmpty acts as a null check for this
     * type, so a missing job raises IllegalStateException.
     */
    private WorkflowJob getCurrentJob( ) {
        if (ObjectUtils.isEmpty(m_currentJob)) {
            throw new IllegalStateException("Workflow Job doesn't exist, load workflow is required");
        }
        return m_currentJob;
    }

    /**
     * Sends a copy of the current job with the new JSON inputs via PUT and ignores the response
     * body. m_currentJob itself keeps its earlier inputs. Entries without a JSON value are dropped
     * by extractJsonInputs.
     */
    @Override
    public void updateWorkflow(final Map<String, ExternalNodeData> input) throws Exception {
        final WorkflowJob updatedJob =
            WorkflowJob.builder(getCurrentJob()).setInputParameters(extractJsonInputs(input)).build();
        NodeLogger.getLogger(getClass()).debug(String.format("Updating the job %s with the input parameters %s.",updatedJob.getId(), input));
        call(() -> m_webClient.back(true).path(JOBS_LOCATION, updatedJob.getId()).put(updatedJob),
        response -> null);
    }

    /**
     * POSTs with no body to the repository jobs endpoint of the resolved workflow path, passing
     * the effective load timeout in milliseconds. It reads the created job from the response.
     */
    private WorkflowJob createJob() throws Exception {
        NodeLogger.getLogger(getClass()).debug(String.format("Creating a job for the workflow %s.",m_workflowPath));
        return call(() -> m_webClient.back(true).path(JOB_LOCATION, resolveWorkflowPath())//
            .query("timeout", m_effectiveLoadTimeoutMillis)//
            .post(null), //
            response -> response.readEntity(WorkflowJob.class));
    }


    /**
     * Percent-encodes and normalizes the workflow path for use in the URL. If URIUtil cannot build
     * a URI, the raw path is used instead.
     */
    private String resolveWorkflowPath() {
        Optional<URI> uri = URIUtil.createEncodedURI(m_workflowPath);
        return uri.map(URI::normalize).map(URI::toString).orElseGet(() -> m_workflowPath);
    }

    /**
     * GETs the OpenAPI description for the workflow path. OpenApiUtil converts it to a JsonObject
     * while the response is still open.
     */
    private JsonObject getOpenApiWorkflowDescription() throws Exception {
        return call(() -> m_webClient.back(true).path(OPEN_API_LOCATION, m_workflowPath).get(),
            response -> OpenApiUtil.asJsonObject(response));
    }

    /**
     * Keeps only entries whose ExternalNodeData carries a JSON value, so an entry holding only a
     * resource is skipped. The result is a HashMap, so the input order is not kept.
     */
    private static Map<String, JsonValue> extractJsonInputs(final Map<String, ExternalNodeData> input) {
        Map<String, JsonValue> inputParams = new HashMap<>();
        for (Map.Entry<String, ExternalNodeData> e : input.entrySet()) {
            if (e.getValue().getJSONValue() != null) {
                inputParams.put(e.getKey(), e.getValue().getJSONValue());
            }
        }
        return inputParams;
    }

    /**
     * Outputs of the job as last read from the server, so after execute they reflect the final
     * polled state.
     */
    @Override
    public Map<String, JsonValue> getOutputValues() {
        return getCurrentJob().getOutputValues();
    }

    /**
     * A failed fetch leaves the cache empty, so the next call fetches again. Only a successful
     * response is kept, and getOutputResourceDescription reuses it. Parsing errors from
     * OpenApiUtil also become InvalidSettingsException.
     */
    @Override
    public Map<String, ResourceContentType> getInputResourceDescription() throws InvalidSettingsException {
        if (!m_openApiResponse.isPresent()) {
            try {
                m_openApiResponse = Optional.of(getOpenApiWorkflowDescription());
            } catch (Exception e) {
                throw new InvalidSettingsException(e.getMessage(), e);
            }
        }
        try {
            return OpenApiUtil.extractInputsContentType(m_openApiResponse.get());
        } catch (IllegalArgumentException | JsonException | NoSuchElementException e) {
            throw new InvalidSettingsException(e.getMessage(), e);
        }
    }

    /**
     * Shares the cached OpenAPI response with getInputResourceDescription, so whichever of the two
     * runs first performs the fetch.
     */
    @Override
    public Map<String, ResourceContentType> getOutputResourceDescription() throws InvalidSettingsException {
        if (!m_openApiResponse.isPresent()) {
            try {
                m_openApiResponse = Optional.of(getOpenApiWorkflowDescription());
            } catch (Exception e) {
                throw new InvalidSettingsException(e.getMessage(), e);
            }
        }
        try {
            return OpenApiUtil.extractOutputsContentType(m_openApiResponse.get());
        } catch (IllegalArgumentException | JsonException | NoSuchElementException e) {
            throw new InvalidSettingsException(e.getMessage(), e);
        }
    }

    /**
     * An unknown name fails with IllegalArgumentException before any request is sent. The returned
     * stream keeps the HTTP response open and closes it on close, so the caller must close the
     * stream. Other failures are logged and rethrown as IOException.
     */
    @Override
    public InputStream openOutputResource(final String name) throws IOException, IllegalArgumentException {
        final WorkflowJob workflowJob = getCurrentJob();
        CheckUtils.checkArgument(workflowJob.getOutputResources().containsKey(name),
            String.format("The %s doesn't exist as output resource", name));
        NodeLogger.getLogger(getClass()).debug(String.format("Fetching the result from the job %s",workflowJob.getId()));
        try {
            return call(
                () -> m_webClient.back(true).path(JOBS_LOCATION, workflowJob.getId()).path(RESOURCE_LOCATION, name)
                    .get(),
                RemoteWorkflowBackend::convertToStream, true);
        } catch (Exception e) {
            NodeLogger.getLogger(getClass()).error(String.format("Error when opening the output resource %s. Error message is: %s.",name,e.getMessage()));
            throw new IOException(e.getMessage(), e);
        }
    }


    /**
     * Wraps the entity stream so that closing it also closes the Response; until then the response
     * stays open.
     */
    private static InputStream convertToStream(final Response response) {
        return new FilterInputStream(response.readEntity(InputStream.class)) {
            @Override
            public void close() throws IOException {
                super.close();
                response.close();
            }
        };
    }

    /**
     * Unwraps an UndeclaredThrowableException to its root cause, so callers see the original
     * exception.
     */
    @Override
    public WorkflowState execute(final Map<String, ExternalNodeData> input) throws Exception {
        try {
            final Map<String, JsonValue> jsonBody = extractJsonInputs(input);
            final WorkflowJob currentJob = executeJob(jsonBody);
            return getWorkflowState(currentJob);
        } catch (final UndeclaredThrowableException ex) {
            NodeLogger.getLogger(getClass()).error(String.format("Error when executing the job %s. Error message is: %s.",m_currentJob.getId(),ex.getMessage()));
            throw (Exception)ExceptionUtils.getRootCause(ex);
        }
    }

    /**
     * In synchronous mode the loop is skipped and the posted job's state is final. Otherwise each
     * pass fetches the job first and then sleeps, so the first poll follows at once. Any final
     * state other than EXECUTION_FINISHED maps to IDLE. The last fetched job replaces
     * m_currentJob.
     */
    private WorkflowState getWorkflowState(final WorkflowJob workflowJob) throws Exception {
        WorkflowJob currentJob = workflowJob;
        final long startTime = System.currentTimeMillis();
        com.talbetia.enterprise.utility.WorkflowState state = currentJob.getState();
        while (!m_synchronousInvocation && com.talbetia.enterprise.utility.WorkflowState.EXECUTING == state) {
            currentJob = getApiJob();
            state = currentJob.getState();
            delay(startTime);
        }
        m_currentJob = currentJob;
        if (state == com.talbetia.enterprise.utility.WorkflowState.EXECUTION_FINISHED) {
            return WorkflowState.EXECUTED;
        } else {
            return WorkflowState.IDLE;
        }
    }

    /**
     * Same flow as execute, but the inputs go out as multipart file attachments; an empty input
     * map yields a null body.
     */
    @Override
    public WorkflowState executeAsWorkflowService(final Map<String, ExternalNodeData> input) throws Exception {
        try {
            final MultipartBody multipartBody = buildMultipart(input);
            final WorkflowJob currentJob = executeJob(multipartBody);
            return getWorkflowState(currentJob);
        } catch (final UndeclaredThrowableException ex) {
            NodeLogger.getLogger(getClass()).error(String.format("Error when executing the job %s. Error message is: %s.",m_currentJob.getId(),ex.getMessage()));
            throw (Exception)ExceptionUtils.getRootCause(ex);
        }
    }

    /**
     * Reads the current state of the held job; the polling loop in getWorkflowState uses it.
     */
    private WorkflowJob getApiJob() throws Exception {
        return call(() -> m_webClient.back(true).path(JOBS_LOCATION, m_currentJob.getId()).get(),
            response -> response.readEntity(WorkflowJob.class));
    }

    /**
     * Example: 45000 ms after start, the first bound above the elapsed time is 120000, so the
     * thread sleeps 1000 ms. At 500 ms it sleeps 100 ms.
     */
    private static void delay(final long startTime) throws InterruptedException {
        long delay = -1;
        final long timeSinceStartMS = System.currentTimeMillis() - startTime;
        for (int i = 0; i < WAIT_MAP.length; i++) {
            if (timeSinceStartMS < WAIT_MAP[i][0]) {
                delay = WAIT_MAP[i][1];
                break;
            }
        }
        Thread.sleep(delay);
    }

    /**
     * The 605 s receive timeout bounds a synchronous request. If the failure's direct cause is a
     * SocketTimeoutException, the job's execution is cancelled and an InvalidSettingsException
     * suggests a longer invocation setting. Other failures propagate unchanged.
     */
    private WorkflowJob executeJob(final Map<String, JsonValue> body) throws Exception {
        NodeLogger.getLogger(getClass()).debug(String.format("Executing the job %s with JSON request body",m_currentJob.getId()));
        try {
            return call(() -> {
                AbstractClient.setReceiveTimeout(m_webClient, Duration.ofSeconds(605));
                return m_webClient.back(true).path(JOBS_LOCATION, m_currentJob.getId())//
                    .replaceQueryParam("async", !m_synchronousInvocation)//
                    .post(body);
            }, response -> response.readEntity(WorkflowJob.class));
        } catch (Exception e) {
            final Throwable cause = e.getCause();
            if (cause instanceof SocketTimeoutException) {
                cancelJob();
                throw new InvalidSettingsException(
                    "Invoking the workflow timed out. Try changing the  invocation settings to 'Long Duration' if it frequently reoccurs",
                    e);
            } else {
                throw e;
            }
        }
    }

    /**
     * Multipart variant of the JSON executeJob with the same timeout handling. It sets the client
     * content type to multipart/form-data before posting.
     */
    private WorkflowJob executeJob(final MultipartBody body) throws Exception {
        NodeLogger.getLogger(getClass()).debug(String.format("Executing the job %s with multipart request body",m_currentJob.getId()));
        try {
            return call(() -> {
                AbstractClient.setReceiveTimeout(m_webClient, Duration.ofSeconds(605));
                m_webClient.type("multipart/form-data");
                return m_webClient.back(true).path(JOBS_LOCATION, m_currentJob.getId())//
                    .query("async", !m_synchronousInvocation)//
                    .post(body);
            }, response -> response.readEntity(WorkflowJob.class));
        } catch (Exception e) {
            final Throwable cause = e.getCause();
            if (cause instanceof SocketTimeoutException) {
                cancelJob();
                throw new InvalidSettingsException(
                    "Invoking the workflow timed out. Try changing the  invocation settings to 'Long Duration' if it frequently reoccurs",
                    e);
            } else {
                throw e;
            }
        }
    }

    /**
     * Sends DELETE to the job's /execution subresource, unlike deleteJob, which deletes the job
     * itself.
     */
    private void cancelJob() throws Exception {
        NodeLogger.getLogger(getClass()).debug(String.format("Canceling the job %s",m_currentJob.getId()));
        call(() -> m_webClient.back(true).path(JOBS_LOCATION, m_currentJob.getId()).path("/execution").delete(), 
                response -> null);
    }

    /**
     * Form that closes the response once the mapper has run.
     */
    private <T> T call(final Callable<Response> task, final ResponseMapperFunction<Response, T> mapper)
        throws Exception {
        return call(task, mapper, false);
    }

    /**
     * Authorizes the client once per call, before any retry. Each attempt runs the task with HTTP
     * authentication popups suppressed, checks the status and maps the response. A
     * ServerErrorException in the 5xx family is rethrown as BackoffPolicy.HTTP5xxException, which
     * the log message marks as retried; any other one is logged and rethrown. sneakyThrow lets
     * checked exceptions leave the lambda unwrapped.
     */
    private <T> T call(final Callable<Response> task, final ResponseMapperFunction<Response, T> mapper,
        final boolean keepResponseOpen) throws Exception {
        if (ObjectUtils.isNotEmpty(m_authenticator)) {
            m_authenticator.authorizeClient(m_webClient);
        }
        return BackoffPolicy.doWithBackoff(m_backoffPolicy, () -> {
            try {
                Response response = null;
                boolean mapped = false;
                try (ThreadLocalHTTPAuthenticator.AuthenticationCloseable closeable =
                    ThreadLocalHTTPAuthenticator.suppressAuthenticationPopups()) {
                    response = task.call();
                    checkResponse(response);
                    final T result = mapper.apply(response);
                    mapped = true;
                    return result;
                } catch (ServerErrorException e) {
                    if (e.getResponse().getStatusInfo().getFamily() == Response.Status.Family.SERVER_ERROR) {
                        NodeLogger.getLogger(getClass()).debug(String.format("Server error with status code %s which causes retry to the endpoint %s.", e.getResponse().getStatus(),m_webClient.getCurrentURI().toString()));
                        throw new BackoffPolicy.HTTP5xxException(e);
                    } else {
                        NodeLogger.getLogger(getClass()).warn(String.format("Server error with status code %s from the endpoint %s. Error message is: %s",e.getResponse().getStatus(),m_webClient.getCurrentURI().toString(),e.getMessage()));
                        throw e;
                    }
                } finally {
                    // The response is closed only after the mapper has run, so mappers must read
                    // the whole entity. Only openOutputResource passes keepResponseOpen; there the
                    // stream from convertToStream owns the response once it is mapped.
                    if (response != null && !(keepResponseOpen && mapped)) {
                        response.close();
                    }
                }
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        });
    }

    /**
     * 401 and 403 give PermissionException and 404 gives NoSuchElementException. 500 and 504 give
     * InvalidSettingsException for a known message and ServerErrorException otherwise. Any other
     * status of 300 or above gives an IOException carrying the body or, if the body is empty, the
     * reason phrase. Statuses below 300 pass.
     */
    private void checkResponse(final Response response)
        throws NoSuchElementException, PermissionException, IOException, InvalidSettingsException {
        // The URI is used only in error messages.
        String uri = ObjectUtils.isEmpty(m_webClient) ? "" : m_webClient.getCurrentURI().toString();
        int statusCode = response.getStatus();
        switch (statusCode) {
            case HttpURLConnection.HTTP_UNAUTHORIZED:
            case HttpURLConnection.HTTP_FORBIDDEN:
                throw new PermissionException(String.format("User doesn't have permissions to access the resource %s", uri));
            case HttpURLConnection.HTTP_NOT_FOUND:
                throw new NoSuchElementException(String.format("The respource %s doesn't exist", uri));
            case HttpURLConnection.HTTP_INTERNAL_ERROR:
            case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                String errorMessage = response.readEntity(String.class);
                if (isExceptionalErrorMessage(errorMessage)) {
                    throw new InvalidSettingsException(errorMessage);
                } else {
                    throw new ServerErrorException(statusCode);
                }
            default:
                if (response.getStatus() >= 300) {
                    NodeLogger.getLogger(getClass()).warn(String.format("Endpoint %s returned status code %s", uri,response.getStatus()));
                    String responseBody = response.readEntity(String.class);
                    throw new IOException(StringUtils.isEmpty(responseBody) ? response.getStatusInfo().getReasonPhrase() : responseBody);
                }
        }
    }

    /**
     * Matching ignores the message's case, because it is lowercased and every fragment is
     * lowercase.
     */
    private static boolean isExceptionalErrorMessage(final String errorMessage) {
        return StringUtils.containsAny(errorMessage.toLowerCase(), ERROR_MESSAGES);
    }

    /**
     * Builds a multipart body.
     *
     * @return the {@link MultipartBody} originating from this inputs/outputs object.
     */
    public static MultipartBody buildMultipart(final Map<String, ExternalNodeData> ioResources) {
        // An empty map yields null rather than an empty multipart body.
        if (ioResources.isEmpty()) {
            return null;
        }

        final List<Attachment> attachments = new ArrayList<>();
        // One attachment per value, in the map's value order. Each is named by the node ID and
        // backed by the file its resource points to.
        ioResources.values().forEach(io -> {
            String disposition = String.format("form-data; name=%s", io.getID());
            try {
                // Converts the entrySet into Attachment list with id=input/output id, type=application/octet-stream
                // and disposition = "form-data; name={input/output id}"
                attachments.add(new AttachmentBuilder().id(io.getID())//
                    .mediaType(MediaType.APPLICATION_OCTET_STREAM)//
                    .contentDisposition(new ContentDisposition(disposition))//
                    .dataHandler(//
                        new DataHandler(new FileDataSource(new File(io.getResource()))))//
                    .build());
            } catch (Exception e) {
                NodeLogger.getLogger(RemoteWorkflowBackend.class).error(String.format("Error when building the multipart body for the input/ouptut %s. Error message is: %s.", ioResources.toString(), e.getMessage()));
                // Rethrows the original exception unchecked, which ends the forEach and the whole
                // build.
                ExceptionUtils.rethrow(e);
            }
        });
        return new MultipartBody(attachments);
    }

    /**
     * Joins error messages as "node: message" lines, so two errors give "A: x\nB: y". Warnings are
     * returned only when there is no error, and an empty string when there is neither. Messages of
     * other types are ignored. It reads m_currentJob directly.
     */
    @Override
    public String getWorkflowMessage() {
        StringBuilder errors = new StringBuilder();
        StringBuilder warnings = new StringBuilder();
        for (NodeMsg msg : m_currentJob.getNodeMessages()) {
            if (msg.getMessageType() == NodeMsg.MsgType.ERROR) {
                if (errors.length() > 0) {
                    errors.append('\n');
                }
                errors.append(msg.getNode()).append(": ").append(msg.getMessage());
            } else if (msg.getMessageType() == NodeMsg.MsgType.WARNING) {
                if (warnings.length() > 0) {
                    warnings.append('\n');
                }
                warnings.append(msg.getNode()).append(": ").append(msg.getMessage());
            }
        }
        return errors.length() > 0 ? errors.toString() : warnings.toString();
    }

    /**
     * Every failure becomes a ReportGenerationException. An UndeclaredThrowableException is first
     * unwrapped to its root cause, so the message names the underlying error.
     */
    @Override
    public byte[] generateReport(final ReportingConstants.RptOutputFormat format) throws ReportGenerationException {
        try {
            return getReport(format);
        } catch (final UndeclaredThrowableException ex) {
            final Exception rootCause = (Exception)ExceptionUtils.getRootCause(ex);
            throw new ReportGenerationException("Unable to generate report: " + rootCause.getMessage(), rootCause);
        } catch (final Exception ex) {
            throw new ReportGenerationException("Unable to generate report: " + ex.getMessage(), ex);
        }
    }

    /**
     * The client's receive timeout of 125 s is 5 s above the 120000 ms timeout sent as a query
     * parameter. The report body is read fully as bytes before call closes the response.
     */
    private byte[] getReport(final ReportingConstants.RptOutputFormat format) throws Exception {
        NodeLogger.getLogger(getClass()).debug(String.format("Fetching the report %s for the job %s",format.toString(),m_currentJob.getId()));
        return call(() -> {
            AbstractClient.setReceiveTimeout(m_webClient, Duration.ofSeconds(125));
            m_webClient.type("*/*");
            return m_webClient.back(true).path(REPORT_LOCATION, m_currentJob.getId())//
                .query("format", format.toString())//
                .query("timeout", 120000)//
                .get();
        }, response -> response.readEntity(byte[].class));
    }

    @Override
    public void close() throws Exception {
        // The job is deleted when the policy for its final state asks for it: a job that finished
        // executing counts as successful, any other as failing. The web client is closed in every
        // case.
        try {
            // m_currentJob is cleared only after the delete succeeds. If deleteJob throws, the
            // exception propagates after the client has been closed.
            if (ObjectUtils.isNotEmpty(m_currentJob) && (m_currentJob.getState() == com.talbetia.enterprise.utility.WorkflowState.EXECUTION_FINISHED
                ? m_successfulJobRetentionPolicy == IServerConnection.SuccessfulJobRetentionPolicy.DELETE_SUCCESSFUL_JOBS
                : m_failingJobRetentionPolicy == IServerConnection.FailingJobRetentionPolicy.DELETE_FAILING_JOBS)) {
                deleteJob();
                m_currentJob = null;
            }
        } finally {
            m_webClient.close();
        }
    }

    /**
     * DELETE on the job resource itself; only close uses it.
     */
    private void deleteJob() throws Exception {
        NodeLogger.getLogger(getClass()).debug(String.format("Deleting the job %s",m_currentJob.getId()));
        call(() -> m_webClient.back(true).path(JOBS_LOCATION, m_currentJob.getId()).delete(), response -> null);
    }

    /**
     * Rethrows the given throwable without having to declare it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The cast is unchecked and erased, so the throwable leaves as it is, checked or not. The
        // declared RuntimeException return type only lets callers write throw sneakyThrow(t).
        throw (T)thrown;
    }

    /**
     * A function that may throw an {@link IOException}.
     *
     * @param <T> the function's parameter type
     * @param <R> the function's return type
     */
    @FunctionalInterface
    static interface ResponseMapperFunction<T, R> {
        /**
         * Applies this function to the given argument.
         *
         * @param in the function argument
         * @return the function result
         */
        public R apply(T in) throws IOException;

    }

    /**
     * Builder for {@link RemoteWorkflowBackend}.
     */
    public static final class Builder {
       private WebClient m_webClient;

       private Lookup m_lookup;

       /**
        * Requests are synchronous unless synchronousInvocation(false) is set.
        */
       private boolean m_synchronousInvocation = true;

       private BackoffPolicy m_backoffPolicy = BackoffPolicy.DEFAULT_BACKOFF_POLICY;

       private Duration m_loadTimeout = AbstractClient.DEFAULT_TIMEOUT;

       private Duration m_readTimeout = AbstractClient.DEFAULT_TIMEOUT;

       private Duration m_connectTimeout = AbstractClient.DEFAULT_TIMEOUT;

       /**
        * Recomputed from m_loadTimeout in build.
        */
       private long m_effectiveLoadTimeoutMillis = AbstractClient.DEFAULT_TIMEOUT.toMillis();

       private RestAuthenticator m_authenticator;

       /**
        * Static, so it is shared by every Builder and every client built later, and it holds the
        * interceptor from the Builder constructed last.
        */
       private static ClientTypeHeaderInterceptor m_interceptor;

       /**
        * Both retention policies default to deleting the job.
        */
       private IServerConnection.FailingJobRetentionPolicy m_failingJobRetentionPolicy = IServerConnection.FailingJobRetentionPolicy.DELETE_FAILING_JOBS;

       private IServerConnection.SuccessfulJobRetentionPolicy m_successfulJobRetentionPolicy = IServerConnection.SuccessfulJobRetentionPolicy.DELETE_SUCCESSFUL_JOBS;

        /**
         * Set whether the backend should place synchronous requests to the server or asynchronous ones and periodically
         * poll for the workflow results. Defaults to synchronous requests.
         *
         * @param synchronousInvocation
         * @return this builder
         */
        public Builder synchronousInvocation(final boolean synchronousInvocation) {
            m_synchronousInvocation = synchronousInvocation;
            return this;
        }

        /**
         * Sets an optional REST authenticator.
         *
         * @param restAuthenticator
         * @return this builder
         */
        public Builder authenticator(final RestAuthenticator restAuthenticator) {
            m_authenticator = restAuthenticator;
            return this;
        }

        /**
         * Sets an optional backoff policy.
         *
         * @param backoffPolicy
         * @return this builder
         */
        public Builder backoffPolicy(final BackoffPolicy backoffPolicy) {
            m_backoffPolicy = backoffPolicy;
            return this;
        }

        /**
         * Sets a connection timeout for the client.
         *
         * @param timeout
         * @return this builder
         */
        public Builder connectTimeout(final Duration timeout) {
            m_connectTimeout = timeout;
            return this;
        }

        /**
         * Sets a timeout for loading a workflow.
         *
         * @param timeout
         * @return this builder
         */
        public Builder loadTimeout(final Duration timeout) {
            m_loadTimeout = timeout;
            return this;
        }

        /**
         * Sets a read timeout for the client.
         *
         * @param timeout
         * @return this builder
         */
        public Builder readTimeout(final Duration timeout) {
            m_readTimeout = timeout;
            return this;
        }

        /**
         * Sets a policy how to treat failing jobs (due to e.g. workflow execution errors, misconfiguration) on KNIME
         * Server.
         *
         * @param failingPolicy
         * @return this builder
         */
        public Builder failingJobRetentionPolicy(final IServerConnection.FailingJobRetentionPolicy failingPolicy) {
            m_failingJobRetentionPolicy = failingPolicy;
            return this;
        }

        /**
         * Sets a policy how to treat successful jobs on KNIME Server.
         *
         * @param successfulPolicy
         * @return this builder
         */
        public Builder successfulJobRetentionPolicy(final IServerConnection.SuccessfulJobRetentionPolicy successfulPolicy) {
            m_successfulJobRetentionPolicy = successfulPolicy;
            return this;
        }

        /**
         * Creates the interceptor from the host URI. A malformed host only logs a warning and
         * leaves m_interceptor as it was.
         */
        private Builder(final Lookup lookup) {
            m_lookup = lookup;
            try {
                m_interceptor = new ClientTypeHeaderInterceptor(new URI(lookup.m_hostAndPort), KNIME_KEY_HEADER,
                    KNIME_KEY_DECODED);
            } catch (URISyntaxException e) {
                NodeLogger.getLogger(getClass()).warn(String.format("Can't create a URI for the host %s",lookup.m_hostAndPort), e);
            }

        }

        /**
         * Builds the backend.
         *
         * @return backend
         */
        public RemoteWorkflowBackend build() {
            // A load timeout of zero seconds means no limit and becomes MAX_TIMEOUT (100 days).
            // Otherwise its milliseconds are used, e.g. 60 s gives 60000.
            m_effectiveLoadTimeoutMillis =
                (m_loadTimeout.getSeconds() == 0L) ? MAX_TIMEOUT : m_loadTimeout.toMillis();
            // With an authenticator, the client carries no credentials and call authorizes it per
            // request. Without one, the Lookup's username and password go into a Basic header.
            if (ObjectUtils.isNotEmpty(m_authenticator)) {
                m_webClient = createClient(m_lookup, m_loadTimeout, m_readTimeout, m_connectTimeout);
            } else {
                m_webClient = createBasicAuthClient(m_lookup, m_loadTimeout, m_readTimeout, m_connectTimeout);
            }
            return new RemoteWorkflowBackend(this);
        }

        /**
         * Adds a fixed Basic Authorization header built from the UTF-8 Base64 encoding of
         * "username:password".
         */
        private static WebClient createBasicAuthClient(final Lookup lookup, final Duration loadTimeout,
            final Duration readTimeout, final Duration connectTimeout) {
            final WebClient client = createClient(lookup, loadTimeout, readTimeout, connectTimeout);
            final String encoding =
                Base64.getEncoder().encodeToString(String.format("%s:%s", lookup.m_username, lookup.m_password).getBytes(StandardCharsets.UTF_8));
            client.header(HttpHeaders.AUTHORIZATION, "Basic " + encoding);
            return client;
        }

        private static WebClient createClient(final Lookup lookup, final Duration loadTimeout,
            final Duration readTimeout, final Duration connectTimeout) {
            // Registers the JSON deserializer and serializer as providers for request and response
            // bodies.
            final WebClient client = WebClient.create(lookup.m_hostAndPort,
                Arrays.asList(new MasonDeserializer(), new GenericJSONSerializer(true)));
            // The read timeout covers both loading and reading: a read timeout of 30 s and a load
            // timeout of 60 s give 90000 ms. A zero load timeout gives MAX_TIMEOUT instead.
            long loadProxyTimeoutMillis =
                (loadTimeout.getSeconds() == 0L) ? MAX_TIMEOUT : readTimeout.toMillis() + loadTimeout.toMillis();
            Util.setReadTimeoutOnClient(client, Duration.ofMillis(loadProxyTimeoutMillis));
            Util.setConnectionTimeoutOnClient(client, connectTimeout);
            Util.configureSSLOnClient(client);
            WebClient.getConfig(client).getOutInterceptors().add(m_interceptor);
            client.header("KNIME-API-Version", AbstractClient.CLIENT_VERSION);
            return client;
        }
    }

    /**
     * Lookup of a workflow on the server.
     */
    public static final class Lookup {
        /**
         * Immutable holder handed to the Builder. m_workflow becomes the backend's workflow path,
         * and the credentials feed the Basic header.
         */
        private final String m_hostAndPort;

        private final String m_workflow;

        private final String m_username;

        private final String m_password;

        private Lookup(final String hostAndPort, final String workflow, final String username, final String password) {
            m_hostAndPort = hostAndPort;
            m_workflow = workflow;
            m_username = username;
            m_password = password;
        }

        /**
         * Constructs a {@link Lookup} object.
         *
         * @param hostAndPort host and port of the server.
         * @param workflow of the workflow to call on the server.
         * @param username
         * @param password
         * @return lookup object
         */
        public static Lookup newLookup(final String hostAndPort, final String workflow, final String username,
            final String password) {
            return new Lookup(hostAndPort, workflow, username, password);
        }

        /**
         * Reflection-based over all fields, including transient ones, so two lookups are equal
         * only when host, workflow, username and password all match.
         */
        @Override
        public int hashCode() {
            return HashCodeBuilder.reflectionHashCode(this, true);
        }

        @Override
        public boolean equals(final Object obj) {
            return EqualsBuilder.reflectionEquals(this, obj, true);
        }

        @Override
        public String toString() {
            return ToStringBuilder.reflectionToString(this);
        }
    }
}
